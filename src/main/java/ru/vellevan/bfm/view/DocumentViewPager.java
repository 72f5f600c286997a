/*
 * ViewPager that reports a page as read once it has stayed selected for three seconds. Swipe
 * selections, through the listener installed in init, and programmatic setCurrentItem calls both
 * reach requestForRead. That method records the index, cancels the pending ReadTimer, posts a new
 * one and tells the page-select listener at once. When the timer fires, it calls onRead only if
 * the recorded index has not changed since.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.util.Log;

public class DocumentViewPager extends ViewPager {

    private static final String TAG = "DocumentViewPager";
    private OnReadListener readListener;
    private OnPageSelectListener pageSelectListener;

    /**
     * -1 means no selection yet. If setCurrentItem(0) on a fresh pager fires no onPageSelected,
     * the index stays -1, so setCurrentItem starts the timer for page 0 itself.
     */
    private int currentIndex = -1;
    private ReadTimer readTimer;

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
        int previous = currentIndex;
        super.setCurrentItem(item, smoothScroll);
        // Programmatic selection triggers the read timer too; when the page changes,
        // onPageSelected has already done so.
        if (currentIndex == previous) {
            requestForRead(item);
        }
    }

    public void setPageSelectListener(OnPageSelectListener pageSelectListener) {
        this.pageSelectListener = pageSelectListener;
    }

    public void setReadListener(OnReadListener readListener) {
        this.readListener = readListener;
    }

    private void init() {
        Log.d(TAG, "[fragment] DocumentViewPager(" + hashCode() + "): CREATE new viewPager");
        // setOnPageChangeListener keeps a single listener, so setting another one elsewhere would
        // replace this one and stop read tracking for swipes.
        setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestForRead(position);
            }
        });
    }

    /**
     * A timer already posted may still run, but with the read listener cleared it reports nothing.
     */
    public void clearResources() {
        Log.d(TAG, "[fragment] DocumentViewPager(" + hashCode() + "): clearResources()");
        setReadListener(null);
        setPageSelectListener(null);
    }

    private void requestForRead(int position) {
        // A newer selection overwrites this value and removes the pending timer, so only the last
        // selection's timer runs.
        currentIndex = position;
        removeCallbacks(readTimer);
        readTimer = new ReadTimer(position);
        // The three-second delay is the dwell time. Selecting page 2, then page 3 one second
        // later, cancels 2's timer, and only page 3 is reported two seconds after that.
        postDelayed(readTimer, TimeUnit.SECONDS.toMillis(3));
        // The select listener is told immediately, unlike the read listener, which waits for the
        // delay.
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
            // Reports only if the page is still current after the delay.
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
