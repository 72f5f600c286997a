/*
 * Lists a blog's documents under a header that shows the blog's title, author, description and
 * author image. At start it shows the stored documents or, when none are stored, downloads the
 * blog's documents first. Pull-to-refresh starts DocumentsService, whose broadcast makes the list
 * reread from storage, and scrolling to the end fetches the batch after the last shown document.
 * Tapping a row opens BlogDocumentDetailListFragment at that document; the favorites broadcast
 * that fragment sends after marking a document read makes this list redraw its rows. Both
 * receivers are registered in onCreate and removed in onDestroy, so they outlive the view.
 */
package ru.vellevan.bfm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.DocumentListAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.service.DocumentsService;
import ru.vellevan.bfm.task.AbstractTask;
import ru.vellevan.bfm.task.UpdateDocumentsTask;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.ImageSetter;
import ru.vellevan.bfm.util.NotificationUtil;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.view.BaseTopBarLayout;
import ru.vellevan.bfm.view.RootTopBarlayout;

@SuppressLint("ValidFragment")
public class BlogFragment extends AbstractFragment implements AbsListView.OnScrollListener {

    private static final String TAG = "[BFM] BlogFragment";
    /**
     * Offset subtracted from the list's total item count to reach the last document in the
     * adapter.
     */
    private static final int HEADERS_COUNT = 4;

    private RootTopBarlayout topBar;
    private PullToRefreshListView listView;
    private DocumentListAdapter documentListAdapter;
    private ProgressBar progressBar;
    private Blog blog;
    private List<Document> documentList = new ArrayList<Document>();
    private ImageCache imageCache;
    private View blogHeaderView;
    private ImageView authorImageView;
    private ImageSetter imageSetter;
    private View authorImageProgress;
    private Intent documentsIntent;
    private Timer updateDocumentTimer;
    private BaseTopBarLayout baseTopBarLayout;
    /**
     * True while a continuation request is running, so repeated scroll callbacks near the end
     * start only one request. It is cleared on both success and error.
     */
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    private final int filterID;
    private final DocumentDAO.DocumentParentType documentParentType;

    /**
     * The blog's ID serves as the filter for every DAO call and request here, and the parent type
     * is fixed to Blog.
     */
    public BlogFragment(Blog blog) {
        this.blog = blog;
        this.filterID = blog.blogID;
        documentParentType = DocumentDAO.DocumentParentType.Blog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service broadcast is received on the action this fragment itself passes to
        // DocumentsService as BROADCAST_FILTER.
        IntentFilter broadcastFilter = new IntentFilter("ru.bfm.service.blog_documents_broadcast");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, broadcastFilter);
        // The favorites action is the one BlogDocumentDetailListFragment sends after marking a
        // document read.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver,
                new IntentFilter("ru.bfm.favorites_broadcast"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.blog_fr, container, false);
        blogHeaderView = inflater.inflate(R.layout.blog_fr_list_head, null);
        final Activity activity = getActivity();

        imageCache = ImageCache.getInstance(getActivity());
        imageSetter = new ImageSetter(imageCache, getResources(), 90, 90);

        progressBar = (ProgressBar) view.findViewById(R.id.blog_list_progress);
        listView = (PullToRefreshListView) view.findViewById(R.id.blog_list_view);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The service gets the filter, the parent type and the broadcast action; its
                // broadcast ends the refresh in broadcastReceiver.
                documentsIntent = new Intent(getActivity(), DocumentsService.class);

