/*
 * A base DAO for PhotoGalleryItem rows, using the gallery item DAO from RmiDBHelper.
 */
package ru.vellevan.bfm.dao;

import ru.vellevan.bfm.model.PhotoGalleryItem;

public class PhotoGalleryItemDAO extends BaseDAO<PhotoGalleryItem> {

	public PhotoGalleryItemDAO() {
		super(RmiDBHelper.getInstance().getPhotoGalleryItemDao());
	}
}
