/*
 * Sets and cancels the alert that fires before a session starts. A trn_alerm row records that the
 * alert is set, and an AlarmManager alarm delivers a broadcast to NotificationReceiver. setAlert
 * inserts the row and schedules the alarm. cancelAlert deletes the row and cancels the alarm
 * through an equal PendingIntent. isAlerted reads only the table, so it reports rows, not whether
 * the system still holds an alarm.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

/**
 * セッション開始前の通知（trn_alerm と AlarmManager）を扱うクラス
 */
public class Alert {

	/** 通知するのはセッション開始の何分前か */
	private static final int MINUTES_BEFORE = 10;

	private Context context_;
	private AlarmManager alarmManager_;

	public Alert(Context context, AlarmManager alarmManager) {
		context_ = context;
		alarmManager_ = alarmManager;
	}

	/**
	 * セッションに通知が設定されているかを返す
	 * @param sessionId セッションID
	 * @param db DB
	 * @return true=設定済み
	 */
	public static boolean isAlerted(int sessionId, SQLiteDatabase db) {
		// COUNT(*) always yields exactly one row, so moveToFirst needs no check here.
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trn_alerm WHERE fk_trn_session = ?",
				new String[] { Integer.toString(sessionId) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count > 0;
	}

	/**
	 * セッション開始10分前に NotificationReceiver が呼ばれるよう通知を設定する
	 * @param sessionId セッションID
	 * @param db DB
	 */
	public void setAlert(int sessionId, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery(
				"SELECT kaisaibi_naibu, start_time FROM trn_session"
				+ " INNER JOIN mst_nittei ON fk_mst_nittei = pk_mst_nittei"
				+ " WHERE pk_trn_session = ?",
				new String[] { Integer.toString(sessionId) });
		cursor.moveToFirst();
		// The day and start time are joined with a space into the text Common.stringToCalendar
		// parses.
		Calendar calendar = Common.stringToCalendar(
				String.format("%s %s", cursor.getString(0), cursor.getString(1)));
		cursor.close();
		// For example, a session starting at 13:30 gets an alarm at 13:20.
		calendar.add(Calendar.MINUTE, -MINUTES_BEFORE);

		ContentValues values = new ContentValues();
		values.put("fk_trn_session", sessionId);
		db.insert("trn_alerm", null, values);

		// RTC_WAKEUP fires at that wall-clock time even if the device sleeps; setting an alarm
		// with an equal PendingIntent replaces the earlier one for that session.
		alarmManager_.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				makePendingIntent(sessionId));
	}

	/**
	 * セッションの通知を取り消す
	 * @param sessionId セッションID
	 * @param db DB
	 */
	public void cancelAlert(int sessionId, SQLiteDatabase db) {
		db.delete("trn_alerm", "fk_trn_session = ?", new String[] { Integer.toString(sessionId) });
		alarmManager_.cancel(makePendingIntent(sessionId));
	}

	/**
	 * The per-session data URI keeps each session's alarm apart (PendingIntents are matched by
	 * intent equality, not by extras), so cancelAlert finds the one setAlert made.
	 */
	private PendingIntent makePendingIntent(int sessionId) {
		Intent intent = new Intent(context_, NotificationReceiver.class);
		intent.setData(Common.makeUri(sessionId));
		intent.putExtra("sessionId", sessionId);
		return PendingIntent.getBroadcast(context_, 0, intent, 0);
	}
}
