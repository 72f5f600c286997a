/*
 * Runs the main screen: a sliding menu of rubrics whose clicks replace the list in the main frame,
 * navigation calls from fragments that stack detail, comment, search and settings screens with
 * back-stack entries, and a podcast bar tied to a bound media service. The service is shared by a
 * radio client and a podcast client; getMediaService reuses or binds it, and onPause unbinds it.
 * Two web-view ad slots, full-screen and bottom, are loaded by showAd, checked through a script
 * bridge, and shown or hidden by a main-thread handler, with preferences remembering which slot to
 * use.
 */
package ru.vellevan.bfm.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.interfaces.ILiveCircleInsideActivity;
import ru.vellevan.bfm.adapter.RubricAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.RubricDAO;
import ru.vellevan.bfm.fragment.AboutFragment;
import ru.vellevan.bfm.fragment.AbstractFragment;
import ru.vellevan.bfm.fragment.BlogDocumentDetailListFragment;
import ru.vellevan.bfm.fragment.BlogFragment;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.fragment.base.BaseFragment;
import ru.vellevan.bfm.fragment.base.CommentListFragment;
import ru.vellevan.bfm.fragment.base.SearchFragment;
import ru.vellevan.bfm.fragment.base.SettingsFragment;
import ru.vellevan.bfm.fragment.base.SignInFragment;
import ru.vellevan.bfm.fragment.details.DetailFragment;
import ru.vellevan.bfm.fragment.details.DocumentDetailFragment;
import ru.vellevan.bfm.fragment.documents.AbstractDocumentsFragment;
import ru.vellevan.bfm.fragment.documents.BlogListFragment;
import ru.vellevan.bfm.fragment.documents.DocumentListFragment;
import ru.vellevan.bfm.fragment.documents.FavoritesListFragment;
import ru.vellevan.bfm.fragment.documents.FocusListFragment;
import ru.vellevan.bfm.fragment.documents.PhotoDayFragment;
import ru.vellevan.bfm.fragment.interfaces.IBackFragment;
import ru.vellevan.bfm.fragment.topbar.AbstractTopBarFragment;
import ru.vellevan.bfm.fragment.topbar.PhotoGalleryTopBarFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.service.MediaPlayerService;
import ru.vellevan.bfm.util.AudioServiceManager;
import ru.vellevan.bfm.util.DisconnectNotifier;
import ru.vellevan.bfm.util.KeyboardHelper;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.StatefulMediaPlayer;
import ru.vellevan.bfm.view.DocumentedWebViewClient;
import ru.vellevan.bfm.view.PodcastView;

