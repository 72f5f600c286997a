/*
 * The start command's example (not a test): runs the app's launcher under Robolectric against the
 * stub news server and shows the main screen it opens.
 */
package newsapi;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.vellevan.bfm.activity.BootstrapActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's example, not a test: with the stub news server up, it launches the app's
 * launcher activity the way Android would, follows the intent it starts into the main screen,
 * prints what that screen shows and draws it to target/start-phone.png and target/start-tablet.png.
 * Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        start("tablet");
    }

    private static void start(String face) throws Exception {
        Device.reset();
        NewsApiServer server = NewsApiServer.start();
        Device.media(server);
        try {
            Activity boot = Robolectric.buildActivity(BootstrapActivity.class).setup().get();
            Device.until(boot::isFinishing);
            Intent main = shadowOf(boot).getNextStartedActivity();
            System.out.println("== " + face + ": BootstrapActivity started " + main.getComponent().getShortClassName());
            Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                    .asSubclass(Activity.class), main).setup().get();
            String newest = server.documents.get(0).get("Title").asText();
            Device.until(() -> Device.texts(activity).stream().anyMatch(text -> text.contains(newest)));
            long imagesArrived = System.currentTimeMillis() + 3000;
            Device.until(() -> System.currentTimeMillis() > imagesArrived);
            for (String text : Device.texts(activity)) {
                System.out.println("   " + text.replace('\n', ' '));
            }
            File png = new File("target/start-" + face + ".png");
            Device.screenshot(activity, png);
            System.out.println("== " + face + ": screenshot " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
