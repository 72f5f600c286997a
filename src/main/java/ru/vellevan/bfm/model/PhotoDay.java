/*
 * Photo of the day, stored by ORMLite in table PhotoDay and read from JSON by Jackson. Its gallery
 * is held two ways: photoGallery is the database side, a lazy ORMLite collection of
 * PhotoGalleryItem rows whose photoDay points here, and photoGalleryTransient takes the JSON
 * PhotoGallery array but has no column. getPhotoGalleryTransient hides the split by returning the
 * JSON list when it is set and the database collection otherwise.
 */
package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * Photo of the day
 *
 */
@DatabaseTable(tableName = "PhotoDay")
public class PhotoDay implements Serializable {
    /**
     * Generated by the database on insert and kept out of JSON.
     */
    @DatabaseField(generatedId = true)
    @JsonIgnore
    public int id;

    /**
     * Required column: a row with a null documentID cannot be inserted.
     */
    @JsonProperty("DocumentID")
    @DatabaseField(canBeNull = false)
    public String documentID;

    @JsonProperty("Title")
    @DatabaseField(canBeNull = true)
    public String title;

    @JsonProperty("PublicationTime")
    @DatabaseField(canBeNull = true)
    public Date publicationTime;

    @JsonProperty("SiteURL")
    @DatabaseField(canBeNull = true)
    public String siteURL;

    /**
     * Not eager, so the items are queried from the database when the collection is iterated, not
     * when this row is loaded.
     */
    @ForeignCollectionField(eager = false)
    @JsonIgnore
    public ForeignCollection<PhotoGalleryItem> photoGallery;

    @JsonProperty("PhotoGallery")
    public Collection<PhotoGalleryItem> photoGalleryTransient;

    public Collection<PhotoGalleryItem> getPhotoGalleryTransient() {
        // The JSON list wins when present; an object read from the database has it null, so the
        // foreign collection is returned instead.
        return photoGalleryTransient == null ? photoGallery : photoGalleryTransient;
    }

    public void setPhotoGalleryTransient(Collection<PhotoGalleryItem> photoGalleryTransient) {
        this.photoGalleryTransient = photoGalleryTransient;
    }

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getPublicationTime() {
        return publicationTime;
    }

    public void setPublicationTime(Date publicationTime) {
        this.publicationTime = publicationTime;
    }

    public String getSiteURL() {
        return siteURL;
    }

    public void setSiteURL(String siteURL) {
        this.siteURL = siteURL;
    }

    public ForeignCollection<PhotoGalleryItem> getPhotoGallery() {
        return photoGallery;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void syncWithJson() {

    }

    public void syncWithDatabase() {

    }

}
