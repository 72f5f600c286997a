/*
 * Full-screen toggle and per-page caption and description setters, implemented by GalleryActivity.
 */
package ru.vellevan.bfm.activity.interfaces;

public interface IGallery {

    boolean isFullScreen();

    void setFullScreen(boolean isFullScreen);

    void setCaptionText(String text, int position);

    void setDescriptionText(String text, int position);
}
