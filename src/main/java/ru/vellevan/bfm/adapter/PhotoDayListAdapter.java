/*
 * Lists photo days as rows, each showing the day's title and a grid of its thumbnails backed by
 * PhotoGalleryItemAdapter. With endless on, the last list position is drawn as a progress row
 * instead of a day, and it asks the callback for more data once until addAll appends days and
 * re-arms that request. Tapping a thumbnail finds its index among all gallery items read from
 * PhotoGalleryItemDAO and opens the gallery at that index through the FragmentNavigation host.
 */
package ru.vellevan.bfm.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.PhotoGalleryItemDAO;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.model.PhotoDay;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;

public class PhotoDayListAdapter extends ArrayAdapter<PhotoDay> {
    private static final String TAG = PhotoDayListAdapter.class.getSimpleName();

    private final List<PhotoDay> data;
    private Context context;
    private final ImageCache imageCache;
    private final Fragment parentFragment;
    private boolean endless = true;

    private EndlessListAdapterCallback callbackProvider;
    /**
     * Set once the callback has been asked for more data and cleared by addAll, so repeated
     * redraws of the last row request only once per load.
     */
    private boolean endlessNotified;

    public void setEndless(boolean endless) {
        this.endless = endless;
    }

    public PhotoDayListAdapter(Context context, List<PhotoDay> data,
                               Fragment parentFragment, ImageCache imageCache) {
        super(context, R.layout.photo_day_row, data);
        this.parentFragment = parentFragment;
        this.imageCache = imageCache;
        this.data = data;
        this.context = context;
    }

    public void setEndlessListAdapterCallback(EndlessListAdapterCallback callbackProvider) {
        this.callbackProvider = callbackProvider;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // The adapter's context must be an Activity, or this cast fails.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();

        //If in last and need endless
        if (position == getCount() - 1 && endless) {
            if (callbackProvider != null && !endlessNotified) {
                PhotoDay lastDocument = data.get(data.size() - 1);
                callbackProvider.onNeedNewData(lastDocument);
                endlessNotified = true;
            }
            return inflater.inflate(R.layout.progress_row, parent, false);
        }

        Holder holder;
        // A progress row carries no tag, so a recycled one is never reused as a day row and a new
        // one is inflated.
        if (row == null || row.getTag() == null) {
            holder = new Holder();
            row = inflater.inflate(R.layout.photo_day_row, parent, false);
            holder.photoDayTitle = (TextView) row.findViewById(R.id.photo_day_row_header);
            holder.photoGallery = (GridView) row.findViewById(R.id.photo_day_row_grid);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        PhotoDay photoDay = getItem(position);
        holder.photoDayTitle.setText(photoDay.title);
        final List<PhotoGalleryItem> dayItems = toList(photoDay);
        // Each bind builds a new grid adapter from a copy of the day's items.
        holder.photoGallery.setAdapter(
                new PhotoGalleryItemAdapter(getContext(), dayItems, parentFragment, imageCache));

        holder.photoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<PhotoGalleryItem> photoGalleryItems = getAllItems();
                // Here position is the tapped cell's index inside this day's grid, not the list
                // position.
                PhotoGalleryItem item = dayItems.get(position);
                final FragmentNavigation navigation =
                        (FragmentNavigation) PhotoDayListAdapter.this.getContext();
                 navigation.showPhotoGallery(null, getPosition( item, photoGalleryItems), false);
            }
        });

        return row;
    }

    private int getPosition(PhotoGalleryItem toFind, List<PhotoGalleryItem> photoGalleryItems) {
        // Items are matched by id. For ids 5, 7 and 9, looking up 7 gives 1. If no id matches, the
        // list size is returned.
        int i = 0;
        for(PhotoGalleryItem item : photoGalleryItems){
            if(item.id == toFind.id)
                break;
            i++;
        }
        return i;
    }

    @Override
    public void addAll(Collection<? extends PhotoDay> collection) {
        // Appends straight to the backing list shared with ArrayAdapter instead of calling the
        // base addAll, and re-arms the more-data request.
        data.addAll(collection);
        endlessNotified = false;
    }

    private List<PhotoGalleryItem> getAllItems() {
        // A new DAO reads every stored gallery item on each tap.
        PhotoGalleryItemDAO dao = new PhotoGalleryItemDAO();

        return dao.queryForAll();
    }

    private List<PhotoGalleryItem> toList(PhotoDay photoDay) {
        // Copies the day's collection into a list so grid positions can be used as indexes.
        ArrayList<PhotoGalleryItem> items = new ArrayList<>();
        items.addAll(photoDay.getPhotoGalleryTransient());

        return items;
    }

    public static interface EndlessListAdapterCallback {
        void onNeedNewData(PhotoDay document);
    }

    private static class Holder {
        public TextView photoDayTitle;
        public GridView photoGallery;
    }
}
