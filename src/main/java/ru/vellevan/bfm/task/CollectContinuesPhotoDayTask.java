/*
 * Extends the photo-day fetch so that, after the parent has parsed the JSON into a
 * PhotoDayResponse, every returned day and each of its gallery items is written to the database on
 * the background thread. The response then goes back unchanged.
 */
package ru.vellevan.bfm.task;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import ru.vellevan.bfm.dao.PhotoDayDAO;
import ru.vellevan.bfm.dao.PhotoGalleryItemDAO;
import ru.vellevan.bfm.model.PhotoDay;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.task.api.GetPhotoDayContinuousTask;
import ru.vellevan.bfm.task.responses.PhotoDayResponse;

public abstract class CollectContinuesPhotoDayTask extends GetPhotoDayContinuousTask {

    private static final String TAG = CollectContinuesPhotoDayTask.class.getSimpleName();

    @Override
    protected PhotoDayResponse asyncProcess(JsonParser jp, ObjectMapper mapper) throws JsonParseException, JsonMappingException, IOException {
        PhotoDayResponse response = super.asyncProcess(jp, mapper);
        List<PhotoDay> photoDayList = response.result;
        PhotoDayDAO photoDayDAO = new PhotoDayDAO();
        PhotoGalleryItemDAO photoGalleryItemDAO = new PhotoGalleryItemDAO();
        // Each day is created before its items, so an item's photoDay reference points at a row
        // that already exists when the item itself is saved.
        for(PhotoDay photoDay : photoDayList) {
            photoDayDAO.create(photoDay);
            for(PhotoGalleryItem photoGalleryItem : photoDay.photoGalleryTransient) {
                // Items arrive in the transient list without a parent link, so the back-reference
                // is set here before the insert.
                photoGalleryItem.photoDay = photoDay;
                photoGalleryItemDAO.create(photoGalleryItem);
            }
        }
        return response;
    }
}
