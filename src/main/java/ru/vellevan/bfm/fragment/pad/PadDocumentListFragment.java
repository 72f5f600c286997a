/*
 * Shows one rubric's documents as paged columns in a ViewPager and keeps them current. On view
 * creation initDocumentList either runs a full server request or shows cached rows; showDocuments
 * then reads the database on a worker thread, builds a PadDocumentListAdapter and installs it on
 * the UI thread. New rows arrive two ways: a local broadcast from PadDocumentsService carrying
 * ids, which updateMainDocumentsList merges, and continuousLoading, which fetches documents after
 * the last shown one when the user pages near the end and saves them through a HandlerThread. A
 * repeating main-thread Handler, active between initRegularUpdate and stopRegularUpdate, restarts
 * the service at a fixed period, and the static getters give layout sizes that depend on
 * orientation.
 */
package ru.vellevan.bfm.fragment.pad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.pad.PadDocumentListAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.AbstractFragment;
import ru.vellevan.bfm.fragment.documents.DocumentListFragment;
import ru.vellevan.bfm.fragment.interfaces.IDocumentsUpdate;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.service.PadDocumentsService;
import ru.vellevan.bfm.task.UpdateDocumentsTask;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.UiUtil;
import ru.vellevan.bfm.util.pad.PopupHelper;

/**
 * Owns the pager, its adapter and three cancellable AsyncTasks; each drop method cancels and
 * clears one task so a new one replaces it, and onDestroy drops all three.
 */
public class PadDocumentListFragment extends AbstractFragment implements IDocumentsUpdate {
    private static final String TITLE = "TITLE";
    private static final String TAG = "PadDocumentListFragment";
    /**
     * Key for the rubric id in the arguments bundle, in the intent that starts PadDocumentsService
     * and in the broadcast read by broadcastReceiver, so all three uses must agree.
     */
    private static final String FILTER_ID = "FILTER_ID";
    private static final String DOCUMENT_TYPE = "DOCUMENT_TYPE";
    private String title;

    /**
     * Each landscape and portrait pair below is chosen by the matching static getter at the end of
     * the class through UiUtil.isLandscapeOrientation.
     */
    private static final int CELLS_COUNT_PORT = 35;
    private static final int CELLS_COUNT_LAND = 20;

    private static final float FIRST_PAGE_AREA_PORT = 0.6f;
    private static final float FIRST_PAGE_AREA_LAND = 0.425f;

    /**
     * Also sets the paging threshold in onPageSelected and the regular page area, 1/3 in portrait
     * and 1/4 in landscape.
     */
    private static final int PAGES_ON_SCREEN_PORT = 3;
    private static final int PAGES_ON_SCREEN_LAND = 4;

    private static final int MIN_ITEM_WITH_IMAGE_SIZE_PORT = 14;
    private static final int MIN_ITEM_WITH_IMAGE_SIZE_LAND = 14;

    private static final int MIN_REGULAR_ITEM_SIZE_PORT = 8;
    private static final int MIN_REGULAR_ITEM_SIZE_LAND = 6;

    private static final int ADVERT_ITEM_SIZE_PORT = 6;
    private static final int ADVERT_ITEM_SIZE_LAND = 6;

    public static final boolean ADVERT_ENABLED = false;

    public static final int ADVERT_FREQUENCY = 6;

    /**
     * Puts the rubric id, parent type and title in the arguments bundle that onCreate reads back;
     * a fragment made with the plain constructor keeps filterID 0 and a null type and title.
     */
    public static PadDocumentListFragment create(int filter, DocumentDAO.DocumentParentType documentType, String title) {
        Bundle b = new Bundle();
        b.putInt(FILTER_ID, filter);
        b.putSerializable(DOCUMENT_TYPE, documentType);
        b.putString(TITLE, title);

        PadDocumentListFragment fragment = new PadDocumentListFragment();
        fragment.setArguments(b);
        return fragment;
    }

