/*
 * Shows a swipeable pager of document detail pages for one filter ID and document parent type,
 * with a top bar that follows the page in view. The nested Builder writes the arguments, which
 * either carry the document list or leave it out; without a list, the list is read from the DAO,
 * and when the DAO holds no focuses for the filter, a full update task runs first. Once a list
 * exists, the adapter and pager listeners are set up, and the adapter is attached in a posted
 * runnable at the initial position. Selecting the page just past the last document requests the
 * next batch, keyed by the last document's id. onDestroyView writes the current position and
 * document id back into the arguments, so a rebuilt view reopens on the same page.
 */
package ru.vellevan.bfm.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.DetailsAdapter;
import ru.vellevan.bfm.adapter.DocumentListPagerAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.details.DocumentDetailFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.model.FavoritesDocument;
import ru.vellevan.bfm.service.FavoritesService;
import ru.vellevan.bfm.task.AbstractTask;
import ru.vellevan.bfm.task.UpdateDocumentsTask;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.util.NotificationUtil;
import ru.vellevan.bfm.view.DocumentTopBarLayout;
import ru.vellevan.bfm.view.DocumentViewPager;

/**
 * Implements the adapter's instantiation callback so the top bar can be filled in once the current
 * page's fragment has been created, even if that happens after setCurrentItem.
 */
public class DocumentDetailListFragment extends AbstractFragment implements DetailsAdapter.InstantiateListnener {

	final public static String TAG = "[BFM] DocumentDetailListFragment";
	
	/**
	 * Argument keys written by Builder.build and read back by initFields; KEY_INIT_POS and
	 * KEY_INIT_DOC_ID are also rewritten in onDestroyView.
	 */
	private static final String KEY_DOC_LIST = "KEY_DOC_LIST";
	private static final String KEY_FILTER_ID = "KEY_FILTER_ID";
	private static final String KEY_INIT_POS = "KEY_INIT_POS";
	private static final String KEY_INIT_DOC_ID = "KEY_INIT_DOC_ID";
	private static final String KEY_DOC_TYPE = "KEY_DOC_TYPE";
	private static final String KEY_LOAD_MORE = "KEY_LOAD_MORE";

	/**
	 * Null when no list was passed in the arguments, until updateDocumentListAndInitPosition loads
	 * it from the DAO.
	 */
	private List<Document> documentList;
	/**
	 * Page index used when the adapter is attached; after a DAO load it is replaced by the index
	 * of initDocumentId when that id is found.
	 */
	private volatile int initPosition;
	private DocumentListPagerAdapter adapter;
	private int filterID;

	private DocumentDAO.DocumentParentType documentParentType;
	private int initDocumentId;
	/**
	 * Passed straight to the pager adapter; the Builder defaults it to true.
	 */
	private boolean dynamicLoadMore;
	private View frame;
	private DocumentViewPager viewPager;
	/**
	 * Created anew for each view in onCreateView; its pending callbacks are dropped in
	 * onDestroyView.
	 */
	private Handler handler;
	
