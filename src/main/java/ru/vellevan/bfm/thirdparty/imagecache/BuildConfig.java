package ru.vellevan.bfm.thirdparty.imagecache;

/**
 * Build configuration constants for this package.
 */
public class BuildConfig {
	public static final boolean DEBUG = false;
}
