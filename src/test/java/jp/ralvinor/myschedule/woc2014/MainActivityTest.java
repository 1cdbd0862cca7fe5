/*
 * Drives startup the way a device does: PasswordCheckActivity is created, the intent it queues is
 * replayed into MainActivity, and the test polls until the worker threads finish. The first test
 * points the update URL at a port that refuses connections. It then checks that html/img files
 * were still copied, that the five tabs map to their screens in order, that the stored font size
 * was loaded and that the update error dialog appeared. The second test serves a package from a
 * local ScheduleServer. It checks that the first download replaces files and that a later check
 * with nothing newer leaves them alone. Both tests change the sys_settei row keyed 3.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.ScheduleServer;

/** The launcher, the tab host, copy and update of the html/img files. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launcher → MainActivity as the launcher starts it; waits until cond holds (worker threads). */
    private static MainActivity launch(BooleanSupplier cond) throws InterruptedException {
        // Only create() runs on the launcher, which is enough for it to queue the intent that
        // starts MainActivity.
        PasswordCheckActivity launcher = Robolectric.buildActivity(PasswordCheckActivity.class).create().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(cond);
        return main;
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s in all, idling the main looper each round so
        // results posted by worker threads get delivered. The final assert fails the test if cond
        // never held.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    private static void setUpdateUrl(String url) {
        SQLiteDatabase db = TestDb.open();
        db.execSQL("UPDATE sys_settei SET update_url = ? WHERE pk_sys_settei = 3", new Object[] { url });
        db.close();
    }

    @Test
    public void launcherCopiesFilesBuildsFiveTabsWithRow3FontSizeAndARefusedUpdateShowsItsError() throws Exception {
        // Binding to port 0 and closing again yields a port nothing listens on, so the update
        // request is refused at once instead of timing out.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        setUpdateUrl("http://127.0.0.1:" + closed.getLocalPort() + "/update.zip");
        SQLiteDatabase db = TestDb.open();
        db.execSQL("UPDATE sys_settei SET font_size = 18 WHERE pk_sys_settei = 3");
        db.close();
        // Reset to 0 so the wait below can tell when the launch has loaded the stored size of 18.
        MyFontSize.fontSize_ = 0;
        String refused = TestDb.context().getString(R.string.canNotUpadteData);

        // Waits for both the font size and the refused-update dialog, which complete
        // independently.
        MainActivity main = launch(() -> MyFontSize.fontSize_ != 0 && refused.equals(latestDialogTitle()));

        assertTrue(new File(MyResources.getHtmlPath(), "access.html").isFile());
        assertTrue(new File(MyResources.getImgPath(), "pin.png").isFile());
        TabHost tabHost = main.getTabHost();
        int[] tabs = { R.string.homeTab, R.string.searchTab, R.string.programTab, R.string.scheduleTab, R.string.bookmarkTab };
        Class<?>[] screens = { HomeActivity.class, SearchActivity.class, NitteihyoActivity.class,
                TimeTableActivity.class, BookmarkHolderActivity.class };
        for (int i = 0; i < tabs.length; i++) {
            // Each tab is looked up by its label string as tag, and its content intent must name
            // the screen class at the same index.
            TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(main.getString(tabs[i]));
            assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals(main.getString(R.string.homeTab), tabHost.getCurrentTabTag());
        assertEquals(18, MyFontSize.fontSize_);
    }

    @Test
    public void updateReplacesFilesWithANewPackageAndLeavesThemOn304() throws Exception {
        File data = Files.createTempDirectory("server").toFile();
        File page = new File(data, "update/html/x.html");
        page.getParentFile().mkdirs();
        Files.writeString(page.toPath(), "new");
        ScheduleServer server = new ScheduleServer();
        // Port 0 lets the server pick a free port, read back through getPort(). The test expects
        // update/html/x.html in the server's folder to arrive as html/x.html in the app's files
        // folder.
        server.start(0, data);
        try {
            setUpdateUrl("http://127.0.0.1:" + server.getPort() + "/update.zip");
            File local = new File(TestDb.context().getFilesDir(), "html/x.html");
            // A stored update_last_modified marks the first download as finished.
            launch(() -> storedLastModified() != null);
            assertEquals("new", Files.readString(local.toPath()));

            // nothing newer on the server: 304 leaves the local file as it is
            Files.writeString(local.toPath(), "kept");
            MyResources.update();
            // The updating dialog closes when the check ends, so waiting for it to hide means
            // update() has finished.
            waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals("kept", Files.readString(local.toPath()));
            // The last dialog is still the updating one, not an error, so the not-modified reply
            // was not treated as a failure.
            assertEquals(TestDb.context().getString(R.string.updatingDataTitle), latestDialogTitle());
        } finally {
            // Stopped in finally so a failed assertion doesn't leave the server running.
            server.stop();
        }
    }

    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null before any dialog has been shown, which keeps the waiting condition false instead
        // of throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static String storedLastModified() {
        // A new connection on every poll, closed again afterwards, so each call reads what the
        // worker thread has committed by then. The value stays null until the first download
        // records it.
        SQLiteDatabase db = new MySQLiteOpenHelper(TestDb.context()).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT update_last_modified FROM sys_settei WHERE pk_sys_settei = 3", null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        db.close();
        return value;
    }
}
