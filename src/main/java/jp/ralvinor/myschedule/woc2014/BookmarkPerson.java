/*
 * Bookmarks chairs and speakers by name alone in trn_bookmark_sikai_chosha. Set and reset are
 * separate calls, and isBookmarked reports the current state.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 座長・演者のブックマーク（trn_bookmark_sikai_chosha）を扱うクラス
 */
public class BookmarkPerson {

	/**
	 * ブックマークされているかを返す
	 * @param name 名前
	 * @param db DB
	 * @return true=ブックマーク済み
	 */
	public static boolean isBookmarked(String name, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trn_bookmark_sikai_chosha WHERE name = ?",
				new String[] { name });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		// Any number of rows counts as bookmarked.
		return count > 0;
	}

	/**
	 * ブックマークする
	 * @param name 名前
	 * @param db DB
	 */
	public static void setBookmark(String name, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// Inserts without checking for an existing row.
		db.insert("trn_bookmark_sikai_chosha", null, values);
	}

	/**
	 * ブックマークを解除する
	 * @param name 名前
	 * @param db DB
	 */
	public static void resetBookmark(String name, SQLiteDatabase db) {
		// Removes every row with this name, including duplicates from repeated setBookmark calls.
		db.delete("trn_bookmark_sikai_chosha", "name = ?", new String[] { name });
	}
}
