/*
 * Plays a radio stream inside a fragment, with a tablet layout of three tappable quality segments
 * and a phone layout with a quality spinner and a progress bar. onCreateView registers a volume
 * receiver and asks the IRadioServiceListener for the shared MediaPlayerService. Once the service
 * arrives, the seek bar, preferences and play button are wired, and GetRadioUrlTask fetches the
 * three stream URLs and the server's default quality. The chosen quality index, 0 to 2, is stored
 * in the default SharedPreferences under QUALITY_SETTING; it selects both the StreamStation to
 * play and the analytics label. The service reports player start, success and error back through
 * the IMediaPlayerServiceClient callbacks, which drive the progress dialog and the service status.
 */
package ru.vellevan.bfm.fragment.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.fragment.interfaces.IRadioServiceListener;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.service.IMediaPlayerServiceClient;
import ru.vellevan.bfm.service.MediaPlayerService;
import ru.vellevan.bfm.task.api.GetRadioUrlTask;
import ru.vellevan.bfm.task.requests.RadioRequest;
import ru.vellevan.bfm.task.responses.RadioResponse;
import ru.vellevan.bfm.util.AudioServiceManager;
import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.util.NotificationUtil;
import ru.vellevan.bfm.util.StatefulMediaPlayer;
import ru.vellevan.bfm.util.StreamStation;
import ru.vellevan.bfm.view.RadioTopBarLayout;

public class RadioFragment extends BaseFragment implements IMediaPlayerServiceClient,View.OnClickListener {
    /**
     * Quality ids double as indexes into quality, the three segment arrays and the LOW, MEDIUM,
     * HIGH stations built in onSetQuality and the play handler, so the order 0, 1, 2 must match
     * all of them.
     */
    private static final int QUALITY_128_ID = 2;
    private static final int QUALITY_64_ID = 1;
    private static final int QUALITY_32_ID = 0;

    private static String TAG = RadioFragment.class.getName();
    /**
     * Preference key holding the chosen quality index; building it from the class name keeps it
     * apart from other keys in the default preferences file.
     */
    private static String QUALITY_SETTING = TAG + ".quality_setting";

    public ImageView playPauseButton;
	private AudioManager audioManager;
	private ProgressDialog mProgressDialog;
	private MediaPlayerService mService;
	private BroadcastReceiver volumeChangeReceiver;
    private SharedPreferences.Editor preferenceEditor;
    private SharedPreferences defaultSharedPreferences;
    private SeekBar mediaSeekBar;
    private Spinner radioSpinner;
    private View progress;
    private View radioLayout;
    /**
     * Set once service setup finishes; the next setSeekBarProgress call clears it and schedules
     * one delayed redraw of the bar.
     */
    private boolean onCreateFlag=false;
    private View view;
    /**
     * Gate for onSetQuality: while false, a quality call only sets it to true, and the spinner
     * listener forwards nothing. onDestroyView clears it so that the next getRadioUrl sends the
     * request again.
     */
    private boolean initSpiner=false;
    /**
     * When false, the next onSetQuality call is swallowed and only resets this to true;
     * getRadioUrl clears it on the path that skips the request.
     */
    private boolean isRotated=true;
    private IRadioServiceListener iRadioService;
    private boolean isPad;

    /**
     * Parallel arrays indexed by quality id, filled only on tablets by initTabQualityControl.
     */
    private TextView [] qualityItems;
    private int []qualityBg;
    private int []qualityBgSelected;

    public String RADIO_LABEL = "Радио";
    public String LOW_RADIO_STREAM_URL;
    public String MEDIUM_RADIO_STREAM_URL;
    public String HIGH_RADIO_STREAM_URL;
    /**
     * Quality id from the server's default stream, used as the fallback whenever no quality
     * preference is stored yet.
     */
    public int radioStreamId;
    /**
     * Analytics labels indexed by quality id, read when playing time is reported.
     */
    public String [] quality={"32","64","128"};

    public RadioFragment() {
    }

