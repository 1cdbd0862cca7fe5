/*
 * Stores toggle-style bookmarks in trn_bookmark_other, keyed by the pair of type and id. It also
 * looks up an exhibitor's row in trn_personal_schedule. querySchedule is shared by isSchedule,
 * getEventId and getPkTrnPersonalScheduleOfSchedule, and each of them reads only the first row it
 * returns. getFkTrnExhibitorOfSchedule goes the other way, from a schedule id to its exhibitor.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 展示会・施設・分野のブックマーク（trn_bookmark_other）と、展示会の個人スケジュールを扱うクラス
 * type 1=展示会（出展者）、2=施設、3=分野
 */
public class BookmarkOther {

	/**
	 * ブックマークされているかを返す
	 * @param type 種別
	 * @param id ID
	 * @param db DB
	 * @return true=ブックマーク済み
	 */
	public static boolean isBookmarked(int type, int id, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trn_bookmark_other WHERE type = ? AND id = ?",
				new String[] { Integer.toString(type), Integer.toString(id) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count > 0;
	}

	/**
	 * ブックマークを切り替える（登録済みなら解除、未登録なら登録）
	 * @param type 種別
	 * @param id ID
	 * @param db DB
	 */
	public static void updateBookmark(int type, int id, SQLiteDatabase db) {
		// The current state decides the action, so each call flips it: a bookmarked pair is
		// deleted, an unbookmarked one inserted.
		if (isBookmarked(type, id, db)) {
			db.delete("trn_bookmark_other", "type = ? AND id = ?",
					new String[] { Integer.toString(type), Integer.toString(id) });
		} else {
			ContentValues values = new ContentValues();
			values.put("type", type);
			values.put("id", id);
			db.insert("trn_bookmark_other", null, values);
		}
	}

	/**
	 * 出展者の個人スケジュールがあるかを返す
	 * @param pkTrnExhibitor 出展者ID
	 * @param db DB
	 * @return true=あり
	 */
	public static boolean isSchedule(int pkTrnExhibitor, SQLiteDatabase db) {
		Cursor cursor = querySchedule(pkTrnExhibitor, db);
		boolean result = cursor.moveToFirst();
		cursor.close();
		return result;
	}

	/**
	 * 出展者の個人スケジュールのカレンダーイベントIDを返す
	 * @param pkTrnExhibitor 出展者ID
	 * @param db DB
	 * @return イベントID（スケジュールがない場合は0）
	 */
	public static long getEventId(int pkTrnExhibitor, SQLiteDatabase db) {
		long eventId = 0;
		Cursor cursor = querySchedule(pkTrnExhibitor, db);
		if (cursor.moveToFirst()) {
			// Column 1 is eventid, stored as text and parsed to a long.
			eventId = Long.parseLong(cursor.getString(1));
		}
		cursor.close();
		return eventId;
	}

	/**
	 * 出展者の個人スケジュールのIDを返す
	 * @param pkTrnExhibitor 出展者ID
	 * @param db DB
	 * @return 個人スケジュールID（スケジュールがない場合は0）
	 */
	public static int getPkTrnPersonalScheduleOfSchedule(int pkTrnExhibitor, SQLiteDatabase db) {
		int pk = 0;
		Cursor cursor = querySchedule(pkTrnExhibitor, db);
		if (cursor.moveToFirst()) {
			// Column 0 is pk_trn_personal_schedule.
			pk = cursor.getInt(0);
		}
		cursor.close();
		return pk;
	}

	/**
	 * 個人スケジュールの出展者IDを返す
	 * @param pkTrnPersonalSchedule 個人スケジュールID
	 * @param db DB
	 * @return 出展者ID（出展者のスケジュールでない場合は0）
	 */
	public static int getFkTrnExhibitorOfSchedule(int pkTrnPersonalSchedule, SQLiteDatabase db) {
		int fk = 0;
		Cursor cursor = db.query("trn_personal_schedule", new String[] { "fk_trn_exhibitor" },
				"pk_trn_personal_schedule = ?", new String[] { Integer.toString(pkTrnPersonalSchedule) },
				null, null, null);
		// An unknown schedule id leaves fk at 0.
		if (cursor.moveToFirst()) {
			fk = cursor.getInt(0);
		}
		cursor.close();
		return fk;
	}

	private static Cursor querySchedule(int pkTrnExhibitor, SQLiteDatabase db) {
		// Ordering by primary key makes every caller pick the same row, the lowest pk, when an
		// exhibitor has several schedules.
		return db.query("trn_personal_schedule", new String[] { "pk_trn_personal_schedule", "eventid" },
				"fk_trn_exhibitor = ?", new String[] { Integer.toString(pkTrnExhibitor) },
				null, null, "pk_trn_personal_schedule");
	}
}
