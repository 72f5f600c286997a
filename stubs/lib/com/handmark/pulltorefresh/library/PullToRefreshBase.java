/*
 * Small working replacement of the PullToRefresh library's PullToRefreshBase, written for this app
 * from its calls only: a drag that goes on past the start (or end) of the wrapped view and is
 * released far enough calls the refresh listener.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds the refreshable view and a loading layout: the release label shows while a pull is far
 * enough, a progress wheel while the refresh runs, and nothing (no size) otherwise.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private final T refreshableView;
    private final LinearLayout loadingLayout;
    private final ProgressBar progress;
    private final TextView label;
    private final int touchSlop;
    private final int releaseDistance;
    private OnRefreshListener<T> refreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float downX;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        releaseDistance = (int) (60 * getResources().getDisplayMetrics().density);
        loadingLayout = new LinearLayout(context);
        loadingLayout.setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        loadingLayout.addView(progress);
        label = new TextView(context);
        label.setText("Release to refresh");
        label.setVisibility(GONE);
        loadingLayout.addView(label);
        refreshableView = createRefreshableView(context);
        addViews(refreshableView, loadingLayout);
    }

    /**
     * Makes the view that the user scrolls and pulls.
     */
    protected abstract T createRefreshableView(Context context);

    /**
     * Places the refreshable view and the loading layout.
     */
    protected abstract void addViews(T refreshableView, View loadingLayout);

    /**
     * True when the view shows its start (or end), where a further drag is a pull.
     */
    protected abstract boolean isReadyForPull();

    /**
     * Length of a drag by (dx, dy) in the direction of a pull.
     */
    protected abstract float getPullDistance(float dx, float dy);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        progress.setVisibility(GONE);
    }

    public final LoadingLayoutProxy getLoadingLayoutProxy() {
        return new LoadingLayoutProxy();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            pulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing && isReadyForPull()) {
            pulling = getPullDistance(ev.getX() - downX, ev.getY() - downY) > touchSlop;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The drag counts in full and nothing moves with the finger; the library halves the drag
        // and slides the loading layout out with it.
        boolean farEnough = pulling && getPullDistance(ev.getX() - downX, ev.getY() - downY) > releaseDistance;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                label.setVisibility(farEnough ? VISIBLE : GONE);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                label.setVisibility(GONE);
                pulling = false;
                if (farEnough && ev.getAction() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    progress.setVisibility(VISIBLE);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(this);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Sets the texts of the loading layout.
     */
    public class LoadingLayoutProxy {

        /**
         * Only the release label can be set here; the library's proxy also sets pull and
         * refreshing labels.
         */
        public void setReleaseLabel(CharSequence releaseLabel) {
            label.setText(releaseLabel);
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }
}
