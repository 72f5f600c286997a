package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.view.ArticleLayout;

/**
 * Pages of the theme-of-the-day banner: one ArticleLayout per document, the page view tagged with
 * its document. The click listener gets the image taps.
 */
public class ArticleAdapter extends PagerAdapter {

    private static final String TAG = "[BFM] ArticleAdapter";

    private final Context context;
    private final List<Document> documents;
    private final int count;
    private View.OnClickListener onClickListener;

    public ArticleAdapter(Context context, List<Document> documents, int count) {
        this.context = context;
        this.documents = documents;
        this.count = count;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Document document = documents.get(position);
        ArticleLayout page = new ArticleLayout(context);
        page.setData(document);
        page.setTag(document);
        page.setOnClickListener(onClickListener);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
