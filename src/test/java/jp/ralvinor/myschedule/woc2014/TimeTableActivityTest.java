/*
 * Checks TimeTableActivity against the conference and program SQL, with CalendarProviderStub
 * registered so that personal items point at real calendar event rows. The day list must show
 * bookmarked sessions and personal items in hour rows whose entries open InputEventActivity, and
 * the all-days list must drop days that end up empty. Volume keys must pass through to the system.
 * The add button must ask for a calendar until the one named in cal_name exists.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.calendar.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class TimeTableActivityTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // Registered before any activity runs, so every calendar query and insert in these tests
        // reaches this provider.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        db = TestDb.openWithConference();
        TestDb.load(db, "/program.sql");
    }

    /** A personal item on day 1 with its event in the calendar stand-in. */
    private void addPersonal(String title, String start, String end) {
        ContentValues event = new ContentValues();
        event.put(Events.TITLE, title);
        // The times are joined to the first day's date and turned into epoch milliseconds. The
        // same text times go into the row below, so the list and the event agree.
        event.put(Events.DTSTART, Common.stringToCalendar("2014/7/17 " + start).getTimeInMillis());
        event.put(Events.DTEND, Common.stringToCalendar("2014/7/17 " + end).getTimeInMillis());
        // The new event's id is parsed from the returned URI and stored as eventid, which links
        // the item to its calendar row.
        long id = ContentUris.parseId(TestDb.context().getContentResolver().insert(Events.CONTENT_URI, event));
        db.execSQL("INSERT INTO trn_personal_schedule (fk_mst_nittei, start_time, end_time, title, eventid)"
                + " VALUES (1, ?, ?, ?, ?)", new Object[] { start, end, title, id });
    }

    private static String texts(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder sb = new StringBuilder();
        // Each row's texts come from NitteihyoActivityTest.texts and are joined in adapter order,
        // so contains() also checks the line order within a row.
        for (int i = 0; i < adapter.getCount(); i++) sb.append(NitteihyoActivityTest.texts(adapter.getView(i, null, list)));
        return sb.toString();
    }

    @Test
    public void dayListShowsBookmarkedSessionsAndPersonalItems() {
        db.execSQL("INSERT INTO trn_bookmark VALUES (3)");
        addPersonal("昼食", "12:00", "13:00");
        TimeTableActivity activity = Robolectric.buildActivity(TimeTableActivity.class).setup().get();

        ListView day = activity.findViewById(R.id.ListView01);
        String shown = texts(day);
        // The bookmark must sit in the 10:00 hour row with its own time, title and room. The hour
        // text ends in a space before the newline.
        assertTrue(shown, shown.contains("10:00 \n10:30-11:30\n一般口演1【共催：共催社】\n第2会場\n"));
        assertTrue(shown, shown.contains("12:00 \n12:00-13:00\n昼食\n"));

        // The 12:00 row's entry opens the personal item for editing.
        ViewGroup row = (ViewGroup) day.getAdapter().getView(12 - 6, null, day).findViewById(R.id.LinearLayout01);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
        // Index 12 - 6 = 6 treats the day list as one row per hour from 6:00, which makes it the
        // 12:00 row. Clicking its first entry must open InputEventActivity for the personal item.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputEventActivity.class.getName(), next.getComponent().getClassName());
        // A personal item must arrive with a recordId above 100000. The add button sends 0 for a
        // new item, as the last test checks.
        assertTrue(next.getIntExtra("recordId", 0) > 100000);
        assertEquals(1, next.getIntExtra("nitteiId", 0));
    }

    @Test
    public void allDaysListShowsPlainTitlesAndDropsDaysLeftEmpty() {
        // Bookmark 6 stays. The second-day item points at event 999, which the provider does not
        // hold, so that day has nothing left, and the assert expects only the first day's heading.
        db.execSQL("INSERT INTO trn_bookmark VALUES (6)");
        // A day-2 item whose calendar event is gone: the list drops it.
        db.execSQL("INSERT INTO trn_personal_schedule (fk_mst_nittei, start_time, end_time, title, eventid)"
                + " VALUES (2, '12:00', '13:00', '消えた予定', '999')");
        TimeTableActivity activity = Robolectric.buildActivity(TimeTableActivity.class).setup().get();

        // dayOrList01 switches to the all-days list, which is read through the activity's own
        // ListView.
        activity.findViewById(R.id.dayOrList01).performClick();
        assertEquals("7月17日(木)\n9:00-10:00\nランチョン1\n第1会場\n", texts(activity.getListView()));
    }

    @Test
    public void volumeKeysAreLeftToTheSystem() {
        TimeTableActivity activity = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
        // false means the activity did not consume the key.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void addOpensTheEntryScreenOnlyOnceACalendarIsChosen() {
        TimeTableActivity activity = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
        // Drops the starts made during setup, so only a start from the add button can be seen.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.addButtonAtDay).performClick();
        assertEquals(activity.getString(R.string.recommendSettingSchedule),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without a calendar the button only shows the message and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "個人");
        // Both the provider row and its name in cal_name are set before the second click.
        TestDb.context().getContentResolver().insert(Calendars.CONTENT_URI, calendar);
        db.execSQL("UPDATE sys_settei SET cal_name = '個人' WHERE pk_sys_settei = 3");
        activity.findViewById(R.id.addButtonAtDay).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("nitteiId", 0));
        // A default of -1 shows that recordId is present and is 0.
        assertEquals(0, next.getIntExtra("recordId", -1));
    }
}
