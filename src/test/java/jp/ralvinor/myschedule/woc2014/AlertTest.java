/*
 * Checks a session's reminder from start to finish with a real SQLite database and Robolectric's
 * shadows. The alarm is set, fired by hand, and its notification is followed through
 * AlertShowActivity to the session screen. Cancelling then clears both the stored flag and the
 * scheduled alarm.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;

/** The bell of a session (TimeTableActivity): alarm, notification, the session shown; the bell again cancels. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    @Test
    public void alarmTenMinutesBeforeNotifiesAndOpensTheSession() throws Exception {
        SQLiteDatabase db = TestDb.openWithConference();
        // Moves session 1 to a day far ahead; the alarm's trigger time is computed from this date.
        db.execSQL("UPDATE mst_nittei SET kaisaibi_naibu = ? WHERE pk_mst_nittei = 1", new Object[] { "2099/7/17" });
        Context context = TestDb.context();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Alert alert = new Alert(context, alarmManager);

        alert.setAlert(1, db);
        assertTrue(Alert.isAlerted(1, db));
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // A trigger of 8:50 is ten minutes before a 9:00 start on the same day.
        assertEquals(new SimpleDateFormat("yyyy/M/d H:mm").parse("2099/7/17 8:50").getTime(), alarm.getTriggerAtMs());

        // Fires the PendingIntent as AlarmManager would; idling the main looper lets the receiver
        // run and post the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 1.
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals(context.getString(R.string.ItWillBeStartSessionAfterTenMinutes), notification.tickerText);

        // The saved intent is what tapping the notification would start; AlertShowActivity
        // forwards it to SessionInfoActivity with the session id in "text" and finishes itself.
        Intent shown = shadowOf(notification.contentIntent).getSavedIntent();
        Activity alertShow = Robolectric.buildActivity(AlertShowActivity.class, shown).create().get();
        Intent next = shadowOf(alertShow).getNextStartedActivity();
        assertEquals(SessionInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("text"));
        assertTrue(alertShow.isFinishing());

        alert.cancelAlert(1, db);
        assertFalse(Alert.isAlerted(1, db));
        // Cancelling must also remove the alarm from AlarmManager, not just clear the flag.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
