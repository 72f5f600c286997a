/*
 * Fragment that shows one document identified by the id in its arguments. It first looks the
 * document up in local storage and, failing that, requests it over the network; on a network error
 * it tries local storage again. In single-page mode it also saves fetched documents locally and
 * wires up top bar controls, either its own bar in the layout or one supplied by the host. The
 * document and the top-bar flag survive recreation through the saved state bundle, and onStart
 * drives the choice between fetching, re-showing or just hiding the progress bar.
 */
package ru.vellevan.bfm.fragment.details;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.api.GetDocumentTask;
import ru.vellevan.bfm.task.requests.DocumentRequest;
import ru.vellevan.bfm.task.responses.DocumentResponse;
import ru.vellevan.bfm.view.CustomWebView;
import ru.vellevan.bfm.view.DocumentTopBarLayout;

public class DocumentDetailFragment extends DetailFragment implements LoaderManager.LoaderCallbacks<String>
{

	public final static String DOCUMENT_ID = "DOCUMENT_ID";

	private final static String KEY_CONTENT = "DocumentDetailFragment:Content";
	private final static String KEY_TOP_BAR_ENABLED= "DocumentDetailFragment:TOP_BAR_ENABLED";

	public final static String TAG = "[BFM] DocumentDetailFragment";

	private View view;
	private Bundle webViewInstanceState;
	private TextView emptyMessage;
	private int documentID;
	private boolean needUpdateDocumentContent = true;
	private boolean onRefreshFlag = false;
	private boolean topBarEnabled = true;
	private DocumentTopBarLayout topBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set on every creation so the first onStart always loads content; initUi clears it.
		needUpdateDocumentContent = true;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CONTENT)) {
				// A document restored here is shown without a fetch only when the arguments do not
				// give a valid id.
				document = (Document)savedInstanceState.getSerializable(KEY_CONTENT);
			}
			topBarEnabled = savedInstanceState.getBoolean(KEY_TOP_BAR_ENABLED, true);
		}
	}

	/**
	 * The parent type is stored so getDataFromArguments can choose which local store to search.
	 */
	public static DocumentDetailFragment create(int documentId, DocumentDAO.DocumentParentType typeName)
	{
		Bundle arguments = new Bundle();
		arguments.putInt(DOCUMENT_ID, documentId);
		arguments.putSerializable(DOCUMENT_PARENT_TYPE_ID, typeName);

		DocumentDetailFragment fragment = new DocumentDetailFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.document_detail_fr, container, false);

		progressBar = (ProgressBar) view.findViewById(R.id.document_detail_progress_bar);
		webView = (CustomWebView) view.findViewById(R.id.document_detail_web_view);
		emptyMessage = (TextView) view.findViewById(R.id.document_detail_empty_message);

		progressBar.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);
		// Because onCreate sets the update flag, this is false on a fresh fragment; it is true
		// only when the view is rebuilt after content has already been loaded, for example when
		// returning from the back stack.
		onRefreshFlag = !needUpdateDocumentContent;
		return view;
	}

	@Override
	public void onStart()
	{
		// Content setup runs before the base onStart.
		initUi();
		super.onStart();
	}

	private void initUi() {
		refreshNavigator();
		showProgress(true);
		// There are three cases: first start fetches content, a rebuilt view with saved web view
		// state re-shows the document, and anything else just hides the progress bar.
		if (needUpdateDocumentContent && webView != null)
		{
			needUpdateDocumentContent = false;
			retriveAndShowDocumentContent();
		}
		else if (webViewInstanceState != null && onRefreshFlag)
		{
			onRefreshFlag = false;
			showDocumentContent();
		}
		else
		{
			Log.d(TAG, "[progress] onResume " + this);
			showProgress(false);
		}

		if (document != null) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A page left within the second no longer owns the top bar.
					if (isAdded())
					{
						initTopBarButtons();
					}
				}
			}, 1000);
		}
	}

	public void setSinglePage(boolean singlePage) {
		this.singlePage = singlePage;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume " + this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// This class keeps its own state bundle; initUi reads this field when deciding whether to
		// re-show content after the view is rebuilt.
		webViewInstanceState = new Bundle();
		if (webView != null)
		{
			webView.saveState(webViewInstanceState);
			webViewYScrollState = webView.getScrollY();
		}
		Log.d(TAG, "onBackford");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The whole document is serialized so onCreate can restore it without a new lookup.
		outState.putSerializable(KEY_CONTENT, document);
		outState.putBoolean(KEY_TOP_BAR_ENABLED, topBarEnabled);
	}

	private void showDocumentContent()
	{
		if (document != null)
		{
			initContent();
			initTopBarButtons();
		}
		else
		{
			if (progressBar != null)
				showProgress(true);

			webView.setVisibility(View.GONE);
		}
	}

	/**
	 * The lookup order is local store, then network; if the arguments carry no valid id, the
	 * document already held, for example one restored in onCreate, is shown directly.
	 */
	private void retriveAndShowDocumentContent()
	{
		GetDocumentTask getDocumentTask = new GetDocumentTask()
		{

			@Override protected void onPreExecute()
			{
				showProgress(true);
			}

			@Override protected void onSuccess(DocumentResponse response)
			{
				// The callback can outlive the fragment, so results are dropped once it is
				// detached.
				if (isAdded() == false)
				{
					return;
				}

				if (response != null)
				{
					Log.d(TAG, "open document view: " + response.result.documentID);
					document = response.result;

					if (singlePage)
					{
						// Favorites is mapped to Rubric, so a fetched favorite is stored with
						// rubric documents; every other type keeps its own store.
						final DocumentDAO.DocumentParentType type = documentParentType != DocumentDAO.DocumentParentType.Favorites ? documentParentType : DocumentDAO.DocumentParentType.Rubric;
						final DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(type);
						documentDAO.create(document);
						document.saveStories();
					}

					showDocumentContent();
				}
				else
				{
					showProgress(false);
				}
			}

			@Override protected void onError(ErrorApi error)
			{
				if (isAdded() == false)
				{
					return;
				}

				// The network failed, so the local store is tried again; if that also misses, the
				// empty message is shown instead of the web view.
				document = DocumentDAO.getInstanceByDocumentType(documentParentType).findByDocumentID(documentID);

				if (document != null)
				{
					showDocumentContent();
				}
				else
				{
					emptyMessage.setVisibility(View.VISIBLE);
					showProgress(false);
				}
			}
		};

		if (getDataFromArguments())
		{
			document = DocumentDAO.getInstanceByDocumentType(documentParentType).findByDocumentID(documentID);
			if (document != null)
			{
				showDocumentContent();
			}
			else
			{
				getDocumentTask.execute(new DocumentRequest(documentID));
			}
		}
		else
		{
			showDocumentContent();
		}
	}

	@Override
	protected boolean getDataFromArguments()
	{
		Bundle args = getArguments();
		if (args == null)
			return false;

		// A value of -1 marks a missing id and makes this method return false.
		documentID = args.getInt(DOCUMENT_ID, -1);

		this.documentParentType = (DocumentDAO.DocumentParentType)args.getSerializable(DOCUMENT_PARENT_TYPE_ID);
		if(this.documentParentType == null) {
			// Arguments without a parent type default to Rubric.
			this.documentParentType = DocumentDAO.DocumentParentType.Rubric;
		}
		return documentID != -1;
	}

	private void initTopBarButtons() {
		final DocumentTopBarLayout ownedTopBar = (DocumentTopBarLayout) view.findViewById(R.id.topBarDocument);
		// Top bars are set up only in single-page mode; the layout's own bar is shown only while
		// topBarEnabled is true, and a bar set through setTopBar is configured as well.
		if (singlePage) {
			if (ownedTopBar != null) {
				View hr = view.findViewById(R.id.hrDocument);
				if (topBarEnabled) {
					ownedTopBar.setVisibility(View.VISIBLE);
					hr.setVisibility(View.VISIBLE);
					initTopBarButtons(ownedTopBar);
				} else {
					hr.setVisibility(View.GONE);
					ownedTopBar.setVisibility(View.GONE);
				}
			}
			if (topBar != null) {
				initTopBarButtons(topBar);
			}
		}
	}

	private void initTopBarButtons(DocumentTopBarLayout documentTopBar) {
		documentTopBar.setZoomUpdater(this);
		documentTopBar.setDocument(document);
		documentTopBar.setDocumentParentType(documentParentType);
		// init runs last, after the zoom handler, document and parent type have been passed to the
		// bar.
		documentTopBar.init(getActivity());
	}

	/**
	 * A host-supplied bar replaces the fragment's own bar, so the built-in one is turned off.
	 */
	public void setTopBar(DocumentTopBarLayout topbar) {
		setTopBarEnabled(false);
		this.topBar = topbar;
	}

	public void setTopBarEnabled(boolean enabled) {
		this.topBarEnabled = enabled;
	}

	@Override public String getTagValue()
	{
		return TAG;
	}
}
