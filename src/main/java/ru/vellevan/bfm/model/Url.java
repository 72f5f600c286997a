package ru.vellevan.bfm.model;

import java.io.Serializable;

/**
 * A link found in a document's text with its caption (label), e.g. an article image.
 */
public class Url implements Serializable {

    private String label;
    private String link;

    public Url(String label, String link) {
        this.label = label;
        this.link = link;
    }

    public Url(String link) {
        this(null, link);
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }
}
