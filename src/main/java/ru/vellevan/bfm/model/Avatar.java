/*
 * Serializable pair of avatar strings that Jackson maps from the TypeM and TypeB keys.
 */
package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Avatar implements Serializable {
    @JsonProperty("TypeM")
    public String typeM;
    @JsonProperty("TypeB")
    public String typeB;
}
