/*
 * Small working replacement of the PullToRefresh library's PullToRefreshViewPager, written for
 * this app from its calls only: a ViewPager that refreshes when pulled on past its last page.
 */
package com.handmark.pulltorefresh.extras.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * The pager fills the width; the loading layout sits after its end.
 */
public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

    public PullToRefreshViewPager(Context context) {
        super(context);
    }

    public PullToRefreshViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewPager createRefreshableView(Context context) {
        return new ViewPager(context);
    }

    @Override
    protected void addViews(ViewPager refreshableView, View loadingLayout) {
        setOrientation(HORIZONTAL);
        addView(refreshableView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(loadingLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected boolean isReadyForPull() {
        PagerAdapter adapter = getRefreshableView().getAdapter();
        return adapter != null && getRefreshableView().getCurrentItem() == adapter.getCount() - 1;
    }

    @Override
    protected float getPullDistance(float dx, float dy) {
        return -dx;
    }
}
