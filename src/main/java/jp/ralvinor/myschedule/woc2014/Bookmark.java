/*
 * Keeps endai bookmarks in trn_bookmark and derives a session's bookmark state from how many of
 * its endai are bookmarked. When calendar linkage (Common.isRenkei) is on, setting a bookmark
 * first requires a chosen calendar. It then creates one device calendar event per session, with
 * its id stored in trn_bookmark_calendar. Removing bookmarks goes through cancelAlertIfNoBookmark.
 * Once a session has no bookmarked endai left, that method drops the session's Alert and its
 * calendar event.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 演題のブックマーク（trn_bookmark）を扱うクラス
 * セッションのブックマークは、そのセッションの演題のブックマークで表す。
 * カレンダー連携時は、ブックマークのあるセッションを登録先カレンダーのイベントにする（trn_bookmark_calendar）。
 * Nothing here shows UI: the sync import calls it from a worker thread.
 */
public class Bookmark {

	/**
	 * 演題がブックマークされているかを返す
	 * @param endaiId 演題ID
	 * @param db DB
	 * @return true=ブックマーク済み
	 */
	public static boolean isEndaiBookmarked(int endaiId, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trn_bookmark WHERE fk_trn_endai = ?",
				new String[] { Integer.toString(endaiId) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count > 0;
	}

	/**
	 * セッションの全演題がブックマークされているかを返す
	 * @param sessionId セッションID
	 * @param db DB
	 * @return true=全演題ブックマーク済み
	 */
	public static boolean isSessionBookmarked(int sessionId, SQLiteDatabase db) {
		// Only the all-endai state (2) counts; a partly bookmarked session returns false.
		return bookmarkStatus(sessionId, db) == 2;
	}

	/**
	 * セッションのブックマーク状態を返す
	 * @param sessionId セッションID
	 * @param db DB
	 * @return 0=なし、1=一部の演題、2=全演題
	 */
	public static int bookmarkStatus(int sessionId, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery(
				"SELECT COUNT(*), COUNT(trn_bookmark.fk_trn_endai)"
				+ " FROM trn_endai LEFT OUTER JOIN trn_bookmark"
				+ " ON trn_endai.pk_trn_endai = trn_bookmark.fk_trn_endai"
				+ " WHERE trn_endai.fk_trn_session = ?",
				new String[] { Integer.toString(sessionId) });
		cursor.moveToFirst();
		int endaiCount = cursor.getInt(0);
		int bookmarkCount = cursor.getInt(1);
		cursor.close();
		// For example, 3 endai with 1 bookmarked gives 1, and 3 with 3 gives 2; a session with no
		// endai gives 0,0 and so 0.
		if (bookmarkCount == 0) {
			return 0;
		} else if (bookmarkCount < endaiCount) {
			return 1;
		}
		return 2;
	}

	/**
	 * 演題をブックマークする
	 * @param endaiId 演題ID
	 * @param db DB
	 * @param context コンテキスト
	 * @return true=登録した（カレンダー連携で登録先カレンダーがない時はfalse）
	 */
	public static boolean setBookmark(int endaiId, SQLiteDatabase db, Context context) {
		StdCalendar calendar = getCalendar(db, context);
		// With linkage on but no target calendar chosen, nothing is written, so a bookmark never
		// exists without a place for its event.
		if (calendar != null && !calendar.calendarSelected(db)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("fk_trn_endai", endaiId);
		// SQLiteDatabase.insert returns -1 when the row is rejected; then no calendar event is
		// added either.
		boolean result = db.insert("trn_bookmark", null, values) != -1;
		if (result && calendar != null) {
			// putEvent adds nothing if the session already has an event, so bookmarking a second
			// endai of the same session makes no second event.
			putEvent(getSessionId(endaiId, db), db, calendar);
		}
		return result;
	}

	/**
	 * 演題のブックマークを解除する
	 * セッションのブックマークがなくなった場合は、そのセッションの通知も取り消す。
	 * @param endaiId 演題ID
	 * @param db DB
	 * @param context コンテキスト
	 * @return true=解除した
	 */
	public static boolean resetBookmark(int endaiId, SQLiteDatabase db, Context context) {
		int count = db.delete("trn_bookmark", "fk_trn_endai = ?",
				new String[] { Integer.toString(endaiId) });

		// The delete has run first, so the bookmarkStatus check inside sees the session without
		// this endai's bookmark.
		int sessionId = getSessionId(endaiId, db);
		if (sessionId != 0) {
			cancelAlertIfNoBookmark(sessionId, db, context);
		}
		return count > 0;
	}

	/**
	 * 演題のセッションIDを返す
	 * @return セッションID（演題がない時は0）
	 */
	private static int getSessionId(int endaiId, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT fk_trn_session FROM trn_endai WHERE pk_trn_endai = ?",
				new String[] { Integer.toString(endaiId) });
		// An endai id not in trn_endai gives 0, which resetBookmark treats as no session.
		int sessionId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return sessionId;
	}

	/**
	 * セッションの全演題をブックマークする
	 * @param sessionId セッションID
	 * @param db DB
	 * @param context コンテキスト
	 * @return true=登録した（カレンダー連携で登録先カレンダーがない時はfalse）
	 */
	public static boolean setAllBookmarks(int sessionId, SQLiteDatabase db, Context context) {
		StdCalendar calendar = getCalendar(db, context);
		if (calendar != null && !calendar.calendarSelected(db)) {
			return false;
		}
		// The NOT IN filter skips endai already bookmarked, so repeating this adds no duplicate
		// rows.
		db.execSQL(
				"INSERT INTO trn_bookmark (fk_trn_endai)"
				+ " SELECT pk_trn_endai FROM trn_endai"
				+ " WHERE fk_trn_session = ?"
				+ " AND pk_trn_endai NOT IN (SELECT fk_trn_endai FROM trn_bookmark)",
				new Object[] { Integer.toString(sessionId) });
		if (calendar != null) {
			putEvent(sessionId, db, calendar);
		}
		// Returns true even when every endai was already bookmarked and nothing was inserted.
		return true;
	}

	/**
	 * セッションの全演題のブックマークを解除し、セッションの通知も取り消す
	 * @param sessionId セッションID
	 * @param db DB
	 * @param context コンテキスト
	 * @return true=解除した
	 */
	public static boolean resetAllBookmarks(int sessionId, SQLiteDatabase db, Context context) {
		int count = db.delete("trn_bookmark",
				"fk_trn_endai IN (SELECT pk_trn_endai FROM trn_endai WHERE fk_trn_session = ?)",
				new String[] { Integer.toString(sessionId) });
		cancelAlertIfNoBookmark(sessionId, db, context);
		return count > 0;
	}

	/**
	 * The Schedule tab lists only sessions with a bookmarked endai, so an alert left on a session
	 * without one could not be seen or turned off there. The session's calendar event goes too.
	 */
	private static void cancelAlertIfNoBookmark(int sessionId, SQLiteDatabase db, Context context) {
		// A session with even one bookmarked endai keeps its alert and event.
		if (bookmarkStatus(sessionId, db) != 0) {
			return;
		}
		if (Alert.isAlerted(sessionId, db)) {
			Alert alert = new Alert(context,
					(AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
			alert.cancelAlert(sessionId, db);
		}
		Cursor cursor = db.rawQuery("SELECT eventid FROM trn_bookmark_calendar WHERE fk_trn_session = ?",
				new String[] { Integer.toString(sessionId) });
		if (cursor.moveToFirst()) {
			// The event id is stored as text, so it is parsed back to a long for the device
			// calendar.
			new StdCalendar(context).delete(Long.parseLong(cursor.getString(0)));
			db.delete("trn_bookmark_calendar", "fk_trn_session = ?",
					new String[] { Integer.toString(sessionId) });
		}
		cursor.close();
	}

	/**
	 * カレンダー連携する場合、端末のカレンダーを返す
	 * @return 連携しない時はnull
	 */
	private static StdCalendar getCalendar(SQLiteDatabase db, Context context) {
		return Common.isRenkei(db) ? new StdCalendar(context) : null;
	}

	/**
	 * セッションのイベントがまだなければ、登録先カレンダーに登録し、イベントIDを保存する
	 * タイトルはセッション名、日時は開催日と開始・終了時刻、場所は会場名
	 */
	private static void putEvent(int sessionId, SQLiteDatabase db, StdCalendar calendar) {
		Cursor cursor = db.rawQuery(
				"SELECT session_name, kaisaibi_naibu, start_time, end_time, kaijo_name"
				+ " FROM trn_session INNER JOIN mst_nittei ON fk_mst_nittei = pk_mst_nittei"
				+ " LEFT OUTER JOIN mst_kaijo ON fk_mst_kaijo = pk_mst_kaijo"
				+ " WHERE pk_trn_session = ?"
				+ " AND pk_trn_session NOT IN (SELECT fk_trn_session FROM trn_bookmark_calendar)",
				new String[] { Integer.toString(sessionId) });
		if (cursor.moveToFirst()) {
			MyCalendarEvent event = new MyCalendarEvent();
			event.title_ = Common.toPlainText(cursor.getString(0));
			// Start and end share the session's day and are parsed like Alert.setAlert's start
			// time.
			event.dtstart_ = Common.stringToCalendar(String.format("%s %s", cursor.getString(1), cursor.getString(2)));
			event.dtend_ = Common.stringToCalendar(String.format("%s %s", cursor.getString(1), cursor.getString(3)));
			event.eventLocation_ = cursor.getString(4);
			ContentValues values = new ContentValues();
			values.put("fk_trn_session", sessionId);
			// The id returned by StdCalendar.put is what cancelAlertIfNoBookmark later deletes.
			values.put("eventid", Long.toString(calendar.put(event)));
			db.insert("trn_bookmark_calendar", null, values);
		}
		cursor.close();
	}
}
