/*
 * Declares callbacks to request a category's media service through a getter, drop that service,
 * and report that radio started.
 */
package ru.vellevan.bfm.fragment.interfaces;

import ru.vellevan.bfm.fragment.FragmentNavigation;

public interface IRadioServiceListener {
    void getMediaService(int category_id, FragmentNavigation.IMediaServiceGetter serviceGetter);

    void dropMediaService();

    void notifyRadioStarted();
}
