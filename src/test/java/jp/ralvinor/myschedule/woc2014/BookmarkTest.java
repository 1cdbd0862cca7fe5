/*
 * Sets and removes bookmarks of every kind through the same static calls the screens use, against
 * a real SQLite database. It also checks that removing a session's last bookmarked presentation
 * cancels that session's reminder and its alarm.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bookmarks of each kind set and removed as their screens call the bookmark classes. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    /**
     * One context serves both the bookmark calls and the alarm service.
     */
    private final Context context = TestDb.context();

    @Test
    public void everyKindIsSetAndRemoved() {
        SQLiteDatabase db = TestDb.openWithConference();

        // 演題 (EndaiActivity): session 1 has endai 1 and 2.
        assertTrue(Bookmark.setBookmark(1, db, context));
        assertTrue(Bookmark.isEndaiBookmarked(1, db));
        // bookmarkStatus of session 1 is 1 with one presentation bookmarked and 0 after the reset.
        assertEquals(1, Bookmark.bookmarkStatus(1, db));
        assertTrue(Bookmark.resetBookmark(1, db, context));
        assertEquals(0, Bookmark.bookmarkStatus(1, db));

        // セッション (SessionInfoActivity)
        assertTrue(Bookmark.setAllBookmarks(1, db, context));
        assertTrue(Bookmark.isSessionBookmarked(1, db));
        assertFalse(Bookmark.isSessionBookmarked(2, db));
        assertTrue(Bookmark.resetAllBookmarks(1, db, context));
        assertEquals(0, Bookmark.bookmarkStatus(1, db));

        // 座長・演者 (ZachoEnjaActivity), 所属 (ShozokuActivity)
        BookmarkPerson.setBookmark("鈴木 一郎", db);
        BookmarkShozoku.setBookmark("東京大学", db);
        assertTrue(BookmarkPerson.isBookmarked("鈴木 一郎", db));
        assertTrue(BookmarkShozoku.isBookmarked("東京大学", db));
        BookmarkPerson.resetBookmark("鈴木 一郎", db);
        BookmarkShozoku.resetBookmark("東京大学", db);
        assertFalse(BookmarkPerson.isBookmarked("鈴木 一郎", db));
        assertFalse(BookmarkShozoku.isBookmarked("東京大学", db));

        // 展示 1, 施設 2, 分野 3 (TenjiActivity, ShisetuBookmarkActivity, BunyaListActivity): a toggle
        for (int type = 1; type <= 3; type++) {
            BookmarkOther.updateBookmark(type, 7, db);
            assertTrue(BookmarkOther.isBookmarked(type, 7, db));
            assertFalse(BookmarkOther.isBookmarked(type % 3 + 1, 7, db));
            // A second update with the same type and id removes the bookmark.
            BookmarkOther.updateBookmark(type, 7, db);
            assertFalse(BookmarkOther.isBookmarked(type, 7, db));
        }
    }

    @Test
    public void unbookmarkingTheLastPresentationCancelsTheSessionAlert() {
        SQLiteDatabase db = TestDb.openWithConference();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Bookmark.setAllBookmarks(1, db, context);
        new Alert(context, alarmManager).setAlert(1, db);

        // Presentation 2 is still bookmarked, so the session's alert remains.
        Bookmark.resetBookmark(1, db, context);
        assertTrue(Alert.isAlerted(1, db));
        // With no presentation of session 1 left bookmarked, both the alert flag and the alarm are
        // gone.
        Bookmark.resetBookmark(2, db, context);
        assertFalse(Alert.isAlerted(1, db));
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