    /**
     * Phones take the listener from the AudioServiceManager singleton here; tablets rely on
     * setIRadioServiceListener, and onCreateView falls back to the singleton if it was never
     * called.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        isPad = BfmApplication.isPad;
        if (!isPad) {
            iRadioService = AudioServiceManager.getInstance();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The tablet layout shows its content at once; on phones the content stays hidden behind
        // the progress bar until the URL request completes.
        view = inflater.inflate(isPad?R.layout.tab_radio:R.layout.radio, container, false);
        playPauseButton = (ImageView) view.findViewById(R.id.playPauseButton);
        radioLayout = view.findViewById(R.id.radio_layout);
        mediaSeekBar = (SeekBar) view.findViewById(R.id.mediaSeekBar);
        if (isPad){
            initTabQualityControl();
        } else {
            progress = view.findViewById(R.id.radio_progress_bar);
            radioLayout.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            radioSpinner = (Spinner) view.findViewById(R.id.spinner_quality);
            spinerListener();
        }
        mProgressDialog = new ProgressDialog(getActivity());

        this.audioManager = (AudioManager) BfmApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        volumeChangeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                setSeekBarProgress();
            }
        };

        // registered to receive notifications about change of own media
        // volume from other apps or by user
        IntentFilter volumeFilter = new IntentFilter("volume_change_actoin");
        volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        // Registered on the activity and unregistered in onDestroyView, so these two calls must
        // stay paired across each view lifetime.
        getActivity().registerReceiver(volumeChangeReceiver, volumeFilter);

        if (mService == null) {
            if (this.iRadioService == null) {
                this.iRadioService = AudioServiceManager.getInstance();
                Log.w(TAG, "WARNING!!! iRadioService is NULL -> setter wasn't called");
            }
            // The service may arrive later, so the seek bar, preferences, play button and URL
            // request are set up only inside this callback; a null service leaves them unwired and
            // the quality taps inert.
            this.iRadioService.getMediaService(getClientId(), new FragmentNavigation.IMediaServiceGetter() {
                @Override
                public void onServiceReceived(MediaPlayerService service) {
                    if (service != null) {
                        mService = service;
                        mService.setClient(RadioFragment.this);

                        audioSettingListener();
                        initializeButtons(view);
                        getRadioUrl();
                        onCreateFlag = true;
                    }
                }
            });
        } else {
            // With a service already held, the same setup runs immediately.
            audioSettingListener();
            initializeButtons(view);
            getRadioUrl();
            onCreateFlag = true;
        }

        return view;
    }

    /**
     * Index i of each array is one segment, left, centre and right, for 32, 64 and 128.
     */
    private void initTabQualityControl(){
        qualityItems = new TextView[3];
        qualityBg = new int[3];
        qualityBgSelected = new int[3];

        qualityItems[0] = (TextView) view.findViewById(R.id.tab_radio_q_32);
        qualityItems[1] = (TextView) view.findViewById(R.id.tab_radio_q_64);
        qualityItems[2] = (TextView) view.findViewById(R.id.tab_radio_q_128);

        for(TextView t:qualityItems){
            t.setOnClickListener(this);
        }

        qualityBg[0] = R.drawable.pad_radio_quality_control_bg_left;
        qualityBg[1] = R.drawable.pad_radio_quality_control_bg_center;
        qualityBg[2] = R.drawable.pad_radio_quality_control_bg_right;

        qualityBgSelected[0] = R.drawable.pad_radio_quality_control_hl_bg_left;
        qualityBgSelected[1] = R.drawable.pad_radio_quality_control_hl_bg_center;
        qualityBgSelected[2] = R.drawable.pad_radio_quality_control_hl_bg_right;
    }

    /**
     * Sets the listener used to get and drop the media service and to report that radio started.
     */
    public void setIRadioServiceListener(IRadioServiceListener iRadioServiceListener) {
        this.iRadioService = iRadioServiceListener;
    }

