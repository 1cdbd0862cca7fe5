/*
 * Tests the person, affiliation and field pages, the e-poster/e-video list and the font buttons,
 * with people.sql loaded on top of the conference data. Screens are built through start, and their
 * rows are flattened by shown and rows into "text|" strings so a whole page compares as one list.
 * Pages that fill from worker threads are awaited with waitFor, which sleeps and idles the main
 * looper in turns. Bookmark state is checked in the database through the Bookmark* classes. Font
 * size is checked both in MyFontSize.fontSize_ and in sys_settei row 3.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Person, affiliation and field pages, the e-poster/e-video list and the font buttons. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = TestDb.openWithConference();
        TestDb.load(db, "/people.sql");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass fixes the target, so callers can pass a bare Intent carrying only extras.
        return Robolectric.buildActivity(type, intent.setClass(TestDb.context(), type)).setup().get();
    }

    /** The texts a row shows, each followed by '|'. */
    static String shown(View v) {
        // Hidden and gone views add nothing, so the result reflects only what is on screen.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // For example, a row with visible TextViews "大腸癌" and "10:30 - 11:30 / 第2会場" gives
            // "大腸癌|10:30 - 11:30 / 第2会場|".
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        // The loop condition doubles as the type check, so a view that is neither a TextView nor a
        // ViewGroup yields "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static List<String> rows(Adapter adapter, ViewGroup parent) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh, with no recycled view.
            rows.add(shown(adapter.getView(i, null, parent)));
        }
        return rows;
    }

    /** Lets worker threads post their results until the view has children. */
    static void waitFor(ViewGroup v, int children) throws InterruptedException {
        // Gives up after 100 rounds of 20 ms (about 2 s) without failing, so the caller's
        // assertions report the timeout.
        for (int i = 0; i < 100 && v.getChildCount() < children; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static int image(View v) {
        // Returns the resource id that the ImageView's drawable was created from.
        return shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void personPageListsChairedSessionsAndPresentationsAndOpensThem() {
        // Sets app_lock to 0 in every sys_settei row before the page opens.
        db.execSQL("UPDATE sys_settei SET app_lock = 0");
        ZachoEnjaActivity a = start(ZachoEnjaActivity.class, new Intent().putExtra("name", "山田 太郎"));
        List<String> rows = rows(a.getListAdapter(), a.getListView());
        // The name comes first, then a 座長 section and an 演者 section, each with a day header and
        // entries of title plus time and room. The co-sponsor is appended to the session title in
        // 【】.
        assertEquals(Arrays.asList("山田 太郎|", "座長|", "7月17日(木)|", "一般口演1【共催：共催社】|10:30 - 11:30 / 第2会場|",
                "演者|", "7月17日(木)|", "胃癌の治療|9:00 - 10:00 / 第1会場|", "大腸癌|10:30 - 11:30 / 第2会場|"), rows);

        // Position 3 is the chaired session and position 6 the first presentation. Tapping their
        // table view opens SessionInfoActivity and EndaiActivity with the key as a string.
        a.getListAdapter().getView(3, null, a.getListView()).findViewById(R.id.table).performClick();
        Intent session = shadowOf(a).getNextStartedActivity();
        assertEquals(SessionInfoActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("2", session.getStringExtra("text"));
        a.getListAdapter().getView(6, null, a.getListView()).findViewById(R.id.table).performClick();
        Intent endai = shadowOf(a).getNextStartedActivity();
        assertEquals(EndaiActivity.class.getName(), endai.getComponent().getClassName());
        assertEquals("1", endai.getStringExtra("text"));
    }

    @Test
    public void personPageLeavesOutOthersWhoseNameContainsTheName() {
        ZachoEnjaActivity a = start(ZachoEnjaActivity.class, new Intent().putExtra("name", "山田 太郎"));
        // The 肝移植 entry in people.sql must not appear on this person's page.
        assertFalse(rows(a.getListAdapter(), a.getListView()).toString().contains("肝移植"));
    }

    @Test
    public void personBookmarkTogglesAndMemoOpensPersonMemo() {
        ZachoEnjaActivity a = start(ZachoEnjaActivity.class, new Intent().putExtra("name", "山田 太郎"));
        View bookmark = a.findViewById(R.id.bookmark);
        bookmark.performClick();
        // Each click flips both the database bookmark and the button image.
        assertTrue(BookmarkPerson.isBookmarked("山田 太郎", db));
        assertEquals(R.drawable.btn_bookmark_on, image(bookmark));
        bookmark.performClick();
        assertFalse(BookmarkPerson.isBookmarked("山田 太郎", db));

        a.findViewById(R.id.memo).performClick();
        Intent memo = shadowOf(a).getNextStartedActivity();
        assertEquals(MemoActivity.class.getName(), memo.getComponent().getClassName());
        // A person memo uses type 5, the person's name as title and a new 14-digit key.
        assertEquals("5", memo.getStringExtra("type"));
        assertEquals("山田 太郎", memo.getStringExtra("title"));
        assertTrue(memo.getStringExtra("memoId").matches("\\d{14}"));
    }

    @Test
    public void affiliationPageListsSessionsAndPresentationsAndBookmarks() {
        ShozokuActivity a = start(ShozokuActivity.class, new Intent().putExtra("name", "東京大学"));
        assertEquals(Arrays.asList("東京大学|", "座長を務めるセッション|", "7月17日(木)|",
                "一般口演1【共催：共催社】|10:30 - 11:30 / 第2会場|", "発表する演題|", "7月17日(木)|",
                "胃癌の治療|9:00 - 10:00 / 第1会場|", "大腸癌|10:30 - 11:30 / 第2会場|"),
                rows(a.getListAdapter(), a.getListView()));
        a.findViewById(R.id.bookmark).performClick();
        // The affiliation bookmark toggles the same way, on each click.
        assertTrue(BookmarkShozoku.isBookmarked("東京大学", db));
        a.findViewById(R.id.bookmark).performClick();
        assertFalse(BookmarkShozoku.isBookmarked("東京大学", db));
    }

    @Test
    public void fieldPageListsDaysAndPresentationsAndBookmarksTheField() throws Exception {
        BunyaListActivity a = start(BunyaListActivity.class, new Intent().putExtra("pkMstBunya", 1));
        assertEquals("消化器", ((TextView) a.findViewById(R.id.TextTitle)).getText().toString());
        LinearLayout content = (LinearLayout) a.findViewById(R.id.bunyaContent);
        // Day headers are added by a worker thread, so the test waits until both exist.
        waitFor(content, 2);
        // Each day header shows its presentation count in full-width parentheses.
        assertEquals("7月17日(木)（2）|7月18日(金)（1）|", shown(content));

        // Tapping a day header fills its bunyaList, also from another thread.
        content.getChildAt(0).findViewById(R.id.bunyaHeader).performClick();
        LinearLayout list = (LinearLayout) content.getChildAt(0).findViewById(R.id.bunyaList);
        waitFor(list, 2);
        assertEquals("胃癌の治療|山田 太郎|東京大学|9:00 - 10:00 / 第1会場|"
                + "大腸癌|山田 太郎|東京大学|10:30 - 11:30 / 第2会場|", shown(list));

        a.findViewById(R.id.bookmark).performClick();
        // The field bookmark is recorded as isBookmarked(3, 1, db), where 1 is the pkMstBunya
        // passed in.
        assertTrue(BookmarkOther.isBookmarked(3, 1, db));
    }

    @Test
    public void fieldPageDayHeadersTakeTheStoredFontSize() throws Exception {
        db.execSQL("UPDATE sys_settei SET font_size = 16");
        BunyaListActivity a = start(BunyaListActivity.class, new Intent().putExtra("pkMstBunya", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the font pass runs first
        LinearLayout content = (LinearLayout) a.findViewById(R.id.bunyaContent);
        waitFor(content, 2);
        // getTextSize is in pixels, so 16 sp becomes 16 times scaledDensity.
        float px = 16 * a.getResources().getDisplayMetrics().scaledDensity;
        // Checking child 1, the second day header, shows that headers added after the first also
        // take the stored size.
        assertEquals(px, ((TextView) content.getChildAt(1).findViewById(R.id.bunyaTitle)).getTextSize(), 0.01);
    }

    @Test
    public void fieldPageLeavesOtherKeysToTheSystem() {
        BunyaListActivity a = start(BunyaListActivity.class, new Intent().putExtra("pkMstBunya", 1));
        // false leaves the key to the system.
        assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void posterVideoListsEPosterFieldsAndTheirPresentations() throws Exception {
        PosterVideoActivity a = start(PosterVideoActivity.class, new Intent());
        ListView list = (ListView) a.findViewById(R.id.posterVideoContent);
        // The list is filled by a worker thread.
        waitFor(list, 1);
        assertEquals(Arrays.asList("心臓血管（1）|"), rows(list.getAdapter(), list));

        list.getChildAt(0).findViewById(R.id.bunyaGroup).performClick();
        // Expanding the field group adds its presentations from another thread; the loop polls up
        // to about 2 s for the second row.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("心臓血管（1）|", "弁膜症|中村 四郎|九州大学|9:00 - 17:00 / Eポスター会場|"),
                rows(list.getAdapter(), list));
    }

    @Test
    public void fontButtonsChangeAndStoreTheSize() {
        ShozokuActivity a = start(ShozokuActivity.class, new Intent().putExtra("name", "東京大学"));
        View large = a.findViewById(R.id.large);
        large.performClick();
        // Large sets 16 and disables its own button; small sets 14.
        assertEquals(16, MyFontSize.fontSize_);
        assertFalse(large.isEnabled());
        // The new size is also stored in sys_settei row 3.
        android.database.Cursor c = db.rawQuery("SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3", null);
        c.moveToFirst();
        assertEquals(16, c.getInt(0));
        c.close();
        TextView name = (TextView) a.getListAdapter().getView(0, null, a.getListView()).findViewById(R.id.name);
        // Rows built after the click already use the new size.
        assertEquals(16 * a.getResources().getDisplayMetrics().scaledDensity, name.getTextSize(), 0.01);
        a.findViewById(R.id.small).performClick();
        assertEquals(14, MyFontSize.fontSize_);
    }
}
