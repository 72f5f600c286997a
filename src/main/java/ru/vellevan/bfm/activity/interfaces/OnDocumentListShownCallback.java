/*
 * Declares one no-argument callback, onShown, for an implementing class.
 */
package ru.vellevan.bfm.activity.interfaces;

public interface OnDocumentListShownCallback {
    public void onShown();
}
