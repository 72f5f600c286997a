/*
 * Declares font-size increase and decrease steps, each paired with a query for whether that step
 * is currently allowed.
 */
package ru.vellevan.bfm.adapter.interfaces;

/**
 * Управление размером шрифта.
 */
public interface ZoomUpdater {

    void increaseFontSize();
    boolean canIncreaseFontSize();

    void decreaseFontSize();
    boolean canDecreaseFontSize();

}
