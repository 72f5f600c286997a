/*
 * Shows the photo-of-the-day list with endless paging, where the server is queried only when the
 * stored data is outdated, otherwise the database is read directly. The adapter calls back
 * onNeedNewData near the end of the list, and each page request cancels the previous one and
 * appends the results, switching paging off on an empty reply or a connection failure. The scroll
 * position is saved in onPause and restored after resume, and a tapped photo opens the gallery.
 */
package ru.vellevan.bfm.fragment.documents;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.PhotoDayAdapter;
import ru.vellevan.bfm.dao.PhotoDayDAO;
import ru.vellevan.bfm.dao.PhotoGalleryItemDAO;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.model.PhotoDay;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.task.AbstractTask;
import ru.vellevan.bfm.task.CollectContinuesPhotoDayTask;
import ru.vellevan.bfm.task.UpdatePhotoDayTask;
import ru.vellevan.bfm.task.requests.PhotoDayContinuousRequest;
import ru.vellevan.bfm.task.requests.PhotoDayRequest;
import ru.vellevan.bfm.task.responses.PhotoDayResponse;
import ru.vellevan.bfm.util.NotificationUtil;

public class PhotoDayFragment extends AbstractDocumentsFragment implements PhotoDayAdapter.EndlessListAdapterCallback,
        PhotoDayAdapter.PhotoClickListener {
    private static final String TAG = PhotoDayFragment.class.getSimpleName();

    private PhotoDayAdapter adapter;
    private CollectContinuesPhotoDayTask collectContinuesPhotoDayTask;
    /**
     * Kept from onCreateView for building the adapter in show(); cleared in onDetach.
     */
    private LayoutInflater layoutInflater;
    /**
     * Starts at 0, so the first resume selects the top row.
     */
    private int previousPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dividers are removed on every resume, since the shared layout's list draws them by
        // default.
        listView.getRefreshableView().setDivider(null);
        listView.getRefreshableView().setDividerHeight(0);
        // Posted so the selection is applied after the list has its adapter; the bound check skips
        // restoring when the list is now shorter, e.g. a saved position of 12 with 10 rows leaves
        // the list where it is.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null && previousPosition < adapter.getCount()) {
                    listView.getRefreshableView().setSelection(previousPosition);
                }
            }
        });
    }

    @Override
    public void onPause() {
        // A list position, headers included, as setSelection takes it back.
        previousPosition = listView.getRefreshableView().getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public void updateDocumentsList(final boolean showProgressBar) {
        PhotoDayDAO photoDayDAO = new PhotoDayDAO();
        // Fresh stored data skips the network and binds at once; only outdated data triggers the
        // update task.
        if (photoDayDAO.isOutdated()) {
            UpdatePhotoDayTask task = new UpdatePhotoDayTask() {
                @Override
                protected void onPreExecute() {
                    // The spinner shows whenever a fetch runs, even for a pull-to-refresh, because
                    // showProgressBar is not consulted here.
                    progressBar.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                @Override
                protected void onSuccess(PhotoDayResponse response) {
                    if (isAdded()) {
                        show(listView);
                    }

                }

                @Override
                protected void onError(ErrorApi error) {
                    done();
                }
            };
            task.execute(new PhotoDayRequest());
        } else {
            show(listView);
        }
    }

    @Override
    protected void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected Adapter getAdapter() {
        return adapter;
    }

    private void show(PullToRefreshListView listView) {
        // Always rebuilds the adapter from all stored photo days, so any pages appended by endless
        // loading are replaced by the database contents.
        PhotoDayDAO photoDayDAO = new PhotoDayDAO();
        List<PhotoDay> photoList = photoDayDAO.queryForAll();
        adapter = new PhotoDayAdapter(getActivity(), layoutInflater, R.layout.photo_day_row,
                R.id.photo_day_row_header, R.id.bookRow_itemHolder, 0, photoList);
        adapter.setEndlessListAdapterCallback(this);
        adapter.setPhotoClickListener(this);
        listView.setAdapter(adapter);
        done();
    }

    @Override
    public void onNeedNewData(PhotoDay lastDocument) {
        // Only one page request runs at a time: a still-running previous one is cancelled before
        // the next starts.
        removeCurrentTask(collectContinuesPhotoDayTask);
        collectContinuesPhotoDayTask = new CollectContinuesPhotoDayTask() {
            @Override
            protected void onSuccess(PhotoDayResponse response) {
                if (isAdded()) {
                    List<PhotoDay> documents = response.result;
                    // An empty or missing page means there is nothing more to load, so endless
                    // mode is turned off and the adapter redraws without its loading row.
                    if (documents == null || documents.isEmpty()) {
                        adapter.setEndless(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Even with documents returned, a connection-failure status from the task
                        // shows a notice and stops paging rather than appending.
                        if (getExecutionStatus() == AbstractTask.ExecutionStatus.ConnectionFailure) {
                            NotificationUtil.notifyConnectionProblem(getActivity());
                            adapter.setEndless(false);
                            adapter.notifyDataSetChanged();
                        } else {
                            Log.e(PhotoDayFragment.TAG, "new documents size: " + documents.size());
                            adapter.addAll(documents);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            protected void onError(ErrorApi error) {
                // Any error also ends endless mode, so scrolling to the end no longer requests
                // pages.
                adapter.setEndless(false);
                adapter.notifyDataSetChanged();
            }
        };
        // Paging is keyed on the last shown document's ID, so the server continues after that
        // item.
        collectContinuesPhotoDayTask.execute(new PhotoDayContinuousRequest(lastDocument.getDocumentID()));
    }

    private void removeCurrentTask(final AsyncTask task) {
        if (task != null) {
            // cancel(false) lets a running request finish its background work; only the result
            // delivery is affected, and finished tasks are left alone.
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(false);
            }
        }
    }

    @Override
    public void onDetach() {
        // Cancels any page request in flight and drops the inflater so neither outlives the
        // fragment's attachment.
        removeCurrentTask(collectContinuesPhotoDayTask);
        collectContinuesPhotoDayTask = null;
        layoutInflater = null;
        super.onDetach();
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.menu_photos);
    }

    @Override
    public void onPhotoClicked(int position) {
        // Only the tapped position is passed on, with no item list.
        navigation.showPhotoGallery(null, position, false);
    }

    private List<PhotoGalleryItem> getAllItems() {
        PhotoGalleryItemDAO dao = new PhotoGalleryItemDAO();
        return dao.queryForAll();
    }

    @Override
    public String getTagValue() {
        return TAG;
    }
}
