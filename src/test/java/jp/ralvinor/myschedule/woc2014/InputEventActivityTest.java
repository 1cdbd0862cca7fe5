/*
 * Takes one personal schedule entry through add, edit and delete on InputEventActivity, with
 * calendar events going to CalendarProviderStub under the com.android.calendar authority. After
 * each step, stored() renders the provider's event titles and the trn_personal_schedule rows into
 * one string, so a single comparison shows whether the two stay in step. save() types a title,
 * presses save and returns the message of any alert still showing, or null when the screen
 * accepted the entry.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import stubs.calendar.CalendarProviderStub;

@RunWith(RobolectricTestRunner.class)
public class InputEventActivityTest {

    /** Opens the entry screen as the Schedule tab does: day 1, recordId 0 for a new item. */
    private static InputEventActivity open(int recordId) {
        // nitteiId 1 is the day; recordId 0 asks for a new entry, and any other value loads that
        // row for editing.
        Intent intent = new Intent(TestDb.context(), InputEventActivity.class)
                .putExtra("nitteiId", 1).putExtra("recordId", recordId);
        return Robolectric.buildActivity(InputEventActivity.class, intent).setup().get();
    }

    private static String save(InputEventActivity activity, String title) {
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        activity.findViewById(R.id.save).performClick();
        // Idling the main looper lets a dialog posted by the save show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when there is no dialog and when the latest one was dismissed, so an
        // earlier error dismissed by the test does not count as this save's message.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The calendar's event titles, then each item row, marked when its eventid names no event. */
    private static String stored(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        Set<String> ids = new HashSet<>();
        // Events are queried with no selection, so every event in the provider is listed, whatever
        // calendar it belongs to.
        Cursor c = TestDb.context().getContentResolver().query(Events.CONTENT_URI,
                new String[] { Events._ID, Events.TITLE }, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
            sb.append(c.getString(1)).append(';');
        }
        c.close();
        c = db.rawQuery("SELECT fk_mst_nittei, start_time, end_time, title, eventid FROM trn_personal_schedule", null);
        while (c.moveToNext()) {
            // A row reads like |1 08:00-09:00 打合せ, and (no event) is added when its eventid is not
            // an _ID the provider returned.
            sb.append('|').append(c.getInt(0)).append(' ').append(c.getString(1)).append('-').append(c.getString(2))
                    .append(' ').append(c.getString(3)).append(ids.contains(c.getString(4)) ? "" : " (no event)");
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void addsEditsAndDeletesAnEntryInTheCalendarWithItsRow() {
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "個人");
        TestDb.context().getContentResolver().insert(Calendars.CONTENT_URI, calendar);
        SQLiteDatabase db = TestDb.openWithConference();
        // cal_name must equal the display name 個人 of the calendar inserted above, so the two
        // match.
        db.execSQL("UPDATE sys_settei SET cal_name = '個人' WHERE pk_sys_settei = 3");

        InputEventActivity add = open(0);
        // An empty title is refused with pleaseInputTitle, and the dialog is dismissed so the next
        // save sees no dialog.
        assertEquals(add.getString(R.string.pleaseInputTitle), save(add, ""));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(null, save(add, "打合せ"));
        assertTrue(add.isFinishing());
        // The new entry gets 08:00-09:00 without the test setting any time, and exactly one event
        // with the same title.
        assertEquals("打合せ;|1 08:00-09:00 打合せ", stored(db));

        Cursor c = db.rawQuery("SELECT pk_trn_personal_schedule FROM trn_personal_schedule", null);
        c.moveToFirst();
        int recordId = c.getInt(0);
        c.close();
        InputEventActivity edit = open(recordId);
        assertEquals("打合せ", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        edit.findViewById(R.id.end_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // An end time of 7:30, before the 08:00 start, is refused with
        // mustInputLaterThanStartTime. With 10:00 the save succeeds, and both the event and the
        // row take the new title and end time.
        assertEquals(edit.getString(R.string.mustInputLaterThanStartTime), save(edit, "打合せ2"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        edit.findViewById(R.id.end_time).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(10, 0);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals(null, save(edit, "打合せ2"));
        assertEquals("打合せ2;|1 08:00-10:00 打合せ2", stored(db));

        InputEventActivity delete = open(recordId);
        ((LinearLayout) delete.findViewById(R.id.deleteButtonArea)).getChildAt(0).performClick();
        // The first child of deleteButtonArea opens a confirmation. Only its positive button
        // deletes, after which the event and the row are both gone and stored() returns an empty
        // string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delete.isFinishing());
        assertEquals("", stored(db));
    }
}
