/*
 * Base side panel that tracks its own open state and shows or hides the container view it was
 * given.
 */
package ru.vellevan.bfm.view.pad;

import android.view.View;

public class SideView extends FeatureView {
    private View underContent;
    /**
     * Set by open and close; FeatureViewManager reads it through isOpened to pick which panel to
     * close.
     */
    private boolean isOpened = false;

    public SideView(int id, View underContent) {
        super(id);
        this.underContent = underContent;
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    @Override
    public void open() {
        isOpened = true;
        underContent.setVisibility(View.VISIBLE);
    }

    @Override
    public void close() {
        isOpened = false;
        // INVISIBLE rather than GONE, so the container keeps its place in the layout while hidden.
        underContent.setVisibility(View.INVISIBLE);
    }

    @Override
    public FeatureViewType getType() {
        return FeatureViewType.SIDE;
    }

    /**
     * Subclasses use this container's id as the place for their fragment.
     */
    protected View getContent() {
        return underContent;
    }
}
