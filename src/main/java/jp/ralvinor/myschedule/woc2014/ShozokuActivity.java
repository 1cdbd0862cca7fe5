/*
 * Builds a list screen for one affiliation, whose name arrives as the Intent extra "name".
 * onCreate reads the database once and fills objects_ in this order: a heading row with the name,
 * then that affiliation's sessions, then its presentations. Each section has a title row and date
 * rows, added only when the section has rows. CustomAdapter draws all four row kinds from one row
 * layout by showing one container and hiding the others. onResume wires the font buttons and a
 * bookmark toggle keyed by the display form of the name, and doToModifyFont redraws the list after
 * a font change.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.FontCallbackInterface;
import jp.ralvinor.myschedule.woc2014.util.FontUtil;
import jp.ralvinor.myschedule.woc2014.util.PasswordChecker;

/**
 * 所属団体ごとの一覧画面Activityクラス
 */
public class ShozokuActivity extends ListActivity implements FontCallbackInterface {

	/**
	 * Stays empty when the Intent has no extras, and the queries then run with an empty name.
	 */
	private String name_ = "";
	private CustomAdapter customAdapter_;
	private List<Item> objects_;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shozoku_view);

		// 所属団体名をIntentから取得する
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			name_ = extras.getString("name");
		}

		// The final list order is: one heading row, then the session section, then the
		// presentation section; CustomAdapter walks it by position.
		objects_ = new ArrayList<Item>();
		// コンストラクタ第８引数はリスト項目のレイアウト定数
		objects_.add(new Item(null, Common.toDisplayName(name_), null, null, null, null, null, Item.ROWTYPE_NAME, null));

		SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
		String sql;
		Cursor cursor;
		List<Item> sessions = new ArrayList<Item>();
		// Selects sessions whose id appears in trn_sikai_shozoku under this name. Results are
		// ordered by schedule day and then start time, so rows for one date are adjacent and the
		// date-row check below works.
		sql = "SELECT pk_trn_session, session_name, kaisaibi, kaisaibi_naibu, start_time, end_time, kaijo_name, kyosaisha_name FROM vw_session INNER JOIN mst_nittei ON pk_mst_nittei = fk_mst_nittei INNER JOIN mst_kaijo ON pk_mst_kaijo = fk_mst_kaijo WHERE pk_trn_session IN (SELECT fk_trn_session FROM trn_sikai_shozoku WHERE shozoku_name = ?) ORDER BY fk_mst_nittei, start_time";
		cursor = mDB.rawQuery(sql, new String[] {name_});
		String lastDate = "";
		// When a row's kaisaibi differs from the previous one, a date row goes in first. For
		// example, dates A, A, B give date A, data, data, date B, data.
		while (cursor.moveToNext()) {
			// 日付が変わったら日付行を入れる
			if (!cursor.getString(2).equals(lastDate)) {
				sessions.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
				lastDate = cursor.getString(2);
			}
			// The leading zero is stripped from the start time only, so "09:30" becomes "9:30".
			// The title combines the session name with column 7 through
			// Common.toSessionNameWithKyosai.
			sessions.add(new Item(cursor.getString(0), Common.toSessionNameWithKyosai(getResources(), cursor.getString(1), cursor.getString(7)), cursor.getString(2), cursor.getString(3), cursor.getString(4).replaceAll("^0", ""), cursor.getString(5), cursor.getString(6), Item.ROWTYPE_DATA, Item.IS_SESSION));
		}
		cursor.close();
		// The section title and its rows are added together, so an affiliation with no sessions
		// shows no empty section.
		if (sessions.size() > 0) {
			objects_.add(new Item(null, getResources().getString(R.string.syozokuSessionTitle), null, null, null, null, null, Item.ROWTYPE_POST, null));
			objects_.addAll(sessions);
		}

		List<Item> endais = new ArrayList<Item>();
		// DISTINCT keeps a presentation to one row when several of its author-affiliation rows
		// match the name. The ordering is the same as the session query, so date grouping works
		// the same way.
		sql = "SELECT DISTINCT pk_trn_endai, endai_name, kaisaibi, kaisaibi_naibu, start_time, end_time, kaijo_name FROM trn_endai INNER JOIN vw_session ON vw_session.pk_trn_session = trn_endai.fk_trn_session INNER JOIN mst_nittei ON pk_mst_nittei = fk_mst_nittei INNER JOIN mst_kaijo ON pk_mst_kaijo = fk_mst_kaijo LEFT JOIN trn_chosha ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai INNER JOIN trn_chosha_shozoku ON trn_chosha_shozoku.fk_trn_endai = trn_chosha.fk_trn_endai WHERE shozoku_name = ? ORDER BY fk_mst_nittei, start_time";
		cursor = mDB.rawQuery(sql, new String[] {name_});
		// lastDate is reset so the first presentation always gets its own date row, even if it
		// shares a date with the last session.
		lastDate = "";
		while (cursor.moveToNext()) {
			// 日付が変わったら日付行を入れる
			if (!cursor.getString(2).equals(lastDate)) {
				endais.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
				lastDate = cursor.getString(2);
			}
			// Unlike the session rows, both start and end times lose a leading zero here, so
			// "09:05" becomes "9:05".
			endais.add(new Item(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4).replaceAll("^0", ""), cursor.getString(5).replaceAll("^0", ""), cursor.getString(6), Item.ROWTYPE_DATA, Item.IS_ENDAI));
		}
		cursor.close();
		if (endais.size() > 0) {
			objects_.add(new Item(null, getResources().getString(R.string.syozokuEndaiTitle), null, null, null, null, null, Item.ROWTYPE_POST, null));
			objects_.addAll(endais);
		}

		// Both cursors are already closed, so the database is closed only after both queries have
		// finished.
		mDB.close();

		// The resource id 0 is never used for layout, because getView inflates its own row layout.
		customAdapter_ = new CustomAdapter(this, 0, objects_);
		setListAdapter(customAdapter_);
	}


	@Override
	public void onResume() {
		super.onResume();

		/* フォント切り替えボタン */
		new FontUtil(this, (ImageView)findViewById(R.id.small), (ImageView)findViewById(R.id.large)).setFontSize(0);

		// A fresh helper is opened here only to read the bookmark state for the initial icon, and
		// it is closed right after.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		/* ブックマークボタン設定 */
		final ImageView bookmark = (ImageView)findViewById(R.id.bookmark);

		// The bookmark key is Common.toDisplayName(name_), not the raw name, and every bookmark
		// check and change below uses that same key.
		if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), mDB)) {
			// すでにブックマークされている場合
			bookmark.setImageResource(R.drawable.btn_bookmark_on);
		} else {
			bookmark.setImageResource(R.drawable.btn_bookmark_off);
		}
		mDB.close();

		// The touch listener only swaps in the pressed or normal image; the click listener below
		// does the actual toggling.
		bookmark.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:	// 押し下げ
					if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), mDB)) {
						// すでにブックマークされている場合
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_on_tap);
					} else {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_off_tap);
					}
					break;
				// Every action other than ACTION_DOWN (up, move, cancel) restores the normal image
				// for the current bookmark state.
				default:						// 押し上げ
					if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), mDB)) {
						// すでにブックマークされている場合
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_on);
					} else {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_off);
					}
					break;
				}
				mDB.close();
				// Returning false leaves the event unconsumed, so the click listener still
				// receives the tap.
				return false;
			}
		});

        // On a click the bookmark is removed if present or added if absent, and the icon is set to
        // the new state. This runs after the touch listener's ACTION_UP has drawn the old state.
        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        		SQLiteDatabase mDB = helper.getReadableDatabase();

            	if (BookmarkShozoku.isBookmarked(Common.toDisplayName(name_), mDB)) {
            		// すでにブックマークされている場合、解除
            		BookmarkShozoku.resetBookmark(Common.toDisplayName(name_), mDB);
            		// Called after each change, whether the bookmark was added or removed.
            		Common.setRefreshForBookmark(ShozokuActivity.this);

        			((ImageView)v).setImageResource(R.drawable.btn_bookmark_off);
        		} else {
        			// まだブックマークされていない場合、新規登録
					BookmarkShozoku.setBookmark(Common.toDisplayName(name_), mDB);
					Common.setRefreshForBookmark(ShozokuActivity.this);

        			((ImageView)v).setImageResource(R.drawable.btn_bookmark_on);
        		}
            	mDB.close();
            }
        });
	}


	/**
	 * notifyDataSetChanged makes getView run again for the visible rows, and each row then
	 * re-reads MyFontSize.fontSize_. The null check covers a call made before onCreate has set the
	 * adapter.
	 */
	@Override
	public void doToModifyFont() {
		if (customAdapter_ != null) {
			customAdapter_.notifyDataSetChanged();
		}
	}


	/**
	 * リスト用データ
	 */
	private class Item {
		/**
		 * Selects which container in the shared row layout is visible, and which fields hold data.
		 */
		public static final int ROWTYPE_NAME = 0;
		public static final int ROWTYPE_POST = 1;
		public static final int ROWTYPE_DATE = 2;
		public static final int ROWTYPE_DATA = 3;

		/**
		 * Used only on data rows; heading, title and date rows pass null instead.
		 */
		public static final int IS_SESSION = 0;
		public static final int IS_ENDAI = 1;

		/**
		 * dateNaibu plus a space plus a time must match this pattern for isNowOn to parse it.
		 */
		private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";

		private String key;			// KEY

		private String title;		// タイトル

		private String date;		// 開催日

		// ROWTYPE_DATA時のみの項目
		private String dateNaibu;	// 開催日（内部用）
		private String start;		// 開始時刻
		private String end;			// 終了時刻
		private String kaijo;		// 会場

		private int rowType;		// 0=Nameのみ行、1=Postのみ行、2=Dateのみ行、3=Data行
		private Integer sessionOrEndai;		// 0=session、1=演題

		/** コンストラクタ */
		public Item(String key, String title, String date, String dateNaibu, String start, String end, String kaijo, int rowType, Integer sessionOrEndai){
			this.key = key;
			this.title = title;
			this.date = date;
			this.dateNaibu = dateNaibu;
			this.start = start;
			this.end = end;
			this.kaijo = kaijo;
			this.rowType = rowType;
			this.sessionOrEndai = sessionOrEndai;
		}

		/** GETメソッド */
		public String getKey(){      return key;        }
		public String getTitle(){
			return title == null || title.equals("") ? "\uff0d" : title;
		}
		public String getDate(){
			return date;
		}
		/**
		 * With start "9:30" and end "11:00" this returns "9:30 - 11:00".
		 */
		public String getTime(){
			return start + " - " + end;
		}
		public String getKaijo(){
			return kaijo;
		}

		/**
		 * 開催中イベントかどうか判断
		 * @return 開催中ならtrue、それ以外ならfalse。
		 */
		public boolean isNowOn() {
			boolean isNowOn = false;
			Date nowDate = new Date();		// 現在日時
			// Builds strings such as dateNaibu + " 9:30", which are then parsed with DATE_PATTERN.
			String start = dateNaibu + " " + this.start;
			String end = dateNaibu + " " + this.end;
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			Date startDate;
			try {
				startDate = sdf.parse(start);
			} catch (ParseException e) {	// 構文エラーの場合
				Log.w("MySchedule", e.getMessage());
				// If either string fails to parse, the warning is logged and the row is treated as
				// not in progress.
				return isNowOn;
			}
			Date endDate;
			try {
				endDate   = sdf.parse(end);
			} catch (ParseException e) {	// 構文エラーの場合
				Log.w("MySchedule", e.getMessage());
				return isNowOn;
			}
			// Both comparisons are strict, so a time exactly equal to the start or the end counts
			// as not in progress.
			if (nowDate.after(startDate) && nowDate.before(endDate)){
				isNowOn = true;
			}
			return isNowOn;
		}

		public boolean isName(){
			return rowType == ROWTYPE_NAME;	// Nameのみのタグ
		}
		public boolean isPost(){
			return rowType == ROWTYPE_POST;	// Postのみのタグ
		}
		public boolean isDate(){
			return rowType == ROWTYPE_DATE;	// Dateのみのタグ
		}
		public boolean isData(){
			return rowType == ROWTYPE_DATA;	// Dataのみのタグ
		}

		public boolean isSession(){
			return sessionOrEndai == IS_SESSION;	// session
		}
		public boolean isEndai(){
			return sessionOrEndai == IS_ENDAI;	// 演題
		}
	}

	/**
	 * アダプタークラス
	 */
	class CustomAdapter extends ArrayAdapter<Item> {
		/**
		 * Obtained once in the constructor and reused for every row.
		 */
		private LayoutInflater inflater;

		public CustomAdapter(Context context, int textViewResourceId, List<Item> objects){
			super(context, textViewResourceId, objects );
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		}

		// リストの１行分のデータを構成する
		public View getView(int position, View view, ViewGroup parent) {
			// Rows come in the order onCreate built objects_.
			final Item item = getItem(position);
			// Recycled views are reused, so each branch below sets all four containers'
			// visibility; otherwise a reused row could still show another kind's section.
			if (view == null){
				view = inflater.inflate(R.layout.zacho_enja_list_row, null);
			}
			// The heading row loads syozoku.png from MyResources.getImgPath() again every time the
			// row is drawn.
			if (item.isName()) {
				ImageView imageView = (ImageView)view.findViewById(R.id.nameIcon);
				String iconFilePath = (new File(MyResources.getImgPath(), "syozoku.png")).getPath();
				Bitmap iconBitmap = BitmapFactory.decodeFile(iconFilePath);
				imageView.setImageBitmap(iconBitmap);
				TextView textView = (TextView)view.findViewById(R.id.name);
				textView.setText(item.getTitle());
				textView.setTextSize(MyFontSize.fontSize_);		// 文字サイズ変更
				LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
				TableLayout  tableLayout = (TableLayout)view.findViewById(R.id.table);
				nameLayout.setVisibility(View.VISIBLE);
				postLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.GONE);
				tableLayout.setVisibility(View.GONE);
			} else if (item.isPost()) {
				TextView textView = (TextView)view.findViewById(R.id.post);
				textView.setText(item.getTitle());
				textView.setTextSize(MyFontSize.fontSize_);	// 文字サイズ変更
				LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
				TableLayout  tableLayout = (TableLayout)view.findViewById(R.id.table);
				nameLayout.setVisibility(View.GONE);
				postLayout.setVisibility(View.VISIBLE);
				dateLayout.setVisibility(View.GONE);
				tableLayout.setVisibility(View.GONE);
			} else if (item.isDate()) {
				TextView textView = (TextView)view.findViewById(R.id.date);
				textView.setText(item.getDate());
				textView.setTextSize(MyFontSize.fontSize_);	// 文字サイズ変更
				LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
				TableLayout  tableLayout = (TableLayout)view.findViewById(R.id.table);
				nameLayout.setVisibility(View.GONE);
				postLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.VISIBLE);
				tableLayout.setVisibility(View.GONE);
			} else {	// 通常行
				// タップイベント設定
				TableLayout  tableLayout = (TableLayout)view.findViewById(R.id.table);
				// Only the data table is clickable; heading, title and date rows have no tap
				// action.
				tableLayout.setClickable(true);
				tableLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// A session row opens SessionInfoActivity with its key as "text". A
						// presentation row opens a password dialog through PasswordChecker instead
						// of opening a screen directly.
						if (item.isSession()) {
							Intent intent = new Intent(ShozokuActivity.this, SessionInfoActivity.class);
							intent.putExtra("text", item.getKey());
							ShozokuActivity.this.startActivity(intent);
						} else if (item.isEndai()) {
							// パスワードチェック
							PasswordChecker pChecker = new PasswordChecker(ShozokuActivity.this, item.getKey(), null);
							pChecker.showPasswordCheckDialog();
						}
					}
				});
				ImageView iconView = (ImageView)view.findViewById(R.id.icon);
				// The icon is chosen by sessionOrEndai: session.png for sessions and presen.png
				// for presentations.
				if (item.isSession()) {
					String iconFilePath = (new File(MyResources.getImgPath(), "session.png")).getPath();
					Bitmap iconBitmap = BitmapFactory.decodeFile(iconFilePath);
					iconView.setImageBitmap(iconBitmap);
				} else if (item.isEndai()) {
					String iconFilePath = (new File(MyResources.getImgPath(), "presen.png")).getPath();
					Bitmap iconBitmap = BitmapFactory.decodeFile(iconFilePath);
					iconView.setImageBitmap(iconBitmap);
				}

				// 開催中かどうかチェック
				if (item.isNowOn()){
					// The in-progress badge is checked against the current time each time the row
					// is drawn.
					ImageView nowOnImg = (ImageView)view.findViewById(R.id.nowOn);
					nowOnImg.setImageResource(R.drawable.ongoing);
					nowOnImg.setVisibility(View.VISIBLE);
				} else {
					// It is hidden explicitly because a recycled view may still show it from an
					// earlier row.
					ImageView nowOnImg = (ImageView)view.findViewById(R.id.nowOn);
					nowOnImg.setVisibility(View.GONE);
				}
				TextView title = (TextView)view.findViewById(R.id.title);
				title.setText(Common.toPlainText(item.getTitle()));
				title.setTextSize(MyFontSize.fontSize_);		// 文字サイズ変更
				TextView kaijo = (TextView)view.findViewById(R.id.timeAndKaijo);
				// Shown as time and hall separated by a slash, for example "9:30 - 11:00 / "
				// followed by the hall name.
				kaijo.setText(item.getTime() + " / "  + item.getKaijo());
				kaijo.setTextSize(MyFontSize.fontSize_);		// 文字サイズ変更
				ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
				String arrowFilePath = (new File(MyResources.getImgPath(), "arrow03.png")).getPath();
				Bitmap arrowBitmap = BitmapFactory.decodeFile(arrowFilePath);
				arrow.setImageBitmap(arrowBitmap);
				LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
				LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
				LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
				// Only the data table stays visible for a normal row.
				nameLayout.setVisibility(View.GONE);
				postLayout.setVisibility(View.GONE);
				dateLayout.setVisibility(View.GONE);
				tableLayout.setVisibility(View.VISIBLE);
			}

			return view;
		}
	}
}
