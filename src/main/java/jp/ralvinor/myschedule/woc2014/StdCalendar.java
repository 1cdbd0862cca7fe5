/*
 * Reads the device's calendars once in the constructor. calendarSelected must then run before put
 * so the target calendar ID is set. get, put and delete work on the Events and Reminders tables
 * through one ContentResolver, and an event's reminder is stored in MyCalendarEvent as alert_ and
 * alertTime_.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/* ----------------------------------------------------------------------------------
 * 機能  ：端末の標準カレンダー（CalendarContract）への登録・取得・削除
 * ---------------------------------------------------------------------------------- */
class StdCalendar {

	public long[]   calendarIds_   ;	// カレンダーID（カレンダーが取得できない時はnull）
	public String[] calendarNames_ ;	// カレンダー表示名（calendarIds_と同じ並び）
	private long    calendarId_    ;	// calendarSelectedで選ばれたカレンダーID
	private ContentResolver resolver_;

	/**
	 * 端末のカレンダー一覧を読み込みます。
	 */
	public StdCalendar(Context context) {
		resolver_ = context.getContentResolver();
		Cursor c = resolver_.query(Calendars.CONTENT_URI,
				new String[] { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME },
				null, null, Calendars._ID);
		// A null cursor means the device has no calendar provider; the arrays then stay null.
		if (c != null) {
			// Both arrays are sized from the cursor and filled in _ID order, so the same index
			// refers to the same calendar in each.
			calendarIds_ = new long[c.getCount()];
			calendarNames_ = new String[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				calendarIds_[i] = c.getLong(0);
				calendarNames_[i] = c.getString(1);
			}
			c.close();
		}
	}

	/**
	 * 設定（sys_settei.cal_name）のカレンダーが端末にあれば、それを登録先にします。
	 * @return true=登録先カレンダーあり
	 */
	public boolean calendarSelected(SQLiteDatabase db) {
		Cursor c = db.query("sys_settei", new String[] { "cal_name" },
				"pk_sys_settei=?", new String[] { "3" }, null, null, null);
		c.moveToNext();
		String calName = c.getString(0);
		c.close();
		// Reset on every call; 0 means that no configured calendar was found, and the method
		// returns false.
		calendarId_ = 0;
		int len = calendarIds_ == null ? 0 : calendarIds_.length;
		// Like the settings spinner, an empty name never matches and the last match wins.
		for (int i = 0; i < len; i++) {
			// For example, with names ["A","B","A"] and cal_name "A", the ID at index 2 is kept.
			if (calName.length() > 0 && calName.equals(calendarNames_[i])) {
				calendarId_ = calendarIds_[i];
			}
		}
		return calendarId_ != 0;
	}

	/**
	 * イベントを読み込みます。
	 * @return 見つかったイベント数（0=削除済みまたは無し）
	 */
	public int get(long eventId, MyCalendarEvent event) {
		// Events deleted on the phone may stay as rows marked deleted until synced.
		Cursor c = resolver_.query(ContentUris.withAppendedId(Events.CONTENT_URI, eventId),
				new String[] { Events.TITLE, Events.EVENT_LOCATION, Events.DESCRIPTION,
						Events.DTSTART, Events.DTEND },
				Events.DELETED + "=0", null, null);
		if (c == null) return 0;
		// The count is the number of undeleted rows for this ID, so it is 0 for a missing or
		// deleted event; the event's fields are filled only when it is greater than 0.
		int count = c.getCount();
		if (c.moveToNext()) {
			event.title_ = c.getString(0);
			event.eventLocation_ = c.getString(1);
			event.description_ = c.getString(2);
			event.dtstart_.setTimeInMillis(c.getLong(3));
			event.dtend_.setTimeInMillis(c.getLong(4));
			c.close();
			// アラーム（リマインダー）の分数
			c = Reminders.query(resolver_, eventId, new String[] { Reminders.MINUTES });
			// Only the first reminder is read, and alert_ and alertTime_ are left unchanged when
			// there is none.
			if (c.moveToNext()) {
				event.alert_ = 1;
				event.alertTime_ = c.getInt(0);
			}
		}
		c.close();
		return count;
	}

	/**
	 * 選ばれたカレンダーにイベントを登録し、アラーム指定があればリマインダーも登録します。
	 * @return 登録したイベントID
	 */
	public long put(MyCalendarEvent event) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId_);
		values.put(Events.TITLE, event.title_);
		values.put(Events.EVENT_LOCATION, event.eventLocation_);
		values.put(Events.DESCRIPTION, event.description_);
		values.put(Events.DTSTART, event.dtstart_.getTimeInMillis());
		values.put(Events.DTEND, event.dtend_.getTimeInMillis());
		// The time zone is taken from the start Calendar only and is used for both times.
		values.put(Events.EVENT_TIMEZONE, event.dtstart_.getTimeZone().getID());
		// insert returns the new event's URI, and parseId reads the ID from its last segment.
		long eventId = ContentUris.parseId(resolver_.insert(Events.CONTENT_URI, values));
		// Any nonzero alert_ adds one reminder of method ALERT that fires alertTime_ minutes
		// before the start.
		if (event.alert_ != 0) {
			values = new ContentValues();
			values.put(Reminders.EVENT_ID, eventId);
			values.put(Reminders.MINUTES, event.alertTime_);
			values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			resolver_.insert(Reminders.CONTENT_URI, values);
		}
		return eventId;
	}

	/**
	 * イベントを削除します（リマインダーはプロバイダがイベントと共に消します）。
	 */
	public void delete(long eventId) {
		// The number of deleted rows is ignored, so a missing ID is not reported.
		resolver_.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId), null, null);
	}
}