    private int filterID;
    private ViewPager viewPager;
    private View stubLogo;
    private DocumentDAO.DocumentParentType documentParentType;
    private PadDocumentListAdapter adapter;
    /**
     * Replaced as a whole by each showDocuments run; it is the list handed to the details screen
     * when an item is clicked.
     */
    private ArrayList<Document> documentList = new ArrayList<Document>();
    /**
     * Main-thread handler behind the regular update loop; it is null whenever the loop is stopped,
     * and the looping runnable checks this before it reposts itself.
     */
    private Handler updateHandler;
    /**
     * Set from outside through setPagerItemInfo; it is used to report refresh start and finish and
     * may stay null, so every use checks it first.
     */
    private RubricPagerAdapter.RubricPagerItemInfo itemInfo;
    private Intent documentsIntent;
    private AsyncTask<Void, Void, ArrayList<Document>> showDocumentsTask;
    private AsyncTask<Void, Void, Boolean> updateListTask;
    private HandlerThread handlerThread;
    /**
     * Runs on handlerThread's looper, so the database writes posted by updateDocumentToDatabase
     * run one after another off the UI thread.
     */
    private Handler backgroundHandler;
    private GetDocumentsListTask getDocumentsTask;

    /**
     * Set while a continuousLoading request is in flight; onPageSelected reads it to avoid
     * starting a second request for the next batch.
     */
    private volatile boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread lives until onDestroy quits it; after that, work posted to backgroundHandler
        // no longer runs.
        handlerThread = new HandlerThread("[PadDocumentListFragment] UpdateDocumentsThread");
        handlerThread.start();

        backgroundHandler = new Handler(handlerThread.getLooper());

