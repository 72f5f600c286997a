/*
 * Runs the tablet main screen: a vertical pager of rubric pages, drop-down menu and radio drawers
 * and side favorite and search panels coordinated by a FeatureViewManager, a podcast control bar
 * bound to the shared audio manager, and two web-view ad slots. onCreate finds and wires the
 * views, builds the rubric menu and pager, and registers a receiver that swaps the radio button
 * icon between idle and playing. onResume applies saved pager state, restarts the current page's
 * regular update after a pause, and either loads an ad or hides both slots according to the
 * SHOW_AD preference. An ad load is a chain of callbacks: the finished page runs a script that
 * reports the first image's height to a JavaScript bridge, the bridge asks the page for its HTML,
 * and the result is posted to a main-thread Handler that shows the slot or hides it and retries
 * once with the other slot type. Many of the navigation callbacks return null or do nothing on
 * this screen.
 */
package ru.vellevan.bfm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.directionalviewpager.DirectionalViewPager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.interfaces.IRefreshIndicator;
import ru.vellevan.bfm.adapter.RubricAdapter;
import ru.vellevan.bfm.adapter.pad.PadPhotoDayAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.RubricDAO;
import ru.vellevan.bfm.fragment.AboutFragment;
import ru.vellevan.bfm.fragment.AbstractFragment;
import ru.vellevan.bfm.fragment.BlogDocumentDetailListFragment;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.fragment.base.RadioFragment;
import ru.vellevan.bfm.fragment.base.SettingsFragment;
import ru.vellevan.bfm.fragment.base.SignInFragment;
import ru.vellevan.bfm.fragment.interfaces.IDocumentsUpdate;
import ru.vellevan.bfm.fragment.pad.RubricPagerAdapter;
import ru.vellevan.bfm.fragment.topbar.AbstractTopBarFragment;
import ru.vellevan.bfm.fragment.topbar.PhotoGalleryTopBarFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.util.AudioServiceManager;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.MultiDirectionSlidingDrawer;
import ru.vellevan.bfm.view.DocumentedWebViewClient;
import ru.vellevan.bfm.view.PodcastView;
import ru.vellevan.bfm.view.pad.DropView;
import ru.vellevan.bfm.view.pad.FeatureView;
import ru.vellevan.bfm.view.pad.FeatureViewManager;
import ru.vellevan.bfm.view.pad.SideFavoriteView;
import ru.vellevan.bfm.view.pad.SideSearchView;

/**
 * Acts as click listener for the top bar, refresh indicator for pager pages and navigation host
 * for fragments; the refresh and scroll callbacks arrive from pages in the pager.
 */
public class PadMainActivity extends PadFBSessionActivity implements View.OnClickListener, FragmentNavigation, IRefreshIndicator, PadPhotoDayAdapter.OnScrollChangeListener {

    public static final String ACTION_DOCUMENTS_UPDATE = "ACTION_DOCUMENTS_UPDATE";
    public static final String ACTION_DOCUMENTS_UPDATE_FINISHED = "ACTION_DOCUMENTS_UPDATE_FINISHED";
    private static final String TAG = "[BFM] PadMainActivity";
    /**
     * Top bar radio icon used while nothing plays; the playing variant below replaces it after a
     * start broadcast.
     */
    private static final int RADIO_BUTTON_SELECTOR_ID = R.drawable.pad_top_bar_radio_selector;
    private static final int RADIO_PLAYING_BUTTON_SELECTOR_ID = R.drawable.pad_top_bar_radio_playing_selector;
    /**
     * Bundle keys under which onSaveInstanceState stores state and onRestoreInstanceState reads it
     * back.
     */
    private static final String CURRENT_RADIO_BUTTON_SELECTOR_KEY = "CURRENT_RADIO_BUTTON_SELECTOR_KEY";
    private static final String CURRENT_PAGE_KEY = "CURRENT_PAGE_KEY";
    private static final String CURRENT_FEATURE_ID = "CURRENT_FEATURE_ID";
    private static final String PAGER_STATE_KEY = "PAGER_STATE_KEY";
    /**
     * Set true in onPause and read in onResume, so the current page's update restarts only after a
     * real pause and not on the first resume, which the delayed start in populateMenuList covers.
     */
    private volatile boolean isPaused = false;
    private DirectionalViewPager viewPager;
    private RubricPagerAdapter pagerAdapter;
    /**
     * Held from onRestoreInstanceState until onResume hands it to the adapter, then cleared so it
     * is applied once.
     */
    private Parcelable pagerAdapterState;
    /*menu from top*/
    private MultiDirectionSlidingDrawer menuDrawer;
    /*radio drawer*/
    private MultiDirectionSlidingDrawer radioDrawer;
    private View favorite;
    private View search;
    private View menuShadowCover;
    private View radioShadowCover;
    private View globalShadow;
    private FeatureViewManager featureViewManager;
    /*top bar components*/
    private View topBarMenuButton;
    private ImageView topBarRadioButton;
    /**
     * Saved with the instance state and reapplied in onResume, so the playing icon survives
     * rotation.
     */
    private int currentRadioButtonSelectorId;
    private View topBarFavoriteButton;
    private View topBarSearchButton;
    private View topBarRefresh;
    private View topBarRefreshProgress;

