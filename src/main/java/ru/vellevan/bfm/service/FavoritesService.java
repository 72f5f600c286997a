package ru.vellevan.bfm.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.FavoritesDocumentDAO;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.FavoritesDocument;

/**
 * Toggles one document in the favorites table: removes its row when there is one, else copies the
 * document from its parent type's table. Then sets its favorite flag to match and announces the
 * favorites count by local broadcast.
 */
public class FavoritesService extends IntentService {

    private static final String TAG = "[BFM] FavoritesService";

    public static final String DOCUMENT_TYPE = "DOCUMENT_TYPE";
    public static final String DOCUMENT_ID = "DOCUMENT_ID";
    public static final String DOCUMENT_COUNT = "DOCUMENT_COUNT";
    public static final String BROADCAST = "ru.bfm.favorites_broadcast";

    public FavoritesService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DocumentDAO.DocumentParentType documentType = (DocumentDAO.DocumentParentType) intent.getSerializableExtra(DOCUMENT_TYPE);
        int documentID = intent.getIntExtra(DOCUMENT_ID, -1);

        FavoritesDocumentDAO favoritesDAO = new FavoritesDocumentDAO();
        FavoritesDocument favorite = favoritesDAO.findByDocumentID(documentID);
        if (favorite != null) {
            Log.d(TAG, "remove from favorites " + documentID);
            favoritesDAO.delete(favorite);
            favorite.setFavorite(false);
        } else {
            DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(documentType);
            Document document = documentDAO.findByDocumentID(documentID);
            // A document removed from the favorites list is no longer stored anywhere to copy.
            if (document != null) {
                Log.d(TAG, "add to favorites " + documentID);
                favorite = new FavoritesDocument(document);
                favorite.documentStatus = document.documentStatus;
                favoritesDAO.create(favorite);
                favorite.setFavorite(true);
            }
        }

        long count = FavoritesDocument.countOfFavorites(favoritesDAO);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST).putExtra(DOCUMENT_COUNT, count));
    }
}
