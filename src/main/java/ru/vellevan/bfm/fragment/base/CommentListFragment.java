/*
 * Lists the comments of one document and lets a logged-in user post a comment or an answer to an
 * existing one. The document id and title come from the arguments bundle. onResume refreshes the
 * login-dependent views and reloads the list through GetDocumentCommentsTask, which builds a new
 * CommentsAdapter on each successful load. sendComment posts through AddDocumentCommentTask and
 * reloads the list on success. The window's soft-input mode is set to adjust-resize while the view
 * exists and is reset in onDestroyView.
 */
package ru.vellevan.bfm.fragment.base;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.CommentsAdapter;
import ru.vellevan.bfm.model.Author;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.api.AddDocumentCommentTask;
import ru.vellevan.bfm.task.api.GetDocumentCommentsTask;
import ru.vellevan.bfm.task.requests.AddDocumentCommentRequest;
import ru.vellevan.bfm.task.requests.CommentsRequest;
import ru.vellevan.bfm.task.responses.CommentsResponse;
import ru.vellevan.bfm.task.responses.ZeroResponse;
import ru.vellevan.bfm.util.AccountUtil;
import ru.vellevan.bfm.util.KeyboardHelper;

public class CommentListFragment extends BaseFragment implements CommentsAdapter.AnswerListener {

	public static final String DOCUMENT_ID = "DOCUMENT_ID";
	public static final String DOCUMENT_TITLE = "DOCUMENT_TITLE";
	public static final String TAG = "[BFM] CommentListFragment";

