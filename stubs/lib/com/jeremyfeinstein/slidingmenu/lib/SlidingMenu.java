/*
 * Small working replacement of the SlidingMenu library's SlidingMenu, written for this app from
 * its calls only: the menu lies behind the content, which slides aside to show it. There is no
 * swipe to open, so touch modes, ignored views, shadow and fade are accepted and have no effect.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Two layers in one frame: the menu behind and the content above. While the menu shows, the
 * content moves right so that only its behind offset stays on screen; a tap on that strip goes
 * back to the content.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private View menu;
    private View content;
    private int behindOffset;
    private boolean menuShowing;
    /**
     * Set when a touch starts on the content strip of an open menu; its end shows the content.
     */
    private boolean closeOnUp;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * Puts the menu view behind the content.
     */
    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    /**
     * Puts the content view above the menu.
     */
    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    /**
     * Only LEFT is used: the menu opens from the left edge.
     */
    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setTouchModeBehind(int mode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setFadeDegree(float degree) {
    }

    public void addIgnoredView(View view) {
    }

    public void removeIgnoredView(View view) {
    }

    /**
     * Width of the content strip that stays visible while the menu shows.
     */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        update();
    }

    /**
     * The menu shows at once and the opened listener runs right away; the library slides the
     * content aside with an animation and calls the listener when it ends.
     */
    public void showMenu() {
        if (!menuShowing) {
            menuShowing = true;
            update();
            if (openedListener != null) {
                openedListener.onOpened();
            }
        }
    }

    /**
     * Likewise at once, unlike the library's animated close.
     */
    public void showContent() {
        if (menuShowing) {
            menuShowing = false;
            update();
            if (closedListener != null) {
                closedListener.onClosed();
            }
        }
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    private void update() {
        if (menu != null) {
            ((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
            menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        }
        slideContent();
        requestLayout();
    }

    /**
     * Moves the content right by the menu's width while the menu shows.
     */
    private void slideContent() {
        if (content != null) {
            content.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        slideContent();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            closeOnUp = menuShowing && content != null && ev.getX() >= content.getTranslationX();
        }
        return closeOnUp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (closeOnUp && ev.getAction() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return closeOnUp;
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }
}
