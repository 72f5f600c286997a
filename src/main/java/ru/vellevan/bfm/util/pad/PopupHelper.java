/*
 * Shows a long-press popup menu for a document and routes its two items. The favourite item starts
 * FavoritesService with the document's parent type and id, and the share item hands the document
 * to MainHelper. The favourite item's title is picked from the document's favourite flag just
 * before the menu is shown, so the caller must pass a document whose flag is current.
 */
package ru.vellevan.bfm.util.pad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.service.FavoritesService;
import ru.vellevan.bfm.util.MainHelper;

public class PopupHelper {
    /**
     * PopupMenu is part of the platform only from API level 11. The annotation only quiets the
     * lint check, so callers on older devices must not reach this method.
     */
    @TargetApi(11)
    public static void showOnLongClickPopup(
            final Context context,
            View view,
            final Document document,
            final DocumentDAO.DocumentParentType documentParentType
    ) {
        PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_item_favorite:
                        toggleFavoriteStatus(document, context, documentParentType);
                        break;
                    case R.id.menu_item_share:
                        shareDocument(document, context, documentParentType);
                        break;
                }
                // Returning false reports the click as unhandled to the menu, although the item's
                // work has already been started in the switch.
                return false;
            }
        };

        PopupMenu popupMenu = new PopupMenu(context, view);
        popupMenu.setOnMenuItemClickListener(menuItemClickListener);

        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.document_item_popup_menu, popupMenu.getMenu());

        MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_item_favorite);
        // A document already in favourites gets the remove title, and any other document gets the
        // add title, so the menu always offers the opposite of the current state.
        menuItem.setTitle(document.isFavorite() ? R.string.remove_from_favorite : R.string.add_to_favorite);

        popupMenu.show();
    }

    /**
     * No favourite state changes here. The started service receives only the "DOCUMENT_TYPE" and
     * "DOCUMENT_ID" extras and works from those.
     */
    private static void toggleFavoriteStatus(Document document, Context context, DocumentDAO.DocumentParentType documentParentType) {
        Intent favoriteIntent = new Intent(context, FavoritesService.class);
        favoriteIntent.putExtra("DOCUMENT_TYPE", documentParentType);
        favoriteIntent.putExtra("DOCUMENT_ID", document.documentID);

        context.startService(favoriteIntent);
    }

    private static void shareDocument(Document document, Context context, DocumentDAO.DocumentParentType documentParentType) {
        MainHelper.shareDocument(document, context);
    }
}