	private DocumentTopBarLayout topBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG_FLAG)
			Log.d("taf", "[fragment] onCreateView: " + getTagValue());

		// Arguments are reread on every view creation, so the position and id saved in
		// onDestroyView take effect when the view is rebuilt.
		initFields();

		frame = inflater.inflate(R.layout.document_detail_list_fr, container, false);
		topBar = (DocumentTopBarLayout) frame.findViewById(R.id.topBar);
		viewPager = (DocumentViewPager) frame.findViewById(R.id.documentsPager);
		handler = new Handler();
		return frame;
	}

	/**
	 * Only ever set to true, in onDestroyView; from then on, each adapter setup also schedules a
	 * delayed extra refresh.
	 */
	private boolean onRotate = false;

	@Override
	protected boolean isReatined() {
		return false;
	}

	private void initFields() {
		Bundle b = getArguments();

		@SuppressWarnings("unchecked")
		List<Document> dl = (List<Document>) b.getSerializable(KEY_DOC_LIST);
		documentList = dl;
		initPosition = b.getInt(KEY_INIT_POS);
		filterID = b.getInt(KEY_FILTER_ID);

		documentParentType = (DocumentDAO.DocumentParentType) b.getSerializable(KEY_DOC_TYPE);
		initDocumentId = b.getInt(KEY_INIT_DOC_ID);

		dynamicLoadMore = b.getBoolean(KEY_LOAD_MORE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		getArguments().putInt(KEY_INIT_POS, viewPager.getCurrentItem()); // save last fragment position before rotation
		// The shown document's id too, since a list loaded by filter is positioned by that id.
		if (viewPager.getAdapter() != null && viewPager.getCurrentItem() < documentList.size())
			getArguments().putInt(KEY_INIT_DOC_ID, documentList.get(viewPager.getCurrentItem()).documentID);
		viewPager.clearResources();
		// Undoes the addIgnoredView call made in onActivityCreated, so the sliding menu stops
		// tracking this pager.
		navigation.getSlidingMenu().removeIgnoredView(viewPager);
		// The adapter is detached from the pager before it is released.
		viewPager.setAdapter(null);
		if (adapter != null) {
			adapter.release();
			adapter = null;
		}

		viewPager = null;
		frame = null;
		// The posted adapter setup and its delayed refresh use the view and the adapter released here.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		onRotate = true;

		if (topBar != null)
			topBar.release();
		
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView() returns the frame produced by onCreateView, which is why the list is set up
		// here rather than in onCreate.
		initDocumentDetailList(getView());

		Log.d(TAG, "[lf] onActivityCreated, navigation: " + navigation.hashCode());
		navigation.getSlidingMenu().addIgnoredView(viewPager);
	}
	
	@Override
	public void onResume() {
        BfmApplication.Analytics.sendView(R.string.screen_name_doucument_details);

        super.onResume();
        
		// The adapter is still null while the list is loading, or when the DAO returned no
		// documents, so there is no page to resume.
		if (adapter != null) {
			adapter.resumeCurrentPage(viewPager.getCurrentItem());
			initTopBarButtons(viewPager.getCurrentItem());
		}

	}

	private void initDocumentDetailList(final View view) {
		if (documentList != null) // document list exist
		{
			showDocumentDetailList(view);
		} else // document list need to load
		{
			final DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
			if (documentDAO.getFocusesCount(filterID) != 0) // exist focuses in DB -> need to update document list
			{
				updateDocumentListAndInitPosition(view);
			} else // update focuses and document list
			{
				// The pager is hidden behind this progress bar for as long as the full update
				// runs.
				final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.focProgressBar);

				UpdateDocumentsTask uldt = new UpdateDocumentsTask() {

					@Override
					protected void onPreExecute() {
						// show progress bar
						progressBar.setVisibility(View.VISIBLE);
						viewPager.setVisibility(View.GONE);
					}

					@Override
					protected void onSuccess(DocumentsResponse res) {
						// The task can finish after the fragment is detached; views are touched
						// only while it is still added.
						if (isAdded()) {
							progressBar.setVisibility(View.GONE);
							viewPager.setVisibility(View.VISIBLE);
							updateDocumentListAndInitPosition(view);
						}
					}

					@Override
					protected void onError(ErrorApi error) {
						// On error, only the progress bar is hidden; the pager stays GONE and no
						// list is shown.
						if (isAdded()) {
							Log.d(TAG, "ERROR " + error);
							progressBar.setVisibility(View.GONE);
						}
					}
				};
				uldt.execute(
						new DocumentsRequest.Builder()
								.full(filterID, documentParentType)
								.build()
				);
			}
		}
	}

	/**
	 * Reloads the list from the DAO and finds initDocumentId in it; the loop does not break, so
	 * the last match wins, e.g. ids [5, 9, 5] with initDocumentId 5 give initPosition 2. With no
	 * match, initPosition keeps its argument value; with an empty list, the pager is never set up
	 * and the adapter stays null.
	 */
	private void updateDocumentListAndInitPosition(final View view) {
		DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
		documentList = documentDAO.getFocuses(filterID);

		// document initialization -> need to find initPosition in document list
		int len = documentList.size(); 
		for (int i = 0; i < len; ++i) {
			if (documentList.get(i).documentID == initDocumentId) {
				initPosition = i;
			}
		}
		if (documentList.size() > 0) {
			showDocumentDetailList(view);
		}
	}

	private void showDocumentDetailList(View view) {
	
		Log.d(TAG, "[lf] showDocumentDetailList, child fm: " + getFragmentManager().hashCode());
	
		// The pager is looked up again from the given view rather than taken from the field.
		viewPager = (DocumentViewPager) view.findViewById(R.id.documentsPager);
	
		adapter = new DocumentListPagerAdapter(
				getChildFragmentManager(),
				documentList,
				dynamicLoadMore,
				documentParentType);
		
		adapter.setInstantiateListnener(this);
	
		viewPager.setReadListener(new DocumentViewPager.OnReadListener() {
	
			@Override
			public void onRead(int currentPosition) {
				// currentPosition can equal the list size when the extra load-more page is
				// current, so that index is skipped.
				if (currentPosition < documentList.size()) { // check current position for detail document
					Document document = documentList.get(currentPosition);
					if (!document.isAlreadyRead()) {
						// Without a parent type there is no DAO to persist to, so the document is
						// not marked read.
						if (documentParentType != null) {
							DocumentDAO<Document> docDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
							document.setAlreadyRead(true);
							docDAO.update(document);
	
							Log.d(TAG, "Set document " + document.documentID + " as read");
	
							// Sends the new favorites count to local listeners on the
							// "ru.bfm.favorites_broadcast" action under the extra
							// "DOCUMENT_COUNT".
							long count = FavoritesDocument.countOfFavorites();
							LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
							manager.sendBroadcast(new Intent("ru.bfm.favorites_broadcast").putExtra("DOCUMENT_COUNT", count));
						}
					}
				}
			}
		});
	
		viewPager.setPageSelectListener(new DocumentViewPager.OnPageSelectListener() {
	
			@Override
			public void onPageSelected(int position) {
				// Pages 0 to size-1 are documents, and index size is the extra page; with 20
				// documents, selecting page 20 requests the batch after
				// documentList.get(19).documentID.
				if (position == documentList.size()) { // click on last page for appending next documents
					GetDocumentsListTask getDocumentListTask = new GetDocumentsListTask() {
						@Override
						protected void onSuccess(DocumentsResponse res) {
							if (isAdded()) {
								// A connection failure arrives through onSuccess with an execution
								// status, so it is checked before the result is used.
								if (getExecutionStatus() == AbstractTask.ExecutionStatus.ConnectionFailure) {
									NotificationUtil.notifyConnectionProblem(getActivity());
								} else {
									// New documents are appended to the adapter's data and the
									// pager is refreshed, which moves the extra page to the new
									// end.
									adapter.getData().addAll(res.result);
									adapter.notifyDataSetChanged();
								}
							}
						}
	
						@Override
						protected void onError(ErrorApi error) {
	
						}
					};
					getDocumentListTask.execute(
						new DocumentsRequest
							.Builder()
							.continuous(
								documentList.get(documentList.size() - 1).documentID,
								filterID,
								documentParentType)
							.build()
					);
				} 
				else
				{
					initTopBarButtons(position);
					// The selected page's fragment, when the adapter has one, reapplies its font
					// scale.
					DocumentDetailFragment f = (DocumentDetailFragment) adapter.getItem(position);
					if (f != null) {
						f.setupFontScale();
					}
				}
			}
		});
	
		// Posted to the handler so the adapter is attached on a later pass of the main loop;
		// isAdded skips the work if the fragment has gone by then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					// The offscreen limit is set before setAdapter, and setCurrentItem with false
					// jumps to initPosition without animation.
					viewPager.setOffscreenPageLimit(DocumentViewPager.getPageOffScreenLimit());
					viewPager.setAdapter(adapter);
					viewPager.setCurrentItem(initPosition, false);
					
					Log.d(TAG, "[adapter] viewPager set current: " + initPosition);
	
					if (onRotate){ // after rotation refresh the pages once more, slightly delayed
						// After a view rebuild, the pages get one more notifyDataSetChanged 50 ms
						// after the adapter was attached.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();								
							}
						}, 50);
					}
	
					initTopBarButtons(initPosition);
				}
			}
		});
	}

	@Override
	public void onInstantiate(int position) {
		if (adapter != null) {
			if (viewPager.getCurrentItem() == position) {
				initTopBarButtons(position);
			}
		}
	}

	/**
	 * Returns early when there is no top bar, or for the load-more index, e.g. position 20 with 20
	 * documents; the fragment fetched below is only logged.
	 */
	private void initTopBarButtons(int position) {
		
		if (topBar == null) {
			Log.e(TAG, "initTopBarButtons (pos: " + position + "): top bar is NULL");
			return;
		}		
		
		if (position >= documentList.size()) {
			Log.w(TAG, "initTopBarButtons (pos: " + position + "): index out of boud -> return");
			return;
		}
		
		DocumentDetailFragment f = (DocumentDetailFragment) adapter.getItem(position);
		
		Log.d(TAG, "setDocumentDetailFragment (" + position + ") -> " + f);
		
		// The top bar gets the adapter as its zoom updater, plus the document and parent type,
		// before init is called with the activity.
		topBar.setZoomUpdater(adapter);
		topBar.setDocument(documentList.get(position));
		topBar.setDocumentParentType(documentParentType);
		topBar.init(getActivity());
	}

	/**
	 * Toggles the document's favorite flag in memory, recolors the button (pink when favorite,
	 * black otherwise) and starts FavoritesService with the document's type and id. The intent
	 * carries the same extras whether the document is added or removed.
	 */
	public static class OnFavoriteClickListener implements View.OnClickListener {
	
		private final Document document;
		private Button favoritesButton;
		private Context context;
		private DocumentDAO.DocumentParentType type;
	
		public OnFavoriteClickListener(Document document, Button favoritesButton, Context context, DocumentDAO.DocumentParentType type) {
			this.document = document;
			this.favoritesButton = favoritesButton;
			this.context = context;
			this.type = type;
		}
	
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, FavoritesService.class);
			intent.putExtra("DOCUMENT_TYPE", type);
			intent.putExtra("DOCUMENT_ID", document.documentID);
			
			if (document.isFavorite()) {
				document.setFavorite(false);
				favoritesButton.setTextColor(favoritesButton.getResources().getColor(R.color.black));
			} else {
				document.setFavorite(true);
				favoritesButton.setTextColor(favoritesButton.getResources().getColor(R.color.pink));
			}
	
			context.startService(intent);
			Log.e(TAG, "add row to favorites " + document.title);
		}
	
	}

	/**
	 * Filter ID and parent type are required; the list, initial position, initial document id and
	 * load-more flag are optional.
	 */
	public static class Builder {
		private final DocumentDAO.DocumentParentType documentParentType;
		private final int filterID;

		private List<Document> documentList = null;
		private int initPosition = 0;
		private int initDocumentId = 0;
		private boolean dynamicLoadMore = true;

		public Builder(int filterID, DocumentDAO.DocumentParentType documentParentType) {
			this.filterID = filterID;
			this.documentParentType = documentParentType;
		}

		public Builder setDocumentList(List<Document> documentList) {
			this.documentList = documentList;
			return this;
		}

		public Builder setInitPosition(int initPosition) {
			this.initPosition = initPosition;
			return this;
		}

		/**
		 * Requires setDocumentList to have been called first, otherwise it throws
		 * IllegalStateException. It takes the first match, e.g. ids [5, 9, 5] with id 5 give
		 * position 0, and leaves initPosition unchanged when nothing matches.
		 */
		public Builder setInitPositionById(int documentId) {
			if (documentList == null) {
				throw new IllegalStateException("Impossible to calculate position before collection of documents initilization.");
			}
			for (int i = 0; i < this.documentList.size(); i++) {
				if (this.documentList.get(i).documentID == documentId) {
					this.initPosition = i;
					break;
				}
			}

			return this;
		}

		public Builder setInitDocumentId(int initDocumentId) {
			this.initDocumentId = initDocumentId;
			return this;
		}

		public Builder setDynamicLoadMore(boolean dynamicLoadMore) {
			this.dynamicLoadMore = dynamicLoadMore;
			return this;
		}

		public DocumentDetailListFragment build() {
			DocumentDetailListFragment f = new DocumentDetailListFragment();
			Bundle args = new Bundle();
			if (documentList != null) {
				// Copied into a new ArrayList, so later adds or removes on the caller's list do
				// not reach the arguments.
				args.putSerializable(KEY_DOC_LIST, new ArrayList<Document>(documentList));
			}
			args.putInt(KEY_FILTER_ID, filterID);
			// initDocumentId is used only when the list is loaded from the DAO; a supplied list is
			// positioned by initPosition alone.
			args.putInt(KEY_INIT_DOC_ID, initDocumentId);
			args.putInt(KEY_INIT_POS, initPosition);
			args.putSerializable(KEY_DOC_TYPE, documentParentType);
			args.putBoolean(KEY_LOAD_MORE, dynamicLoadMore);
			f.setArguments(args);
			return f;
		}
	}

	@Override
	public String getTagValue() {
		return DocumentDetailListFragment.TAG;
	}

}
