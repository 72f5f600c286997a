package ru.vellevan.bfm.adapter.pad;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Pager of photo day titles, one page per photo, kept beside the photo pager.
 */
public class PadPhotoDayTitlesAdapter extends PagerAdapter {

	private static final String TAG = "[BFM] PadPhotoDayTitlesAdapter";

	private final Context context;
	private final List<String> titles;

	public PadPhotoDayTitlesAdapter(Context context, List<String> titles) {
		this.context = context;
		this.titles = titles;
	}

	@Override
	public int getCount() {
		return titles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setText(titles.get(position));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Appends the titles of newly loaded photos.
	 */
	public void addAllAndUpdate(List<String> newTitles) {
		titles.addAll(newTitles);
		notifyDataSetChanged();
	}
}
