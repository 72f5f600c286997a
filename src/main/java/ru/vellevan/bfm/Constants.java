/*
 * Shared constants: the API base URL built from scheme, host and path, the mustache template names
 * for the phone and tablet layouts, the bundled jQuery file name and a document cache size.
 */
package ru.vellevan.bfm;

public interface Constants {
    public static final String API_SCHEMA = "http";
    public static final String API_HOST = "www.newsradio.example";
    public static final String API_PATH = "/api/iphone/1.0";
    public static final String API_URL = API_SCHEMA + "://" + API_HOST + API_PATH;
    public static final String MUSTACHE_TEMPLATE_FILE_NAME = "BFMDetailDocument.mustache";
    public static final String MUSTACHE_PAD_TEMPLATE_FILE_NAME = "BFMDetailDocumentPad.mustache";
    public static final String JQUERY_FILE_NAME = "jquery-2.0.3.min.js";
    public static final int DOCUMENTS_CACHE_SIZE = 21;
}
