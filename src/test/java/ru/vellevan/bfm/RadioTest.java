/*
 * Exercises the radio screen and the podcast bar against the media player of MediaPlayerService,
 * reached through Device.media(). Tests open the radio from the top bar with openRadio, press its
 * buttons, and check the player's state and data source through ShadowMediaPlayer, the
 * notifications and the play button's drawable. A ShadowMediaPlayer.addMediaInfo call made before
 * launch makes a stream fail or stall, and the connectivity and telephony shadows stand for a lost
 * network and a phone call. player() and telephony() read the service anew on each call, so a test
 * sees a new player as soon as the service has one.
 */
package ru.vellevan.bfm;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import newsapi.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.vellevan.bfm.activity.MainActivity;
import ru.vellevan.bfm.activity.PadMainActivity;
import ru.vellevan.bfm.fragment.base.RadioFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.service.MediaPlayerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest extends Host {

    @Test
    public void playStartsTheDefaultStreamWithItsNotificationAndStopEndsIt() throws Exception {
        MainActivity main = launch();
        View radio = openRadio(main);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to volume 3 and sends the broadcast the seek bar is expected to
        // follow; the bar must then show 3.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        until(() -> true);
        assertEquals(3, ((SeekBar) radio.findViewById(R.id.mediaSeekBar)).getProgress());

        View play = radio.findViewById(R.id.playPauseButton);
        play.performClick();
        until(() -> player().isPlaying());
        // The default stream is the "medium" entry of the server's StreamList.
        assertEquals(source("medium"), shadowOf(player()).getDataSource());
        assertEquals(1, notifications(main).getAllNotifications().size());
        // getCreatedFromResId tells which drawable the button shows: pause while the stream plays,
        // play after it stops.
        assertEquals(R.drawable.button_pause, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());

        play.performClick();
        until(() -> !player().isPlaying());
        // Stopping must remove the notification again.
        assertEquals(0, notifications(main).getAllNotifications().size());
        assertEquals(R.drawable.button_play, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPodcastLinkPlaysInThePodcastBar() throws Exception {
        MainActivity main = launch();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.main_list_view)).getRefreshableView();
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
        // Walks the adapter positions until the item is document 1004, skipping items that are not
        // Document.
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof Document)
                || ((Document) list.getAdapter().getItem(position)).documentID != 1004) {
            position++;
        }
        // Selecting the position scrolls it into view, so position minus the first visible
        // position gives its child index.
        list.setSelection(position);
        until(() -> true);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        until(() -> page(main) != null && shadowOf(page(main)).getLastLoadDataWithBaseURL() != null);
        String data = shadowOf(page(main)).getLastLoadDataWithBaseURL().data;
        // [^"]+ stops at the closing quote of the attribute the link sits in.
        Matcher link = Pattern.compile("bfmpodcast://[^\"]+").matcher(data);
        assertTrue(link.find());
        // Handing the link to the page's WebViewClient stands for a tap on it, which is expected
        // to open the podcast bar.
        shadowOf(page(main)).getWebViewClient().shouldOverrideUrlLoading(page(main), link.group());

        View bar = main.findViewById(R.id.podcast_controlls);
        TextView time = (TextView) bar.findViewById(R.id.podcast_time);
        // The bar's time leaving "00:00" shows that the podcast has started playing.
        until(() -> !"00:00".equals(time.getText().toString()));
        assertEquals(View.VISIBLE, bar.getVisibility());
        String podcast = null;
        // The expected source is the first Podcast entry of document 1004. Other documents keep
        // the value found so far.
        for (JsonNode d : server.documents) {
            podcast = d.get("DocumentID").asInt() == 1004 ? d.get("Podcast").get(0).asText() : podcast;
        }
        assertEquals(DataSource.toDataSource(podcast), shadowOf(player()).getDataSource());
        // Pause and then play toggle the same player. Close must hide the bar and stop playback.
        bar.findViewById(R.id.playPauseButton).performClick();
        assertFalse(player().isPlaying());
        bar.findViewById(R.id.playPauseButton).performClick();
        assertTrue(player().isPlaying());
        bar.findViewById(R.id.closePodcastButton).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(player().isPlaying());
    }

    @Test
    public void aQualityChangeWhilePlayingRestartsOnThatQualitysStream() throws Exception {
        MainActivity main = launch();
        View radio = openRadio(main);
        radio.findViewById(R.id.playPauseButton).performClick();
        until(() -> player().isPlaying());
        ((Spinner) radio.findViewById(R.id.spinner_quality)).setSelection(2);
        until(() -> player().isPlaying() && source("high").equals(shadowOf(player()).getDataSource()));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletQualityTapsBeforeThePlayerServiceIsBoundAreSafe() throws Exception {
        PadMainActivity main = launch();
        main.findViewById(R.id.top_bar_radio).performClick();
        // Two quick taps as soon as the radio shows, before its media service is bound.
        while (radio(main) == null) {
            // Runs the main looper one task at a time and stops as soon as the radio fragment has
            // a view, so the quality taps land before the rest of the queued work.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Taps 32 and then 128. The wait expects the radio to call getRadio and show its layout
        // without the taps having crashed it.
        radio(main).findViewById(R.id.tab_radio_q_32).performClick();
        radio(main).findViewById(R.id.tab_radio_q_128).performClick();
        until(() -> server.calls.contains("getRadio") && radio(main).findViewById(R.id.radio_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFailingStreamClosesTheLoadingDialog() throws Exception {
        // Duration Integer.MAX_VALUE and preparation delay -1 for the medium stream. With a
        // negative delay the shadow player does not finish preparing by itself, so the loading
        // dialog stays up until the error below.
        ShadowMediaPlayer.addMediaInfo(source("medium"), new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, -1));
        MainActivity main = launch();
        View play = openRadio(main).findViewById(R.id.playPauseButton);
        play.performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The error is raised by hand; the dialog must then close and the button show play again.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        until(() -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.button_play, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aCallWhileTheStalledStreamWaitsForTheConnectionLetsTheRadioComeBack() throws Exception {
        // 300 ms of preparation, then a buffer underrun from 1000 ms into playback lasting
        // Integer.MAX_VALUE / 2 ms. The stream stops making progress a second in and never
        // recovers.
        ShadowMediaPlayer.MediaInfo stalling = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 300);
        stalling.scheduleBufferUnderrunAtOffset(1000, Integer.MAX_VALUE / 2);
        ShadowMediaPlayer.addMediaInfo(source("medium"), stalling);
        MainActivity main = launch();
        openRadio(main).findViewById(R.id.playPauseButton).performClick();
        until(() -> player().isPlaying());
        MediaPlayer stalled = player();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the call.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network stands for having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // after 11 s without progress the watchdog gives the stream up and waits for the connection
        until(() -> shadowOf(stalled).getState() == ShadowMediaPlayer.State.END);
        // as on a device, a released player throws when it is asked anything
        shadowOf(stalled).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        try {
            // A call rings while the released player throws on any query under EMULATE. The call
            // handling must not ask that player anything for the wait to return.
            shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
            until(() -> true);
        } finally {
            // Back to SILENT, so the later checks and teardown can query the released player
            // without throwing.
            shadowOf(stalled).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
        }
        // The call ends and the network returns; a new player must take over and play.
        shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        until(() -> player() != stalled && player().isPlaying());
    }

    @Test
    public void leavingTheStoppedRadioEndsTheServiceWithItsPlayerAndCallListener() throws Exception {
        MainActivity main = launch();
        View play = openRadio(main).findViewById(R.id.playPauseButton);
        play.performClick();
        until(() -> player().isPlaying());
        play.performClick();
        main.onBackPressed();
        until(() -> radio(main) == null);
        // The shadow application records the intent of the stopped service, which must name
        // MediaPlayerService.
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals(MediaPlayerService.class.getName(), stopped.getComponent().getClassName());
        // Android destroys the stopped service
        Device.media().onDestroy();
        // After onDestroy the player must be released and the telephony listener removed.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony()).getEventFlags());
    }

    /** Taps the top bar's radio button and waits for the server's streams; gives the radio screen. */
    private View openRadio(MainActivity main) {
        // Waits for the first getDocuments call before clicking the top bar's radio button.
        until(() -> server.calls.contains("getDocuments"));
        main.findViewById(R.id.top_bar_button_radio).performClick();
        until(() -> radio(main) != null && radio(main).findViewById(R.id.radio_layout).getVisibility() == View.VISIBLE);
        return radio(main);
    }

    private static View radio(FragmentActivity main) {
        // Returns the view of the first RadioFragment among the activity's fragments. It is null
        // while no such fragment is added or its view is not created yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof RadioFragment) {
                return f.getView();
            }
        }
        return null;
    }

    private static WebView page(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.documentsPager);
        Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". Looking
        // that tag up in the list fragment's child manager finds the current page.
        Fragment f = pager == null ? null : list.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.documentsPager + ":" + pager.getCurrentItem());
        // Null while the pager, the page or its view is not ready, so callers can poll it.
        return f == null || f.getView() == null ? null
                : (WebView) f.getView().findViewById(R.id.document_detail_web_view);
    }

    private static MediaPlayer player() {
        return Device.media().getMediaPlayer();
    }

    /** The calls the media service listens to. */
    private static TelephonyManager telephony() {
        return (TelephonyManager) Device.media().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private DataSource source(String quality) {
        // Maps a quality name to the URL the server lists under StreamList.
        return DataSource.toDataSource(server.radio.get("StreamList").get(quality).asText());
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
