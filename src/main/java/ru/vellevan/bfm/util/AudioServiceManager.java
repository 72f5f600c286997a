/*
 * Keeps one MediaPlayerService for the whole app through the static instance. The first
 * getMediaService call starts and binds the service, and the callback is answered once it
 * connects. Later calls answer at once with the held service, after stopping its current user.
 * dropMediaService undoes both the binding and the start, so the next request binds again. The
 * save and restore methods carry the current client id across activity recreation, so a podcast
 * can be picked up again.
 */
package ru.vellevan.bfm.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.fragment.interfaces.IRadioServiceListener;
import ru.vellevan.bfm.service.MediaPlayerService;
import ru.vellevan.bfm.view.PodcastView;

/**
 * Application-wide holder of the media service: binds MediaPlayerService on the application
 * context and hands it to the radio (client id 1) or the podcast view (client id 2), stopping
 * whichever of them used it before.
 */
public class AudioServiceManager implements IRadioServiceListener {

    private static final String TAG = "[BFM] AudioServiceManager";

    private static final String CLIENT_ID_KEY = "AudioServiceManager.CLIENT_ID_KEY";

    private static AudioServiceManager instance;

    private Intent mediaServiceIntent;
    private ServiceConnection mConnection;
    /**
     * True only between onServiceConnected and a disconnect or drop; it guards unbindService,
     * which throws when no binding is registered.
     */
    private boolean bound;
    private MediaPlayerService mService;
    /**
     * Set by each new activity and read inside callbacks at the moment they run, so it may be set
     * after a restore has already started binding.
     */
    private PodcastView podcastView;

    public static AudioServiceManager getInstance() {
        if (instance == null) {
            instance = new AudioServiceManager();
        }
        return instance;
    }

    private AudioServiceManager() {
        mediaServiceIntent = new Intent(BfmApplication.getContext(), MediaPlayerService.class);
    }

    public void setPodcastView(PodcastView podcastView) {
        this.podcastView = podcastView;
    }

    /**
     * Saves the id of the client using the service, -1 when there is none.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(CLIENT_ID_KEY, mService == null || mService.getClient() == null ? -1 : mService.getClient().getClientId());
    }

    /**
     * A podcast that was playing is handed back to the podcast view set for the new activity.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only a podcast (2) is picked up again; radio (1) and no client (-1) do nothing here.
        if (savedInstanceState.getInt(CLIENT_ID_KEY, -1) == 2) {
            getMediaService(2, new FragmentNavigation.IMediaServiceGetter() {
                @Override
                public void onServiceReceived(MediaPlayerService service) {
                    if (podcastView != null) {
                        podcastView.interceptPodcast(service);
                    }
                }
            });
        }
    }

    @Override
    public void getMediaService(int clientID, final FragmentNavigation.IMediaServiceGetter getCallback) {
        Log.d(TAG, "[service] getMediaService, client id: " + clientID);
        if (mService != null) {
            int currentId = mService.getClient() == null ? -1 : mService.getClient().getClientId();
            // Radio keeps playing when the radio itself asks again; any other client stops it
            // first.
            if (currentId == 1 && clientID != 1) {
                Log.d(TAG, "[service] getMediaService: current client is RADIO -> shutdown radio");
                mService.resetMediaPlaer();
            } else if (currentId == 2 && podcastView != null) {
                Log.d(TAG, "[service] getMediaService: current client is PODCAST -> close podcast");
                podcastView.closePodacast(false);
            }
            // Here the callback runs at once on the calling thread; in the bind branch it runs
            // later, when the connection arrives.
            getCallback.onServiceReceived(mService);
        } else {
            Log.d(TAG, "[service] getMediaService: service is NULL -> bind");
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
                    mService = ((MediaPlayerService.MediaPlayerBinder) serviceBinder).getService();
                    bound = true;
                    getCallback.onServiceReceived(mService);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    bound = false;
                }
            };
            Context context = BfmApplication.getContext();
            // Started as well as bound, so the service keeps running after an unbind until
            // dropMediaService stops it.
            context.startService(mediaServiceIntent);
            context.bindService(mediaServiceIntent, mConnection, Context.BIND_ABOVE_CLIENT);
        }
    }

    @Override
    public void dropMediaService() {
        Context context = BfmApplication.getContext();
        if (bound) {
            context.unbindService(mConnection);
            bound = false;
        }
        if (mService != null) {
            mService.setClient(null);
            mService = null;
        }
        // stopService ends the service only once no binding remains, which is why the unbind comes
        // first.
        context.stopService(mediaServiceIntent);
        // With mService and mConnection both null, the next getMediaService takes the bind branch.
        mConnection = null;
    }

    @Override
    public void notifyRadioStarted() {
        if (podcastView != null) {
            podcastView.setVisibility(View.GONE);
        }
    }
}
