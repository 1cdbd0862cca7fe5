/*
 * Shows one exhibitor's detail page by filling an HTML template from the SQLite database and
 * loading it into a WebView, with buttons for paging through exhibitors, bookmarking, memos and
 * font size. onCreate reads the stored font size and the full exhibitor id list once. onResume
 * then calls showContent, which reloads the row for id_ and rebuilds the page and every button
 * handler; the previous and next buttons change id_ and call showContent again. Links in the page
 * call back into JavaScriptInterface, registered as Android, to open session, map and category
 * screens. setFontSize writes the new size to the database and to MyFontSize.fontSize_, which
 * showContent uses for the template.
 */
package jp.ralvinor.myschedule.woc2014;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TenjiActivity extends Activity {

	/**
	 * Replaced by a new instance on each showContent call after the first, so code that touches
	 * the page must use the current field value.
	 */
	private WebView webView_;
	private ImageView prePageButton_;
	private ImageView nextPageButton_;
	private ImageView bookmarkButton_;
	private ImageView memoButton_;
	private ImageView smallButton_;
	private ImageView largeButton_;
	/**
	 * Every exhibitor pk in UPPER(furigana) order; the position of id_ in this list decides which
	 * neighbours the previous and next buttons jump to.
	 */
	private ArrayList<Integer> exhibitors_;
	/**
	 * Exhibitor currently shown; set from the intent extra, then changed by the previous and next
	 * buttons just before showContent rebuilds the page.
	 */
	private int id_;
	/**
	 * Read from the showLink extra; 0 sets {MAP_LINK} to 0, any other value sets it to 1 and
	 * points the map link at showMap.
	 */
	private Integer showLink_ = null;
	/**
	 * Stays 0 until the first showContent call, which uses the WebView made in onCreate; after
	 * that it is 1 and each call swaps in a fresh WebView.
	 */
	private int status_ = 0;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tenji);

		// Created here but only added to the layout at the end of showContent.
		webView_ = new WebView(this);

		prePageButton_ = (ImageView)findViewById(R.id.prepage);
		nextPageButton_ = (ImageView)findViewById(R.id.nextpage);
		bookmarkButton_ = (ImageView)findViewById(R.id.bookmark);
		memoButton_ = (ImageView)findViewById(R.id.memo);
		smallButton_ = (ImageView)findViewById(R.id.small);
		largeButton_ = (ImageView)findViewById(R.id.large);

		final ImageView homeBtn = (ImageView)findViewById(R.id.home);

		// Shows the tapped image on press and restores it on any other action; returning false
		// lets the click listener below still run.
		homeBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					homeBtn.setImageResource(R.drawable.btn_home_tap);
					break;
				default:
					homeBtn.setImageResource(R.drawable.btn_home);
				}
				return false;
			}
		});

		homeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TenjiActivity.this, MainActivity.class);
				// CLEAR_TOP finishes the activities stacked above an existing MainActivity instead
				// of adding another copy on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}
		});

		Bundle extras = this.getIntent().getExtras();

		// Without extras id_ stays 0 and showLink_ stays null; getInt also returns 0 for a key
		// that is missing from extras that do exist.
		if( extras != null ) {
			//Extract Date Of Parent
			id_ = extras.getInt("id");
			showLink_ = extras.getInt("showLink");
		}

		// Db接続
		MySQLiteOpenHelper helper =
				new MySQLiteOpenHelper(getApplicationContext());
		// One readable connection serves both queries below and is closed at the end of onCreate.
		SQLiteDatabase mDB = helper.getReadableDatabase();

		// 文字サイズ制御
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		// Reads settings row 3; moveToFirst is not checked, so that row must exist.
		Cursor cursor = mDB.rawQuery(sql, new String[0]);
		cursor.moveToFirst();
		final Integer fontSize = cursor.getInt(0);
		cursor.close();
		// プロセスの再開でこの画面から始まった場合は MyFontSize が未読込（0）
		if (MyFontSize.fontSize_ == 0) MyFontSize.fontSize_ = fontSize;
		// The bounds match setFontSize, which moves in steps of 2: a stored 14 enables both
		// buttons, 12 enables only the larger one, 16 only the smaller one.
		if (fontSize > 12) {
			smallButton_.setEnabled(true);
			smallButton_.setImageResource(R.drawable.btn_fontmin);
			smallButton_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						smallButton_.setImageResource(R.drawable.btn_fontmin_tap);
						break;
					default:
						smallButton_.setImageResource(R.drawable.btn_fontmin);
					}
					return false;
				}
			});
			smallButton_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setFontSize(-2);
				}
			});
		} else {
			smallButton_.setEnabled(false);
			smallButton_.setImageResource(R.drawable.btn_fontmin_gray);
		}
		if (fontSize < 16) {
			largeButton_.setEnabled(true);
			largeButton_.setImageResource(R.drawable.btn_fontmax);
			largeButton_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						largeButton_.setImageResource(R.drawable.btn_fontmax_tap);
						break;
					default:
						largeButton_.setImageResource(R.drawable.btn_fontmax);
					}
					return false;
				}
			});
			largeButton_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setFontSize(2);
				}
			});
		} else {
			largeButton_.setEnabled(false);
			largeButton_.setImageResource(R.drawable.btn_fontmax_gray);
		}

		// Loaded once per activity instance, so paging in showContent works from this snapshot
		// even as id_ changes.
		exhibitors_ = new ArrayList<Integer>();
		sql = "SELECT pk_trn_exhibitor FROM trn_exhibitor ORDER BY UPPER(furigana)";
		cursor = mDB.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			exhibitors_.add(cursor.getInt(0));
		}
		cursor.close();

		mDB.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up memo and bookmark changes made on screens opened
		// from here.
		showContent();
	}

	private void showContent() {
		// Db接続
		MySQLiteOpenHelper helper =
				new MySQLiteOpenHelper(getApplicationContext());
		final SQLiteDatabase mDB = helper.getReadableDatabase();

		Cursor cursorForExhibitor = null;
		String companyName, logoUrl, webUrl, boothNo, contents;
		String contactAddress, contactTel, contactFax, contactName, contactEmail;
		String sessionNo, area;

		// moveToFirst is not checked, so id_ must name an existing trn_exhibitor row.
		try{
			cursorForExhibitor = mDB.rawQuery(
					"SELECT company, logo_url, web_site, booth, contents, contact_address, contact_tel, contact_fax, contact_name, contact_email, session_no, area " +
					"FROM trn_exhibitor " +
					"WHERE pk_trn_exhibitor = ?",
					new String[] {Integer.toString(id_)});
			cursorForExhibitor.moveToFirst();
			companyName = cursorForExhibitor.getString(0);
			logoUrl = cursorForExhibitor.getString(1);
			webUrl = cursorForExhibitor.getString(2);
			boothNo = cursorForExhibitor.getString(3);
			contents = cursorForExhibitor.getString(4);
			contactAddress = cursorForExhibitor.getString(5);
			contactTel = cursorForExhibitor.getString(6);
			contactFax = cursorForExhibitor.getString(7);
			contactName = cursorForExhibitor.getString(8);
			contactEmail = cursorForExhibitor.getString(9);
			sessionNo = cursorForExhibitor.getString(10);
			area = cursorForExhibitor.getString(11);
		}finally{
			if(cursorForExhibitor != null){ cursorForExhibitor.close(); }
		}

		List<Category> categoryList = new ArrayList<Category>();

		Cursor cursorForCategory = null;
		try{
			cursorForCategory = mDB.rawQuery(
					"SELECT fk_mst_exhibitor_category, category_name " +
					"FROM trn_exhibitor_category " +
					"INNER JOIN mst_exhibitor_category ON mst_exhibitor_category.pk_mst_exhibitor_category = trn_exhibitor_category.fk_mst_exhibitor_category " +
					"WHERE fk_trn_exhibitor = ? ORDER BY trn_exhibitor_category.display_order",
					new String[] {Integer.toString(id_)});

			while (cursorForCategory.moveToNext()){
				categoryList.add(
						new Category(cursorForCategory.getInt(0), cursorForCategory.getString(1))
				);
			}
		}finally{
			if(cursorForCategory != null){ cursorForCategory.close(); }
		}

		String sessionNos[] = null;
		// session_no holds comma-separated values, and null or empty gives no sessions. Parts are
		// not trimmed: "S1,S3" yields S1 and S3, while "S1, S3" keeps the leading space in the
		// second part.
		if( sessionNo != null && !"".equals(sessionNo) ){
			sessionNos = sessionNo.split(",");
		}else{
			sessionNos = new String[0];
		}

		// 前後ボタン制御
		if (exhibitors_.size() > 1) {
			boolean hasPrev = false;
			boolean hasNext = false;
			int idIndex = exhibitors_.indexOf(id_);
			if (idIndex == 0) {
				hasNext = true;
			} else if (idIndex < exhibitors_.size() - 1) {
				hasPrev = true;
				hasNext = true;
			} else {
				hasPrev = true;
			}

			if (hasPrev) {
				prePageButton_.setEnabled(true);
				prePageButton_.setImageResource(R.drawable.btn_prev);
				prePageButton_.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							prePageButton_.setImageResource(R.drawable.btn_prev_tap);
							break;
						default:
							prePageButton_.setImageResource(R.drawable.btn_prev);
						}
						return false;
					}
				});
				// The neighbour's id is stored on the view, so the click handler reads it at click
				// time instead of capturing idIndex.
				prePageButton_.setTag(R.string.tag1, exhibitors_.get(idIndex - 1));
				prePageButton_.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// id_ changes before the rebuild, so everything showContent sets up,
						// including the bookmark and memo handlers, follows the new exhibitor.
						id_ = (Integer)v.getTag(R.string.tag1);
						showContent();
					}
				});
			} else {
				prePageButton_.setEnabled(false);
				prePageButton_.setImageResource(R.drawable.btn_prev_gray);
			}
			if (hasNext) {
				nextPageButton_.setEnabled(true);
				nextPageButton_.setImageResource(R.drawable.btn_next);
				nextPageButton_.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							nextPageButton_.setImageResource(R.drawable.btn_next_tap);
							break;
						default:
							nextPageButton_.setImageResource(R.drawable.btn_next);
						}
						return false;
					}
				});
				nextPageButton_.setTag(R.string.tag1, exhibitors_.get(idIndex + 1));
				nextPageButton_.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						id_ = (Integer)v.getTag(R.string.tag1);
						showContent();
					}
				});
			} else {
				nextPageButton_.setEnabled(false);
				nextPageButton_.setImageResource(R.drawable.btn_next_gray);
			}
		}

		// お気に入り制御
		if (BookmarkOther.isBookmarked(1, id_, mDB)) {
			bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on);
		} else {
			bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
		}
		// Opens its own writable connection per touch event and closes it before returning; the
		// image follows whether the current id_ is bookmarked at that moment.
		bookmarkButton_.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				MySQLiteOpenHelper helper =
						new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getWritableDatabase();
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (BookmarkOther.isBookmarked(1, id_, mDB)) {
						bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on_tap);
					} else {
						bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off_tap);
					}
					break;
				default:
					if (BookmarkOther.isBookmarked(1, id_, mDB)) {
						bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on);
					} else {
						bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
					}
				}
				mDB.close();
				return false;
			}
		});

		StringBuffer areaBooth = new StringBuffer();

		// Values that are empty once ASCII and full-width spaces are removed get skipped. Area "A"
		// with booth "12" gives "A 12"; a blank area with booth "12" gives " 12".
		if(area != null && !area.replaceAll(" ", "").replaceAll("　", "").equals("")){
			areaBooth.append(area);
		}
		if(boothNo != null && !boothNo.replaceAll(" ", "").replaceAll("　", "").equals("")){
			areaBooth.append(" ").append(boothNo);
		}

		// Final copies let the dialog listener below capture the name and location for toSchedule.
		final String fCompanyName = companyName;
		final String fLocation = areaBooth.toString();

		bookmarkButton_.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final MySQLiteOpenHelper helper =
						new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getWritableDatabase();
				// An existing bookmark goes through confirmBookmark; otherwise a three-item list
				// offers a schedule entry, a bookmark alone, or cancel.
				if (BookmarkOther.isBookmarked(1, id_, mDB)) {
					confirmBookmark();
				} else {
					String[] strItems = {
							getString(R.string.entrySchedule),
							getString(R.string.onlyBookmark),
							getString(R.string.cancel),
							};
					new AlertDialog.Builder(TenjiActivity.this)
						.setItems(strItems, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Each dialog callback opens its own connection, because the click
								// handler's connection is closed once show() returns.
								SQLiteDatabase mDB = helper.getWritableDatabase();
								switch(which) {
								case 0:
									StdCalendar stdCal = new StdCalendar(TenjiActivity.this);
									// Without a selected calendar, a notice is shown, the image is
									// reset to off and the callback returns early after closing
									// its connection.
									if (!stdCal.calendarSelected(mDB)) {
										Common.showDialog(
												TenjiActivity.this,
												getString(R.string.confirmSettingSchedule),
												getString(R.string.recommendSettingSchedule));

										mDB.close();

										bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
										return;
									}
									toSchedule(fCompanyName, fLocation);
									break;
								case 1:
									// Bookmark only: calls updateBookmark for type 1 and this id_,
									// sets the bookmark refresh flag and shows the on image.
									BookmarkOther.updateBookmark(1, id_, mDB);
									Common.setRefreshForBookmark(TenjiActivity.this);
									bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on);
									break;
								default:
									if (BookmarkOther.isBookmarked(1, id_, mDB)) {
										bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on);
									} else {
										bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
									}
								}
								mDB.close();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Back or an outside tap restores the image to match the stored
							// bookmark state.
							public void onCancel(DialogInterface dialog) {
								SQLiteDatabase mDB = helper.getWritableDatabase();
								if (BookmarkOther.isBookmarked(1, id_, mDB)) {
									bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on);
								} else {
									bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
								}
								mDB.close();
							}
						})
						.show();
				}
				mDB.close();
			}
		});

		// メモボタン制御
		memoButton_ = (ImageView)findViewById(R.id.memo);
		// pk_trn_memo is compared with the exhibitor id together with the EXHIBITOR type, so count
		// tells whether this exhibitor has a memo.
		Cursor cursor = mDB.rawQuery(
				"SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? and type = ?",
				new String[] {Integer.toString(id_), Integer.toString(MemoActivity.EXHIBITOR)});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		if (count > 0) {
			memoButton_.setImageResource(R.drawable.btn_memo_on);
		} else {
			memoButton_.setImageResource(R.drawable.btn_memo_off);
		}

		memoButton_.setClickable(true);
		// Tags hold strings because the click handler passes them on as String extras to
		// MemoActivity.
		memoButton_.setTag(R.string.tag1, Integer.toString(id_));
		memoButton_.setTag(R.string.tag2, Integer.toString(MemoActivity.EXHIBITOR));
		memoButton_.setTag(R.string.tag3, companyName);
		// Queries the memo count again on each touch, so the on/off image reflects memos saved
		// after the page was built.
		memoButton_.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// メモの有無によって背景を変更
				MySQLiteOpenHelper helper =
						new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();
                String sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
                Cursor cursor = null;
                int count;
                try {
                	cursor = mDB.rawQuery(sql, new String[] {Integer.toString(id_), Integer.toString(MemoActivity.EXHIBITOR)});
                	cursor.moveToFirst();
                	count = cursor.getInt(0);
                } finally {
                	if (cursor != null) {
                		cursor.close();
                	}
                	if (mDB != null) {
                		mDB.close();
                	}
                }

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (count > 0) {
						memoButton_.setImageResource(R.drawable.btn_memo_on_tap);
					} else {
						memoButton_.setImageResource(R.drawable.btn_memo_off_tap);
					}
					break;
				default:
					if (count > 0) {
						memoButton_.setImageResource(R.drawable.btn_memo_on);
					} else {
						memoButton_.setImageResource(R.drawable.btn_memo_off);
					}
				}
				return false;
			}
		});

		memoButton_.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// メモの有無によって背景を変更
				MySQLiteOpenHelper helper =
						new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();
                String sql = "SELECT count(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
                Cursor cursor = null;
                int count;
                try {
                	cursor = mDB.rawQuery(sql, new String[] {Integer.toString(id_), Integer.toString(MemoActivity.EXHIBITOR)});
                	cursor.moveToFirst();
                	count = cursor.getInt(0);
                } finally {
                	if (cursor != null) {
                		cursor.close();
                	}
                	if (mDB != null) {
                		mDB.close();
                	}
                }
				// Both branches open MemoActivity with the same extras; only the pressed image
				// differs.
				if (count > 0) {
					memoButton_.setImageResource(R.drawable.btn_memo_on_tap);
					Intent intent = new Intent(TenjiActivity.this, MemoActivity.class);
					intent.putExtra("memoId", (String)v.getTag(R.string.tag1));
					intent.putExtra("type", (String)v.getTag(R.string.tag2));
					intent.putExtra("title", (String)v.getTag(R.string.tag3));
					startActivityForResult(intent, 0);
				} else {
					memoButton_.setImageResource(R.drawable.btn_memo_off_tap);
					Intent intent = new Intent(TenjiActivity.this, MemoActivity.class);
					intent.putExtra("memoId", (String)v.getTag(R.string.tag1));
					intent.putExtra("type", (String)v.getTag(R.string.tag2));
					intent.putExtra("title", (String)v.getTag(R.string.tag3));
					startActivityForResult(intent, 0);
				}
			}
		});

		// コンテンツ制御
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout02);

		// ローカルファイルからhtmlを取得
		StringBuffer sb = null;
		// Reads the template one char at a time using the platform default charset. If the file
		// cannot be opened, sb stays null and an empty page is loaded.
		try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(new FileInputStream(
							new File(MyResources.getHtmlPath(),
									"exhibitor.html"))));
			sb = new StringBuffer();
			while (true) {
				int c = br.read();
				if (c == -1) {
					break;
				}
				sb.append((char)c);
			}
			br.close();
		} catch (Exception e) {
			Log.w("MySchedule", e.getMessage());
		}

		String html = "";
		if (sb != null) {
			html = sb.toString();
			String fontSizeString = Integer.toString(MyFontSize.fontSize_);
			// Each replace swaps every occurrence of its placeholder; database values go through
			// htmlEncode first, so markup stored in them shows as text.
			html = html.replace("{FONTSIZE}", fontSizeString); // Font Size

			if(Common.isConnected(this)){
				html = html.replace("{INTERNET_CONNECT}", "1"); // インターネット接続されているか
			}else{
				html = html.replace("{INTERNET_CONNECT}", "0"); // インターネット接続されてないよ
			}

			// ロゴURL
			if(logoUrl == null || logoUrl.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{LOGOURL}", "");
			}else{
				// The logo value is appended to the tenjiLogoUrl string resource before encoding.
				html = html.replace("{LOGOURL}", TextUtils.htmlEncode(getString(R.string.tenjiLogoUrl) + logoUrl));
			}

			// 会社名
			if(companyName != null){
				html = html.replace("{COMPANYNAME}", TextUtils.htmlEncode(companyName));
			}else{
				html = html.replace("{COMPANYNAME}", "");
			}

			// 会社URL
			if(webUrl == null || webUrl.replaceAll(" ", "").replaceAll("　", "").equals("")){
				// The escaped regex removes the same literal {WEBSITE} text that replace would.
				html = html.replaceAll("\\{WEBSITE\\}", "");
			}else{
				html = html.replace("{WEBSITE}", TextUtils.htmlEncode(webUrl));
			}

			// Area + 小間番号
			if(areaBooth == null || areaBooth.equals("")){
				html = html.replace("{BOOTHNO}", "");
			}else{
				// Fills {BOOTHNO} with the area and booth text built above.
				html = html.replace("{BOOTHNO}", TextUtils.htmlEncode(areaBooth.toString()));
			}

			// 主営業品目 (内容)
			if(contents == null || contents.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{CONTENT}", "");
			}else{
				html = html.replace("{CONTENT}", TextUtils.htmlEncode(contents));
			}

			// 住所
			if(contactAddress == null || contactAddress.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{ADDRESS}", "");
			}else{
				html = html.replace("{ADDRESS}", TextUtils.htmlEncode(contactAddress));
			}

			// 電話番号
			if(contactTel == null || contactTel.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{TEL}", "");
			}else{
				html = html.replace("{TEL}", TextUtils.htmlEncode(contactTel));
			}

			// FAX番号
			if(contactFax == null || contactFax.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{FAX}", "");
			}else{
				html = html.replace("{FAX}", TextUtils.htmlEncode(contactFax));
			}

			// 担当者
			if(contactName == null || contactName.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{REP}", "");
			}else{
				html = html.replace("{REP}", TextUtils.htmlEncode(contactName));
			}

			// 担当者メール
			if(contactEmail == null || contactEmail.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{MAIL}", "");
			}else{
				html = html.replace("{MAIL}", TextUtils.htmlEncode(contactEmail));
			}

			if( sessionNos.length > 0 ){

				for(int i = 1; i <= sessionNos.length; i++ ){
					String sessionName = getSessionName(sessionNos[i-1], mDB);

					if( sessionName == null || "".equals( sessionName ) ){
						// Link無いので表示しない
					}else{
						// The inserted text comes from a second getSessionName call on the same
						// value.
						html = html.replace("{SESSION" + i + "}", TextUtils.htmlEncode(getSessionName(sessionNos[i-1], mDB)));
						html = html.replace("href=\"session://" + i + "\""
								, "href=\"javascript:Android.showSessionBySessionNo('" + toJsStringInHref(sessionNos[i-1]) + "')\"");
					}
				}
			}

			// 初期化
			html = html.replaceAll("\\{SESSION.*\\}", "");


			// This unboxes showLink_, so it must have been set from the extras.
			if (showLink_ == 0) {
				html = html.replace("{MAP_LINK}", "0"); // Map Link
			} else {
				html = html.replace("{MAP_LINK}", "1"); // Map Link
				html = html.replace("href=\"map://1\""
						, "href=\"javascript:Android.showMap("+ id_ +")\"");
			}

			// Must run before the {CATEGORY.*} cleanup below, which would also match
			// {CATEGORY_LINK} and remove it.
			html = html.replaceAll("\\{CATEGORY_LINK\\}", "1"); // Category Link

			if( categoryList.size() > 0 ){
				for(int i = 1; i <= categoryList.size(); i++ ){
					html = html.replace("{CATEGORY" + i + "}", TextUtils.htmlEncode(categoryList.get(i-1).getName()));
					html = html.replace("href=\"category://" + i + "\""
							, "href=\"javascript:Android.showCategory("+ categoryList.get(i-1).getId() +")\"");
				}
			}

			// 初期化
			html = html.replaceAll("\\{CATEGORY.*\\}", "");
		}
		mDB.close();

		// The first call keeps the WebView from onCreate; later calls remove the old one and
		// create a new one, so the layout holds a single page view.
		if (status_ == 0) {
			status_++;
		} else {
			linearLayout.removeView(webView_);
			webView_ = new WebView(this);
		}
		webView_.setVerticalScrollbarOverlay(true);
		webView_.getSettings().setJavaScriptEnabled(true);
		// Registers JavaScriptInterface as window.Android, which the rewritten session, map and
		// category links call.
		webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		// The base URL is the image directory, so relative image paths in the template resolve
		// there; about:blank is the history URL.
		webView_.loadDataWithBaseURL("file://" + MyResources.getImgPath().getPath() + "/",
		                  html, "text/html", "UTF-8", "about:blank");

		linearLayout.addView(webView_);
	}

	/**
	 * Makes a value safe for a single-quoted JS string inside an href. Backslashes are escaped
	 * first so the added escapes are not doubled. % becomes %25 because javascript: URLs are
	 * percent-decoded before running. The result is HTML-encoded for the attribute, so O'Hara
	 * becomes O\'Hara and then O\&#39;Hara.
	 */
	private static String toJsStringInHref(String value) {
		String js = value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
		return TextUtils.htmlEncode(js);
	}

	/**
	 * Returns session_name of the first row with this session_no, or null when there is none.
	 */
	private String getSessionName(String sessionNo, SQLiteDatabase mDB) {
		Cursor cursor = null;
		try {
			cursor = mDB.rawQuery("SELECT session_name FROM trn_session WHERE session_no = ?"
					, new String[] {sessionNo});

			if (!cursor.moveToNext()) return null;

			return cursor.getString(0);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Handles a tap on an exhibitor that is already bookmarked. If trn_personal_schedule has a row
	 * for id_, a dialog offers opening that schedule, deleting schedule and bookmark, or cancel;
	 * otherwise updateBookmark is called at once, the refresh flag is set and the image turns off.
	 */
	private void confirmBookmark() {
		final MySQLiteOpenHelper helper =
				new MySQLiteOpenHelper(getApplicationContext());
		final SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.query(
					"trn_personal_schedule",
					new String[]{"fk_trn_exhibitor"},
					"fk_trn_exhibitor=?",
					new String[]{Integer.toString(id_)},
					null, null, null);

			// Only whether a row exists matters; its value is not read.
			if (cursor.moveToNext()) {
				String[] strItems = {
						getString(R.string.toSchedule),
						getString(R.string.deleteScheduleAndBookmark),
						getString(R.string.cancel),
						};
				new AlertDialog.Builder(this)
					.setItems(strItems, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase mDB = helper.getWritableDatabase();
							switch(which) {
							case 0:
								Intent intent = new Intent(TenjiActivity.this, InputEventActivity.class);
								// recordId comes from BookmarkOther's lookup of this exhibitor's
								// schedule row.
								intent.putExtra("recordId", BookmarkOther.getPkTrnPersonalScheduleOfSchedule(id_, mDB));
								startActivity(intent);
								break;
							case 1:
								// Uses the outer db connection, in this order: updateBookmark,
								// deletion of the calendar event whose id getEventId returns,
								// deletion of the schedule rows, then the refresh flag and the off
								// image.
								BookmarkOther.updateBookmark(1, id_, db);
								StdCalendar stdCal = new StdCalendar(TenjiActivity.this);
								stdCal.delete(BookmarkOther.getEventId(id_, db));
								db.delete(
										"trn_personal_schedule",
										"fk_trn_exhibitor=?",
										new String[]{Integer.toString(id_)});
								Common.setRefreshForBookmark(TenjiActivity.this);
								bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
								break;
							default:
								if (BookmarkOther.isBookmarked(1, id_, mDB)) {
									bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on);
								} else {
									bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
								}
							}
							mDB.close();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							SQLiteDatabase mDB = helper.getWritableDatabase();
							if (BookmarkOther.isBookmarked(1, id_, mDB)) {
								bookmarkButton_.setImageResource(R.drawable.btn_bookmark_on);
							} else {
								bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
							}
							mDB.close();
						}
					})
					.show();
			} else {
				// ブックマーク解除
				BookmarkOther.updateBookmark(1, id_, db);
				Common.setRefreshForBookmark(this);

				bookmarkButton_.setImageResource(R.drawable.btn_bookmark_off);
				// This connection is closed only on this branch; on the dialog branch, the case 1
				// handler uses db after this method has returned.
				db.close();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Opens InputEventActivity prefilled with the company name as title and the area and booth as
	 * location; pkTrnExhibitor links the entry to this exhibitor.
	 */
	private void toSchedule(String companyName, String areaAndBooth) {
		Intent intent = new Intent(this, InputEventActivity.class);
		intent.putExtra("nitteiId", 1);
		intent.putExtra("scheduleTitle", companyName);
		intent.putExtra("scheduleLocation", areaAndBooth);
		intent.putExtra("pkTrnExhibitor", id_);
		startActivity(intent);
	}

	/**
	 * Adds point (+2 or -2) to the stored font size, writes it back and re-checks both buttons
	 * against the same bounds as onCreate; for example 14 + 2 = 16 disables the larger button and
	 * enables the smaller one.
	 */
	private void setFontSize(int point) {
		// Db接続
		MySQLiteOpenHelper helper =
				new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		// 文字サイズ制御
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[0]);
		cursor.moveToFirst();
		Integer fontSize = cursor.getInt(0);
		cursor.close();
		final Integer newFontSize = fontSize + point;

		ContentValues values = new ContentValues();
		values.put("font_size", newFontSize);
		// Saved to the database so the next onCreate starts at this size.
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);

		if (newFontSize > 12) {
			smallButton_.setEnabled(true);
			smallButton_.setImageResource(R.drawable.btn_fontmin);
			smallButton_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						smallButton_.setImageResource(R.drawable.btn_fontmin_tap);
						break;
					default:
						smallButton_.setImageResource(R.drawable.btn_fontmin);
					}
					return false;
				}
			});
			smallButton_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					smallButton_.setImageResource(R.drawable.btn_fontmin_tap);
					setFontSize(-2);
				}
			});
		} else {
			// A disabled view receives neither touch nor click callbacks, so any listeners set
			// earlier stay inactive.
			smallButton_.setEnabled(false);
			smallButton_.setImageResource(R.drawable.btn_fontmin_gray);
		}
		if (newFontSize < 16) {
			largeButton_.setEnabled(true);
			largeButton_.setImageResource(R.drawable.btn_fontmax);
			largeButton_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						largeButton_.setImageResource(R.drawable.btn_fontmax_tap);
						break;
					default:
						largeButton_.setImageResource(R.drawable.btn_fontmax);
					}
					return false;
				}
			});
			largeButton_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					largeButton_.setImageResource(R.drawable.btn_fontmax_tap);
					setFontSize(2);
				}
			});
		} else {
			largeButton_.setEnabled(false);
			largeButton_.setImageResource(R.drawable.btn_fontmax_gray);
		}

		mDB.close();

		// Webview Font Size Change
		MyFontSize.fontSize_ = newFontSize;
		// Applies the size to the loaded page by script instead of reloading it; the next
		// showContent reads MyFontSize.fontSize_ for {FONTSIZE}.
		String jscript = String.format("javascript:document.body.style.fontSize=%s + 'px'", Integer.toString(MyFontSize.fontSize_));
		webView_.loadUrl(jscript);
	}

	/**
	 * Id and name of one category row, kept in display order.
	 */
	private class Category {
		int id = 0;
		String name = "";

		public Category(int id, String name) {
			this.id = id;
			this.name = name;
		}

		public int getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}
	}

	/**
	 * Page links call these methods through the Android name set in showContent.
	 */
	class JavaScriptInterface {
		Context context_;

		JavaScriptInterface(Context context) {
			context_ = context;
		}

		public void showSessionBySessionNo( String sessionNo ) {

			MySQLiteOpenHelper helper = new MySQLiteOpenHelper( getApplicationContext() );
			SQLiteDatabase mDB = helper.getReadableDatabase();

			String sql = "SELECT pk_trn_session FROM trn_session WHERE session_no = ?";
			// moveToFirst is not checked, so a pk_trn_session row must exist for the given
			// session_no.
			Cursor cursor = mDB.rawQuery(sql, new String[] {sessionNo});
			cursor.moveToFirst();
			String sessionId = cursor.getString(0);
			cursor.close();
			mDB.close();

			Intent intent = new Intent(TenjiActivity.this, SessionInfoActivity.class);
			// The session pk is passed as a string in the text extra.
			intent.putExtra("text", sessionId);
			startActivity(intent);
		}

		/**
		 * id is the exhibitor id that showContent writes into the map link.
		 */
		public void showMap(int id) {
			Intent intent = new Intent(TenjiActivity.this, TenjiHallActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}

		/**
		 * id is the category pk that showContent writes into each category link.
		 */
		public void showCategory(int id ) {
			Intent intent = new Intent(TenjiActivity.this, TenjiListActivity.class);
			intent.putExtra("category", id);
			startActivity(intent);
		}
	}
}
