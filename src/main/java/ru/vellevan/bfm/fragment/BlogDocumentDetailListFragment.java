/*
 * Shows a blog's documents as swipeable pages, one document per page, opening at a chosen
 * position. The list comes from one of three places: the caller, local storage, or a full download
 * followed by a local read. showDocumentDetailList then builds the pager adapter and lets
 * SetAdapterTask attach it on a later pass of the UI thread. Pager listeners do three jobs: they
 * mark a shown document read, store it and broadcast the favorites count; they request the next
 * batch when the page after the last document is selected; and they set up the top bar for the
 * selected page. onDestroyView saves the current page and cancels a pending attach, so a later
 * view opens on that same page.
 */
package ru.vellevan.bfm.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.BlogListPagerAdapter;
import ru.vellevan.bfm.adapter.DetailsAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.details.BlogDetailFragment;
import ru.vellevan.bfm.fragment.details.DetailFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.FavoritesDocument;
import ru.vellevan.bfm.task.AbstractTask;
import ru.vellevan.bfm.task.UpdateDocumentsTask;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.util.NotificationUtil;
import ru.vellevan.bfm.view.DocumentTopBarLayout;
import ru.vellevan.bfm.view.DocumentViewPager;

/**
 * The class implements the adapter's instantiate callback so the top bar can also be set up at the
 * moment the current page's fragment is created.
 */
@SuppressLint("ValidFragment")
public class BlogDocumentDetailListFragment extends AbstractFragment implements DetailsAdapter.InstantiateListnener {

    private static final String TAG =DocumentDetailListFragment.class.getSimpleName();

    private View frame;
    private List<Document> documentList;
    private BlogListPagerAdapter adapter;
    private DocumentViewPager viewPager;
    private DocumentTopBarLayout topBar;
    /**
     * Set true at construction and in onCreate, and cleared by the first onResume; no other code
     * in this class reads it.
     */
    private volatile boolean loadedFirst;
    /**
     * The page shown when the adapter is attached. It comes from the caller, from the ID search in
     * updateDocumentListAndInitPosition, or from the pager's current item saved in onDestroyView.
     */
    private int initPosition;
    /**
     * The pending attach started by showDocumentDetailList; dropSetAdapterTask cancels it when the
     * view goes away.
     */
    private AsyncTask setAdapterTask;
    private final int filterID;
    private final DocumentDAO.DocumentParentType documentParentType;
    /**
     * Becomes true once a view has been destroyed, so the next attach (on a rebuilt view) also
     * sends a delayed data refresh.
     */
    private boolean onRotate;
    /**
     * ID of the document to open when no list is given; the list constructor passes zero.
     */
    private final int initDocumentId;
    private final Blog blog;

    /**
     * Opens on a list the caller already holds, at the given index.
     */
    public BlogDocumentDetailListFragment(Blog blog, List<Document> documentList, int initPosition, int filterID, DocumentDAO.DocumentParentType documentParentType) {
       this(blog,documentList, initPosition, filterID, documentParentType, 0);
    }

    /**
     * Opens on one document by ID; the list is read or downloaded later, and the start position is
     * found by searching that list for the ID.
     */
    public BlogDocumentDetailListFragment(Blog blog, int initDocumentId, int filterID, DocumentDAO.DocumentParentType documentParentType) {
       this(blog,null, 0, filterID, documentParentType, initDocumentId);
    }

