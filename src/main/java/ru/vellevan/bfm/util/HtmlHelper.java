/*
 * Detects image URLs by a case-insensitive jpg, jpeg or png ending, so a trailing query string
 * makes the check false.
 */
package ru.vellevan.bfm.util;

public class HtmlHelper {

    public static boolean isImageUrl(String url) {
        String lowerCaseUrl = url.toLowerCase();
        if(lowerCaseUrl.endsWith("jpg") || lowerCaseUrl.endsWith("jpeg") || lowerCaseUrl.endsWith("png")) {
            return true;
        }
        return false;
    }
}
