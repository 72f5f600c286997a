/*
 * Side panel that hosts a favourites document list fragment in the container it shows, and reloads
 * that list each time it opens.
 */
package ru.vellevan.bfm.view.pad;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.documents.FavoritesListFragment;
import ru.vellevan.bfm.model.Rubric;

public class SideFavoriteView extends SideView {

    private FavoritesListFragment fragment;

    public SideFavoriteView(View underContent, FragmentManager fm,
            Bundle savedInstanceState) {
        // Fixed id, the key this view is registered under in FeatureViewManager.
        super(FEATURE_ID_FAVORITE, underContent);
        // On a fresh start the fragment is created and put into the container; after a restore the
        // FragmentManager has already re-added it there, so it is looked up by container id rather
        // than added a second time.
        if (savedInstanceState == null) {
            fragment = FavoritesListFragment.create(
                    Rubric.FAVORITES_RUBRIC_ID,
                    DocumentDAO.DocumentParentType.Favorites);
            fragment.setTopBarEnabled(false);
            fm.beginTransaction().replace(getContent().getId(), fragment)
                    .commit();
        } else {
            fragment = (FavoritesListFragment) fm
                    .findFragmentById(getContent().getId());
        }
    }

    @Override
    public void open() {
        // The list is reloaded before the panel becomes visible.
        fragment.updateDocumentsList();
        super.open();
    }

}
