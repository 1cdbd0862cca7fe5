/*
 * Bookmarks affiliations by name in trn_bookmark_shozoku, matched exactly on shozoku_name. Set and
 * reset are separate calls, and isBookmarked reports the current state.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 所属のブックマーク（trn_bookmark_shozoku）を扱うクラス
 */
public class BookmarkShozoku {

	/**
	 * ブックマークされているかを返す
	 * @param shozokuName 所属名
	 * @param db DB
	 * @return true=ブックマーク済み
	 */
	public static boolean isBookmarked(String shozokuName, SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trn_bookmark_shozoku WHERE shozoku_name = ?",
				new String[] { shozokuName });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		// Any count above zero means bookmarked, even if duplicates exist.
		return count > 0;
	}

	/**
	 * ブックマークする
	 * @param shozokuName 所属名
	 * @param db DB
	 */
	public static void setBookmark(String shozokuName, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("shozoku_name", shozokuName);
		// Inserts without checking for an existing row.
		db.insert("trn_bookmark_shozoku", null, values);
	}

	/**
	 * ブックマークを解除する
	 * @param shozokuName 所属名
	 * @param db DB
	 */
	public static void resetBookmark(String shozokuName, SQLiteDatabase db) {
		// Removes every row with this name, including duplicates from repeated setBookmark calls.
		db.delete("trn_bookmark_shozoku", "shozoku_name = ?", new String[] { shozokuName });
	}
}
