/*
 * Top bar for the photo gallery with done and share buttons and a position title. The latest
 * position and count are stored even before the view exists. onCreateView writes them into the
 * newly inflated title, so setPositionValue may be called before or after inflation.
 */
package ru.vellevan.bfm.fragment.topbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.AbstractFragment;

public class PhotoGalleryTopBarFragment extends AbstractFragment {
    private static final String TAG = PhotoGalleryTopBarFragment.class.getSimpleName();
    public View done;
    public View share;
    public TextView title;
    
    /**
     * -1 means not set yet; both values must be set before onCreateView writes them to the title.
     */
    private volatile int curPosition = -1;
    private volatile int limit = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_gallery_top_bar, container, false);
        done = view.findViewById(R.id.doneBtn);
        share = view.findViewById(R.id.shareBtn);
        title = (TextView) view.findViewById(R.id.gallery_top_bar_title);

        if (curPosition != -1 && limit != -1) {
            setPositionValue(curPosition, limit);
        }

        return view;
    }

    public synchronized void setPositionValue(int position, int limit) {
        curPosition = position;
        this.limit = limit;
        if (title != null) {
            // The position is zero-based, so position 2 with limit 10 shows "3 из 10".
            title.setText(position + 1 + " из " + limit);
        }
    }

    @Override
    public String getTagValue() {
        return TAG;
    }
}
