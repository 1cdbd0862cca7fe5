/*
 * Decides whether a session or an endai row is an e-poster or e-video by reading its session's
 * fk_mst_keisiki from the local SQLite database. The int overload of isEPosterOrEVideo compares a
 * key it is given. The Context overload first calls getPkMstKeisiki, which runs the query that
 * getSqlForGetPkMstKeisiki picks for the type. It opens and closes its own database on each call.
 */
package jp.ralvinor.myschedule.woc2014.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.ralvinor.myschedule.woc2014.MySQLiteOpenHelper;

public class DataRetrieveUtil {
	/** 日程・ｅポ・ｅビ参照画面分岐用 */
	/** 日程表 */
	public static final int NITTEI_E_POSTER_E_VIDEO = 6;
	/** 系統ｅポ */
	public static final int KEISIKI_E_POSTER = 8;
	/** 系統ｅビ */
	public static final int KEISIKI_E_VIDEO = 9;
	/** 開場ｅポ・ｅビ */
	public static final int KAIJO_E_POSTER_E_VIDEO = 30;

	/**
	 * 引数のmstKeisikiFkが8（系統ｅポ）もしくは9（系統ｅビ）の場合trueを返す
	 * 
	 * @param mstKeisikiFk
	 * @return
	 */
	public static boolean isEPosterOrEVideo(int mstKeisikiFk) {
		// True only for KEISIKI_E_POSTER (8) or KEISIKI_E_VIDEO (9). NITTEI_E_POSTER_E_VIDEO (6)
		// and KAIJO_E_POSTER_E_VIDEO (30) give false here.
		if (mstKeisikiFk == DataRetrieveUtil.KEISIKI_E_POSTER
				|| mstKeisikiFk == DataRetrieveUtil.KEISIKI_E_VIDEO) {
			return true;
		} else {
			return false;
		}
	}

	/** session型値 */
	public static final int TYPE_SESSION = 1;
	/** 演題型値 */
	public static final int TYPE_ENDAI = 2;

	/**
	 * 引数のtypeやidが8（系統ｅポ）もしくは9（系統ｅビ）の場合trueを返す
	 * 
	 * @param type
	 * @param id
	 * @return
	 */
	public static boolean isEPosterOrEVideo(Context context, int type, int id) {

		boolean ret;

		// Costs one database query per call. type decides whether id is read as a session key or
		// an endai key.
		int fkMstKeisiki = getPkMstKeisiki(context, type, id);
		if (fkMstKeisiki == DataRetrieveUtil.KEISIKI_E_POSTER
				|| fkMstKeisiki == DataRetrieveUtil.KEISIKI_E_VIDEO) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * セッション・演題コンテンツのｅポ、ｅビ判定に用いる系統データの取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @param type
	 *            セッションor演題指定
	 * @param id
	 *            取得対象セッションもしくは演題のID
	 * @return 対象コンテンツの系統ID
	 */
	private static int getPkMstKeisiki(Context context, int type, int id) {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(getSqlForGetPkMstKeisiki(type),
					new String[] { Integer.toString(id) });
			// Only the first matching row is read, and its single column holds the fk_mst_keisiki
			// value.
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * セッションもしくは演題が持つ系統IDを取得するためのSQL文を取得
	 * 
	 * @param type
	 *            セッションもしくは演題を指定する値
	 * @return セッションもしくは演題が持つ系統IDを取得するためのSQL文
	 */
	private static String getSqlForGetPkMstKeisiki(int type) {
		String ret;
		switch (type) {
		case TYPE_SESSION:
			ret = "SELECT trn_session.fk_mst_keisiki"
					+ " FROM trn_session WHERE trn_session.pk_trn_session = ?";
			break;
		case TYPE_ENDAI:
		// Any type other than TYPE_SESSION, including unknown values, is treated as an endai id.
		// The query joins that endai to its parent session and returns the session's
		// fk_mst_keisiki.
		default:
			ret = "SELECT trn_session.fk_mst_keisiki"
					+ " FROM trn_session INNER JOIN trn_endai"
					+ " ON trn_session.pk_trn_session = trn_endai.fk_trn_session"
					+ " WHERE trn_endai.pk_trn_endai = ?";
			break;
		}

		return ret;
	}

}
