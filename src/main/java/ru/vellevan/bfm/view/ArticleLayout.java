/*
 * Shows one document as an article: its title, its announce text and an image loaded through
 * ImageSetter with a placeholder and a progress view. Every constructor runs init, which inflates
 * the layout and finds the children, and setData fills them later. Clicks on the image are passed
 * to the listener given to setOnClickListener, with the current document attached as the clicked
 * view's tag so the listener can read it back.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.ImageSetter;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.util.UiUtil;

public class ArticleLayout extends RelativeLayout {
    private ImageView imageView;
    private TextView title;
    private TextView announce;
    /**
     * Kept from init because setData needs a context for ImageCache and for the screen size
     * lookups.
     */
    private Context context;

    private Document document;

    private View progressBar;
    private ProgressBar progressBarImg;
    private View.OnClickListener listener;

    public ArticleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ArticleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ArticleLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * The document must not be null, since its fields are read directly. Each call replaces the
     * document that later image clicks report.
     */
    public void setData(Document document) {
        this.document = document;
        title.setText(document.title);

        announce.setText(document.announceText);

        // A new ImageSetter is built on every call, so the screen size is read again each time.
        ImageSetter imageSetter =
                new ImageSetter(ImageCache.getInstance(context), getResources(),
                        UiUtil.getScreenWidth(context), UiUtil.getScreenHeight(context));
        // The image setting from Settings is read on each call, so a change to it takes effect on
        // the next setData.
        imageSetter
                .processImage(document.imageTypeBn, imageView, progressBar, Settings.getInstance().canLoadImages(),
                        false, R.drawable.article_image_placeholder);
    }

    private void init(Context context) {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.article_layout, this, true);

        imageView = (ImageView) findViewById(R.id.article_layout_image);
        progressBar = findViewById(R.id.article_layout_progress);
        progressBarImg = (ProgressBar) findViewById(R.id.progressBar);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set at click time, so it always holds the document from the latest
                // setData, or null if setData was never called.
                v.setTag(document);
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });

        title = (TextView) findViewById(R.id.article_layout_title);
        announce = (TextView) findViewById(R.id.article_layout_announce);

        this.context = context;
    }

    /**
     * super.setOnClickListener is never called, so the listener receives only image clicks and
     * taps elsewhere on the layout do not reach it.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.listener = l;
    }
}
