package ru.vellevan.bfm.util;

/**
 * A stream to play: the label shown in the player notification and the stream URL.
 */
public class StreamStation {

    private String stationLabel;
    private String stationUrl;

    /**
     * Both values are kept as given, with no check for null or empty.
     */
    public StreamStation(String stationLabel, String stationUrl) {
        this.stationLabel = stationLabel;
        this.stationUrl = stationUrl;
    }

    public String getStationLabel() {
        return stationLabel;
    }

    public String getStationUrl() {
        return stationUrl;
    }
}
