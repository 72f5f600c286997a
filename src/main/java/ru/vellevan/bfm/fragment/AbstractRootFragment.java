/*
 * Base for top-level screens that write their title into the host's root top bar each time they
 * resume, or clear it when a subclass shows an image there instead.
 */
package ru.vellevan.bfm.fragment;

import android.os.Bundle;

public abstract class AbstractRootFragment extends AbstractFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected boolean isDisplayImageInTop(){
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when detached or when the host has no root top bar; getFragmentTitle is called
        // only when no image is shown.
        if (null != navigation && null != navigation.getRootTopBar()) {
            // Display fragment title unless an image is shown in the top bar
            if( !isDisplayImageInTop() ) {
                navigation.getRootTopBar().setTitle(getFragmentTitle());
            } else {
                navigation.getRootTopBar().setTitle(null);
            }

       }
    }

    protected abstract String getFragmentTitle();

}
