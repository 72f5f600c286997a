/*
 * Shows document search results for a query typed in the input or passed in the arguments or saved
 * state. The query goes to a `GetDocumentsListTask`, and each successful response replaces the
 * adapter of the pull-to-refresh list. A tapped result first stores every listed document under
 * the Rubric type and then opens the details. On a tablet the save runs in the background and the
 * pad details open afterwards; on other devices the details open through `navigation`. The fields
 * `query`, `searchTask` and `adapter` are shared between the listeners. `dropSearchTask` runs
 * before each new search, so at most one search task is held at a time.
 */
package ru.vellevan.bfm.fragment.base;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Set;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.DocumentHolder;
import ru.vellevan.bfm.adapter.DocumentListAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.KeyboardHelper;
import ru.vellevan.bfm.util.MainHelper;

public class SearchFragment extends BaseFragment {

    /**
     * One key serves both the fragment arguments and the saved instance state bundle.
     */
    public static final String SEARCH_QUERY = "SEARCH_QUERY";
    private static final String TAG = "[BFM] SearchFragment";
    private EditText         searchInput;
    private PullToRefreshListView listView;
    /**
     * The one search currently held; `dropSearchTask` cancels it and clears it to null.
     */
    private GetDocumentsListTask   searchTask;
    /**
     * Stays null until the first successful response, and is rebuilt from scratch on every later
     * success.
     */
    private DocumentListAdapter    adapter;
    /**
     * Shown while a non-refresh search runs; `progress` below is shown instead while the tablet
     * save runs.
     */
    private View                   progressBar;
    private View                   progress;
    /**
     * The last query sent, which pull-to-refresh re-sends and `onSaveInstanceState` stores.
     */
    private String                 query;
    private View                   emptyView;

    @Override
    protected int getTitleId() {
        return R.string.search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result, container, false);
        initTopBar(view);

        searchInput = (EditText) view.findViewById(R.id.search_input);
        listView = (PullToRefreshListView) view.findViewById(R.id.search_result_list_view);
        progressBar = view.findViewById(R.id.search_result_progress_bar);
        progress = view.findViewById(R.id.search_progress);
        emptyView = view.findViewById(R.id.search_result_empty);

        Bundle arguments = getArguments();

        // The argument query wins, and the saved state is read only when the argument query is
        // null or empty.
        if (getArguments() != null) {
            query = arguments.getString(SEARCH_QUERY);
        }


        // For example, with no argument and a saved value of "tax", the query becomes "tax" and
        // that search is repeated below.
        if ((query == null || query.isEmpty()) && savedInstanceState != null) {
            query = savedInstanceState.getString(SEARCH_QUERY);
        }

