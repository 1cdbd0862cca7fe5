package jp.ralvinor.myschedule.woc2014;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
        Robolectric.buildActivity(PasswordCheckActivity.class).create();
        SQLiteDatabase db = new MySQLiteOpenHelper(context()).getWritableDatabase();
        db.execSQL("UPDATE sys_settei SET password = ? WHERE pk_sys_settei = 3", new Object[] { PASSWORD });
        return db;
    }

    /** {@link #open()} plus the small conference of src/test/resources/conference.sql. */
    static SQLiteDatabase openWithConference() {
        SQLiteDatabase db = open();
        InputStream in = TestDb.class.getResourceAsStream("/conference.sql");
        String sql = new Scanner(in, StandardCharsets.UTF_8).useDelimiter("\\A").next();
        for (String statement : sql.split(";\\s*\n")) {
            if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
        return db;
    }
}
