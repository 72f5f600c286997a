/*
 * Signs the user in either with a typed login and password or through a Facebook session, trading
 * that credential for a session id in a background task, then storing an account and leaving the
 * screen. The top bar's done button runs GetUserSIDTask with the typed fields. The Facebook button
 * opens or reuses the active Session, and its status callback fetches the user's profile and then
 * runs GetUserSIDByFBTask with the user name and access token. Both paths share progressDialog
 * and, on a non-empty sid, call quit. The status callback is attached in onStart and removed in
 * onStop, and onActivityResult must forward to the session so a Facebook login can finish.
 */
package ru.vellevan.bfm.fragment.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.util.Map;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.AbstractTask;
import ru.vellevan.bfm.task.api.GetUserSIDByFBTask;
import ru.vellevan.bfm.task.api.GetUserSIDTask;
import ru.vellevan.bfm.task.requests.GetUserSIDByFacebookRequest;
import ru.vellevan.bfm.task.requests.GetUserSIDRequest;
import ru.vellevan.bfm.task.responses.SIDResponse;
import ru.vellevan.bfm.util.AccountUtil;
import ru.vellevan.bfm.util.Connectivity;
import ru.vellevan.bfm.util.NotificationUtil;

public class SignInFragment extends BaseFragment {

	public static final String TAG = "[BFM] SignInFragment";
	
	/**
	 * Held as TextView although bound to EditText views, since only getText and getWindowToken are
	 * used on them.
	 */
	private TextView login;
	private TextView password;
	/**
	 * Made unclickable when tapped and made clickable again on each failure path and after a
	 * Facebook exchange ends.
	 */
	private Button signInFB;
	/**
	 * Shared by both sign-in paths; each task's onPreExecute replaces it with a new dialog.
	 */
	private ProgressDialog progressDialog;
	
	private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends?access_token=";
	
