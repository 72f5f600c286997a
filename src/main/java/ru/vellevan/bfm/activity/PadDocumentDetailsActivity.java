/*
 * Shows a vertically paged list of documents on the tablet layout, with a side navigation list, a
 * top bar bound to the current document, a podcast player and one of two web-view advertisements.
 * onCreate calls initFields, which reads the launch extras and saved state and picks the document
 * source: a blog, a focus, favorites or an explicit id list. Some sources are fetched from the
 * network first, and initViews then binds the pager, the navigation view and their listeners.
 * currentPosition and documentList are shared by the pager listeners, the navigation view, the top
 * bar and paging, which appends to the list. The ad state lives in default shared preferences
 * under "SHOW_AD", "AD_IS_BUTTON" and "AD_IS_FULL_SCREEN"; the JavaScript bridges report back
 * through a main-thread handler, and the static getContentHeight reads the same flags.
 */
package ru.vellevan.bfm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.directionalviewpager.DirectionalViewPager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import org.apache.commons.lang.ArrayUtils;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.DetailsAdapter;
import ru.vellevan.bfm.adapter.DocumentListPagerAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.FavoritesDocumentDAO;
import ru.vellevan.bfm.fragment.AbstractFragment;
import ru.vellevan.bfm.fragment.BlogDocumentDetailListFragment;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.fragment.base.CommentListFragment;
import ru.vellevan.bfm.fragment.base.SignInFragment;
import ru.vellevan.bfm.fragment.details.DocumentDetailFragment;
import ru.vellevan.bfm.fragment.topbar.AbstractTopBarFragment;
import ru.vellevan.bfm.fragment.topbar.PhotoGalleryTopBarFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.model.FavoritesDocument;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.task.AbstractTask;
import ru.vellevan.bfm.task.UpdateDocumentsTask;
import ru.vellevan.bfm.task.api.GetDocumentsListTask;
import ru.vellevan.bfm.task.requests.DocumentsRequest;
import ru.vellevan.bfm.task.responses.DocumentsResponse;
import ru.vellevan.bfm.util.AudioServiceManager;
import ru.vellevan.bfm.util.DisconnectNotifier;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.NotificationUtil;
import ru.vellevan.bfm.util.UiUtil;
import ru.vellevan.bfm.view.DocumentTopBarLayout;
import ru.vellevan.bfm.view.DocumentViewPager;
import ru.vellevan.bfm.view.DocumentedWebViewClient;
import ru.vellevan.bfm.view.PodcastView;
import ru.vellevan.bfm.view.interfaces.NavigationListener;
import ru.vellevan.bfm.view.pad.DocumentNavigationView;
import ru.vellevan.bfm.view.pad.PadDocumentViewPager;

/**
 * Of the overridden navigation callbacks, many are empty or return null or false on this layout.
 * Document, comment, sign-in, photo gallery, video link, podcast and paging requests do real work.
 */
