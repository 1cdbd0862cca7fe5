/*
 * Tests SessionInfoActivity, the session page rendered in a WebView, together with its JavaScript
 * bridge and toolbar. setUp registers a stub calendar provider holding one calendar, opens the
 * conference database and copies the files. Each test opens session "1", acts through the bridge,
 * the buttons or the password dialog, then checks the started Intent, the sys_settei and
 * trn_bookmark rows, or the provider's events.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.calendar.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SessionInfoActivityTest {

    /**
     * Reopened for every test; tests change sys_settei here before open builds the activity.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // The stub answers the com.android.calendar authority. Its single calendar is named so the
        // calendar-link test can select it with cal_name.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "個人");
        TestDb.context().getContentResolver().insert(Calendars.CONTENT_URI, calendar);
        db = TestDb.openWithConference();
        TestDb.copyFiles(Robolectric.buildActivity(Activity.class).create().get());
    }

    private SessionInfoActivity open(Intent intent) {
        // Every test views session "1", passed as the String extra "text".
        SessionInfoActivity a = Robolectric.buildActivity(SessionInfoActivity.class, intent.putExtra("text", "1")).setup().get();
        shadowOf(a).clearNextStartedActivities(); // the launcher's start of MainActivity
        return a;
    }

    private static WebView webView(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(R.id.LinearLayout02)).getChildAt(0);
    }

    /**
     * The bridge is looked up under "Android", the name the page's links call.
     */
    private static SessionInfoActivity.JavaScriptInterface bridge(Activity a) {
        return (SessionInfoActivity.JavaScriptInterface) shadowOf(webView(a)).getJavascriptInterface("Android");
    }

    /**
     * Takes the next started intent off the queue and fails unless it targets the expected class.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void sessionPageIsFilledFromTheDatabase() {
        String html = shadowOf(webView(open(new Intent()))).getLastLoadDataWithBaseURL().data;

        assertTrue(html.contains("<h3>シンポジウム1</h3>"));
        assertTrue(html.contains("<a href=\"javascript:Android.showSessionByKaijo('1');\">第1会場</a><br>7月17日(木) 09:00 - 10:00"));
        assertTrue(html.contains("javascript:Android.searchSessionByZatyo('鈴木 一郎');\">\n司会）鈴木 一郎<br>名古屋大学"));
        assertTrue(html.contains("<a href=\"javascript:Android.showEndai('1');\">S1-1 胃癌の治療</a>"));
        // kyodo_clear 1: every author; 0: the presenter only
        assertTrue(html.contains("<p>佐藤 花子<br>東京大学</p>"));
        assertTrue(html.contains("<p>田中 次郎<br>京都大学</p>\n\n<div><p>抄録2</p></div>"));
        // No {NAME}-style placeholder may be left unfilled; (?s) lets .* span the page's newlines.
        assertFalse(html.matches("(?s).*\\{[A-Z_0-9]+\\}.*"));
    }

    @Test
    public void bridgeOpensPresentationChairSearchAndRoomSessions() {
        SessionInfoActivity a = open(new Intent());

        // Opening a presentation raises the password dialog first, so answer must run before the
        // intent is checked.
        bridge(a).showEndai("2");
        answer(TestDb.PASSWORD); // the shipped database is locked
        assertEquals("2", next(a, EndaiActivity.class).getStringExtra("text"));
        bridge(a).searchSessionByZatyo("鈴木 一郎");
        assertEquals("鈴木 一郎", next(a, ZachoEnjaActivity.class).getStringExtra("name"));
        bridge(a).showSessionByKaijo("1");
        assertEquals("1", next(a, KaijoKaisaiSessionListActivity.class).getStringExtra("kaijoNo"));
    }

    @Test
    public void bookmarkButtonBookmarksEveryPresentationForThePager() {
        // Opened as if coming from the bookmark tab.
        SessionInfoActivity a = open(new Intent().putExtra("isFromBookmark", true));

        a.findViewById(R.id.bookmark).performClick();

        // One click bookmarks both presentations of session 1, ids 1 and 2.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "trn_bookmark", "fk_trn_endai IN (1, 2)"));
        assertEquals("javascript:editBookmark(true, true);", shadowOf(webView(a)).getLastLoadedUrl());
        bridge(a).showEndai("2");
        answer(TestDb.PASSWORD);
        // The pager receives every presentation id of the session as the list "[1, 2]".
        assertEquals("[1, 2]", next(a, EndaiActivity.class).getStringExtra("items"));
        assertEquals("", events()); // the calendar link is off as shipped
    }

    /** The phone calendar's events: "calendar title start-end location;" each. */
    private static String events() {
        StringBuilder sb = new StringBuilder();
        Cursor c = TestDb.context().getContentResolver().query(Events.CONTENT_URI, new String[] {
                Events.CALENDAR_ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_LOCATION }, null, null, null);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d H:mm");
        while (c.moveToNext()) {
            // Each event is written as calendar id, title, start-end in local time, and location,
            // followed by ';'.
            sb.append(c.getLong(0)).append(' ').append(c.getString(1)).append(' ').append(format.format(new Date(c.getLong(2))))
                    .append('-').append(format.format(new Date(c.getLong(3)))).append(' ').append(c.getString(4)).append(';');
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void withTheCalendarLinkTheBookmarkedSessionIsAnEventInTheChosenCalendar() {
        // Turns the calendar link on and selects the stub's only calendar by its name.
        db.execSQL("UPDATE sys_settei SET cal_renkei = 1, cal_name = '個人' WHERE pk_sys_settei = 3");
        SessionInfoActivity a = open(new Intent());

        a.findViewById(R.id.bookmark).performClick();
        // Calendar id 1 is the stub calendar, and the event spans the session's 9:00 to 10:00 slot
        // on its day.
        assertEquals("1 シンポジウム1 2014/7/17 9:00-2014/7/17 10:00 第1会場;", events());
        Bookmark.resetBookmark(1, db, a); // the pager unbookmarks one presentation: the session stays
        assertEquals(1, events().split(";").length);
        a.findViewById(R.id.bookmark).performClick(); // all back on, then off
        a.findViewById(R.id.bookmark).performClick();
        // After a click that sets everything and a click that clears it, no bookmarks and no
        // events remain.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "trn_bookmark"));
        assertEquals("", events());
    }

    @Test
    public void withTheCalendarLinkButNoCalendarNothingIsBookmarked() {
        // The link is on but names no calendar, so the bookmark is refused and a dialog explains
        // why.
        db.execSQL("UPDATE sys_settei SET cal_renkei = 1, cal_name = '' WHERE pk_sys_settei = 3");
        SessionInfoActivity a = open(new Intent());

        a.findViewById(R.id.bookmark).performClick();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "trn_bookmark"));
        assertEquals(a.getString(R.string.canNotBookmark), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals("", events());
    }

    @Test
    public void toolbarChangesTheFontAndOpensMapEvaluationAndMemo() {
        SessionInfoActivity a = open(new Intent());

        a.findViewById(R.id.large).performClick(); // 14 as shipped
        // One step up moves the size from 14 to 16, both in sys_settei and in the page through a
        // javascript: URL.
        assertEquals(16, DatabaseUtils.longForQuery(db, "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3", null));
        assertEquals("javascript:document.body.style.fontSize=16 + 'px'", shadowOf(webView(a)).getLastLoadedUrl());
        // The button is disabled after one step, so 16 is the largest size this button allows.
        assertFalse(a.findViewById(R.id.large).isEnabled());
        a.findViewById(R.id.map).performClick();
        // The map, evaluation and memo buttons all pass session 1, as an int for the map and as a
        // String for the other two.
        assertEquals(1, next(a, PinDropMapActivity.class).getIntExtra("no", 0));
        a.findViewById(R.id.evaluate).performClick();
        assertEquals("1", next(a, EvaluateActivity.class).getStringExtra("type"));
        a.findViewById(R.id.memo).performClick();
        assertEquals("1", next(a, MemoActivity.class).getStringExtra("memoId"));
    }

    /**
     * Types into the dialog's EditText, presses OK and idles the main looper so the work it posts
     * runs. It returns the latest dialog, which is an error dialog when the password was wrong.
     */
    private AlertDialog answer(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private long appLock() {
        // Reads the lock flag from the same settings row the other tests change.
        return DatabaseUtils.longForQuery(db, "SELECT app_lock FROM sys_settei WHERE pk_sys_settei = 3", null);
    }

    @Test
    public void lockedPresentationNeedsThePassword() {
        assertEquals(1, appLock()); // as shipped
        SessionInfoActivity a = open(new Intent());

        bridge(a).showEndai("1");
        // While locked, asking for a presentation starts nothing until the password is answered.
        assertNull(shadowOf(a).getNextStartedActivity());
        AlertDialog error = answer("wrong");
        assertEquals(a.getString(R.string.passwordErrorTitle), shadowOf(error).getTitle());
        assertNull(shadowOf(a).getNextStartedActivity());
        // A wrong password shows the error title, starts nothing and leaves the lock at 1.
        assertEquals(1, appLock());

        bridge(a).showEndai("1");
        answer(TestDb.PASSWORD);
        assertEquals("1", next(a, EndaiActivity.class).getStringExtra("text"));
        // The correct password opens the presentation and stores app_lock as 0.
        assertEquals(0, appLock());
    }
}
