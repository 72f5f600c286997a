/*
 * Shows a podcast player panel: it plays a URL through a MediaPlayerService and displays elapsed
 * time, remaining time and a seek bar. startPlayback gets the service from the
 * AudioServiceManager, registers this view as the service's client, resets and initializes the
 * player, and marks the service PODCAST_STATUS. interceptPodcast attaches to a service that is
 * already playing and does not touch the player. A Handler loop ticks about once a second and
 * calls showProgress. The play/pause button switches the status between PODCAST_STATUS and
 * FREE_STATUS, and closing hides the panel, resets the player, stops the loop and detaches.
 * setAudioManager must run before startPlayback, or playback never starts, and before
 * closePodacast(true).
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.service.IMediaPlayerServiceClient;
import ru.vellevan.bfm.service.MediaPlayerService;
import ru.vellevan.bfm.util.AudioServiceManager;
import ru.vellevan.bfm.util.StatefulMediaPlayer;
import ru.vellevan.bfm.util.StreamStation;

public class PodcastView extends RelativeLayout implements OnClickListener, IMediaPlayerServiceClient{

	private final static String TAG = "[BFM] PodcastView";
	/**
	 * Message code for the progress tick, and the only code the handler acts on.
	 */
	private final static int SHOW_PROGRESS = 1;
	private Context context;
	private AudioServiceManager audioManager;
	private TextView podcastTime, podcastTimeReverse;
	private SeekBar podcastProgress;
	private StreamStation streamStation;
	private Handler progressHandler;
	private View closePodcastButton;
	private ImageView playPauseButton;
	/**
	 * Set when a service arrives and cleared to null when closePodacast detaches; showProgress
	 * checks for null on every tick.
	 */
	private MediaPlayerService mService;

	public PodcastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflate(context, R.layout.podcast_layout, this);
		initPodCastControlls();
	}

	public void setAudioManager(AudioServiceManager audioManager) {
		this.audioManager = audioManager;
	}

	/**
	 * Does nothing when no AudioServiceManager has been set; otherwise all setup happens inside
	 * the callback, once the service arrives.
	 */
	public void startPlayback(final String podCastUrl) {
		initProgressHandler();
		if (audioManager != null) {
			audioManager.getMediaService(
					getClientId(),
					new FragmentNavigation.IMediaServiceGetter() {
						@Override
						public void onServiceReceived(MediaPlayerService service) {
							if (service != null) {
								setMService(service);
								getMService().setClient(PodcastView.this);
								streamStation = new StreamStation("БФМ Подкаст",podCastUrl);
								// The reset happens before play() initializes the new station;
								// updatePodcastButtons then reads the reset player, so the button
								// shows play until onInitializePlayerSuccess switches it to pause.
								resetPlayer();
								play();
								// The first tick comes after 100 ms, and each tick after that
								// schedules the next one 1000 ms later.
								progressHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 100);
							} else {
								Log.e(TAG,"onPodCast:getMediaService:onServiceReceived: service is NULL");
							}
						}
					});
		}
	}
	
	/**
	 * Keeps the player's current stream and position and only rebinds the client, restarts the
	 * tick loop and shows the panel.
	 */
	public void interceptPodcast(MediaPlayerService service){
		if (service != null) {
			initProgressHandler();
			setMService(service);
			getMService().setClient(PodcastView.this);			
			progressHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 100);
			setVisibility(View.VISIBLE);
		} else {
			Log.e(TAG,"onPodCast:getMediaService:onServiceReceived: service is NULL");
		}

	}

	private void play() {
		setVisibility(View.VISIBLE);
		getMService().initializePlayer(streamStation);
		// PODCAST_STATUS is the status showProgress requires before it updates anything; pausing
		// or closing sets FREE_STATUS, which stops the updates while the tick keeps rescheduling.
		getMService().setStatus(MediaPlayerService.PODCAST_STATUS);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.playPauseButton:
			playPauseButtonClick();
			break;
		case R.id.closePodcastButton:
			closePodacast(true);
			break;
		}
	}

	private void resetPlayer() {
		getMService().resetMediaPlaer();
		updatePodcastButtons();
	}

	private void updatePodcastButtons() {
		if (getMService().getMediaPlayer().isPlaying())
			playPauseButton.setImageResource(R.drawable.pause_white_selector);
		else
			playPauseButton.setImageResource(R.drawable.play_white_selector);
	}
	
	public void closePodacast(boolean dropService) {
		closePodacast(dropService, true);
	}	

	/**
	 * With detachFromService false, only the panel and its labels are cleared, while the service,
	 * its status and the tick loop keep running.
	 */
	public void closePodacast(boolean dropService, boolean detachFromService) {
		setVisibility(View.GONE);
		podcastTime.setText("00:00");
		podcastTimeReverse.setText("00:00");
		podcastProgress.setProgress(0);
		if (getMService() != null && detachFromService) {
			resetPlayer();
			getMService().setStatus(MediaPlayerService.FREE_STATUS);
			// Removing the pending tick ends the loop, because the loop only continues when a tick
			// reschedules itself.
			progressHandler.removeCallbacksAndMessages(null);
			setMService(null);
		}
		if (dropService)
			audioManager.dropMediaService();
	}

	@Override
	public void onInitializePlayerStart(String message) {

	}

	@Override
	public void onInitializePlayerSuccess() {
		playPauseButton.setImageResource(R.drawable.pause_white_selector);
	}
	
	/**
	 * Pauses only while playing and starts only when paused or prepared, so a click in any other
	 * player state does nothing.
	 */
	private void playPauseButtonClick() {
		StatefulMediaPlayer mMediaPlayer = getMService().getMediaPlayer();
		if (mMediaPlayer.isPlaying()) {
			getMService().pauseMediaPlayer();
			getMService().setStatus(MediaPlayerService.FREE_STATUS);
			playPauseButton.setImageResource(R.drawable.play_white_selector);
		} else if (mMediaPlayer.isPaused() || mMediaPlayer.isPrepared()) {
			getMService().startMediaPlayer();
			getMService().setStatus(MediaPlayerService.PODCAST_STATUS);
			playPauseButton.setImageResource(R.drawable.pause_white_selector);
		}
	}

	@Override
	public void onError() {
		Toast.makeText(context, "Podcast error", Toast.LENGTH_SHORT).show();
	}

	@Override
	public int getClientId() {
		// A fixed id that startPlayback passes to getMediaService.
		return 2;
	}
	
	/**
	 * Every tick reschedules the next one, so the loop runs until removeCallbacksAndMessages is
	 * called on this handler; the old handler's pending tick is removed first, so only one loop
	 * runs.
	 */
	private void initProgressHandler() {
		if (progressHandler != null)
			progressHandler.removeCallbacksAndMessages(null);
		progressHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
				case SHOW_PROGRESS:
					showProgress();
					if (progressHandler != null)
						progressHandler
								.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
					break;
				}
				// Returning false makes Handler also call its own handleMessage, which a plain
				// Handler leaves empty.
				return false;
			}
		});

	}
	
	private void showProgress() {
		if (getMService() == null || getMService().getStatus() != MediaPlayerService.PODCAST_STATUS || getMService().getMediaPlayer() == null)
			return;
		StatefulMediaPlayer mp = getMService().getMediaPlayer();
		if (mp != null && mp.isPlaying()) {
			updatePodcastButtons();
			int current = mp.getCurrentPosition();
			int total = mp.getDuration();
			// For example, with current 125000 ms and total 300000 ms, left is 175000. The labels
			// become "02:05" (2 minutes, 125 - 120 = 5 seconds) and "-02:55".
			int left = total - current;
			String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(current),
			    TimeUnit.MILLISECONDS.toSeconds(current) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(current)), Locale.getDefault());
			String reverseTime = String.format("-%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(left),
			    TimeUnit.MILLISECONDS.toSeconds(left) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(left)), Locale.getDefault());
			podcastTime.setText(time);
			podcastTimeReverse.setText(reverseTime);
			// The seek bar maximum is the duration in milliseconds, so a progress value is a
			// millisecond position that seekTo can take directly.
			podcastProgress.setMax(total);
			podcastProgress.setProgress(current);
		}
	}

	private void initPodCastControlls() {
		closePodcastButton = findViewById(R.id.closePodcastButton);
		closePodcastButton.setOnClickListener(this);
		playPauseButton = (ImageView) findViewById(R.id.playPauseButton);
		playPauseButton.setOnClickListener(this);
		podcastTime = (TextView) findViewById(R.id.podcast_time);
		podcastTime.setText("00:00");
		podcastTimeReverse = (TextView) findViewById(R.id.podcast_time_reverse);
		podcastTimeReverse.setText("00:00");
		podcastProgress = (SeekBar) findViewById(R.id.podcast_progress);
		podcastProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				StatefulMediaPlayer mp = null;
				if (mService != null) {
					mp = mService.getMediaPlayer();
					// Seeks only on a drag by the user while playing; the setProgress calls from
					// showProgress have fromUser false and do not seek back.
					if (mp != null && mp.isPlaying() && fromUser) {
						mp.seekTo(progress);
					}
				}
			}
		});
	}

	private MediaPlayerService getMService() {
		return mService;
	}

	public void setMService(MediaPlayerService mService) {
		this.mService = mService;
	}

}
