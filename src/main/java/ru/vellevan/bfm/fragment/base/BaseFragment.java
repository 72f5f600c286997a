/*
 * Base for screens that have a top bar and an error dialog. onActivityCreated builds one shared
 * AlertDialog.Builder that showError reuses, so showError depends on that callback having run.
 * initTopBar finds the top bar in the subclass layout and applies the flag from setTopBarEnabled,
 * so that flag must be set before initTopBar runs. It also sets the title from getTitleId, and
 * when the fragment is hosted in a dialog it makes the back button dismiss the dialog and hides
 * the radio button. An activity result of CODE_REINSTATE calls onResume again, so subclasses
 * reload there.
 */
package ru.vellevan.bfm.fragment.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.AbstractFragment;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.view.BaseTopBarLayout;

public abstract class BaseFragment extends AbstractFragment{

    private static final String TAG = "[BFM] BaseFragment";
	public static final int CODE_REINSTATE = 5001;

	private boolean isTopBarEnabled = true;
	protected BaseTopBarLayout baseTopBarLayout;
	protected AlertDialog.Builder adb;

	protected abstract int getTitleId();

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// showError changes the message and title on this same builder, so a title it sets stays
		// on the builder for later dialogs.
		adb = new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.load_failure_title)
		        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();			
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code, not the request code, is checked: any result of 5001 reruns the
		// subclass's onResume refresh.
		if (resultCode == CODE_REINSTATE) {
			onResume();
		}
	}
	
	/**
	 * Does nothing here; subclasses that have a progress view override it.
	 */
	protected void showProgress(boolean show) {
		
	}
	
	protected void initTopBar(View view) {
		baseTopBarLayout = (BaseTopBarLayout) view.findViewById(R.id.topBar);
		baseTopBarLayout.setVisibility(isTopBarEnabled? View.VISIBLE : View.GONE);
		baseTopBarLayout.titleView.setText(getTitleId());
		if (isPopupMode()) {
			baseTopBarLayout.backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();				
				}				
			});
			baseTopBarLayout.radioButton.setVisibility(View.GONE);
		}
	}
	
	protected void showError(ErrorApi error) {
		// A null error is treated as having no connection and shows the no-connection message.
		if (error != null) {
			adb.setMessage(error.message)
			   .setTitle(R.string.error)
			   .show();
		} else {
			adb.setMessage(R.string.no_connection_message)
			   .show();
		}
	}
	
	protected boolean isPopupMode() {
		// getDialog() is non-null only when the fragment is shown as a dialog.
		return getDialog() != null;
	}
	
	public void setTopBarEnabled(boolean enabled) {
		isTopBarEnabled = enabled;
	}
}
