/*
 * Declares one callback, requestResumeFromFragment, for an implementing class.
 */
package ru.vellevan.bfm.activity.interfaces;

public interface ILiveCircleInsideActivity {
    public void requestResumeFromFragment();
}