    /**
     * The caller's list is copied into a new ArrayList, so batches appended later land in this
     * fragment's own list object, not in the caller's.
     */
    private BlogDocumentDetailListFragment(Blog blog, List<Document> documentList, int initPosition, int filterID, DocumentDAO.DocumentParentType documentParentType,int initDocumentId) {
        this.loadedFirst=true;
        this.onRotate=false;
        if(documentList!=null){
            this.documentList = new ArrayList<Document>();
            this.documentList.addAll(documentList);
        }
        this.initPosition = initPosition;
        this.filterID = filterID;
        this.documentParentType = documentParentType;
        this.initDocumentId = initDocumentId;
        this.blog = blog;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        frame  = inflater.inflate(R.layout.document_detail_list_fr, container, false);
        topBar = (DocumentTopBarLayout) frame.findViewById(R.id.topBar);
        viewPager = (DocumentViewPager) frame.findViewById(R.id.documentsPager);


        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is the frame returned by onCreateView, so the progress bar and pager looked up
        // inside it exist by now.
        initDocumentDetailList(getView());
        // Adding the pager to the sliding menu's ignored views keeps horizontal swipes on the
        // pager from being taken by the menu; onDestroyView removes it again.
        navigation.getSlidingMenu().addIgnoredView(viewPager);


    }
    @Override
    public void onDestroyView() {
        // Saving the current page here lets the next attach reopen the same document through
        // setCurrentItem(initPosition).
        initPosition=viewPager.getCurrentItem();
        navigation.getSlidingMenu().removeIgnoredView(viewPager);
        try {
            // Clearing the adapter can throw IllegalStateException; it is logged and teardown
            // continues.
            viewPager.setAdapter(null);
        } catch (IllegalStateException exc) {
            Log.w(TAG, "a problem with adapter clearing...");
        }
        if(adapter!=null){
            adapter = null;
        }
        viewPager = null;
        frame = null;
        // Marks that the next attach happens on a rebuilt view.
        onRotate=true;
        // A task still pending would otherwise reach onPostExecute and use the pager, which was
        // just set to null.
        dropSetAdapterTask();
        if(topBar!=null)
            topBar.release();
        super.onDestroyView();
    }

