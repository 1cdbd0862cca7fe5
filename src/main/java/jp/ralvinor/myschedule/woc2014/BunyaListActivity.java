/*
 * Shows, for one field id taken from the launching intent, a collapsible list of session dates
 * with their talk counts, and loads a date's talks when its header is tapped. Both database reads
 * run on worker threads and hand off to main-thread handlers, which build the views. Tapping a
 * talk saves the open group and the scroll offset, so the next onResume reopens that group and
 * scrolls back. Font size changes are queued and applied to the existing rows in short batches,
 * not all at once. A bookmark toggle for the field sits in the header.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.ralvinor.myschedule.woc2014.util.FontCallbackInterface;
import jp.ralvinor.myschedule.woc2014.util.FontUtil;
import jp.ralvinor.myschedule.woc2014.util.PasswordChecker;

/**
 * 分野一覧画面
 */
public class BunyaListActivity extends Activity implements FontCallbackInterface {
	
	/** フォントサイズ修正の間隔 */
	private static final int MODIFY_FONT_INTERVAL = 10;
	
	/** 分野ID */
	private int pkMstBunya_ = 0;
	
	/** 開催日別一覧 */
	private List<ListItem> bunyaKaisaibi_;
	
	/** 分野一覧 */
	private List<ListItem> bunyas_;
	
	/** 画面初回表示かどうか */
	private boolean isFirst_ = true;
	
	/** スクロール位置 */
	private int scrollY_ = 0;
	
	/** 分野の詳細の座標 */
	private int bunyaIdx_;
	
	/** 分野の詳細の座標：内容（表示しているタブ） */
	private int contentPosition_ = 0;
	
	/** 分野の詳細の座標：分野 */
	private int bunyaPosition_ = 0;
	
	/** フォントサイズ格納リスト */
	private Queue<Integer> fonts_ = new LinkedList<Integer>();
	
	/** フォントサイズを修正するスレッド */
	private Runnable fontThread = new Runnable(){
		// Walks the groups from contentPosition_ and the rows from bunyaPosition_, applying the
		// size at the head of fonts_. It stops once count exceeds MODIFY_FONT_INTERVAL, so one
		// pass touches at most 11 rows. For example, with 25 rows the passes cover 11, then 11,
		// then 3. The saved positions let the next pass resume where this one left off.
		public void run() {
			int contentCount = ((LinearLayout)findViewById(R.id.bunyaContent)).getChildCount();
			int count = 0;
			// 内容（表示しているタブ）
			for (int i = contentPosition_; i < contentCount; i++) {
				// The cursor is saved before any work, so a break inside the inner loop leaves it
				// pointing at this group.
				contentPosition_ = i;
				// 内容（表示しているタブ）
				LinearLayout bunyaGroup = (LinearLayout) ((LinearLayout)findViewById(R.id.bunyaContent)).getChildAt(i);
				// Each group has the header at child 0 and the row list at child 1; in the header,
				// child 0 is the arrow and child 1 is the date title.
				LinearLayout bunyaHeader = (LinearLayout) bunyaGroup.getChildAt(0);
				TextView bunyaTitle = (TextView) bunyaHeader.getChildAt(1);
				bunyaTitle.setTextSize(fonts_.peek());
				LinearLayout bunyaList = (LinearLayout) bunyaGroup.getChildAt(1);
				// 分野
				for (int j = bunyaPosition_; j < bunyaList.getChildCount(); j++) {
					bunyaPosition_ = j;
					LinearLayout data = (LinearLayout) bunyaList.getChildAt(j);
					// An exact class-name match marks a row whose first child is a plain TextView,
					// which gets a single size. Any other row is assumed to have the BunyaAdapter
					// layout: TableLayout, then TableRow, then a LinearLayout at index 1 holding
					// the name, the presenter, the affiliation container and the time.
					if (!TextView.class.getName().equals(data.getChildAt(0).getClass().getName())) {
						LinearLayout rowData = (LinearLayout)((TableRow)((TableLayout) data.getChildAt(0)).getChildAt(0)).getChildAt(1);
						// 演題タイトル
						TextView name = (TextView) rowData.getChildAt(0);
						name.setTextSize(fonts_.peek());
						// 筆頭演者
						TextView chosha = (TextView) rowData.getChildAt(1);
						chosha.setTextSize(fonts_.peek());
						// 所属
						LinearLayout shozoku = (LinearLayout) rowData.getChildAt(2);
						for (int k = 0; k < shozoku.getChildCount(); k++) {
							TextView shozokuName = (TextView) shozoku.getChildAt(k);
							shozokuName.setTextSize(fonts_.peek());
						}
						// 時間
						TextView timeAndKaijo = (TextView) rowData.getChildAt(3);
						timeAndKaijo.setTextSize(fonts_.peek());
					} else {
						((TextView) data.getChildAt(0)).setTextSize(fonts_.peek());;
					}
					// This moves the cursor forward. After the last row of a group it jumps to row
					// 0 of the next group, so a resumed pass never repeats a row.
					if (bunyaPosition_ == bunyaList.getChildCount() - 1) {
						bunyaPosition_ = 0;
						contentPosition_++;
					} else {
						bunyaPosition_++;
					}
					count++;
					// Count rises after each row, so the break comes on the 11th row of this pass.
					if (count > MODIFY_FONT_INTERVAL) {
						break;
					}
				}
				// This passes the inner break out so the outer loop stops as well.
				if (count > MODIFY_FONT_INTERVAL) {
					break;
				}
			}
			// ループ設定
			if (count > MODIFY_FONT_INTERVAL) {
				modifyFont();
			} else {
				// 位置のクリア
				contentPosition_ = 0;
				bunyaPosition_ = 0;
				// 最初の要素の削除
				fonts_.poll();
				// リストに要素が残っていたら処理実行
				if (0 < fonts_.size()) {
					modifyFont();
				}
			}
		}
	};
	