    private PodcastView podcast;

    private View content;
    private View contentForFragment;

    private RubricAdapter rubricAdapter;
    private ListView menuListView;

    /**
     * Index of the selected pager page; kept by onPageSelected and used to stop the previous
     * page's updates and to restore the position.
     */
    private int currentPage = 0;

    /**
     * Holds the settings dialog so showSignIn can make it the sign-in dialog's target;
     * showSettings clears it first, so it holds at most one entry from that method.
     */
    private Stack<DialogFragment> dialogStack;
    private AudioServiceManager audioManager;

    private BroadcastReceiver radioPlayReceiver;
    private AdapterView.OnItemClickListener menuItemClickListener;

    private Handler handler;
    /**
     * Margin in dp, multiplied by screen density before it is taken off the screen size for the
     * full-screen ad.
     */
    private static final int AD_MARGIN = 40;
    private WebView fullScreenAd;
    private WebView buttomAd;
    private ImageView closeFullScreenAd;
    private ImageView closeButtomAd;
    private ImageView backgroundImage;
    /**
     * A single editor shared by all ad code; each group of puts here is followed by commit so the
     * next read sees it.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedPreferences;
    private RelativeLayout buttomAdContainer;

    /**
     * Message codes for the handler; the bridges and console callbacks post them, and the handler
     * acts on them on the main thread.
     */
    private final int STATUS_HIDE_FULL_SCREEN = 0;
    private final int STATUS_HIDE_BUTTOM = 1;
    private final int STATUS_SHOW_FULL_SCREEN = 2;
    private final int STATUS_SHOW_BUTTOM = 3;

    /**
     * Number of retries made with the other ad type; it is only ever incremented, so at most one
     * retry happens for the life of this activity.
     */
    private int countErrorOpen = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The analytics session starts before anything else and ends in onDestroy.
        BfmApplication.Analytics.startSession();
        super.onCreate(savedInstanceState);

        dialogStack = new Stack<DialogFragment>();

        setContentView(R.layout.pad_activity_main);
        audioManager = AudioServiceManager.getInstance();

        // findViews must run before initViews, which sets listeners and adapters on the views it
        // fills in.
        findViews();
        initViews(savedInstanceState);

