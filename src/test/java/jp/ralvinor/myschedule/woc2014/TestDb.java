/*
 * Shared setup for the activity tests. open runs only PasswordCheckActivity's create to prepare
 * the shipped database, writes PASSWORD into settings row 3, and returns a writable handle from
 * MySQLiteOpenHelper. load runs a SQL test resource statement by statement, and openWithConference
 * uses it on top of open. copyFiles starts MyResources.copy and polls the "MyResources"
 * preferences until versionCode is written.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The shipped database as the launcher joins it, with the test's own password and conference rows. */
final class TestDb {

    /** The password each test sets in its own copy of the database. */
    static final String PASSWORD = "test-only-password";

    private TestDb() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the launcher (which joins the shipped parts), sets the test password and opens the database. */
    static SQLiteDatabase open() {
        // Only create() runs, so the launcher never reaches resume and starts no further screen
        // here.
        Robolectric.buildActivity(PasswordCheckActivity.class).create();
        SQLiteDatabase db = new MySQLiteOpenHelper(context()).getWritableDatabase();
        db.execSQL("UPDATE sys_settei SET password = ? WHERE pk_sys_settei = 3", new Object[] { PASSWORD });
        return db;
    }

    /** {@link #open()} plus the small conference of src/test/resources/conference.sql. */
    static SQLiteDatabase openWithConference() {
        SQLiteDatabase db = open();
        load(db, "/conference.sql");
        return db;
    }

    /** Copies the bundled html and img files as MainActivity does (MyResources.copy) and waits for the copy. */
    static void copyFiles(Activity activity) throws InterruptedException {
        MyResources.setActivity(activity);
        MyResources.copy();
        SharedPreferences pref = activity.getSharedPreferences("MyResources", Context.MODE_PRIVATE);
        // Polls up to 1200 × 50 ms = 60 s for versionCode. A timeout falls through without failing
        // here.
        for (int i = 0; i < 1200 && !pref.contains("versionCode"); i++) {
            Thread.sleep(50);
        }
        // The extra sleep and idle let the copy's posted UI work run after the preference is seen.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the statements of a test resource (one per line end with ';'). */
    static void load(SQLiteDatabase db, String resource) {
        InputStream in = TestDb.class.getResourceAsStream(resource);
        // \A matches only at the start of input, so the single token is the whole resource. A
        // resource that is not found gives a null stream, and the Scanner then throws
        // NullPointerException.
        String sql = new Scanner(in, StandardCharsets.UTF_8).useDelimiter("\\A").next();
        // Statements split only where ';' ends a line, so a ';' inside a line stays in its
        // statement. The last piece keeps its ';' when the file has no final newline.
        for (String statement : sql.split(";\\s*\n")) {
            // Pieces that are only -- comment lines or blanks are skipped instead of going to
            // execSQL. A statement with comment lines is run with the comments still in it.
            if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }
}
