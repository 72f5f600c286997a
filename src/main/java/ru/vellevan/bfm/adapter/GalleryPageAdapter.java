/*
 * Shows full-screen photo pages in a ViewPager, one page per gallery item. Each page is inflated,
 * given its position as its view id and added to the container, and its image is requested through
 * the shared Volley ImageLoader, bounded by the screen size. The image callback shows the bitmap
 * only if the ImageView's tag still holds the request URL, then hides that page's progress view.
 * Tapping a page toggles full screen through the IGallery navigation. updateInfoText sends a
 * caption and a description for a position to that navigation, and the caption gives the photo's
 * 1-based place within its photo day.
 */
package ru.vellevan.bfm.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.interfaces.IGallery;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.util.UiUtil;

public class GalleryPageAdapter extends PagerAdapter {

    private IGallery navigation;
    private Context context;
    private final List<PhotoGalleryItem> items;
    private ImageLoader imageLoader;
    private final int photoMaxWidth;
    private final int photoMaxHeight;
    private ViewGroup mContainer;

    public GalleryPageAdapter(Context context, List<PhotoGalleryItem> items,
                              IGallery navigation ) {
        this.context = context;
        this.items = items;
        this.navigation = navigation;
        imageLoader = BfmApplication.getInstance().getImageLoader();

        // The longer screen side becomes the width bound and the shorter the height bound, so the
        // bound does not change with orientation: a 1080x1920 screen gives 1920 by 1080 in either
        // orientation.
        photoMaxWidth = Math.max(UiUtil.getScreenWidth(context), UiUtil.getScreenHeight(context));
        photoMaxHeight = Math.min(UiUtil.getScreenWidth(context), UiUtil.getScreenHeight(context));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        if (mContainer == null) {
            // The first container seen is kept so that later image callbacks can look up a page by
            // its id after instantiateItem has returned.
            mContainer = container;
        }
        final View layout = View.inflate(context, R.layout.photo_gallery_item_detail, null);
        final PhotoGalleryItem item = items.get(position);

        final ImageView imageView = (ImageView) layout.findViewById(R.id.photo_day_image);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateControlsVisibility(!navigation.isFullScreen());
            }
        });
        // The tag has to be set before imageLoader.get, because a cached image can call onResponse
        // synchronously inside that call.
        imageView.setTag( item.url );

        imageLoader.get(item.url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // the view may have been recycled for another url meanwhile
                if (imageContainer.getRequestUrl().equals(imageView.getTag())) {
                    imageView.setImageBitmap(imageContainer.getBitmap());
                    // The page is looked up by id because it may already have been destroyed; then
                    // nothing is found and the progress is left alone. A cached image answers at
                    // once, before the page has its id and is added, so then the page is at hand.
                    View childView = isImmediate && imageContainer.getBitmap() != null
                            ? layout : mContainer.findViewById(position);
                    if (childView != null) {
                        View progress = childView.findViewById(R.id.progress);
                        progress.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, photoMaxWidth, photoMaxHeight);

        // The page id equals its position so that onResponse can find it with
        // mContainer.findViewById(position). The id is set only after the request, which is why an
        // immediate response uses layout directly.
        layout.setId(position);
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is its own key object, because instantiateItem returns the view itself.
        return object == view;
    }

    // 1-based index of the item within its photo day
    private int getCurrentItemIndex(PhotoGalleryItem item){
        int index = 1;
        if( item.photoDay != null){
            for(PhotoGalleryItem galleryItem : item.photoDay.getPhotoGalleryTransient())
            {
                // Items are matched by url. With three items and a match on the second, the result
                // is 2. If nothing matches, the result is the list size plus one, and with no
                // photo day it is 1.
                if( galleryItem.url.equals(item.url))
                    break;
                else
                    index++;
            }

        }
        return index;
    }


    public void updateControlsVisibility(boolean fullScreen){
        navigation.setFullScreen(fullScreen);
    }
    public void updateInfoText(int position){
        PhotoGalleryItem item = items.get(position);
        // Any exception while the caption is built leaves an empty caption, and the description
        // below is still set.
        try{
            if( item.photoDay != null){
                // For a day titled "X" where the photo is the 2nd of 5, the caption is "X (2 из
                // 5)".
                navigation.setCaptionText(item.photoDay.title   + " ("+ getCurrentItemIndex(item) + " из "
                        + item.photoDay.getPhotoGalleryTransient().size() + ")", position);
            } else {
                navigation.setCaptionText("", position);
            }
        } catch (Exception e) {
            navigation.setCaptionText("", position);
            e.printStackTrace();
        }
        navigation.setDescriptionText(item.title, position);
    }
}
