/*
 * Handles link taps and page-load events for a WebView showing one document. Custom-scheme links
 * go to FragmentNavigation or to a PodCastCatcher. Image links and outside web links go to an
 * ACTION_VIEW intent. Site links carrying a document id open that document in the app, and any
 * other URL loads in the same WebView. The loadingFinished and redirect flags follow site page
 * loads so that OnProgressListener's onEndLoading is called once a redirect chain settles.
 * shouldOverrideUrlLoading returns true on every path, so the WebView never loads a tapped URL by
 * itself.
 */
package ru.vellevan.bfm.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.util.HtmlHelper;

public class DocumentedWebViewClient extends WebViewClient {

    private static final String TAG = "[BFM] DocumentedWebViewClient";

    public static final String SHOW_STORY_ACTION = "showstory://";
    public static final String SHOW_YOU_TUBE_ACTION = "showyoutube://";
    public static final String SHOW_GALLERY_ACTION = "showgallery://";
    public static final String SHOW_COMMENTS_ACTION = "showcomments://";

    /**
     * Matched against the host's end in shouldOverrideUrlLoading, but as a substring of the whole
     * URL in onPageStarted and onPageFinished.
     */
    private static final String PATTERN_FOR_ITTERNAL_LOADING =  ".bfm.ru";
    /**
     * Requires an http or https scheme, a three-letter subdomain made of the listed letters, and a
     * path segment made of the listed letters. Group 1 captures the digits that follow as the
     * document id.
     */
    private static final String PATTERN_FOR_GET_DOCUMENT_ID = "https?:\\/\\/[pdaw]{3}.bfm.ru\\/[newsarticl]+\\/([0-9]+)\\??.*";

    private FragmentNavigation navigation;
    private OnProgressListener onProgressListener;
    private Fragment parent;

    /**
     * True while no site load is pending. The two flags together let onPageFinished skip the first
     * finish of a redirected load.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;
    private Document document;
    private DocumentDAO.DocumentParentType documentParentType;
    /**
     * Default catcher, replaced only by a non-null one, so podcast taps always have a target.
     */
    private PodCastCatcher podCastCatcher = new SimplePodCastCatcher();

    public DocumentedWebViewClient(Fragment parent, FragmentNavigation navigation,  Document document, DocumentDAO.DocumentParentType documentParentType) {
        this.parent = parent;
        this.navigation = navigation;
        this.document = document;
        this.documentParentType = documentParentType;
        setPodCastCatcher(navigation.getPodCastCatcher());
    }

    public void clearResources() {
        parent = null;
        navigation = null;
        document = null;
        documentParentType = null;
        onProgressListener = null;
        // setPodCastCatcher ignores null, so this call leaves the current catcher in place.
        setPodCastCatcher(null);
    }

