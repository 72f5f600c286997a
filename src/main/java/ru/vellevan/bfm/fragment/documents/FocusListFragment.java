/*
 * Shows the focus documents list, working like the blog list: an update task requests fresh data,
 * then on success the stored focus items are queried on a background thread, synced, sorted and
 * bound to a new adapter. Errors go straight to done(), which shows the empty view if no adapter
 * exists yet.
 */
package ru.vellevan.bfm.fragment.documents;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Adapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Collections;
import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.FocusListAdapter;
import ru.vellevan.bfm.dao.FocusDAO;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.task.UpdateFocusDocumentsTask;
import ru.vellevan.bfm.task.requests.FocusRequest;
import ru.vellevan.bfm.task.responses.FocusResponse;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;

public class FocusListFragment extends AbstractDocumentsFragment {
    private static final String TAG = "[BFM] " + FocusListFragment.class.getSimpleName();
    /**
     * Null until the first successful load; each refresh builds a new one.
     */
    private FocusListAdapter adapter;

    @Override
    protected void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void updateDocumentsList(final boolean showProgressBar) {
        UpdateFocusDocumentsTask task = new UpdateFocusDocumentsTask() {
            @Override
            protected void onPreExecute() {
                // Pull-to-refresh passes false, so only explicit reloads show the centre spinner;
                // the empty view is hidden while loading.
                if (showProgressBar)
                    progressBar.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(FocusResponse response) {
                // Skipped once the fragment is removed, since the follow-up query would bind to a
                // detached view.
                if (isAdded())
                    showFocusList(listView);
            }

            @Override
            protected void onError(ErrorApi error) {
                // An error leaves the previous adapter in place; done() hides the spinner and
                // stops the pull indicator.
                done();
            }
        };
        task.execute(new FocusRequest());
    }

    private void showFocusList(final PullToRefreshListView listView) {
        new AsyncTask<Void, Void, List<Focus>>() {
            @Override
            protected List<Focus> doInBackground(Void... voids) {
                FocusDAO focusDAO = new FocusDAO();
                List<Focus> focuses = focusDAO.queryForAll();
                for (Focus focus : focuses) {
                    // Each focus item syncs with the database before the list is sorted by its own
                    // ordering.
                    focus.syncWithDatabase();
                }
                Collections.sort(focuses);
                return focuses;
            }

            @Override
            protected void onPostExecute(List<Focus> focuses) {
                // Cancellation or removal during the background query drops the result without
                // binding it.
                if (!isCancelled() && isAdded()) {
                    ImageCache imageCache = ImageCache.getInstance(getActivity());
                    adapter = new FocusListAdapter(getActivity(), focuses, FocusListFragment.this, imageCache);
                    listView.setAdapter(adapter);
                    done();
                }
            }
        }.execute();
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.menu_actual);
    }

    @Override
    protected Adapter getAdapter() {
        return adapter;
    }

    @Override
    public String getTagValue() {
        return TAG;
    }
}
