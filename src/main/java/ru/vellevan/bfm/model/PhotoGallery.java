package ru.vellevan.bfm.model;

import java.io.Serializable;

/**
 * Фотогалерея
 *
 */
public class PhotoGallery implements Serializable {
    /**
     * Ссылка на сайт фотографии
     */
    public String sitePhotoUrl;

    /**
     * Ссылка на миниатюру
     */
    public String thumbUrl;

    /**
     * Оригинал фото
     */
    public String url;

    /**
     * Заголовок
     */
    public String title;
}
