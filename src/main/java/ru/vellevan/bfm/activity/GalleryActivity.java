/*
 * Shows photo gallery items in a swipeable pager with a caption and description panel, and a top
 * bar that holds a position counter, a done button and a share button. onCreate reads the item
 * list, start index and counter flag from the launching intent, adds the top bar fragment and then
 * builds the pager. Each page change updates the counter and asks the adapter to refresh the info
 * text. The adapter is given this activity as its IGallery, whose setters fill the panel only for
 * the page on screen. Full-screen state is kept in the window flags and is saved and restored
 * across recreation.
 */
package ru.vellevan.bfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.interfaces.IGallery;
import ru.vellevan.bfm.adapter.GalleryPageAdapter;
import ru.vellevan.bfm.dao.PhotoGalleryItemDAO;
import ru.vellevan.bfm.fragment.topbar.PhotoGalleryTopBarFragment;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.Util;

public class GalleryActivity extends FBSessionActivity implements IGallery {

    private static final String TAG = "[BFM] GalleryActivity";
    /**
     * These are intent extra keys for a serializable item list, a start index and a counter flag
     * that defaults to true. FULLSCREEN_FLAG_KEY is used only in saved instance state.
     */
    public static final String PHOTO_GALLERY_ARGS = "[BFM] GalleryActivity.photoGalleryArgs";
    public static final String POSITION_ARGS = "[BFM] GalleryActivity.position";
    public static final String WITH_COUNTER_FLAG_KEY = "WITH_COUNTER_FLAG_KEY";
    public static final String FULLSCREEN_FLAG_KEY = "FULLSCREEN_FLAG_KEY";

    private PhotoGalleryTopBarFragment topBar;

    private ViewPager viewPager;
    private GalleryPageAdapter adapter;

    private View infoFrame;
    private View topbarFrame;

    private TextView captionView;
    private TextView descriptionView;

    private List<PhotoGalleryItem> photoGalleryItems;
    private int photoPosition;
    private boolean withCounter = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[gallery] onCreate");
        super.onCreate(savedInstanceState);

        // disable touch handling of the sliding menu
        getSlidingMenu().setTouchModeAbove(2);
        getSlidingMenu().setTouchModeBehind(2);
        // An empty View fills the sliding menu's behind content, so the menu has nothing to show.
        setBehindContentView(new View(this));

        setContentView(R.layout.photo_gallery_list_activity);

        captionView = (TextView) findViewById(R.id.caption);
        descriptionView = (TextView) findViewById(R.id.description);

        infoFrame = findViewById(R.id.gallery_item_info_frame);
        topbarFrame = findViewById(R.id.gallery_top_bar_frame);

        withCounter = getIntent().getBooleanExtra(WITH_COUNTER_FLAG_KEY, true);

        // The item list and start index must be read before showPhotoGalleryList, because it
        // builds the adapter from them.
        photoGalleryItems = getPhotoGalleryItems();
        photoPosition = getPhotoPosition();

