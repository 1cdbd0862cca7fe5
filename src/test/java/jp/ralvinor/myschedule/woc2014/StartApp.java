/*
 * Follows the app from the launcher intent through every activity it starts, with a ScheduleServer
 * on a fixed port and CalendarProviderStub under the calendar authority. The test builds each
 * activity, lets it settle, and uses the intent that activity started as the next one to build. It
 * stops when an activity starts nothing. A TabActivity's current tab is then built by hand, since
 * Robolectric does not start it, and the last screen is laid out at 360×640 px and saved as PNG.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.calendar.CalendarProviderStub;
import stubserver.ScheduleServer;

/**
 * The README's start: the server stand-in on its own setting (127.0.0.1:8086), the calendar stand-in,
 * then the launcher as the home screen starts it, followed to the screen it ends on, whose picture goes
 * to target/start.png. Not part of "mvn test" (run it by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ScheduleServer server = new ScheduleServer();
        // The system properties stubserver.port and stubserver.data override the defaults of 8086
        // and stubs/server-data.
        server.start(Integer.getInteger("stubserver.port", 8086),
                new File(System.getProperty("stubserver.data", "stubs/server-data")));
        // Registered under com.android.calendar, so the app's calendar queries through the
        // ContentResolver reach this provider.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(TestDb.context(), PasswordCheckActivity.class);
            Activity activity = null;
            // next and intent advance together. A null intent ends the loop, and activity then
            // holds the last screen built.
            for (Class<? extends Activity> next = PasswordCheckActivity.class; intent != null; ) {
                activity = Robolectric.buildActivity(next, intent).setup().get();
                settle();
                intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null) {
                    // The started intent carries only a component name, so the class to build is
                    // loaded from it.
                    next = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                }
            }
            System.out.println("start: ends on " + activity.getClass().getSimpleName());
            if (activity instanceof TabActivity) {
                // Robolectric starts no tab content: start the current tab's activity as the tab host would.
                TabHost tabHost = ((TabActivity) activity).getTabHost();
                // The tab spec found by the current tag holds the content intent that names the
                // activity the tab shows.
                Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tabHost.getCurrentTabTag())).getContentAsIntent();
                activity = Robolectric.buildActivity(
                        Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content)
                        .setup().get();
                settle();
                System.out.println("start: tab " + tabHost.getCurrentTabTag() + " shows " + activity.getClass().getSimpleName());
            }
            screenshot(activity, new File("target/start.png"));
        } finally {
            // Stopping in finally frees the fixed port even when a step throws, so another run can
            // bind it.
            server.stop();
        }
    }

    /** Lets the worker threads (copy, update) finish and their UI callbacks run. */
    private static void settle() throws InterruptedException {
        // A fixed 50 rounds of 100 ms (about 5 s), idling the main looper after each sleep.
        // Nothing here checks whether the work has actually finished.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact specs of 360 by 640 match the w360dp-h640dp-mdpi qualifiers, where 1 dp is 1 px,
        // so the laid-out view fills the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes this draw real pixels into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
