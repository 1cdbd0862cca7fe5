/*
 * Exercises the memo editor. It covers saving a new personal memo, a session memo prefilled with
 * its title, prev/next navigation across memos of every type and deletion after a confirm dialog.
 * It also covers the first save under a given key and a save after a blank save. Rows are seeded
 * with the static memo helper, which MemoListActivityTest also uses. MemoActivity is opened with
 * memoId/type/title string extras, driven by button clicks and checked against trn_memo through
 * stored. Type 1 shows as セッションメモ here, and the memo list labels types 1, 2 and 3 as セッション, 演題 and
 * 個人.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MemoActivityTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = TestDb.openWithConference();
    }

    /**
     * The modified digit completes the day of the timestamp, so "1" gives "2014/07/11 10:00:00"
     * and "0" gives "2014/07/10 10:00:00". The name column is always 'n'.
     */
    static void memo(SQLiteDatabase db, long pk, int type, String modified, String text) {
        db.execSQL("INSERT INTO trn_memo (pk_trn_memo, type, last_modified, memo, name) VALUES (?, ?, ?, ?, 'n')",
                new Object[] { pk, type, "2014/07/1" + modified + " 10:00:00", text });
    }

    /**
     * Null arguments are put as they are, so getStringExtra returns null for them in the activity.
     */
    private MemoActivity open(String memoId, String type, String title) {
        Intent intent = new Intent(TestDb.context(), MemoActivity.class);
        intent.putExtra("memoId", memoId);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        return Robolectric.buildActivity(MemoActivity.class, intent).setup().get();
    }

    private String stored(long pk, int type) {
        Cursor c = db.rawQuery("SELECT memo FROM trn_memo WHERE pk_trn_memo = ? AND type = ?",
                new String[] { "" + pk, "" + type });
        // Null when no row matches, which is how a deleted or blanked memo shows up.
        String memo = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return memo;
    }

    private static String text(MemoActivity a) {
        return ((EditText) a.findViewById(R.id.memo)).getText().toString();
    }

    private static void type(MemoActivity a, String text) {
        ((EditText) a.findViewById(R.id.memo)).setText(text);
    }

    @Test
    public void newPersonalMemoIsSavedUnderAFreshId() {
        // No memoId, so the screen has to choose the key itself.
        MemoActivity a = open(null, "3", null);
        type(a, "買い物\n牛乳");
        a.findViewById(R.id.save).performClick();

        Cursor c = db.rawQuery("SELECT pk_trn_memo, memo FROM trn_memo WHERE type = 3", null);
        assertTrue(c.moveToFirst());
        // Only checks that the chosen key lies above this bound.
        assertTrue(c.getLong(0) > 20000000000000L);
        assertEquals("買い物\n牛乳", c.getString(1));
        c.close();
    }

    @Test
    public void sessionMemoGetsTheTitleLineAndIsSavedOnClose() {
        MemoActivity a = open("1", "1", "シンポジウム1");
        // A session memo with no stored text starts with its title and a dashed separator line.
        assertEquals("シンポジウム1\n------------------\n", text(a));
        type(a, text(a) + "質問する");
        // Close saves the text before finishing, so no save click is needed.
        a.findViewById(R.id.close).performClick();

        assertEquals("シンポジウム1\n------------------\n質問する", stored(1, 1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void prevAndNextMoveThroughTheMemosByType() {
        memo(db, 1, 1, "1", "session");
        memo(db, 2, 2, "2", "endai");
        memo(db, 7, 3, "3", "personal");
        // Opens the middle one of three memos, one per type.
        MemoActivity a = open("2", "2", null);

        a.findViewById(R.id.pre).performClick();
        assertEquals("session", text(a));
        assertEquals("セッションメモ", ((TextView) a.findViewById(R.id.memoType)).getText().toString());
        // Prev is disabled at the first memo, and next at the last.
        assertFalse(a.findViewById(R.id.pre).isEnabled());
        a.findViewById(R.id.next).performClick();
        // Two steps from the session memo: first the endai memo, then the personal one.
        a.findViewById(R.id.next).performClick();
        assertEquals("personal", text(a));
        assertFalse(a.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void trashDeletesAfterConfirmation() {
        memo(db, 2, 2, "2", "endai");
        MemoActivity a = open("2", "2", null);
        a.findViewById(R.id.trush).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The delete happens only on the positive button. Idling the main looper lets the posted
        // click handler run before the row is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, stored(2, 2));
        assertTrue(a.isFinishing());
    }

    /** After the first save of an endai memo, prev reaches the session memo before it. */
    @Test
    public void firstSaveUnderAGivenIdTakesItsPlaceInPrevNext() {
        memo(db, 1, 1, "1", "session");
        memo(db, 3, 2, "0", "older endai");
        // No endai memo keyed 1 exists yet, and the only endai memo (pk 3) carries an earlier date
        // than the session memo.
        MemoActivity a = open("1", "2", "胃癌の治療");
        type(a, "endai 1");
        a.findViewById(R.id.save).performClick();

        assertTrue(a.findViewById(R.id.pre).isEnabled());
        // Next from the newly saved memo must land on the existing endai memo with pk 3.
        a.findViewById(R.id.next).performClick();
        assertEquals("older endai", text(a));
    }

    /** Before the first save the memo has no place, so Next must not replace the typed text. */
    @Test
    public void unsavedMemoHasNoNextWhenTheFooterReturns() {
        memo(db, 2, 2, "2", "endai");
        MemoActivity a = open("1", "1", "シンポジウム1");
        type(a, "typed");
        View layout = a.findViewById(R.id.detectable_layout);
        // A drop in height followed by a rise mimics the soft keyboard opening and closing. The
        // assertions check the state after the footer comes back.
        layout.layout(0, 0, 320, 240);
        layout.layout(0, 0, 320, 480);

        assertEquals(View.VISIBLE, a.findViewById(R.id.footer).getVisibility());
        assertFalse(a.findViewById(R.id.next).isEnabled());
    }

    /** Text saved after a blank save stays the session's memo. */
    @Test
    public void memoSavedAgainAfterABlankSaveKeepsItsKey() {
        memo(db, 1, 1, "1", "session");
        MemoActivity a = open("1", "1", null);
        // A whitespace-only save removes the row, as the next assertion shows.
        type(a, " ");
        a.findViewById(R.id.save).performClick();
        assertEquals(null, stored(1, 1));
        type(a, "again");
        a.findViewById(R.id.save).performClick();

        assertEquals("again", stored(1, 1));
        // The second save must reuse key 1 rather than store the text under 0.
        assertEquals(null, stored(0, 1));
    }
}