                documentsIntent.putExtra("FILTER_ID", filterID);
                documentsIntent.putExtra("DOCUMENT_TYPE", documentParentType);
                documentsIntent.putExtra("BROADCAST_FILTER", "ru.bfm.service.blog_documents_broadcast");
                getActivity().startService(documentsIntent);
            }
        });

        listView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_refresh));


        // Without a blog, no documents are loaded and the top bar is neither looked up nor given a
        // title.
        if (blog != null) {
            initDocumentList(activity);

            topBar = (RootTopBarlayout) view.findViewById(R.id.topBar);
            topBar.setTitle(blog.title);
            topBar.setBackMode();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (updateDocumentTimer != null) {
            updateDocumentTimer.cancel();
        }
        navigation.hideNotificationBar();
        // The adapter and list view are released here, so receivers that fire after this point
        // find documentListAdapter null.
        if (documentListAdapter != null) {
            documentListAdapter.clear();
            documentListAdapter.notifyDataSetInvalidated();
            documentListAdapter = null;
        }
        if (listView != null) {
            listView.setOnScrollListener(null);
            listView.setAdapter(null);
            listView = null;
        }
        if (topBar != null) {
            topBar.clean();
        }
        super.onDestroyView();
    }

    /**
     * Checks the stored document count for this blog: zero starts a blog download followed by a
     * local read, and a nonzero count shows the stored documents at once.
     */
    private void initDocumentList(final Activity activity) {
        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        if (documentDAO.getBlogsCount(filterID) == 0) {
            UpdateDocumentsTask udl = new UpdateDocumentsTask() {
                @Override
                protected void onPreExecute() {
                    if (isAdded()) {
                        showProgress(true);
                    }
                }

                @Override
                protected void onSuccess(DocumentsResponse response) {
                    if (isAdded()) {
                        showDocuments(activity);
                        showProgress(false);
                    }
                }

                // On error the progress bar is hidden and the list stays as it is.
                @Override
                protected void onError(ErrorApi error) {
                    showProgress(false);
                }
            };
            udl.execute(new DocumentsRequest.Builder().blog(filterID, documentParentType).build());
        } else {
            showDocuments(activity);
            showProgress(false);
        }
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the adapter from storage on each call, so newly stored documents appear. The old
     * adapter is cleared and detached first, so the list never points at a stale adapter.
     */
    private void showDocuments(final Activity activity) {
        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        this.documentList = documentDAO.getBlogs(filterID);

        if (documentListAdapter != null) {
            documentListAdapter.clear();
            documentListAdapter.notifyDataSetInvalidated();
            listView.setOnScrollListener(null);
            listView.setAdapter(null);
        }

        // The header is added only while no adapter exists, that is on the first call for this
        // view, so later refreshes do not add it twice.
        if (documentListAdapter == null) initBlogHeader(listView);

        documentListAdapter = new DocumentListAdapter(activity, documentList, imageCache, documentParentType);
        listView.setOnScrollListener(this);
        listView.setAdapter(documentListAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is skipped. Other positions are shifted by the header view count to
                // index the adapter: with 2 header views, position 5 maps to document 3.
                if (position != 0) {
                    int headerViewsCount = listView.getRefreshableView().getHeaderViewsCount();
                    // Analytics event tracking
                    BfmApplication.Analytics
                            .trackEvent("Article", "Open blog", documentListAdapter.getItem(position - headerViewsCount).title,
                                    (long) documentListAdapter.getItem(position - headerViewsCount).documentID);

                    // The adapter's current data, including appended batches, is passed on; the
                    // detail fragment copies it.
                    BlogFragment.this.navigation.showBlogDetailDocument(
                            BlogFragment.this,
                            new BlogDocumentDetailListFragment(blog,
                                    documentListAdapter.getData(), position - headerViewsCount,
                                    filterID, documentParentType));
                }
            }
        });

    }

    @Override
    public void onScrollStateChanged(final AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Nothing is loaded while the list holds no more than HEADERS_COUNT items.
        if (totalItemCount != 0 && (totalItemCount - HEADERS_COUNT > 0)) {
            // The last row counts as visible when the visible range reaches the total: for
            // example, first 18 plus 6 visible is at least 24.
            boolean lastRowVisible = (firstVisibleItem + visibleItemCount >= totalItemCount);
            if (!isLoading.get() && lastRowVisible) {
                // With 24 items in total, the last document is taken from adapter index 20, and
                // its ID anchors the continuation request.
                final Document lastDocument = documentListAdapter.getItem(totalItemCount - HEADERS_COUNT);
                GetDocumentsListTask task = new GetDocumentsListTask() {
                    @Override
                    protected void onSuccess(DocumentsResponse response) {
                        isLoading.set(false);
                        // A connection failure also arrives through onSuccess; it triggers a
                        // notification and appends nothing.
                        if (isAdded()) if (this.getExecutionStatus() == AbstractTask.ExecutionStatus.ConnectionFailure) {
                            NotificationUtil.notifyConnectionProblem(getActivity());
                        } else {
                            Log.e(TAG, "new documents size: " + response.result.size());
                            documentListAdapter.getData().addAll(response.result);
                            documentListAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    protected void onError(ErrorApi error) {
                        isLoading.set(false);
                    }
                };
                // Set before execute, so scroll events that arrive while the request runs see it
                // as already loading.
                isLoading.set(true);
                task.execute(new DocumentsRequest.Builder().continuous(lastDocument.documentID,
                        filterID, documentParentType).build());
            }
        }
    }

    /**
     * Fills the header from the blog fields and loads the author image into it, using the
     * placeholder and the image-loading setting.
     */
    private void initBlogHeader(PullToRefreshListView listView) {
        TextView blogTitleTextView = (TextView) blogHeaderView.findViewById(R.id.blogTitleTxt);
        TextView blogAuthorTextView = (TextView) blogHeaderView.findViewById(R.id.blogAuthorName);
        TextView blogDescriptionTextView = (TextView) blogHeaderView.findViewById(R.id.blogDescription);

        blogTitleTextView.setText(blog.title);
        blogAuthorTextView.setText(blog.authorName);
        blogDescriptionTextView.setText(blog.description);

        authorImageView = (ImageView) blogHeaderView.findViewById(R.id.authorImg);
        authorImageProgress = blogHeaderView.findViewById(R.id.progress);

        imageSetter.processImage(blog.imageTypeB, authorImageView, authorImageProgress,
                Settings.getInstance().canLoadImages(),
                true, R.drawable.image_placeholder);

        // The header is added as non-selectable with no data, which is why row clicks must correct
        // their positions by the header count.
        listView.getRefreshableView().addHeaderView(blogHeaderView, null, false);
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int documentCount = intent.getIntExtra("DOCUMENTS_COUNT", 0);
            int lastDocumentID = intent.getIntExtra("DOCUMENT_ID_LAST", -1);
            Log.d(TAG, "get new documents for blogs " + documentCount);
            // The receiver outlives the view, so the list is reread only while the fragment is
            // added; the pull-to-refresh indicator is then closed.
            if (isAdded()) {
                showDocuments(getActivity());
                listView.onRefreshComplete();
            }
        }
    };

    /**
     * Only redraws the existing rows, so read state changed in the detail pages shows up; nothing
     * is reread from storage.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (documentListAdapter != null) documentListAdapter.notifyDataSetChanged();
        }
    };
}
