/*
 * Holds four image link strings that Jackson fills from the JSON keys TypeBnTitle, TypeBn,
 * TypeMnTitle and TypeMn; equality looks only at the two Mn fields, while toString prints all
 * four.
 */
package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import ru.vellevan.bfm.util.Util;

/**
 * Ссылка на картинку
 */
public class Image implements Serializable{
    /**
     * Локальный URL
     */
    @JsonProperty("TypeBnTitle")
    public String typeBnTitle;

    /**
     * Локальный URL
     */
    @JsonProperty("TypeBn")
    public String typeBn;

    /**
     * URL
     */
    @JsonProperty("TypeMnTitle")
    public String typeMnTitle;

    /**
     * URL
     */
    @JsonProperty("TypeMn")
    public String typeMn;

    @Override
    public boolean equals(Object object) {
        if(object instanceof Image) {
            Image image = (Image)object;
            // Only typeMn and typeMnTitle are compared through Util.isEqualsObjects, so images
            // that differ just in typeBn or typeBnTitle are equal; null or a non-Image argument
            // goes to false below.
            return Util.isEqualsObjects(typeMn,image.typeMn) && Util.isEqualsObjects(typeMnTitle,image.typeMnTitle);
        }
        return false;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("typeMnTitle:").append(typeMnTitle).append(" typeBnTitle:").append(typeBnTitle)
                .append(" typeMn:").append(typeMn).append(" typeBn:").append(typeBn);
        return sb.toString();
    }

}