    /**
     * There are three paths: a list given by the caller is shown directly; when the document to
     * open is already stored, the filter's documents are read locally; otherwise a full download
     * runs first and the local read follows on success.
     */
    private void initDocumentDetailList(final View view) {
        if (documentList != null) {
            showDocumentDetailList(view);
        } else {
            DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
            if (documentDAO.findByDocumentID(initDocumentId) != null) {
                updateDocumentListAndInitPosition(view);
            } else {
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.focProgressBar);
                final ViewPager viewPager = (ViewPager)view.findViewById(R.id.documentsPager);
                UpdateDocumentsTask uldt = new UpdateDocumentsTask() {
                    @Override
                    protected void onPreExecute() {
                        progressBar.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.GONE);
                    }

                    @Override
                    protected void onSuccess(DocumentsResponse response) {
                        // Even in onSuccess a connection failure is possible, so the status is
                        // checked; in that case the progress bar stays visible and the pager stays
                        // hidden.
                        if (isAdded()) if(getExecutionStatus() == AbstractTask.ExecutionStatus.ConnectionFailure) {
                            NotificationUtil.notifyConnectionProblem(getActivity());
                        } else {
                            progressBar.setVisibility(View.GONE);
                            viewPager.setVisibility(View.VISIBLE);
                            updateDocumentListAndInitPosition(view);
                        }
                    }
                };
                // A full request for this filter and parent type; the documents are read back from
                // local storage afterwards, not taken from the response.
                uldt.execute(new DocumentsRequest.Builder().full(filterID, documentParentType).build());
            }
        }
    }

    /**
     * Reads the filter's documents from storage and finds the index of initDocumentId. For IDs
     * [10, 42, 7] and initDocumentId 42, initPosition becomes 1.
     */
    private void updateDocumentListAndInitPosition(View view) {
        DocumentDAO documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        documentList = documentDAO.getBlogs(filterID);
        // The loop runs over the whole list, so with duplicate IDs the last match wins; with no
        // match, initPosition keeps its earlier value.
        for (int i = 0, len = documentList.size(); i < len; i++)
            if (documentList.get(i).documentID == initDocumentId) initPosition = i;
        // With an empty list no adapter is built and the pager stays empty.
        if (documentList.size() > 0) showDocumentDetailList(view);
    }

    private void showDocumentDetailList(final View view) {
        adapter = new BlogListPagerAdapter(getFragmentManager(), documentList,blog, documentParentType);
        adapter.setInstantiateListnener(this);
        // Attaching through an AsyncTask moves setAdapter, the offscreen limit and the current
        // item to onPostExecute, on a later pass of the UI thread.
        setAdapterTask=new SetAdapterTask().execute();
        viewPager.setReadListener(new DocumentViewPager.OnReadListener() {
            @Override
            public void onRead(int position) {
                // Positions past the list (the page after the last document) have no document to
                // mark.
                if(position<documentList.size()){
                Document doc = documentList.get(position);
                // Each document is marked read only once. A null parent type skips the update,
                // because no DAO can be chosen.
                if(!doc.isAlreadyRead() && documentParentType!=null) {
                    DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
                    doc.setAlreadyRead(true);
                    documentDAO.update(doc);
                    Log.d(TAG, "Set document " + doc.documentID + " as read");
                    // The count goes out on the favorites broadcast that BlogFragment's
                    // updateReceiver uses to redraw its rows.
                    long favCnt = FavoritesDocument.countOfFavorites();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ru.bfm.favorites_broadcast")
                            .putExtra("DOCUMENT_COUNT", favCnt));
                }
                }

            }
        });
        viewPager.setPageSelectListener(new DocumentViewPager.OnPageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                // A position equal to the list size is the page after the last document. It
                // triggers a continuation request keyed by the last document's ID, and the result
                // is appended to the adapter's data.
                if(position==documentList.size()){
                    GetDocumentsListTask task = new GetDocumentsListTask(){
                        @Override
                        protected void onSuccess(DocumentsResponse response) {
                            if (isAdded()) {
                                adapter.getData().addAll(response.result);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    task.execute(new DocumentsRequest.Builder().
                            continuous(documentList.get(documentList.size() - 1).documentID, filterID, documentParentType).build());
                }else {
                    // For a document page, the top bar is bound to that document and the page's
                    // fragment applies the current font scale.
                    initTopBarButtons(position);
                    DetailFragment f = (DetailFragment) adapter.getItem(position);
                    if (f != null) {
                        f.setupFontScale();
                    }
                }
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadedFirst=true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(loadedFirst){
            loadedFirst = false;
        }
    }

    @Override
    public void onInstantiate(int position) {
        // Only the current page's fragment updates the top bar, so pages built offscreen do not
        // overwrite it.
        if (adapter != null && viewPager.getCurrentItem() == position) initTopBarButtons(position);
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

    private void initTopBarButtons(int position) {
        // The top bar may already be gone when a page callback arrives, so the method logs and
        // returns.
        if (topBar == null) {
            Log.e(TAG, "initTopBarButtons (pos: " + position + "): top bar is NULL");
            return;
        }
        BlogDetailFragment item = (BlogDetailFragment) adapter.getItem(position);
        // The adapter also serves as the top bar's zoom updater, and the bar is bound to the
        // document at this position.
        topBar.setZoomUpdater(adapter);
        topBar.setDocument(documentList.get(position));
        topBar.setDocumentParentType(documentParentType);
        topBar.init(getActivity());
    }

    /**
     * Has no background work; its only role is to run onPostExecute later on the UI thread.
     * Cancelling it through dropSetAdapterTask stops that run.
     */
    private class SetAdapterTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skipped if the fragment was detached while the task was pending.
            if(isAdded()) {
                viewPager.setOffscreenPageLimit(DocumentViewPager.getPageOffScreenLimit());

                viewPager.setAdapter(adapter);

                // Jumps straight to the saved page without scroll animation.
                viewPager.setCurrentItem(initPosition, false);

                // After a rebuild, a data refresh 50 ms later makes the pager redraw its pages.
                if(onRotate){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Null once the view was destroyed again within those 50 ms.
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    },50);
                }
            }
        }

    }

    private void dropSetAdapterTask() {
        // Cancelling and clearing make repeated calls harmless.
        if(setAdapterTask!=null){
            setAdapterTask.cancel(true);
            setAdapterTask=null;
        }
    }

    private class OnIncreaseSizeListener implements View.OnClickListener {
        private final Document document;

        private OnIncreaseSizeListener(Document document) {
            this.document = document;
        }

        @Override
        public void onClick(View v) {
        }
    }
}
