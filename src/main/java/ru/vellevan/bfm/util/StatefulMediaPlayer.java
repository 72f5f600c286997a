/*
 * Mirrors MediaPlayer's lifecycle in its own state field, so callers can ask which calls are
 * allowed next. Each override calls the platform method first and records the state afterwards. A
 * call that throws IllegalStateException therefore leaves the recorded state as it was. The plain
 * constructor gives an EMPTY player with no station.
 */
package ru.vellevan.bfm.util;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * MediaPlayer that remembers its state and the station it was built for. A station player sets
 * the music stream and the station URL as its data source at once; a failed source marks ERROR.
 */
public class StatefulMediaPlayer extends MediaPlayer {

    private static final String TAG = "[BFM] StatefulMediaPlayer";

    public enum MPStates {
        EMPTY, CREATED, PREPARED, STARTED, PAUSED, STOPPED, ERROR
    }

    private MPStates state;
    private StreamStation streamStation;

    public StatefulMediaPlayer() {
        super();
        setState(MPStates.EMPTY);
    }

    public StatefulMediaPlayer(StreamStation station) {
        super();
        this.streamStation = station;
        // Set before the data source, while the player is still idle.
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // Any exception from setDataSource, such as an IOException for a bad URL, leaves the
            // player in ERROR.
            setDataSource(station.getStationUrl());
            setState(MPStates.CREATED);
        } catch (Exception e) {
            Log.e(TAG, "Can't set data source " + station.getStationUrl(), e);
            setState(MPStates.ERROR);
        }
    }

    /**
     * Public so callers can record states that no lifecycle override sets, such as ERROR.
     */
    public void setState(MPStates state) {
        this.state = state;
    }

    public StreamStation getStreamStation() {
        return streamStation;
    }

    /**
     * The given listener is wrapped so the state is PREPARED before the listener runs.
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        // Only this wrapper ever sets PREPARED, so a player prepared with no listener set stays
        // CREATED. The listener must not be null, because the wrapper calls it without a check.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                setState(MPStates.PREPARED);
                listener.onPrepared(mp);
            }
        });
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        setState(MPStates.STARTED);
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        setState(MPStates.PAUSED);
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        setState(MPStates.STOPPED);
    }

    @Override
    public void reset() {
        // reset returns the platform player to idle, which matches EMPTY; the station is kept.
        super.reset();
        setState(MPStates.EMPTY);
    }

    public boolean isEmpty() {
        return state == MPStates.EMPTY;
    }

    public boolean isCreated() {
        return state == MPStates.CREATED;
    }

    public boolean isPrepared() {
        return state == MPStates.PREPARED;
    }

    public boolean isStarted() {
        return state == MPStates.STARTED;
    }

    public boolean isPaused() {
        return state == MPStates.PAUSED;
    }

    public boolean isStopped() {
        return state == MPStates.STOPPED;
    }
}