public class PadDocumentDetailsActivity extends PadFBSessionActivity implements DetailsAdapter.InstantiateListnener,
        FragmentNavigation, NavigationListener {
    private static final String TAG = "[BFM] PadDocumentDetailsActivity";

    /**
     * Read from both the launch extras and the saved state; when a saved value is present it wins
     * over the extra.
     */
    public static final String KEY_INIT_POS = "KEY_INIT_POS";
    public static final String KEY_INIT_DOC_ID = "KEY_INIT_DOC_ID";
    /**
     * Written only to the saved state, so a restored activity keeps ids appended by paging.
     * KEY_DOC_LIST is the int array passed in the launch extras.
     */
    public static final String KEY_DOC_IDS_LIST = "KEY_DOC_IDS_LIST";
    public static final String KEY_DOC_LIST = "KEY_DOC_LIST";
    public static final String KEY_FILTER_ID = "KEY_FILTER_ID";
    public static final String KEY_DOC_TYPE = "KEY_DOC_TYPE";
    /**
     * Defaults to true when absent and is passed on to the navigation view in initViews.
     */
    public static final String KEY_LOAD_MORE = "KEY_LOAD_MORE";
    public static final String KEY_FAVORITE = "KEY_FAVORITE";
    public static final String KEY_BLOG = "KEY_BLOG";
    public static final String KEY_FOCUS = "KEY_FOCUS";

    /**
     * Given in dp and scaled by screen density in showAd. At density 2, for example, 80 pixels are
     * taken off each screen dimension.
     */
    private static final int AD_MARGIN = 40;
    /**
     * Static so that isShowAd and getContentHeight can read the ad flags without an instance; it
     * is assigned at the end of onCreate, and those helpers depend on that having happened.
     */
    private static SharedPreferences sharedPreferences;

    private AudioServiceManager audioManager;
    private View content;
    private PodcastView podcast;
    private View navigationProgress;
    private DocumentNavigationView navigationView;
    /**
     * Runs on the HandlerThread started in onCreate; loadNextDocuments passes it to MainHelper so
     * fetched documents are written off the main thread.
     */
    private Handler backgroundHandler;
    private HandlerThread handlerThread;
    /**
     * Holds the comment dialog so showSignIn can target it. showCommentsByDocument clears it
     * before each push, so it holds at most the latest comment dialog.
     */
    private Stack<DialogFragment> dialogStack;
    /**
     * Filled only on the explicit id-list path and stays null for blog, focus and favorites lists.
     * loadNextDocuments appends to it and onSaveInstanceState saves it.
     */
    private ArrayList<Integer> documentsIds;
    private ArrayList<Document> documentList;
    
    /**
     * Written from the page-selection listener and the list lookups, and read when saving state
     * and binding the top bar.
     */
    private volatile int currentPosition = 0;
    /**
     * Set to -1 after a restore, so neither the favorites lookup nor the blog and focus lookups
     * override the restored position.
     */
    private int initDocumentId = 0;
    private DocumentDAO.DocumentParentType documentParentType;
    private DocumentListPagerAdapter adapter;
    private DocumentTopBarLayout topBar;
    private PadDocumentViewPager viewPager;
    private boolean dynamicLoadMore = true;
    private int filterID;
    private boolean isFavorite ;
    private WebView buttomAd;
	private RelativeLayout buttomAdContainer;
	private Handler handler;
	private ImageView closeButtomAd;
	private ImageView closeFullScreenAd;
	private WebView fullScreenAd;
	private ImageView backgroundImage;
	private SharedPreferences.Editor editor;
	/**
	 * Set in onPreExecute and cleared on both success and error, so only one paging request is in
	 * flight at a time.
	 */
	private volatile boolean isLoading = false;
	/**
	 * Message codes for the main-thread handler; the JavaScript bridges and console callbacks send
	 * them from other threads.
	 */
	private final int STATUS_HIDE_FULL_SCREEN = 0;
	private final int STATUS_HIDE_BUTTOM = 1;
	private final int STATUS_SHOW_FULL_SCREEN = 2;
	private final int STATUS_SHOW_BUTTOM = 3;

	/**
	 * Only ever incremented. Both reload branches in the handler require it to be 0, so the
	 * handler retries or switches the ad at most once per activity instance.
	 */
	private int countErrorOpen = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. audioManager must exist before findViews links it to the podcast
        // view, and findViews must run before initFields, whose initViews uses the pager and
        // navigation views.
        super.onCreate(savedInstanceState);

        dialogStack = new Stack<DialogFragment>();
        audioManager = AudioServiceManager.getInstance();
        handlerThread = new HandlerThread("[[BFM] PadDocumentDetailsActivity] UpdateDocumentsThread");
        handlerThread.start();
        // The background looper stays alive until onDestroy quits the thread.
        backgroundHandler = new Handler(handlerThread.getLooper());

        setContentView(R.layout.pad_activity_document_details);

        findViews();
        // initFields reads the extras without a null check, so the activity must be started with
        // extras.
        initFields(getIntent().getExtras(), savedInstanceState);
        // The no-argument Handler binds to the current thread's looper, which is the main thread
        // here. The bridge callbacks send messages to it, so the view changes happen on the main
        // thread.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Trace with "AD_IS_FULL_SCREEN" true and countErrorOpen 0: the counter
                    // becomes 1 and showAdAgain restores the full-screen flags, so showAd loads
                    // the full-screen ad once more. Otherwise the full-screen ad is hidden, and on
                    // a first failure the flags switch to the bottom ad.
                    case STATUS_HIDE_FULL_SCREEN:
                    	if (sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && countErrorOpen == 0) {
                    		countErrorOpen ++;
                    		showAdAgain("AD_IS_BUTTON", "AD_IS_FULL_SCREEN");
                		} else {
                			hideFullScreenAd();
                			if (countErrorOpen < 1) {
                				countErrorOpen ++;
                				showAdAgain("AD_IS_FULL_SCREEN", "AD_IS_BUTTON");
                			}
                		}
                        break;
                    // Trace with "AD_IS_FULL_SCREEN" true and countErrorOpen 0: the flags switch
                    // to the bottom ad and it is loaded. Otherwise the bar is hidden, and on a
                    // first failure showAdAgain switches to the full-screen ad.
                    case STATUS_HIDE_BUTTOM:
                    	if (sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) && countErrorOpen == 0) {
                    		countErrorOpen ++;
                    		showAdAgain("AD_IS_FULL_SCREEN", "AD_IS_BUTTON");
                		} else {
                			hideButtomAd();
                			if (countErrorOpen < 1) {
                				countErrorOpen ++;
                				showAdAgain("AD_IS_BUTTON", "AD_IS_FULL_SCREEN");
                			}
                		}
                        break;
                    // The ad, the dimming background and the close button appear together;
                    // hideFullScreenAd hides the same three views.
                    case STATUS_SHOW_FULL_SCREEN:
                    	fullScreenAd.setVisibility(View.VISIBLE);
                        backgroundImage.setVisibility(View.VISIBLE);
                        closeFullScreenAd.setVisibility(View.VISIBLE);
                        break;
                    case STATUS_SHOW_BUTTOM:
                    	buttomAdContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
        // Assigned after the handler is created. This is safe because the handler reads it only
        // when a message arrives, which needs an ad load that starts in onResume at the earliest.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();
    }
    


    @Override
    protected void onDestroy() {
        // The stack is dropped after clearing, so a later showCommentsByDocument or showSignIn on
        // this instance would meet a null field.
        if (dialogStack != null) {
            dialogStack.clear();
            dialogStack = null;
        }
        if (topBar != null) {
            topBar.release();
        }
        // Stops the background looper. HandlerThread.quit discards any database writes queued but
        // not yet run.
        handlerThread.quit();
        super.onDestroy();
    }



    private void findViews() {
        content = findViewById(R.id.pad_main_content);
        topBar = (DocumentTopBarLayout) findViewById(R.id.topBarDocument);
        viewPager = (PadDocumentViewPager) findViewById(R.id.pager);
        navigationView = (DocumentNavigationView) findViewById(R.id.pad_document_details_navigation);
        podcast = (PodcastView) findViewById(R.id.podcast_controlls);
        navigationProgress = findViewById(R.id.pad_document_details_progress);
        // The audio manager and podcast view are linked in both directions here; finish undoes
        // both links.
        audioManager.setPodcastView(podcast);
        podcast.setAudioManager(audioManager);
        
        buttomAd = (WebView)findViewById(R.id.pad_buttom_ad);
        buttomAdContainer = (RelativeLayout)findViewById(R.id.pad_bottom_bar);
        closeButtomAd = (ImageView)findViewById(R.id.pad_close_buttom_ad);
        
        fullScreenAd = (WebView)findViewById(R.id.pub_full_screen_ad);
        backgroundImage = (ImageView)findViewById(R.id.pub_background_ad);
        closeFullScreenAd = (ImageView)findViewById(R.id.pub_close_full_screen_ad);

        // A close handler exists before any document is bound; initTopBarButtons installs it again
        // together with the back handler.
        topBar.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Requires documentList and currentPosition to be set. Each source path in initFields calls it
     * once, and the blog and focus paths may do so only after a network fetch.
     */
    private void initViews() {
        navigationView.setItems(documentList, currentPosition, dynamicLoadMore);
        navigationView.setNavigationListener(this);

        viewPager.setOffscreenPageLimit(DocumentViewPager.getPageOffScreenLimit());
        viewPager.setOrientation(DirectionalViewPager.VERTICAL);
        adapter = new DocumentListPagerAdapter(getSupportFragmentManager(), getBlog(),documentList, false, documentParentType);
        adapter.setInstantiateListnener(this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition, false);

        // Binds the top bar directly, because the adapter may not yet have reported the current
        // page; onInstantiate needs the adapter, which was just created.
        onInstantiate(currentPosition);

        viewPager.setReadListener(new DocumentViewPager.OnReadListener() {
            @Override
            public void onRead(int position) {
                // A position equal to the list size is the extra page past the last document (see
                // onPageSelected), so it has no document to mark.
                if (position < documentList.size()) {
                    Document document = documentList.get(position);
                    // A document is marked read only once, and only when a parent type is known,
                    // because the DAO is chosen by that type. After saving, the favorites count is
                    // broadcast so listeners can refresh it.
                    if (!document.isAlreadyRead() && documentParentType != null) {
                        DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
                        document.setAlreadyRead(true);
                        documentDAO.update(document);
                        Log.d(TAG, "Set document " + document.documentID + " as read");
                        long counts = FavoritesDocument.countOfFavorites();
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
                                new Intent("ru.bfm.favorites_broadcast").putExtra(
                                        "DOCUMENT_COUNT", counts)
                        );
                    }
                    if (navigationView != null) {
                        // The navigation list is refreshed even for documents that were already
                        // read, so its item views re-render.
                        navigationView.getadAdapter().notifyDataSetChanged();
                    }
                }
            }
        });

        viewPager.setPageSelectListener(new DocumentViewPager.OnPageSelectListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                // Selecting the page past the last document fetches the next batch, continuing
                // from the last document's id with the same filter and type. The results are
                // appended to the adapter's data, and errors leave the list unchanged.
                if (position == documentList.size()) {
                    GetDocumentsListTask task = new GetDocumentsListTask() {
                        @Override
                        protected void onError(ErrorApi error) {
                        }

                        @Override
                        protected void onSuccess(DocumentsResponse response) {
                            // A connection failure shows a notification instead of appending
                            // anything.
                            if (getExecutionStatus() == AbstractTask.ExecutionStatus.ConnectionFailure) {
                                NotificationUtil.notifyConnectionProblem(PadDocumentDetailsActivity.this.getContext());
                            } else {
                                adapter.getData().addAll(response.result);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    };
                    DocumentsRequest documentsRequest = new DocumentsRequest.Builder().continuous(
                            documentList.get(Math.max(documentList.size() - 1, 0)).documentID, filterID,
                            documentParentType).build();
                    task.execute(documentsRequest);
                } else {
                    // Only real document positions rebind the top bar and move the navigation
                    // highlight.
                    initTopBarButtons(position);
                    if (navigationView != null) {
                        navigationView.selectPosition(position);
                    }
                }
            }
        });

    }

    private void initFields(Bundle bundle, Bundle savedInstanceState) {
        // With no KEY_INIT_DOC_ID extra, getInt returns 0.
        initDocumentId = bundle.getInt(KEY_INIT_DOC_ID);

        // -1 marks that no position was saved, so the launch extra is used instead; a missing
        // extra gives position 0.
        int initPos = -1;
        if (savedInstanceState != null) {
            initPos = savedInstanceState.getInt(KEY_INIT_POS, -1);
        }
        if (initPos == -1) {
            currentPosition = bundle.getInt(KEY_INIT_POS);
        } else {
            currentPosition = initPos;
            initDocumentId = -1; // setup only currentPosition
        }

        filterID = bundle.getInt(KEY_FILTER_ID);
        documentParentType = (DocumentDAO.DocumentParentType) bundle.getSerializable(KEY_DOC_TYPE);
        dynamicLoadMore = bundle.getBoolean(KEY_LOAD_MORE, true);
        isFavorite = bundle.getBoolean(KEY_FAVORITE, false);
        
        Blog blog = (Blog) bundle.getSerializable(KEY_BLOG);
        Focus focus = (Focus) bundle.getSerializable(KEY_FOCUS);
        // Source precedence is blog, then focus, then favorites, then the explicit id list;
        // exactly one of these branches runs and leads to initViews.
        if ( blog != null){
        	getDocListBy(blog);
	    } else if ( focus != null){
	    	getDocListBy(focus);
	    } else if (isFavorite) {
	        getDocListFavorites(initDocumentId);
	    } else {
	        // Saved ids are preferred over the launch array because they include documents that
	        // paging appended later.
	        if (savedInstanceState != null) {
	            documentsIds = savedInstanceState.getIntegerArrayList(KEY_DOC_IDS_LIST);
	        }
	        if (documentsIds == null) {
	            int docIds[] = bundle.getIntArray(KEY_DOC_LIST);
	            // ArrayUtils.toObject turns the int[] into Integer objects so it can back a
	            // mutable ArrayList.
	            documentsIds = new ArrayList<Integer>(Arrays.asList(ArrayUtils.toObject(docIds)));
	        }
	        DocumentDAO<Document> dao = DocumentDAO.getInstanceByDocumentType(documentParentType);
	        documentList = (ArrayList<Document>) dao.getDocumets(true, documentsIds.toArray(new Integer[documentsIds.size()]));
	        // Sorted by Document's natural ordering, so positions refer to the sorted list, and it
	        // may differ from the order of the ids.
	        Collections.sort(documentList);
	        initViews();
	    }
    }
    
    /**
     * Configures both ad web views but loads only one of them, chosen from the stored flags and a
     * coin flip. The result then flows through the JavaScript bridge and the handler.
     */
    private void showAd() {
    	fullScreenAd.setHorizontalScrollBarEnabled(false); // Set the Horizontal Scroll Bar false
    	fullScreenAd.setHorizontalScrollbarOverlay(false);
    	fullScreenAd.setVerticalScrollBarEnabled(false); // Set the Vertical Scroll Bar false
    	fullScreenAd.setVerticalScrollbarOverlay(false);
    	fullScreenAd.getSettings().setJavaScriptEnabled(true); // Enable JavaScript in Web View
    	fullScreenAd.getSettings().setLoadWithOverviewMode(true); 
    	fullScreenAd.setBackgroundColor(Color.TRANSPARENT);
    	
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Worked example at density 2 in landscape: heightPixels 1200 minus 80 minus a 50-pixel
        // status bar gives 1070. The ad becomes a 1070 by 1070 square with initial scale ceil(1070
        // / 700 * 100) = 153.
        int screenHeight = displaymetrics.heightPixels - (int) (AD_MARGIN * getResources().getDisplayMetrics().density)  - getStatusBarHeight();
        int screenWidth = displaymetrics.widthPixels  - (int) (AD_MARGIN * getResources().getDisplayMetrics().density) ;
        int myHeight;
        RelativeLayout.LayoutParams params =  ((RelativeLayout.LayoutParams) fullScreenAd.getLayoutParams());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
           	myHeight = screenHeight;
			params.width = myHeight;
			params.height = myHeight;
        } else {
           	// In portrait the square is sized from the width instead. For example, widthPixels
           	// 1200 minus 80 gives 1120, so the initial scale is 160.
           	myHeight = screenWidth;
			params.width = myHeight;
			params.height = myHeight;
        }
		fullScreenAd.setPadding(0, 0, 0, 0);
        fullScreenAd.setInitialScale((int)Math.ceil(myHeight / 700.0 * 100));
		fullScreenAd.setLayoutParams(params);
        fullScreenAd.getSettings().setSupportMultipleWindows(true);
		// The page script reaches FullScreenJavaScriptInterface as window.HtmlViewer and can call
		// showHTML and verifyHTML.
		fullScreenAd.addJavascriptInterface(new FullScreenJavaScriptInterface(PadDocumentDetailsActivity.this), "HtmlViewer");
    	
		fullScreenAd.setWebViewClient(new WebViewClient() {
            // Counts finished page loads. The first one triggers the image-height probe, and any
            // navigation after it is treated as a click on the ad.
            int countRedirect = 0;

            @Override
			public void onPageFinished(WebView view, String url) {
				if (countRedirect < 1) {
					// Sends the height of the page's first image to showHTML. If the probe itself
					// fails, the console callback below falls back to verifyHTML.
					view.loadUrl("javascript: window.HtmlViewer.showHTML(document.getElementsByTagName('img')[0].clientHeight);");
				}
				countRedirect++;
			}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideFullScreenAd();
            }
			
            // Always returns true, so the web view never navigates by itself. After the first load
            // a click hides the ad and opens the URL in another app if one can handle it, else
            // shows a toast; before the first load finishes, the navigation is just cancelled.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (countRedirect > 0){
            		hideFullScreenAd();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    PackageManager pm = getPackageManager();
            		List<ResolveInfo> activities = pm.queryIntentActivities(intent,0);
            		if (activities == null || activities.size() == 0) {
            			Toast toast = Toast.makeText(getContext(), R.string.open_ad, Toast.LENGTH_LONG);
            			toast.setGravity(Gravity.TOP, 0, 60);
				        toast.show();
            		} else {
            			startActivity(intent);
            		}
            	}
            	return true; 
            }
        });
		// A request for a new window hides the ad and hands the platform a fresh, unattached
		// WebView through the transport, so the popup is not shown here.
		fullScreenAd.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onCreateWindow(WebView view,
		    				boolean isDialog,
		    				boolean isUserGesture,
		    				Message resultMsg) {
		    	hideFullScreenAd();
		        WebView newWebView = new WebView(view.getContext());
		        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		        transport.setWebView(newWebView);
		        resultMsg.sendToTarget();
		        
		        return true;
		    }
		    
		    @Override
		    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		    	// A console message naming 'verifyHTML' hides the ad through the handler. One
		    	// naming clientHeight runs verifyHTML on the page's raw markup instead.
		    	if (message.contains("'verifyHTML'")){
					handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
				} else if (message.contains("clientHeight")) {
					fullScreenAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(document.getElementsByTagName('html')[0].innerHTML);");
				}
		        super.onConsoleMessage(message, lineNumber, sourceID);
		    }
		});
		// Consumes only move events, so the ad cannot be dragged or scrolled while taps still
		// reach the page.
		fullScreenAd.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return (event.getAction() == MotionEvent.ACTION_MOVE);
		    }
		});
		        
		buttomAd.setHorizontalScrollBarEnabled(false); // Set the Horizontal Scroll Bar false
		buttomAd.setHorizontalScrollbarOverlay(false);
		buttomAd.setVerticalScrollBarEnabled(false); // Set the Vertical Scroll Bar false
		buttomAd.setVerticalScrollbarOverlay(false);
		buttomAd.getSettings().setJavaScriptEnabled(true); // Enable JavaScript in Web View
		buttomAd.getSettings().setLoadWithOverviewMode(true); 
		buttomAd.setBackgroundColor(Color.BLACK);
        float buttomHeight = getResources().getDimension(R.dimen.pad_bottom_bar_height);
        // The scale follows the bar height in pixels; a bar 180 pixels high gives ceil(180 / 90 *
        // 100) = 200.
        buttomAd.setInitialScale((int)Math.ceil(buttomHeight / 90.0 * 100));
		buttomAd.setPadding(0, 0, 0, 0);
		buttomAd.getSettings().setSupportMultipleWindows(true);
 
		buttomAd.addJavascriptInterface(new  ButtomJavaScriptInterface(PadDocumentDetailsActivity.this), "HtmlViewer");
		buttomAd.setWebViewClient(new WebViewClient() {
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
                super.onReceivedError(view, errorCode, description, failingUrl);
                buttomAdContainer.setVisibility(View.GONE);
            }
			
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (countRedirect > 0){
            		buttomAdContainer.setVisibility(View.GONE);
            		Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    PackageManager pm = getPackageManager();
            		List<ResolveInfo> activities = pm.queryIntentActivities(intent,0);
            		if (activities == null || activities.size() == 0) {
            			Toast toast = Toast.makeText(getContext(), R.string.open_ad, Toast.LENGTH_LONG);
            			toast.setGravity(Gravity.TOP, 0, 60);
				        toast.show();
            		} else {
            			startActivity(intent);
            		}
            	}
            	return true; 
            }
        });
		buttomAd.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return (event.getAction() == MotionEvent.ACTION_MOVE);
		    }
		});
		buttomAd.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public boolean onCreateWindow(WebView view,
		    				boolean isDialog,
		    				boolean isUserGesture,
		    				Message resultMsg) {
		    	hideButtomAd();

		        WebView newWebView = new WebView(view.getContext());
		        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		        transport.setWebView(newWebView);
		        resultMsg.sendToTarget();
		        
		        return true;
		    }
		    
		    @Override
		    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		    	if (message.contains("'verifyHTML'")){
					handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
				} else if (message.contains("clientHeight")) {
					buttomAd.loadUrl("javascript: window.HtmlViewer.verifyHTML(document.getElementsByTagName('html')[0].innerHTML);");
				}
		        super.onConsoleMessage(message, lineNumber, sourceID);
		    }
		});
		
		
		// Each request gets a fresh random number in its rnd parameter, so repeated loads use
		// distinct URLs.
		String randomInt = String.valueOf(new Random().nextInt(1000000000));
		String sid;
		// The ad site id depends on which application package is running.
		if (BfmApplication.getInstance().getPackageName().equals("ru.vellevan.bfm")) {
			sid = "YOUR_ADRIVER_SID";
		} else {
			sid = "YOUR_ADRIVER_SID_ALT";
		}
		
		// The full-screen ad is used when "AD_IS_BUTTON" is unset and either "AD_IS_FULL_SCREEN"
		// is set or Math.random() comes out at 0.5 or above. With both flags unset that is an even
		// split; once the button flag is set, the bottom ad is always chosen until the handler
		// swaps the flags.
		if (!sharedPreferences.getBoolean("AD_IS_BUTTON", false) && 
				(sharedPreferences.getBoolean("AD_IS_FULL_SCREEN", false) || !(Math.random() < 0.5))){
			editor.putBoolean("AD_IS_BUTTON", false);
			editor.putBoolean("AD_IS_FULL_SCREEN", true);
			fullScreenAd.loadUrl("http://ad.adriver.ru/cgi-bin/erle.cgi?" +
					"sid="+sid+"&bn=964&target=top&rnd="+randomInt+"&w=100&h=100&bt=2&pz=0");			
		} else {
			editor.putBoolean("AD_IS_BUTTON", true);
			editor.putBoolean("AD_IS_FULL_SCREEN", false);
			buttomAd.loadUrl("http://ad.adriver.ru/cgi-bin/erle.cgi?" +
					"sid="+sid+"&bn=965&target=top&bt=41&pz=0&rnd="+randomInt+"&w=100&h=100&tail256=unknown");
		}
		
		// The chosen flags are committed before the load finishes, so the handler and
		// getContentHeight see the format actually in use.
		editor.commit();
		
		// Tapping the dimmed area around the full-screen ad closes it and consumes the touch.
		backgroundImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
		    	hideFullScreenAd();
				return true;
			}
		});
		
		// Closing the bottom ad clears "SHOW_AD" and restarts the activity with the same intent.
		// After the restart, getContentHeight no longer subtracts the bar height.
		closeButtomAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	hideButtomAd();
                finish();
                startActivity(getIntent());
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
     * Flips one format flag off and the other on, sets "SHOW_AD" and commits before showAd reads
     * the flags to pick a format.
     */
    private void showAdAgain(String typeDisable, String typeEnable) {
		editor.putBoolean(typeDisable, false);
		editor.putBoolean(typeEnable, true);
		editor.putBoolean("SHOW_AD", true);
		editor.commit();
    	showAd();
    }
    
    /**
     * Returns false when "SHOW_AD" has never been written.
     */
    private static boolean isShowAd() {
    	return sharedPreferences.getBoolean("SHOW_AD", false);
    }


    /**
     * Hiding the bar also clears "SHOW_AD", which affects the next onResume and getContentHeight.
     */
    private void hideButtomAd() {
    	buttomAdContainer.setVisibility(View.GONE);
    	notShowAd();
    }
    
    public int getStatusBarHeight() { 
      int result = 0;
      // Looks up the platform's status bar dimension by name; result stays 0 when the resource
      // does not exist.
      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resourceId > 0) {
          result = getResources().getDimensionPixelSize(resourceId);
      } 
      return result;
    }
    
	private void hideFullScreenAd() {
		 fullScreenAd.setVisibility(View.GONE);
	     backgroundImage.setVisibility(View.GONE);
	     closeFullScreenAd.setVisibility(View.GONE);
	     notShowAd();
	}

	/**
	 * commit writes synchronously, so a following read of "SHOW_AD" sees false.
	 */
	private void notShowAd() {
		editor.putBoolean("SHOW_AD", false);
		editor.commit();
	}
    
    private void getDocListFavorites(int docId) {
        DocumentDAO favoritesDocumentDAO = new FavoritesDocumentDAO();
        // The list always holds every favorite. When docId is -1 (after a restore) or is not
        // found, currentPosition keeps the value from initFields.
        documentList = (ArrayList<Document>) favoritesDocumentDAO.queryForAll();
        if (docId != -1) {
            int index = 0;
            for (Document document : documentList) {
                if (document.documentID == docId) {
                    currentPosition = index;
                    break;
                }
                index++;
            }
        }
        initViews();
    }
    
    private void getDocListBy(Blog blog) {
        DocumentDAO documentBlogDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        // Rows already stored for this filter are used directly. Otherwise the full list for the
        // filter is fetched with the progress view shown, and updateBlogs then reads it.
        if (documentBlogDAO.getBlogsCount(filterID) != 0) {
            updateBlogs();
        } else {
            UpdateDocumentsTask uldt = new UpdateDocumentsTask() {

                @Override
                protected void onPreExecute() {
                    navigationProgress.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onSuccess(DocumentsResponse response) {
                	navigationProgress.setVisibility(View.GONE);
                    // A cancelled task does not build the views.
                    if (!isCancelled()) {
                    	updateBlogs();
                    }

                }
            };
            DocumentsRequest documentsRequest = new DocumentsRequest.Builder().full(filterID, documentParentType).build();
            uldt.execute(documentsRequest);
        }
    }
    
    private void getDocListBy(Focus focus) {
        DocumentDAO documentFocusDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        // Same flow as the blog variant, but it counts and reads focus rows through updateFocus.
        if (documentFocusDAO.getFocusesCount(filterID) != 0) {
        	updateFocus();
        } else {
            UpdateDocumentsTask uldt = new UpdateDocumentsTask() {

                @Override
                protected void onPreExecute() {
                    navigationProgress.setVisibility(View.VISIBLE);
                }

                @Override
                protected void onSuccess(DocumentsResponse response) {
                	navigationProgress.setVisibility(View.GONE);
                    if (!isCancelled()) {
                    	updateFocus();
                    }

                }
            };
            DocumentsRequest documentsRequest = new DocumentsRequest.Builder().full(filterID, documentParentType).build();
            uldt.execute(documentsRequest);
        }
    }
    
    private void updateBlogs() {
    	DocumentDAO documentBlogDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        // Reads this filter's blog documents. The loop does not break, so the last document
        // matching initDocumentId sets the position; with no match the position is left unchanged.
        documentList = (ArrayList<Document>) documentBlogDAO.getBlogs(filterID);
        int len = documentList.size();
        for ( int i = 0; i < len; i++){
        	if (documentList.get(i).documentID == initDocumentId) {
        		currentPosition = i;
        	}
        }
		initViews();
    }
    
    private void updateFocus() {
    	DocumentDAO documentFocusDAO = DocumentDAO.getInstanceByDocumentType(documentParentType);
        // Same lookup as updateBlogs over the focus documents for this filter.
        documentList = (ArrayList<Document>) documentFocusDAO.getFocuses(filterID);
        int len = documentList.size();
        for ( int i = 0; i < len; i++){
        	if (documentList.get(i).documentID == initDocumentId) {
        		currentPosition = i;
        	}
        }
		initViews();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        audioManager.onSaveInstanceState(outState);

        // Only the position and the id list are saved; blog, focus and favorites lists are rebuilt
        // from the launch extras on restore.
        outState.putInt(KEY_INIT_POS, currentPosition);

        if (documentsIds != null) {
            outState.putIntegerArrayList(KEY_DOC_IDS_LIST, documentsIds);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        audioManager.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void moveToPosition(int position) {
        viewPager.setCurrentItem(position, true);
    }


    @Override
    public void onInstantiate(int position) {
        // Rebinds the top bar only when the page just created is the current one, so off-screen
        // pages created by the pager leave it alone.
        if (adapter != null) {
            if (currentPosition == position) {
                initTopBarButtons(position);
            }
        }
    }

    private void initTopBarButtons(int position) {
        if (topBar == null) {
            Log.e(TAG, "initTopBarButtons (pos: " + position + "): top bar is NULL");
            return;
        }
        // The extra loading page, where position equals the size, and negative positions only log,
        // leaving the top bar on its previous document.
        if (position < documentList.size() && position >= 0) {
            Document document = documentList.get(position);
            topBar.setZoomUpdater(adapter);
            topBar.setDocument(document);
            topBar.setDocumentParentType(documentParentType);
            topBar.init(this);

            topBar.setOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops a single-page document added by showDocument before closing the
                    // activity itself.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    } else {
                        finish();
                    }
                }
            });

            topBar.setOnCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        } else {
            Log.e(TAG, "initTopBarButtons: out of bounds, position = " + position + ", size = " + documentList.size());
        }
    }



    @Override
    public void setTopBarVisible(boolean visible) {
    }

    @Override
    public void loadNextDocuments() {
        // The flag blocks a second request while one is running. An empty list sends no request,
        // because there is no last document to continue from.
        if (isLoading) return;
        if (documentList.size() > 0) {
            Log.d(TAG, "     !!!       loadNextDocuments");
            final Document lastDocument = documentList.get(documentList.size() - 1);
            GetDocumentsListTask task = new GetDocumentsListTask() {
                @Override
                protected void onError(ErrorApi error) {
                    isLoading = false;
                    super.onError(error);
                }

                @Override
                protected void onSuccess(DocumentsResponse response) {
                    isLoading = false;
                    Log.d(TAG, "new documents size: " + response.result.size());
                    for (final Document document : response.result) {
                        // Only published documents are appended to the list and the id list, and
                        // each is saved to the database on the background thread.
                        if (document.isPublished()) {
                            documentList.add(document);
                            if (documentsIds != null) {
                                documentsIds.add(document.documentID);
                            }
                            MainHelper.updateDocumentToDatabase(document, backgroundHandler,
                                    documentParentType);
                        }
                    }
                    navigationView.notifyDataSetChanged(response.result.size());
                }

                @Override
                protected void onPreExecute() {
                    isLoading = true;
                }
            };

            DocumentsRequest documentsRequest = new DocumentsRequest.Builder().continuous(lastDocument.documentID, filterID, documentParentType).build();
            task.execute(documentsRequest);
        }
    }

    @Override
	public boolean isFullScreen() {
        return false;
    }

    @Override
	public void setFullScreen(boolean fullscreen) {
    }

    @Override
	public boolean isMediaServiceBound() {
        return false;
    }

    @Override
	public void getMediaService(int clientID, FragmentNavigation.IMediaServiceGetter getCallback) {

    }

    @Override
	public void dropMediaService() {

    }

    @Override
	public void notifyRadioStarted() {

    }

    @Override
	public void performClickOnMenuPreviousPosition() {
        // Nothing for pad
    }

    public static int getContentHeight() {
        // Worked example: screen height 1280, top bar 64 and bottom bar 90. With "SHOW_AD" and
        // "AD_IS_BUTTON" both set the result is 1126; otherwise it is 1216.
        Context context = BfmApplication.getContext();
        int screenHeight = UiUtil.getScreenHeight(context);
        int headerHeight = context.getResources().getDimensionPixelSize(R.dimen.pad_top_bar_height);
    	int siteBarHeight = 0; 
        if (isShowAd()) {
            if (sharedPreferences.getBoolean("AD_IS_BUTTON", false)) {
                siteBarHeight = context.getResources().getDimensionPixelSize(R.dimen.pad_bottom_bar_height);
            }
        }
        return screenHeight - headerHeight - siteBarHeight;
    }

    public static int getContentHeightForWebView() {
    	Context context = BfmApplication.getContext();
        float dpi = context.getResources().getDisplayMetrics().density;    	
        // Converts the content height to dp and subtracts 40. For example, 1126 pixels at density
        // 2 gives 563 - 40 = 523.
        return (int) (getContentHeight() / dpi) - 40;
    }

    public static int getContentWidthForWebView(boolean isSingle) {
    	Context context = BfmApplication.getContext();
        float dpi = context.getResources().getDisplayMetrics().density;    	
    	int sWidth = UiUtil.getScreenWidth(context);
    	if (!isSingle) {
    		// Subtracts the navigation width divided by density. With screen width 1280, a
    		// 300-pixel navigation and density 2, the result is 1280 - 150 = 1130.
    		sWidth = (int) (sWidth - context.getResources().getDimensionPixelSize(R.dimen.pad_document_details_navigation_control_width) / dpi);
    	}
    	return sWidth;
    }
    
    @Override
    public void showDetailDocument(Fragment parentFragment,
            DocumentDetailListFragment documentDetailListFragment) {

    }

    @Override
    public void showBlogDetailDocument(Fragment parentFragment,
            BlogDocumentDetailListFragment documentDetailListFragment) {

    }

    @Override
    public void showDocument(Fragment parentFragment, int documentID, DocumentDAO.DocumentParentType documentParentType) {
        DocumentDetailFragment fragment = DocumentDetailFragment.create(documentID, documentParentType);
        fragment.setSinglePage(true);
        // Adds a single-page document over the main content on the back stack, so the top bar's
        // back button pops it.
        getSupportFragmentManager().beginTransaction().add(content.getId(), fragment).addToBackStack(null).commit();
        fragment.setTopBar(topBar);
    }

    @Override
    public void showDocumentListByFilterID(int filterID,
            DocumentDAO.DocumentParentType documentParentType) {
    }
    
    @Override
    public void showFocusDocumentListByFilterID(int filterID, Fragment parentFragment, String title, boolean backMode) {
		
	}

    @Override
    public void showBlogDocumentListByBlogID(Blog blog, Fragment parentFragment) {
    }

    @Override
    public void showSearchResult(String text) {

    }

    @Override
    public void showAboutFragment(Fragment parentFragment) {
    }

    @Override
    public void showCommentsByDocument(Fragment parent, Document doc) {
        // Clearing first keeps only the newest comment dialog as the sign-in target.
        dialogStack.clear();
        CommentListFragment commentListFragment = new CommentListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("DOCUMENT_ID", doc.documentID);
        bundle.putString("DOCUMENT_TITLE", doc.title);
        commentListFragment.setArguments(bundle);
        commentListFragment.show(getSupportFragmentManager(), "[BFM] CommentListFragment");
        dialogStack.push(commentListFragment);
    }

    @Override
    public void showSignIn(Fragment parent) {
        SignInFragment signInFragment = new SignInFragment();
        // Requires a comment dialog opened earlier; Stack.peek throws EmptyStackException on an
        // empty stack. The target and request code 5001 let SignInFragment send its result to that
        // dialog.
        DialogFragment target = dialogStack.peek();
        signInFragment.setTargetFragment(target, 5001);
        signInFragment.show(getSupportFragmentManager(), "[BFM] SignInFragment");
    }


    @Override
    public void showNotificationBar(String text, View.OnClickListener onClickListener) {
    }

    @Override
    public void showNotificationProgressBar() {
    }

    @Override
    public void hideNotificationBar() {
    }

    @Override
    public void hideNotificationProgressBar() {
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return null;
    }

    @Override
    public AbstractTopBarFragment getRootTopBar() {
        return null;
    }

    @Override
    public DocumentedWebViewClient.PodCastCatcher getPodCastCatcher() {
        return podCastCatcher;
    }

    /**
     * Created with the instance, but it uses podcast, which findViews assigns, so playback
     * requests must come after onCreate.
     */
    private DocumentedWebViewClient.PodCastCatcher podCastCatcher = new DocumentedWebViewClient.PodCastCatcher() {
        @Override
        public void onPodCast(final String url) {
            podcast.startPlayback(url);
        }
    };

    @Override
    public void finish() {
        // Detaches the podcast view and the audio manager from each other. The null check means
        // only the first finish call does this.
        if (audioManager != null) {
            podcast.setAudioManager(null);
            audioManager.setPodcastView(null);
            audioManager = null;
        }
        super.finish();
    }

    @Override
    public void onRefresh() {
        // Not in pad
    }


    @Override
    public PhotoGalleryTopBarFragment getPhotoGalleryTopBarFragment() {
        return null;
    }

    @Override
    public AbstractFragment getTopBarFragment(String className) {
        return null;
    }


    @Override
    public void onBackPressed() {
        // Back closes a visible full-screen ad before any other back handling.
        if (fullScreenAd.getVisibility() == View.VISIBLE) {
        	hideFullScreenAd();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        DisconnectNotifier.getInstance().activate(this);
    	

        BfmApplication.Analytics.sendView(R.string.screen_name_doucument_details);
        // Shows the ad only when "SHOW_AD" is set; otherwise both ads are hidden, and each hide
        // commits "SHOW_AD" false again.
        if (isShowAd()) {
            showAd(); 
        } else {
        	hideFullScreenAd();
        	hideButtomAd();
        }
        super.onResume();
        
    }

    @Override
    protected void onPause() {
        DisconnectNotifier.getInstance().deActivate();
        super.onPause();
    }


    @Override
    public void showPhotoGallery(List<PhotoGalleryItem> items, int position, boolean withCounter) {
    	Intent intent = new Intent(this, GalleryActivity.class);
    	intent.putExtra("[BFM] GalleryActivity.photoGalleryArgs", (Serializable)items);
    	intent.putExtra("[BFM] GalleryActivity.position", position);
    	intent.putExtra("WITH_COUNTER_FLAG_KEY", withCounter);
    	startActivity(intent);
    }
    
    @Override
    public void openVideoLink(String url) {
        MainHelper.openVideoLink(url, this);
    	
    }

    /**
     * Bridge for the full-screen ad. Its methods are called on the script thread, so they send
     * messages to the main handler or post a runnable instead of touching views.
     */
    class FullScreenJavaScriptInterface {
		 
        private Context ctx;
 
        FullScreenJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }
 
        @JavascriptInterface 
        public void showHTML(String html) {
            // Integer.parseInt throws NumberFormatException on non-numeric input. A height of
            // exactly 100 hides the ad, and any other height passes the page markup, wrapped in
            // html tags, to verifyHTML.
            if (Integer.parseInt(html) == 100) {
				handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
			} else {
				// The bridge runs on the script thread; the web view takes calls on the main thread only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fullScreenAd.loadUrl("javascript: window.HtmlViewer.verifyHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');"); 
					}
				});
			}
        }
 
        @JavascriptInterface 
        public void verifyHTML(String html) {
            // Markup longer than 28 characters shows the ad; 28 characters or fewer hides it
            // through the handler.
            if (html.length() > 28){ 
				handler.sendEmptyMessage(STATUS_SHOW_FULL_SCREEN);
			} else {
				handler.sendEmptyMessage(STATUS_HIDE_FULL_SCREEN);
			}
        }
        
    }

    /**
     * Same bridge flow as the full-screen one, but it drives the bottom bar's show and hide
     * messages.
     */
    class ButtomJavaScriptInterface {
    	 
        private Context ctx;
 
        ButtomJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }
 
        @JavascriptInterface 
        public void showHTML(String html) {
            // A height of exactly 100 hides the bar; any other value checks the markup through
            // verifyHTML.
            if (Integer.parseInt(html) == 100) {
				handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
			} else {
				// The bridge runs on the script thread; the web view takes calls on the main thread only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						buttomAd.loadUrl("javascript: window.HtmlViewer.verifyHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');"); 
					}
				});
			}
        }
 
        @JavascriptInterface 
        public void verifyHTML(String html) {
            // Markup longer than 28 characters shows the bar; anything shorter hides it.
            if (html.length() > 28){ 
				handler.sendEmptyMessage(STATUS_SHOW_BUTTOM);
			} else {
				handler.sendEmptyMessage(STATUS_HIDE_BUTTOM);
			}
        }
        
    }

    private Blog getBlog() {
        // Reads the blog again from the launch extras each time; it is null for lists that are not
        // blog lists.
        return (Blog) getIntent().getExtras().getSerializable(KEY_BLOG);
    }
}
