/*
 * A single lazily created instance tracks one activity at a time. activate() drops any shown
 * dialog, detaches the receiver from the previous activity, checks connectivity at once and then
 * registers the receiver on the new activity. deActivate() undoes that registration. Both the
 * immediate check and each broadcast go through showMessage, which builds the dialog on the
 * activity's UI thread after dismissing the earlier one, so the shared field holds one dialog at
 * most.
 */
package ru.vellevan.bfm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Keeps one no-connection dialog bound to whichever activity was activated last; listens for the
 * system's connectivity change and shows the dialog when the device is left offline.
 */
public class DisconnectNotifier {

	private static final String TAG = "DisconnectNotifier";

	private static DisconnectNotifier notifier;

	public static DisconnectNotifier getInstance() {
		if (notifier == null) {
			notifier = new DisconnectNotifier();
		}
		return notifier;
	}

	private DisconnectNotifier() {}

	private Activity activity;
	private AlertDialog dialog;

	private IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!Connectivity.isConnected(context)) {
				showMessage();
			}
		}
	};

	public void activate(Activity newActivity) {
		releaseDialog();
		if (activity != null) {
			deActivate();
		}
		activity = newActivity;
		Log.d(TAG, "DisconnectNotifier: activated");
		if (!Connectivity.isConnected(newActivity)) {
			showMessage();
		}
		activity.registerReceiver(receiver, filter);
	}

	public void deActivate() {
		Log.d(TAG, "DisconnectNotifier: deActivated");
		releaseDialog();
		if (activity != null) {
			// The receiver is unregistered from the stored activity, so deActivate has to follow
			// an activate on that same activity.
			activity.unregisterReceiver(receiver);
			activity = null;
		} else {
			Log.w(TAG, "deActivate(): acitivity is NULL");
		}

	}

	private void showMessage() {

		// The activity field is read again inside run(), so the dialog is built for whichever
		// activity is current when the runnable executes.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				releaseDialog();
				try {
					dialog = NotificationUtil.getConnectionProblemDialog(activity, null);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void releaseDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

}
