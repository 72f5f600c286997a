/*
 * An auto-advancing banner carousel: a ViewPager with up to five indicator circles, found by the
 * string tags "0" to "4". setAdapter installs the adapter, swaps in a fixed-speed scroller by
 * reflection, starts a timer that moves to the next page every five seconds, and shows one circle
 * per item. Two flags shared with timer threads hold automatic switching back. pageSwitchingPaused
 * is set for five seconds after a drag. pageSwitchingStopped is set by horizontal finger movement
 * and cleared eight seconds after the last such move. recycle must be the last call, since it
 * nulls the pager, circles and button that most methods use.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.util.FixedSpeedScroller;

public class BannerView extends RelativeLayout {
    private final static String TAG = "[BFM] BannerView";
    // время в милисекундах после последнего свайпа, через которое снова включается автоматическая смена страниц
    private final static long REBOOT_NEXT_PAGE_TIMER_DELAY = TimeUnit.SECONDS.toMillis(8);
    /**
     * Atomic because a pauseTimer thread writes this flag while the UI thread reads it in the
     * page-switch runnable.
     */
    public AtomicBoolean pageSwitchingPaused = new AtomicBoolean(false);
    public AtomicBoolean pageSwitchingStopped = new AtomicBoolean(false);
    private ViewPager pager;
    private ViewGroup pages;
    private Timer nextPageTimer;
    private Timer pauseTimer;
    private LayoutInflater inflater;
    private BannerViewListener listener;
    private Handler rebootHandler;

    private Button updateButton;

    /**
     * Item count from the last setAdapter with a non-null adapter, or 5 before that.
     * onPageSelected uses it to map pager positions to circles.
     */
    public int count = 5;

    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public BannerView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context c) {
        nextPageTimer = new Timer("PageTimer");

        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.banner_view, this, true);

        updateButton = (Button) findViewById(R.id.banner_view_update_button);

        pager = (ViewPager) findViewById(R.id.banner_view_pager);

        pages = (ViewGroup) findViewById(R.id.banner_view_pages);

        //First image is activated
        ImageView img = (ImageView) pages.findViewWithTag("0");
        img.setImageResource(R.drawable.pager_hl);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Holds the highlighted circle index, not the pager position.
            private int currentPage = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The previous circle is un-highlighted before the new index is computed, so
                // exactly one circle stays highlighted.
                ImageView img = (ImageView) pages.findViewWithTag("" + currentPage);
                img.setImageResource(R.drawable.pager);
                // The modulo maps large pager positions, as from setThemeOfTheDaySize, onto circle
                // indices; with count 3, position 3001 gives circle 1. There are five circles, so
                // with more pages than that they repeat.
                currentPage = position % Math.min(count, 5);

                img = (ImageView) pages.findViewWithTag("" + currentPage);
                img.setImageResource(R.drawable.pager_hl);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // Pause automatic switching for 5 seconds while the user drags
                    pageSwitchingPaused.set(true);
                    // Each drag cancels the previous drag's timer and its thread, so the pause
                    // lasts five seconds from the last drag.
                    if (pauseTimer != null) {
                        pauseTimer.cancel();
                    }
                    pauseTimer = new Timer();
                    pauseTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            pageSwitchingPaused.set(false);
                        }
                    }, TimeUnit.SECONDS.toMillis(5));
                }
            }
        });

        pager.setOnTouchListener(new OnTouchListener() {
            // Updated on every move, so each delta covers one event and not the whole gesture.
            private float prevX;
            private float prevY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_DOWN:
                        prevX = event.getX();
                        prevY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getX() - prevX;
                        float deltaY = event.getY() - prevY;

                        // Mostly horizontal motion tells the listener, stops automatic switching
                        // and pushes the restart back. Mostly vertical motion asks the pager's
                        // parents not to intercept.
                        if (Math.abs(deltaY) < Math.abs(deltaX)) {
                            if (listener != null) {
                                listener.onDisallowInterceptTouchEvent();
                            }

                            pageSwitchingStopped.set(true);
                            // Called on every horizontal move, so switching resumes eight seconds
                            // after the last one.
                            rebootShadule();
                        } else {
                            pager.requestDisallowInterceptTouchEvent(true);
                        }

                        prevX = event.getX();
                        prevY = event.getY();
                        break;
                }
                // Returning false leaves the event to the ViewPager, so swiping still works.
                return false;
            }
        });
        
    }

    /**
     * После последнего вызова {@link #pageSwitchingStopped} в <b>true</b>, последующие вызовы
     * переносят установку стостояния на false, на заданное время.
     */
    private void rebootShadule() {
        // Removing all pending callbacks means only the latest call's reset runs. The Handler is
        // created lazily on the calling thread, which is the UI thread for touch events.
        if (rebootHandler != null) rebootHandler.removeCallbacksAndMessages(null);
        else rebootHandler = new Handler();

        rebootHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageSwitchingStopped.set(false);
            }
        }, REBOOT_NEXT_PAGE_TIMER_DELAY);
    }

    /**
     * Метод оставляет на экране только count кружков.
     * Если кол-во страниц больше 5 то можно передать хоть 10, все равно будет 5
     */
    public void redrawCircles(int count) {
        // Trace: count 3 hides circles 3 and 4, then shows 0 to 2. Count 1 hides 1 to 4 and then
        // 0, leaving none. Count 0 hides all five, and count 10 shows all five.
        if (count < 5) {
            for (int i = count; i < 5; i++) {
                hideCircle(i);
            }
        }

        if (count == 1) {
            hideCircle(0);
        }

        // Counts of two or more show their circles again, all five from a count of five, as an
        // earlier, smaller count may have hidden them.
        if (count > 1) {
            for (int i = 0; i < Math.min(count, 5); i++) {
                showCircle(i);
            }
        }
    }

    /**
     * With a null adapter only the pager is detached. Any running timer keeps ticking, but its
     * runnable skips pages while the adapter is null.
     */
    public void setAdapter(PagerAdapter adapter, int itemCount) {
        pager.setAdapter(adapter);

        if (adapter != null) {
            schedulePageSwitching();
            redrawCircles(itemCount);
            this.count = itemCount;
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so after clear only a later setAdapter, which
     * creates a new timer, restarts switching.
     */
    public void clear() {
        pager.setAdapter(null);
        nextPageTimer.cancel();
    }

    /**
     * With size 3 the pager goes to item 3000, which onPageSelected maps to circle 3000 % 3 = 0
     * when count is 3.
     */
    public void setThemeOfTheDaySize(int size) {
        pager.setCurrentItem(size * 1000);
    }

    public void setBannerViewListener(BannerViewListener listener) {
        this.listener = listener;
    }

    /**
     * Afterwards pager, pages and updateButton are null. setUpdateListener checks for that, while
     * setUpdateText, hideUpdateButton and showUpdateButton do not, so they must not be called
     * after recycle.
     */
    public void recycle() {
        if (nextPageTimer != null) {
            nextPageTimer.cancel();
        }
        if (pauseTimer != null) {
            pauseTimer.cancel();
        }
        
        if (updateButton != null) {
            updateButton.setOnClickListener(null);
        }
        
        rebootHandler = null;
        nextPageTimer = null;
        updateButton = null;
        
        if (pager != null) {
            pager.setOnPageChangeListener(null);
            pager.setOnTouchListener(null);
        }
        
        pager = null;
        pages = null;
        inflater = null;
        listener = null;
    }
    
    public void setUpdateText(String text) {
        updateButton.setText(text);
    }
    
    public void setUpdateListener(View.OnClickListener listener) {
        if (updateButton != null) {
            updateButton.setOnClickListener(listener);
        }
    }
    
    public void hideUpdateButton() {
        updateButton.setVisibility(GONE);
    }
    
    public void showUpdateButton() {
        updateButton.setVisibility(VISIBLE);
    }

    /**
     * Replaces ViewPager's private mScroller with a FixedSpeedScroller that uses the class's
     * static sInterpolator and a speed of 700. If reflection fails, the error is only logged and
     * the pager keeps its own scroller.
     */
    private void schedulePageSwitching() {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            int speed = 700;
            // sInterpolator is static, so Field.get ignores the object passed to it.
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), (Interpolator) interpolator.get(Interpolator.class), speed);

            mScroller.set(pager, scroller);
        } catch (Exception e) {
            Log.d(TAG, "Error occured", e);
        }

        // Cancelling the old timer keeps repeated setAdapter calls from stacking several page
        // timers.
        if (nextPageTimer != null) {
            nextPageTimer.cancel();
        }
        nextPageTimer = new Timer("PageTimer");
        nextPageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the page change is posted to the UI
                // thread.
                post(new Runnable() {
                    public void run() {
                        if (pager != null) {
                            // The checks run again inside the posted runnable, because clear or
                            // recycle may have run between the tick and the post.
                            if (pager.getAdapter() != null && pager.getAdapter().getCount() != 0) {
                                if (!pageSwitchingPaused.get()) {
                                    if (!pageSwitchingStopped.get()) {
                                        // The modulo wraps to the start: with 4 items, position 3
                                        // moves to 0.
                                        pager.setCurrentItem((pager.getCurrentItem() + 1) % pager.getAdapter().getCount(), true);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(5));

    }

    /**
     * position must be 0 to 4, as only those tags exist in the circles layout.
     */
    private void hideCircle(int position) {
        ImageView img = (ImageView) pages.findViewWithTag("" + position);
        img.setVisibility(View.GONE);
    }

    private void showCircle(int position) {
        ImageView img = (ImageView) pages.findViewWithTag("" + position);
        img.setVisibility(View.VISIBLE);
    }

    public interface BannerViewListener {
        void onDisallowInterceptTouchEvent();
    }
}
