/*
 * Builds the HTML for a document detail WebView on a loader thread. It renders a Mustache asset
 * template with the document's text, stories, images and an inlined jQuery string, then runs the
 * YouTube/Vimeo fixes. After that, parseUrls walks the markup with HtmlCleaner to rewrite image
 * links and iframes and to rebuild the document's Url list. The finished string is cached and
 * delivered again on later starts. Another thread can abort a run with setStoped(true); the load
 * then returns null at its next check. On pads the column layout is worked out from the screen
 * size and the density-based zoom.
 */
package ru.vellevan.bfm.task;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.samskivert.mustache.Mustache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.PadDocumentDetailsActivity;
import ru.vellevan.bfm.fragment.details.DetailFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Story;
import ru.vellevan.bfm.model.Url;
import ru.vellevan.bfm.util.HtmlHelper;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.util.Util;

public class InitWebViewTaskLoader extends AsyncTaskLoader<String> {
    public static final double SCALE_FACTOR_FOR_CHROME = 2;
    public static final double SCALE_FACTOR_FOR_NON_CHROME_MOBILE_MDPI = 1;
    public static final double SCALE_FACTOR_FOR_NON_CHROME_MOBILE_HDPI = 1.5;
    public static final double SCALE_FACTOR_FOR_NON_CHROME_MOBILE_XHDPI = 2.8;
    public static final double SCALE_FACTOR_FOR_NON_CHROME_MOBILE_XXHDPI = 3.5;
    public static final double SCALE_FACTOR_FOR_NON_CHROME_MOBILE_XXXHDPI = 3.5;
    public static final double SCALE_FACTOR_FOR_NON_CHROME_PAD = 1.4;

    private static final String TAG = "InitWebViewTaskLoader";
    private Blog blog;
    private Context context;
    /**
     * Volatile because setStoped writes it from another thread while loadInBackground reads it
     * between stages.
     */
    private volatile boolean isStoped = false;
    private boolean isSinglePage = false;
    /**
     * Cached output of the last full load; onStartLoading hands it back instead of rebuilding.
     */
    private String previousHtmlResult;
    /**
     * Volatile so onStartLoading on the main thread sees a running load and does not force a
     * second one.
     */
    private volatile boolean isInProcess = false;
    private Document document;
    /**
     * Base text size, scaled by DetailFragment.calculateFontSize with a multiplier of 1.0 to give
     * the template's fontSize.
     */
    private final int basicSize;

    public InitWebViewTaskLoader(Context context, Document document, int basicSize, boolean isSinglePage) {
        super(context);
        this.document = document;
        this.context = context;
        this.basicSize = basicSize;
        this.isSinglePage = isSinglePage;
    }

    public InitWebViewTaskLoader(Context context, Blog blog, Document document, int basicSize, boolean isSinglePage) {
        this(context, document, basicSize, isSinglePage);
        this.blog = blog;
    }

    /**
     * Reads a whole asset as text. Lines are appended with no separator, so the line breaks are
     * dropped from the returned string.
     */
    public static String readFromAsset(Context ctx, String assetFile) throws IOException {
        BufferedReader bufReader = new BufferedReader( new InputStreamReader( ctx.getAssets().open(assetFile)));
        StringBuilder buf = new StringBuilder();
        String str;

        while ((str=bufReader.readLine()) != null) {
            buf.append(str);
        }
        return buf.toString();
    }

    /**
     * Besides being public, this factor divides the pad column height in loadInBackground, because
     * text zoom makes content taller.
     */
    public static double getInitialScaleFactor() {
        return getPhoneInitScaleFactor();
    }

    /**
     * Maps the density bucket to one of the NON_CHROME_MOBILE constants.
     */
    private static double getPhoneInitScaleFactor() {

        double factor;
        // Util.getDensity() returns a density bucket index: 1 = mdpi ... 5 = xxxhdpi
        int density = Util.getDensity();

        // Example: bucket 2 gives 1.5 and bucket 3 gives 2.8.
        switch ( density ) {
            case 1:
                factor =  SCALE_FACTOR_FOR_NON_CHROME_MOBILE_MDPI;
                break;
            case 2:
                factor = SCALE_FACTOR_FOR_NON_CHROME_MOBILE_HDPI;
                break;
            case 3:
                factor = SCALE_FACTOR_FOR_NON_CHROME_MOBILE_XHDPI;
                break;
            case 4:
            // Bucket 4 falls through to the XXXHDPI constant; it equals the XXHDPI value, so both
            // buckets get 3.5.
            case 5:
                factor = SCALE_FACTOR_FOR_NON_CHROME_MOBILE_XXXHDPI;
                break;
            // Any other bucket value is treated like mdpi and gives 1.
            default:
                factor = SCALE_FACTOR_FOR_NON_CHROME_MOBILE_MDPI;
                break;
        }

        return factor;
    }