        Bundle b = getArguments();
        if (b != null) {
            filterID = b.getInt(FILTER_ID, 0);
            documentParentType = (DocumentDAO.DocumentParentType) b.getSerializable(DOCUMENT_TYPE);
            title = b.getString(TITLE);
        }
        // Built once; startServiceForUpdate refreshes its rubric and type extras before every
        // start.
        documentsIntent = new Intent(getActivity(), PadDocumentsService.class);
    }

    @Override
    public void onPause() {
        // The receiver is registered in onResume and removed here, so service broadcasts are
        // handled only while the fragment is resumed.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only local broadcasts with this action reach broadcastReceiver, which then filters them
        // again by rubric id.
        IntentFilter localFilter = new IntentFilter("ru.bfm.service.documents_broadcast");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, localFilter);
        // The adapter stays null until the first showDocuments run completes; when it exists,
        // notifying it redraws the pages on return to the screen.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The regular update loop is stopped first so no service start is queued after teardown,
        // then the worker thread and all pending tasks are stopped before the adapter is released.
        releaseUpdateHandler();
        handlerThread.quit();
        dropShowDocumentsTask();
        dropUpdateListTask();
        dropGetDocumentsTask();
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    private void releaseUpdateHandler() {
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stub view stays visible until showDocuments installs an adapter and hides it;
        // passing false means this first load never asks the service for newer rows.
        View v = View.inflate(getActivity(), R.layout.pad_document_list_layout, null);
        viewPager = (ViewPager) v.findViewById(R.id.document_list_pager);
        stubLogo = v.findViewById(R.id.document_list_stub);
        initDocumentList(getActivity(), false);

        return v;
    }

    @Override
    public void setPagerItemInfo(RubricPagerAdapter.RubricPagerItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    @Override
    public void updateList() {
        startServiceForUpdate();
    }

    @Override
    public int getRubricId() {
        return filterID;
    }

    @Override
    public boolean isBeingRefresh() {
        // Reports false when no item info has been set yet.
        return itemInfo != null ? itemInfo.isRefresing() : false;
    }

    /**
     * Focus lists come from getFocuses, while every other type is read by rubric with no
     * document-type filter; ignoreSettings is passed through unchanged, and showDocuments passes
     * false.
     */
    private List<Document> getDocuments(boolean ignoreSettings) {
        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        return (documentParentType == DocumentDAO.DocumentParentType.Focus) ?
                documentDAO.getFocuses(filterID, ignoreSettings) :
                documentDAO.getDocumentsByFilterIDAndType(filterID, null, ignoreSettings);
    }

    private void initDocumentList(final Activity activity, boolean isUpdate) {
        // Also reached from broadcasts and request callbacks, which can arrive after the fragment
        // is detached; in that case nothing is loaded.
        if (!isAdded()) {
            return;
        }

        // A true result from needsFirstLoad means nothing usable is cached yet, so a full request
        // runs first and the list is shown only after it succeeds. Otherwise the cached rows are
        // shown at once and, on an update, the service is asked for newer ones.
        if (needsFirstLoad()) {
            // A full request for this rubric and type; its callbacks run the spinner and then show
            // whatever the database holds.
            DocumentsRequest.Builder request = new DocumentsRequest.Builder().full(filterID, documentParentType);
            new UpdateDocumentsTask() {
                @Override
                protected void onPreExecute() {
                    refreshStart();
                }

                @Override
                protected void onSuccess(DocumentsResponse response) {
                    if (isAdded() && response.result != null) {
                        refreshFinish();
                        showDocuments(activity);
                    }
                }

                @Override
                protected void onError(ErrorApi error) {
                    // As on success, the spinner stops and what is stored is shown; later updates
                    // merge into that list.
                    if (isAdded()) {
                        refreshFinish();
                        showDocuments(activity);
                    }
                }
            }.execute(request.build());
        } else {
            showDocuments(activity);
            // The main list never asks the service from here; other rubrics ask only when the
            // caller passes isUpdate as true.
            if (filterID != Document.MAIN_FILTER_ID && isUpdate) {
                startServiceForUpdate();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateMainDocumentsList(final int[] ids, final int[] updatedIds) {
        Log.d("tag", "[update] updateMainDocumentsList (ids_count: " + ids.length + ", updatedIds_count: " + updatedIds.length + ")");
        dropUpdateListTask();

        updateListTask = new AsyncTask<Void, Void, Boolean>() {
            // Read here on the worker; the UI thread, which alone uses the adapter's data, merges
            // them in onPostExecute.
            private final List<Document> documentAddedList = new ArrayList<Document>();
            private List<Document> documentUpdatedList = null;

            @Override
            protected void onCancelled() {
                Log.d(TAG, "[update] CANCEL task: " + this.hashCode());
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("tag", "[update] updateMainDocumentsList: doInBackground (" + filterID + ") task: " + this.hashCode());
                boolean onDataSetChanged = false;

                DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
                // Changed rows are loaded even when no new ids arrived, so an update-only
                // broadcast still refreshes the shown items.
                if (updatedIds.length > 0) {
                    documentUpdatedList = documentDAO.getDocumets(ArrayUtils.toObject(updatedIds));
                }

                if (ids.length > 0) {
                    List<Document> documentNewList = documentDAO.getDocumets(ArrayUtils.toObject(ids));
                    Log.d(TAG, "documentNewList: " + documentNewList.size());
                    if (documentNewList != null && !documentNewList.isEmpty()) {
                        onDataSetChanged = true;
                        for (Document document : documentNewList) {
                            // A cancelled task stops between rows and returns null, which
                            // onPostExecute treats as an abort.
                            if (isCancelled()) {
                                Log.d(TAG, "[update] ABORT1 updateMainDocumentsList (task: " + this.hashCode() + ")");
                                return null;
                            }

                            documentAddedList.add(document);
                        }
                    }
                }

                // Changed rows count as a data change only when an adapter already exists. For
                // example, with ids empty and updatedIds holding one id that is found, the result
                // is true, but only if showDocuments has already installed an adapter.
                if (documentUpdatedList != null && !documentUpdatedList.isEmpty() && adapter != null) {
                    onDataSetChanged = true;
                }

                return onDataSetChanged;
            }

            @Override
            protected void onPostExecute(Boolean onDataSetChanged) {
                // Null means doInBackground aborted partway; a cancelled task also skips the
                // merge, so only the latest merge touches the adapter.
                if (isCancelled() || onDataSetChanged == null) {
                    Log.d(TAG, "[update] ABORT2 updateMainDocumentsList (task: " + this.hashCode() + ")");
                    return;
                }
                Log.d("tag", "[update] updateMainDocumentsList: onPostExecute (" + filterID + ") task: " + this.hashCode());
                if (onDataSetChanged) {
                    if (isAdded()) {
                        // onPostExecute already runs on the UI thread, so runOnUiThread runs this
                        // block at once; the checks repeat because the view or adapter may be gone
                        // by now.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded() || viewPager == null || adapter == null) {
                                    return;
                                }

                                // Each new document not already in the data is inserted at index
                                // 0, so the last one in the list ends up first. For example,
                                // adding A then B to [C] gives [B, A, C], and a document already
                                // present is only logged.
                                for (Document document : documentAddedList) {
                                    if (adapter != null && adapter.getData() != null && !adapter.getData().contains(document)) {
                                        adapter.getData().add(0, document);
                                        Log.d(TAG, "add to list view: " + document.documentID);
                                    } else {
                                        Log.w(TAG, "already added to list view: " + document.documentID);
                                    }
                                }
                                adapter.updateDocuments(documentUpdatedList);

                                // Posting puts the notify and the spinner stop after the width
                                // changes below, which are applied in this same run.
                                viewPager.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        refreshFinish();
                                    }
                                });

                                // After the data grows the column area is computed again. An area
                                // below 1 means the columns do not fill the screen, so the pager
                                // is narrowed to that fraction, for example 0.5 of a 1280 px
                                // screen gives 640 px. Otherwise the pager takes the full width.
                                adapter.refreshColumnsArea();
                                float area = adapter.getColumnsArea();
                                if (area < 1) {
                                    viewPager.getLayoutParams().width = (int) (UiUtil.getScreenWidth(getActivity())
                                            * area);
                                    adapter.setCollapsedMode(true);
                                } else {
                                    viewPager.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                }
                            }
                        });
                    }
                } else if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshFinish();
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * cancel(true) may interrupt a running worker; clearing the field makes a second drop do
     * nothing.
     */
    private void dropShowDocumentsTask() {
        if (showDocumentsTask != null) {
            showDocumentsTask.cancel(true);
            showDocumentsTask = null;
        }
    }

    private void dropUpdateListTask() {
        if (updateListTask != null) {
            updateListTask.cancel(true);
            updateListTask = null;
        }
    }

    private void dropGetDocumentsTask() {
        if (getDocumentsTask != null) {
            getDocumentsTask.cancel(true);
            getDocumentsTask = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showDocuments(final Activity activity) {
        Log.d("tag", "[update] showDocuments (" + filterID + ")");

        dropShowDocumentsTask();
        showDocumentsTask = new AsyncTask<Void, Void, ArrayList<Document>>() {
            private PadDocumentListAdapter builtAdapter;

            @Override
            protected void onCancelled() {
                Log.d(TAG, "[update] CANCEL task: " + this.hashCode());
            }

            @Override
            protected ArrayList<Document> doInBackground(Void... params) {
                Log.d("tag", "[update] showDocuments: doInBackground (" + filterID + ") task: " + this.hashCode());
                // The list and the adapter are built on a worker thread; the UI side below puts them
                // in the fragment's fields and uses this new adapter.
                ArrayList<Document> documentList = (ArrayList<Document>) getDocuments(false);
                builtAdapter = new PadDocumentListAdapter(documentList, getActivity(), title);
                return documentList;
            }

            @Override
            protected void onPostExecute(final ArrayList<Document> documentList) {
                // A cancelled run installs nothing, and its adapter is left unused.
                if (isCancelled()) {
                    Log.d(TAG, "[update] ABORT showDocuments (task: " + this.hashCode() + ")");
                    return;
                }
                Log.d("tag", "[update] showDocuments: onPostExecute (" + filterID + ") task: " + this.hashCode());

                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                return;
                            }
                            // The click listener hands this same list and the clicked position to
                            // the details screen, so positions must match the adapter's data at
                            // the moment it was built.
                            PadDocumentListFragment.this.documentList = documentList;
                            adapter = builtAdapter;
                            adapter.setItemClickListener(new PadDocumentListAdapter.OnColumnItemClickLIstener() {
                                @Override
                                public void onItemClick(View view, Document document, int position) {
                                    // Logs an analytics event with the document's title and id
                                    // before opening it.
                                    BfmApplication.Analytics.trackEvent("Article", "Open document", document.title, (long) document.documentID);
                                    MainHelper.openDocumentDetailsPadFragment(getActivity(), documentList, position, filterID, documentParentType);
                                }
                            });

                            adapter.setItemLongClickListener(new PadDocumentListAdapter.OnColumnItemLongClickLIstener() {
                                @Override
                                public void onItemLongClick(View view, Document document, int position, View actionAnchor) {
                                    PopupHelper.showOnLongClickPopup(getActivity(), actionAnchor, document, documentParentType);
                                }
                            });

                            // An area below 1 means the first batch does not span the screen; the
                            // pager is narrowed to that fraction and continuousLoading at once
                            // asks for the next batch.
                            float area = adapter.getColumnsArea();
                            if (area < 1) {
                                viewPager.getLayoutParams().width = (int) (UiUtil.getScreenWidth(getActivity())
                                        * area);
                                adapter.setCollapsedMode(true);
                                continuousLoading();
                            }

                            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    Log.d(TAG, "!!!!!11 onPageSelected -> " + position);

                                    if (!isLoading) {
                                        // Triggers a fetch when the selected page is near the end.
                                        // For example, with 10 pages in portrait the threshold is
                                        // 10 - 3 - 1 = 6, so selecting page 6 or later loads more,
                                        // and in landscape it is 10 - 4 - 1 = 5.
                                        if (position >= adapter.getCount() - getPagesOnScreen() - 1) {
                                            continuousLoading();
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                            // The adapter is set last, after both listeners and the width are in
                            // place.
                            stubLogo.setVisibility(View.GONE);
                            viewPager.setAdapter(adapter);
                        }
                    });
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requires the adapter to hold at least one document, since the request asks for documents
     * that follow the last one shown; any earlier request still in flight is cancelled first.
     */
    private void continuousLoading() {
        final Document lastDocument = adapter.getData().get(adapter.getData().size() - 1);
        dropGetDocumentsTask();
        getDocumentsTask = new GetDocumentsListTask() {
            @Override
            protected void onError(ErrorApi error) {
                // Clearing the flag on error lets a later page selection try again.
                isLoading = false;
                refreshFinish();
                super.onError(error);
            }

            @Override
            protected void onSuccess(DocumentsResponse response) {
                isLoading = false;

                if (isAdded()) {
                    Log.d(TAG, "new documents size: " + response.result.size());
                    for (Document d : response.result) {
                        // Only published documents are appended at the end of the adapter data,
                        // and each one is also stored in the database in the background.
                        if (d.isPublished()) {
                            adapter.getData().add(d);
                            updateDocumentToDatabase(d);
                        }
                    }

                    // The column area is computed again exactly as in updateMainDocumentsList, so
                    // the pager may widen to full width once enough columns exist.
                    adapter.refreshColumnsArea();
                    float area = adapter.getColumnsArea();
                    if (area < 1) {
                        viewPager.getLayoutParams().width = (int) (UiUtil.getScreenWidth(getActivity())
                                * area);
                        adapter.setCollapsedMode(true);
                    } else {
                        viewPager.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    }

                    adapter.notifyDataSetChanged();
                    refreshFinish();
                }
            }

            @Override
            protected void onPreExecute() {
                // The flag is raised before the request starts, blocking further fetches from
                // onPageSelected until one of the callbacks clears it.
                isLoading = true;
                refreshStart();
            }
        };
        getDocumentsTask.execute(new DocumentsRequest.Builder().continuous(lastDocument.documentID, filterID, documentParentType).build());
    }

    /**
     * Handles the service broadcast for this rubric only. A missing rubric extra reads as -1, so
     * such an intent matches only a fragment whose filterID is -1.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int fId = intent.getIntExtra(FILTER_ID, -1);
            if (filterID == fId) {
                int count = intent.getIntExtra("DOCUMENTS_COUNT", 0);
                int lastId = intent.getIntExtra("DOCUMENT_ID_LAST", -1);
                int[] ids = intent.getIntArrayExtra("DOCUMENTS_IDS");
                int[] updatedIds = intent.getIntArrayExtra("DOCUMENTS_UPDATED_IDS");

                Log.d(TAG, "get new documents " + count + " array = " + ids.length);
                if (isAdded()) {
                    // A last id other than -1 means the broadcast carries id arrays to merge;
                    // without it the whole list goes through initDocumentList again.
                    if (lastId != -1) {
                        updateMainDocumentsList(ids, updatedIds);
                    } else {
                        initDocumentList(getActivity(), false);
                    }
                }
            }
        }
    };

    /**
     * Inserts or updates by documentID on the background thread; since posts run in order on one
     * looper, two saves of the same document never interleave.
     */
    private void updateDocumentToDatabase(final Document d) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
                Document exist = documentDAO.findByDocumentID(d.documentID);
                if (exist == null) {
                    d.syncWithDatabase();
                    documentDAO.create(d);
                    d.saveStories();
                } else {
                    // Taking the stored row's local id makes update write over that row instead of
                    // adding a second one.
                    d.id = exist.id;
                    d.syncWithDatabase();
                    documentDAO.update(d);
                    d.updateStories();
                }
            }
        });
    }

    /**
     * The spinner starts even when the service is already running; in that case startService is
     * not called, so the extras set here do not reach it.
     */
    private void startServiceForUpdate() {
        refreshStart();
        documentsIntent.putExtra(FILTER_ID, filterID);
        documentsIntent.putExtra(DOCUMENT_TYPE, documentParentType);
        if (!isPadDocumentsServiceRunning()) {
            getActivity().startService(documentsIntent);
        }
    }

    private void refreshStart() {
        if (itemInfo != null) {
            itemInfo.onRefreshStart();
        }
    }

    private void refreshFinish() {
        if (itemInfo != null) {
            itemInfo.onRefreshFinished();
        }
    }

    /**
     * Scans every running service for one whose class name matches PadDocumentsService.
     */
    private boolean isPadDocumentsServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PadDocumentsService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the list still needs a full first load from the
     * server: no cached focuses, no cached documents for the combined list (filterID -1), or a
     * first load pending for this rubric. A true result makes initDocumentList fetch everything
     * before showing anything.
     */
    private boolean needsFirstLoad() {
        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        if (documentParentType == DocumentDAO.DocumentParentType.Focus) {
            return documentDAO.getFocusesCount(filterID) == 0;
        } else {
            // The cached count decides only for the main list; every other rubric asks
            // Document.isFirstLoadingFor instead.
            long count = documentDAO.getCountByFilterIDAndDocumentType(filterID, null);
            if (filterID == Document.MAIN_FILTER_ID) {
                return count == 0;
            } else {
                return Document.isFirstLoadingFor(filterID);
            }
        }
    }

    @Override
    public void initRegularUpdate() {
        Log.d(TAG, "INIT RegularUpdate (hash: " + this.hashCode() + ")");
        releaseUpdateHandler();

        updateHandler = new Handler();
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    updateList();
                }

                // After stopRegularUpdate the field is null, so a runnable that is already running
                // does not post itself again.
                if (updateHandler != null) {
                    updateHandler.postDelayed(this, DocumentListFragment.CHECK_UPDATE_IN_MILLISECONDS);
                }
            }
        });
    }

    @Override
    public void stopRegularUpdate() {
        Log.d(TAG, "STOP RegularUpdate (hash: " + this.hashCode() + ")");
        releaseUpdateHandler();
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

    public static float getFirstPageArea() {
        return UiUtil.isLandscapeOrientation() ? FIRST_PAGE_AREA_LAND : FIRST_PAGE_AREA_PORT;
    }

    /**
     * Gives 0.25 in landscape and about 0.333 in portrait, the share of the width for one regular
     * page.
     */
    public static float getRegularPageArea() {
        return UiUtil.isLandscapeOrientation() ? (float) 1 / (float) PAGES_ON_SCREEN_LAND :
                (float) 1 / (float) PAGES_ON_SCREEN_PORT;
    }

    /**
     * Returns a float, so the threshold in onPageSelected is compared in floating point.
     */
    public static float getPagesOnScreen() {
        return UiUtil.isLandscapeOrientation() ? PAGES_ON_SCREEN_LAND : PAGES_ON_SCREEN_PORT;
    }

    public static int getCellsCount() {
        return UiUtil.isLandscapeOrientation() ? CELLS_COUNT_LAND : CELLS_COUNT_PORT;
    }

    public static int getMinSizeForItemWithImage() {
        return UiUtil.isLandscapeOrientation() ? MIN_ITEM_WITH_IMAGE_SIZE_LAND :
                MIN_ITEM_WITH_IMAGE_SIZE_PORT;
    }

    public static int getMinSizeForRegularItem() {
        return UiUtil.isLandscapeOrientation() ? MIN_REGULAR_ITEM_SIZE_LAND :
                MIN_REGULAR_ITEM_SIZE_PORT;
    }

    public static int getAdvertItemSize() {
        return UiUtil.isLandscapeOrientation() ? ADVERT_ITEM_SIZE_LAND : ADVERT_ITEM_SIZE_PORT;
    }
}