    public void setPodCastCatcher(PodCastCatcher podCastCatcher) {
        if (podCastCatcher != null) {
            this.podCastCatcher = podCastCatcher;
        }
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        Log.d(TAG, "load res => " + url);
        super.onLoadResource(webView, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {

        Log.d(TAG, "load url => " + url);
        // Custom schemes are tested before the image and host checks, so a scheme link never
        // reaches the WebView.
        if (url.startsWith(SHOW_COMMENTS_ACTION)) {
            navigation.showCommentsByDocument(parent, document);
            BfmApplication.Analytics.trackEvent("Comments", "Open", document.title, Long.valueOf(document.documentID));
        } else if (url.startsWith("bfmpodcast://")) {
            BfmApplication.Analytics.trackEvent("Podcast", "Play", document.title, Long.valueOf(document.documentID));
            String broadCastUrl = url.replace("bfmpodcast://", "");
            if (broadCastUrl.startsWith("http//")) {
                broadCastUrl = broadCastUrl.replace("http//", "http://");
            }
            if (broadCastUrl.startsWith("https//")) {
                broadCastUrl = broadCastUrl.replace("https//", "https://");
            }
            if (!broadCastUrl.startsWith("http://") && !broadCastUrl.startsWith("https://")) {
                broadCastUrl = "http://" + broadCastUrl;
            }
            podCastCatcher.onPodCast(broadCastUrl);
        } else if (url.startsWith(SHOW_STORY_ACTION)) {
            String[] split = url.split("//");
            if (split.length == 2) {
                int id = Integer.valueOf(split[1]);
                navigation.showDocument(parent, id, documentParentType);
            }
        } else if (url.startsWith(SHOW_YOU_TUBE_ACTION)) {
            // Passes everything after the scheme prefix unchanged as the video link.
            navigation.openVideoLink(url.substring(SHOW_YOU_TUBE_ACTION.length(), url.length()));
        } else if (url.startsWith(SHOW_GALLERY_ACTION)) {
            // With a URL list, the whole gallery opens at the tapped photo's index. Without one, a
            // one-item gallery is built from the big image.
            if (document.getUrls() != null) {
                navigation.showPhotoGallery(Document.getPhotoItems(document), document.getPhotoIndexByUrl(url), true);
            } else {
                List<PhotoGalleryItem> items = new ArrayList<PhotoGalleryItem>();
                PhotoGalleryItem item = new PhotoGalleryItem();
                item.url = document.getBigImageUrl();
                item.title = document.getBigImageTitle();
                items.add(item);
                navigation.showPhotoGallery(items, 0, true);
            }
        } else if (HtmlHelper.isImageUrl(url)) {
            // URLs accepted by HtmlHelper.isImageUrl open outside the app. This check comes before
            // the host check, so site images open outside too.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            parent.getActivity().startActivity(intent);
        } else {

            // Site links (by their host) with a document id open natively; other site links fall
            // through and load in this view.
            if (String.valueOf(Uri.parse(url).getHost()).endsWith(PATTERN_FOR_ITTERNAL_LOADING)) {
                Pattern p = Pattern.compile(PATTERN_FOR_GET_DOCUMENT_ID);
                Matcher m = p.matcher(url);
                if (m.find()) {
                    // Opens the captured id natively and stops here. A site URL without an id
                    // falls through and loads in this WebView.
                    int documentID = Integer.parseInt(m.group(1));
                    navigation.showDocument(parent, documentID, documentParentType);
                    return true;
                }
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                parent.getActivity().startActivity(intent);
                return true;
            }

            // A load requested before the previous one finished counts as a redirect, so the next
            // site onPageFinished will not report the end.
            if (!loadingFinished) {
                redirect = true;
            }
            loadingFinished = false;
            webView.loadUrl(url);
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // Only site URLs start the progress indicator; other pages leave the flags untouched.
        if (url.contains(PATTERN_FOR_ITTERNAL_LOADING)) {
            loadingFinished = false;
            if (onProgressListener != null) {
                onProgressListener.onStartLoading();
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "loaded url => " + url);
        if (url.contains(PATTERN_FOR_ITTERNAL_LOADING)) {
            // Example: a normal load sets loadingFinished and calls onEndLoading. A redirected
            // load keeps loadingFinished false and only clears redirect, so the following finish
            // ends progress.
            if (!redirect) {
                loadingFinished = true;
            }

            if (loadingFinished && !redirect) {
                if (onProgressListener != null) {
                    onProgressListener.onEndLoading();
                }
            } else {
                redirect = false;
            }
        } else if (url.equals("about:blank")){
            if (onProgressListener != null) {
                onProgressListener.onEndLoading();
            }
        }
    }

    public OnProgressListener getOnProgressListener() {
        return onProgressListener;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    /**
     * Posts the navigation to the UI thread, so callers on another thread can use it. Both the
     * photo list and the index come from the current document.
     */
    public void showGallery(final String url) {
        parent.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigation.showPhotoGallery(Document.getPhotoItems(document), document.getPhotoIndexByUrl(url), true);
            }
        });
    }


    //---------------- INNER INTERFACES | CLASSES ----- START -------

    public interface OnProgressListener {

        public void onStartLoading();

        public void onEndLoading();

    }

    public interface PodCastCatcher {
        public void onPodCast(String podCastUrl);
    }

    /**
     * Only logs the URL, for when navigation supplies no catcher.
     */
    private class SimplePodCastCatcher implements PodCastCatcher {

        @Override
        public void onPodCast(String podCastUrl) {
            Log.i(TAG, "No listener for pocast " + podCastUrl);
        }
    }

    //---------------- INNER INTERFACES | CLASSES ----- FINISH -------
}
