/*
 * Shows a pull-to-refresh list of documents for one filter ID and parent type, read from the local
 * DocumentDAO, optionally topped by a banner of up to five documents that have medium images. When
 * the view is created, initDocumentList either fetches the full list from the server when the
 * local store needs a first load, or reads the stored documents on an AsyncTask and builds the
 * DocumentListAdapter on the main thread. A main-thread timer re-posts itself every minute to
 * start DocumentsService, and its local broadcasts are merged into the adapter: new rows are
 * prepended, changed rows updated, and the list trimmed and sorted for filter IDs of zero or less,
 * while positive filter IDs get a full reload. Scrolling to the end pages in older documents
 * through GetDocumentsListTask, guarded by isLoading, and database writes go to a private
 * HandlerThread that lives from onCreate to onDestroy.
 */
package ru.vellevan.bfm.fragment.documents;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.ArrayUtils;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.interfaces.OnDocumentListShownCallback;
import ru.vellevan.bfm.adapter.ArticleAdapter;
import ru.vellevan.bfm.adapter.DocumentListAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.AbstractRootFragment;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.fragment.base.SettingsFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.service.DocumentsService;
import ru.vellevan.bfm.task.UpdateDocumentsTask;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.view.BannerView;
import ru.vellevan.bfm.view.RootTopBarlayout;

/**
 * Implements the scroll listener itself so one object can both pause banner paging while the list
 * moves and request the next page at the bottom; it is registered only in showDocuments, once an
 * adapter exists.
 */
