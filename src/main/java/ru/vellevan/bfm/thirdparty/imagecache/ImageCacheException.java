package ru.vellevan.bfm.thirdparty.imagecache;

/**
 * Custom exception thrown by the cache.
 */
public class ImageCacheException extends Exception {
    /**
     * Fixed serialization id, so serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 997874306474290980L;
    public ImageCacheException(String message) {
        super(message);
    }
}
