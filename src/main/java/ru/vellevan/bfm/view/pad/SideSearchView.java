/*
 * Side panel holding a search fragment; opening it focuses the search input and shows the soft
 * keyboard, and closing it hides the keyboard and clears the search before the panel is hidden.
 */
package ru.vellevan.bfm.view.pad;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.vellevan.bfm.fragment.base.SearchFragment;
import ru.vellevan.bfm.util.KeyboardHelper;

public class SideSearchView extends SideView {

    private FragmentActivity activity;
    private SearchFragment searchFragment;

    public SideSearchView(View underContent, FragmentActivity activity,
            Bundle savedInstanceState) {
        // Fixed id, the key this view is registered under in FeatureViewManager.
        super(FEATURE_ID_SEARCH, underContent);
        this.activity = activity;
        // A new fragment is added only on a fresh start; after a restore, the one the
        // FragmentManager recreated in the container is looked up instead.
        if (savedInstanceState == null) {
            searchFragment = new SearchFragment();
            searchFragment.setTopBarEnabled(false);
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(getContent().getId(), searchFragment).commit();
        } else {
            searchFragment = (SearchFragment) activity
                    .getSupportFragmentManager().findFragmentById(
                            getContent().getId());
        }
    }

    @Override
    public void open() {
        // The panel is made visible first, because an invisible view cannot take focus.
        super.open();
        searchFragment.getSearchInput().requestFocus();
        KeyboardHelper.show(activity);
    }

    @Override
    public void close() {
        // The keyboard is hidden and the search cleared while the panel is still visible, so the
        // next open starts with an empty search.
        KeyboardHelper.hide(activity);
        searchFragment.clearSearch();
        super.close();
    }

}