public class DocumentListFragment
        extends AbstractRootFragment
        implements AbsListView.OnScrollListener {
    private static final String TAG = "[BFM] DocumentListFragment";
    /**
     * Argument keys for the fragment Bundle; FILTER_ID and DOCUMENT_TYPE are also reused as extra
     * names on the service intent in startServiceForUpdate.
     */
    private static final String FILTER_ID = "FILTER_ID";
    private static final String DOCUMENT_TYPE = "DOCUMENT_TYPE";
    private static final String SHOW_ARTICLES = "SHOW_ARTICLES";
    private static final String TITLE = "TITLE";
    private static final String BACK_MODE_FLAG = "BACK_MODE_FLAG";

    /**
     * Period of the self-rescheduling update timer. The first tick only re-arms, so the timer
     * first starts the service after two periods, at 120000 ms, and then every 60000 ms.
     */
    public static final long CHECK_UPDATE_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(1);

    private DocumentListAdapter documentListAdapter;
    private ArticleAdapter articleAdapter;
    /**
     * Assigned on an AsyncTask thread in showDocuments and read on the main thread afterwards; it
     * is handed to the adapter, used by banner clicks to find positions, and reassigned in
     * onResume when read documents are hidden.
     */
    private List<Document> documentList = new ArrayList<Document>();
    /**
     * Background looper for database writes, used by paging through MainHelper and by
     * updateDocumentToDatabase; started in onCreate and quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Handler backgroundHandler;
    /**
     * Selects how broadcasts are applied: positive IDs reload the whole list, other IDs are merged
     * incrementally, and negative IDs also refresh the banner after paging. It stays 0 when no
     * arguments are given.
     */
    private int filterID;
    /**
     * Built once in onCreate; startServiceForUpdate dereferences it, so refreshing can only start
     * after onCreate.
     */
    private Intent documentsIntent;
    private BroadcastReceiver broadcastReceiver;
    private BannerView bannerView;
    private PullToRefreshListView listView;
    private View progress;
    protected View emptyView;
    /**
     * Set to true in onPreExecute and back to false in both onSuccess and onError. Because
     * onScroll and execute both run on the main thread, at most one paging request from this
     * fragment is in flight.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    private ImageCache imageCache;
    private RootTopBarlayout topBar;
    /**
     * Created in onCreate on the main thread, so it runs the update timer and posted UI work on
     * the main looper.
     */
    private Handler handler;
    /**
     * Also drives the header offset in item clicks, 2 rows with the banner and 1 without.
     * setThemeOfTheDay clears it when no document has an image, so the offset follows whether the
     * banner header was actually added.
     */
    private boolean showArticles;
    private String title;
    private boolean backMode;
    private DocumentDAO.DocumentParentType documentParentType;
    /**
     * Debounce flag: a click clears it and a posted runnable sets it again after 1000 ms, so at
     * most one item click per second opens details.
     */
    private volatile boolean isClickable = true;

    /**
     * Ends a load cycle: hides the spinner, and shows the empty view only when the adapter is null
     * or has no rows. The refresh indicator is closed in a post, and listView is checked again
     * inside the runnable because onDetach may null it before the post runs.
     */
    protected void done() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            if (getAdapter() != null && !getAdapter().isEmpty()) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (listView != null) {
                        listView.onRefreshComplete();
                    }
                }
            });
        }
    }

    /**
     * done() asks this method whether the list is empty; it returns the document adapter, not the
     * banner adapter.
     */
    protected Adapter getAdapter() {
        return documentListAdapter;
    }

    /**
     * Stores all settings in the arguments Bundle so they are restored when the fragment is
     * recreated; without BACK_MODE_FLAG, onCreate reads backMode as false.
     */
    public static DocumentListFragment create(int filterID, DocumentDAO.DocumentParentType documentParentType,
            boolean showArticles, String title) {
        Bundle args = new Bundle();
        args.putInt(FILTER_ID, filterID);
        args.putSerializable(DOCUMENT_TYPE, documentParentType);
        args.putBoolean(SHOW_ARTICLES, showArticles);
        args.putString(TITLE, title);

        DocumentListFragment fragment = new DocumentListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Same as the four-argument factory but also stores backMode, which makes onCreateView switch
     * the top bar to back mode.
     */
    public static DocumentListFragment create(int filterID, DocumentDAO.DocumentParentType documentParentType,
            boolean showArticles, String title, boolean backMode) {
        Bundle args = new Bundle();
        args.putInt(FILTER_ID, filterID);
        args.putSerializable(DOCUMENT_TYPE, documentParentType);
        args.putBoolean(SHOW_ARTICLES, showArticles);
        args.putString(TITLE, title);
        args.putBoolean(BACK_MODE_FLAG, backMode);

        DocumentListFragment fragment = new DocumentListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread is started before any view exists, so backgroundHandler is valid for every
        // write issued during the fragment's life.
        handlerThread = new HandlerThread("[" + TAG + "] UpdateDocumentsThread");
        handlerThread.start();

        backgroundHandler = new Handler(handlerThread.getLooper());

        // Извлечение данных из аргументов фрагмента
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: filterID 0, documentParentType and
        // title null, both flags false.
        if (args != null) {
            filterID = args.getInt(FILTER_ID, 0);
            documentParentType = (DocumentDAO.DocumentParentType) args.getSerializable(DOCUMENT_TYPE);
            showArticles = args.getBoolean(SHOW_ARTICLES, false);
            title = args.getString(TITLE);
            backMode = args.getBoolean(BACK_MODE_FLAG, false);
        }

        // Запуск таймера и сервиса для обновления списка документов
        if (needAutoUpdate()) {
            handler = new Handler();

            /*Фильтр для сообщений сервиса об обновлении документов*/
            IntentFilter updateIntent = new IntentFilter("ru.bfm.service.documents_broadcast");
            // Each broadcast carries the new IDs, changed IDs, last document ID and delete border;
            // the log line reads ids.length, so the broadcast is expected to include
            // DOCUMENTS_IDS.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context intentContext, Intent intent) {
                    int documentsCount = intent.getIntExtra("DOCUMENTS_COUNT", 0);
                    int documentIDLast = intent.getIntExtra("DOCUMENT_ID_LAST", -1);
                    int[] ids = intent.getIntArrayExtra("DOCUMENTS_IDS");
                    int[] updatedIds = intent.getIntArrayExtra("DOCUMENTS_UPDATED_IDS");
                    int deleteBorder = intent.getIntExtra("ru.bfm.service.DELETE_BORDER", -1);
                    Log.d(TAG, "get new documents " + documentsCount + " array = " + ids.length);
                    if (isAdded()) {
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }

                        // A broadcast can arrive before showDocuments has built the adapter, for
                        // example while the first server load is pending; the list is built first
                        // in that case.
                        if (documentListAdapter == null) {
                            initDocumentList(getActivity());
                        }

                        // When DOCUMENT_ID_LAST is absent (-1) there is nothing to merge, so the
                        // list is rebuilt with onUpdate false, which stops onShown from starting
                        // the service again and looping.
                        if (documentIDLast != -1) {
                            if (filterID > 0) {
                                updateNonMainDocumentsList();
                            } else {
                                updateMainDocumentsList(ids, updatedIds, deleteBorder);
                            }
                        } else {
                            initDocumentList(getActivity(), false);
                        }
                    }
                }
            };
            // Registered with the activity's LocalBroadcastManager and removed in onDestroy, so
            // the receiver lives as long as the fragment, not its view.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, updateIntent);

            documentsIntent = new Intent(getActivity(), DocumentsService.class);

            /*Класс Runnable для обновления списка*/
            handler.postDelayed(new Runnable() {
                // Makes the first tick only reschedule, so the service is not started one minute
                // after creation.
                boolean firstTime = true;

                @Override
                public void run() {
                    // Ticks while the fragment is detached skip the service start but still
                    // reschedule, so updates resume when it is added again.
                    if (!firstTime && isAdded()) {
                        startServiceForUpdate();
                    }
                    // Rescheduling happens on every tick, so the loop only stops when onDestroy
                    // removes all callbacks from handler.
                    handler.postDelayed(this, CHECK_UPDATE_IN_MILLISECONDS);
                    firstTime = false;
                }
            }, CHECK_UPDATE_IN_MILLISECONDS);
        }
    }

    @Override
    public void onDestroy() {
        if (needAutoUpdate()) {
            // От брадкаст ресивера отписываемся при уничтожении фрагмента
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
            // Задача обновления перезапускает себя сама, поэтому снимаем её вместе с фрагментом
            handler.removeCallbacksAndMessages(null);
        }

        // Stops the background looper. Any database writes still queued on backgroundHandler are
        // not run after this.
        handlerThread.quit();

        super.onDestroy();
    }

    /**
     * Detaches the banner's adapter by passing null with a size of 0; nothing happens if the view
     * has already been destroyed.
     */
    public void clearArticleAdapter() {
        if (bannerView != null)
            bannerView.setAdapter(null, 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (needAutoUpdate()) { // Запуск обновления списка
            // Posted to the main handler, so the refresh runs after the current resume work. The
            // adapter null check covers a resume before showDocuments has finished.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && documentListAdapter != null) {
                        documentListAdapter.notifyDataSetChanged();
                        Log.d(TAG, "update list");
                    }
                }
            });
        }

        // Обновление списка в соответствии с настройкой "Скрывать прочитанное"
        if (SettingsFragment.getHideRead() && documentList != null) {
            // Replaces the list with the result of removeAlreadyRead whenever the hide-read
            // setting is on, then tells the adapter, if it exists, to redraw.
            documentList = Document.removeAlreadyRead(documentList);
            if (documentListAdapter != null) {
                documentListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.documents_list, container, false);

        imageCache = ImageCache.getInstance(getActivity());

        // Баннер для комплекса фотографий "Тема дня"
        bannerView = new BannerView(getActivity());

        //Инициализация списка
        listView = (PullToRefreshListView) view.findViewById(R.id.main_list_view);
        emptyView = view.findViewById(R.id.main_list_empty);
        progress = view.findViewById(R.id.listProgressBar);

        /*Перезагрузка списка при потягивании вниз*/
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                startServiceForUpdate();
            }
        });
        listView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_refresh));

        /*Списка с документами*/
        initDocumentList(getActivity());

        //Шапка
        topBar = (RootTopBarlayout) view.findViewById(R.id.topBar);

        topBar.setTitle(getFragmentTitle());
        if (backMode) {
            topBar.setBackMode();
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The banner is added to the sliding menu's ignored views; onDestroyView removes the same
        // instance.
        if (navigation != null && navigation.getSlidingMenu() != null && bannerView != null) {
            navigation.getSlidingMenu().addIgnoredView(bannerView);
        }
    }

    @Override
    public void onDestroyView() {
        // The reference is kept because bannerView is nulled below but still has to be removed
        // from the sliding menu afterwards.
        BannerView destroyedBannerView = bannerView;
        if (bannerView != null) {
            // Exceptions from removing the header are printed and teardown goes on, so the banner
            // is still recycled and released.
            try {
                listView.getRefreshableView().removeHeaderView(bannerView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            bannerView.recycle();
            bannerView = null;
            listView.setOnScrollListener(null);
        }

        navigation.hideNotificationBar();

        if (navigation.getSlidingMenu() != null) {
            navigation.getSlidingMenu().removeIgnoredView(destroyedBannerView);
        }

        if (articleAdapter != null) {
            articleAdapter.setOnClickListener(null);
            articleAdapter = null;
        }

        if (topBar != null) {
            topBar.clean();
        }

        super.onDestroyView();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                // Возобновление переключения баннеров после того, как список остановили
                bannerView.pageSwitchingPaused.set(false);

                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                // Список прокручивается - поэтому приостанавливаем переключение баннеров в банере
                bannerView.pageSwitchingPaused.set(true);
                break;
        }
    }

    /*Подгрузка следующих документов при прокрутке до конца списка*/
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Nothing to page while the list is empty, including before any adapter rows exist.
        if (totalItemCount == 0) {
            return;
        }

        // totalItemCount counts ListView headers and footers as well. With firstVisibleItem 10,
        // visibleItemCount 5 and totalItemCount 15, lastItem is 15 and the end is visible.
        final int lastItem = firstVisibleItem + visibleItemCount;

        final boolean isLastItemVisible = lastItem >= totalItemCount;

        int currentItemCount = documentListAdapter.getCount();

        // Pages only when no request is pending, the end is visible, and the adapter holds
        // documents to use as a cursor.
        if (!isLoading.get() && isLastItemVisible && currentItemCount != 0) {

            // The last adapter row is the cursor: the continuous request asks for documents that
            // follow its documentID.
            final Document lastDocument = (Document) documentListAdapter.getItem(documentListAdapter.getCount() - 1);

            GetDocumentsListTask documentsTask = new GetDocumentsListTask() {
                @Override
                protected void onSuccess(DocumentsResponse response) {
                    isLoading.set(false);
                    if (isAdded() && documentListAdapter != null && documentListAdapter.getData() != null) {
                        Log.d(TAG, "new documents size: " + response.result.size());
                        for (Document document : response.result) {
                            // Only published documents are appended and saved; each save is queued
                            // on backgroundHandler so the main thread does not block on the
                            // database.
                            if (document.isPublished()) {
                                documentListAdapter.getData().add(document);

                                //Обновление данных в базе
                                MainHelper.updateDocumentToDatabase(document, backgroundHandler,
                                        documentParentType);
                            }
                        }
                        // Negative filters show the banner from the same data, so new pages may
                        // change its image documents.
                        if (filterID < 0) {
                            updateThemeOfDay();
                        }
                        documentListAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                protected void onError(ErrorApi error) {
                    isLoading.set(false);
                    super.onError(error);
                }

                @Override
                protected void onPreExecute() {
                    isLoading.set(true);
                }
            };

            // Builds a continuation request from the last document's ID with the current filter
            // and parent type.
            DocumentsRequest request = new DocumentsRequest.Builder()
                    .continuous(lastDocument.documentID, filterID, documentParentType)
                    .build();
            documentsTask.execute(request);

        }
    }

    @Override
    protected boolean isDisplayImageInTop() {
        // Compares the title with the news menu string; only that list shows an image at the top.
        return title.equals(getString(R.string.menu_news));
    }

    /**
     * Decides between a server fetch and local data. Focus lists need loading when no focuses are
     * stored, the main filter when no documents are stored, and other filters when
     * Document.isFirstLoadingFor reports so; initDocumentList's success handler passes filterID to
     * Document.checkFirstLoadingFor.
     */
    private boolean needsFirstLoad() {
        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        if (documentParentType == DocumentDAO.DocumentParentType.Focus) {
            return documentDAO.getFocusesCount(filterID) == 0;
        } else {
            // This count is used only for the main filter; other filters go by the first-loading
            // check instead.
            long count = documentDAO.getCountByFilterIDAndDocumentType(filterID, null);
            if (filterID == Document.MAIN_FILTER_ID) {
                return count == 0;
            } else {
                return Document.isFirstLoadingFor(filterID);
            }
        }
    }

    /**
     * Focus types read through getFocuses, others through getDocumentsByFilterIDAndType with no
     * type filter. The item click passes true when hide-read is on and then finds the clicked row
     * by documentID, because that list may differ in length from the shown one.
     */
    private List<Document> getDocuments(boolean ignoreSettings) {
        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        return documentParentType == DocumentDAO.DocumentParentType.Focus ?
                documentDAO.getFocuses(filterID, ignoreSettings) :
                documentDAO.getDocumentsByFilterIDAndType(filterID, null,
                        ignoreSettings);
    }

    /**
     * Applies one service broadcast to the main list in order: load changed documents, prepend new
     * ones, apply the changes, trim at deleteBorder, sort, redraw and rebuild the banner. It
     * returns early when the fragment is detached or has no adapter.
     */
    private void updateMainDocumentsList(final int[] ids, final int[] updatedIds, final int deleteBorder) {
        if (!isAdded() || documentListAdapter == null) {
            return;
        }

        Log.d("tag", "[update] updateMainDocumentsList (ids_count: " + ids.length + ", updatedIds_count: "
                + updatedIds.length + ")");

        // Closes a pull-to-refresh started by the user, since this broadcast ends the service
        // pass.
        listView.onRefreshComplete();

        boolean requiredNotifyDataSetChanged = false;

        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        List<Document> documentUpdatedList = null;
        // Changed documents are read before the new ones are inserted; an empty array skips the
        // query and leaves the list null.
        if (updatedIds.length > 0) {
            documentUpdatedList = documentDAO.getDocumets(ArrayUtils.toObject(updatedIds));
        }

        // The adapter is checked again before each phase because the database reads above take
        // time and the fragment may detach meanwhile.
        if (!isAdapterInvalid()) {
            // Сначала отрабатываем добавление записей
            if (ids.length > 0) {
                List<Document> documentNewList = documentDAO.getDocumets(ArrayUtils.toObject(ids));

                Log.d(TAG, "[update] updateMainDocumentsList: documentNewList.size = "
                        + documentNewList.size());

                if (documentNewList != null && !documentNewList.isEmpty()) {
                    requiredNotifyDataSetChanged = true;
                    for (Document document : documentNewList) {
                        // Duplicates are detected with contains, so they depend on Document
                        // equality. Each match is inserted at index 0 and the later sort fixes the
                        // order.
                        if (!documentListAdapter.getData().contains(document)) {
                            documentListAdapter.getData().add(0, document);
                            Log.d(TAG, "[update] add to list view: " + document.documentID);
                        } else {
                            Log.w(TAG, "[update] already added to list view: " + document.documentID);
                        }
                    }
                }
            }
        } else {
            return;
        }

        if (!isAdapterInvalid()) {
            // Потом обновляем изменившиеся документы
            if (documentUpdatedList != null && !documentUpdatedList.isEmpty()) {
                requiredNotifyDataSetChanged = true;
                documentListAdapter.updateDocuments(documentUpdatedList);
            }

            // Удаляем документы, вышедшие за границу списка
            if (deleteBorder > 0) {
                documentListAdapter.sortData();
                requiredNotifyDataSetChanged = true;
                documentListAdapter.clearFromPosition(deleteBorder);
            } else if (requiredNotifyDataSetChanged) {
                documentListAdapter.sortData();
            }

            if (requiredNotifyDataSetChanged) {
                // The redraw is posted so it runs after the current message, once all changes to
                // the data are complete.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        documentListAdapter.notifyDataSetChanged();
                    }
                });
            }

            // Обновляем тему дня - документ с картинкой с обновившись документом мог показаться в теме дня
            updateThemeOfDay();
        }
    }

    /**
     * True when the fragment is detached, no adapter exists, or the adapter has no data list;
     * guards every phase that touches adapter data.
     */
    private boolean isAdapterInvalid() {
        return !isAdded() || documentListAdapter == null || documentListAdapter.getData() == null;
    }

    /**
     * Used for positive filter IDs and by the banner's update button. It reloads all stored
     * documents for the filter, clears the adapter, and refills it; an empty result leaves the
     * list cleared.
     */
    private void updateNonMainDocumentsList() {
        if (!isAdded() || listView == null) {
            return;
        }

        listView.onRefreshComplete();

        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        List<Document> documentNewList = documentDAO.getDocumentsByFilterIDAndType(filterID, null);
        Log.d(TAG, "concreate documentNewList: " + documentNewList.size());

        if (!isAdapterInvalid() && documentListAdapter != null) {
            documentListAdapter.clear();
            // Invalidated right after clearing so the list view drops its old rows before the new
            // data is added.
            documentListAdapter.notifyDataSetInvalidated();
            if (documentNewList != null && !documentNewList.isEmpty()) {
                documentListAdapter.safeAddAll(documentNewList);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        documentListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Defaults onUpdate to true, so after local data is shown a non-main list also asks the
     * service for fresh data.
     */
    private void initDocumentList(final Activity activity) {
        initDocumentList(activity, true);
    }

    /**
     * Chooses one of two paths: a full server fetch when needsFirstLoad says so, else local data
     * shown first, with onUpdate deciding whether the service is started afterwards.
     */
    private void initDocumentList(final Activity activity, final boolean onUpdate) {
        if (!isAdded()) {
            return;
        }

        //Наличие любых документов
        if (needsFirstLoad()) {
            //Получение документов с сервера
            UpdateDocumentsTask updatesDocumentsTask = new UpdateDocumentsTask() {
                @Override
                protected void onPreExecute() {
                    progress.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                protected void onSuccess(DocumentsResponse response) {
                    // The first-loading state is updated even if the fragment detached while the
                    // request ran.
                    Document.checkFirstLoadingFor(filterID);
                    if (isAdded() && response.result != null) {
                        progress.setVisibility(View.GONE);
                        // Shows the documents without a callback, so no second service start
                        // follows a fresh server load.
                        showDocuments(activity);
                    }
                }

                @Override
                protected void onError(ErrorApi error) {
                    // On a failed fetch done() hides the spinner and shows the empty view, since
                    // no adapter has been built yet.
                    done();
                }
            };

            //Запрос документов
            DocumentsRequest request = new DocumentsRequest.Builder()
                    .full(filterID, documentParentType)
                    .build();
            updatesDocumentsTask.execute(request);
        } else {
            //Отображение документов
            showDocuments(activity, new OnDocumentListShownCallback() {
                @Override
                public void onShown() {
                    // For non-main filters on the update path, the stored list is shown and the
                    // service is started at once; the receiver hides this progress view when the
                    // broadcast comes. The main list relies on the timer and pull-down instead.
                    if (filterID != Document.MAIN_FILTER_ID && onUpdate) {
                        progress.setVisibility(View.VISIBLE);

                        startServiceForUpdate();
                    }
                }
            });
        }
    }

    /**
     * Returns at most five stored documents that have a medium image, in DAO order, read with
     * ignoreSettings true; this is the same selection setThemeOfTheDay makes.
     */
    private List<Document> findDocumentsWithImages() {
        List<Document> documentsWithImage = new ArrayList<Document>();

        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        List<Document> docs = documentDAO.getDocumentsByFilterIDAndType(filterID, null, true);
        for (Document document : docs) {
            if (document.hasMediumImage()) {
                documentsWithImage.add(document);
            }
            // The count is checked after each add, so the scan stops as soon as the fifth image
            // document is found.
            if (documentsWithImage.size() >= 5) {
                break;
            }
        }

        return documentsWithImage;
    }

    /**
     * Rebuilds the banner only when an article adapter exists, so lists that never showed the
     * banner are left alone.
     */
    private void updateThemeOfDay() {
        if (articleAdapter != null) {
            List<Document> documentsWithImage = findDocumentsWithImages();
            bannerView.clear();
            Log.d(TAG, "updateThemeOfDay: count = " + documentsWithImage.size());
            initThemeOfDayAdapter(documentsWithImage);
        }
    }

    /**
     * Configures the banner from stored data: its size, touch and update listeners, the adapter of
     * up to five image documents, and the list header.
     */
    private void setThemeOfTheDay(final PullToRefreshListView listView) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        List<Document> docs = documentDAO.getDocumentsByFilterIDAndType(filterID, null, true);
        // The size comes from all stored documents of the filter, not just from those that have
        // images.
        bannerView.setThemeOfTheDaySize(docs.size());

        bannerView.setBannerViewListener(new BannerView.BannerViewListener() {
            @Override
            public void onDisallowInterceptTouchEvent() {
                // Lets the banner keep its touch gesture instead of the list taking it over.
                listView.requestDisallowInterceptTouchEvent(true);
            }
        });

        // The update button reloads the list from the database and rebuilds the banner, then hides
        // itself.
        bannerView.setUpdateListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateNonMainDocumentsList();
                updateThemeOfDay();
                bannerView.hideUpdateButton();
            }
        });
        bannerView.hideUpdateButton();

        List<Document> documentsWithImage = new ArrayList<Document>();
        for (Document document : docs) {
            if (document.hasMediumImage()) {
                documentsWithImage.add(document);
            }
            if (documentsWithImage.size() >= 5) {
                break;
            }
        }

        initThemeOfDayAdapter(documentsWithImage);

        if (!documentsWithImage.isEmpty()) {
            try {
                // The banner is added only while fewer than two headers exist, so repeated
                // showDocuments calls do not add it twice; the click offset of 2 with the banner
                // and 1 without assumes exactly one other header.
                if (listView.getRefreshableView().getHeaderViewsCount() < 2) {
                    listView.getRefreshableView().addHeaderView(bannerView);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            // With no image documents the banner is not added, and clearing the flag keeps later
            // calls and the click offset consistent with that.
            showArticles = false;
        }
    }

    /**
     * Replaces the article adapter on each call. A banner click reads the Document stored in the
     * view's tag and opens details over documentList at that document's position.
     */
    private void initThemeOfDayAdapter(List<Document> documentsWithImage) {
        articleAdapter = new ArticleAdapter(getActivity(), documentsWithImage, documentsWithImage.size());

        /*Обработка нажатия на фото*/
        articleAdapter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                navigation.showDetailDocument(
                        DocumentListFragment.this,
                        new DocumentDetailListFragment.Builder(filterID, documentParentType)
                            .setDocumentList(documentList)
                            .setInitPosition(getPosition(documentList,
                                    (Document) view.getTag()))
                            .build()
                );
            }
        });

        bannerView.setAdapter(articleAdapter, documentsWithImage.size());
    }

    /**
     * Matches on the database id field, not documentID. For ids [7, 3, 9], document 9 gives 2; a
     * document that is not found gives 0.
     */
    private int getPosition(List<Document> documentList, Document currentDocument) {
        // Поиск по id документа, при отсутствии - первая позиция
        int index = 0;
        for (Document document : documentList) {
            if (document.id == currentDocument.id) {
                return index;
            }
            index++;
        }
        return 0;
    }

    private void showDocuments(final Activity activity) {
        showDocuments(activity, null);
    }

    /**
     * Reads documents off the main thread and builds the adapter and list listeners in
     * onPostExecute; the optional callback runs last, after done().
     */
    private void showDocuments(final Activity activity, final OnDocumentListShownCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                documentList = getDocuments(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If the fragment detached during the read, nothing is built and the callback is
                // not called.
                if (isCancelled() || !isAdded()) {
                    return;
                }

                //Отображение комплекса фотографий "Тема дня"
                if (showArticles) {
                    // The banner header is added before setAdapter below; ListView on platform
                    // levels before KitKat rejects headers added after an adapter with
                    // IllegalStateException, which setThemeOfTheDay catches.
                    setThemeOfTheDay(listView);
                }

                // A new adapter is built on every call and replaces the one the list had before.
                documentListAdapter = new DocumentListAdapter(activity, documentList, imageCache, documentParentType);

                listView.setOnScrollListener(DocumentListFragment.this);
                listView.setAdapter(documentListAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (isClickable) {
                            isClickable = false;
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                }
                            }, 1000);
                            // Positions passed to the click handler include headers. With the
                            // banner the first document arrives as 2 and becomes 0; without it, it
                            // arrives as 1 and becomes 0.
                            position = position - (showArticles ? 2 : 1);
                            // On tablets the details open with the adapter's data and the adjusted
                            // position.
                            if (BfmApplication.isPad) {
                                MainHelper.openDocumentDetailsPadFragment(getActivity(), documentListAdapter.
                                        getData(), position, filterID, documentParentType);
                            } else {
                                DocumentDetailListFragment.Builder builder = new DocumentDetailListFragment.Builder(filterID,
                                        documentParentType);
                                // With hide-read on, the detail list comes from getDocuments(true)
                                // and the start is found by documentID, because that list may
                                // include rows this one hides.
                                if (SettingsFragment.getHideRead()) {
                                    builder.setDocumentList(getDocuments(true))
                                            .setInitPositionById(documentList.get(position).documentID);
                                } else {
                                    builder.setDocumentList(documentListAdapter.getData())
                                            .setInitPosition(position);
                                }
                                navigation.showDetailDocument(DocumentListFragment.this, builder.build());
                            }
                        }
                    }
                });

                // Called after the adapter is attached, so the empty-view check sees the new rows.
                done();

                if (callback != null) {
                    callback.onShown();
                }
            }
        }.execute();
    }

    //region Таймер и сервис для обновления
    private void setLoadingProgress(ListView listView, LayoutInflater inflater) {
        // Inflates a progress row with no parent and adds it as a list footer.
        View progressRow = inflater.inflate(R.layout.progress_row, null);
        listView.addFooterView(progressRow);
    }

    /**
     * Shows the count of new documents on the banner button: 0 hides it, 1 to 99 show the count,
     * and larger values are capped, so 150 shows 99.
     */
    private void showUpdateButton(int documentsNew) {
        //Обновление кнопки об обновлении новостной ленты
        if (documentsNew == 0) {
            bannerView.hideUpdateButton();
        } else {
            if (documentsNew < 100) {
                bannerView.setUpdateText(String.format(getString(R.string.show_new_documents), documentsNew));
            } else {
                bannerView.setUpdateText(String.format(getString(R.string.show_new_documents), 99));
            }
            bannerView.showUpdateButton();
        }
    }

    /**
     * The filter and type are put on the shared intent on each call. The service is started only
     * when no DocumentsService instance is listed as running, so taps during a running pass are
     * dropped.
     */
    public void startServiceForUpdate() {
        documentsIntent.putExtra(FILTER_ID, filterID);
        documentsIntent.putExtra(DOCUMENT_TYPE, documentParentType);

        if (!isDocumentsServiceRunning()) {
            getActivity().startService(documentsIntent);
        }
    }

    /**
     * Scans the running services for DocumentsService by class name; since API 26 the list only
     * holds the caller's own services, which still includes this one.
     */
    private boolean isDocumentsServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DocumentsService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Always true, so every auto-update branch in this class runs.
     */
    private boolean needAutoUpdate() {
        return true;
    }
    //endregion

    @Override
    protected String getFragmentTitle() {
        return title;
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears listeners and the adapter and nulls the views, so callbacks that arrive later see
        // null fields and skip their UI work. listView is used without a check, so onCreateView
        // must have run.
        listView.setOnRefreshListener((PullToRefreshBase.OnRefreshListener<ListView>) null);
        listView.setOnItemClickListener(null);
        if (documentListAdapter != null) {
            documentListAdapter.release();
        }
        listView.setAdapter(null);
        imageCache = null;
        if (bannerView != null) {
            bannerView.setBannerViewListener(null);
            bannerView.setUpdateListener(null);
        }
        bannerView = null;
        listView = null;
        emptyView = null;
        progress = null;
        // The list is emptied in place, so any holder of the same list object sees it empty as
        // well.
        if (documentList != null) {
            documentList.clear();
        }
    }

    /**
     * Writes documents on backgroundHandler. Each one is looked up by documentID, then inserted
     * with its stories when missing, or updated in place when found; negative filters then rebuild
     * the banner.
     */
    private void updateDocumentToDatabase(final List<Document> documents) {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "update continous documents to database " + documents.size());
                for (final Document document : documents) {
                    final DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
                    Document exist = documentDAO.findByDocumentID(document.documentID);
                    if (exist == null) {
                        // Добавляем документ в БД
                        document.syncWithDatabase();
                        documentDAO.create(document);
                        document.saveStories();
                    } else {
                        // The existing row's primary key is copied so that update targets that row
                        // instead of adding a new one.
                        document.id = exist.id;
                        document.syncWithDatabase();
                        // Обновляем запись в БД
                        documentDAO.update(document);
                        // обновляет данные в бд
                        document.updateStories();
                    }
                }

                if (filterID < 0) {
                    // Posted back to the main handler because updateThemeOfDay changes banner
                    // views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateThemeOfDay();
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps rubric and filter IDs to menu strings; IDs that match no case return the initial empty
     * string.
     */
    private String getRubricName(int rubric) {
        String rubricName = "";
        switch (rubric) {
            case Document.MAIN_FILTER_ID:
                rubricName = getString(R.string.menu_news);
                break;
            case Rubric.RUBRIC_AUTO_ID:
                rubricName = getString(R.string.menu_auto);
                break;
            case Rubric.RUBRIC_TECHNOLOGY:
                rubricName = getString(R.string.menu_technology);
                break;
            case Rubric.RUBRIC_REALTY_ID:
                rubricName = getString(R.string.menu_reality);
                break;
            case Rubric.SOCIETY_RUBRIC_ID:
                rubricName = getString(R.string.menu_society);
                break;
            case Rubric.RUBRIC_COMPANIES_ID:
                rubricName = getString(R.string.menu_company);
                break;
            case Rubric.FINANCES_RUBRIC_ID:
                rubricName = getString(R.string.finances);
                break;
            case Rubric.LIFE_STYLE_RUBRIC_ID:
                rubricName = getString(R.string.menu_life_style);
                break;
            case Rubric.FAVORITES_RUBRIC_ID:
                rubricName = getString(R.string.menu_favorites);
                break;
            case Rubric.FOCUS_RUBRIC_ID:
                rubricName = getString(R.string.menu_actual);
                break;
            case Rubric.BLOGS_RUBRIC_ID:
                rubricName = getString(R.string.menu_blogs);
                break;
            case Rubric.PHOTO_OF_THE_DAY:
                rubricName = getString(R.string.menu_photos);
                break;
        }
        return rubricName;
    }
}