	/** 開催日取得スレッド */
	private Runnable kaisaibiThread_ = new Runnable() {
		// Runs on a worker thread. It counts the talks of this field per schedule day and orders
		// the days by schedule id. Each ListItem carries only the day id, the date text and the
		// count, and the handler builds one group per item in list order.
		public void run() {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = helper.getReadableDatabase();
			
			Cursor cursor = null;
			// A new list is assigned before the query, so the handler only ever sees the list from
			// the latest run.
			bunyaKaisaibi_ = new ArrayList<ListItem>();
			try {
				cursor = db.rawQuery(
							"SELECT mst_nittei.pk_mst_nittei, mst_nittei.kaisaibi, COUNT(*) AS cnt "
							+ "FROM trn_endai "
							+ "INNER JOIN vw_session ON trn_endai.fk_trn_session = vw_session.pk_trn_session "
							+ "INNER JOIN mst_nittei ON vw_session.fk_mst_nittei = mst_nittei.pk_mst_nittei "
							+ "WHERE trn_endai.fk_mst_bunya = ? "
							+ "GROUP BY mst_nittei.pk_mst_nittei, mst_nittei.kaisaibi "
							+ "ORDER BY vw_session.fk_mst_nittei",
						new String[] {Integer.toString(pkMstBunya_)});
				
				while (cursor.moveToNext()) {
					bunyaKaisaibi_.add(new ListItem(0, null, null, cursor.getInt(0), cursor.getString(1), cursor.getInt(2), null, null, null));
				}
				
				cursor.moveToFirst();
			} finally {
				if (cursor != null) cursor.close();
				if (db != null) db.close();
			}
			
			// 開催日取得完了通知
			kaisaibiHandler_.sendMessage(new Message());
		}
	};
	
