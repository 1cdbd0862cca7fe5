/*
 * Exercises SettingActivity's login id setting and its sync against a ScheduleServer on a free
 * local port. setUp starts the server, points post_url of settings row 3 at its /sync path and
 * sets a login id, and tearDown stops the server. The sync helper clicks the sync button and its
 * confirmation, then pumps the main looper until the progress dialog closes, so each test asserts
 * on the final dialog and on the rows written. The tests cover a round trip that restores emptied
 * tables, refusal of an empty id, the id field's input type, imports refused for bad data, and a
 * reply other than 200.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private SQLiteDatabase db;
    private ScheduleServer server;
    private String sync;

    @Before
    public void setUp() throws Exception {
        db = TestDb.openWithConference();
        server = new ScheduleServer();
        // With port 0 the URL is built from getPort afterwards, never from a fixed number.
        server.start(0, new File("stubs/server-data"));
        sync = "http://127.0.0.1:" + server.getPort() + "/sync";
        // A non-empty id keeps the sync from being refused; post_url sends every sync of these
        // tests to this server.
        db.execSQL("UPDATE sys_settei SET web_userid = 'user1', post_url = ? WHERE pk_sys_settei = 3", new Object[] { sync });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * This returns whichever AlertDialog was shown last, so it is always read right after the
     * click that should have opened it.
     */
    private static AlertDialog latest() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Sync with its confirmation, waiting until the import's result is shown. */
    private static void sync(SettingActivity a) throws InterruptedException {
        a.findViewById(R.id.SyncBookmark).performClick();
        // The sync button first asks for confirmation, and the positive button is what goes on to
        // the exchange.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog after the first idle is taken as the progress dialog. The loop waits
        // up to 200 × 50 ms = 10 s for it to close, idling the looper each round so that posted UI
        // callbacks run. On timeout it returns anyway, and the test's asserts then fail.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String rows(String sql) {
        StringBuilder rows = new StringBuilder();
        // Only column 0 is read, each value followed by ';'. An empty result gives "", and rows 1
        // and 4 give "1;4;".
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append(';');
        }
        c.close();
        return rows.toString();
    }

    /** The login id may hold a '+': the form body carries it as typed. */
    @Test
    public void exportThenImportRestoresIntoAClearedDatabase() throws Exception {
        // In a URL-encoded form an unescaped '+' reads back as a space, and getExport at the end
        // looks the export up under this exact string.
        db.execSQL("UPDATE sys_settei SET web_userid = 'user+1@example.com' WHERE pk_sys_settei = 3");
        // One row for each table the sync carries. The first sync exports these rows, and the
        // second must bring each one back after the tables are emptied.
        db.execSQL("INSERT INTO trn_exhibitor (pk_trn_exhibitor, company, furigana) VALUES (1, 'A', 'a')");
        db.execSQL("INSERT INTO trn_bookmark_other (type, id) VALUES (1, 1)");
        db.execSQL("INSERT INTO trn_bookmark VALUES (1)");
        db.execSQL("INSERT INTO trn_bookmark VALUES (4)");
        db.execSQL("INSERT INTO trn_alerm VALUES (1)");
        MemoActivityTest.memo(db, 1, 1, "1", "質問 \"A\"");
        MemoActivityTest.memo(db, 4, 2, "2", "memo");
        sync(open());
        // trn_exhibitor is not in this list, so only the bookmark, alarm and memo tables start the
        // second sync empty.
        for (String table : new String[] { "trn_bookmark", "trn_bookmark_other", "trn_alerm", "trn_memo" }) {
            db.execSQL("DELETE FROM " + table);
        }
        // The second sync imports what the server now holds for this id into the emptied tables.
        sync(open());

        assertEquals("1;4;", rows("SELECT fk_trn_endai FROM trn_bookmark ORDER BY 1"));
        assertEquals("1;", rows("SELECT id FROM trn_bookmark_other WHERE type = 1"));
        assertEquals("1;", rows("SELECT fk_trn_session FROM trn_alerm"));
        // ORDER BY type fixes the order of the two memos. The one with double quotes checks that
        // its text survives the JSON round trip unchanged.
        assertEquals("質問 \"A\";memo;", rows("SELECT memo FROM trn_memo ORDER BY type"));
        assertNotNull(server.getExport("user+1@example.com"));
    }

    @Test
    public void emptyLoginIdIsRefused() {
        // The refusal comes straight from the button click, with no confirmation in between, so
        // the latest dialog is already it.
        db.execSQL("UPDATE sys_settei SET web_userid = '' WHERE pk_sys_settei = 3");
        open().findViewById(R.id.SyncBookmark).performClick();

        assertEquals("同期できません", shadowOf(latest()).getTitle().toString());
    }

    /** The login id field is a text (e-mail) field for the keyboard. */
    @Test
    public void loginIdIsTypedAsTextAndStored() {
        SettingActivity a = open();
        a.findViewById(R.id.SetLoginId).performClick();
        EditText edit = (EditText) shadowOf(latest()).getView();
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills EditorInfo with the field's input type as a keyboard would
        // receive it.
        edit.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, info.inputType);
        edit.setText("user2");
        // The positive button stores the id. The idle that follows lets the button's new label be
        // applied before it is read.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("user2;", rows("SELECT web_userid FROM sys_settei"));
        assertEquals("ログインID：user2", ((Button) a.findViewById(R.id.SetLoginId)).getText().toString());
    }

    @Test
    public void refusedImportShowsItsDialogAndWritesNothing() throws Exception {
        // Posts an export for user1 straight to the server before the app syncs. It holds bookmark
        // 99, which the import refuses. The body is plain ASCII, so ISO_8859_1 encodes it as is.
        HttpURLConnection other = (HttpURLConnection) new URL(sync).openConnection();
        other.setDoOutput(true);
        other.getOutputStream().write(("JSON_smart_bookmark={\"smart_uid\":\"user1\",\"smart_bookmark\":[99],"
                + "\"smart_memo\":[{\"pk_trn_memo\":\"5\",\"type\":3,\"last_modified\":\"2014/07/01 10:00:00\",\"memo\":\"x\"}]}")
                .getBytes(StandardCharsets.ISO_8859_1));
        // Reading the response code sends the request and waits for the reply, so the server holds
        // this export before the sync starts.
        assertEquals(200, other.getResponseCode());
        // A local memo that the refused import must leave as it is.
        MemoActivityTest.memo(db, 1, 1, "1", "local");
        sync(open());

        assertEquals("受信エラー", shadowOf(latest()).getTitle().toString());
        assertEquals("演題（ID：99）が登録されていません。", shadowOf(latest()).getMessage().toString());
        // Nothing from the refused export is written: the local memo stays and trn_bookmark stays
        // empty, even though the memo part was well formed.
        assertEquals("local;", rows("SELECT memo FROM trn_memo"));
        assertEquals("", rows("SELECT fk_trn_endai FROM trn_bookmark"));
    }

    @Test
    public void importOfAMemoWithoutItsTimeKeepsTheLocalMemos() throws Exception {
        HttpURLConnection other = (HttpURLConnection) new URL(sync).openConnection();
        other.setDoOutput(true);
        // Same as the test above, but the only fault is a memo without last_modified. The import
        // is refused as a whole.
        other.getOutputStream().write(("JSON_smart_bookmark={\"smart_uid\":\"user1\","
                + "\"smart_memo\":[{\"pk_trn_memo\":\"5\",\"type\":3,\"memo\":\"x\"}]}").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(200, other.getResponseCode());
        MemoActivityTest.memo(db, 1, 1, "1", "local");
        sync(open());

        assertEquals("受信エラー", shadowOf(latest()).getTitle().toString());
        assertEquals("local;", rows("SELECT memo FROM trn_memo"));
    }

    /** A reply other than 200 is not an empty error message. */
    @Test
    public void failedPostShowsAMessage() throws Exception {
        // A path the server does not serve, so the post gets a 404 reply.
        db.execSQL("UPDATE sys_settei SET post_url = ? WHERE pk_sys_settei = 3", new Object[] { sync + "/missing" });
        sync(open());

        assertEquals("受信エラー", shadowOf(latest()).getTitle().toString());
        assertEquals("HTTP 404", shadowOf(latest()).getMessage().toString());
    }
}