	private CommentsAdapter adapter;
	private ImageView toCommentImg;
	private TextView toComment;
	private Button signInButton;
	private EditText addCommentEditText;
	private ListView listView;
	private ProgressBar progressBar;
	private View commentContentView;
	private View help;
	private int documentID;
	private String documentTitle;
	/**
	 * Parent comment id for the next request. It stays 0, meaning a top-level comment, except
	 * inside onAnswer.
	 */
	private int currentParent = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		documentID = getArguments().getInt(DOCUMENT_ID);
		documentTitle = getArguments().getString(DOCUMENT_TITLE);
		// With adjust-resize, the window shrinks when the keyboard opens, so the list and the
		// input field stay above it.
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		View view = inflater.inflate(R.layout.comment_list_fr, container, false);
		initTopBar(view);
		// In a dialog, initTopBar has already made the back button dismiss the dialog, so only its
		// icon changes here.
		if (isPopupMode()) {
			baseTopBarLayout.backButton.setImageResource(R.drawable.bbi_close);
		}
		addCommentEditText = (EditText) view.findViewById(R.id.comments_add_comment_area);
		signInButton = (Button) view.findViewById(R.id.comments_button_sign_in);
		help = view.findViewById(R.id.comments_help);
		listView = (ListView) view.findViewById(R.id.comments_list_view);
		progressBar = (ProgressBar) view.findViewById(R.id.comments_progress_bar);
		commentContentView = view.findViewById(R.id.comments_content);
		toCommentImg = (ImageView) view.findViewById(R.id.comment_to_coment_img);
		toComment = (TextView) view.findViewById(R.id.comment_to_cometn_link);
		// The "to comment" link starts hidden and appears only after onPreAnswer hides the main
		// input field.
		toComment.setVisibility(View.GONE);
		toCommentImg.setVisibility(View.GONE);

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View view) {
				onClickComment();
			}
		};
		toComment.setOnClickListener(listener);
		toCommentImg.setOnClickListener(listener);
		initElements(view, inflater);

		return view;
	}

	@Override
	public void onDestroyView() {
		// Sets adjust-nothing rather than restoring whatever mode was in place before
		// onCreateView.
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		BfmApplication.Analytics.sendView(R.string.screen_name_comments);
		super.onResume();
		// Login is checked again because the user may come back from the sign-in screen opened by
		// signInButton.
		updateCommentField();
		updateComments();
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the keyboard when the screen is left with the input field focused.
		imm.hideSoftInputFromWindow(addCommentEditText.getWindowToken(), 0);
	}

	@Override
	protected int getTitleId() {
		return R.string.comments;
	}

	@Override
	public void onAnswer(int commentPID, String text) {
		// sendComment reads currentParent right away when it builds the request, so setting it
		// before the call and resetting it after is enough. For example, an answer to comment 42
		// is sent with parent 42, and the next send from the main field uses 0.
		this.currentParent = commentPID;
		sendComment(text);
		KeyboardHelper.hide(getActivity());
		currentParent = 0;
	}

	@Override
	public void onPreAnswer() {
		// Clears the main field and swaps it for the link, so only the answer field is open for
		// input.
		addCommentEditText.setText("");
		addCommentEditText.setVisibility(View.GONE);
		toComment.setVisibility(View.VISIBLE);
		toCommentImg.setVisibility(View.VISIBLE);
	}

	@Override
	public String getTagValue() {
		return TAG;
	}

	protected void showProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void initElements(View view, LayoutInflater inflater) {


		TextView titleTextView = (TextView) view.findViewById(R.id.comments_title);
		titleTextView.setText(documentTitle);

		updateCommentField();

		addCommentEditText.setOnEditorActionListener(editorActionListener);
		signInButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigation.showSignIn(CommentListFragment.this);
			}
		});
	}

	private void onClickComment() {
		// Closes any open answer field in the adapter before the main field is shown again.
		adapter.hideAnswerField();
		toComment.setVisibility(View.GONE);
		toCommentImg.setVisibility(View.GONE);
		addCommentEditText.setVisibility(View.VISIBLE);
		addCommentEditText.requestFocus();
		KeyboardHelper.show(getActivity());
	}

	private void sendComment(String sendText) {

		AddDocumentCommentTask addDocumentCommentTask = new AddDocumentCommentTask() {
			@Override
			protected void onSuccess(ZeroResponse body) {
				// isAdded() guards against results that arrive after the fragment has been
				// detached, when views and the activity are no longer usable.
				if (isAdded()) {
					updateComments();
					BfmApplication.Analytics.trackEvent("Comments", "Add", documentTitle, (long) documentID);
					showProgress(false);
					showSuccessMessage();
				}
			}

			@Override
			protected void onError(ErrorApi errorApi) {
				if (isAdded()) {
					showError(errorApi);
					showProgress(false);
				}
			}
		};

		// The author is built from the current account's SID and name. The progress bar is shown
		// after the task starts and hidden in either callback.
		addDocumentCommentTask.execute(new AddDocumentCommentRequest(documentID, currentParent, new Author(AccountUtil.getUserSID(), AccountUtil.getUserName()), sendText));
		KeyboardHelper.hide(getActivity());
		showProgress(true);
	}


	private void showSuccessMessage() {
		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.comment_is_sended)).setPositiveButton(android.R.string.ok, null).create().show();
	}

	private void updateCommentField() {
		boolean isLoggedIn = AccountUtil.isLogon();
		if (isLoggedIn) {
			addCommentEditText.setVisibility(View.VISIBLE);
			signInButton.setVisibility(View.GONE);
			help.setVisibility(View.GONE);
		} else {
			addCommentEditText.setVisibility(View.GONE);
			signInButton.setVisibility(View.VISIBLE);
			help.setVisibility(View.VISIBLE);
		}
	}

	private void updateComments() {
		GetDocumentCommentsTask getDocumentCommentsTask = new GetDocumentCommentsTask() {
			@Override
			protected void onPreExecute() {
				// The content is hidden while loading, so the previous list is not shown during a
				// reload.
				commentContentView.setVisibility(View.GONE);
				showProgress(true);
			};

			@Override
			protected void onSuccess(CommentsResponse body) {
				if (isAdded()) {
					commentContentView.setVisibility(View.VISIBLE);
					// A null body leaves the previous adapter, if any, in place.
					if (body != null) {
						// A fresh adapter is created for each load and gets the login state at
						// that moment. This fragment is registered as its answer listener.
						adapter = new CommentsAdapter(CommentListFragment.this.getActivity(), body.result, AccountUtil.isLogon());
						listView.setAdapter(adapter);
						adapter.setAnswerListener(CommentListFragment.this);
						Log.d(TAG, "Render comments: " + body.result);
					}
				}
				showProgress(false);
			}

			@Override
			protected void onError(ErrorApi errorApi) {
				if (isAdded()) {
					showError(errorApi);
					showProgress(false);
				}
			}
		};
		getDocumentCommentsTask.execute(new CommentsRequest(documentID));
	}

	private OnEditorActionListener editorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String sendText = v.getText().toString();
			boolean handled = false;
			// Only the Send action posts. Other actions return false so the default handling
			// applies, and the field is cleared once the send has started.
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				sendComment(sendText);
				handled = true;
				v.setText("");
			}
			return handled;
		}
	};
}
