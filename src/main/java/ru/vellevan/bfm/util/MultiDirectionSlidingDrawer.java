package ru.vellevan.bfm.util;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Drawer of the tablet's top bar. Its first child is the handle and its second the content. It
 * opens from the top downward: closed, only the handle shows at the top; open, the content shows
 * with the handle below it. A tap on the handle toggles it.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

    private static final int ANIMATION_DURATION = 300;

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private View handle;
    private View content;
    private boolean opened;
    /**
     * The shown part of the content's height: 0 closed, 1 open.
     */
    private float openness;
    private ValueAnimator animator;
    private OnDrawerOpenListener onDrawerOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order is fixed, handle first and content second; other children are neither
        // measured nor laid out.
        handle = getChildAt(0);
        content = getChildAt(1);
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (opened) {
                    animateClose();
                } else {
                    animateOpen();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        // The content gets the height left under the handle, never less than 0.
        int rest = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - handle.getMeasuredHeight());
        measureChild(content, widthMeasureSpec, MeasureSpec.makeMeasureSpec(rest, MeasureSpec.getMode(heightMeasureSpec)));
        int width = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
        // The measured height counts the full content even while closed; place shifts it out of
        // view.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(handle.getMeasuredHeight() + content.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place();
    }

    /**
     * Puts the content above the top, shifted down by its shown part, and the handle under it.
     */
    private void place() {
        // For example, content 400 px tall at openness 0.25: 100 px show, the content spans -300
        // to 100, and the handle starts at 100.
        int shown = (int) (content.getMeasuredHeight() * openness);
        content.layout(0, shown - content.getMeasuredHeight(), content.getMeasuredWidth(), shown);
        handle.layout(0, shown, handle.getMeasuredWidth(), shown + handle.getMeasuredHeight());
        invalidate();
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        onDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        onDrawerCloseListener = listener;
    }

    /**
     * True from the start of an opening until the start of a closing.
     */
    public boolean isOpened() {
        return opened;
    }

    public void animateOpen() {
        animateTo(true);
    }

    public void animateClose() {
        animateTo(false);
    }

    /**
     * Slides to the new state from where the drawer is now and tells the listener at the end.
     */
    private void animateTo(final boolean open) {
        // Set before the slide starts, so a tap during the slide reverses it.
        opened = open;
        if (animator != null) {
            // A cancelled slide never reaches fraction 1, so its open or close callback is
            // skipped.
            animator.cancel();
        }
        // Starts from the current openness, so a reversal takes the full 300 ms over a shorter
        // distance.
        animator = ValueAnimator.ofFloat(openness, open ? 1f : 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                openness = (Float) animation.getAnimatedValue();
                place();
                // Only the last frame reports, so each finished slide is announced once.
                if (animation.getAnimatedFraction() == 1f) {
                    if (open && onDrawerOpenListener != null) {
                        onDrawerOpenListener.onDrawerOpened();
                    } else if (!open && onDrawerCloseListener != null) {
                        onDrawerCloseListener.onDrawerClosed();
                    }
                }
            }
        });
        animator.start();
    }
}
