/*
 * Steps the stored font size in settings row pk_sys_settei = 3 up or down and keeps two image
 * buttons in step with it. setFontSize reads the stored size, adds the delta and writes the result
 * back. It then enables or greys each button against LIMIT_MIN and LIMIT_MAX, and attaches click
 * listeners that call setFontSize again with plus or minus ADDSIZE. Last, it copies the size into
 * MyFontSize.fontSize_ and calls the activity's doToModifyFont, which is why the constructor
 * demands a FontCallbackInterface activity.
 */
package jp.ralvinor.myschedule.woc2014.util;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.ralvinor.myschedule.woc2014.MyFontSize;
import jp.ralvinor.myschedule.woc2014.MySQLiteOpenHelper;
import jp.ralvinor.myschedule.woc2014.R;
import jp.ralvinor.myschedule.woc2014.exception.ParamException;

public class FontUtil {

	private Activity activity_ = null;

	private ImageView smallBtn_;

	private ImageView largeBtn_;

	/** フォントサイズの上限 */
	private static final int LIMIT_MAX = 16;

	/** フォントサイズの下限 */
	private static final int LIMIT_MIN = 12;

	/** 1回に増減させるフォントサイズのデフォルト値2 */
	private static final int ADDSIZE = 2;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 * @param smallBtn
	 * @param largeBtn
	 */
	public FontUtil(Activity activity, ImageView smallBtn, ImageView largeBtn) {

		// 引数チェック
		if (activity == null || !(activity instanceof FontCallbackInterface)) {
			// Rejects a null activity, or one that does not implement FontCallbackInterface,
			// because setFontSize later casts activity_ to that interface.
			throw new ParamException();
		}

		activity_ = activity;
		smallBtn_ = smallBtn;
		largeBtn_ = largeBtn;
	}

	/**
	 * フォントサイズの切り替え
	 * 
	 * @param point
	 */
	public void setFontSize(final int point) {
		// point is a delta, not an absolute size. Passing 0 just re-reads the stored size and
		// refreshes both buttons and the callback.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity_);
		SQLiteDatabase mDB = helper.getReadableDatabase();
		// SELECT
		Cursor cursor = null;
		Integer fontSize = new Integer(0);
		try {
			cursor = mDB
					.rawQuery(
							"SELECT " + "font_size "
									+ "FROM sys_settei WHERE pk_sys_settei = 3",
							new String[] {});
			cursor.moveToFirst();
			fontSize = cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// フォントサイズの変更
		fontSize += point;
		// UPDATE
		ContentValues values = new ContentValues();
		values.put("font_size", fontSize);
		// The new size is written before the range checks, so the limits decide only which buttons
		// remain usable.
		mDB.update("sys_settei", values, "pk_sys_settei=" + 3, null);
		// フォントサイズの上限、下限のチェック
		if (fontSize > LIMIT_MIN) {
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(R.drawable.btn_fontmin);
			// onTouch returns false, which leaves the event unconsumed so the click listener below
			// still fires when the finger lifts.
			smallBtn_.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// ダウンで画像差し替え
						((ImageView) v)
								.setImageResource(R.drawable.btn_fontmin_tap);
						break;

					default:
						// ダウン以外はダウンのときに変えた画像をもとに戻す
						((ImageView) v)
								.setImageResource(R.drawable.btn_fontmin);
						break;
					}
					// イベントを拾った場合は true、そうでないときは false を返す
					return false;
				}
			});
			// The click handler does not keep a captured value: setFontSize reads the size again
			// from the database on each click.
			smallBtn_.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ImageView) v)
							.setImageResource(R.drawable.btn_fontmin_tap);
					// ボタンクリック時はフォントサイズ減少
					setFontSize(-ADDSIZE);
				}
			});
		} else {
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(R.drawable.btn_fontmin_gray);
		}
		if (fontSize < LIMIT_MAX) {
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(R.drawable.btn_fontmax);
			largeBtn_.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// ダウンで画像差し替え
						((ImageView) v)
								.setImageResource(R.drawable.btn_fontmax_tap);
						break;

					default:
						// ダウン以外はダウンのときに変えた画像をもとに戻す
						((ImageView) v)
								.setImageResource(R.drawable.btn_fontmax);
						break;
					}
					// イベントを拾った場合は true、そうでないときは false を返す
					return false;
				}
			});
			largeBtn_.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ImageView) v)
							.setImageResource(R.drawable.btn_fontmax_tap);
					// ボタンクリック時はフォントサイズ増大
					setFontSize(ADDSIZE);
				}
			});
		} else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
		}
		mDB.close();
		// The new size is shared through the static field after the database is closed, and the
		// activity is notified once per change.
		MyFontSize.fontSize_ = fontSize;
		((FontCallbackInterface) activity_).doToModifyFont();

	}

}
