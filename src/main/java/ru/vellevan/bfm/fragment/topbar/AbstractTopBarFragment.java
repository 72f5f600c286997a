/*
 * Base for top-bar fragments that hold a title view and let outside code run setup once the
 * fragment's activity exists. A CreateViewCallback registered before onActivityCreated runs there.
 * One registered afterwards runs at once, because isCreated is already true. onDestroyView clears
 * both the callback and the flag, so after the view is rebuilt the callback has to be set again.
 */
package ru.vellevan.bfm.fragment.topbar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.vellevan.bfm.fragment.AbstractFragment;

public abstract class AbstractTopBarFragment extends AbstractFragment {
    protected TextView titleView;
    private CreateViewCallback callback;
    /**
     * True only between onActivityCreated and onDestroyView; volatile makes its writes visible to
     * other threads.
     */
    private volatile boolean isCreated = false;

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    public void setTitle(final int title) {
        if (titleView != null) {
            // Posts the change to the view's message queue, so it runs on the UI thread; the
            // String overload writes to the view directly.
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    public void setCreateViewCallback(CreateViewCallback callback) {
        this.callback = callback;
        if (callback != null && isCreated) {
            callback.onCreateView(getActivity(), this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before the callback runs, so a callback that sets itself again during onCreateView
        // would be invoked immediately.
        isCreated = true;
        if (callback != null) {
            callback.onCreateView(getActivity(), this);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        callback = null;
        isCreated = false;
        super.onDestroyView();
    }

    public interface CreateViewCallback {
        void onCreateView(Context context, AbstractTopBarFragment topBarFragment);
    }
}
