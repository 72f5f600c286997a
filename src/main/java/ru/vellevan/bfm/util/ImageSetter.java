/*
 * Fills a thumbnail slot from an image URL in one of three ways. An empty URL hides the slot. A
 * cached image is decoded by a background AsyncTask. Otherwise the slot shows a placeholder and
 * either asks ImageCache to fetch the image, matching the result by a fresh ID through a
 * registered listener, or waits for a click to start the fetch. One overload handles a bare
 * ImageView with an optional progress view; the other handles a DocumentCellView, which toggles
 * image and progress together.
 */
package ru.vellevan.bfm.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.view.DocumentCellView;

public class ImageSetter {
    private final ImageCache imageCache;
    private final Resources resources;
    /**
     * Default width and height passed to scheduleLoadImage; the four-argument constructor replaces
     * them.
     */
    private int imageWidth = 112;
    private int imageHeight = 63;
    /**
     * Holds only the latest cache-hit decoding task, so that a later empty or cached request can
     * cancel it before it overwrites the view; the fetch-from-network path never touches it.
     */
    private SetImageTask setImageTask = null;

    public ImageSetter(ImageCache imageCache, Resources resources) {
        this.imageCache = imageCache;
        this.resources = resources;
    }

    public ImageSetter(ImageCache imageCache, Resources resources, int imageWidth, int imageHeight) {
        this.imageCache = imageCache;
        this.resources = resources;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * progressBar may be null. When loadImages is false, only the placeholder is shown. If
     * loadOnClick is also set, a click re-runs this method with loading forced on and
     * click-loading off, so the click handler is not installed a second time.
     */
    public void processImage(final String imageUrl, final ImageView imageView, final View progressBar, boolean loadImages, boolean loadOnClick,
                             final int noImageResourceId) {
        if (StringUtils.isEmpty(imageUrl)) {
            interruptSetImageTask();
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            if (imageCache.contains(imageUrl)) {
                interruptSetImageTask();
                if (progressBar != null)
                    progressBar.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                // Even cached images are decoded off the UI thread, because imageCache.get can do
                // IO and declares IOException.
                setImageTask = new SetImageTask(imageView, imageCache, resources);
                setImageTask.execute(imageUrl);
            } else {
                // The placeholder goes in before branching, so it is in place on both the deferred
                // path and the loading path.
                imageView.setImageResource(noImageResourceId);
                if (!loadImages) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                    if (loadOnClick) {
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                processImage(imageUrl, imageView, progressBar, true, false, noImageResourceId);
                            }
                        });
                    }
                } else {
                    // Disabling clicks keeps a thumbnail that earlier got a load-on-click listener
                    // from starting a second fetch while this one runs.
                    imageView.setClickable(false);
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    // Each request gets a fresh ID so that its listener can tell its own result
                    // apart from other results delivered through the same cache.
                    final int imageId = imageCache.getNewID();
                    Uri imageUri = Uri.parse(imageUrl);
                    imageCache.scheduleLoadImage(imageId, imageUri, imageWidth, imageHeight);

                    final ImageCache.OnImageLoadListener listener = new ImageCache.OnImageLoadListener() {
                        @Override
                        public boolean onImageLoaded(int id, Uri imageUrl, Drawable image) {
                            // Returns true only for its own ID and false for any other, leaving
                            // those results untouched.
                            if (id == imageId) {
                                if (progressBar != null)
                                    progressBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                imageView.setImageDrawable(image);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    };

                    imageCache.registerOnImageLoadListener(listener);
                }
            }
        }
    }

    /**
     * Follows the same decision tree for a DocumentCellView. The click handler falls back to the
     * ImageView overload with the cell's own thumbnail and progress views, so after that click,
     * visibility is set per view rather than through setShowImageAndProgress.
     */
    public void processImage(final String imageUrl, final DocumentCellView view, boolean loadImages, boolean loadOnClick,
                             final int noImageResourceId) {
        if (StringUtils.isEmpty(imageUrl)) {
            interruptSetImageTask();
            // Unlike the other branches, this one is posted to the view's queue, so the hide runs
            // on the UI thread later rather than inline.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setShowImageAndProgress(false, false);
                }
            });
        } else {
            if (imageCache.contains(imageUrl)) {
                interruptSetImageTask();
                // No visibility change happens here: the task's onPreExecute switches the cell to
                // progress, and onPostExecute shows the image or hides both when decoding gives
                // nothing.
                setImageTask = new SetImageTask(view, imageCache, resources);
                setImageTask.execute(imageUrl);
            } else {
                view.getThumbnail().setImageResource(noImageResourceId);
                if (!loadImages) {
                    view.setShowImageAndProgress(true, false);
                    if (loadOnClick) {
                        view.getThumbnail().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                processImage(imageUrl, view.getThumbnail(), view.getProgress(), true, false, noImageResourceId);
                            }
                        });
                    }
                } else {
                    view.getThumbnail().setClickable(false);
                    view.setShowImageAndProgress(false, true);
                    final int imageId = imageCache.getNewID();
                    Uri imageUri = Uri.parse(imageUrl);
                    imageCache.scheduleLoadImage(imageId, imageUri, imageWidth, imageHeight);

                    final ImageCache.OnImageLoadListener listener = new ImageCache.OnImageLoadListener() {
                        @Override
                        public boolean onImageLoaded(int id, Uri imageUri, Drawable image) {
                            if (id == imageId) {
                                view.setShowImageAndProgress(true, false);
                                view.getThumbnail().setImageDrawable(image);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    };

                    imageCache.registerOnImageLoadListener(listener);
                }
            }
        }
    }

    /**
     * Cancels with interruption allowed. A cancelled AsyncTask does not deliver onPostExecute, so
     * a superseded task does not overwrite the view.
     */
    private void interruptSetImageTask() {
        if (setImageTask != null) {
            setImageTask.cancel(true);
            setImageTask = null;
        }
    }

    /**
     * Static nested, so it holds no reference to the ImageSetter. view stays null for the
     * ImageView form, and only then are the progress toggles skipped.
     */
    private static class SetImageTask extends AsyncTask<String, Void, BitmapDrawable> {

        private ImageView img;
        private DocumentCellView view;
        private ImageCache imageCache;
        private Resources resources;

        public SetImageTask(DocumentCellView view, ImageCache imageCache, Resources resources) {
            this.view = view;
            this.img = view.getThumbnail();
            this.imageCache = imageCache;
            this.resources = resources;
        }

        public SetImageTask(ImageView view, ImageCache imageCache, Resources resources) {
            this.img = view;
            this.imageCache = imageCache;
            this.resources = resources;
        }

        @Override
        protected BitmapDrawable doInBackground(String... params) {
            BitmapDrawable drawable = null;
            if (!isCancelled()) {
                String imageUrl = params[0];
                Bitmap src = null;
                try {
                    // An IOException leaves src null, which ends as a null result; for a cell
                    // view, that hides both image and progress.
                    src = imageCache.get(imageUrl);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This second check skips building the drawable when cancellation arrived during
                // the possibly slow cache read.
                if (!isCancelled()) {
                    drawable = src == null ? null : new BitmapDrawable(resources,
                            src);
                }
            }
            return drawable;
        }

        @Override
        protected void onPreExecute() {
            if (view != null)
                view.setShowImageAndProgress(false, true);
        }

        @Override
        protected void onPostExecute(BitmapDrawable result) {
            // With a bare ImageView, a null result leaves the current content in place; only the
            // cell form hides itself.
            if (result != null) {
                img.setImageDrawable(result);
                if (view != null)
                    view.setShowImageAndProgress(true, false);
            } else {
                if (view != null)
                    view.setShowImageAndProgress(false, false);
            }
        }

    }

}
