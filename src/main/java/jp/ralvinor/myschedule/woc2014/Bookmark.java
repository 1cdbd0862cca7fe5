package jp.ralvinor.myschedule.woc2014;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 演題のブックマーク（trn_bookmark）を扱うクラス
 * セッションのブックマークは、そのセッションの演題のブックマークで表す。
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
	 * @return true=登録した
	 */
	public static boolean setBookmark(int endaiId, SQLiteDatabase db, Context context) {
		ContentValues values = new ContentValues();
		values.put("fk_trn_endai", endaiId);
		return db.insert("trn_bookmark", null, values) != -1;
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

		Cursor cursor = db.rawQuery("SELECT fk_trn_session FROM trn_endai WHERE pk_trn_endai = ?",
				new String[] { Integer.toString(endaiId) });
		if (cursor.moveToFirst()) {
			cancelAlertIfNoBookmark(cursor.getInt(0), db, context);
		}
		cursor.close();
		return count > 0;
	}

	/**
	 * セッションの全演題をブックマークする
	 * @param sessionId セッションID
	 * @param db DB
	 * @param context コンテキスト
	 * @return true=登録した
	 */
	public static boolean setAllBookmarks(int sessionId, SQLiteDatabase db, Context context) {
		db.execSQL(
				"INSERT INTO trn_bookmark (fk_trn_endai)"
				+ " SELECT pk_trn_endai FROM trn_endai"
				+ " WHERE fk_trn_session = ?"
				+ " AND pk_trn_endai NOT IN (SELECT fk_trn_endai FROM trn_bookmark)",
				new Object[] { Integer.toString(sessionId) });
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
	 * without one could not be seen or turned off there.
	 */
	private static void cancelAlertIfNoBookmark(int sessionId, SQLiteDatabase db, Context context) {
		if (bookmarkStatus(sessionId, db) == 0 && Alert.isAlerted(sessionId, db)) {
			Alert alert = new Alert(context,
					(AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
			alert.cancelAlert(sessionId, db);
		}
	}
}
