/*
 * Keeps downloaded images as files named by the 32-digit hex MD5 of their URL, so contains and get
 * find an image without any index. A caller takes an id from getNewID, registers a listener on the
 * main thread and schedules the load. One background thread downloads and decodes the loads one at
 * a time, in the order they were scheduled. Each result is posted back to the main thread, where
 * the listener list is read and changed.
 */
package ru.vellevan.bfm.thirdparty.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Disk cache of images by URL in the app's cache dir. Scheduled loads download on a background
 * thread and are handed, scaled, to the registered listeners on the main thread.
 */
public class ImageCache {

    private static final String TAG = "[BFM] ImageCache";

    public interface OnImageLoadListener {
        /**
         * Called on the main thread for each loaded image until a listener returns true (it took
         * the image); that listener is then dropped.
         */
        boolean onImageLoaded(int id, Uri imageUri, Drawable image);
    }

    private static ImageCache instance;

    private final File dir;
    private final Resources resources;
    /**
     * With one worker, downloads never run in parallel, so two loads of one URL run one after the
     * other. If the first one succeeded, the second finds the cached file and skips the download.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counter behind getNewID; incrementAndGet makes the first id 1, and calls from several
     * threads never get the same id.
     */
    private final AtomicInteger lastId = new AtomicInteger();
    /**
     * Used on the main thread only.
     */
    private final List<OnImageLoadListener> listeners = new ArrayList<OnImageLoadListener>();

    private ImageCache(Context context) {
        dir = new File(context.getCacheDir(), "images");
        dir.mkdirs();
        resources = context.getResources();
    }

    /**
     * Synchronized, so two first calls can't build two caches. Only the application context is
     * kept, so the singleton does not hold the caller's activity.
     */
    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    public boolean contains(String url) {
        // Only finished downloads count, because a download in progress writes to a .tmp name and
        // is renamed at the end.
        return getFile(url).exists();
    }

    /**
     * Decodes the cached file of the url at full size.
     */
    public Bitmap get(String url) throws IOException {
        // Throws FileNotFoundException when the url is not cached, and BitmapFactory returns null
        // for a file it can't decode.
        InputStream in = new FileInputStream(getFile(url));
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    public int getNewID() {
        return lastId.incrementAndGet();
    }

    /**
     * Downloads the image unless cached, decodes it scaled down to about width x height and
     * reports it under the id; failures are only logged.
     */
    public void scheduleLoadImage(final int id, final Uri imageUri, final int width, final int height) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = getFile(imageUri.toString());
                    if (!file.exists()) {
                        download(imageUri.toString(), file);
                    }
                    final Bitmap bitmap = decodeScaled(file, width, height);
                    // A null bitmap means the file isn't a decodable image; the exception goes to
                    // the log below, and no listener hears of this id.
                    if (bitmap == null) {
                        throw new ImageCacheException("Can't decode " + imageUri);
                    }
                    if (BuildConfig.DEBUG) {
                        Log.d(TAG, "Loaded " + id + ": " + imageUri);
                    }
                    // Posted because the listener list may only be touched on the main thread; the
                    // drawable is built there with the app's resources.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyListeners(id, imageUri, new BitmapDrawable(resources, bitmap));
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Can't load image " + imageUri, e);
                }
            }
        });
    }

    /**
     * Call on the main thread; listeners are offered images in the order they were registered.
     */
    public void registerOnImageLoadListener(OnImageLoadListener listener) {
        listeners.add(listener);
    }

    /**
     * Deletes every cached file.
     */
    public void clear() {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void notifyListeners(int id, Uri imageUri, Drawable image) {
        // Offers the image to each listener in turn; the first one to return true is removed and
        // the rest are not asked. Example: with A and B registered, A returning false and B true
        // leaves only A.
        for (Iterator<OnImageLoadListener> it = listeners.iterator(); it.hasNext(); ) {
            if (it.next().onImageLoaded(id, imageUri, image)) {
                it.remove();
                break;
            }
        }
    }

    private File getFile(String url) {
        try {
            // BigInteger(1, ...) reads the digest as a positive number, and %032x pads it with
            // zeros to 32 lowercase hex digits, so every file name has the same length.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(dir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes to a temporary file first, so a broken download never counts as cached.
     */
    private void download(String url, File file) throws IOException, ImageCacheException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any final status but 200 fails the load before any file is made.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ImageCacheException("Response " + connection.getResponseCode() + " for " + url);
            }
            File tmp = new File(dir, file.getName() + ".tmp");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            tmp.renameTo(file);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Halves the size while the image stays at least width x height.
     */
    private static Bitmap decodeScaled(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the bounds, filling outWidth and outHeight without allocating
        // pixels. They are -1 when the file can't be read, which leaves sample at 1 and lets the
        // second decode return null.
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        // Example: a 1600x1200 file asked at 300x300 goes from 1 to 2 (800x600) to 4 (400x300) and
        // stops there, since 200x150 would fall below. So the result is never smaller than asked
        // unless the file already is.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
