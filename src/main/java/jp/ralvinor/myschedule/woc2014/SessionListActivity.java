/*
 * Lists sessions matching search criteria passed in the launching Intent's extras and opens a
 * detail screen for the tapped one. onCreate runs the query built by getSql once and keeps only
 * the matching session ids in objects_, then reports their count as the activity result. The
 * adapter loads each row's details from the database every time the row is drawn, so the id list
 * is the only state shared between the search and the display. Subclasses can swap the layout or
 * the query by overriding getLayout and getSql.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * セッション一覧画面
 */
public class SessionListActivity extends ListActivity {

	/**
	 * Kept in a field so onRestart can ask it to redraw.
	 */
	protected CustomAdapter customAdapater_;
	/**
	 * Session ids in query order; the clicked list position indexes this list.
	 */
	protected List<CustomData> objects_;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = mDB.rawQuery(getSql(), null);

		// arrayList に追加
		objects_ = new ArrayList<CustomData>();
		while (cursor.moveToNext()) {
			CustomData item = new CustomData();
			item.setSessionId(cursor.getInt(0));
			objects_.add(item);
		}

		// Both are closed before the adapter exists; getView opens its own connection for each row
		// it draws.
		cursor.close();
		mDB.close();

		// カスタムアダプタを生成
		customAdapater_ = new CustomAdapter(this, 0, objects_);
		setListAdapter(customAdapater_);

		// 件数をIntentに詰めて関連づける
		Intent data = new Intent();
		Bundle bundle = new Bundle();

