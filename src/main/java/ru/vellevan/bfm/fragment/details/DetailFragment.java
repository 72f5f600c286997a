/*
 * Base fragment that renders a document's HTML body in a web view, with a progress bar shown in
 * its place while content loads. Once a document is set, initContent configures the web view and
 * starts a loader keyed by the document's id; onLoadFinished puts the returned HTML into the web
 * view and then applies the stored font scale with a script. Font scale is one value kept in
 * shared preferences, so it applies to every detail fragment. The loader is cancelled and
 * destroyed in onStop, and release drops view and client references.
 */
package ru.vellevan.bfm.fragment.details;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.interfaces.ZoomUpdater;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.AbstractFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.InitWebViewTaskLoader;
import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.view.CustomWebView;
import ru.vellevan.bfm.view.DocumentedWebViewClient;

/**
 * Base class for fragment which shows body data (as html)
 */
public abstract class DetailFragment extends AbstractFragment implements
		LoaderManager.LoaderCallbacks<String>, ZoomUpdater
{
	public static final String TAG = "[BFM] DetailFragment";

	/**
	 * Argument key for the document parent type; subclasses read it in getDataFromArguments.
	 */
	public static final String DOCUMENT_PARENT_TYPE_ID = "DOCUMENT_PARENT_TYPE_ID";
	private static final String KEY_SINGLE_PAGE = "DetailFragment:SINGLE_PAGE";

	protected static final int BASIC_FONT_SIZE = 13;
	public static final float FONT_SCALE_INCREMENT = 0.1f;
	/**
	 * Font scale bounds: 1.5 at most and 0.5 at least, moved in steps of 0.1 from the default 1.0.
	 */
	public static final float MAX_FONT_SCALE = 0.1f * 15;
	public static final float MIN_FONT_SCALE = 0.1f * 5;

	private static final float DEFAULT_FONT_SCALE = 0.1f * 10;

	private static final String FONT_SCALE_KEY = "FONT_SIZE_KEY";

	private InitWebViewTaskLoader loader;
	// this fragment and loader shared to one id in LoaderManager
	private int defaultLoderId = 0;
	protected AlertDialog.Builder adb;
	protected Document document;
	protected CustomWebView webView;
	protected Bundle webViewInstanceState;
	protected DocumentedWebViewClient client;
	protected DocumentDAO.DocumentParentType documentParentType;
	protected float fontZoom = DEFAULT_FONT_SCALE;

	protected boolean singlePage;

	protected volatile int webViewYScrollState = 0;

	protected ProgressBar progressBar;

	/**
	 * Stores the document and hands it straight to initContent, so this must only be called once
	 * the views exist.
	 */
	public void setDocument(Document doc)
	{
		this.document = doc;
		initContent();
		Log.d(TAG, "[progress] setDocument");
		showProgress(false);
	}

	public Document getDocument()
	{
		return document;
	}

	protected abstract boolean getDataFromArguments();

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The dialog builder is kept for showError, so showError must not run before this point or
		// after release clears it.
		adb = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});

		if (savedInstanceState != null)
		{
			singlePage = savedInstanceState.getBoolean(KEY_SINGLE_PAGE, false);
		}

		internalLiveCircle = null;
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(KEY_SINGLE_PAGE, singlePage);
		super.onSaveInstanceState(outState);
	}

	@Override protected boolean isReatined()
	{
		return false;
	}

	@Override public void onResume()
	{
		if (singlePage)
		{

			BfmApplication.Analytics.sendView(R.string.screen_name_doucument_details_single);

			if (document != null)
			{
				BfmApplication.Analytics.trackEvent(
						"Article",
						"Open document",
						document.title,
						(long) document.documentID);
			}
		}
		super.onResume();
	}

	@Override public void onStop()
	{
		// Cancels the running load first; the manager's entry for the same id is then destroyed so
		// a later start creates a fresh loader.
		dropLoader();

		if (getLoaderManager() != null)
		{
			getLoaderManager().destroyLoader(defaultLoderId);
		}
		super.onStop();
	}

	protected void initContent()
	{
		if (document == null)
		{
			progressBar.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		else
		{
			// The loader id changes with the document, so a different document never reuses
			// another document's cached result.
			defaultLoderId = document.id;

			setupWebView();

			// initLoader reuses an existing loader and its result for this id, but only on the
			// first call in paged mode; single-page mode and every later call go through
			// restartLoader, which discards the old load and starts again.
			if (!singlePage && loader == null)
			{
				Log.d(TAG, "[fragment] DetailFragment(" + hashCode() + ") -> INIT Loader( id: " + defaultLoderId + ") lm:" + getLoaderManager().hashCode());
				loader = (InitWebViewTaskLoader) getLoaderManager().initLoader(defaultLoderId, null, this);
			}
			else
			{
				Log.d(TAG, "[fragment] DetailFragment -> RESTART Loader( id: " + defaultLoderId + ")");
				loader = (InitWebViewTaskLoader) getLoaderManager().restartLoader(defaultLoderId, null, this);
			}
		}
	}

	public void dropLoader()
	{
		if (loader != null)
		{
			Log.d(TAG, "[fragment] DetailFragment(" + hashCode() + ") -> STOP Loader( id: " + loader.getId() + ")");
			loader.setStoped(true);
			loader.cancelLoad();
			loader = null;
		}
	}

	protected void setupWebView()
	{
		WebSettings settings = webView.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);

		if (BfmApplication.isPad)
		{
			settings.setUseWideViewPort(true);
		}
		settings.setLoadWithOverviewMode(true);

		client = new DocumentedWebViewClient(this, navigation, document, documentParentType);

		client.setOnProgressListener(new DocumentedWebViewClient.OnProgressListener()
		{
			@Override public void onStartLoading()
			{
				showProgress(true);
			}

			@Override public void onEndLoading()
			{
				// The 200 ms delay lets the page lay out before the scroll position saved in
				// onPause is restored and the progress bar is hidden.
				webView.postDelayed(new Runnable()
				{
					@Override public void run()
					{
						Log.d(TAG, "[progress] onEndLoading: run");
						webView.scrollTo(0, webViewYScrollState);
						showProgress(false);
					}
				}, 200);
			}
		});

		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			settings.setPluginState(WebSettings.PluginState.ON);
		}

		// Below API 17 every public method of the bridge, and by reflection any class, is open to
		// the page's script; from 17 on only its @JavascriptInterface methods are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			webView.addJavascriptInterface(client, "Android");
		}

		if (BfmApplication.isPad)
		{
			webView.setVerticalScrollBarEnabled(false);
		}
	}

	@Override public Loader<String> onCreateLoader(int id, Bundle args)
	{
		InitWebViewTaskLoader l = buildWebViewTaskLoader();
		// forceLoad starts the load at once instead of waiting for startLoading.
		l.forceLoad();
		Log.d(TAG, "[fragment] LOADER: onCreateLoader (id: " + id + ") in DetFr(" + hashCode() + ") " + l.hashCode());
		Log.d(TAG, "[LoaderManager] onCreateLoader id: " + id + "(" + l.hashCode() + ")");
		return l;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override public void onLoadFinished(Loader<String> loader, String body)
	{
		Log.d(TAG, "[fragment] LOADER: onLoadFinished  in DetFr(" + hashCode() + ")" + loader.hashCode());
		webView.loadDataWithBaseURL(null, body, null, "utf-8", null);
		// The loader's scale factor becomes a percentage for setInitialScale, and the cast
		// truncates: a factor of 1.255 gives 125.
		final int initScale = (int) (InitWebViewTaskLoader.getInitialScaleFactor() * 100);
		webView.setInitialScale(initScale);
		// The font script runs 100 ms after the HTML is handed over, giving the new body time to
		// exist before its style is set.
		webView.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				setupFontScale();
			}
		}, 100);

		Log.d(TAG, "[progress] onLoadFinished");
		showProgress(false);

	}

	/**
	 * Reloads the shared scale from preferences, so a change saved by another fragment is picked
	 * up here; a null web view makes this a no-op.
	 */
	public void setupFontScale()
	{
		if (webView != null)
		{
			fontZoom = getFontScale();
			updateFontSize(webView, BASIC_FONT_SIZE, fontZoom);
		}
	}

	@Override public void onLoaderReset(Loader<String> loader)
	{
		Log.d(TAG, "[fragment] onLoaderReset " + hashCode());
		// The manager is resetting this loader, so it is reset and started again to produce a new
		// body.
		loader.reset();
		loader.startLoading();
	}

	@Override public void onPause()
	{
		super.onPause();
		// A new bundle is made on every pause, so the saved state always reflects the latest
		// pause.
		webViewInstanceState = new Bundle();
		if (webView != null)
		{
			webView.saveState(webViewInstanceState);
			webViewYScrollState = webView.getScrollY();
		}
	}

	@Override public void increaseFontSize()
	{
		// No bounds are enforced here; callers are expected to check canIncreaseFontSize or
		// canDecreaseFontSize first.
		fontZoom += FONT_SCALE_INCREMENT;
		updateFontSize(webView, BASIC_FONT_SIZE, fontZoom);
	}

	@Override public void decreaseFontSize()
	{
		fontZoom -= FONT_SCALE_INCREMENT;
		updateFontSize(webView, BASIC_FONT_SIZE, fontZoom);
	}

	private void updateFontSize(WebView webView, int basicSize, float fontScale)
	{
		String jsScript = String.format("javascript:(document.body.style.fontSize = '%dpx');",
			calculateFontSize(basicSize, fontScale));
		// Below KitKat the script runs as a javascript: URL through loadUrl; from KitKat it goes
		// through evaluateJavascript with no result callback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			webView.loadUrl(jsScript);
		}
		else
		{
			webView.evaluateJavascript(jsScript, null);
		}
	}

	/**
	 * The scaled size is rounded to whole pixels: 13 at 1.0 gives 13, 13 at 1.5 gives 19.5 and
	 * rounds to 20, 13 at 0.5 gives 6.5 and rounds to 7.
	 */
	public static int calculateFontSize(int basicSize, float fontScale)
	{
		return Math.round(basicSize * fontScale);
	}

	/**
	 * Detaches the client from the web view and clears references; the null checks let it run even
	 * when the views or client were never created.
	 */
	public void release()
	{
		Log.d(TAG, "[fragment] " + getTagValue() + "(" + hashCode() + "): release()");
		navigation = null;
		documentParentType = null;

		if (client != null)
		{
			client.clearResources();
		}

		if (webView != null)
		{
			webView.setWebViewClient(null);
		}

		progressBar = null;

		adb = null;
	}

	protected void showProgress(boolean show)
	{
		// Views are touched only while the fragment is attached, because load callbacks can arrive
		// after it has been removed.
		if (isAdded())
		{
			Log.d(TAG, "[progress] showProgress -> " + show);
			// The progress bar and web view are always switched in opposite directions, so only
			// one of them is visible.
			progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
			webView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	protected void showError(ErrorApi error)
	{
		if (error != null)
			adb.setMessage(error.message).show();
		else
			adb.setMessage(R.string.error_internal).show();
	}

	protected InitWebViewTaskLoader buildWebViewTaskLoader()
	{
		return new InitWebViewTaskLoader(getActivity(), document, BASIC_FONT_SIZE, singlePage);
	}

	public static String fixYoutube(String resultHtmlString)
	{
		return resultHtmlString.replaceAll("(?<!:)//www\\.youtube\\.com", "http://www.youtube.com");
	}

	public static String fixVimeo(String resultHtmlString)
	{
		// Same rule as fixYoutube, applied to protocol-relative player.vimeo.com links.
		return resultHtmlString.replaceAll("(?<!:)//player\\.vimeo\\.com", "http://player.vimeo.com");
	}

	public static void saveFontScale(float fs)
	{
		Log.d(TAG, "[zoom] saveFontScale: " + fs);
		// commit writes synchronously, so getFontScale sees the new value immediately.
		BfmApplication.getPreferences().edit().putFloat(FONT_SCALE_KEY, fs).commit();
	}

	public static float getFontScale()
	{
		// Falls back to the default scale of 1.0 when nothing has been saved yet.
		float fs = BfmApplication.getPreferences().getFloat(FONT_SCALE_KEY, DEFAULT_FONT_SCALE);
		Log.d(TAG, "[zoom] getFontScale : " + fs);
		return fs;
	}

	@Override public boolean canIncreaseFontSize()
	{
		// The check uses the current value inclusively, so a scale of exactly 1.5 still allows one
		// more step.
		return fontZoom <= MAX_FONT_SCALE;
	}

	@Override public boolean canDecreaseFontSize()
	{
		return fontZoom >= MIN_FONT_SCALE;
	}

}