    @Override
    public void onClick(View v) {
        // The quality segments work only once the service callback has set up the service and the
        // preferences that onSetQuality uses.
        if (mService == null) {
            return;
        }
        int id = v.getId();
        switch (id){
            case R.id.tab_radio_q_32:
                setTabQualitySelection(QUALITY_32_ID);
                break;
            case R.id.tab_radio_q_64:
                setTabQualitySelection(QUALITY_64_ID);
                break;
            case R.id.tab_radio_q_128:
                setTabQualitySelection(QUALITY_128_ID);
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the segment at qualityId in white text and resets the other two to black. Only
     * the selected index reaches onSetQuality, so one tap causes at most one quality change.
     */
    private void setTabQualitySelection(int qualityId){
        for(int i=0;i<qualityItems.length;i++){
            if (i==qualityId) {
                qualityItems[i].setBackgroundResource(qualityBgSelected[i]);
                qualityItems[i].setTextColor(Color.WHITE);
                onSetQuality(i);
            } else {
                qualityItems[i].setBackgroundResource(qualityBg[i]);
                qualityItems[i].setTextColor(Color.BLACK);
            }
        }
    }

    private void spinerListener() {
        radioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Selections are forwarded only after initSpiner is set, which first happens
                // through the onSetQuality call in the URL response; selection events before that
                // are dropped.
                if (initSpiner) {
                    onSetQuality(position);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Runs in three phases: the first call after a fresh view only sets initSpiner; a call while
     * isRotated is false only restores it; later calls act. Example: stored quality 1, user picks
     * 2 while playing: radioStreamId becomes 2 and is saved, the player is reset and STATIONS[2],
     * the high URL, starts. Picking the stored value is ignored.
     */
    private void onSetQuality(int position){
        if (initSpiner) {
            if (isRotated) {
                if (getDefaultQuality() == position) {
                    Log.d(TAG, "Ignore update quality of stream.");
                } else {
                    radioStreamId = position;
                    setQualitySetting(radioStreamId);

                    // When the player is not playing, only the setting changes; the next play tap
                    // reads it.
                    StatefulMediaPlayer mMediaPlayer = mService.getMediaPlayer();
                    if (mMediaPlayer.isPlaying()) {
                        mService.resetMediaPlaer();

                        StreamStation[] STATIONS = new StreamStation[]{
                                new StreamStation(RADIO_LABEL, LOW_RADIO_STREAM_URL),
                                new StreamStation(RADIO_LABEL, MEDIUM_RADIO_STREAM_URL),
                                new StreamStation(RADIO_LABEL, HIGH_RADIO_STREAM_URL)
                        };
                        // Reads back the value just committed, so the index equals radioStreamId
                        // here.
                        StreamStation DEFAULT_STREAM_STATION = STATIONS[defaultSharedPreferences.getInt(
                                QUALITY_SETTING, radioStreamId)];
                        mService.initializePlayer(DEFAULT_STREAM_STATION);
                    }
                }
            } else {
                isRotated = true;
            }
        } else {
            initSpiner = true;
        }

    }

    /**
     * Sets the bar's range and position from the music stream, so it follows volume changes from
     * any source. Only the call that finds onCreateFlag set posts the extra refresh.
     */
    public void setSeekBarProgress() {
        mediaSeekBar.setMax(audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mediaSeekBar.setProgress(audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC));

        if (onCreateFlag) {
            onCreateFlag = false;
            mediaSeekBar.postDelayed(new Runnable() {
                public void run() {
                    int volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    // Dropping to 0 before the real value forces a visible change even when the
                    // volume is unchanged; fromUser is false here, so the listener leaves the
                    // volume alone.
                    mediaSeekBar.setProgress(0);
                    mediaSeekBar.setProgress(volume);
                }
            }, 600);
        }

    }

    /**
     * commit writes synchronously. preferenceEditor is assigned only in initializeButtons, so this
     * needs the service callback to have run first.
     */
    public void setQualitySetting(int qualityId) {
        preferenceEditor.putInt(QUALITY_SETTING, qualityId).commit();
    }

    /**
     * Syncs the bar with the current volume first, then listens for drags.
     */
    private void audioSettingListener() {
        setSeekBarProgress();
        try {
            mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only the user's moves set the volume; the bar's own redraws just follow it.
                    // Flag 0 changes the music stream volume without showing the system volume
                    // panel.
                    if (fromUser) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                progress, 0);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.radio;
    }

    /**
     * Dismisses a visible dialog and drops the receiver before the view goes. Clearing initSpiner
     * makes the next view fetch the URLs again instead of reusing old state.
     */
    @Override
    public void onDestroyView() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
          mProgressDialog.dismiss();
        }

        if(volumeChangeReceiver!=null){
          getActivity().unregisterReceiver(volumeChangeReceiver);
        }

        initSpiner = false;
        super.onDestroyView();
    }

    /**
     * Besides wiring the play button, this is where the preferences and editor are first loaded,
     * which onSetQuality, setQualitySetting and the URL response depend on. The quality adapter is
     * built on both layouts but attached only to the phone spinner.
     */
    private void initializeButtons(View view) {
      if (!isPad && view != null) {
          RadioTopBarLayout dtbl = (RadioTopBarLayout) view.findViewById(R.id.topBar);
          dtbl.init(getActivity());
      }
      defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      preferenceEditor = defaultSharedPreferences.edit();

      List<String> list = Arrays.asList(getResources().getStringArray(R.array.audio_quality_arrays));
      ArrayAdapter adapter = new ArrayAdapter<String>(BfmApplication.getContext(), R.layout.spinner_item_text, list);
      adapter.setDropDownViewResource(R.layout.dropdown_spinner_item_text);
      if (!isPad) {
          radioSpinner.setAdapter(adapter);
      }

      if (getActivity() != null) {
          playPauseButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(
                          Context.CONNECTIVITY_SERVICE);
                  NetworkInfo netInfo = cm.getActiveNetworkInfo();
                  // Without a connected or connecting network, nothing is started and a connection
                  // notice is shown instead.
                  if (netInfo != null && netInfo.isConnectedOrConnecting()) {

                      mService.setClient(RadioFragment.this);

                      iRadioService.notifyRadioStarted();

                      StatefulMediaPlayer mMediaPlayer = mService.getMediaPlayer();

                      try {
                          // Parses as (playing and checkRadio) or restore status; in both cases
                          // the tap means stop.
                          if (mMediaPlayer.isPlaying() && checkRadio() ||
                                  mService.getStatus() == MediaPlayerService.RESTORE_STATUS) {
                              try {
                                  // Reports listening time in seconds from the position in
                                  // milliseconds, e.g. 125000 ms gives 125, labelled with the
                                  // stored quality; a failure here is printed so stopping still
                                  // goes ahead.
                                  BfmApplication.Analytics.trackTiming("Radio playing time", mMediaPlayer.getCurrentPosition() / 1000,
                                          quality[defaultSharedPreferences.getInt(QUALITY_SETTING, radioStreamId)], null);

                              } catch (Exception e) {
                                  e.printStackTrace();
                              }
                              if (mMediaPlayer.isStarted()) {
                                  mService.resetMediaPlaer();
                              }

                              playPauseButton.setImageResource(R.drawable.button_play);
                              mService.setStatus(MediaPlayerService.FREE_STATUS);
                          } else {
                              // Another source is playing on the shared player, so it is reset and
                              // the radio takes its place.
                              if (mMediaPlayer.isPlaying() && !checkRadio()) {
                                  mService.resetMediaPlaer();
                              }
                              // A player with nothing loaded gets the station at the stored
                              // quality index; one that is prepared or paused is just resumed.
                              if (mMediaPlayer.isStopped() || mMediaPlayer.isCreated() || mMediaPlayer.isEmpty()) {
                                  StreamStation[] STATIONS = new StreamStation[]{
                                          new StreamStation(RADIO_LABEL, LOW_RADIO_STREAM_URL),
                                          new StreamStation(RADIO_LABEL, MEDIUM_RADIO_STREAM_URL),
                                          new StreamStation(RADIO_LABEL, HIGH_RADIO_STREAM_URL)
                                  };
                                  StreamStation DEFAULT_STREAM_STATION = STATIONS[defaultSharedPreferences.getInt(
                                          QUALITY_SETTING, radioStreamId)];
                                  mService.initializePlayer(DEFAULT_STREAM_STATION);
                              } else if (mMediaPlayer.isPrepared() || mMediaPlayer.isPaused()) {
                                  mService.startMediaPlayer();
                              }

                              playPauseButton.setImageResource(R.drawable.button_pause);
                              mService.setStatus(MediaPlayerService.RADIO_STATUS);
                          }
                      } catch (IllegalStateException e) {
                          Log.e(TAG, "Can't start radio player", e);
                      }
                  } else {
                      NotificationUtil.notifyConnectionProblem(getActivity());
                  }
              }
          });

      }
    }

    /**
     * Resets the player and forgets the service before asking the listener to drop it, so later
     * calls here see mService as null.
     */
    private void stopPlayback() {
        if (mService != null) {
            mService.resetMediaPlaer();
            mService = null;
        }
        iRadioService.dropMediaService();
    }

    /**
     * True only when the player holds a station and the service status is RADIO_STATUS, so other
     * content playing under another status yields false. Needs mService to be set.
     */
    public boolean checkRadio() {

        boolean isRadio = false;
        StatefulMediaPlayer mediaPlayer = mService.getMediaPlayer();
        if (mediaPlayer != null) {
            StreamStation streamStation = mediaPlayer.getStreamStation();
            if (streamStation != null && mService.getStatus() == MediaPlayerService.RADIO_STATUS) {
                isRadio = true;
            }
        }

        return isRadio;
    }

    /**
     * Same lookup as in onCreateView, but it wires only the seek bar, not the buttons or the URL
     * request.
     */
    private void getMediaService() {
        if (mService == null) {
            iRadioService.getMediaService(this.getClientId(), new FragmentNavigation.IMediaServiceGetter() {
                @Override
                public void onServiceReceived(MediaPlayerService service) {
                    if (service != null) {
                        mService = service;
                        mService.setClient(RadioFragment.this);
                        audioSettingListener();
                    }
                }
            });
        } else {
            audioSettingListener();
        }
    }

    /**
     * Radio playing, or the restore status, shows pause; another source playing shows play and is
     * left running; any other state shows play and resets the player. If a status query throws,
     * pause is shown and the error logged.
     */
    private void updatePlayButton() {
        MediaPlayerService service = mService;
        try {
            if (service.getMediaPlayer().isPlaying() &&
                    checkRadio()) {
                playPauseButton.setImageResource(R.drawable.button_pause);
            } else if (mService.getStatus() == MediaPlayerService.RESTORE_STATUS) {
                playPauseButton.setImageResource(R.drawable.button_pause);
            } else if (service.getMediaPlayer().isPlaying() && !checkRadio()) {
                playPauseButton.setImageResource(R.drawable.button_play);
            } else {
                playPauseButton.setImageResource(R.drawable.button_play);
                service.resetMediaPlaer();
            }
        } catch (Exception e) {
            playPauseButton.setImageResource(R.drawable.button_pause);
            Log.e(TAG, "updatePlayButton: can't get player status", e);
        }
    }

    /**
     * Marks the service as playing radio and closes the loading dialog; skipped once the fragment
     * is detached.
     */
    public void onInitializePlayerSuccess() {
        if (getActivity() != null) {
            mService.setStatus(MediaPlayerService.RADIO_STATUS);
            mProgressDialog.dismiss();
        }
    }

    /**
     * Replaces mProgressDialog with a cancelable spinner. Cancelling it by back or through onError
     * resets the player, restores the play icon and frees the service.
     */
    @Override
    public void onInitializePlayerStart(String message) {
        if (getActivity() != null) {
            mProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
            mProgressDialog.getWindow().setGravity(Gravity.CENTER);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                playPauseButton.setImageResource(R.drawable.button_play);
                mService.resetMediaPlaer();
                mService.setStatus(MediaPlayerService.FREE_STATUS);
                }
            });
        };
    }

    /**
     * When the dialog came from onInitializePlayerStart, cancel also runs its listener, which
     * resets the player.
     */
    @Override
    public void onError() {
          mProgressDialog.cancel();
          mService.setStatus(MediaPlayerService.FREE_STATUS);
    }

    /**
     * Identifies this fragment to the service getter and its callback.
     */
    @Override
    public int getClientId() {
        return 1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        try {
            // The service is released only when nothing is playing, so radio started here can keep
            // playing after the fragment is destroyed.
            if (mService != null && mService.getMediaPlayer() != null && !mService.getMediaPlayer().isPlaying() ) {
                stopPlayback();
            }
        } catch (IllegalStateException e) {
            // it's OK, we have been stopped already
        }

        // Release view resources that were leaked in Activity
        if (view != null) {
            ((ViewGroup) view).removeAllViews();
        }
        view = null;

        super.onDestroy();
    }

    /**
     * Runs the request only for a fresh view; the response fills the URLs, picks the quality and
     * updates the play button.
     */
    private void getRadioUrl(){
        Log.d(TAG, "[radio] getRadioUrl");

        GetRadioUrlTask task = new GetRadioUrlTask() {

            @Override
            protected void onPreExecute() {
                // Hides the content, and on phones shows the progress bar, while the request runs.
                if (!isPad) {
                    progress.setVisibility(View.VISIBLE);
                }
                radioLayout.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(RadioResponse response) {
                // Skips all view work if the fragment was removed before the response arrived.
                if (RadioFragment.this.isAdded()) {
                    radioLayout.setVisibility(View.VISIBLE);
                    if (!isPad) {
                        progress.setVisibility(View.GONE);
                    }
                    if (response != null) {
                        // Maps the server's default name to a quality id; any other name keeps the
                        // previous radioStreamId.
                        if (response.result.defaultStream.equals("low")) {
                            radioStreamId = QUALITY_32_ID;
                        } else if (response.result.defaultStream.equals("medium")) {
                            radioStreamId = QUALITY_64_ID;
                        } else if (response.result.defaultStream.equals("high")) {
                            radioStreamId = QUALITY_128_ID;
                        }

                        LOW_RADIO_STREAM_URL = response.result.streamList.low;
                        MEDIUM_RADIO_STREAM_URL = response.result.streamList.medium;
                        HIGH_RADIO_STREAM_URL = response.result.streamList.high;

                        // A stored preference wins over the server default. On tablets the segment
                        // selection calls onSetQuality; on phones it is called directly. With
                        // initSpiner still false, that first call only opens the gate.
                        if (isPad) {
                            setTabQualitySelection(defaultSharedPreferences.getInt(
                                    QUALITY_SETTING, radioStreamId));
                        } else {
                            int streamId = defaultSharedPreferences.getInt(
                                    QUALITY_SETTING, radioStreamId);

                           radioSpinner.setSelection(streamId);
                           onSetQuality(streamId);
                        }
                        updatePlayButton();
                    }
                }
            }

            @Override
            protected void onError(ErrorApi error) {
                // The content stays hidden, with the phone progress bar still showing, and a
                // no-connection dialog appears.
                adb.setTitle(R.string.load_failure_title);
                adb.setMessage(R.string.no_connection_message).show();
            }
        };

        // A false gate means a fresh view, so the URLs are requested. If the gate is already set,
        // the request is skipped, the layout is shown, and isRotated is cleared so that the next
        // onSetQuality call is swallowed.
        if(!initSpiner) {
            Log.d(TAG, "[radio] initSpiner = "+ initSpiner +" - > GetRadioUrlTask RUN");
            task.execute(new RadioRequest());
        } else{
            Log.d(TAG, "[radio] initSpiner = "+ initSpiner +" - > just updatePlayButton");
            initSpiner=false;
            isRotated=false;
            radioLayout.setVisibility(View.VISIBLE);
            if (!isPad) {
                progress.setVisibility(View.GONE);
            }
            updatePlayButton();
        }

    }

    @Override
    public String getTagValue() {
       return TAG;
    }

    /**
     * Falls back to radioStreamId until the preferences have been loaded in initializeButtons.
     */
    private int getDefaultQuality(){
        return defaultSharedPreferences == null? radioStreamId : defaultSharedPreferences.getInt(QUALITY_SETTING, radioStreamId);
    }

}
