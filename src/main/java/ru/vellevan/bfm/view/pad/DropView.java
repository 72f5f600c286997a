/*
 * Fits a MultiDirectionSlidingDrawer into the FeatureView open and close methods as a DROP
 * feature. Its open state is read from the drawer, and closing also hides the shadow cover view.
 */
package ru.vellevan.bfm.view.pad;

import android.view.View;

import ru.vellevan.bfm.util.MultiDirectionSlidingDrawer;

public class DropView extends FeatureView {

	
	private MultiDirectionSlidingDrawer drawer;
	private View shadowCover;
	
	
	public DropView(int id, MultiDirectionSlidingDrawer drawer, View shadowCover) {
		super(id);
		this.drawer = drawer;
		this.shadowCover = shadowCover;
	}
	
	@Override
	public FeatureViewType getType() {
		return FeatureViewType.DROP;
	}

	@Override
	public boolean isOpened() {

		return drawer.isOpened();
	}

	@Override
	public void open() {
		
		drawer.animateOpen();
	}

	@Override
	public void close() {
		
		// The cover is hidden at once, before the close animation runs.
		shadowCover.setVisibility(View.GONE);
		drawer.animateClose();
	}

	
}