	/**
	 * The same instance is used to restore, open and add or remove callbacks, so removeCallback in
	 * onStop matches what onStart added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Set after each Facebook tap; the first non-open status that follows clears it and gives the
	 * button back, so later non-open calls leave the button alone.
	 */
	private volatile boolean firstTime = false;
	/**
	 * Filled from the Graph profile before the exchange and stored with the Facebook account on
	 * success.
	 */
	private String userNameFacebook;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.sign_in, container, false);
		
		// логика построения кастомного бара
		initTopBar(view);
		
		login = (EditText)view.findViewById(R.id.sign_in_login);
		password = (EditText)view.findViewById(R.id.sign_in_password);
		signInFB = (Button)view.findViewById(R.id.sign_in_facebook);
		
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        
        // Only when no active session exists is one restored from saved state, or else created,
        // and made active.
        Session session = Session.getActiveSession();
        if(session == null){
            if(savedInstanceState != null){
                session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
            }
            if(session == null){
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
            // A cached token was loaded, so the session is opened at once with publish permissions
            // and the callback can sign in without a tap.
            if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
                session.openForPublish(new Session.OpenRequest(this).setCallback(statusCallback).setPermissions("public_profile", "email", "publish_actions"));
            }
        }
        
        signInFB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setClickable(false);
				onClickFBLogin();
			}
		});
        
		// Only a warning; the screen is still built and returned.
		if (!Connectivity.isConnected(getActivity())) {
			NotificationUtil.notifyConnectionProblem(getActivity());
		}		
		
		return view;
	}
	
	@Override
	public void onResume() {
		BfmApplication.Analytics.sendView(R.string.screen_name_sigin);
		super.onResume();
	};
	
	@Override
	protected void initTopBar(View rootView) {
		super.initTopBar(rootView);
		// The radio button is hidden and the done button, relabelled, starts credential sign-in.
		baseTopBarLayout.radioButton.setVisibility(View.GONE);
		baseTopBarLayout.doneButton.setText(R.string.enter);

		baseTopBarLayout.doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new task is built on each click.
				GetUserSIDTask gust = new GetUserSIDTask() {
					
					@Override
					protected void onPreExecute() {
						progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.sign_in_ing), true);
						progressDialog.getWindow().setGravity(Gravity.CENTER);
						progressDialog.setCancelable(true);						
					}
					
					@Override
					protected void onSuccess(SIDResponse response) {
						// UI work is skipped once the fragment is no longer attached to its
						// activity.
						if (isAdded()) {
							progressDialog.dismiss();
							Log.e(TAG, "result: " + response);
							// Only a non-empty sid counts as success; otherwise the dialog closes
							// and the screen stays with no message.
							if(response.result != null && !TextUtils.isEmpty(response.result.sid)){
								AccountUtil.addBFMLogin(response.result.sid, SignInFragment.this.login.getText().toString());
								quit();
							}
						}
					}
					
					@Override
					protected void onError(ErrorApi error) {
						if (isAdded()) {
							progressDialog.dismiss();
							showError(error);
						}
					}
				};
				
				// Login and password are read when the button is clicked, not when the task was
				// built.
				gust.execute(new GetUserSIDRequest(SignInFragment.this.login.getText().toString(),  SignInFragment.this.password.getText().toString()));
				
			}
		});
	}

	@Override
	protected int getTitleId() {
		return R.string.sign_in;
	}

	@Override
    public void onStart() {
        super.onStart();
        // onCreateView makes sure an active session exists, so this registration has one to attach
        // to.
        Session.getActiveSession().addCallback(statusCallback);
    }
    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        // Passes the Facebook login activity's result to the session, which then reports its new
        // state to statusCallback.
        session.onActivityResult(getActivity(), requestCode, resultCode, data);
    }
	
	private void onClickFBLogin() {
		// If getting the active session throws, the error is logged and session stays null, which
		// leads to openActiveSession below.
		Session session = null;
		try {
            session = Session.getActiveSession();
        }catch (Exception e) {
        	Log.e(TAG, "Problem with getting active session", e);
		}
		try {
            // A session that is neither opened nor closed is opened for publish; in every other
            // case openActiveSession opens one with login UI allowed.
            if (session != null && !session.isOpened() && !session.isClosed()) {
                session.openForPublish(new Session.OpenRequest(this).setCallback(statusCallback).setPermissions("public_profile", "email", "publish_actions"));
            }else{
            	Session.openActiveSession(getActivity(), this, true, statusCallback);
            }
        }catch (Exception err){
        	Toast.makeText(getActivity(), "FaceBook login error, please try later again.", Toast.LENGTH_LONG).show();
        	err.printStackTrace();
        	signInFB.setClickable(true);
        }
		// Set even after a failed start, so the next non-open status also resets the button.
		firstTime = true;
	}

	@Override
	public String getTagValue() {
		return TAG;
	}	
	
	private class SessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, com.facebook.SessionState sessionState, Exception e) {
            // Only an opened session leads to the exchange; any other state goes to the reset
            // branch.
            if(session.isOpened()){
                
            	Log.d(TAG, "Open session");
            	
            	// Built here but run only from the profile request's callback, once the user name
            	// is known.
            	final GetUserSIDByFBTask gust = new GetUserSIDByFBTask() {
            		
            		@Override
            	    protected void onPreExecute() {
            			if (isAdded()) {
            				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.sign_in_ing), true);
            				progressDialog.getWindow().setGravity(Gravity.CENTER);
            				progressDialog.setCancelable(true);	
    					}
            	    }
            		
            		@Override
            		protected void onSuccess(SIDResponse response) {
            			if (isAdded()) {
            				Log.e(TAG, "result: " + response);
                			// The account is stored with the session's token, the sid and the name
                			// taken from the profile.
                			if(response.result != null && !TextUtils.isEmpty(response.result.sid)){
                				// добавить запись по фейсбуку в базу
                				AccountUtil.addFacebook(session.getAccessToken(), response.result.sid, userNameFacebook);
                				quit();
                			}
                			progressDialog.dismiss();
                			signInFB.setClickable(true);
						}
        			}
        			
        			@Override
        			protected void onError(ErrorApi error) {
        				if (isAdded()) {
        					// A connection failure hides the dialog and shows the connection
        					// notice; any other error dismisses it and shows the error.
        					if(getExecutionStatus() == AbstractTask.ExecutionStatus.ConnectionFailure) {
        						progressDialog.hide();
        						NotificationUtil.notifyConnectionProblem(getActivity());
        					} else {
        	        			progressDialog.dismiss();
        	        			showError(error);        						
        					}
        					signInFB.setClickable(true);
        				}
        			}
        		};
            	
            	
                // The profile request runs asynchronously; a null user shows a generic error
                // instead of starting the exchange.
                Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if(user == null){
							showError(null);
							// No exchange runs, so the button is given back for another try.
							signInFB.setClickable(true);
						}else{
							Map<String, Object> userMap = user.asMap();
							// The username entry is preferred; when it is empty, for example
							// absent from the map, the email entry is used instead.
							userNameFacebook = (String) userMap.get("username");
							if (TextUtils.isEmpty(userNameFacebook)) {
								userNameFacebook = (String)userMap.get("email");
							}
							gust.execute(new GetUserSIDByFacebookRequest(userNameFacebook, session.getAccessToken()));
						}
					}}).executeAsync();
            }else{
            	// Resets the button only for the first failed status after a tap.
            	if (isAdded() && firstTime) {
            		firstTime = !firstTime;
            		signInFB.setClickable(true);
				}
            	Log.w(TAG, "facebook auth fail");
            }
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard for both fields so it does not stay open over the next screen.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}	
	
	private void quit() {
		// In popup mode the dialog is dismissed and the target fragment told directly; otherwise
		// this screen is popped off the back stack.
		if (isPopupMode()) {
			dismiss();
			// The result code CODE_REINSTATE tells the target fragment that sign-in finished; no intent data
			// is passed.
			getTargetFragment().onActivityResult(getTargetRequestCode(), CODE_REINSTATE, null);
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}		
	}	
	
}
