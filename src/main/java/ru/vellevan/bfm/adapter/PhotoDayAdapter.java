/*
 * Supplies a sectioned grid of photo thumbnails to SectionableAdapter, one section per PhotoDay.
 * convertList flattens the day list into header titles, per-section item arrays and a total item
 * count. It must run again whenever photoDayList changes, which is what addAll does. Flat
 * positions are mapped to sections and items by walking the sections in order and subtracting
 * their counts. When the last row is customised with endless on and a callback set, it gets a
 * progress bar and the callback is asked for data following the last day. A row click passes its
 * flat position to PhotoClickListener.
 */
package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.PhotoDay;
import ru.vellevan.bfm.model.PhotoGalleryItem;

public class PhotoDayAdapter
        extends SectionableAdapter
        implements View.OnClickListener  {
    /**
     * Each instance's own headers, rebuilt with its content on each convertList.
     */
    String[] HEADERS;

    private boolean endless = true;
    private EndlessListAdapterCallback callbackProvider;
    private List<PhotoDay> photoDayList;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Sum of the item counts of all sections, recomputed by convertList.
     */
    private int dataCount;
    /**
     * Keyed by the day's section index, so two days with the same title keep their own photos.
     */
    private Hashtable<Integer, PhotoGalleryItem[]> CONTENT;
    private PhotoClickListener photoClickListener;

    public void setEndless(boolean endless) {
        this.endless = endless;
    }

    public PhotoDayAdapter(Context context, LayoutInflater inflater, int rowLayout, int headerId,
                           int itemHolderId, int mode, List<PhotoDay> photoDayList) {
        super(inflater, rowLayout, headerId, itemHolderId, mode);
        imageLoader = BfmApplication.getInstance().getImageLoader();
        this.photoDayList = photoDayList;
        this.context = context;
        convertList();
    }

    private void convertList() {
        dataCount = 0;
        HEADERS = new String[photoDayList.size()];
        // A fresh table replaces the old one, so sections from a previous build cannot linger.
        CONTENT = new Hashtable<Integer, PhotoGalleryItem[]>();

        for (int i = 0; i < HEADERS.length; i++) {
            PhotoDay photoDay = photoDayList.get(i);
            HEADERS[i] = photoDay.title;
            Collection<PhotoGalleryItem> galleryItemList = photoDay.getPhotoGalleryTransient();
            CONTENT.put(i, galleryItemList.toArray(new PhotoGalleryItem[galleryItemList.size()]));
            dataCount += galleryItemList.size();
        }
        // The inherited sectionsCount field is refreshed here so the base class sees the new
        // number of days.
        sectionsCount = getSectionsCount();
    }

    public void addAll(List<PhotoDay> photoDays) {
        this.photoDayList.addAll(photoDays);
        convertList();
    }

    @Override
    protected int getDataCount() {
        return dataCount;
    }

    @Override
    protected int getSectionsCount() {
        return HEADERS.length;
    }

    @Override
    protected int getCountInSection(int section) {
        // section must lie between 0 and HEADERS.length - 1. Outside that range CONTENT has no
        // entry.
        PhotoGalleryItem[] items = CONTENT.get(section);

        return items.length;
    }

    @Override
    protected int getTypeFor(int position) {
        // With section counts 3 and 2, position 4 is not below 3, so fullRowsCount becomes 3; 4 is
        // below 5, so section 1 is returned. Any position of 5 or more returns -1.
        int fullRowsCount = 0;
        for (int i = 0; i < HEADERS.length; i++) {
            int count = getCountInSection(i);

            if (position < fullRowsCount + count) {
                return i;
            }

            fullRowsCount += count;
        }

        return -1;
    }

    @Override
    protected String getHeaderForSection(int section) {
        return HEADERS[section];
    }

    @Override
    protected void bindView(View row, final int position) {
        PhotoGalleryItem galleryItem = getItem(position);

        NetworkImageView imageViewNetwork = (NetworkImageView) row.findViewById(R.id.photo_day_item_image);
        // The placeholders are set before the URL so they show while the thumbnail loads and again
        // if it fails.
        imageViewNetwork.setDefaultImageResId(R.drawable.photo_day_placeholder);
        imageViewNetwork.setErrorImageResId(R.drawable.photo_day_placeholder);

        imageViewNetwork.setImageUrl(galleryItem.thumbUrl, imageLoader);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
               // block repeated clicks for a short while
               if( v.isClickable()){
                   // The row stops being clickable and a runnable posted to it restores
                   // clickability 200 ms later.
                   v.setClickable(false);
                   v.postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           v.setClickable(true);
                       }
                   }, 200);
               }
                if( photoClickListener != null)
                    photoClickListener.onPhotoClicked(position);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public PhotoGalleryItem getItem(int position) {
        // With counts 3 and 2, position 4 drops to 1 after the first section and returns
        // CONTENT.get(1)[1]. A position past the total returns null.
        for (int i = 0; i < HEADERS.length; i++) {
            int count = getCountInSection(i);

            if (position < count) {
                PhotoGalleryItem[] items = CONTENT.get(i);

                return items[position];
            }

            position = position - count;
        }
        return null;
    }

    @Override
    protected void customizeRow(int curRow, View row) {
        // getCount() here is the base class's row count, so only the final grid row gets the
        // spinner and triggers loading.
        if (curRow == getCount() - 1) {//If in last and need endless
            if (endless) {
                if (callbackProvider != null) {
                    addProgress(row);
                    // The callback is asked again each time the last row is customised, and it
                    // receives the newest day as the point to continue from.
                    PhotoDay photoDay = photoDayList.get(photoDayList.size() - 1);
                    callbackProvider.onNeedNewData(photoDay);
                }
            } else {
                // Removing the spinner on every other path keeps a recycled row from showing a
                // stale progress bar.
                removeProgress(row);
            }
        } else {
            removeProgress(row);
        }
    }

    private void removeProgress(View view) {
        FrameLayout progressHolder =
                (FrameLayout) view.findViewById(R.id.photo_day_row_progress_holder);

        if (progressHolder != null && progressHolder.getChildCount() > 0) {
            progressHolder.removeAllViews();
        }
    }

    private void addProgress(View view) {
        // A new ProgressBar is created on each call and added only if the row has the holder
        // frame.
        if (endless) {
            ProgressBar progressBar = new ProgressBar(context);

            FrameLayout progressHolder =
                    (FrameLayout) view.findViewById(R.id.photo_day_row_progress_holder);

            if (progressHolder != null) {
                progressHolder.addView(progressBar);
            }
        }
    }

    public void setEndlessListAdapterCallback(EndlessListAdapterCallback callbackProvider) {
        this.callbackProvider = callbackProvider;
    }

    public void setPhotoClickListener(PhotoClickListener photoClickListener){
        this.photoClickListener = photoClickListener;
    }

    public interface PhotoClickListener {
        void onPhotoClicked(int position);
    }

    public interface EndlessListAdapterCallback {
        void onNeedNewData(PhotoDay photoDay);
    }
}
