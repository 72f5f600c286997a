/*
 * Binds one day's gallery items to grid cells. A cell is inflated from photo_gallery_item only
 * when no recycled row is given. The thumbnail URL, its ImageView, its progress view and the
 * current image-loading setting are passed to a shared ImageSetter.
 */
package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.ImageSetter;
import ru.vellevan.bfm.util.Settings;

public class PhotoGalleryItemAdapter extends ArrayAdapter<PhotoGalleryItem> {
    private final Context context;
    private final List<PhotoGalleryItem> data;
    private final ImageSetter imageSetter;

    public PhotoGalleryItemAdapter(Context context, List<PhotoGalleryItem> data,
                                   Fragment parentFragment, ImageCache imageCache) {
        super(context, R.layout.photo_day_row, data);
        this.context = context;
        this.data = data;
        // One ImageSetter per adapter, built on the ImageCache the caller passes in.
        imageSetter = new ImageSetter(imageCache, context.getResources());
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled cell is reused as it is, so processImage has to replace whatever image it
        // still shows.
        if (row == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.photo_gallery_item, null);
        }

        PhotoGalleryItem item = data.get(position);

        // canLoadImages is read on every bind, so a changed setting takes effect the next time
        // cells are drawn.
        imageSetter.processImage(item.thumbUrl, (ImageView) row.findViewById(R.id.thumbnail),
                row.findViewById(R.id.progress), Settings.getInstance().canLoadImages(), true,
                R.drawable.image_placeholder);

        return row;
    }
}