		// The count is set as the result right away, so a caller that started this screen for a
		// result receives it whenever this screen finishes, even with zero matches.
		bundle.putInt("count", objects_.size());
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
	}

	protected int getLayout() {
		// Subclasses may override this to supply another layout, which must still contain the list
		// view that ListActivity expects.
		return R.layout.session_list_view;
	}

	/**
	 * SQL文の取得
	 */
	protected String getSql() {
		// Each criterion stays empty when there are no extras; getString yields null for a missing
		// key, which is why every check below also tests for null.
		String keisikiId   = "";
		String nitteiId    = "";
		String kaijoId     = "";
		String sessionName = "";
		String sikaiName   = "";
		String endaiName   = "";
		String choshaName  = "";
		String shozokuName = "";
		String shoroku     = "";
		String kaisaibi    = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			keisikiId   = extras.getString("keisikiId");
			nitteiId    = extras.getString("nitteiId");
			kaijoId     = extras.getString("kaijoId");
			sessionName = extras.getString("sessionName");
			sikaiName   = extras.getString("sikaiName");
			endaiName   = extras.getString("endaiName");
			choshaName  = extras.getString("choshaName");
			shozokuName = extras.getString("shozokuName");
			shoroku     = extras.getString("shoroku");
			kaisaibi    = extras.getString("kaisaibi");
		}

		// 検索文字列中の ' は '' にエスケープする
		String sql = "SELECT DISTINCT trn_session.pk_trn_session "
					+"FROM trn_endai INNER JOIN trn_chosha ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai "
					+"INNER JOIN trn_session ON trn_endai.fk_trn_session = trn_session.pk_trn_session "
					+"INNER JOIN trn_sikai ON trn_session.pk_trn_session = trn_sikai.fk_trn_session "
					+"LEFT OUTER JOIN trn_chosha_shozoku ON trn_endai.pk_trn_endai = trn_chosha_shozoku.fk_trn_endai "
					+"WHERE 1";
		// The three id criteria are numeric: "0" or absent means any value. Otherwise the value is
		// trimmed and parsed, so a non-numeric string throws NumberFormatException here, and the
		// number goes into the SQL as a plain literal.
		if (keisikiId != null && !keisikiId.equals("0")) {
			sql += " AND fk_mst_keisiki=" + Long.parseLong(keisikiId.trim());
		}
		if (nitteiId != null && !nitteiId.equals("0")) {
			sql += " AND fk_mst_nittei=" + Long.parseLong(nitteiId.trim());
		}
		if (kaijoId != null && !kaijoId.equals("0")) {
			sql += " AND fk_mst_kaijo=" + Long.parseLong(kaijoId.trim());
		}
		if (choshaName != null && !choshaName.equals("")) {
			sql += " AND replace(replace(chosha_name,' ',''),'　','') LIKE '%" + choshaName.replaceAll("　| ", "").replace("'", "''") + "%'";
		}
		// Text criteria match as substrings through %...% and are joined with AND, so each one
		// added narrows the result.
		if (sessionName != null && !sessionName.equals("")) {
			sql += " AND session_name LIKE '%" + sessionName.replace("'", "''") + "%'";
		}
		if (endaiName != null && !endaiName.equals("")) {
			sql += " AND endai_name LIKE '%" + endaiName.replace("'", "''") + "%'";
		}
		if (shozokuName != null && !shozokuName.equals("")) {
			sql += " AND shozoku_name LIKE '%" + shozokuName.replace("'", "''") + "%'";
		}
		if (shoroku != null && !shoroku.equals("")) {
			sql += " AND shoroku LIKE '%" + shoroku.replace("'", "''") + "%'";
		}
		// Uses the same space-stripping match as the author name, applied to chair names in
		// trn_sikai.
		if (sikaiName != null && !sikaiName.equals("")) {
			sql += " AND replace(replace(trn_sikai.sikai_name,' ',''),'　','') LIKE '%" + sikaiName.replaceAll("　| ", "").replace("'", "''") + "%'";
		}
		// The kaisaibi value itself never enters the query. Only whether it is non-empty changes
		// the order: start time first, with session id breaking ties.
		if (kaisaibi != null && !kaisaibi.equals("")) {
			sql += " ORDER BY trn_session.start_time, trn_session.pk_trn_session";
		} else {
			sql += " ORDER BY trn_session.pk_trn_session";
		}
		return sql;
	}

	/**
	 * リストのクリックイベントを処理する。
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The session id reaches the detail screen as a string under the "text" extra.
		startSecondActivity(Integer.toString(objects_.get(position).getSessionId()));
	}

	/**
	 * セッション情報画面を開く。
	 * @param sessionId
	 */
	protected void startSecondActivity(String sessionId) {
		Intent intent = new Intent(this, SessionInfoActivity.class);
		intent.putExtra("text", sessionId);
		startActivity(intent);
	}

	/**
	 * アクティビティが一度バックグランドに送られ、再び開かれた時の処理です。
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		// Only redraws the rows, and each row re-queries its details, so bookmark or font-size
		// changes made elsewhere show up; the id list itself is not re-queried.
		customAdapater_.notifyDataSetChanged();
	}

	/**
	 * カスタムアダプタ
	 */
	class CustomAdapter extends ArrayAdapter<CustomData> {

		private LayoutInflater layoutInflater_;

		/**
		 * The resource id is 0 because getView inflates its own row layout and never falls back to
		 * the ArrayAdapter default.
		 */
		private CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * ビューの表示
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 受け取ったパラメータを処理
			CustomData item = this.getItem(position);

			// Recycled rows arrive with the previous session's contents, so every text and
			// visibility below must be set on each call, not only on first inflation.
			if (convertView == null) {
				convertView = layoutInflater_.inflate(R.layout.session_list_row, null);
			}

			// Opened per call and closed after the bookmark lookup; the icon adjustments after
			// that do not touch the database.
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			Cursor cursor;
			TextView textView;
			String sql;

			sql = "SELECT mst_keisiki.keisiki_name, trn_session.session_name, mst_kaijo.kaijo_name, "
						+"mst_nittei.kaisaibi, trn_session.start_time, trn_session.end_time, trn_session.kyosaisha_name "
						+"FROM trn_session "
						+"INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki "
						+"INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei "
						+"INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo "
						+"WHERE trn_session.pk_trn_session=?";
			cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});
			// Reads the single matching row, taking columns by position 0 to 6 in SELECT order.
			cursor.moveToNext();

			textView = (TextView)convertView.findViewById(R.id.TextViewKeisiki);
			textView.setText(cursor.getString(0));
			textView.setTextSize(MyFontSize.fontSize_);

			textView = (TextView)convertView.findViewById(R.id.TextViewSessionName);
			textView.setText(Common.toPlainText(Common.toSessionNameWithKyosai(getResources(), cursor.getString(1), cursor.getString(6))));
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setTextSize(MyFontSize.fontSize_);

			textView = (TextView)convertView.findViewById(R.id.TextViewKaijo);
			textView.setText(cursor.getString(2));
			textView.setTextSize(MyFontSize.fontSize_);

			textView = (TextView)convertView.findViewById(R.id.TextViewNitiji);
			textView.setText(String.format("%s %s - %s", cursor.getString(3), cursor.getString(4), cursor.getString(5)));
			textView.setTextSize(MyFontSize.fontSize_);

			cursor.close();

			// 座長
			sql = "SELECT post, sikai_name, shozoku_list FROM trn_sikai "
					+ "WHERE fk_trn_session=? ORDER BY display_order";
			cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});
			String str = "";
			String sep = "";
			// Builds one line of chairs in display_order. Each chair is optionally prefixed with
			// its post and "）", optionally suffixed with ":" and its shozoku_list, and the chairs
			// are joined by "、". For example, rows (P, N1, 1) and (empty, N2, empty) give
			// "P）N1:1、N2" after the Common formatting.
			while (cursor.moveToNext()){
				String sikai = Common.toDisplayName(cursor.getString(1));
				if(cursor.getString(0) != null && !cursor.getString(0).equals("")){
					sikai = cursor.getString(0) + "）" + sikai;
				}
				if (cursor.getString(2) != null && !cursor.getString(2).equals("")) {
					str = str + String.format("%s%s:%s", sep, Common.toPlainText(Common.toDisplayName(sikai)), Common.toPlainText(cursor.getString(2)));
				} else {
					str = str + String.format("%s%s", sep, Common.toPlainText(Common.toDisplayName(sikai)));
				}
				sep = "、";
			}
			cursor.close();

			textView = (TextView)convertView.findViewById(R.id.TextViewSikai);
			textView.setText(str);
			textView.setTextSize(MyFontSize.fontSize_);

			// 所属
			if (Common.hasShozoku(mDB, item.getSessionId())) {
				sql = "SELECT display_order, shozoku_name "
						+"FROM trn_sikai_shozoku "
						+"WHERE fk_trn_session=? "
						+"ORDER BY display_order";
				cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});
				str = "";
				sep = "";
				while (cursor.moveToNext()) {
					// Each entry is its display_order number, ":" and the name, for example
					// "1:X、2:Y".
					str += String.format("%s%d:%s", sep, cursor.getInt(0), Common.toPlainText(cursor.getString(1)));
					sep = "、";
				}
				cursor.close();

				if (!str.equals("")) {
					textView = (TextView)convertView.findViewById(R.id.TextViewShozoku);
					textView.setText(str);
					textView.setTextSize(MyFontSize.fontSize_);
					LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.shozoku);
					linearLayout.setVisibility(View.VISIBLE);
				} else {
					LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.shozoku);
					linearLayout.setVisibility(View.GONE);
				}
			} else {
				LinearLayout linearLayout = (LinearLayout)convertView.findViewById(R.id.shozoku);
				linearLayout.setVisibility(View.GONE);
			}

			// ブックマーク
			ImageView imageView = (ImageView)convertView.findViewById(R.id.ImageViewBookmarkIcon);
			Common.adjustBookMarkIcon(getBaseContext(), imageView);
			// Status 0 hides the icon with INVISIBLE, so its space stays reserved; 1 shows the
			// partial icon and any other value shows the full one. Every branch sets visibility
			// because rows are recycled.
			switch (Bookmark.bookmarkStatus(item.getSessionId(), mDB)) {
			case 0:
				imageView.setVisibility(View.INVISIBLE);
				break;
			case 1:
				imageView.setImageResource(R.drawable.bookmark_part);
				imageView.setVisibility(View.VISIBLE);
				break;
			default:
				imageView.setImageResource(R.drawable.bookmark);
				imageView.setVisibility(View.VISIBLE);
				break;
			}
			mDB.close();

			// アイコンの表示
			ImageView image;
			image = (ImageView)convertView.findViewById(R.id.ImageViewSessionIcon);
			Common.adjustIcon(getBaseContext(), image);
			image = (ImageView)convertView.findViewById(R.id.ImageViewKaijoIcon);
			Common.adjustIcon(getBaseContext(), image);
			image = (ImageView)convertView.findViewById(R.id.ImageViewNitijiIcon);
			Common.adjustIcon(getBaseContext(), image);
			image = (ImageView)convertView.findViewById(R.id.ImageViewSikaiIcon);
			Common.adjustIcon(getBaseContext(), image);
			image = (ImageView)convertView.findViewById(R.id.ImageViewShozokuIcon);
			Common.adjustIcon(getBaseContext(), image);


			return convertView;
		}
	}

	/**
	 * カスタムデータ
	 */
	class CustomData {
		/**
		 * The only per-row state; every displayed detail is looked up again from this id on each
		 * draw.
		 */
		private int sessionId_;

		private void setSessionId(int id) {
			sessionId_ = id;
		}
		private int getSessionId() {
			return sessionId_;
		}
	}
}
