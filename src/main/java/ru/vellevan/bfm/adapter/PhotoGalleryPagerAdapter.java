/*
 * Pages through gallery items, creating a PhotoGalleryItemFragment for a position only when the
 * pager asks for it. FragmentStatePagerAdapter keeps nearby fragments and saves the state of the
 * others.
 */
package ru.vellevan.bfm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import ru.vellevan.bfm.fragment.PhotoGalleryItemFragment;
import ru.vellevan.bfm.model.PhotoGalleryItem;

public class PhotoGalleryPagerAdapter extends FragmentStatePagerAdapter {
    private final List<PhotoGalleryItem> items;

    public PhotoGalleryPagerAdapter(FragmentManager fragmentManager,
                                    List<PhotoGalleryItem> photoGalleryItems) {
        super(fragmentManager);
        // The list is kept by reference, so getCount and getItem reflect later changes to it.
        items = photoGalleryItems;
    }

    @Override
    public Fragment getItem(int position) {

        return PhotoGalleryItemFragment.create(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
