package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Список потоков воспроизведения
 *
 */
public class RadioStreamList {
    /**
     * Высокое качество
     */
    @JsonProperty("high")
    public String high;

    /**
     * Низкое качество
     */
    @JsonProperty("low")
    public String low;

    /**
     * Среднее качество
     */
    @JsonProperty("medium")
    public String medium;
}