	/** 開催日取得ハンドラ */
	private Handler kaisaibiHandler_ = new Handler() {
		// Runs on the thread that created the handler, which is the main thread because the
		// activity's fields are set up there. It replaces all groups and tags each header with its
		// index i. When returning from a talk (isFirst_ false), it marks the group at bunyaIdx_ as
		// open.
		public void handleMessage (Message msg){
			LinearLayout bunyaContent = (LinearLayout)findViewById(R.id.bunyaContent);
			bunyaContent.removeAllViews();
			
			Bitmap arrowBitmap1 = getArrowBitmap1();
			Bitmap arrowBitmap2 = getArrowBitmap2();
			
			LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			for (int i = 0; i < bunyaKaisaibi_.size(); i++) {
				View view = inflater.inflate(R.layout.bunya_list_group, null);
				
				LinearLayout header = (LinearLayout) view.findViewById(R.id.bunyaHeader);
				header.setTag(i);
				
				// 矢印
				ImageView kaniArrow = (ImageView) view.findViewById(R.id.bunyaArrow);
				// The open arrow is shown only when returning; on a first display every group
				// starts collapsed.
				if (isFirst_ == false && bunyaIdx_ == i) {
					kaniArrow.setImageBitmap(arrowBitmap2);
				} else {
					kaniArrow.setImageBitmap(arrowBitmap1);
				}
				// 開催日
				TextView kaniTitle = (TextView) view.findViewById(R.id.bunyaTitle);
				// The title reads as the date, followed by the talk count in full-width brackets.
				kaniTitle.setText(new StringBuilder(String.valueOf(bunyaKaisaibi_.get(i).getKaisaibi()))
										.append("（").append(bunyaKaisaibi_.get(i).getCount()).append("）")
										.toString());
				kaniTitle.setSingleLine();
				kaniTitle.setEllipsize(TextUtils.TruncateAt.END);
				kaniTitle.setTextSize(MyFontSize.fontSize_);
				
				// ヘッダクリック
				header.setOnClickListener(new View.OnClickListener() {
					// First the arrow of the group at the old bunyaIdx_ is reset. Tapping the open
					// group when it has rows collapses it. Any other tap empties the old group,
					// opens this one and starts loading it.
					public void onClick(View v) {
						ImageView kaniArrow = (ImageView) ((LinearLayout)v).getChildAt(0);
						// 矢印をクリア
						clearBunyasArrows();
						// 一覧表示切替
						if (bunyaIdx_ == (Integer)v.getTag() && getCurrentBunyaList().getChildCount() > 0) {
							removeCurrentBunyaList();
						} else {
							// 表示していたタブのデータを削除
							removeCurrentBunyaList();
							// 矢印を変更
							kaniArrow.setImageBitmap(arrowBitmap2);
							// 表示するタブを設定
							bunyaIdx_ = (Integer)v.getTag();
							// 一覧表示
							isFirst_ = true;
							searchBunyas();
						}
					}
				});
				
				// 作成したタブをリストに追加
				LinearLayout group = (LinearLayout) view.findViewById(R.id.bunyaGroup);
				bunyaContent.addView(group);
			}
			
			// 画面更新時
			if (isFirst_ == false) {
				// After returning from a talk, the group at bunyaIdx_ is refilled. This assumes
				// the date list still has an entry at that index.
				searchBunyas();
			}
		}
	};
	
	/** 分野（演題一覧）取得スレッド */
	private Runnable bunyasThread_ = new Runnable() {
		// Loads the talks for this field on the date at bunyaIdx_. The left join keeps only the
		// presenter with display_order 1 and still returns talks that have no presenter. Rows are
		// sorted by start time, then room id, then talk id.
		public void run() {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = null;
			
			Cursor cursor = null;
			bunyas_ = new ArrayList<ListItem>();
			try {
				mDB = helper.getReadableDatabase();
				cursor = mDB.rawQuery(
						"SELECT trn_endai.pk_trn_endai, trn_endai.endai_name, trn_chosha.chosha_name, "
						+ "vw_session.start_time, vw_session.end_time, mst_kaijo.kaijo_name, trn_chosha.shozoku_list "
						+ "FROM trn_endai "
						+ "INNER JOIN vw_session ON trn_endai.fk_trn_session = vw_session.pk_trn_session "
						+ "INNER JOIN mst_kaijo ON vw_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo "
						+ "LEFT OUTER JOIN trn_chosha ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai AND trn_chosha.display_order = 1 "
						+ "WHERE trn_endai.fk_mst_bunya = ? AND vw_session.fk_mst_nittei = ? "
						+ "ORDER BY vw_session.start_time, vw_session.fk_mst_kaijo, trn_endai.pk_trn_endai",
						new String[] {Integer.toString(pkMstBunya_), Integer.toString(bunyaKaisaibi_.get(bunyaIdx_).getPkMstNittei())});
				
				while (cursor.moveToNext()) {
					// Only one leading zero is removed: "09:30" and "10:00" give "9:30 - 10:00",
					// while "00:15" becomes "0:15".
					String time = new StringBuilder(cursor.getString(3).replaceAll("^0", ""))
										.append(" - ").append(cursor.getString(4).replaceAll("^0", "")).toString();
					// A null or empty presenter becomes "" so the adapter hides it. Only non-empty
					// names go through Common.toDisplayName.
					String choshaName = "";
					if (cursor.getString(2) != null && !"".equals(cursor.getString(2)))
						choshaName = Common.toDisplayName(cursor.getString(2));
					bunyas_.add(new ListItem(cursor.getInt(0), cursor.getString(1), choshaName, 0, null, 0, time, cursor.getString(5), cursor.getString(6)));
				}
			} finally {
				if (cursor != null) cursor.close();
				if (mDB != null) mDB.close();
			}
			
			// 分野取得完了通知
			bunyasHandler_.sendMessage(new Message());
		}
	};
	