        Log.d(TAG, "onCreate QUERY = " + query + " " + this);
        searchInput.setText(query == null ? "" : query);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                String searchText = v.getText().toString();
                // Only the send action starts a search. For any other action this returns false,
                // so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    updateSearchResult(searchText, false);
                    KeyboardHelper.hide(getActivity());
                    handled = true;
                }
                return handled;

            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick");
                if (BfmApplication.isPad) {
                    // The click position is lowered by one before indexing the adapter data, so a
                    // tap at position 1 opens document 0.
                    load(position - 1);
                } else {
                    // The page's star copies its document from storage, so the results are
                    // stored first, as load() does on the tablet.
                    for (Document d : adapter.getData()) {
                        MainHelper.saveDocumentInDB(d, DocumentDAO.DocumentParentType.Rubric);
                    }
                    navigation.showDetailDocument(SearchFragment.this, new DocumentDetailListFragment.Builder(
                            0, DocumentDAO.DocumentParentType.Rubric).setDocumentList(adapter.getData())
                            .setInitPosition(position -1).setDynamicLoadMore(false).build());
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A refresh re-sends the stored query, not the input's current text, so an edit
                // that was never submitted with send is ignored.
                updateSearchResult(query, true);
            }
        });

        listView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_refresh));

        // Starts the search as soon as the view is built whenever a query is already known, such
        // as one restored from saved state.
        if (query != null && !query.isEmpty()) {
            updateSearchResult(query, false);
        }

        listView.getRefreshableView().setCacheColorHint(Color.TRANSPARENT);

        return view;
    }

    /**
     * Saves every listed document on a background thread, then opens the pad details at `position`
     * on the UI thread.
     */
    private void load(final  int position) {
        progress.setVisibility(View.VISIBLE);
        AsyncTask<Void, Void, Set<Integer>> saveAll = new AsyncTask<Void, Void, Set<Integer>>() {
            @Override
            protected Set<Integer> doInBackground(Void... params) {
                List<Document> documents = adapter.getData();
                DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(
                        DocumentDAO.DocumentParentType.Rubric);
                for (Document d : documents) {
                    MainHelper.saveDocumentInDB(d, documentDAO);
                }


                return null;
            }

            @Override
            protected void onPostExecute(Set<Integer> result) {
                FragmentActivity activity = getActivity();
                // If the fragment was detached during the save, no details are opened.
                if (activity != null) {
                    MainHelper.openDocumentDetailsPadFragment(
                            getActivity(),
                            adapter.getData(), position,
                            0,
                            DocumentDAO.DocumentParentType.Rubric,
                            false);
                    progress.setVisibility(View.GONE);
                }
            }
        };

        saveAll.execute();
    }

    /**
     * Empties the input and the stored query, detaches the adapter from the list and cancels any
     * running search.
     */
    public void clearSearch() {
        searchInput.setText("");
        query = "";
        listView.setAdapter(null);
        dropSearchTask();
        showProgress(false);
        Log.d(TAG, "clear QUERY");
    }

    public EditText getSearchInput() {
        return searchInput;
    }

    /**
     * Cancelling here makes `isCancelled()` true, and the callbacks check that, so a dropped
     * search never touches the list.
     */
    private void dropSearchTask() {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    /**
     * `isRefresh` tells a pull-to-refresh apart from a new search. A refresh keeps the current
     * rows and ends with `onRefreshComplete`, while a new search clears the rows and shows the
     * progress bar.
     */
    private void updateSearchResult(String query, final boolean isRefresh) {
        // The parameter hides the field, so the field is set through the qualified name.
        SearchFragment.this.query = query;
        if (!isRefresh) {
            if (adapter != null) {
                adapter.clear();
            }
            showProgress(true);
        }
        Log.i(TAG, "updateSearchResult: " + query);

        dropSearchTask();
        searchTask = new GetDocumentsListTask() {
            @Override
            protected void onSuccess(DocumentsResponse result) {
                // The response is ignored once the fragment is detached or this task was dropped.
                if (isAdded() && !isCancelled()) {
                    adapter = new DocumentListAdapter(getActivity(),
                            result.result, ImageCache.getInstance(getActivity()),
                            DocumentDAO.DocumentParentType.Rubric);
                    // A tap on the star of a search result stores that document under the Rubric
                    // type.
                    adapter.setOnSearchedFavoriteClickListener(new DocumentHolder.OnSearchedFavoriteClickListener() {
                        @Override
                        public void onClick(View v, Document d) {
                            MainHelper.saveDocumentInDB(d, DocumentDAO.DocumentParentType.Rubric);
                        }
                    });
                    listView.setAdapter(adapter);

                    if (isRefresh) {
                        listView.onRefreshComplete();
                    } else {
                        showProgress(false);
                    }
                }
            }

            @Override
            protected void onError(ErrorApi error) {
                if (isAdded() && !isCancelled()) {
                    // A null error is reported with the no-connection message.
                    if (error != null) {
                        adb.setMessage(error.message).show();
                    } else {
                        adb.setMessage(R.string.no_connection_message).show();
                    }

                    if (isRefresh) {
                        listView.onRefreshComplete();
                    } else {
                        showProgress(false);
                    }
                }
            }
        };

        searchTask.execute(new DocumentsRequest.Builder().search(query).build());
    }


    @Override
    protected void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // The empty view is updated only when hiding the bar and an adapter exists, so before the
        // first response it keeps its layout state.
        if (!show && adapter != null) {
            emptyView.setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment leaves the foreground.
        InputMethodManager imm = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        // The stored query lets a recreated fragment run the same search again.
        args.putString(SEARCH_QUERY, query);
        Log.d(TAG, "Save QUERY = " + query);
        super.onSaveInstanceState(args);
    }

    @Override
    public void onDestroy() {
        // Cancels any outstanding search so that no callback arrives for a destroyed fragment.
        dropSearchTask();
        super.onDestroy();
    }
}