    @Override
    protected void onStartLoading() {
        Log.d(TAG, "[fragment] onStartLoading (" + hashCode() + ")");
        if (previousHtmlResult != null) {
            Log.d(TAG, "[fragment]    DELIVER (" + hashCode() + ")");
            deliverResult(previousHtmlResult);
        }

        if ((previousHtmlResult == null) && !isInProcess) {
            Log.d(TAG, "[fragment]    FORCE_LOAD (" + hashCode() + ")");
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }

    @Override
    public void deliverResult(String data) {
        Log.d(TAG, "[fragment] deliverResult (" + hashCode() + ")");
        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public String loadInBackground() {
        Log.d(TAG, "[fragment] loadInBackground (" + hashCode() + ") 1");
        if (context == null) {
            Log.w(TAG, "fillWebContent: context == null - > return");
            return null;
        }

        isInProcess = true;

        BufferedInputStream bis;
        BufferedReader mustacheBufferedReader;
        try {
            // Pads and phones use different template assets; the pad one receives the extra column
            // keys set below.
            bis = new BufferedInputStream(context.getAssets().open(BfmApplication.isPad ? "BFMDetailDocumentPad.mustache" : "BFMDetailDocument.mustache"));
            mustacheBufferedReader = new BufferedReader(new InputStreamReader(bis));
        } catch (IOException e) {
            return null;
        }

        // The stop flag is checked between the expensive stages, so an abort takes effect at the
        // next checkpoint and not mid-step.
        if (isStoped) {
            isInProcess = false;
            return null;
        }

        String jquery;
        try {
            // The script text is passed to the template under "jquery", so the page needs no
            // separate script file.
            jquery = readFromAsset(context, "jquery-2.0.3.min.js");
        } catch (IOException e) {
            return null;
        }
        // The document itself goes into the image list, so the template can read its image fields;
        // with no big image URL the list stays empty.
        List<Object> images = new ArrayList<Object>();
        if (document.getBigImageUrl() != null) {
            images.add(document);
        }
        Map<String, Object> input = new HashMap<String, Object>();
        boolean disableImages = false;

        // The stories are copied so that sorting never reorders the document's own list.
        List<Story> stories = new ArrayList<Story>();
        if(document.getStories() != null) {
            stories.addAll(document.getStories());
        }

        if (stories.size() > 0) {
            Log.d(TAG, "*SORTING* " + document.title);
            try {
                // If the comparison throws, the stories are logged and the list stays in its
                // current order; it is still passed to the template.
                Collections.sort(stories);
            } catch ( Exception e) {
                Log.e(TAG, "Sorting stories ERROR", e);
                Log.i(TAG, " LIST OF STORIES:");
                for (Story story : stories) {
                    Log.i(TAG, story.toString());
                }
                Log.i(TAG, "----------------");
            }
            // hasStory is set only for a non-empty list, so the template's story section stays
            // absent otherwise.
            input.put("hasStory", true);
            input.put("story", stories);

        } else {
            Log.d(TAG, "initContent(): stories list of document is empty");
        }

        if (isStoped) {
            isInProcess = false;
            return null;
        }
        // Phone column width in pixels. On pads it is replaced by a dimension resource.
        int columnwidth = 288;

        // ------ pad
        if (BfmApplication.isPad) {
            final Resources resources = context.getResources();
            float density = resources.getDisplayMetrics().density;

            int contentWidthForLandscape = PadDocumentDetailsActivity.getContentWidthForWebView(isSinglePage);
            int contentHeightForLandscape = PadDocumentDetailsActivity.getContentHeight();

            // Height less than width counts as landscape and picks the landscape column dimension;
            // otherwise the portrait one is used.
            if (contentHeightForLandscape < contentWidthForLandscape) {
                columnwidth = resources.getDimensionPixelSize( R.dimen.pad_document_column_width_land);
            } else {
                columnwidth = resources.getDimensionPixelSize( R.dimen.pad_document_column_width_port);
            }

            int column_gap = 35;
            int margins = 20;

            // Example: width 1000 with column 300 gives (1000-20)/335 = 2 columns and padding
            // 980-670 = 310, so columnsWidth = 1000-20-310 = 670, exactly two column-plus-gap
            // slots.
            int numColumns = (contentWidthForLandscape - margins) / (columnwidth + column_gap);
            int rightColumnsPadding = (contentWidthForLandscape - margins) - (numColumns * ((columnwidth + column_gap)));

            int columnsWidth = contentWidthForLandscape - margins - rightColumnsPadding;

            int scrollBarHeight = 60;
            // The 60dp scroll bar is turned into pixels with the density. Example: height 800 at
            // density 2 leaves 680.
            int columnsHeight = contentHeightForLandscape - (int)(scrollBarHeight * density);
            double textZoom = getInitialScaleFactor();

            // The height is divided by the text zoom. Example: 680 / 1.5 = 453 after truncation.
            columnsHeight = (int)(columnsHeight / textZoom);

            input.put("columnsHeight", columnsHeight);
            input.put("columnsWidth", columnsWidth);
            input.put("rightColumnsPadding", rightColumnsPadding);
            input.put("columnWidthPlusGap", columnwidth + column_gap);

            // The portrait keys get the same values as the landscape ones, which are computed from
            // the current screen size.
            input.put("columnsHeightPortrait", columnsHeight);
            input.put("columnsWidthPortrait", columnsWidth);
            input.put("rightColumnsPaddingPortrait", rightColumnsPadding);
            input.put("columnWidthPlusGapPortrait", columnwidth + column_gap);
        }

        // Images keep a 4:3 ratio with the column width. Example: 288 gives 216.
        int imageheight = Math.round(0.75f*columnwidth);

        input.put("columnwidth", columnwidth);
        input.put("imageheight", imageheight);
        input.put("fontSize", DetailFragment.calculateFontSize(basicSize, 1.0f));
        input.put("title", document.title);
        input.put("date", document.getNavigationDate());
        input.put("fullHTML", document.fullText);
        input.put("images", images);
        input.put("announce", document.announceText);
        input.put("commentsCount", document.commentsCount);
        input.put("disableImages", disableImages);
        input.put("jquery", jquery);

        // The blog goes to the template only when it has an author name and the document has an
        // image URL.
        if((blog != null) && (blog.authorName != null) && (document.getImageUrl() != null)) {
            input.put("blog", blog);
        }

        input.put("shortFormattedDate", "shortDate");
        if (isStoped) {
            isInProcess = false;
            return null;
        }
        // The rendered HTML is stored in the cache field and then rewritten in place by the later
        // steps.
        previousHtmlResult = Mustache.compiler().compile(mustacheBufferedReader).execute(input);

        if (isStoped) {
            isInProcess = false;
            return null;
        }
        // The video fixes run before parseUrls, so the parser sees their output.
        previousHtmlResult = DetailFragment.fixYoutube(previousHtmlResult);
        previousHtmlResult = DetailFragment.fixVimeo(previousHtmlResult);

        boolean isBlog = (blog != null);
        previousHtmlResult = parseUrls(previousHtmlResult, isBlog);

        Log.d(TAG, "[fragment] loadInBackground (" + hashCode() + ") 6");
        isInProcess = false;
        return previousHtmlResult;
    }

    /**
     * Rewrites the rendered HTML in one traversal and rebuilds the document's Url list as a side
     * effect. When image loading is off in Settings, image sources and image links are moved into
     * data-image-url attributes and replaced by a placeholder or an inert link.
     */
    protected String parseUrls(String htmlResult, boolean isBlog) {
        final boolean on = Settings.getInstance().canLoadImages();
        HtmlCleaner cleaner = new HtmlCleaner();

        TagNode root = cleaner.clean(htmlResult);

        final List<Url> urls;
        // The document's list is reused and cleared or created and attached, so afterwards it
        // holds exactly the links found in this pass.
        if (document.getUrls() == null) {
            urls = new ArrayList<Url>();
            document.setUrls(urls);
        } else {
            urls = document.getUrls();
            urls.clear();
        }

        // The visitor carries state across nodes: an <a>, then an <img>, then a <div> caption are
        // linked together through previousTag, href, src and imageTag.
        root.traverse(new TagNodeVisitor() {
            final public static int
                NONE = 0,
                A = 1,
                IMG = 2,
                DIV = 3;

            int previousTag = NONE;
            String href = null;
            String src = null;
            String text = null;
            TagNode imageTag = null;

            @Override
            public boolean visit(TagNode tagNode, HtmlNode htmlNode) {
                if (htmlNode instanceof TagNode) {
                    final TagNode tag = (TagNode) htmlNode;
                    final String tagName = tag.getName();
                    if ("a".equals(tagName)) {
                        href = tag.getAttributeByName("href");
                        if (href != null) {
                            previousTag = A;

                            if (!on && (HtmlHelper.isImageUrl(href) || (href.startsWith("showgallery://")))) {
                                tag.addAttribute("data-image-url", href);
                                tag.removeAttribute("href");
                                tag.addAttribute("href", "javascript:;");
                            } else if (HtmlHelper.isImageUrl(href)) {

                            }
                        }
                    } else if ("img".equals(tagName)) {
                        src = tag.getAttributeByName("src");
                        if (src != null) {
                            previousTag = IMG;
                            imageTag = tag;
                            // With images off, the bundled placeholder asset is shown and the real
                            // source is kept in data-image-url.
                            if (!on) {
                                tag.addAttribute("data-image-url", src);
                                tag.removeAttribute("src");
                                tag.addAttribute("src", "file:///android_asset/image_placeholder.png");
                            }
                        }
                    } else if ("div".equals(tagName)) {
                        if ("img".equals(tag.getAttributeByName("class"))) {
                            String imageSrc = " ";

                            for(TagNode imageTag : tag.getAllElementsList(true)) {
                                if (imageTag.getName().equals("img")) {
                                    imageSrc += " " + imageTag.getAttributeByName("src");
                                }
                            }
                            tag.addAttribute("onclick", "window.location='showgallery://" + imageSrc + "'");
                        }

                        // A div that follows an img is taken as its caption. The trimmed text
                        // becomes the Url title, and the target is the enclosing link when there
                        // is one.
                        text = tag.getText().toString().trim();
                        if (text != null && previousTag == IMG) {
                            // A real wrapping link wins. With no link, or only the bare gallery
                            // scheme, the image source is used and the image is marked as
                            // unwrapped.
                            if ((href != null) && (!href.equals("showgallery://"))) {
                                Log.d(TAG, "new url = " + text + " => " + href);
                                urls.add(new Url(text, href));
                                if (!on) {
                                    imageTag.addAttribute("class", "image-without-a-wrappper");
                                }
                            } else {
                                Log.d(TAG, "new url = " + text + " => " + src);
                                urls.add(new Url(text, src));

                                if (imageTag != null && ((href == null) || (!href.equals("showgallery://")))) {
                                    imageTag.addAttribute("class", "image-without-a-wrappper");
                                }
                            }
                        }
                        // After a div the link state is cleared, so a caption is never paired with
                        // an image a second time.
                        text = null;
                        src = null;
                        href = null;
                        previousTag = DIV;
                    } else if ("iframe".equals(tagName)) {
                        // Each iframe is replaced by a paragraph link built from its src; the new
                        // node is inserted before the old one is removed, so it keeps its
                        // position.
                        String youtubeUrl = tag.getAttributeByName("src");
                        tagNode.insertChildBefore(tag, getYoutubeTag(youtubeUrl));
                        tag.removeFromTree();
                    } else {

                        // Any other tag closes a pending image that had no caption: its source is
                        // recorded as a Url without text, and the state is reset.
                        if ((previousTag == IMG) && (src != null)) {
                            Log.d(TAG, "new url = " + "NOTEXT" + " => " + src);
                            urls.add(new Url(src));
                            if (imageTag != null) {
                                imageTag.addAttribute("class", "image-without-a-wrappper");
                            }
                        }
                        previousTag = NONE;
                        text = null;
                        src = null;
                        href = null;
                    }
                }
                return true;
            }
        });

        // The output is wrapped in the root element's own tag, with getInnerHtml supplying the
        // content.
        StringBuilder buffer = new StringBuilder();
        buffer.append("<").append(root.getName()).append(">");
        buffer.append(cleaner.getInnerHtml(root));
        buffer.append("</").append(root.getName()).append(">");

        // On pads, for a blog with more than one link, the first collected Url is dropped from the
        // document's list.
        if(BfmApplication.isPad && isBlog && urls.size() > 1) {
            urls.remove(0);
        }

        return buffer.toString();
    }

    private TagNode getYoutubeTag(String url) {
        TagNode root = new TagNode("p");
        TagNode a = new TagNode("a");
        a.addAttribute("class", "bfmlink");
        a.addAttribute("href", "showyoutube://"+url);
        ContentNode content = new ContentNode("Посмотреть видео");
        a.addChild(content);
        root.addChild(a);
        return root;
    }


    /**
     * Setting this to true makes loadInBackground return null at its next checkpoint.
     */
    public void setStoped(boolean stop) {
        this.isStoped = stop;
    }
}
