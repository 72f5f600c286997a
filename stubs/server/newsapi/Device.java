/*
 * The host's part of a run under Robolectric (what Android itself would do for the app), for the
 * start example and the tests; not part of the app.
 */
package newsapi;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.fasterxml.jackson.databind.JsonNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.service.MediaPlayerService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, which plays Android for the app: it lets time pass
 * on the main looper, runs the services the app starts (Robolectric only records them), and reads
 * or draws what a screen shows. Used by the start example and the tests.
 */
public final class Device {

    /** The app's one media service: Android keeps one instance for binds and starts. */
    private static MediaPlayerService media;

    private Device() {
    }

    /**
     * Clears the app's singletons: Android starts each run in a new process, while Robolectric
     * runs many in one JVM.
     */
    public static void reset() {
        for (String name : new String[]{"ru.vellevan.bfm.dao.RmiDBHelper", "ru.vellevan.bfm.util.AudioServiceManager",
                "ru.vellevan.bfm.thirdparty.imagecache.ImageCache", "ru.vellevan.bfm.util.DisconnectNotifier",
                "ru.vellevan.bfm.activity.PadDocumentDetailsActivity", "com.facebook.Session",
                "android.support.v4.content.LocalBroadcastManager"}) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.getType().isPrimitive() && field.getType() != Object.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        BfmApplication.activityCounter = 0;
        if (media != null) {
            // The old run's process ends, and its playback with it (its watchdog timer thread lives on).
            media.resetMediaPlaer();
        }
        media = null;
    }

    /**
     * The media device's part: the stub server's radio streams (live, so long) and podcasts become
     * playable sources, and MediaPlayerService binds to the one instance made here.
     */
    public static void media(NewsApiServer server) {
        for (JsonNode url : server.radio.path("StreamList")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.asText()),
                    new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 300));
        }
        for (JsonNode document : server.documents) {
            for (JsonNode url : document.path("Podcast")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url.asText()),
                        new ShadowMediaPlayer.MediaInfo(300000, 300));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        media = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                media.onBind(null));
    }

    /** The media service instance that media(server) made. */
    public static MediaPlayerService media() {
        return media;
    }

    /** Lets the app run, time passing, until the condition holds (60 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts each service the app asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (media != null && type.isInstance(media)) {
                    // The one instance gets every start with startId always 1; Android gives each
                    // start a new, growing startId.
                    media.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // The intent is handled on this thread before the call returns; Android
                    // handles it on the service's worker thread.
                    IntentService service = (IntentService) Robolectric.buildService(type, intent).create().get();
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                    service.onDestroy();
                } else {
                    // A new instance for each start; Android keeps one running instance and only
                    // calls onStartCommand again.
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts a screen shows: its visible text views, and the rows of its lists. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Every row of the adapter is built and read, also rows a real screen would have
                // scrolled out of view.
                collect(adapter.getView(i, null, (ViewGroup) view), texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
