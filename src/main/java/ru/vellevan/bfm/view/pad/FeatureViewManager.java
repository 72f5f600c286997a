/*
 * Coordinates a set of feature panels, keyed by id, so that opening one first closes the first
 * already opened panel it finds, with animations on shared views. Side-type panels slide the cover
 * content left by the side drawer width through moveCover, while drop-type panels leave the cover
 * in place. The shadow overlay fades in only when a panel opens with none already open, and it
 * fades out on each close. closeFeature on a side panel waits for the cover slide before closing
 * the panel, and the Handlers it creates need a thread with a Looper, normally the UI thread.
 */
package ru.vellevan.bfm.view.pad;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import ru.vellevan.bfm.R;

public class FeatureViewManager {

    /**
     * Shadow fade-in length in milliseconds; closeFeature also uses it as the delay before fading
     * the shadow after a drop panel closes.
     */
    private static final int SHADOW_APPEARENCE_DURATION = 200;
    private static final int SHADOW_HIDING_DURATION = 100;
    /**
     * Length of the cover slide in milliseconds, and also the delay before a side panel is closed,
     * so the panel stays visible while the cover returns over it.
     */
    private static final long MOVE_ANIMATION_DURATION = 400;

    /**
     * Id of the last opened feature, or FEATURE_ID_NONE when closeFeature has run and nothing is
     * open.
     */
    private int currentFeatureViewId = FeatureView.FEATURE_ID_NONE;
    /**
     * Slide distance in pixels, the side drawer width read once from resources; the cover sits at
     * minus this value while a side panel is open.
     */
    private int animationOffset;
    private View coverContent;
    private View shadow;
    /**
     * Panels by their own id; adding one whose id is already present replaces the old entry.
     */
    private SparseArray<FeatureView> features;

    public FeatureViewManager(View shadow, View coverContent, Context context) {
        this.shadow = shadow;
        this.coverContent = coverContent;
        features = new SparseArray<>();
        animationOffset = context.getResources().getDimensionPixelSize(R.dimen.pad_side_drawer_view_width);
    }

    public void addFeature(FeatureView feature) {
        if (feature == null)
            throw new NullPointerException(
                    "addFeature: feature for adding must be not null");
        features.put(feature.getId(), feature);
    }

    /**
     * Closes only the first opened panel found in key order, then stops.
     */
    public void closeAll() {
        FeatureView fv;
        for (int i = 0; i < features.size(); i++) {
            fv = features.get(features.keyAt(i));
            if (fv.isOpened()) {
                closeFeature(fv);
                break;
            }
        }
    }

    public boolean isSomeOpened() {
        FeatureView fv;
        for (int i = 0; i < features.size(); i++) {
            fv = features.get(features.keyAt(i));
            if (fv.isOpened())
                return true;
        }
        return false;
    }

    /**
     * An id that was never added gives null here, and the isOpened call then throws
     * NullPointerException.
     */
    public void toggleFeature(int id) {
        FeatureView feature = features.get(id);
        if (feature.isOpened()) {
            closeFeature(feature);
        } else {
            openFeature(feature);
        }
    }

    public void openFeature(int id) {
        openFeature(features.get(id));
    }

    private void openFeature(FeatureView forOpen) {
        FeatureView forClose = null;
        FeatureView fv;
        // Finds the first panel that is already open; the shadow is shown only when there is none,
        // because otherwise it is already visible.
        for (int i = 0; i < features.size(); i++) {
            fv = features.get(features.keyAt(i));
            if (fv.isOpened()) {
                forClose = fv;
                break;
            }
        }
        if (forClose == null) {
            forOpen.open();
            if (forOpen.getType() == FeatureView.FeatureViewType.SIDE)
                moveCover(true);
            showShadow();
        } else {
            // Side to drop: the cover slides back to 0 while the drop panel takes over.
            if (forOpen.getType() == FeatureView.FeatureViewType.DROP) {
                if (forClose.getType() == FeatureView.FeatureViewType.SIDE)
                    moveCover(false);
                forClose.close();
                forOpen.open();
            } else if (forClose.getType() == FeatureView.FeatureViewType.DROP) {
                forClose.close();
                forOpen.open();
                moveCover(true);
            } else {
                forOpen.open();
                forClose.close();
            }
        }
        currentFeatureViewId = forOpen.getId();
    }

    public void closeFeature(int id) {
        FeatureView forClose = features.get(id);
        closeFeature(forClose);
    }

    public int getFeatureId() {
        return currentFeatureViewId;
    }

    private void closeFeature(FeatureView forClose) {
        if (forClose.getType() == FeatureView.FeatureViewType.SIDE) {
            // the side view is closed only after the cover has slid back
            moveCover(false);
            hideShadow();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    forClose.close();
                }
            }, MOVE_ANIMATION_DURATION);
        } else {
            // the shadow fades out a little after the drop view is closed
            forClose.close();
            new Handler().postDelayed(new Runnable() {
               @Override
                public void run() {
                   hideShadow();
                }
            }, SHADOW_APPEARENCE_DURATION);
        }
        // Cleared at once even though a side panel's close runs 400 ms later, so for that time
        // getFeatureId reports none while the panel's isOpened can still return true.
        currentFeatureViewId = FeatureView.FEATURE_ID_NONE;
    }

    private void showShadow() {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(SHADOW_APPEARENCE_DURATION);
        animation.setFillAfter(true);
        // The shadow is made visible and clickable before the alpha animation starts; fillAfter
        // keeps it fully opaque once the fade ends.
        shadow.setVisibility(View.VISIBLE);
        shadow.setClickable(true);
        shadow.startAnimation(animation);
    }

    private void hideShadow() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(SHADOW_HIDING_DURATION);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The shadow leaves the layout and stops being clickable only when the fade ends;
                // until then fillAfter holds its alpha at 0.
                shadow.setVisibility(View.GONE);
                shadow.setClickable(false);
            }
        });
        shadow.startAnimation(animation);
    }

    @SuppressLint("NewApi")
    private void moveCover(boolean onShow) {
        Animation animation = new TranslateAnimation(
                onShow ? 0 : -animationOffset,
                onShow ? -animationOffset : 0,
                0,
                0
        );
        animation.setDuration(MOVE_ANIMATION_DURATION);
        animation.setFillAfter(true);
        // The move is done by animating translationX: with a 300 px offset, showing goes from 0 to
        // -300 and hiding goes from -300 back to 0.
        ObjectAnimator mover = ObjectAnimator.ofFloat(coverContent,
                "translationX",
                onShow ? 0 : -animationOffset,
                onShow ? -animationOffset : 0);
        mover.start();
    }

}
