package ru.vellevan.bfm.util;

public class HtmlHelper {

    /**
     * Matches by suffix only, so query strings defeat it; null url throws.
     */
    public static boolean isImageUrl(String url) {
        String tmpUrl = url.toLowerCase();
        if(tmpUrl.endsWith("jpg") || tmpUrl.endsWith("jpeg") || tmpUrl.endsWith("png")) {
            return true;
        }
        return false;
    }
}
