/*
 * Shows a list of gallery items as a swipeable pager that opens on a chosen position, with an
 * optional top bar for a position counter and done and share buttons. create packs the list and
 * start position into the argument bundle, and onCreateView reads them back and builds the pager
 * in showPhotoGalleryList. The pager is added to the sliding menu's ignored views while the view
 * exists, and onDestroyView removes it and turns full-screen mode off. setTopBar has to be called
 * before the view is created, because the counter and the buttons are wired up only during view
 * creation.
 */
package ru.vellevan.bfm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.PhotoGalleryPagerAdapter;
import ru.vellevan.bfm.fragment.topbar.PhotoGalleryTopBarFragment;
import ru.vellevan.bfm.model.PhotoGalleryItem;

public class PhotoGalleryListFragment extends AbstractFragment {

	private static final String TAG = "[BFM] PhotoGalleryList";

	private static final String PHOTO_GALLERY_ARGS = TAG + ".photoGalleryArgs";
	private static final String POSITION_ARGS = TAG + ".position";

	private List<PhotoGalleryItem> photoGalleryItems;
	private int photoPosition;
	private PhotoGalleryPagerAdapter adapter;
	private ViewPager viewPager;
	private PhotoGalleryTopBarFragment topBar;
	private boolean withCounter;

	public static PhotoGalleryListFragment create(List<PhotoGalleryItem> photoGalleryItems, int photoPosition, boolean withCounter) {
		PhotoGalleryListFragment fr = new PhotoGalleryListFragment();
		Bundle args = new Bundle();
		// The cast throws ClassCastException at runtime unless the list implementation is
		// Serializable, as ArrayList is.
		args.putSerializable(PHOTO_GALLERY_ARGS, (Serializable) photoGalleryItems);
		args.putInt(POSITION_ARGS, photoPosition);
		fr.setArguments(args);
        // withCounter is kept only on this instance, not in the arguments bundle like the list and
        // position.
        fr.withCounter = withCounter;
		Log.d(TAG, "Open gallery position = " + photoPosition);
		return fr;
	}

	@SuppressWarnings("unchecked")
	private List<PhotoGalleryItem> getPhotoGalleryItems() {
        return (List<PhotoGalleryItem>) getArguments().getSerializable(PHOTO_GALLERY_ARGS);
    }

    private int getPhotoPosition() {
        return getArguments().getInt(POSITION_ARGS);
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Failing at attach time lets onCreateView and onDestroyView use navigation without a null
		// check.
		if (!(activity instanceof FragmentNavigation)) {
			throw new IllegalStateException("Activity must implement FragmentNavigation");
		}
		navigation = (FragmentNavigation) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.photo_gallery_list_fr, container, false);
		// The list and position are re-read from the arguments each time a view is created, so the
		// pager opens on the position given to create.
		photoGalleryItems = getPhotoGalleryItems();
		photoPosition = getPhotoPosition();
		showPhotoGalleryList(view);
		return view;
	}

	/**
	 * The counter needs both a top bar and a create call that asked for a counter.
	 */
	private boolean isCounterEnable() {
		return topBar != null && withCounter;
	}

	@Override
	public void onDestroyView() {
		// This undoes the addIgnoredView call in showPhotoGalleryList.
		navigation.getSlidingMenu().removeIgnoredView(viewPager);
		navigation.setFullScreen(false);
		super.onDestroyView();
	}

	@Override
	public String getTagValue() {
		return TAG;
	}

	public void setTopBar(PhotoGalleryTopBarFragment topBar) {
		this.topBar = topBar;
	}

	private void showPhotoGalleryList(View view) {

		viewPager = (ViewPager) view.findViewById(R.id.galleryPager);
		// getFragmentManager() is the manager this fragment lives in, not its child manager.
		adapter = new PhotoGalleryPagerAdapter(getFragmentManager(), photoGalleryItems);
		viewPager.setAdapter(adapter);
		// false skips the scroll animation, so a position of 3 opens directly on the fourth item.
		viewPager.setCurrentItem(photoPosition, false);
		navigation.getSlidingMenu().addIgnoredView(viewPager);

		// The listener is set after setCurrentItem, so it does not receive the initial jump.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				if (isCounterEnable()) {
					// The counter gets the zero-based page index and the total item count.
					topBar.setPositionValue(position, photoGalleryItems.size());
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// This sets the initial counter value, since onPageSelected was not called for the
		// starting page.
		if (isCounterEnable()) {
			topBar.setPositionValue(photoPosition, photoGalleryItems.size());
		}

		initTopBarButtons();
	}

	private void initTopBarButtons() {

        // Returns without wiring the buttons when there is no top bar or its done view is null.
        // The share view is used whenever done is present.
        if (topBar == null || topBar.done == null) {
            return;
        }

		topBar.done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Pops the activity's support fragment back stack.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		topBar.share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The item to share is chosen by the pager's current index, not by photoPosition,
				// so it follows the user's swipes.
				PhotoGalleryItem photoGalleryItem = photoGalleryItems.get(viewPager.getCurrentItem());
				if (photoGalleryItem != null) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The share is plain text, with the title as the subject and the site URL as
					// the body, offered through a chooser titled with the share string.
					intent.setType("text/plain");
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					intent.putExtra(Intent.EXTRA_SUBJECT, photoGalleryItem.title);
					intent.putExtra(Intent.EXTRA_TEXT, photoGalleryItem.sitePhotoUrl);
					startActivity(Intent.createChooser(intent, getString(R.string.share)));
					Log.e(TAG, "share row: " + photoGalleryItem.title);
				}
			}
		});
	}
}
