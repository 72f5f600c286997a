/*
 * Wraps a click listener so that after one accepted click, further clicks through this wrapper are
 * dropped for one second. A task posted to the clicked view re-enables clicks when the second is
 * up.
 */
package ru.vellevan.bfm.view.interfaces;

import android.view.View;
import android.view.View.OnClickListener;

public class OnDoubleAvoidClickListener implements View.OnClickListener {

 	private OnClickListener innerListener;
 	
 	/**
 	 * Milliseconds, so taps are ignored for one second after an accepted click.
 	 */
 	private static final long UNLOCK_AFTER_CLICK_DELAY = 1000;
 	
 	private volatile boolean isClickable = true;

	/**
	 * Creates new instance.
	 * @param innerListener listener that receives the accepted clicks
	 */
	public OnDoubleAvoidClickListener(OnClickListener innerListener) {
		this.innerListener = innerListener;
	}


	@Override
	public void onClick(final View v) {

		if (!isClickable) {
			return;
		}

		// The lock is set before the inner listener runs, and the posted task is the only thing
		// that clears it.
		isClickable = false;
	
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
			
				isClickable = true;
			}
		}, UNLOCK_AFTER_CLICK_DELAY);
		
		innerListener.onClick(v);
	}
}