        // The top bar is created before the pager so that isCounterEnable finds it non-null. The
        // transaction commits asynchronously, so the fragment's views may not exist yet at this
        // point.
        topBar = new PhotoGalleryTopBarFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.gallery_top_bar_frame, topBar).commit();

        showPhotoGalleryList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Full screen is held only in the window flags, so it is saved here. It is reapplied
        // through setFullScreen, which also hides or shows the frames.
        outState.putBoolean(FULLSCREEN_FLAG_KEY, isFullScreen());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        setFullScreen(savedInstanceState.getBoolean(FULLSCREEN_FLAG_KEY));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Buttons are wired on every resume. The null check in initTopBarButtons skips wiring
        // until the top bar fragment has set done.
        initTopBarButtons();
        super.onResume();
    }

    private void showPhotoGalleryList() {
        viewPager = (ViewPager) findViewById(R.id.galleryPager);

        adapter = new GalleryPageAdapter(this, photoGalleryItems, this);
        viewPager.setAdapter(adapter);
        // The pager jumps to the start page without animation. The page listener is added
        // afterwards, so onPageSelected does not fire for this page, and the info text and counter
        // are set by hand here and below.
        viewPager.setCurrentItem(photoPosition, false);
        adapter.updateInfoText(photoPosition);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (isCounterEnable()) {
                    topBar.setPositionValue(position, photoGalleryItems.size());
                }
                adapter.updateInfoText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        if (isCounterEnable()) {
            topBar.setPositionValue(photoPosition, photoGalleryItems.size());
        }
    }

    private List<PhotoGalleryItem> getPhotoGalleryItems() {
        List<PhotoGalleryItem> photoGalleryItems = (List<PhotoGalleryItem>) getIntent().getExtras().getSerializable(PHOTO_GALLERY_ARGS);
        if (photoGalleryItems == null) {
            // When the extras hold no list, every stored item from PhotoGalleryItemDAO is shown.
            photoGalleryItems = new PhotoGalleryItemDAO().queryForAll();
        }
        return photoGalleryItems;
    }

    private int getPhotoPosition() {
        return getIntent().getIntExtra(POSITION_ARGS, 0);
    }

    @Override
    public boolean isFullScreen() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Override
    public void setFullScreen(boolean isFullScreen) {
        // Nothing happens when the window is already in the requested state. Otherwise the top bar
        // and info frames are hidden in full screen and shown again outside it.
        if (isFullScreen != isFullScreen()) {
            if (isFullScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            topbarFrame.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
            infoFrame.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
        }
    }

    private void initTopBarButtons() {
        if (topBar != null && topBar.done != null) {
            topBar.done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            topBar.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This shares the item on the pager's current page. Choosing Facebook is
                    // routed to sharePhotoDay below.
                    final PhotoGalleryItem photoGalleryItem = photoGalleryItems.get(viewPager.getCurrentItem());
                    if (photoGalleryItem != null) {
                        Log.e(TAG, "share row: " + photoGalleryItem.title);
                        MainHelper.sharePhotoDay(photoGalleryItem, GalleryActivity.this, new Util.OnShareToSocialNetworkListener() {
                            @Override
                            public void onShareViaFacebook() {
                                sharePhotoDay(photoGalleryItem, GalleryActivity.this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The counter shows only when the top bar exists and the launching intent did not set
     * WITH_COUNTER_FLAG_KEY to false.
     */
    private boolean isCounterEnable() {
        return topBar != null && withCounter;
    }

    @Override
    public void setCaptionText(String text, int position) {
        // Text for any page other than the one on screen is dropped, so loads for neighbouring
        // pages cannot overwrite the visible caption.
        if (viewPager.getCurrentItem() == position) {
            captionView.setText(text);
        }
    }

    @Override
    public void setDescriptionText(String text, int position) {
        if (viewPager.getCurrentItem() == position) {
            descriptionView.setText(text);
        }
    }

    /**
     * Builds the share bundle from the item's title, site link and thumbnail and sends it as a
     * local broadcast. When BfmApplication.isPad is set, it uses the PAD_ action and extra key. It
     * touches no view, so a Context is all it needs.
     */
    public final static void sharePhotoDay(final PhotoGalleryItem photoGalleryItem, Context context) {
        Bundle shareParams = new Bundle();
        shareParams.putString("name", "Фото дня");
        shareParams.putString("description", photoGalleryItem.title);
        shareParams.putString("link", photoGalleryItem.sitePhotoUrl);
        shareParams.putString("picture", photoGalleryItem.thumbUrl);

        if (BfmApplication.isPad) {
            Intent intent = new Intent("PAD_SHARE_VIA_FACEBOOK");
            intent.putExtra("PAD_SHARE_PARAMS", shareParams);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("SHARE_VIA_FACEBOOK");
            intent.putExtra("SHARE_PARAMS", shareParams);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
