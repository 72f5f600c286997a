package ru.vellevan.bfm.view.pad;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.directionalviewpager.DirectionalViewPager;

import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.view.DocumentViewPager;

public class PadDocumentViewPager extends DirectionalViewPager {

    /**
     * -1 means no page has been requested yet, so no timer can match it.
     */
    private int currentIndex = -1;
    private ReadTimer readTimer;
    private DocumentViewPager.OnPageSelectListener pageSelectListener;
    private DocumentViewPager.OnReadListener readListener;

    public PadDocumentViewPager(Context context) {
        super(context);
        init();
    }

    public PadDocumentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int previous = currentIndex;
        super.setCurrentItem(item, smoothScroll);
        // Programmatic selection also starts the read timer, not only swipes through
        // onPageSelected, which has already done so when the page changed.
        if (currentIndex == previous) {
            requestForRead(item);
        }
    }

    public void setPageSelectListener(DocumentViewPager.OnPageSelectListener pageSelectListener) {
        this.pageSelectListener = pageSelectListener;
    }

    public void setReadListener(DocumentViewPager.OnReadListener readListener) {
        this.readListener = readListener;
    }

    private void init() {
        setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                requestForRead(position);
            }
        });
    }

    public void clearResources() {
        Log.d("tag",
                "[fragment] DocumentViewPager: clearResources()");
        // Dropping the listeners makes any pending ReadTimer a no-op and releases references to
        // them.
        setReadListener(null);
        setPageSelectListener(null);
    }

    private void requestForRead(int item) {
        // A newer page overwrites currentIndex and removes the pending timer, so only the last
        // selection's timer reports.
        currentIndex = item;
        // A page counts as read after staying current for 3 seconds (3000 ms).
        removeCallbacks(readTimer);
        readTimer = new ReadTimer(item);
        postDelayed(readTimer, TimeUnit.SECONDS.toMillis(3));
        if (pageSelectListener != null) {
            pageSelectListener.onPageSelected(item);
        }
    }

    // reports the page as read if it is still the current one when the delay ends
    private class ReadTimer implements Runnable {

        private final int startIndex;

        public ReadTimer(int startIndex) {
            this.startIndex = startIndex;
        }

        @Override
        public void run() {
            if (currentIndex == startIndex && readListener != null) {
                readListener.onRead(startIndex);
            }
        }
        
    }
}
