/*
 * Shows one endai per page in a ViewPager, with a toolbar for font size, review, venue map, memo
 * and bookmark that is bound to the page in view. onCreate builds the page id list from the
 * "items" extra or, failing that, from all endai in the same session as the "text" id, then opens
 * the pager at that id. Each page change and each onResume call editAnyButtons, which stores the
 * page's id in endaiId and rebinds the toolbar from the SQLite tables. The font size lives in row
 * 3 of sys_settei; setFontSize writes it back and pushes it to the adapter.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

@SuppressWarnings("deprecation")
public class EndaiActivity extends Activity {

	private ViewPager viewPager_;
	private ImageView mapBtn_, smallBtn_, largeBtn_, memoButton_;
	/**
	 * Endai ids in page order: pager position i shows items_.get(i), so the code maps the current
	 * position back to an id through this list.
	 */
	private List<Integer> items_ = new ArrayList<Integer> ();
	private ImageView toggleButton;
	/**
	 * Image resources for the review button in its normal and pressed state, filled in by
	 * setReviewButtonImage; they stay 0 until the first editAnyButtons call.
	 */
	private int reviewBtnResource_ = 0;
	private int reviewBtnTapResource_ = 0;
	/**
	 * Id of the endai on the current page; the toolbar listeners read this field when they fire
	 * instead of capturing a value, so after a page change they act on the new page.
	 */
	private int endaiId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.gcForLowSpec();
		setContentView(R.layout.shoroku);

		mapBtn_ = (ImageView)findViewById(R.id.map);

		smallBtn_ = (ImageView)findViewById(R.id.small);
		largeBtn_ = (ImageView)findViewById(R.id.large);

		//リソース呼び出し用コンテキスト
		MyResources.setActivity(this);

		String text = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			text = extras.getString("text");
				// The "text" extra must be a decimal endai id; Integer.parseInt throws
				// NumberFormatException for anything else, including a missing extra.
				endaiId = Integer.parseInt(text);

			if (extras.getString("items") != null) {
				// Accepts the List.toString form: "[3, 5, 7]" loses its brackets and spaces to
				// become "3,5,7", which splits into the ids 3, 5 and 7.
				String itemsStr = extras.getString("items").replace("[", "").replace("]", "").replaceAll(" ", "");
				String[] itemsStrSplited = itemsStr.split(",");
				for (int i = 0; i < itemsStrSplited.length; i++) {
					items_.add(Integer.parseInt(itemsStrSplited[i]));
				}
			}
		}

		// With no "items" extra the pages fall back to every endai in the session of the selected
		// one, ordered by id.
		if (items_.size() == 0) {
			items_ = getIdList(text);
		}

		viewPager_ = (ViewPager) findViewById(R.id.shorokuPager);

		// A 20 sp gap between neighbouring pages, converted to pixels for the current display.
		viewPager_.setPageMargin((int)Common.spToPixel(20, this));

		final PagerAdapter pagerAdapter = new EndaiPagerAdapter(this, items_);

		viewPager_.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			// Keeps web views only next to the selected page: selecting position 5 scrolls page 5
			// to the top, removes the views at 3 and 7 and creates those at 4 and 6.
			@Override
			public void onPageSelected(int position) {

				((EndaiPagerAdapter)viewPager_.getAdapter()).scrollToTop(position);

				((EndaiPagerAdapter)viewPager_.getAdapter()).removeWebView(position - 2);
				((EndaiPagerAdapter)viewPager_.getAdapter()).removeWebView(position + 2);

				((EndaiPagerAdapter)viewPager_.getAdapter()).createWebView(position - 1);
				((EndaiPagerAdapter)viewPager_.getAdapter()).createWebView(position + 1);

				// Rebinds every toolbar button to the id of the page now in view.
				editAnyButtons(items_.get(viewPager_.getCurrentItem()));
			}

		});

		viewPager_.setAdapter(pagerAdapter);
		// Opens at the index of the chosen id, for example items [3, 5, 7] with text "7" gives
		// position 2; this follows setAdapter because the pager has no pages before it.
		viewPager_.setCurrentItem(getCurrentPosition(text, items_));

		//文字サイズ調整
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		// Row 3 of sys_settei holds the stored font size; the same query is repeated in
		// setFontSize.
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[] {});
		cursor.moveToFirst();
		Integer fontSize = cursor.getInt(0);
		cursor.close();

		// The smaller button is enabled only above 12 and the larger only below 16, and each press
		// moves the size by 2: at 14 both are enabled, and pressing larger writes 16 and greys the
		// larger button.
		if (fontSize > 12) {
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(R.drawable.btn_fontmin);
			smallBtn_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
							break;
						default:
							smallBtn_.setImageResource(R.drawable.btn_fontmin);
					}
					// Returning false leaves the touch unconsumed so the click listener still
					// receives the tap; this only swaps the pressed image.
					return false;
				}
			});
			smallBtn_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setFontSize(-2);
				}
			});
		} else {
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(R.drawable.btn_fontmin_gray);
		}
		if (fontSize < 16) {
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(R.drawable.btn_fontmax);
			largeBtn_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
							break;
						default:
							largeBtn_.setImageResource(R.drawable.btn_fontmax);
					}
					return false;
				}
			});
			largeBtn_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setFontSize(2);
				}
			});
		} else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
		}
		mDB.close();

		final ImageView homeBtn = (ImageView)findViewById(R.id.home);
		homeBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						homeBtn.setImageResource(R.drawable.btn_home_tap);
						break;
					default:
						homeBtn.setImageResource(R.drawable.btn_home);
				}
				return false;
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EndaiActivity.this, MainActivity.class);
				// With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
				// this one included, are finished instead of a new copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}

		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// A delta of 0 rewrites the stored size unchanged, so the buttons, MyFontSize.fontSize_
		// and the pages pick up whatever size the table holds when the screen returns.
		setFontSize(0);
		editAnyButtons(items_.get(viewPager_.getCurrentItem()));
	}

	/**
	 * 選択した講演のIDリスト内の位置を返す（見つからなければ0）
	 */
	private int getCurrentPosition(String text, List<Integer> items) {
		for (int i = 0; i < items.size(); i++) {
			// The Integer element is unboxed against the int, so this compares values, and the
			// first match wins.
			if (items.get(i) == Integer.parseInt(text)) {
				return i;
			}
		}
		// Also the result when the id is not in the list, so the pager then opens on the first
		// page.
		return 0;
	}

	/**
	 * 文字サイズの更新
	 * @param point 現在の文字サイズに加算する値
	 */
	private void setFontSize(int point) {

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[] {});
		cursor.moveToFirst();
		Integer fontSize = cursor.getInt(0);
		cursor.close();
		// No clamping happens here; the size stays in range only because the buttons are disabled
		// at the limits.
		Integer newFontSize = fontSize + point;

		//修正
		ContentValues values = new ContentValues();
		values.put("font_size", newFontSize);
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);

		// Same limits as in onCreate; each call replaces the listeners and images so the buttons
		// follow the new size.
		if (newFontSize > 12) {
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(R.drawable.btn_fontmin);
			smallBtn_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
							break;
						default:
							smallBtn_.setImageResource(R.drawable.btn_fontmin);
					}
					return false;
				}
			});
			smallBtn_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Shows the pressed image first; the nested setFontSize call then resets it to
					// the normal or grey image for the new size.
					smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
					setFontSize(-2);
				}
			});
		} else {
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(R.drawable.btn_fontmin_gray);
		}
		if (newFontSize < 16) {
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(R.drawable.btn_fontmax);
			largeBtn_.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
							break;
						default:
							largeBtn_.setImageResource(R.drawable.btn_fontmax);
					}
					return false;
				}
			});
			largeBtn_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
					setFontSize(2);
				}
			});
		} else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
		}
		mDB.close();

		// The shared size is set before modifyFontSize so the adapter renders its pages with the
		// new value.
		MyFontSize.fontSize_ = newFontSize;
		((EndaiPagerAdapter)(viewPager_.getAdapter())).modifyFontSize();
	}


	/**
	 * Rebinds review, map, memo and bookmark buttons to the endai prTrnEndai, opening one read
	 * connection for the initial state and closing it once the bookmark state is read.
	 */
	protected void editAnyButtons(int prTrnEndai) {

		this.endaiId = prTrnEndai;
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		// The value 2 is used for both evaluation and memo rows of an endai. onActivityResult
		// repeats the value, so the two must change together.
		final int type = DataRetrieveUtil.TYPE_ENDAI;

		//レビューボタン
		setReviewButtonImage(mDB, Integer.toString(endaiId), Integer.toString(type));
		// The image fields read here are only valid after the setReviewButtonImage call just
		// above.
		ImageView evaluateBtn = (ImageView) findViewById(R.id.evaluate);
		evaluateBtn.setImageResource(reviewBtnResource_);
		evaluateBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView) v).setImageResource(reviewBtnTapResource_);
						break;
					default:
						((ImageView) v).setImageResource(reviewBtnResource_);
				}
				return false;
			}
		});
		evaluateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EndaiActivity.this, EvaluateActivity.class);
				intent.putExtra("id", Integer.toString(endaiId));
				intent.putExtra("type", Integer.toString(type));
				startActivity(intent);
			}
		});

		//会場地図ボタン
		Cursor cursor = null;
		String sql = "";
		String mapNumber;
		final String fMapNo;
		String endaiName;
		//会場(kaijo)の地図画像表示
		sql = "SELECT mst_kaijo.pk_mst_kaijo, endai_name FROM trn_endai INNER JOIN trn_session ON trn_endai.fk_trn_session = trn_session.pk_trn_session INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo WHERE pk_trn_endai=?";
		// Follows endai to session to kaijo; column 0 is the kaijo key read as a string for the
		// map button, column 1 the endai title used as the memo title.
		try {
			cursor = mDB.rawQuery(sql, new String[]{Integer.toString(endaiId)});
		cursor.moveToFirst();
		mapNumber = cursor.getString(0);
			endaiName = cursor.getString(1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The map button is enabled only when Common.isExistKaijo returns true for this kaijo id.
		if (Common.isExistKaijo(mDB, Integer.parseInt(mapNumber))) {
			mapBtn_.setEnabled(true);
			mapBtn_.setImageResource(R.drawable.btn_shoroku_map);
		} else {
			mapBtn_.setEnabled(false);
			mapBtn_.setImageResource(R.drawable.btn_shoroku_map_gray);
		}
		mapBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mapBtn_.setImageResource(R.drawable.btn_shoroku_map_tap);
						break;
					default:
						mapBtn_.setImageResource(R.drawable.btn_shoroku_map);
				}
				return false;
			}
		});
		// A final copy is needed because the anonymous click listener can only capture final
		// locals.
		fMapNo = mapNumber;
		mapBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(EndaiActivity.this, PinDropMapActivity.class);
				//会場idを渡す
				intent.putExtra("no", Integer.valueOf(fMapNo));
				startActivity(intent);
			}
		});

		//メモボタン表示
		memoButton_ = (ImageView)findViewById(R.id.memo);
		// A count above zero means a memo row exists for this endai and type, which selects the
		// "on" image.
		sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? and type = ?";
		cursor = mDB.rawQuery(sql, new String[]{Integer.toString(endaiId), Integer.toString(type)});
		cursor.moveToFirst();
		int memoCount = cursor.getInt(0);
		cursor.close();
		if (memoCount > 0) {
			memoButton_.setImageResource(R.drawable.btn_memo_on);
		} else {
			memoButton_.setImageResource(R.drawable.btn_memo_off);
		}
		memoButton_.setClickable(true);
		// The id, type and title travel on the view as tags, and the click handler reads them back
		// from the view it receives.
		memoButton_.setTag(R.string.tag1, Integer.toString(endaiId));
		memoButton_.setTag(R.string.tag2, Integer.toString(type));
		memoButton_.setTag(R.string.tag3, endaiName);
		memoButton_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The count is queried again on every touch because a memo may have been saved in
				// MemoActivity since the button was bound; the finally block closes cursor and
				// connection even if the query fails.
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();
				String sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
				Cursor cursor = null;
				int memoCount = -1;
				try {
					cursor = mDB.rawQuery(sql, new String[] {Integer.toString(endaiId), Integer.toString(type)});
					cursor.moveToFirst();
					memoCount = cursor.getInt(0);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (mDB != null) {
						mDB.close();
					}
				}

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (memoCount > 0) {
							memoButton_.setImageResource(R.drawable.btn_memo_on_tap);
						} else {
							memoButton_.setImageResource(R.drawable.btn_memo_off_tap);
						}
						break;
					default:
						if (memoCount > 0) {
							memoButton_.setImageResource(R.drawable.btn_memo_on);
						} else {
							memoButton_.setImageResource(R.drawable.btn_memo_off);
						}
				}
				return false;
			}
		});
		memoButton_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();
				String sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";

				Cursor cursor = null;
				int memoCount = -1;
				try {
					cursor = mDB.rawQuery(sql, new String[] {Integer.toString(endaiId), Integer.toString(type)});
					cursor.moveToFirst();
					memoCount = cursor.getInt(0);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (mDB != null) {
						mDB.close();
					}
				}
				// Both branches start MemoActivity with the same extras and request code 0; they
				// differ only in the pressed image shown.
				if (memoCount > 0) {
					memoButton_.setImageResource(R.drawable.btn_memo_on_tap);
					Intent intent = new Intent(EndaiActivity.this, MemoActivity.class);
					intent.putExtra("memoId", (String) v.getTag(R.string.tag1));
					intent.putExtra("type", (String) v.getTag(R.string.tag2));
					intent.putExtra("title", (String) v.getTag(R.string.tag3));
					startActivityForResult(intent, 0);
				} else {
					memoButton_.setImageResource(R.drawable.btn_memo_off_tap);
					Intent intent = new Intent(EndaiActivity.this, MemoActivity.class);
					intent.putExtra("memoId", (String) v.getTag(R.string.tag1));
					intent.putExtra("type", (String) v.getTag(R.string.tag2));
					intent.putExtra("title", (String) v.getTag(R.string.tag3));
					startActivityForResult(intent, 0);
				}
			}
		});

		//ブックマーク切替
		toggleButton = (ImageView)findViewById(R.id.bookmark);
		if (Bookmark.isEndaiBookmarked(endaiId, mDB)) {
			toggleButton.setImageResource(R.drawable.btn_bookmark_on);
		} else {
			toggleButton.setImageResource(R.drawable.btn_bookmark_off);
		}
		// The shared connection ends here; the bookmark listeners open their own writable
		// connection on each event and close it before returning.
		mDB.close();
		toggleButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getWritableDatabase();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (Bookmark.isEndaiBookmarked(endaiId, mDB)) {
							toggleButton.setImageResource(R.drawable.btn_bookmark_on_tap);
						} else {
							toggleButton.setImageResource(R.drawable.btn_bookmark_off_tap);
						}
						break;
					default:
						if (Bookmark.isEndaiBookmarked(endaiId, mDB)) {
							toggleButton.setImageResource(R.drawable.btn_bookmark_on);
						} else {
							toggleButton.setImageResource(R.drawable.btn_bookmark_off);
						}
				}
				mDB.close();
				return false;
			}
		});
		toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getWritableDatabase();
				if (Bookmark.isEndaiBookmarked(endaiId, mDB)) {
					//ブックマークON→OFF
					toggleButton.setImageResource(R.drawable.btn_bookmark_on);
					// The image switches to "off" and the bookmark refresh is flagged only when
					// resetBookmark returns true; otherwise the "on" image stays.
					if (Bookmark.resetBookmark(endaiId, mDB, EndaiActivity.this)) {
						Common.setRefreshForBookmark(EndaiActivity.this);
						toggleButton.setImageResource(R.drawable.btn_bookmark_off);
					}
				} else {
					//ブックマークOFF→ON
					toggleButton.setImageResource(R.drawable.btn_bookmark_off);
					// A failed setBookmark leaves the "off" image and shows the canNotBookmark
					// dialog.
					if (Bookmark.setBookmark(endaiId, mDB, EndaiActivity.this)) {
						Common.setRefreshForBookmark(EndaiActivity.this);
						toggleButton.setImageResource(R.drawable.btn_bookmark_on);
					} else {
						Common.showDialog(EndaiActivity.this, getString(R.string.canNotBookmark),
								getString(R.string.canNotBookmarkDetail));
					}
				}
				mDB.close();
			}
		});
	}

	/**
	 * レビューボタンのリソースIDを設定する
	 * @param db
	 * @param id
	 * @param type
	 */
	private void setReviewButtonImage(SQLiteDatabase db, String id, String type) {
		Cursor cursor = null;
		try {
			// Only rows with status=1 count, and any such row selects the review_on images.
			cursor = db.rawQuery("SELECT COUNT(*) FROM trn_evaluation WHERE pk_trn_evaluation=? AND type=? AND status=1",
					new String[]{id, type});
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				reviewBtnResource_ = R.drawable.review_on;
				reviewBtnTapResource_ = R.drawable.review_on_tap;
			} else {
				reviewBtnResource_ = R.drawable.review;
				reviewBtnTapResource_ = R.drawable.review_tap;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the ids of all endai sharing a session with pkTrnEndai, in ascending order; the list
	 * is empty when the id matches no row.
	 */
	private List<Integer> getIdList(String pkTrnEndai) {

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		List<Integer> idList = new ArrayList<Integer>();
		Cursor cursor = null;

		try {
			// The subquery finds the session of the given endai, and the outer query lists every
			// endai in it, the given one included.
			cursor = mDB.rawQuery("SELECT pk_trn_endai FROM trn_endai WHERE fk_trn_session IN (SELECT fk_trn_session FROM trn_endai WHERE pk_trn_endai = ?) ORDER BY pk_trn_endai", new String[]{pkTrnEndai});

			while (cursor.moveToNext()) {
				idList.add(cursor.getInt(0));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		mDB.close();
		return idList;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0, used for MemoActivity, is handled; it re-counts memos for the
		// current endaiId so the memo image shows whether one now exists.
		if (requestCode == 0) {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			ImageView memoButton = (ImageView)findViewById(R.id.memo);
			String sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
			Cursor cursor = mDB.rawQuery(sql, new String[] {Integer.toString(endaiId), Integer.toString(MemoActivity.ENDAI)});
			cursor.moveToFirst();
			int memoCount = cursor.getInt(0);
			cursor.close();
			if (memoCount > 0) {
				memoButton.setImageResource(R.drawable.btn_memo_on);
			} else {
				memoButton.setImageResource(R.drawable.btn_memo_off);
			}
			mDB.close();
		}
	}

}
