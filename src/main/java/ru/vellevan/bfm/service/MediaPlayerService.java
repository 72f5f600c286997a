/*
 * Plays an audio stream through a StatefulMediaPlayer while bound clients drive it and get
 * callbacks through IMediaPlayerServiceClient. initializePlayer builds a fresh player with this
 * service as every listener and prepares it asynchronously; onPrepared then calls
 * startMediaPlayer, which puts the service in the foreground with a notification, starts playback
 * and registers a call-state listener. onStartCommand starts a one-second watchdog that detects a
 * stalled position, releases the player and hands over to a five-second loop that polls
 * connectivity and rebuilds the saved station. The status field, changed through setStatus, gates
 * the watchdog and drives the start and finish broadcasts. setClient must be called before
 * initializePlayer(StreamStation), onError or onPrepared run, because they call mClient without a
 * null check.
 */
package ru.vellevan.bfm.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.activity.PadMainActivity;
import ru.vellevan.bfm.util.StatefulMediaPlayer;
import ru.vellevan.bfm.util.StreamStation;

public class MediaPlayerService extends Service
            implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "[BFM] MediaPlayerService";
	
	/**
	 * Starts as a player with no source; each initializePlayer call replaces it, so getMediaPlayer
	 * returns whichever player was created last.
	 */
	private StatefulMediaPlayer mMediaPlayer = new StatefulMediaPlayer();
	private final Binder mBinder = new MediaPlayerBinder();
    private PhoneStateListener phoneStateListener;
    /** The watchdog and restore timers, cancelled when the service is destroyed. */
    private final List<Timer> timers = new ArrayList<Timer>();

    private IMediaPlayerServiceClient mClient;

    public static final String ACTION_RADIO_PLAY_START = "ACTION_RADIO_PLAY_START";
    public static final String ACTION_RADIO_PLAY_FINISH = "ACTION_RADIO_PLAY_FINISH";

    /**
     * Status codes for setStatus; the watchdog only inspects the player while the status is
     * RADIO_STATUS.
     */
    public static final int FREE_STATUS = 0;
    public static final int RADIO_STATUS = 1;
    public static final int PODCAST_STATUS = 2;
    public static final int RESTORE_STATUS = 3;
    private int status = FREE_STATUS;

    /**
     * Station remembered by initializePlayer(StreamStation) so waitInternet can rebuild the same
     * stream after an outage.
     */
    private StreamStation saveStation;
    /**
     * Consecutive watchdog ticks with an unchanged position, and consecutive failed connectivity
     * checks; both are reset to 0 when their loop succeeds or gives up.
     */
    private int counterErrorDuration = 0;
    private int counterWaitDuration = 0;
    /**
     * Playback position seen on the previous watchdog tick; 0 means not yet recorded and never
     * counts as a stall.
     */
    private int lastPosition = 0;
    private boolean iStatus = false;

	public StatefulMediaPlayer getMediaPlayer(){
		return mMediaPlayer;
	}
	
	/**
	 * Playback does not begin here: prepareAsync returns at once and onPrepared starts the player,
	 * while onError handles a failed prepare.
	 */
	public void initializePlayer(StreamStation station) {

        saveStation = station;
        mClient.onInitializePlayerStart("Загрузка...");

        mMediaPlayer = new StatefulMediaPlayer(station);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);

        mMediaPlayer.prepareAsync();
	}

    /**
     * Unlike the station variant, this leaves saveStation unchanged and sends no loading notice to
     * the client; a failing setDataSource only marks the player's state as ERROR.
     */
    public void initializePlayer(String pathStream) {
        mMediaPlayer = new StatefulMediaPlayer();

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mMediaPlayer.setDataSource(pathStream);
        }
        catch (Exception e) {
            mMediaPlayer.setState(StatefulMediaPlayer.MPStates.ERROR);
        }

        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnErrorListener(this);

        mMediaPlayer.prepareAsync();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "[service] onBind");
        // Return the interface
        return mBinder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Resets the player to idle, so it needs a new source and prepare before playing; returning
     * true tells MediaPlayer the error was handled, so the completion listener is not called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mMediaPlayer.reset();
        mClient.onError();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false marks info events as unhandled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mClient.onInitializePlayerSuccess();
        Log.d("MediaPlayerService", "onPrepared() called");
        startMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "[service] onStartCommand");
        statusChecker();
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "[service] onCreate");

        super.onCreate();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "[service] onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Cancels every watchdog and restore timer, unregisters the current call listener and releases
     * the player.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "[service] onDestroy");
        for (Timer timer : timers) {
            timer.cancel();
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null && phoneStateListener != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mMediaPlayer.release();
    }

    /**
     * Timer ticks run on a background thread, so each tick is posted through a Handler bound to
     * the calling thread's Looper, and the player is only touched there; ticks start at once and
     * repeat every 1000 ms until a stall ends this timer and starts waitInternet.
     */
    public void statusChecker() {

        final Handler uiHandler = new Handler();
        final Timer statusTimer = new Timer();
        timers.add(statusTimer);
        statusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!statusStreamListener()) {
                            statusTimer.cancel();
                            waitInternet();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Polls every 5000 ms: four offline checks raise the counter from 0 to 4, and the fifth tick
     * gives up with a toast and FREE_STATUS, about 20 seconds in all; once online, the saved
     * station is prepared again and a new watchdog starts.
     */
    public void waitInternet() {

        final Timer restoreTimer = new Timer();
        timers.add(restoreTimer);
        final Handler uiHandler = new Handler();
        restoreTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(counterWaitDuration < 4) {
                            if (statusInternet()) {
                                initializePlayer(saveStation);
                                restoreTimer.cancel();
                                statusChecker();
                                counterWaitDuration = 0;
                            } else {
                                counterWaitDuration++;
                            }
                        } else {
                            restoreTimer.cancel();
                            counterWaitDuration = 0;
                            showToast();
                            setStatus(FREE_STATUS);
                        }
                    }
                });
            }
        }, 0, 5000);
    }

    /**
     * A network that is still connecting counts as online.
     */
    public boolean statusInternet() {

        ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if ((netInfo != null) && (netInfo.isConnectedOrConnecting())) {
            iStatus = true;
        } else {
            iStatus = false;
        }
        return iStatus;
    }

    public void showToast() {
        Toast.makeText(this, R.string.no_connection_radio_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false only after a stall: a nonzero position unchanged for 11 ticks in a row
     * (counter 11 > 10), e.g. stuck at 5000 ms for about 11 seconds, stops and releases the player
     * and sets RESTORE_STATUS; a moving position or a non-ready player resets the counter.
     */
    public boolean statusStreamListener() {
        boolean result = true;
        if(isReadyMediaPlayer()) {
            if(lastPosition == mMediaPlayer.getCurrentPosition() && lastPosition != 0) {
                counterErrorDuration++;
                result = true;
            } else {
                lastPosition = mMediaPlayer.getCurrentPosition();
                counterErrorDuration = 0;
                result = true;
            }
            if(counterErrorDuration > 10) {
                showToast();
                setStatus(RESTORE_STATUS);
                mMediaPlayer.stop();
                mMediaPlayer.release();
                result = false;
            }
        } else {
            counterErrorDuration = 0;
        }
        return result;
    }

    /**
     * Passing true to stopForeground also removes the playback notification.
     */
    public void pauseMediaPlayer() {

        Log.d("MediaPlayerService", "pauseMediaPlayer() called");
        mMediaPlayer.pause();
        stopForeground(true);
    }

    public void setClient(IMediaPlayerServiceClient client) {
        mClient = client;
    }

    public IMediaPlayerServiceClient getClient() {
        return mClient;
    }

    /**
     * Reads the label from getStreamStation(), so the player must have been built with a station;
     * the Builder is used from API 16 and the deprecated constructor below it, and tapping the
     * notification opens the tablet or phone main activity according to BfmApplication.isPad.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public void startMediaPlayer() {

        Context context = getApplicationContext();
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = new Notification.Builder(context).setSmallIcon(android.R.drawable.ic_media_play)
            		.setTicker("radio").setWhen(System.currentTimeMillis()).build();
		}
		else {
			notification = new Notification(android.R.drawable.ic_media_play, "radio",
		            System.currentTimeMillis());
		}
		
		Intent notificationIntent;
        if(BfmApplication.isPad) {
            notificationIntent = new Intent(this, PadMainActivity.class);
        } else {
            notificationIntent = new Intent(this, MainActivity.class);
        }
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses the
        // activity if it is already on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

        CharSequence contentTitle = getString(R.string.bfm);
        CharSequence contentText = mMediaPlayer.getStreamStation().getStationLabel();
		
        notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);

        // Entering the foreground before start keeps the service from being killed as a background
        // service while it plays.
        startForeground(1, notification);
		
		Log.d("MediaPlayerService", "startMediaPlayer() called");
		mMediaPlayer.start();

        // Listen for changes to the device call state.
        PhoneStateListener previousListener = phoneStateListener;
        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber){

                // An incoming call resets the player instead of pausing it, so playback needs a
                // new prepare.
                if (state == TelephonyManager.CALL_STATE_RINGING) {

                    // A player released by stopMediaPlayer or the watchdog throws from isPlaying;
                    // it has nothing to reset.
                    try {
                        if (mMediaPlayer.isPlaying()) {
                            mMediaPlayer.reset();
                        }
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "Media player has bad state", e);
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Each start registers a new listener and unregisters the one it replaces.
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            if (previousListener != null) {
                mgr.listen(previousListener, PhoneStateListener.LISTEN_NONE);
            }
            // The listener is kept in a field so onDestroy and the next start can unregister it.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
	}
	
	/**
	 * A released player cannot be restarted; playback needs another initializePlayer call.
	 */
	public void stopMediaPlayer() {
		stopForeground(true);
		mMediaPlayer.stop();
		
		mMediaPlayer.release();
	}

    /**
     * Reset returns the player to idle, so a new source and prepare are needed before it plays.
     */
    public void resetMediaPlaer() {
        stopForeground(true);
        mMediaPlayer.reset();
    }

    /**
     * getStatus is read before the field is overwritten: any change to RADIO_STATUS broadcasts a
     * start, even from RADIO_STATUS; leaving it broadcasts a finish, e.g. RADIO to RESTORE; FREE
     * to PODCAST broadcasts nothing.
     */
    public void setStatus(int statusPlaer) {
        if(statusPlaer == RADIO_STATUS) {
            sendBroadcast(new Intent(ACTION_RADIO_PLAY_START));
        } else if(getStatus() == RADIO_STATUS) {
            sendBroadcast(new Intent(ACTION_RADIO_PLAY_FINISH));
        }
        status = statusPlaer;
    }

    public int getStatus() {
        return status;
    }

    /**
     * True only when a player exists, is playing and the status is RADIO_STATUS; isPlaying on a
     * released player throws IllegalStateException, which is logged and yields false.
     */
    private boolean isReadyMediaPlayer() {

        boolean result = false;
        try {
            result = !((mMediaPlayer == null) || !mMediaPlayer.isPlaying() || MediaPlayerService.this.getStatus() != RADIO_STATUS);
        } catch(IllegalStateException e) {
            Log.w(TAG, "Media player has bad state", e);
        }
        return result;
    }

    /**
     * Returned from onBind so in-process clients can get the service instance and call it
     * directly.
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
        	return MediaPlayerService.this;
        }
    }
    
}
