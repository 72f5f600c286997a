/*
 * Opens the photo-of-the-day section from the phone's menu and checks its list, how it opens
 * GalleryActivity, and the paging at its end. openPhotos clicks the menu entry whose Rubric id is
 * PHOTO_OF_THE_DAY, waits for the getPhotoDay call and for more than three laid-out rows, and
 * returns the inner ListView. The tests compare rows with server.photoDays through header and
 * photo. GalleryActivity is built by hand from the intent the main activity started, since
 * Robolectric only records started activities.
 */
package ru.vellevan.bfm;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.vellevan.bfm.activity.GalleryActivity;
import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.model.Rubric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoDayTest extends Host {

    @Test
    public void theDaysShowAsSectionsAndAPhotoOpensTheGalleryAtIt() throws Exception {
        MainActivity main = launch();
        ListView list = openPhotos(main);
        // child 0 is the pull header; the first day has three photos, the second four
        assertEquals(server.photoDays.get(0).get("Title").asText(), header(list.getChildAt(1)));
        assertEquals(server.photoDays.get(1).get("Title").asText(), header(list.getChildAt(2)));
        // The second day's fourth photo spills into row 3. The asserts expect that row to have no
        // visible header and its unused slot 1 to be invisible, not gone.
        assertEquals(null, header(list.getChildAt(3)));
        assertEquals(View.INVISIBLE, photo(list.getChildAt(3), 1).getVisibility());

        // Slot 1 of row 2 is the second day's second photo, hence the caption "(2 из 4)" and the
        // description taken from PhotoGallery index 1.
        photo(list.getChildAt(2), 1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup takes the activity through create, start and resume, up to a visible window.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        until(() -> true);
        View info = gallery.findViewById(R.id.gallery_item_info_frame);
        assertEquals(server.photoDays.get(1).get("Title").asText() + " (2 из 4)",
                ((TextView) info.findViewById(R.id.caption)).getText().toString());
        assertEquals(server.photoDays.get(1).get("PhotoGallery").get(1).get("title").asText(),
                ((TextView) info.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aPhotoSeenBeforeShowsWithoutItsProgressWhenTheGalleryOpensAgain() throws Exception {
        MainActivity main = launch();
        ListView list = openPhotos(main);
        View first = photo(list.getChildAt(1), 0);
        // The same photo is opened twice. The second pass, a photo already shown once, is the case
        // the test name is about; the first pass must also end with the progress view gone.
        for (int i = 0; i < 2; i++) {
            first.performClick();
            ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            View pager = gallery.get().findViewById(R.id.galleryPager);
            until(() -> pager.findViewById(R.id.progress).getVisibility() == View.GONE);
            // Destroying the gallery before the next pass keeps only one gallery alive at a time.
            gallery.pause().stop().destroy();
        }
    }

    @Test
    public void theEndAppendsTheOlderDayOnceAndStops() throws Exception {
        MainActivity main = launch();
        ListView list = openPhotos(main);
        int rows = list.getAdapter().getCount();
        // rows counts every adapter item, footer included, so rows - 2 is the last day row before
        // the footer.
        list.setSelection(rows - 2);
        // Reaching the end must add exactly one row and bring the getPhotoDay calls to three.
        until(() -> list.getAdapter().getCount() == rows + 1 && photoDayCalls() == 3);
        // Three more scrolls to the end must leave the call count at three.
        for (int i = 0; i < 3; i++) {
            list.setSelection(list.getAdapter().getCount() - 2);
            until(() -> true);
        }
        assertEquals(3, photoDayCalls());
        // the row before the footer, as the adapter gives it whatever the images' heights
        View last = list.getAdapter().getView(list.getAdapter().getCount() - 2, null, list);
        assertEquals(server.photoDays.get(server.photoDays.size() - 1).get("Title").asText(), header(last));
    }

    /** Taps the menu's photos entry and waits for the first page of days. */
    private ListView openPhotos(MainActivity main) {
        ListView menu = (ListView) main.getSlidingMenu().findViewById(R.id.menuListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((Rubric) menu.getAdapter().getItem(i)).id == Rubric.PHOTO_OF_THE_DAY) {
                menu.performItemClick(null, i, i);
            }
        }
        // Waits for the request before looking at the list, then for more than three children: the
        // pull header and at least three day rows.
        until(() -> server.calls.contains("getPhotoDay"));
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.main_list_view)).getRefreshableView();
        until(() -> list.getAdapter() != null && list.getChildCount() > 3);
        return list;
    }

    private long photoDayCalls() {
        return server.calls.stream().filter("getPhotoDay"::equals).count();
    }

    private static String header(View row) {
        TextView header = (TextView) row.findViewById(R.id.photo_day_row_header);
        // A hidden header gives null, so a row that continues a day compares equal to null.
        return header.getVisibility() == View.VISIBLE ? header.getText().toString() : null;
    }

    private static View photo(View row, int index) {
        // The index-th child of the row's item holder is that photo slot.
        return ((ViewGroup) row.findViewById(R.id.bookRow_itemHolder)).getChildAt(index);
    }
}