	/** 分野（演題一覧）取得ハンドラ */
	private Handler bunyasHandler_ = new Handler() {
		// Rows are inflated through the adapter and added straight to the group's LinearLayout; no
		// ListView is used. The progress dialog that searchBunyas opened is dismissed here.
		public void handleMessage (Message msg){
			// 一覧を取得
			LinearLayout bunyaList = getCurrentBunyaList();
			BunyaAdapter bunyaAdapter = new BunyaAdapter(getApplicationContext(), bunyas_);
			// 各行を追加
			for (int i = 0; i < bunyas_.size(); i++) {
				View view = bunyaAdapter.getView(i, null, bunyaList);
				bunyaList.addView(view);
			}
			
			// 画面更新時
			if (isFirst_ == false) {
				// The scroll is posted so it runs after the new rows have been laid out. Done any
				// earlier, scrollY_ could exceed the content height.
				findViewById(R.id.bunyaScroll).post(new Runnable() {
					public void run() { 
						findViewById(R.id.bunyaScroll).scrollTo(0, scrollY_);
					}
				});
			}
			
			// 進捗ダイアログを消去
			progressDialog_.dismiss();
		}
	};
	
	/** 進捗ダイアログ */
	private static ProgressDialog progressDialog_;

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A missing extras bundle leaves pkMstBunya_ at 0. The title query runs on the main
		// thread.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bunya_list_view);
		