/**
 * The lint warning is suppressed for the anonymous Handler created in onCreate, which holds a
 * reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends FBSessionActivity implements FragmentNavigation, ILiveCircleInsideActivity {

    private static final String TAG = "[BFM] MainActivity";

    public static final String PHOTO_GALLERY = "photoGallery";
    /**
     * Back-stack entry name given to document detail transactions.
     */
    public static final String DETAIL_DOCUMENT = "detailDocument";
    /**
     * Back-stack entry name given to blog list transactions.
     */
    public static final String BLOG_FRAGMENT = "blogFragment";

    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to bring a running
     * podcast back after recreation.
     */
    public static final String MEDIA_SERVICE_LAUNCHED_FLAG_KEY = "MEDIA_SERVICE_LAUNCHED_FLAG_KEY";
    public static final String MEDIA_SERVICE_CLIENT_ID_KEY = "MEDIA_SERVICE_CLIENT_ID_KEY";

    /**
     * Bundle key that keeps isMainDocumentFragmentAttached across recreation.
     */
    public static final String MAIN_ATTACHED_FLAG_KEY = "MAIN_ATTACHED_FLAG_KEY";

    /**
     * Index of the news entry in the list built by populateMenuList: search 0, favorites 1,
     * divider 2, news 3.
     */
    private static final int MENU_ITEM_NEWS_POSITION = 3;

    /**
     * Ad inset in density-independent pixels; showAd multiplies it by screen density, so at
     * density 3.0 it trims 60 px.
     */
    private static final int AD_MARGIN = 20;
    private ImageView closeFullScreenAd;
    private ImageView closeButtomAd;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    /**
     * Retry counter shared by both ad slots; every retry path checks it is below 1 before
     * incrementing, so at most one reload through showAdAgain happens per activity instance.
     */
    private int countErrorOpen = 0;

    private RubricAdapter rubricAdapter;

    private SlidingMenu menu;
    private ListView menuListView;
    private AdapterView.OnItemClickListener menuItemClickListener;
    private Fragment mainFragment;

    /**
     * Last two menu positions clicked; both start on the news entry, and
     * performClickOnMenuPreviousPosition replays the older one.
     */
    private int previouslyRubricPosition = MENU_ITEM_NEWS_POSITION;
    private int currentRubricPosition = MENU_ITEM_NEWS_POSITION;

    /**
     * True while the main frame holds the list set by initMainFrame or setFrameFragmentMain;
     * setFrameFragment clears it.
     */
    private boolean isMainDocumentFragmentAttached = true;

    // media service/player components
    private AudioServiceManager audioManager;
    /**
     * Podcast control bar, hidden at start and linked both ways with audioManager; finish and
     * onDestroy undo those links.
     */
    private PodcastView podcast;
    /**
     * The same intent starts, binds and stops MediaPlayerService.
     */
    private Intent mediaServiceIntent = null;

    /**
     * Built by initMediaConnection before each bind; dropMediaService sets it to null.
     */
    private ServiceConnection mConnection;
    /**
     * True from onServiceConnected until an unbind or a lost connection.
     */
    private boolean bound;
    /**
     * Set on connect, cleared on unbind, drop or destroy; null means the next getMediaService
     * binds anew.
     */
    private MediaPlayerService mService;

    /**
     * True when onCreate got no saved state; populateMenuList then builds a fresh news list
     * instead of reusing the restored fragment.
     */
    boolean notRotatedFlag = true;

    private PhotoGalleryTopBarFragment photoGalleryTopBarFragment;

    private AbstractTopBarFragment topBar;

    private WebView buttomAd;
    private RelativeLayout buttomAdContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The analytics session opened here is ended in onDestroy.
        BfmApplication.Analytics.startSession();
        super.onCreate(savedInstanceState);
        audioManager = AudioServiceManager.getInstance();
        mediaServiceIntent = new Intent(this, MediaPlayerService.class);
        bound = false;
        // Both the content and the behind-menu layouts must be set before initMenu, which looks up
        // the list inside the sliding menu.
        setContentView(R.layout.base);
        setBehindContentView(R.layout.slide_menu);
        notRotatedFlag = savedInstanceState == null;
        initMenu();

        // Favorites changes arrive as local broadcasts and update the count shown in the menu; the
        // receiver is unregistered in onDestroy.
        IntentFilter mFilter = new IntentFilter("ru.bfm.favorites_broadcast");
        LocalBroadcastManager.getInstance(this).registerReceiver(rubricReceiver, mFilter);

        // The menu opens over the content at launch.
        menu.showMenu();

        podcast = (PodcastView) findViewById(R.id.podcast_controlls);
        buttomAd = (WebView) findViewById(R.id.buttom_ad);
        buttomAdContainer = (RelativeLayout) findViewById(R.id.buttom_ad_container);
        closeButtomAd = (ImageView) findViewById(R.id.close_buttom_ad);
        fullScreenAd = (WebView) findViewById(R.id.full_screen_ad);
        backgroundImage = (ImageView) findViewById(R.id.background_ad);
        closeFullScreenAd = (ImageView) findViewById(R.id.close_full_screen_ad);
        // Ad state lives in default shared preferences, so the chosen slot and SHOW_AD survive
        // restarts.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        editor = sharedPreferences.edit();
        // The podcast bar stays hidden until playback starts; audio manager and view each hold the
        // other.
        podcast.setVisibility(View.GONE);
        audioManager.setPodcastView(podcast);
        podcast.setAudioManager(audioManager);

        // Created on the main thread, so its messages run there; the script bridges post to it
        // from the bridge thread because views may only be touched on the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Full-screen ad failed or came back empty. With the full-screen flag set and
                    // no retry yet, showAdAgain keeps full-screen on and reloads without hiding.
                    // Otherwise the slot hides, and a retry that switches to the bottom slot runs
                    // only when the flag was off and the counter is still 0.
                    case STATUS_HIDE_FULL_SCREEN:
                        if (sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && countErrorOpen == 0) {
                            countErrorOpen++;
                            showAdAgain("AD_IS_BUTTON", "AD_IS_FULL_SCREEN");
                        } else {
                            hideFullScreenAd();
                            if (countErrorOpen < 1) {
                                countErrorOpen++;
                                showAdAgain("AD_IS_FULL_SCREEN", "AD_IS_BUTTON");
                            }
                        }
                        break;
                    // Mirror case for the bottom slot: with the full-screen flag set and no retry
                    // yet, showAdAgain turns the bottom flag on and reloads; otherwise the bottom
                    // ad hides and, with the counter at 0, reloads as full-screen.
                    case STATUS_HIDE_BUTTOM:
                        if (sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && countErrorOpen == 0) {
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
                    // The markup check passed: reveal the ad, its backdrop and its close button
                    // together.
                    case STATUS_SHOW_FULL_SCREEN:
                        fullScreenAd.setVisibility(View.VISIBLE);
                        backgroundImage.setVisibility(View.VISIBLE);
                        closeFullScreenAd.setVisibility(View.VISIBLE);
                        break;
                    // The bottom slot is shown and hidden through its container.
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
     * Script bridge registered as HtmlViewer on the full-screen web view; the page-finished hook
     * calls showHTML, which may ask the page to call verifyHTML, and both answer only by posting
     * handler messages or scheduling a script.
     */
    class FullScreenJavaScriptInterface {

        private Context ctx;

        FullScreenJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Receives the first image's clientHeight as text. A height of exactly 100 hides the ad;
         * any other value makes the page send its whole markup back to verifyHTML.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            if (Integer.parseInt(html) == 100) {
                handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
            } else {
                // The bridge runs on the script thread; the web view takes calls on the main thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fullScreenAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(document.getElementsByTagName('html')[0].innerHTML);");
                    }
                });
            }
        }

        /**
         * Receives the page markup: more than 28 characters shows the ad, 28 or fewer hides it, so
         * a 20-character body hides it.
         */
        @JavascriptInterface
        public void verifyHTML(String html) {
            if (html.length() > 28) {
                handler.sendEmptyMessage(STATUS_SHOW_FULL_SCREEN);
            } else {
                handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
            }
        }
    }

    /**
     * Same bridge for the bottom web view, also named HtmlViewer there, driving the bottom show
     * and hide messages.
     */
    class ButtomJavaScriptInterface {

        private Context ctx;

        ButtomJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Height 100 hides the bottom ad; any other height triggers the markup check.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            if (Integer.parseInt(html) == 100) {
                handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
            } else {
                // The bridge runs on the script thread; the web view takes calls on the main thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the full-screen check, this wraps the inner markup in html tags,
                        // adding 13 characters before the 28-character test.
                        buttomAd.loadUrl("javascript: window.HtmlViewer.verifyHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    }
                });
            }
        }

        /**
         * Same 28-character rule; with the 13 wrapper characters, 16 characters of inner markup
         * already pass, since 13 + 16 = 29.
         */
        @JavascriptInterface
        public void verifyHTML(String html) {
            if (html.length() > 28) {
                handler.sendEmptyMessage(STATUS_SHOW_BUTTOM);
            } else {
                handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
            }
        }
    }

    /**
     * SHOW_AD is set by showAdAgain and cleared whenever an ad is hidden; onResume loads ads only
     * while it is true.
     */
    private boolean isShowAd() {
        return sharedPreferences.getBoolean("SHOW_AD", false);
    }

    /**
     * Configures both ad web views, then loads one of them and records which one in preferences.
     * Each call installs new clients, a new bridge and a counter starting at 0 on both views.
     */
    private void showAd() {
        fullScreenAd.setHorizontalScrollBarEnabled(false);
        fullScreenAd.setHorizontalScrollbarOverlay(false);
        fullScreenAd.setVerticalScrollBarEnabled(false);
        fullScreenAd.setVerticalScrollbarOverlay(false);

        fullScreenAd.getSettings().setJavaScriptEnabled(true);
        fullScreenAd.setBackgroundColor(Color.TRANSPARENT);

        // Screen size in pixels; the slot becomes a square sized from the usable side chosen by
        // orientation.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);

        // Height loses the margin and the status bar, width only the margin. At 1080 x 1920 px,
        // density 3.0 and a 72 px status bar: width 1080 - 60 = 1020; in landscape, height 1080 -
        // 60 - 72 = 948.
        int height = displaymetrics.heightPixels - (int) (AD_MARGIN * getResources().getDisplayMetrics().density)-getStatusBarHeight();
        int width = displaymetrics.widthPixels - (int) (AD_MARGIN * getResources().getDisplayMetrics().density);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullScreenAd.getLayoutParams();
        int size;
        // Landscape uses the reduced height and portrait the reduced width, for both sides of the
        // square.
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
        // Scale in percent that makes a 300 px wide page fill the square: size 1020 gives
        // ceil(1020 / 300 * 100) = 340.
        fullScreenAd.setInitialScale((int) Math.ceil(size / 300.0 * 100));
        fullScreenAd.setLayoutParams(params);

        // Popups are routed to onCreateWindow below, which closes the ad.
        fullScreenAd.getSettings().setSupportMultipleWindows(true);

        // The bridge name must match window.HtmlViewer in the injected scripts.
        fullScreenAd.addJavascriptInterface(new FullScreenJavaScriptInterface(MainActivity.this), "HtmlViewer");

        fullScreenAd.setWebViewClient(new WebViewClient() {
            // Counts finished pages; only the first triggers the image check, and once it is above
            // 0, URL loads count as clicks in shouldOverrideUrlLoading.
            int countRedirect = 0;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (countRedirect < 1) {
                    // A page without an img makes this script throw, and the console message
                    // naming clientHeight is handled in onConsoleMessage.
                    view.loadUrl("javascript: window.HtmlViewer.showHTML(document.getElementsByTagName('img')[0].clientHeight);");
                }
                countRedirect++;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideFullScreenAd();
                if (countErrorOpen < 1) {
                    countErrorOpen++;
                    showAdAgain("AD_IS_FULL_SCREEN", "AD_IS_BUTTON");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (countRedirect > 0) {
                    hideFullScreenAd();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setData(Uri.parse(url));
                    PackageManager pm = getPackageManager();
                    // Checking for a handler first keeps startActivity from throwing
                    // ActivityNotFoundException.
                    List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);
                    if (infos != null && infos.size() != 0) {
                        startActivity(i);
                    } else {
                        Toast t = Toast.makeText(MainActivity.this, R.string.open_ad, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP, 0, 60);
                        t.show();
                    }
                }
                return true;
            }
        });
        fullScreenAd.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                hideFullScreenAd();
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // A console message quoting 'verifyHTML' is taken as a failed markup check and
                // hides the slot; one naming clientHeight means the image check failed, so the
                // markup check runs directly.
                if (message.contains("'verifyHTML'")) {
                    handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
                } else if (message.contains("clientHeight")) {
                    fullScreenAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(document.getElementsByTagName('html')[0].innerHTML);");
                }
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });
        fullScreenAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes move events so the ad cannot scroll, while taps and other events still
                // reach the page.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // Bottom slot: black background, overview mode, and the same popup, bridge and click
        // handling as the full-screen slot.
        buttomAd.setHorizontalScrollBarEnabled(false);
        buttomAd.setVerticalScrollBarEnabled(false);

        buttomAd.getSettings().setJavaScriptEnabled(true);
        buttomAd.getSettings().setLoadWithOverviewMode(true);
        buttomAd.setBackgroundColor(Color.BLACK);

        buttomAd.getSettings().setSupportMultipleWindows(true);
        // Reduces to density times 100: at density 2.0 the scale is (50 * 2.0) / 50 * 100 = 200
        // percent.
        buttomAd.setInitialScale((int) ((50.0 * getResources().getDisplayMetrics().density) / 50.0 * 100.0));

        buttomAd.addJavascriptInterface(new ButtomJavaScriptInterface(MainActivity.this), "HtmlViewer");

        buttomAd.setWebViewClient(new WebViewClient() {
            // Separate page counter for the bottom view, used the same way as the full-screen one.
            int countRedirect = 0;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (countRedirect < 1) {
                    view.loadUrl("javascript: window.HtmlViewer.showHTML(document.getElementsByTagName('img')[0].clientHeight);");
                }
                countRedirect++;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A load error hides the bottom ad and, with no retry yet, reloads as full-screen.
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideButtomAd();
                if (countErrorOpen < 1) {
                    countErrorOpen++;
                    showAdAgain("AD_IS_BUTTON", "AD_IS_FULL_SCREEN");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (countRedirect > 0) {
                    hideButtomAd();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setData(Uri.parse(url));
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> infos = pm.queryIntentActivities(i, 0);
                    if (infos != null && infos.size() != 0) {
                        startActivity(i);
                    } else {
                        Toast t = Toast.makeText(MainActivity.this, R.string.open_ad, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP, 0, 60);
                        t.show();
                    }
                }
                return true;
            }
        });
        buttomAd.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        buttomAd.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                hideButtomAd();
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                if (message.contains("'verifyHTML'")) {
                    handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
                } else if (message.contains("clientHeight")) {
                    buttomAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(document.getElementsByTagName('html')[0].innerHTML);");
                }
                super.onConsoleMessage(message, lineNumber, sourceID);
            }
        });

        // Site id chosen by the application's package name.
        final String sid = BfmApplication.getInstance().getPackageName().equals("ru.vellevan.bfm") ? "ADRIVER_SID_PRIMARY" : "ADRIVER_SID_SECONDARY";
        // Random value sent with the request so each request URL differs.
        String randomNumber = String.valueOf(new Random().nextInt(1000000000));
        // Bottom slot when the button flag is set; full-screen when only the full-screen flag is
        // set; with neither set, a coin flip at probability 0.5. The choice is written back, so
        // later launches keep it until showAdAgain flips the flags.
        if (sharedPreferences.getBoolean("AD_IS_BUTTON", false) || (!sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && Math.random() < 0.5)) {
            editor.putBoolean("AD_IS_BUTTON", true);
            editor.putBoolean("AD_IS_FULL_SCREEN", false);
            buttomAd.loadUrl("http://ad.adriver.ru/cgi-bin/erle.cgi?sid=" + sid + "&bn=963&target=top&bt=41&pz=0&rnd=" + randomNumber + "&tail256=unknown&w=100&h=100");
        } else {
            editor.putBoolean("AD_IS_BUTTON", false);
            editor.putBoolean("AD_IS_FULL_SCREEN", true);
            fullScreenAd.loadUrl("http://ad.adriver.ru/cgi-bin/erle.cgi?sid=" + sid + "&bn=962&target=top&bt=2&pz=0&rnd=" + randomNumber + "&tail256=unknown&w=100&h=100");
        }
        editor.commit();

        // Touching the backdrop around the full-screen ad closes it and consumes the touch.
        backgroundImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideFullScreenAd();
                return true;
            }
        });

        // Both close buttons also clear SHOW_AD through the hide methods.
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
     * Status bar height from the platform dimension resource, or 0 when the resource id is not
     * found.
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
     * Flips the slot flags, turns SHOW_AD on and reloads at once; showAd reads AD_IS_BUTTON first,
     * so enabling it selects the bottom slot.
     */
    private void showAdAgain(String typeDisable, String typeEnable) {
        editor.putBoolean(typeDisable, false);
        editor.putBoolean(typeEnable, true);
        editor.putBoolean("SHOW_AD", true);
        editor.commit();
        showAd();
    }

    /**
     * Hides ad, backdrop and close button and clears SHOW_AD, so the next onResume hides ads
     * instead of loading them.
     */
    private void hideFullScreenAd() {
        fullScreenAd.setVisibility(View.GONE);
        backgroundImage.setVisibility(View.GONE);
        closeFullScreenAd.setVisibility(View.GONE);
        notShowAd();
    }

    /**
     * Hides the whole bottom container and clears SHOW_AD.
     */
    private void hideButtomAd() {
        buttomAdContainer.setVisibility(View.GONE);
        notShowAd();
    }

    private void notShowAd() {
        editor.putBoolean("SHOW_AD", false);
        editor.commit();
    }

    private WebView fullScreenAd;

    private ImageView backgroundImage;

    /**
     * Main-thread handler created in onCreate; the script bridges and console callbacks post
     * STATUS_ messages to it.
     */
    private Handler handler;

    /**
     * Message codes for the handler; their values only need to be distinct.
     */
    private final int STATUS_HIDE_FULL_SCREEN = 0;
    private final int STATUS_HIDE_BUTTOM = 1;
    private final int STATUS_SHOW_FULL_SCREEN = 2;
    private final int STATUS_SHOW_BUTTOM = 3;

    /**
     * Saves podcast-bar state, the attach flag and the service client id, -1 when no service is
     * held; a held service must have a client set here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        audioManager.onSaveInstanceState(outState);
        outState.putBoolean(MAIN_ATTACHED_FLAG_KEY, isMainDocumentFragmentAttached);
        outState.putBoolean(MEDIA_SERVICE_LAUNCHED_FLAG_KEY, mService != null);
        outState.putInt(MEDIA_SERVICE_CLIENT_ID_KEY, mService == null ? -1 : mService.getClient().getClientId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Restores audio state first, then rebinds only for a podcast client; on the new instance
     * mService is null, so getMediaService binds and the callback hands the service to the podcast
     * bar once connected.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        audioManager.onRestoreInstanceState(savedInstanceState);
        isMainDocumentFragmentAttached = savedInstanceState.getBoolean(MAIN_ATTACHED_FLAG_KEY, true);

        boolean isMediaSrviceLaunched = savedInstanceState.getBoolean(MEDIA_SERVICE_LAUNCHED_FLAG_KEY, false);
        int clientId = savedInstanceState.getInt(MEDIA_SERVICE_CLIENT_ID_KEY, -1);
        // client id 2 is the podcast client
        if (isMediaSrviceLaunched && clientId == 2) {

            getMediaService(clientId, new FragmentNavigation.IMediaServiceGetter() {
                @Override
                public void onServiceReceived(MediaPlayerService service) {
                    podcast.interceptPodcast(service);
                }
            });
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what the activity links to longer-lived objects: the local receiver, the
        // adapter listener, menu listeners, the audio manager link and the service client.
        if (rubricReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(rubricReceiver);
        }
        if (rubricAdapter != null) {
            rubricAdapter.setSearchListener(null);
            rubricAdapter = null;
        }
        if (menuListView != null) {
            menuListView.setAdapter(null);
            menuListView.setOnItemClickListener(null);
            menuListView = null;
        }
        if (menu != null) {
            menu.setOnOpenedListener(null);
            menu = null;
        }
        // finish may already have cleared these, so audioManager can be null here.
        if (audioManager != null) {
            podcast.setAudioManager(null);
            audioManager.setPodcastView(null);
            audioManager = null;
        }
        // Clearing the client detaches this activity from the service without stopping it.
        if (getMService() != null) {
            getMService().setClient(null);
            setMService(null);
        }
        BfmApplication.Analytics.endSession();
    }

    /**
     * FragmentNavigation interface methods
     */
    @Override
    public void showDetailDocument(Fragment parentFragment, DocumentDetailListFragment documentDetailListFragment) {
        // Hides the parent instead of replacing it, so popping the DETAIL_DOCUMENT entry shows it
        // again with its state intact.
        hideNotificationBar();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(parentFragment);

        ft.add(R.id.mainFrame, documentDetailListFragment);
        ft.addToBackStack(DETAIL_DOCUMENT);
        ft.commit();
    }

    /**
     * Same as showDetailDocument but with an unnamed back-stack entry.
     */
    @Override
    public void showBlogDetailDocument(Fragment parentFragment, BlogDocumentDetailListFragment documentDetailListFragment) {
        hideNotificationBar();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(parentFragment);
        ft.add(R.id.mainFrame, documentDetailListFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Adds on top of whatever is in the main frame without hiding it; the parent argument is not
     * used, and Back pops the entry.
     */
    public void addBaseFragment(Fragment parent, BaseFragment baseFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        hideNotificationBar();
        ft.add(R.id.mainFrame, baseFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same stacking as addBaseFragment, for detail fragments.
     */
    public void addDetailFragment(Fragment parent, DetailFragment baseFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        hideNotificationBar();
        ft.add(R.id.mainFrame, baseFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The progress bar and the info text share the notification bar; showing one hides the other.
     */
    @Override
    public void showNotificationProgressBar() {
        ((ProgressBar) findViewById(R.id.infoProgress)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.infoTxt)).setVisibility(View.GONE);
    }

    @Override
    public void hideNotificationProgressBar() {
        ((ProgressBar) findViewById(R.id.infoProgress)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.infoTxt)).setVisibility(View.VISIBLE);
    }

    /**
     * A null document does nothing; the comment list gets the document's id and title as
     * arguments.
     */
    @Override
    public void showCommentsByDocument(Fragment parentFragment, Document document) {
        if (document != null) {
            CommentListFragment fragment = new CommentListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("DOCUMENT_ID", document.documentID);
            bundle.putString("DOCUMENT_TITLE", document.title);
            fragment.setArguments(bundle);
            addBaseFragment(parentFragment, fragment);
        }
    }

    /**
     * Opens the gallery in its own activity; the cast requires a Serializable list implementation
     * such as ArrayList.
     */
    @Override
    public void showPhotoGallery(List<PhotoGalleryItem> items, int position, boolean withCounter) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("[BFM] GalleryActivity.photoGalleryArgs", (Serializable) items);
        intent.putExtra("[BFM] GalleryActivity.position", position);
        intent.putExtra("WITH_COUNTER_FLAG_KEY", withCounter);
        startActivity(intent);
    }

    @Override
    public void showSignIn(Fragment parent) {
        addBaseFragment(parent, new SignInFragment());
    }

    @Override
    public PhotoGalleryTopBarFragment getPhotoGalleryTopBarFragment() {
        return photoGalleryTopBarFragment;
    }

    /**
     * Ignores the tag and returns the cached top bar, which stays null until getRootTopBar finds
     * it.
     */
    @Override
    public AbstractFragment getTopBarFragment(String tag) {
        return topBar;
    }

    /**
     * Shows the bar in text mode; the click listener covers the whole frame, and a null listener
     * clears it.
     */
    @Override
    public void showNotificationBar(String text, View.OnClickListener onClickListener) {
        FrameLayout notificationFrameLayout = (FrameLayout) findViewById(R.id.infoBraFrame);
        notificationFrameLayout.setVisibility(View.VISIBLE);
        hideNotificationProgressBar();

        notificationFrameLayout.setOnClickListener(onClickListener);

        TextView infoTextView = (TextView) notificationFrameLayout.findViewById(R.id.infoTxt);
        infoTextView.setText(text);
    }

    /**
     * Filter -1 sets the list's third flag to true; the list replaces the main frame and is not
     * marked as a menu item.
     */
    @Override
    public void showDocumentListByFilterID(int filterID, DocumentDAO.DocumentParentType documentParentType) {
        setFrameFragment(DocumentListFragment.create(filterID, documentParentType, filterID == -1, null), false);
    }

    /**
     * Stacks the focus list above the hidden parent with a back-stack entry; -1 again sets the
     * third flag.
     */
    @Override
    public void showFocusDocumentListByFilterID(int filterID, Fragment parentFragment, String title, boolean backMode) {
        addFrameFragment(parentFragment, DocumentListFragment.create(filterID, DocumentDAO.DocumentParentType.Focus, filterID == -1, title, backMode));
    }

    /**
     * Hides the parent and stacks the blog under the BLOG_FRAGMENT back-stack name.
     */
    @Override
    public void showBlogDocumentListByBlogID(Blog blog, Fragment parentFragment) {
        hideNotificationBar();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(parentFragment);
        ft.add(R.id.mainFrame, new BlogFragment(blog));
        ft.addToBackStack(BLOG_FRAGMENT);
        ft.commit();

    }

    /**
     * Search with the query as an argument; onSearchRequested passes null to open it empty.
     */
    @Override
    public void showSearchResult(String text) {
        SearchFragment fragment = new SearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("SEARCH_QUERY", text);
        fragment.setArguments(bundle);
        addBaseFragment(null, fragment);
    }

    /**
     * Calls onPause on a parent detail fragment directly, since adding a fragment on top does not
     * pause it, then stacks a single-page document with its top bar.
     */
    @Override
    public void showDocument(Fragment parentFragment, int documentID, DocumentDAO.DocumentParentType documentParentType) {
        if (parentFragment instanceof DetailFragment) {
            ((DetailFragment) parentFragment).onPause();
        }
        DocumentDetailFragment fragment = DocumentDetailFragment.create(documentID, documentParentType);
        fragment.setSinglePage(true);
        fragment.setTopBarEnabled(true);
        addDetailFragment(parentFragment, fragment);
    }

    @Override
    public void openVideoLink(String url) {
        MainHelper.openVideoLink(url, this);
    }

    @Override
    public void showAboutFragment(Fragment parentFragment) {
        addBaseFragment(parentFragment, new AboutFragment());
    }

    /**
     * Acts only on a change: sets or clears the window full-screen flag and hides the top bar
     * while full-screen.
     */
    @Override
    public void setFullScreen(boolean fullScreen) {
        if (fullScreen != isFullScreen()) {
            if (fullScreen) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            setTopBarVisible(!fullScreen);
        }
    }

    @Override
    public boolean isFullScreen() {
        // Reads the flag from the window, so it reflects flags set anywhere.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * With a held service, first frees it from its current user and then calls back at once;
     * without one, binds and calls back from onServiceConnected, so the callback runs later.
     */
    @Override
    public void getMediaService(int clientID, IMediaServiceGetter getCallback) {
        Log.d(TAG, "[service] getMediaService, client id: " + clientID);

        if (getMService() != null) {
            Log.d(TAG, "[service] getMediaService: service is VALID");
            // service exists; client id 1 is radio, 2 is podcast
            switch (getMService().getClient().getClientId()) {
                case 1:
                    if (clientID == 1) {
                        Log.d(TAG, "[service] getMediaService: current and previous clients are RADIO -> return created service");
                    } else {
                        // used by radio; shutdown it
                        Log.d(TAG, "[service] getMediaService: current client is RADIO -> shutdown radio");
                        getMService().resetMediaPlaer();
                    }
                    break;
                case 2:
                    Log.d(TAG, "[service] getMediaService: current client is PODCAST -> close podcast");
                    // used by podcast; turn it off
                    podcast.closePodacast(false);
                    break;
                default:
                    Log.d(TAG, "[service] getMediaService: current client is UNDEFINED (it's not good)");
                    break;
            }
            // Radio asking again keeps its player; in the other radio and podcast cases the
            // previous use was reset or closed before the new client gets the service.
            getCallback.onServiceReceived(getMService());
        } else {
            // no service -> create it
            // launch service and bind it
            Log.d(TAG, "[service] getMediaService: service is NULL -> init connect and bind");
            initMediaConnection(getCallback);
            bindToService();
        }
    }

    /**
     * Unbinds first, detaches the client, then stopService ends the service that bindToService
     * started.
     */
    @Override
    public void dropMediaService() {
        if (bound) {
            unBindFromService();
        }
        if (mService != null) {
            mService.setClient(null);
            mService = null;
        }
        stopService(mediaServiceIntent);
        mConnection = null;
    }

    /**
     * Callback for one bind: stores the service, marks it bound and hands it to the caller that
     * asked.
     */
    private void initMediaConnection(final IMediaServiceGetter getCallback) {
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) serviceBinder;
                setMService(binder.getService());
                bound = true;
                getCallback.onServiceReceived(getMService());
            }

            // Only the flag changes on a lost connection; mService keeps its reference.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound = false;
            }
        };
    }

    private MediaPlayerService getMService() {
        return mService;
    }

    private void setMService(MediaPlayerService mService) {
        this.mService = mService;
    }

    @Override
    public boolean isMediaServiceBound() {
        return bound;
    }

    @Override
    public void hideNotificationBar() {
        FrameLayout notificationFrameLayout = (FrameLayout) findViewById(R.id.infoBraFrame);
        notificationFrameLayout.setVisibility(View.GONE);
    }

    @Override
    public void setTopBarVisible(boolean visible) {
        FrameLayout topBarFrameLayout = (FrameLayout) findViewById(R.id.topBarFrame);
        topBarFrameLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the fragment in the top bar frame once and caches it; a fragment of another type
     * leaves topBar null and prints the stack trace.
     */
    @Override
    public AbstractTopBarFragment getRootTopBar() {
        if (topBar == null) {
            try {
                topBar = (AbstractTopBarFragment) getSupportFragmentManager().findFragmentById(R.id.topBarFrame);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

        }
        return topBar;
    }

    /**
     * Updates the favorites counter from the DOCUMENT_COUNT extra, 0 when missing.
     */
    private BroadcastReceiver rubricReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (rubricAdapter != null) {
                rubricAdapter.setFavoritesCount(intent.getLongExtra("DOCUMENT_COUNT", 0));
                rubricAdapter.notifyDataSetChanged();
            }
        }
    };

    // Media service/player methods
    private DocumentedWebViewClient.PodCastCatcher podCastCatcher = new DocumentedWebViewClient.PodCastCatcher() {
        @Override
        public void onPodCast(String podCastUrl) {
            podcast.startPlayback(podCastUrl);
        }
    };

    /**
     * Web view clients get this catcher and pass podcast URLs to it, which start playback in the
     * podcast bar.
     */
    @Override
    public DocumentedWebViewClient.PodCastCatcher getPodCastCatcher() {
        return podCastCatcher;
    }

    /**
     * Radio and podcast share the service, so the podcast bar hides when radio starts.
     */
    @Override
    public void notifyRadioStarted() {
        podcast.setVisibility(View.GONE);
    }

    /**
     * Time of the last menu-key toggle, reset on resume, for a 500 ms debounce.
     */
    private long currTime;

    /**
     * The menu key toggles the sliding menu at most once per 500 ms: a press at 1000 ms toggles,
     * one at 1300 ms is swallowed but still reported handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (System.currentTimeMillis() - currTime > 500) {
                    if (menu.isMenuShowing()) {
                        menu.showContent();
                    } else {
                        menu.showMenu();
                    }
                    currTime = System.currentTimeMillis();
                }
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Returns false to report that no system search was launched.
     */
    @Override
    public boolean onSearchRequested() {
        showSearchResult(null);
        return false;
    }

    /**
     * A plain document list restarts its update service; any other fragment in the main frame must
     * be an AbstractDocumentsFragment for the cast to hold.
     */
    @Override
    public void onRefresh() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        if (fragment instanceof DocumentListFragment) {
            ((DocumentListFragment) fragment).startServiceForUpdate();
        } else {
            ((AbstractDocumentsFragment) fragment).requestForUpdate();
        }
    }

    /**
     * Re-runs the main fragment's onResume by a direct call; the cast expects an AbstractFragment
     * in the main frame.
     */
    @Override
    public void requestResumeFromFragment() {
        FragmentManager manager = getSupportFragmentManager();

        if (manager != null) {
            AbstractFragment main = (AbstractFragment) manager.findFragmentById(R.id.mainFrame);
            if (main != null) {
                main.onResume();
            }
        }
    }

    /**
     * Left menu opened by swiping anywhere on the content, with a fading shadow.
     */
    private void initMenu() {
        menu = getSlidingMenu();
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeEnabled(true);
        menu.setFadeDegree(0.35f);

        // The list and adapter must exist before the listeners below, which read menuListView and
        // rubricAdapter.
        populateMenuList();

        // On open the keyboard hides and the current rubric is deselected in a runnable posted to
        // the list; the null checks cover onDestroy clearing both before it runs.
        menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                KeyboardHelper.hide(MainActivity.this);
                if (-1 != getCurrentRubricPosition() && menuListView != null) {
                    menuListView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rubricAdapter != null) {
                                ((Rubric) rubricAdapter.getItem(getCurrentRubricPosition())).setSelected(false);
                                rubricAdapter.notifyDataSetChanged();
                            }
                            if (menuListView != null) {
                                menuListView.clearFocus();
                                menuListView.clearChoices();
                                menuListView.invalidateViews();
                            }
                        }
                    });
                }
            }
        });

        // Closing asks the adapter to hide the keyboard.
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                if (rubricAdapter != null) {
                    rubricAdapter.hideKeyboard();
                }
            }
        });
    }

    /**
     * Fixed order: search 0, favorites 1, divider 2, news 3, actual 4, then stored rubrics
     * filtered by MainHelper, then blogs, photos, a divider and settings; MENU_ITEM_NEWS_POSITION
     * relies on news staying at 3.
     */
    private void populateMenuList() {
        menuListView = (ListView) menu.findViewById(R.id.menuListView);

        RubricDAO rubricDAO = new RubricDAO();
        List<Rubric> rubricList = new ArrayList<>();

        rubricList.add(Rubric.search());
        rubricList.add(Rubric.createRubric(R.string.menu_favorites, Rubric.FAVORITES_RUBRIC_ID, this));
        rubricList.add(Rubric.divider());
        rubricList.add(Rubric.createRubric(R.string.menu_news, -1, this));
        rubricList.add(Rubric.createRubric(R.string.menu_actual, Rubric.FOCUS_RUBRIC_ID, this));

        rubricList.addAll(MainHelper.filterMainRubric(rubricDAO.queryForAll()));

        rubricList.add(Rubric.createRubric(R.string.menu_blogs, Rubric.BLOGS_RUBRIC_ID, this));
        rubricList.add(Rubric.createRubric(R.string.menu_photos, Rubric.PHOTO_OF_THE_DAY, this));
        rubricList.add(Rubric.divider());
        rubricList.add(Rubric.createRubric(R.string.menu_settings, Rubric.SETTINGS, this));
        rubricAdapter = new RubricAdapter(this, rubricList);
        rubricAdapter.setSearchListener(new RubricAdapter.SearchListener() {
            @Override
            public void onSearch(String text) {
                // Blank or whitespace queries are ignored; otherwise the menu closes, the keyboard
                // hides, results open and the query is tracked.
                if (!text.trim().isEmpty()) {
                    menu.showContent();
                    KeyboardHelper.hide(MainActivity.this);
                    showSearchResult(text);
                    BfmApplication.Analytics.trackEvent("Search", "Search", text, null);
                }
            }
        });

        menuListView.setAdapter(rubricAdapter);

        menuItemClickListener = new AdapterView.OnItemClickListener() {
            // Marks the item and records the position before dispatch, so even a divider click
            // shifts the previous position; the divider returns before tracking and before the
            // menu closes.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Rubric selectedMenu = (Rubric) parent.getAdapter().getItem(position);
                selectedMenu.setSelected(true);
                setCurrentRubricPosition(position);
                switch (selectedMenu.id) {
                    case Rubric.SEPARATOR:
                        return;
                    case Rubric.FAVORITES_RUBRIC_ID:
                        setFrameFragment(FavoritesListFragment.create(selectedMenu.rubricID, DocumentDAO.DocumentParentType.Favorites), true);
                        break;
                    case Rubric.FOCUS_RUBRIC_ID:
                        setFrameFragment(new FocusListFragment(), true);
                        break;
                    case Rubric.BLOGS_RUBRIC_ID:
                        setFrameFragment(new BlogListFragment(), true);
                        break;
                    case Rubric.PHOTO_OF_THE_DAY:
                        setFrameFragment(new PhotoDayFragment(), true);
                        break;
                    case Rubric.SETTINGS:
                        // Settings stacks on top instead of replacing, so Back returns to the
                        // current list.
                        addBaseFragment(null, new SettingsFragment());
                        break;
                    // The -1 id opens the main list through setFrameFragmentMain, which clears the
                    // back stack and marks the main list attached.
                    case -1:
                        setFrameFragmentMain(DocumentListFragment.create(selectedMenu.rubricID, DocumentDAO.DocumentParentType.Rubric, true, selectedMenu.title), true);
                        break;
                    default:
                        // Every other rubric gets its own list with its rubric id and title.
                        setFrameFragment(DocumentListFragment.create(selectedMenu.rubricID, DocumentDAO.DocumentParentType.Rubric, false, selectedMenu.title), true);
                        break;
                }

                MainHelper.trackRubricScreen(selectedMenu, MainActivity.this);

                menu.showContent();
            }
        };
        menuListView.setOnItemClickListener(menuItemClickListener);
        // A fresh start builds the news list; a recreation reuses the fragment the manager
        // restored.
        if (rubricList.size() > 0) {
            if (notRotatedFlag) {
                initMainFrame(-1);
            } else {
                mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainFrame);
            }
        }
    }

    /**
     * Replays a click on the previous position with a null view, through the same listener as a
     * tap.
     */
    @Override
    public void performClickOnMenuPreviousPosition() {
        if (null != menuItemClickListener) {
            menuItemClickListener.onItemClick(menuListView, null, previouslyRubricPosition, 0);
        }
    }

    /**
     * Replaces the main frame with the news list for the given rubric id. After
     * onSaveInstanceState, commit throws IllegalStateException, so it falls back to a commit that
     * may lose state.
     */
    private void initMainFrame(int rubricID) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment f = DocumentListFragment.create(rubricID, DocumentDAO.DocumentParentType.Rubric, true, getString(R.string.menu_news));
        mainFragment = f;
        ft.replace(R.id.mainFrame, f);
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            Log.w(TAG, "WARNING: trying to commit transaction after onSaveInstanceState()  -> commit it with state loss (by commitAllowingStateLoss())");
            ft.commitAllowingStateLoss();
        }
        isMainDocumentFragmentAttached = true;
    }

    /**
     * Stacks a fragment above a hidden parent; Back pops it and shows the parent again.
     */
    private void addFrameFragment(Fragment parentFragment, Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(parentFragment);
        ft.add(R.id.mainFrame, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setFrameFragmentMain(Fragment fragment, boolean clearBackStack) {
        mainFragment = fragment;
        hideNotificationProgressBar();
        if (clearBackStack) {
            // popBackStack with null and INCLUSIVE removes every back-stack entry, so the new main
            // list is the only screen left.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.mainFrame, fragment);
        ft.commit();

        isMainDocumentFragmentAttached = true;
    }

    /**
     * Menu entries reset navigation: the back stack is emptied, the previous list's adapter is
     * cleared, and the new fragment replaces the frame. A list becomes mainFragment; anything else
     * sets it to null. The fragment must be an AbstractFragment for the cast.
     */
    private void setFrameFragment(Fragment fragment, boolean isMenuItem) {
        hideNotificationProgressBar();

        ((AbstractFragment) fragment).setMenuItemFragment(isMenuItem);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment instanceof DocumentListFragment) {
            if (mainFragment instanceof DocumentListFragment) {
                ((DocumentListFragment) mainFragment).clearArticleAdapter();
            }
            ft.replace(R.id.mainFrame, fragment);
            mainFragment = fragment;
            isMainDocumentFragmentAttached = false;
        } else {
            mainFragment = null;
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFrame);
            if (f instanceof DocumentListFragment) {
                ((DocumentListFragment) f).clearArticleAdapter();
            }
            ft.replace(R.id.mainFrame, fragment);
            isMainDocumentFragmentAttached = false;
        }
        ft.commit();
    }

    /**
     * Reattaches the audio links on each resume and either reloads the saved ad choice or hides
     * both slots.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DisconnectNotifier.getInstance().activate(this);
        currTime = System.currentTimeMillis();

        audioManager.setPodcastView(podcast);
        podcast.setAudioManager(audioManager);
        if (isShowAd()) {
            showAd();
        } else {
            hideFullScreenAd();
            hideButtomAd();
        }
    }

    /**
     * Each pause releases the service: an idle player is reset, then the activity unbinds; a
     * playing one keeps running in the started service.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DisconnectNotifier.getInstance().deActivate();
        if (bound) {
            if (getMService() != null && isMediaPlayerNotNeeded(getMService().getMediaPlayer())) {
                getMService().resetMediaPlaer();
            }
            unBindFromService();
            bound = false;
        }
    }

    /**
     * A null player counts as not needed.
     */
    private boolean isMediaPlayerNotNeeded(StatefulMediaPlayer mediaPlayer) {
        return mediaPlayer == null || !mediaPlayer.isPlaying();
    }

    /**
     * Starting before binding keeps the service alive after unbind until dropMediaService stops
     * it; BIND_ABOVE_CLIENT ranks it above this activity. mConnection must be set by
     * initMediaConnection first.
     */
    private void bindToService() {
        startService(mediaServiceIntent);
        bindService(mediaServiceIntent, mConnection, Context.BIND_ABOVE_CLIENT);
    }

    private void unBindFromService() {
        // mService is cleared here because a normal unbind is not followed by
        // onServiceDisconnected.
        mService = null;
        unbindService(mConnection);
        bound = false;
    }

    /**
     * Back closes a visible full-screen ad first. Otherwise a fragment implementing IBackFragment
     * handles it, a stacked fragment uses the default back, and a menu-item fragment returns to
     * the news list instead of leaving. Anything else in the frame makes Back do nothing.
     */
    @Override
    public void onBackPressed() {
        if (fullScreenAd.getVisibility() == View.VISIBLE) {
            hideFullScreenAd();
        } else {
            Fragment main = getSupportFragmentManager().findFragmentById(R.id.mainFrame);
            if (main instanceof IBackFragment) {
                ((IBackFragment) main).onBack();
            } else if (main instanceof AbstractFragment) {
                if (!((AbstractFragment) main).isMenuItemFragment()) {
                    super.onBackPressed();
                } else {
                    initMainFrame(-1);
                }
            }
        }
    }

    private int getCurrentRubricPosition() {
        return currentRubricPosition;
    }

    /**
     * Shifts only on a change: from 3, clicking 5 gives previous 3 and current 5; clicking 5 again
     * keeps previous at 3.
     */
    private void setCurrentRubricPosition(int position) {
        if (currentRubricPosition != position) {
            previouslyRubricPosition = currentRubricPosition;
            currentRubricPosition = position;
        }
    }

    /**
     * Drops the audio links before finishing; onDestroy then skips them because audioManager is
     * null.
     */
    @Override
    public void finish() {
        if (audioManager != null) {
            podcast.setAudioManager(null);
            audioManager.setPodcastView(null);
            audioManager = null;
        }
        super.finish();
    }
}
