/*
 * One picture of a photo-of-the-day gallery, stored in table PhotoGalleryItem and mapped from JSON
 * keys equal to the field names; its photoDayId column is the link that PhotoDay.photoGallery
 * follows.
 */
package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Фото в фотогалереи фотографии дня
 *
 */
@DatabaseTable(tableName = "PhotoGalleryItem")
public class PhotoGalleryItem implements Serializable {
    @DatabaseField(generatedId = true)
    public int id;

    public final static String PHOTO_DAY_ID_FIELD_NAME = "photoDayId";
    /**
     * foreignAutoRefresh makes ORMLite load the whole parent PhotoDay whenever this item is read,
     * instead of only its id.
     */
    @DatabaseField(columnName = PHOTO_DAY_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    public PhotoDay photoDay;

    /**
     * Ссылка на сайт фотографии
     */
    @DatabaseField(canBeNull = true)
    @JsonProperty("sitePhotoUrl")
    public String sitePhotoUrl;

    /**
     * Ссылка на миниатюру
     */
    @DatabaseField(canBeNull = true)
    @JsonProperty("thumbUrl")
    public String thumbUrl;

    @DatabaseField(canBeNull = true)
    @JsonProperty("thumbUrl204")
    public String thumbUrl204;

    /**
     * Оригинал фото
     */
    @DatabaseField(canBeNull = true)
    @JsonProperty("url")
    public String url;

    /**
     * Заголовок
     */
    @DatabaseField(canBeNull = true)
    @JsonProperty("title")
    public String title;

    public PhotoGalleryItem() {
    }

    /**
     * Copies the link into url and the label into title; every other field stays null.
     */
    public PhotoGalleryItem(Url url) {
        super();
        this.url = url.getLink();
        title = url.getLabel();
    }
}
