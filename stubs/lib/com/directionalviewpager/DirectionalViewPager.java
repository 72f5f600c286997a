/*
 * Small working replacement of DirectionalViewPager, written for this app from its calls only: a
 * pager of a support PagerAdapter that lays its pages side by side or one above another and
 * shows the current one. Pages change by setCurrentItem; there is no swipe.
 */
package com.directionalviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the current page and up to the offscreen page limit on each side of it instantiated,
 * asking the adapter for pages as a ViewPager does.
 */
public class DirectionalViewPager extends ViewGroup {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private int mOrientation = HORIZONTAL;
    /**
     * Pages wait for the first measure, so that the adapter can be set up (for example have its
     * state restored) after setAdapter.
     */
    private boolean mFirstLayout = true;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private final List<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public DirectionalViewPager(Context context) {
        super(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
        requestLayout();
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        if (!mFirstLayout) {
            populate();
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo info : mItems) {
                mAdapter.destroyItem(this, info.position, info.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            if (!mFirstLayout) {
                populate();
            }
        }
        requestLayout();
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * Shows the page at item; smoothScroll is accepted and the change is immediate.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter != null) {
            item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        }
        if (item == mCurItem) {
            return;
        }
        mCurItem = item;
        if (mAdapter != null && !mFirstLayout) {
            populate();
        }
        requestLayout();
        // Only onPageSelected is ever called here; the listener never gets onPageScrolled or
        // onPageScrollStateChanged, which a ViewPager sends as its pages scroll.
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(item);
        }
    }

    private void dataSetChanged() {
        if (mFirstLayout) {
            return;
        }
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo info = mItems.get(i);
            int position = mAdapter.getItemPosition(info.object);
            if (position == PagerAdapter.POSITION_NONE) {
                mItems.remove(i);
                mAdapter.destroyItem(this, info.position, info.object);
            } else if (position != PagerAdapter.POSITION_UNCHANGED) {
                // mCurItem does not follow the page, so the current index stays where it was when
                // the shown page moves, unlike ViewPager, which moves its current item with that
                // page.
                info.position = position;
            }
        }
        mAdapter.finishUpdate(this);
        populate();
        requestLayout();
    }

    /**
     * Destroys the pages out of reach of the current one, instantiates the missing ones and marks
     * the current page as the primary item.
     */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int count = mAdapter.getCount();
        mCurItem = Math.max(0, Math.min(mCurItem, count - 1));
        int first = Math.max(0, mCurItem - mOffscreenPageLimit);
        int last = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo info = mItems.get(i);
            if (info.position < first || info.position > last) {
                mItems.remove(i);
                mAdapter.destroyItem(this, info.position, info.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (infoForPosition(position) == null) {
                mItems.add(new ItemInfo(position, mAdapter.instantiateItem(this, position)));
            }
        }
        ItemInfo current = infoForPosition(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, current != null ? current.object : null);
        mAdapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo info : mItems) {
            if (info.position == position) {
                return info;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo info : mItems) {
            if (mAdapter.isViewFromObject(child, info.object)) {
                return info;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        if (mFirstLayout) {
            mFirstLayout = false;
            populate();
        }
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int height = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo info = mAdapter != null ? infoForChild(child) : null;
            if (info == null) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            // Pages are placed relative to the current one and the view never scrolls, unlike
            // ViewPager, which lays each page at its own absolute position and scrolls to it; with
            // width 480 the next page's left edge is padding plus 480.
            int offset = info.position - mCurItem;
            int left = getPaddingLeft() + (mOrientation == HORIZONTAL ? offset * width : 0);
            int top = getPaddingTop() + (mOrientation == VERTICAL ? offset * height : 0);
            child.layout(left, top, left + width, top + height);
        }
    }

    private static class ItemInfo {
        int position;
        final Object object;

        ItemInfo(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }
}
