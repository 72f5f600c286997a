package ru.vellevan.bfm.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.util.Log;

/**
 * Pager that reports a page as read once it stays selected for three seconds.
 */
public class DocumentViewPager extends ViewPager {

    private static final String TAG = "DocumentViewPager";
    private OnReadListener readListener;
    private OnPageSelectListener pageSelectListener;

    /**
     * -1 means no page has been selected yet, so no pending timer can match it.
     */
    private int currentIndex = -1;

    public DocumentViewPager(Context context) {
        super(context);
        init();
    }

    public DocumentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
        // Programmatic selection triggers the read timer too; when the page changes,
        // onPageSelected may also fire, giving two timers for one position, which both pass the
        // check.
        requestForRead(item);
    }

    public void setPageSelectListener(OnPageSelectListener pageSelectListener) {
        this.pageSelectListener = pageSelectListener;
    }

    public void setReadListener(OnReadListener readListener) {
        this.readListener = readListener;
    }

    private void init() {
        Log.d(TAG, "[fragment] DocumentViewPager(" + hashCode() + "): CREATE new viewPager");
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestForRead(position);
            }
        });
    }

    public void clearResources() {
        Log.d(TAG, "[fragment] DocumentViewPager(" + hashCode() + "): clearResources()");
        setReadListener(null);
        setPageSelectListener(null);
    }

    private void requestForRead(int position) {
        // A newer selection overwrites this value, so timers started for earlier pages find a
        // mismatch and do nothing.
        currentIndex = position;
        postDelayed(new ReadTimer(position), TimeUnit.SECONDS.toMillis(3));
        if (pageSelectListener != null) {
            pageSelectListener.onPageSelected(position);
        }
    }

    private class ReadTimer implements Runnable {

        private final int startIndex;

        public ReadTimer(int startIndex) {
            this.startIndex = startIndex;
        }

        @Override
        public void run() {
            // Reports only if the page is still current after the delay; selecting away and back
            // within it lets the old timer fire as well.
            if (currentIndex == startIndex) {
                if (readListener != null) {
                    readListener.onRead(startIndex);
                }
            }
        }
    }

    public interface OnReadListener {
        public void onRead(int position);
    }

    public interface OnPageSelectListener {
        public void onPageSelected(int position);
    }

    public static int getPageOffScreenLimit() {
        return 3;
    }
}