        // Default icon; onRestoreInstanceState may later replace it with the saved one, and
        // onResume applies it.
        currentRadioButtonSelectorId = RADIO_BUTTON_SELECTOR_ID;
        // The filter below passes only the two radio actions; either one updates the icon at once,
        // and onResume reapplies the stored id.
        radioPlayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("ACTION_RADIO_PLAY_START".equals(action)) {
                    currentRadioButtonSelectorId = RADIO_PLAYING_BUTTON_SELECTOR_ID;
                } else if ("ACTION_RADIO_PLAY_FINISH".equals(action)) {
                    currentRadioButtonSelectorId = RADIO_BUTTON_SELECTOR_ID;
                }
                topBarRadioButton.setImageResource(currentRadioButtonSelectorId);
            }
        };
        IntentFilter radioFilter = new IntentFilter();
        radioFilter.addAction("ACTION_RADIO_PLAY_FINISH");
        radioFilter.addAction("ACTION_RADIO_PLAY_START");

        // Unregistered in onDestroy.
        registerReceiver(radioPlayReceiver, radioFilter);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        // Created on the main thread without a Looper argument, so messages posted from the
        // JavaScript bridge threads are handled on the main thread, where the views can be
        // touched.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // If the stored type is full-screen and no retry was made, showAdAgain keeps
                    // full-screen and reloads it once. Otherwise the slot is hidden and, with no
                    // retry made yet, the type flips to the bottom ad. Hiding comes before
                    // showAdAgain because hiding clears SHOW_AD and showAdAgain sets it back.
                    case STATUS_HIDE_FULL_SCREEN:
                        if(sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && countErrorOpen==0) {
                            countErrorOpen++;
                            showAdAgain("AD_IS_BUTTON", "AD_IS_FULL_SCREEN");
                        } else {
                            hideFullScreenAd();
                            if(countErrorOpen < 1) {
                                countErrorOpen++;
                                showAdAgain("AD_IS_FULL_SCREEN", "AD_IS_BUTTON");
                            }
                        }
                        break;
                    // Mirror of the case above for the bottom slot: with full-screen stored and no
                    // retry, it stores the bottom type and reloads without hiding; otherwise it
                    // hides the bottom bar and, if no retry has been made, flips to full-screen.
                    case STATUS_HIDE_BUTTOM:
                        if(sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && countErrorOpen==0) {
                            countErrorOpen++;
                            showAdAgain("AD_IS_FULL_SCREEN", "AD_IS_BUTTON");
                        } else {
                            hideButtomAd();
                            if (countErrorOpen < 1) {
                                countErrorOpen++;
                                showAdAgain("AD_IS_BUTTON", "AD_IS_FULL_SCREEN");
                            }
                        }
                        break;
                    // The ad web view, its backdrop image and its close button are always shown
                    // and hidden together.
                    case STATUS_SHOW_FULL_SCREEN:
                        fullScreenAd.setVisibility(View.VISIBLE);
                        backgroundImage.setVisibility(View.VISIBLE);
                        closeFullScreenAd.setVisibility(View.VISIBLE);
                        break;
                    case STATUS_SHOW_BUTTOM:
                        buttomAdContainer.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Called from onResume when SHOW_AD is set and from showAdAgain; each call configures both web
     * views again, installs new clients and bridges, picks one slot type, stores it and loads a
     * fresh ad URL into that slot only.
     */
    private void showAd() {
        fullScreenAd.setHorizontalScrollBarEnabled(false);
        fullScreenAd.setHorizontalScrollbarOverlay(false);
        fullScreenAd.setVerticalScrollBarEnabled(false);
        fullScreenAd.setVerticalScrollbarOverlay(false);
        // JavaScript must be on for the height probe and the HtmlViewer bridge calls below.
        fullScreenAd.getSettings().setJavaScriptEnabled(true);
        fullScreenAd.getSettings().setLoadWithOverviewMode(true);
        fullScreenAd.setBackgroundColor(Color.TRANSPARENT);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Screen height minus the margin in pixels minus the status bar; for example 1600 px at
        // density 2 with a 50 px status bar gives 1600 - 80 - 50 = 1470.
        int height = displaymetrics.heightPixels - (int) (AD_MARGIN * getResources().getDisplayMetrics().density) - getStatusBarHeight();
        int width = displaymetrics.widthPixels - (int) (AD_MARGIN * getResources().getDisplayMetrics().density);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullScreenAd.getLayoutParams();

        int size;
        // The ad view is made square: its side is the reduced height in landscape and the reduced
        // width in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = height;
            params.height = height;
            size = height;
        } else {
            params.width = width;
            params.height = width;
            size = width;
        }

        fullScreenAd.setPadding(0, 0, 0, 0);
        // Initial scale in percent is size / 700 * 100 rounded up; a side of 1470 px gives
        // ceil(210.0) = 210.
        fullScreenAd.setInitialScale((int) Math.ceil(size / 700.0 * 100));
        fullScreenAd.setLayoutParams(params);

        fullScreenAd.getSettings().setSupportMultipleWindows(true);
        // The name HtmlViewer must match the window.HtmlViewer calls in the injected scripts.
        fullScreenAd.addJavascriptInterface(new FullScreenJavaScriptInterface(this), "HtmlViewer");

        fullScreenAd.setWebViewClient(new WebViewClient() {
            // Counts finished page loads; only the first one starts the height probe, and links
            // are acted on only after it.
            int countRedirect = 0;

            @Override
            public void onPageFinished(WebView view, String url) {
                if(countRedirect < 1) {
                    // Reads the first image's clientHeight in the page and passes it to the
                    // bridge's showHTML.
                    view.loadUrl("javascript: window.HtmlViewer.showHTML(document.getElementsByTagName('img')[0].clientHeight);");
                }

                countRedirect++;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error hides the full-screen slot and clears SHOW_AD, with no retry.
                hideFullScreenAd();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(countRedirect > 0) {
                    hideFullScreenAd();

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));

                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);

                    if(infos != null && infos.size() != 0) {
                        startActivity(i);
                    } else {
                        Toast t = Toast.makeText(PadMainActivity.this.getContext(), R.string.open_ad, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP, 0, 60);
                        t.show();
                    }
                }

                return true;
            }
        });

        fullScreenAd.setWebChromeClient(new WebChromeClient() {
            // Multiple windows are enabled above, so a page that opens a window lands here: the ad
            // is hidden and a new WebView, not added to any layout here, is handed back through
            // the transport; sendToTarget completes the request.
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                hideFullScreenAd();

                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                if(message.contains("\'verifyHTML\'")) {
                    handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
                } else if(message.contains("clientHeight")){
                    fullScreenAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(document.getElementsByTagName('html')[0].innerHTML);");
                }
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        // Consumes only move events so the ad cannot be scrolled, while taps pass through and
        // still reach links.
        fullScreenAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        buttomAd.setHorizontalScrollBarEnabled(false);
        buttomAd.setHorizontalScrollbarOverlay(false);
        buttomAd.setVerticalScrollBarEnabled(false);
        buttomAd.setVerticalScrollbarOverlay(false);
        buttomAd.getSettings().setJavaScriptEnabled(true);
        buttomAd.getSettings().setLoadWithOverviewMode(true);
        // The bottom ad sits on black, unlike the transparent full-screen ad.
        buttomAd.setBackgroundColor(Color.BLACK);

        // Bar height in pixels from resources; it sets the height-based scale, for example 135 px
        // gives ceil(150.0) = 150 percent.
        float buttomHeight = getResources().getDimension(R.dimen.pad_bottom_bar_height);

        int scaleOnHeigth = (int) Math.ceil(buttomHeight / 90.0 * 100);
        // Uses the width reduced by the margin above; 1200 px gives ceil(123.7) = 124 percent.
        int scaleOnWidth = (int) Math.ceil(width / 970.0 * 100);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the width scale wins when width times the height ratio exceeds 970;
            // with a 135 px bar and 1200 px width that is 1200 * 1.5 = 1800, so 124 percent is
            // used. Portrait always uses the height scale.
            if((width * (buttomHeight / 90.0)) > 970) {
                buttomAd.setInitialScale(scaleOnWidth);
            } else {
                buttomAd.setInitialScale(scaleOnHeigth);
            }
        }  else {
            buttomAd.setInitialScale(scaleOnHeigth);
        }

        buttomAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        buttomAd.setPadding(0, 0, 0, 0);

        buttomAd.getSettings().setSupportMultipleWindows(true);
        // Same bridge name as the full-screen view; each web view has its own bridge object
        // posting its own slot's codes.
        buttomAd.addJavascriptInterface(new ButtomJavaScriptInterface(this), "HtmlViewer");

        buttomAd.setWebViewClient(new WebViewClient() {
            int countRedirect = 0;

            @Override
            public void onPageFinished(WebView view, String url) {
                if(countRedirect < 1) {
                    view.loadUrl("javascript: window.HtmlViewer.showHTML(document.getElementsByTagName('img')[0].clientHeight);");
                }

                countRedirect++;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A load error hides the bottom bar directly and, unlike hideButtomAd, leaves
                // SHOW_AD as it is.
                buttomAdContainer.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(countRedirect > 0) {
                    // After the first finished load a navigation is a tap: the bar is hidden and
                    // the URL is handed to an external app if one resolves, else a toast is shown.
                    buttomAdContainer.setVisibility(View.GONE);

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));

                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);

                    if(infos != null && infos.size() != 0) {
                        startActivity(i);
                    } else {
                        Toast t = Toast.makeText(PadMainActivity.this.getContext(), R.string.open_ad, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP, 0, 60);
                        t.show();
                    }
                }

                return true;
            }
        });

        buttomAd.setWebChromeClient(new WebChromeClient() {
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                hideButtomAd();

                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                if(message.contains("\'verifyHTML\'")) {
                    handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
                } else if(message.contains("clientHeight")){
                    buttomAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(document.getElementsByTagName('html')[0].innerHTML);");
                }
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        // A fresh random value between 0 and 999,999,999 is appended as the rnd parameter on each
        // load.
        String randomNumber = String.valueOf(new Random().nextInt(1000000000));
        String sid;

        // The site id depends on the application package name, so two builds with different
        // package names request from different ids.
        if(BfmApplication.getInstance().getPackageName().equals("ru.vellevan.bfm")) {
            sid = "YOUR_ADRIVER_SID";
        } else {
            sid = "YOUR_ADRIVER_ALT_SID";
        }

        // && binds tighter than ||, so the bottom ad is chosen when AD_IS_BUTTON is set, or when
        // neither flag is set and a coin flip falls under 0.5; otherwise full-screen. Because the
        // choice is stored, later loads keep the same type until the retry path flips it.
        if(sharedPreferences.getBoolean("AD_IS_BUTTON", false) || !sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && Math.random() < 0.5) {
            editor.putBoolean("AD_IS_BUTTON", true);
            editor.putBoolean("AD_IS_FULL_SCREEN", false);
            buttomAd.loadUrl("http://ad.adriver.ru/cgi-bin/erle.cgi?sid=" + sid + "&bn=965&target=top&bt=41&pz=0&rnd=" + randomNumber + "&w=100&h=100&tail256=unknown");
        } else {
            editor.putBoolean("AD_IS_BUTTON", false);
            editor.putBoolean("AD_IS_FULL_SCREEN", true);
            fullScreenAd.loadUrl("http://ad.adriver.ru/cgi-bin/erle.cgi?sid=" + sid + "&bn=964&target=top&rnd=" + randomNumber + "&w=100&h=100&bt=2&pz=0");
        }

        // commit writes synchronously, so the stored type is in place before any handler message
        // reads AD_IS_FULL_SCREEN.
        editor.commit();

        // Any touch on the backdrop dismisses the full-screen ad and is consumed, so it does not
        // reach the content below.
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideFullScreenAd();
                return true;
            }
        });

        closeButtomAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideButtomAd();
            }
        });

        closeFullScreenAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFullScreenAd();
            }
        });
    }

    /**
     * Looks up the system status_bar_height dimension; getIdentifier returns 0 when it does not
     * exist, and the height is then 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Commits the new type and SHOW_AD before calling showAd, which reads those flags at once to
     * choose the slot.
     */
    private void showAdAgain(String typeDisable, String typeEnable) {
        editor.putBoolean(typeDisable, false);
        editor.putBoolean(typeEnable, true);
        editor.putBoolean("SHOW_AD", true);
        editor.commit();
        showAd();
    }

    /**
     * Both hide methods also clear SHOW_AD, so the next onResume hides both slots instead of
     * loading; in this class only showAdAgain sets it true again.
     */
    private void hideButtomAd() {
        buttomAdContainer.setVisibility(View.GONE);
        notShowAd();
    }

    private void hideFullScreenAd() {
        fullScreenAd.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        closeFullScreenAd.setVisibility(View.GONE);
        notShowAd();
    }

    private void notShowAd() {
        editor.putBoolean("SHOW_AD", false);
        editor.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        audioManager.onSaveInstanceState(outState);
        outState.putInt(CURRENT_RADIO_BUTTON_SELECTOR_KEY, currentRadioButtonSelectorId);
        outState.putInt(CURRENT_PAGE_KEY, currentPage);

        outState.putInt(CURRENT_FEATURE_ID, featureViewManager.getFeatureId());

        outState.putParcelable(PAGER_STATE_KEY, pagerAdapter.saveState());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the feature manager and adapter already exist. The open feature
        // is reopened at once, while the pager state waits for onResume. A missing page key reads
        // as 0.
        audioManager.onRestoreInstanceState(savedInstanceState);
        currentRadioButtonSelectorId = savedInstanceState.getInt(CURRENT_RADIO_BUTTON_SELECTOR_KEY, RADIO_BUTTON_SELECTOR_ID);
        currentPage = savedInstanceState.getInt(CURRENT_PAGE_KEY);

        /*restore open feature from saved state*/
        int featureId = savedInstanceState.getInt(CURRENT_FEATURE_ID, FeatureView.FEATURE_ID_NONE);
        if (featureId != FeatureView.FEATURE_ID_NONE) {
            featureViewManager.openFeature(featureId);
        }
        pagerAdapterState = savedInstanceState.getParcelable(PAGER_STATE_KEY);

        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isShowAd() {
        return sharedPreferences.getBoolean("SHOW_AD", false);
    }

    @Override
    protected void onDestroy() {
        if (dialogStack != null) {
            dialogStack.clear();
            dialogStack = null;
        }
        // finish() makes the same detach and nulls audioManager, so this block is skipped after
        // it.
        if (audioManager != null) {
            /*detach podcast controls from audio manager*/
            podcast.setAudioManager(null);
            audioManager.setPodcastView(null);
            audioManager = null;
        }

        if (radioPlayReceiver != null) {
            unregisterReceiver(radioPlayReceiver);
        }

        BfmApplication.Analytics.endSession();
        super.onDestroy();
    }

    /**
     * Must run after setContentView; every field here is read by initViews and the ad code.
     */
    private void findViews() {
        content = findViewById(R.id.pad_main_content);
        contentForFragment = findViewById(R.id.pad_content_for_fragment);

        viewPager = (DirectionalViewPager) findViewById(R.id.pad_rubric_pager);
        search = findViewById(R.id.tab_main_under_content_search);
        favorite = findViewById(R.id.pad_main_under_content_favorite);

        topBarMenuButton = findViewById(R.id.top_bar_menu);

        topBarRadioButton = (ImageView) findViewById(R.id.top_bar_radio);

        topBarFavoriteButton = findViewById(R.id.top_bar_favorite);
        topBarSearchButton = findViewById(R.id.top_bar_search);
        topBarRefresh = findViewById(R.id.top_bar_refresh);
        topBarRefreshProgress = findViewById(R.id.top_bar_refresh_progress);

        menuDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.pad_top_menu);
        radioDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.pad_top_radio);
        menuShadowCover = findViewById(R.id.pad_top_bar_menu_shadow_cover);
        radioShadowCover = findViewById(R.id.pad_top_bar_radio_shadow_cover);

        menuListView = (ListView) findViewById(R.id.menuListView);
        globalShadow = findViewById(R.id.pad_main_shadow);

        podcast = (PodcastView) findViewById(R.id.podcast_controlls);

        buttomAd = (WebView) this.findViewById(R.id.pad_buttom_ad);
        buttomAdContainer = (RelativeLayout) this.findViewById(R.id.pad_bottom_bar);
        closeButtomAd = (ImageView) this.findViewById(R.id.pad_close_buttom_ad);
        fullScreenAd = (WebView) this.findViewById(R.id.pub_full_screen_ad);
        backgroundImage = (ImageView) this.findViewById(R.id.pub_background_ad);
        closeFullScreenAd = (ImageView) this.findViewById(R.id.pub_close_full_screen_ad);
    }

    /**
     * Initializing necessary controlls for application.
     *
     * @param savedInstanceState state of activity.
     */
    private void initViews(Bundle savedInstanceState) {
        // Binds the podcast view and the audio manager to each other; onResume repeats this
        // binding.
        audioManager.setPodcastView(podcast);
        podcast.setAudioManager(audioManager);

        /*assign listeners*/
        topBarMenuButton.setOnClickListener(this);

        topBarRadioButton.setOnClickListener(this);

        topBarFavoriteButton.setOnClickListener(this);
        topBarSearchButton.setOnClickListener(this);
        topBarRefresh.setOnClickListener(this);

        globalShadow.setOnClickListener(this);

        menuDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                menuShadowCover.setVisibility(View.VISIBLE);
            }
        });

        /*initialize radio drawer listeners*/
        radioDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                RadioFragment r = new RadioFragment();
                r.setIRadioServiceListener(audioManager);
                ft.replace(R.id.contentRadio, r).commit();

                radioShadowCover.setVisibility(View.VISIBLE);
            }
        });

        radioDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // A fragment commit after the activity state has been saved throws
                // IllegalStateException; it is logged, and the fragment is left in place.
                try {
                    Fragment radio = getSupportFragmentManager().findFragmentById(R.id.contentRadio);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.remove(radio).commit();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Unable to remove radio fragment.", e);
                }
            }
        });

        // Pages scroll vertically, and one page on each side of the current one is kept alive,
        // which is why refresh callbacks can come from pages that are not shown.
        viewPager.setOrientation(DirectionalViewPager.VERTICAL);
        viewPager.setOffscreenPageLimit(1);

        // Features are built before the menu, whose click listener closes the menu feature through
        // featureViewManager.
        initFeatures(savedInstanceState);

        populateMenuList();
    }

    /**
     * Creates and initialize features and sub features in application.
     *
     * @param savedInstanceState state of activity.
     */
    private void initFeatures(Bundle savedInstanceState) {
        featureViewManager = new FeatureViewManager(globalShadow, content, this);

        featureViewManager.addFeature(new DropView(FeatureView.FEATURE_ID_MENU, menuDrawer, menuShadowCover));
        featureViewManager.addFeature(new DropView(FeatureView.FEATURE_ID_RADIO, radioDrawer, radioShadowCover));

        featureViewManager.addFeature(new SideFavoriteView(favorite, getSupportFragmentManager(), savedInstanceState));
        featureViewManager.addFeature(new SideSearchView(search, this, savedInstanceState));
    }

    /**
     * Refresh callbacks from off-screen pages fail this check, so only the visible page moves the
     * top bar indicator.
     */
    private boolean isCurrentPosition(int p) {
        return MainHelper.getCurrentPositionOfDirectionalViewPager(viewPager) == p;
    }

    @Override
    protected void onResume() {
        audioManager.setPodcastView(podcast);
        podcast.setAudioManager(audioManager);

        topBarRadioButton.setImageResource(currentRadioButtonSelectorId);

        if (pagerAdapterState != null) {
            try {
                pagerAdapter.restoreState(pagerAdapterState, Bundle.class.getClassLoader());
            } catch (Exception e) {
                e.printStackTrace();
            }
            pagerAdapterState = null;
        }
        viewPager.setCurrentItem(currentPage);

        if(isPaused) {
            startRegularUpdate(currentPage);
        }
        isPaused = false;

        // With SHOW_AD unset, both slots are hidden, which also commits SHOW_AD as false.
        if(isShowAd()) {
            showAd();
        } else {
            hideFullScreenAd();
            hideButtomAd();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the podcast bar and stops the current page's regular update; isPaused tells
        // onResume to restart it.
        if (podcast != null) {
            podcast.closePodacast(false, false);
        }
        isPaused = true;
        stopRegularUpdate(currentPage);

        super.onPause();
    }

    @Override
    public void finish() {
        // Detaches the podcast here already, before onDestroy, and nulls the manager so onDestroy
        // skips the detach.
        if (audioManager != null) {
            /*detach podcast controls from audio manager*/
            podcast.setAudioManager(null);
            audioManager.setPodcastView(null);
            audioManager = null;
        }

        super.finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.top_bar_menu:
                featureViewManager.toggleFeature(FeatureView.FEATURE_ID_MENU);
                break;
            case R.id.top_bar_favorite:
                featureViewManager.toggleFeature(FeatureView.FEATURE_ID_FAVORITE);
                break;
            case R.id.top_bar_search:
                featureViewManager.toggleFeature(FeatureView.FEATURE_ID_SEARCH);
                break;
            case R.id.top_bar_refresh:
                IDocumentsUpdate update = pagerAdapter.getCurrentUpdatingItem(viewPager);
                if (update != null) {
                    update.updateList();
                }
                break;
            case R.id.top_bar_radio:
                featureViewManager.toggleFeature(FeatureView.FEATURE_ID_RADIO);
                break;
            case R.id.pad_main_shadow:
                featureViewManager.closeAll();
                break;
            default:
                break;
        }
    }

    /**
     * The refresh button and its progress view swap places, so exactly one of them is visible.
     */
    private void refreshStart() {
        topBarRefresh.setVisibility(View.INVISIBLE);
        topBarRefreshProgress.setVisibility(View.VISIBLE);
    }

    private void refreshFinish() {
        topBarRefreshProgress.setVisibility(View.INVISIBLE);
        topBarRefresh.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshStart(int position) {
        if (isCurrentPosition(position)) {
            refreshStart();
        }
    }

    @Override
    public void onRefreshFinished(int position) {
        if (isCurrentPosition(position)) {
            refreshFinish();
        }
    }

    /**
     * This and the navigation members below that return null or false or have empty bodies do
     * nothing on this screen; callers receive null from the getters.
     */
    @Override
    public SlidingMenu getSlidingMenu() {
        return null;
    }

    @Override
    public void performClickOnMenuPreviousPosition() {
    }

    @Override
    public void setTopBarVisible(boolean value) {
    }

    @Override
    public AbstractTopBarFragment getRootTopBar() {
        return null;
    }

    @Override
    public AbstractFragment getTopBarFragment(String tag) {
        return null;
    }

    @Override
    public void showDocument(Fragment parentFragment, int documentID, DocumentDAO.DocumentParentType documentParentType) {
    }

    @Override
    public void showCommentsByDocument(Fragment parentFragment, Document document) {
    }

    @Override
    public void notifyRadioStarted() {
    }

    @Override
    public void showDetailDocument(Fragment parentFragment, DocumentDetailListFragment documentDetailListFragment) {
    }

    @Override
    public void showSignIn(Fragment parent) {
        SignInFragment fragment = new SignInFragment();

        DialogFragment target = dialogStack.peek();
        fragment.setTargetFragment(target, 5001);
        fragment.show(getSupportFragmentManager(), "[BFM] SignInFragment");
    }

    @Override
    public void showAboutFragment(Fragment parentFragment) {
        AboutFragment fragment = new AboutFragment();
        fragment.show(getSupportFragmentManager(), "[BFM] AboutFragment");
    }

    @Override
    public void showPhotoGallery(List<PhotoGalleryItem> items, int position, boolean withCounter) {

    }

    @Override
    public PhotoGalleryTopBarFragment getPhotoGalleryTopBarFragment() {
        return null;
    }

    @Override
    public void openVideoLink(String url) {

    }

    @Override
    public void onScrollInTextView(boolean isScrolling) {
        viewPager.requestDisallowInterceptTouchEvent(isScrolling);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void showNotificationBar(String text, View.OnClickListener onClickListener) {

    }

    @Override
    public void showNotificationProgressBar() {

    }

    @Override
    public void hideNotificationProgressBar() {

    }

    @Override
    public void showDocumentListByFilterID(int filterID, DocumentDAO.DocumentParentType documentParentType) {

    }

    @Override
    public void showFocusDocumentListByFilterID(int filterId, Fragment parentFragment, String title, boolean backMode) {

    }

    @Override
    public void hideNotificationBar() {

    }

    @Override
    public void showBlogDocumentListByBlogID(Blog blog, Fragment parentFragment) {
    }

    @Override
    public void showBlogDetailDocument(Fragment parentFragment, BlogDocumentDetailListFragment documentDetailListFragment) {
    }

    @Override
    public void setFullScreen(boolean value) {

    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public DocumentedWebViewClient.PodCastCatcher getPodCastCatcher() {
        return null;
    }

    @Override
    public void showSearchResult(String text) {

    }

    @Override
    public boolean isMediaServiceBound() {
        return false;
    }

    @Override
    public void getMediaService(int clientID , FragmentNavigation.IMediaServiceGetter getCallback) {

    }

    @Override
    public void dropMediaService() {
        
    }

    private void showSettings() {
        // Clearing first keeps only the newest settings dialog as the target for sign-in.
        dialogStack.clear();
        SettingsFragment fragment = new SettingsFragment();

        fragment.show(getSupportFragmentManager(), "[BFM] SettingsFragment");
        dialogStack.push(fragment);
    }

    /**
     * Menu builder.
     */
    private void populateMenuList() {
        /**
         * Fill pages for pager adapter.
         */
        ArrayList<Rubric> pageRubrics = new ArrayList<Rubric>();

        RubricDAO rubricDAO = new RubricDAO();
        List<Rubric> rubricList = new ArrayList<Rubric>();

        // The news rubric gets id -1; onBackPressed uses that id to finish or return to it.
        Rubric main = Rubric.createRubric(R.string.menu_news, -1, this);
        rubricList.add(main);
        pageRubrics.add(main);

        Rubric focus = Rubric.createRubric(R.string.menu_actual, Rubric.FOCUS_RUBRIC_ID, this);
        rubricList.add(focus);
        pageRubrics.add(focus);

        rubricList.add(Rubric.divider());

        // Only the rubrics the helper lets through get a menu entry and a page, in the same order
        // in both lists.
        List<Rubric> list = MainHelper.filterMainRubric(rubricDAO.queryForAll());
        rubricList.addAll(list);
        pageRubrics.addAll(list);

        rubricList.add(Rubric.divider());

        Rubric blog = Rubric.createRubric(R.string.menu_blogs, Rubric.BLOGS_RUBRIC_ID, this);
        rubricList.add(blog);
        pageRubrics.add(blog);

        Rubric photo = Rubric.createRubric(R.string.menu_photos, Rubric.PHOTO_OF_THE_DAY, this);
        rubricList.add(photo);
        pageRubrics.add(photo);

        rubricList.add(Rubric.divider());

        rubricList.add(Rubric.createRubric(R.string.menu_settings, Rubric.SETTINGS, this));

        rubricList.add(Rubric.divider());

        pagerAdapter = new RubricPagerAdapter(getSupportFragmentManager(), pageRubrics, this);

        // Runs from onCreate, before any restore, so currentPage is 0 here; the restored page is
        // applied in onResume.
        viewPager.setCurrentItem(currentPage);
        viewPager.setAdapter(pagerAdapter);

        /*track first item*/ {
            // The first screen is tracked here as the news rubric.
            MainHelper.trackRubricScreen(main, this);
        }
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stops updates on the page being left, tracks the new rubric, syncs the top bar
                // indicator to the new page's refresh state and starts its regular update.
                int previousPage = currentPage;
                currentPage = position;
                if (previousPage != currentPage) {
                    stopRegularUpdate(previousPage);
                }

                MainHelper.trackRubricScreen(pagerAdapter.getRubric(position), PadMainActivity.this);

                IDocumentsUpdate update = pagerAdapter.getCurrentUpdatingItem(viewPager);
                if (update != null) {
                    if (update.isBeingRefresh()) {
                        refreshStart();
                    } else {
                        refreshFinish();
                    }

                    update.initRegularUpdate();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The first regular update starts 2 seconds later and reads currentPage when it runs, so a
        // page set by onResume in the meantime is the one started.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRegularUpdate(currentPage);
            }
        }, 2000L);

        /**
         * Fill menu elements only with elements that necessary to show.
         */
        rubricAdapter = new RubricAdapter(this, rubricList);
        menuListView.setAdapter(rubricAdapter);

        menuItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes before the choice is handled; settings opens a dialog and any
                // other rubric moves the pager.
                featureViewManager.closeFeature(FeatureView.FEATURE_ID_MENU);

                Rubric selectedMenu = (Rubric) parent.getAdapter().getItem(position);
                switch (selectedMenu.id) {
                    case Rubric.SETTINGS:
                        showSettings();
                        break;
                    default:
                        moveToPageWith(selectedMenu);
                        break;
                }
            }
        };
        menuListView.setOnItemClickListener(menuItemClickListener);
    }

    /**
     * A page without an updating item is skipped.
     */
    private void startRegularUpdate(int page) {
        IDocumentsUpdate item = pagerAdapter.getUpdatingItem(page);
        if (item != null) {
            item.initRegularUpdate();
        }
    }

    private void stopRegularUpdate(int page) {
        IDocumentsUpdate item = pagerAdapter.getUpdatingItem(page);
        if (item != null) {
            item.stopRegularUpdate();
        }
    }

    private void moveToPageWith(Rubric r) {
        // A rubric with no page gives a null position and the pager stays where it is.
        Integer position = pagerAdapter.getItemPositionByRubric(r);
        if (position != null) {
            viewPager.setCurrentItem(position);
        }
    }

    private void moveToPageWith(int rubricId) {
        Integer position = pagerAdapter.getItemPositionByRubric(rubricId);
        if (position != null) {
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public void onBackPressed() {
        if(fullScreenAd.getVisibility() == View.VISIBLE) {
            hideFullScreenAd();
        } else if (featureViewManager.isSomeOpened()) {
            featureViewManager.closeAll();
        } else {
            IDocumentsUpdate update = pagerAdapter.getCurrentUpdatingItem(viewPager);
            // A page not instantiated yet counts as another rubric's: back moves to the news.
            int rId = update != null ? update.getRubricId() : 0;
            switch (rId) {
                // -1 is the id given to the news rubric in populateMenuList.
                case -1:
                    super.onBackPressed();
                    break;
                default:
                    moveToPageWith(-1);

                    break;
            }
        }
    }

    /**
     * Bridge for the full-screen web view; its methods are called from the script thread and only
     * post handler messages or run on the UI thread.
     */
    class FullScreenJavaScriptInterface {
        private Context ctx;

        FullScreenJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // The reported clientHeight is parsed as an int; exactly 100 posts a hide, any other
            // height requests the page's HTML wrapped in html tags.
            if(Integer.parseInt(html) == 100) {
                handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
            } else {
                // The bridge runs on the script thread; the web view takes calls on the main thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fullScreenAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(\'<html>\'+document.getElementsByTagName('html')[0].innerHTML+\'</html>\');");
                    }
                });
            }
        }

        @JavascriptInterface
        public void verifyHTML(String html) {
            // More than 28 characters counts as content; with the 13 characters of the added html
            // tags, the inner HTML must exceed 15 characters. On the console path the HTML arrives
            // unwrapped and the same limit applies to it directly.
            if(html.length() > 28) {
                handler.sendEmptyMessage(STATUS_SHOW_FULL_SCREEN);
            } else {
                handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
            }
        }
    }

    /**
     * Bridge for the bottom web view, the same as the full-screen one but posting the bottom
     * slot's codes.
     */
    class ButtomJavaScriptInterface {
        private Context ctx;

        ButtomJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void showHTML(String html) {
            // A height of exactly 100 posts a hide for the bottom slot; any other height asks for
            // the wrapped HTML.
            if(Integer.parseInt(html) == 100) {
                handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
            } else {
                // The bridge runs on the script thread; the web view takes calls on the main thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        buttomAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(\'<html>\'+document.getElementsByTagName('html')[0].innerHTML+\'</html>\');");
                    }
                });
            }
        }

        @JavascriptInterface
        public void verifyHTML(String html) {
            // The same 28-character limit as the full-screen bridge decides between showing the
            // bottom bar and hiding it.
            if(html.length() > 28) {
                handler.sendEmptyMessage(STATUS_SHOW_BUTTOM);
            } else {
                handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
            }
        }
    }
}
