/*
 * Drives the Bookmark tab with Robolectric over a real SQLite database. Bookmarks are written
 * through the same classes the other screens call, and then the tab is built. The screen loads on
 * worker threads, so every check first waits with settle(). The helpers reach each group as a
 * LinearLayout whose child 0 is the header and child 1 holds the rows, which stays empty until the
 * header is tapped. The tests cover titles and counts, row targets, removal with its calendar
 * cleanup, reloads on resume, and ordering by reading.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.calendar.CalendarProviderStub;

/** The Bookmark tab: six collapsible groups, rows that open their screens, removal, reload. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkHolderActivityTest {

    /**
     * Shared by the helpers and the tests; each test opens a fresh database.
     */
    private SQLiteDatabase db;

    /**
     * Adds exhibitor 1, which exhibitor bookmarks and schedules refer to.
     */
    private void openWithExhibitor() {
        db = TestDb.openWithConference();
        db.execSQL("INSERT INTO trn_exhibitor (pk_trn_exhibitor, company, booth, area, furigana) VALUES (1, ?, ?, ?, ?)",
                new Object[] { "展示社", "12", "A", "てんじしゃ" });
    }

    /** Lets the screen's worker threads finish and runs what they hand to the UI thread. */
    static void settle() throws InterruptedException {
        // Eight rounds of a 100 ms real sleep plus 100 ms of looper time, about 0.8 s in all;
        // background work that runs longer than that would not yet be visible.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static LinearLayout group(BookmarkHolderActivity activity, int i) {
        return (LinearLayout) ((LinearLayout) activity.findViewById(R.id.bookmarkContent)).getChildAt(i);
    }

    /** Opens a collapsed group by its header and returns its rows. */
    static LinearLayout open(BookmarkHolderActivity activity, int i) throws InterruptedException {
        // The header toggles, so this only opens a group that is collapsed; calling it twice would
        // close the group again.
        group(activity, i).getChildAt(0).performClick();
        settle();
        return (LinearLayout) group(activity, i).getChildAt(1);
    }

    private static int count(SQLiteDatabase db, String sql) {
        // Returns the first column of the first row, for COUNT(*) queries.
        return (int) DatabaseUtils.longForQuery(db, sql, null);
    }

    @Test
    public void groupsListTheBookmarksAndRowsOpenTheirScreens() throws Exception {
        // One bookmark of each kind, through the classes the screens call.
        openWithExhibitor();
        db.execSQL("INSERT INTO trn_sisetu (pk_trn_sisetu, sisetu_name, category_l) VALUES (1, ?, 4)",
                new Object[] { "食堂" });
        Bookmark.setBookmark(1, db, TestDb.context());
        BookmarkPerson.setBookmark("鈴木 一郎", db);
        BookmarkShozoku.setBookmark("東京大学", db);
        // Types 1, 2 and 3 are exhibitor, facility and field, as in BookmarkTest; all three
        // bookmark id 1.
        BookmarkOther.updateBookmark(3, 1, db);
        BookmarkOther.updateBookmark(1, 1, db);
        BookmarkOther.updateBookmark(2, 1, db);
        BookmarkHolderActivity activity = Robolectric.buildActivity(BookmarkHolderActivity.class).setup().get();
        settle();

        // The arrays are indexed by group position: title, shown text, target screen, extra key
        // and extra value.
        int[] titles = { R.string.bookmarkTitleSession, R.string.bookmarkTitlePerson, R.string.bookmarkTitleShozoku,
                R.string.bookmarkTitleBunya, R.string.bookmarkTitleTenji, R.string.bookmarkTitleShisetu };
        String[] shown = { "シンポジウム1", "鈴木 一郎", "東京大学", "消化器", "展示社", "食堂" };
        Class<?>[] screens = { SessionInfoActivity.class, ZachoEnjaActivity.class, ShozokuActivity.class,
                BunyaListActivity.class, TenjiActivity.class, ShisetuBookmarkActivity.class };
        String[] keys = { "text", "name", "name", "pkMstBunya", "id", "id" };
        // The last three values are Integer 1, not "1", because assertEquals compares the objects
        // and those screens receive an int extra.
        Object[] values = { "1", "鈴木 一郎", "東京大学", 1, 1, 1 };
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.bookmarkContent)).getChildCount());
        for (int i = 0; i < 6; i++) {
            TextView title = group(activity, i).findViewById(R.id.bookmarkTitle);
            // The count appears in full-width parentheses after the title.
            assertEquals(activity.getString(titles[i]) + "（1）", title.getText().toString());
            // Every group starts collapsed, with an empty rows container.
            assertEquals(0, ((LinearLayout) group(activity, i).getChildAt(1)).getChildCount());

            LinearLayout rows = open(activity, i);
            // Sessions and facilities start with a date / category separator row.
            View row = rows.getChildAt(rows.getChildCount() - 1);
            // Session rows put their text in R.id.title, the other kinds in R.id.content.
            TextView text = row.findViewById(i == 0 ? R.id.title : R.id.content);
            assertEquals(shown[i], text.getText().toString());
            row.findViewById(R.id.table).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(values[i], intent.getExtras().get(keys[i]));
        }
        // The session group's first child is the separator for the session's date.
        assertEquals("7月17日(木)", ((TextView) ((LinearLayout) group(activity, 0).getChildAt(1)).getChildAt(0)
                .findViewById(R.id.groupName)).getText().toString());

        // A second tap on the header closes the group again.
        group(activity, 0).getChildAt(0).performClick();
        // Closing removes the row views instead of hiding them.
        assertEquals(0, ((LinearLayout) group(activity, 0).getChildAt(1)).getChildCount());
    }

    @Test
    public void removingAScheduledExhibitorAlsoDeletesItsScheduleAndCalendarEvent() throws Exception {
        // Registers the calendar provider under the authority used by Events.CONTENT_URI, so
        // inserts and queries on it resolve here.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        openWithExhibitor();
        ContentValues event = new ContentValues();
        event.put(Events.TITLE, "展示社");
        Uri eventUri = TestDb.context().getContentResolver().insert(Events.CONTENT_URI, event);
        // The event's id, taken from its URI, is stored in eventid so that removal can find the
        // calendar entry.
        db.execSQL("INSERT INTO trn_personal_schedule (fk_mst_nittei, start_time, end_time, title, eventid, fk_trn_exhibitor)"
                + " VALUES (1, ?, ?, ?, ?, 1)", new Object[] { "12:00", "12:30", "展示社", eventUri.getLastPathSegment() });
        BookmarkOther.updateBookmark(1, 1, db);
        BookmarkHolderActivity activity = Robolectric.buildActivity(BookmarkHolderActivity.class).setup().get();
        settle();

        // Only the exhibitor group exists, because empty kinds get no group, so group 0 is that
        // group.
        open(activity, 0).getChildAt(0).findViewById(R.id.bookmark).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirmDeleteTenjiBookmark), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Removing the bookmark deletes the bookmark row, the linked schedule row and the calendar
        // event.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM trn_bookmark_other"));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM trn_personal_schedule"));
        Cursor events = TestDb.context().getContentResolver().query(eventUri, null, null, null, null);
        assertEquals(0, events.getCount());
        events.close();
        // With no bookmarks left the tab shows noData and hides the scroll view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noData).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bookmarkScroll).getVisibility());
    }

    @Test
    public void anOpenListReloadsOnlyWhenAnotherScreenAskedForIt() throws Exception {
        db = TestDb.openWithConference();
        BookmarkPerson.setBookmark("鈴木 一郎", db);
        ActivityController<BookmarkHolderActivity> controller =
                Robolectric.buildActivity(BookmarkHolderActivity.class).setup();
        settle();
        // Group 0 is the person group, the only kind bookmarked at this point.
        open(controller.get(), 0);

        BookmarkShozoku.setBookmark("東京大学", db);
        // A plain pause and resume does not reload, so the new affiliation bookmark is not shown
        // yet.
        controller.pause().resume();
        settle();
        LinearLayout content = controller.get().findViewById(R.id.bookmarkContent);
        assertEquals(1, content.getChildCount());

        // Sets the refresh flag that the next resume checks; the reload then shows both groups.
        Common.setRefreshForBookmark(controller.get());
        controller.pause().resume();
        settle();
        assertEquals(2, content.getChildCount());
        // The open group stays open after the reload.
        assertEquals(1, ((LinearLayout) group(controller.get(), 0).getChildAt(1)).getChildCount());
    }

    @Test
    public void personsInAReadingGroupSortByReading() throws Exception {
        db = TestDb.openWithConference();
        // The reading in braces decides the order: かわぐち sorts before きたむら, so 川口 comes first even
        // though 北村 was inserted first.
        BookmarkPerson.setBookmark("北村 一{きたむら はじめ}", db);
        BookmarkPerson.setBookmark("川口 二{かわぐち じろう}", db);
        BookmarkHolderActivity activity = Robolectric.buildActivity(BookmarkHolderActivity.class).setup().get();
        settle();

        TextView first = open(activity, 0).getChildAt(0).findViewById(R.id.content);
        assertEquals("川口 二{かわぐち じろう}", first.getText().toString());
    }
}
