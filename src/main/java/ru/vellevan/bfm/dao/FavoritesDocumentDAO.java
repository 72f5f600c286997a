/*
 * A document DAO for FavoritesDocument rows, backed by the favorites DAO from the RmiDBHelper
 * singleton.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.FavoritesDocument;

public class FavoritesDocumentDAO extends DocumentDAO<FavoritesDocument> {

	public FavoritesDocumentDAO() {
		super(RmiDBHelper.getInstance().getRMIFavoritesDocumentDao());
	}

}