		// 渡された情報を取得
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pkMstBunya_ = extras.getInt("pkMstBunya");
		}
		// 分野名設定
		TextView textTitle = (TextView) findViewById(R.id.TextTitle);
		textTitle.setText(getBunyaName());
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// This activity is passed as the first argument, and it implements FontCallbackInterface,
		// whose doToModifyFont queues a resize.
		new FontUtil(BunyaListActivity.this, (ImageView)findViewById(R.id.small), (ImageView)findViewById(R.id.large)).setFontSize(0);
		
		// ブックマーク
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
		// The first argument, 3, is the same in every bookmark call in this class.
		if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
			bookmark.setImageResource(R.drawable.btn_bookmark_on);
		} else {
			bookmark.setImageResource(R.drawable.btn_bookmark_off);
		}
		db.close();
		
		// On press the tap-state image is shown, and any other action restores the normal image.
		// Returning false leaves the event unconsumed, so the click listener still fires.
		bookmark.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(BunyaListActivity.this);
				SQLiteDatabase db = helper.getReadableDatabase();
				
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_on_tap);
					} else {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_off_tap);
					}
					break;
				default:
					if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_on);
					} else {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_off);
					}
				}
				
				db.close();
				return false;
			}
		});
		
		bookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(BunyaListActivity.this);
				SQLiteDatabase db = helper.getReadableDatabase();
				
				// The icon is set to the opposite of the state read before updateBookmark runs.
				if (BookmarkOther.isBookmarked(3, pkMstBunya_, db)) {
					((ImageView) v).setImageResource(R.drawable.btn_bookmark_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_bookmark_on);
				}
				
				BookmarkOther.updateBookmark(3, pkMstBunya_, db);
				// This flags other screens to refresh after the bookmark change.
				Common.setRefreshForBookmark(BunyaListActivity.this);
				
				db.close();
			}
		});
		
		// 開催日を検索
		searchKaisaibi();
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// TabActivityからの遷移か
		if ((getParent()) != null) {
			// 戻るキーを押した場合は画面を終了しない
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// When hosted in a TabActivity, back does not finish. It hides the tab bar and
				// switches to tab 0.
				TabHost tabHost = ((TabActivity)getParent()).getTabHost();
				
				tabHost.getTabWidget().setVisibility(View.GONE);
				// 初期画面に遷移
				tabHost.setCurrentTab(0);
			}
		} else {
			// 戻るキーを押した場合は画面を終了
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Standalone, back closes the screen; the return below still consumes the key.
				finish();
			}
		}
		
		// Other keys (volume, menu) go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see jp.ralvinor.myschedule.woc2014.util.FontCallbackInterface#doToModifyFont()
	 */
	@Override
	public void doToModifyFont() {
		// リストに追加
		fonts_.offer(MyFontSize.fontSize_);
		
		// リストに一つのみならば、フォントサイズ修正処理を実行
		if (fonts_.size() == 1){
			// A pass is started only when the queue was empty; otherwise the running chain picks
			// up the new size. For example, two quick taps queue [a, b]: a is applied to every
			// row, polled, and then b is applied.
			modifyFont();
		}
	}
	
	/**
	 * フォントサイズを更新するスレッドを実行
	 */
	private void modifyFont() {
		// The Handler is tied to the calling thread, which is the main thread here, so fontThread
		// touches views on the UI thread after 10 ms.
		Handler handler = new Handler();
		handler.postDelayed(fontThread, 10);
	}
	
	/**
	 * 分野名を取得する
	 * @return 分野名を返す
	 */
	private String getBunyaName() {
		// Expects a row in mst_bunya for pkMstBunya_ and returns the first column of the first
		// row. The database is closed in the finally block even after the return.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT bunya_name FROM mst_bunya WHERE pk_mst_bunya = ?"
											, new String[] {Integer.toString(pkMstBunya_)});
			cursor.moveToFirst();
			
			return cursor.getString(0);
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
	}
	
	/**
	 * 開催日検索スレッドを開始
	 */
	private void searchKaisaibi() {
		new Thread(kaisaibiThread_).start();
	}
	
	/**
	 * 進捗ダイアログを表示する
	 */
	private void showProgressDialog() {
		// A dialog that is already showing is reused, so repeated header taps during a load do not
		// stack dialogs.
		if (progressDialog_ == null || progressDialog_.isShowing() == false) {
			 progressDialog_ = new ProgressDialog(this);
			 progressDialog_.setTitle(getString(R.string.preparing));
			 progressDialog_.setMessage(getString(R.string.pleaseWait));
			 progressDialog_.setCancelable(false);
			 progressDialog_.setIndeterminate(false);
			 progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 progressDialog_.show();
		}
	}
	
	/**
	 * 現在表示しているタブの内容部を取得する
	 * @return 内容部を返す
	 */
	private LinearLayout getCurrentBunyasGroup() {
		LinearLayout bunyasContent = (LinearLayout) findViewById(R.id.bunyaContent);
		
		// Group indices match bunyaKaisaibi_ indices because kaisaibiHandler_ adds the groups in
		// list order.
		return (LinearLayout)bunyasContent.getChildAt(bunyaIdx_);
	}
	
	/**
	 * 現在表示しているタブのヘッダを取得する
	 * @return ヘッダを返す
	 */
	private LinearLayout getCurrentBunyasHeader() {
		return (LinearLayout)getCurrentBunyasGroup().getChildAt(0);
	}
	
	/**
	 * 現在表示しているタブの内容（一覧）を取得する
	 * @return 一覧を返す
	 */
	private LinearLayout getCurrentBunyaList() {
		return (LinearLayout) getCurrentBunyasGroup().getChildAt(1);
	}
	
	/**
	 * 現在表示しているタブの分野リストを削除する
	 */
	private void removeCurrentBunyaList() {
		getCurrentBunyaList().removeAllViews();
	}
	
	/**
	 * 演題一覧タブの矢印を初期化する
	 */
	private void clearBunyasArrows() {
		((ImageView) getCurrentBunyasHeader().getChildAt(0)).setImageBitmap(getArrowBitmap1());
	}
	
	/**
	 * 分野の詳細を表示する
	 */
	private void searchBunyas() {
		// 進捗ダイアログを表示
		showProgressDialog();
		
		// 演題一覧取得スレッドを開始
		new Thread(bunyasThread_).start();
	}
	
	/**
	 * 折り畳んでいる時の矢印のビットマップを取得する
	 * @return 矢印のビットマップを返す
	 */
	private Bitmap getArrowBitmap1() {
		// The arrow images are decoded from the image directory on every call; nothing is cached.
		String arrowFilePath1 = new File(MyResources.getImgPath(), "arrow01.png").getPath();
		return BitmapFactory.decodeFile(arrowFilePath1);
	}
	
	/**
	 * 開いている時の矢印のビットマップを取得する
	 * @return 矢印のビットマップを返す
	 */
	private Bitmap getArrowBitmap2() {
		String arrowFilePath2 = new File(MyResources.getImgPath(), "arrow02.png").getPath();
		return BitmapFactory.decodeFile(arrowFilePath2);
	}
	
	/**
	 * ListViewの各項目の内容を表すクラス
	 */
	private class ListItem {
		/** 演題ID */
		private int pkTrnEndai_ = 0;
		
		/** 演題タイトル */
		private String endaiName_ = "";
		
		/** 筆頭演者 */
		private String choshaName_ = "";
		
		/** 日程ID */
		private int pkMstNittei_ = 0;
		
		/** 日程 */
		private String kaisaibi_ = "";
		
		/** 件数 */
		private int count_ = 0;
		
		/** 時間 */
		private String time_ = "";
		
		/** 会場名 */
		private String kaijoName_ = "";
		
		/** 所属リスト */
		private String shozokuList_ = "";
		
		/**
		 * The same item type serves both date groups and talk rows. Fields that do not apply are
		 * passed as 0 or null.
		 */
		public ListItem(int pkTrnEndai, String endaiName, String choshaName, int pkMstNittei, String kaisaibi, int count, String time, String kaijoName, String shozokuList) {
			pkTrnEndai_ = pkTrnEndai;
			endaiName_ = endaiName;
			choshaName_ = choshaName;
			pkMstNittei_ = pkMstNittei;
			kaisaibi_ = kaisaibi;
			count_ = count;
			time_ = time;
			kaijoName_ = kaijoName;
			shozokuList_ = shozokuList;
		}
		
		/** 演題IDを取得する */
		public int getPkTrnEndai() { return pkTrnEndai_; }
		/** 演題タイトルを取得する */
		public String getEndaiName() { return endaiName_; }
		/** 筆頭演者を取得する */
		public String getChoshaName() { return choshaName_; }
		/** 日程IDを取得する */
		public int getPkMstNittei() { return pkMstNittei_; }
		/** 日程を取得する */
		public String getKaisaibi() { return kaisaibi_; }
		/** 件数を取得する */
		public int getCount() { return count_; }
		/** 時間を取得する */
		public String getTime() { return time_; }
		/** 会場名を取得する */
		public String getKaijoName() { return kaijoName_; }
		/** 所属リストを取得する */
		public String getShozokuList() { return shozokuList_; }
	}
	
	/**
	 * ListViewの表示制御をカスタムするクラス
	 */
	private class BunyaAdapter extends ArrayAdapter<ListItem> {
		protected List<ListItem> items_;
		protected LayoutInflater inflater_;
		
		/**
		 * The adapter is used only to build row views through getView; it is never attached to a
		 * list widget.
		 */
		public BunyaAdapter(Context context, List<ListItem> items) {
			super(context, R.layout.bunya_list_row, items);
			
			items_ = items;
			inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ListItem item = items_.get(position);
			
			// convertView is ignored, so every call inflates a fresh row.
			View view = inflater_.inflate(R.layout.bunya_list_row, null);
			
			TableLayout table = (TableLayout) view.findViewById(R.id.table);
			table.setClickable(true);
			table.setOnClickListener(new View.OnClickListener() {
				// Before opening the password dialog, it records that a return should reopen the
				// current group at the current scroll offset. The dialog gets the talk id, the
				// talk's items as text and the content layout.
				public void onClick(View v) {
					// 画面戻った時のデータ設定
					isFirst_ = false;
					// スクロール位置設定
					scrollY_ = findViewById(R.id.bunyaScroll).getScrollY();
					// パスワード確認後に詳細画面起動
					PasswordChecker pChecker = new PasswordChecker(BunyaListActivity.this
																, Integer.toString(item.getPkTrnEndai())
																, Common.getEndaiItemsOnBunya(getApplicationContext(), item.getPkTrnEndai(), pkMstBunya_).toString()
																, (LinearLayout) findViewById(R.id.bunyaContent));
					pChecker.showPasswordCheckDialog();
				}
			});
			
			TextView name = (TextView) view.findViewById(R.id.name);
			if (item.getEndaiName() != null && !"".equals(item.getEndaiName())) {
				name.setText(Common.toPlainText(item.getEndaiName()));
			} else {
				name.setText("－");
			}
			name.setTextSize(MyFontSize.fontSize_);
			TextView chosha = (TextView) view.findViewById(R.id.chosha);
			// The presenter line is hidden when the name is empty or is a single ASCII or
			// full-width dash.
			if (item.getChoshaName() == null || "".equals(item.getChoshaName()) ||
					"-".equals(item.getChoshaName()) ||
					"－".equals(item.getChoshaName())) {
				chosha.setVisibility(View.GONE);
			} else {
				chosha.setText(item.getChoshaName());
				chosha.setTextSize(MyFontSize.fontSize_);
				chosha.setVisibility(View.VISIBLE);
			}
			LinearLayout shozoku = (LinearLayout) view.findViewById(R.id.shozoku);
			shozoku.removeAllViews();
			// Each affiliation gets its own black TextView. fontThread later resizes these one by
			// one.
			for (String shozokuName : getShozokuNameList(item.getPkTrnEndai(), item.getShozokuList())) {
				TextView tv = new TextView(BunyaListActivity.this);
				tv.setTextColor(Color.BLACK);
				tv.setText(shozokuName);
				tv.setTextSize(MyFontSize.fontSize_);
				shozoku.addView(tv);
			}
			StringBuffer timeAndKaijoBfr = new StringBuffer();
			timeAndKaijoBfr.append(item.getTime());
			timeAndKaijoBfr.append(" / ");
			timeAndKaijoBfr.append(item.getKaijoName());
			TextView timeAndKaijo = (TextView) view.findViewById(R.id.timeAndKaijo);
			timeAndKaijo.setText(timeAndKaijoBfr.toString());
			timeAndKaijo.setTextSize(MyFontSize.fontSize_);
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			arrow.setImageDrawable(Common.getToReduceDrawable(new File(MyResources.getImgPath(), "arrow03.png").getPath()));
			
			return view;
		}
		
		/**
		 * 所属名リストを取得する。
		 * @param pkTrnEndai 演題ID
		 * @param shozokuList 所属順リスト
		 * @return 所属名リスト、無ければ、空のリストを返す
		 */
		private List<String> getShozokuNameList(int pkTrnEndai, String shozokuList) {
			// Returns an empty list, with no query, when shozokuList is null or blank. The talk id
			// is bound, but shozokuList is placed into the IN list as text, so it must be a
			// comma-separated list of display_order values.
			List<String> shozokuNameList = new ArrayList<String>();
			
			if (shozokuList != null && !"".equals(shozokuList.trim())) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();
				
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(String.format("SELECT shozoku_name FROM trn_chosha_shozoku " +
							"WHERE fk_trn_endai = ? AND display_order IN (%s)", shozokuList),
							new String[] {Integer.toString(pkTrnEndai)});
			
					while (cursor.moveToNext()) {
						shozokuNameList.add(cursor.getString(0));
					}
				} finally {
					if (cursor != null) cursor.close();
					if (db != null) db.close();
				}
			}
			
			return shozokuNameList;
		}
	}
}
