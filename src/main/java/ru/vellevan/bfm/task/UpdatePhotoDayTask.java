/*
 * Replaces the stored photo days and their gallery items with the list returned by the photo-day
 * request, then returns the parsed response for normal dispatch.
 */
package ru.vellevan.bfm.task;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import ru.vellevan.bfm.dao.PhotoDayDAO;
import ru.vellevan.bfm.dao.PhotoGalleryItemDAO;
import ru.vellevan.bfm.model.PhotoDay;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.task.api.GetPhotoDayListTask;
import ru.vellevan.bfm.task.responses.PhotoDayResponse;

public abstract class UpdatePhotoDayTask extends GetPhotoDayListTask{
    private static final String TAG = "[BFM] UpdatePhotoDayTask";

	@Override
	protected PhotoDayResponse asyncProcess(JsonParser parser, ObjectMapper mapper) throws IOException {
		PhotoDayResponse result = super.asyncProcess(parser, mapper);
		if(result.result != null) {
			PhotoDayDAO photoDayDAO = new PhotoDayDAO();
			PhotoGalleryItemDAO photoGalleryItemDAO = new PhotoGalleryItemDAO();
			// Both tables are emptied before anything is inserted, so the stored data matches only
			// this response.
			photoGalleryItemDAO.clearAllData();
			photoDayDAO.clearAllData();
			for(PhotoDay photoDay : result.result) {
				// Each day is created before its items, so every item below is linked to a day
				// that has already been stored.
				photoDayDAO.create(photoDay);
				for(PhotoGalleryItem photoGalleryItem : photoDay.photoGalleryTransient) {
					// Sets the back-reference that ties the item to its day before the item is
					// stored.
					photoGalleryItem.photoDay = photoDay;
					photoGalleryItemDAO.create(photoGalleryItem);
				}
			}
		}
		
		return result;
	}
}
