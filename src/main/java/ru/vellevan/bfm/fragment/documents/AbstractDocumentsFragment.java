/*
 * Base for the pull-to-refresh document lists: it inflates the shared list layout, wires
 * pull-to-refresh, and asks the subclass to load data at creation. A subclass loads in
 * updateDocumentsList and must finish by calling done(), which reads getAdapter() to choose
 * between the list and the empty view and stops the refresh indicator. notifyDataSetChanged is
 * driven from two places: a local broadcast received from onCreate to onDestroy, and a deferred
 * redraw on every resume. Load failures are shown through one dialog builder created in onCreate.
 */
package ru.vellevan.bfm.fragment.documents;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.AbstractRootFragment;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.view.RootTopBarlayout;

public abstract class AbstractDocumentsFragment extends AbstractRootFragment {
    private static final String TAG = "[BFM] " + AbstractDocumentsFragment.class.getSimpleName();

    protected View root;
    protected PullToRefreshListView listView;
    protected View progressBar;
    protected View emptyView;
    private Handler handler;
    protected AlertDialog.Builder adb;
    private RootTopBarlayout topBar;
    private boolean isTopBarEnabled = true;

    /**
     * Any local broadcast with the favorites action redraws the current adapter without reloading
     * data, so item state shown in the rows can change while this list is open.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate on the main thread, so runnables posted from onResume run on the UI
        // thread.
        handler = new Handler();
        // Registered here and unregistered in onDestroy, so updates arrive even while the view is
        // destroyed; subclasses therefore null-check their adapter.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("ru.bfm.favorites_broadcast"));
        // One builder is shared by every showError call, so a title set by one call stays for the
        // next.
        adb = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.load_failure_title)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progressBar, listView and emptyView fields must be assigned before
        // updateDocumentsList runs below, because subclass tasks touch them in onPreExecute.
        View view = inflater.inflate(R.layout.documents_list, container, false);
        root = view;
        listView = (PullToRefreshListView) view.findViewById(R.id.main_list_view);
        emptyView = view.findViewById(R.id.main_list_empty);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull passes false, so the library's own refresh header is the only indicator
                // and the centre progress bar stays hidden.
                updateDocumentsList(false);
            }
        });
        listView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_refresh));
        initProgressBar(view);
        // The initial load passes true and shows the progress bar; a fresh view starts a new load
        // even if data was already loaded before.
        updateDocumentsList();
        topBar = (RootTopBarlayout) view.findViewById(R.id.topBar);
        // isTopBarEnabled is read only here, so setTopBarEnabled has effect only when called
        // before the view is created.
        topBar.setVisibility(isTopBarEnabled ? View.VISIBLE : View.GONE);
        topBar.setTitle(getFragmentTitle());
        return view;
    }

    @Override
    public void onDestroyView() {
        if (topBar != null) {
            topBar.clean();
        }
        super.onDestroyView();
    }

    public void setTopBarEnabled(boolean enabled) {
        this.isTopBarEnabled = enabled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted rather than run inline so the redraw happens after the resume work finishes;
        // isAdded guards the case where the fragment detached before the runnable ran.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    notifyDataSetChanged();
                    Log.d(TAG, "redraw eleents");
                }
            }
        });
    }

    private void initProgressBar(View view) {
        progressBar = view.findViewById(R.id.listProgressBar);
    }

    public void updateDocumentsList() {
        updateDocumentsList(true);
    }

    /**
     * Same as updateDocumentsList(): a full reload with the progress bar visible.
     */
    public void requestForUpdate() {
        updateDocumentsList();
    }

    /**
     * Implementations must end every path, success or failure, with done(); otherwise the progress
     * bar and pull indicator stay up.
     */
    public abstract void updateDocumentsList(boolean showProgressBar);

    protected abstract void notifyDataSetChanged();

    /**
     * A null error means no API error came back, so the builder gets the no-connection message and
     * keeps whatever title it already has.
     */
    protected void showError(ErrorApi error) {
        if (error != null) {
            adb.setMessage(error.message)
                    .setTitle(R.string.error)
                    .show();
        } else
            adb.setMessage(R.string.no_connection_message).show();
    }

    protected void done() {
        // Tasks can complete after the fragment is removed; without this check the view fields
        // would be touched after the fragment has left its activity.
        if (isAdded()) {
            progressBar.setVisibility(View.GONE);

            // A null adapter (first load failed) and an empty one are treated alike: the empty
            // view is shown over the list.
            if (getAdapter() == null || getAdapter().isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // The refresh completion is queued on the list rather than called directly, so it runs
            // after the current callback returns.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                }
            });
        }
    }

    protected abstract Adapter getAdapter();
}
