package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Плеер радио
 *
 */
public class Radio {
    /**
     * Список потоков воспроизведения
     */
    @JsonProperty("StreamList")
    public RadioStreamList streamList;

    /**
     * По умолчанию используемый поток с потоков воспроизведения
     */
    @JsonProperty("DefaultStream")
    public String defaultStream;
}
