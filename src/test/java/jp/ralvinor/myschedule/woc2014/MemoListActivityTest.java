/*
 * Covers the memo list. Before each test, setUp stores one memo of each type (session pk 1, endai
 * pk 1, a personal memo) and builds MemoListActivity. The tests check the grouped rows and the
 * intent a row starts, and the Shift_JIS CSV written for mail export. They also check that the
 * mail intent still goes out when the export folder can't be created, and that the info button
 * opens the endai screen once the password is entered.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MemoListActivityTest {

    private SQLiteDatabase db;
    private MemoListActivity list;

    @Before
    public void setUp() {
        db = TestDb.openWithConference();
        // The embedded quotes test CSV escaping, and the newline in the next memo tests a field
        // spanning lines.
        MemoActivityTest.memo(db, 1, 1, "1", "session \"1\"");
        MemoActivityTest.memo(db, 1, 2, "2", "endai\nline 2");
        MemoActivityTest.memo(db, 20140711, 3, "3", "personal");
        list = Robolectric.buildActivity(MemoListActivity.class).setup().get();
    }

    private View row(int position) {
        ListView listView = (ListView) list.findViewById(android.R.id.list);
        return listView.getAdapter().getView(position, null, listView);
    }

    @Test
    public void memosAreGroupedByTypeAndARowOpensItsMemo() {
        ListAdapter adapter = ((ListView) list.findViewById(android.R.id.list)).getAdapter();
        // Six rows for three memos, because each type adds a group header row above its memos: 0
        // session header, 1 session, 2 endai header, 3 endai, 4 personal header, 5 personal.
        assertEquals(6, adapter.getCount());
        // The header shows the count of memos in its group in full-width parentheses.
        assertEquals("演題（1）", ((TextView) row(2).findViewById(R.id.groupName)).getText().toString());
        View endai = row(3);
        assertEquals("endai", ((TextView) endai.findViewById(R.id.title)).getText().toString());

        // The click on the row's linearLayout opens MemoActivity with the memo's key and type as
        // strings.
        endai.findViewById(R.id.linearLayout).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MemoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("memoId"));
        assertEquals("2", next.getStringExtra("type"));
    }

    @Test
    public void mailExportWritesAShiftJisCsvAndSendsIt() throws Exception {
        list.findViewById(R.id.mail).performClick();

        Intent send = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The written file is read back from the path in EXTRA_STREAM.
        File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        Charset sjis = Charset.forName("Shift_JIS");
        // Compared as encoded bytes, so the charset is checked as well as the text. Rows end in
        // CRLF, every field is quoted and inner quotes are doubled, and the newline stays inside
        // its quoted field. The session row's subject is the session title rather than the memo's
        // name 'n', the personal row's subject is a full-width hyphen, and times drop the seconds.
        assertEquals(sjis.encode("\"種別\",\"件名\",\"内容\",\"更新日時\"\r\n"
                + "\"セッション\",\"シンポジウム1\",\"session \"\"1\"\"\",\"2014/07/11 10:00\"\r\n"
                + "\"演題\",\"n\",\"endai\nline 2\",\"2014/07/12 10:00\"\r\n"
                + "\"個人\",\"\uff0d\",\"personal\",\"2014/07/13 10:00\"\r\n"),
                java.nio.ByteBuffer.wrap(Files.readAllBytes(csv.toPath())));
    }

    @Test
    public void mailExportWithoutItsFolderStillOpensTheMail() throws Exception {
        File blocker = new File(Environment.getExternalStorageDirectory(), "woc2014");
        blocker.getParentFile().mkdirs();
        blocker.createNewFile(); // a file where the folder should be: no listing
        // Writing the CSV cannot succeed here, yet the click must still start ACTION_SEND.
        list.findViewById(R.id.mail).performClick();

        assertEquals(Intent.ACTION_SEND, shadowOf(list).getNextStartedActivity().getAction());
    }

    /** The session memo with pk 1 is not an endai memo of session 1. */
    @Test
    public void infoButtonOpensTheEndaiWithMemosOfItsSession() {
        // The info button asks for a password first, and TestDb.PASSWORD unlocks it.
        row(3).findViewById(R.id.detailButton).performClick();
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText(TestDb.PASSWORD);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(EndaiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("text"));
        // items is the bracketed list of endai keys that have memos.
        assertEquals("[1]", next.getStringExtra("items"));
    }
}
