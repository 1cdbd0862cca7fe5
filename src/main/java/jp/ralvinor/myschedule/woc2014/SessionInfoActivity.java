/*
 * Shows the detail page for one session in a WebView. It reads HTML templates from MyResources'
 * HTML directory and fills their placeholders from SQLite rows: the session itself, its endai rows
 * with their chosha and shozoku, and its sikai rows. The page is then loaded with a JavaScript
 * bridge registered under the name "Android". onCreate builds the page once from the "text" extra.
 * Each onResume refreshes the bookmark flags, the review, memo and bookmark buttons, and reapplies
 * the stored font size. bookmarks_ and items_ are shared by page building, getLatestBookmark and
 * the bridge. The editBookmark script is either run at once or queued in script_ until
 * CustomClient sees the page finish.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;
import jp.ralvinor.myschedule.woc2014.util.PasswordChecker;

public class SessionInfoActivity extends Activity {

	private WebView webView_;
	/**
	 * Set by the bridge's showEndai. The next onResume then re-reads bookmarks and runs
	 * editBookmark on the page that is already loaded, instead of queuing the script.
	 */
	private boolean isRefresh_ = false;
	/**
	 * Holds one flag per endai of the session, in pk_trn_endai order, so index n matches the n-th
	 * endai block in the page. It starts empty, so getBookmarkParam yields an empty argument list
	 * before any query has run.
	 */
	private boolean[] bookmarks_ = new boolean[0];
	/**
	 * Drawable ids chosen by setReviewButtonImage. They are read later by the evaluate button's
	 * touch listener, and stay 0 until the first onResume.
	 */
	private int reviewBtnResource_ = 0;
	private int reviewBtnTapResource_ = 0;
	/**
	 * Set to true when the start intent merely contains the "isFromBookmark" key, whatever its
	 * value. It fills {FROM_BOOKMARK} and decides whether showEndai passes items_.
	 */
	private boolean isFromBookmark_ = false;
	/**
	 * Holds the trn_bookmark.fk_trn_endai values of bookmarked endai rows. It is null until
	 * showSession or getLatestBookmark fills it.
	 */
	private List<Integer> items_ = null;
	/**
	 * A javascript: URL waiting for CustomClient to run once the page has finished loading. It is
	 * emptied after use so later loads do not repeat it.
	 */
	private String script_ = "";
	/**
	 * Parsed from the "text" extra and left at 0 when the intent has no extras. Every query in
	 * onResume, hasMemo and getLatestBookmark keys on it.
	 */
	private int sessionId_;
	private ImageView smallBtn_;
	private ImageView largeBtn_;
	private ImageView toggleButton_;
	private ImageView mapBtn_;
	/**
	 * Recomputed on every onResume. It decides whether the bookmark toggle is disabled and where
	 * showSessionByKaijo navigates.
	 */
	private boolean isEPosterOrEVideo_ = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Common.outputMemoryLog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_info);

        // The WebView is created in code, not inflated. showSession adds it to LinearLayout02
        // after loading the page into it.
        webView_ = new WebView(this);
		webView_.setVerticalScrollbarOverlay(true);

		mapBtn_ = (ImageView) findViewById(R.id.map);
		smallBtn_ = (ImageView) findViewById(R.id.small);
		largeBtn_ = (ImageView) findViewById(R.id.large);

		// リソース設定
		MyResources.setActivity(this);

		// The "text" extra carries the session primary key as a string. It is used as-is as the
		// SQL parameter and is also parsed into sessionId_, so non-numeric text makes parseInt
		// throw.
		String text = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			text = extras.getString("text");
			sessionId_ = Integer.parseInt(text);
			if (extras.containsKey("isFromBookmark")) {
				isFromBookmark_ = true;
			}
		}
		// Runs before the font buttons are set up. The page takes its {FONTSIZE} from
		// MyFontSize.fontSize_, and the later setFontSize(0) in onResume reapplies the value
		// stored in the database.
		showSession(text);

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		Integer fontSize;
		Cursor cursor = null;
		try {
			// Reads the same sys_settei row that setFontSize reads and rewrites, so both places
			// see one stored font size.
			String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
			cursor = mDB.rawQuery(sql, new String[] { });
			cursor.moveToFirst();
			fontSize = cursor.getInt(0);
		} finally {
			if (cursor != null) cursor.close();
		}
		mDB.close();

		// The smaller button is enabled only above 12 and the larger one only below 16, and each
		// step is 2. So 14 enables both, 12 greys out the smaller one and 16 greys out the larger
		// one.
		if (fontSize > 12) {
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(R.drawable.btn_fontmin);
			// Returning false leaves the event unconsumed, so the click listener still fires; this
			// listener only swaps between the pressed and normal images.
			smallBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motion) {
					switch (motion.getAction()) {
					case MotionEvent.ACTION_DOWN:
						smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
						break;
					default:
						smallBtn_.setImageResource(R.drawable.btn_fontmin);
						break;
					}
					return false;
				}
			});
			smallBtn_.setOnClickListener(new OnClickListener() {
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
			largeBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motion) {
					switch (motion.getAction()) {
					case MotionEvent.ACTION_DOWN:
						largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
						break;
					default:
						largeBtn_.setImageResource(R.drawable.btn_fontmax);
						break;
					}
					return false;
				}
			});
			largeBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					setFontSize(2);
				}	
			});
		} else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
		}

        // Returns to MainActivity; the touch listener only swaps the pressed image and logs memory
        // on every touch event.
        final ImageView homeBtn = (ImageView) findViewById(R.id.home);
        homeBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motion) {
				Common.outputMemoryLog(SessionInfoActivity.this);
				switch (motion.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	((ImageView) view).setImageResource(R.drawable.btn_home_tap);
		        	break;
		        default:
		        	((ImageView) view).setImageResource(R.drawable.btn_home);
		        	break;
				}
				return false;
			}
		});

        homeBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SessionInfoActivity.this, MainActivity.class);
		        // CLEAR_TOP brings an existing MainActivity instance to the front and finishes the
		        // activities above it, including this one. The "noUpdate" extra is passed as true.
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intent.putExtra("noUpdate", true);
        		startActivity(intent);
			}
		});
    }

	/**
	 * Rebuilds the whole page: it clears the container, loads session.html, and fills the session
	 * fields, the endai table and the sikai slots. It then sets up the map button and loads the
	 * HTML into webView_. One readable database handle serves every query here and is closed only
	 * after the Common.isExistKaijo check.
	 */
	private void showSession(String text) {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);

		// webView_ is reused between calls, and addView throws if the view still has a parent, so
		// the old child is removed first.
		if (linearLayout.getChildCount() > 0) {
			linearLayout.removeAllViews();
		}

		// getHtml returns null when the template cannot be read. In that case html stays empty,
		// but the queries, the map button and the WebView setup still run.
		StringBuffer sb = getHtml("session.html");
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		String keisikiName;
		String sessionName;
		String kaijoName;
		int kaijoNo;
		String date;
		String kyosai;
		String description;

		Cursor cursor = null;
		try {

			// Inner joins to keisiki, nittei and kaijo mean a session row missing any of those
			// master rows returns no row at all.
			String sql = "SELECT mst_keisiki.keisiki_name, trn_session.session_name, mst_kaijo.kaijo_name, fk_mst_kaijo, mst_nittei.kaisaibi, trn_session.start_time, trn_session.end_time, trn_session.kyosaisha_name, trn_session.description FROM trn_session INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo WHERE pk_trn_session=?";

			cursor = mDB.rawQuery(sql, new String[] { text });
			// On a fresh cursor moveToNext moves to the first row, and only that row is read.
			cursor.moveToNext();

			keisikiName = cursor.getString(0);
			sessionName = cursor.getString(1);
			kaijoName = cursor.getString(2);
			kaijoNo = cursor.getInt(3);
			// Builds kaisaibi, start time and end time into one string. For example, a start of
			// "9:00" and an end of "10:30" gives "<kaisaibi> 9:00 - 10:30".
			date = String.format("%s %s - %s", cursor.getString(4), cursor.getString(5), cursor.getString(6));
			kyosai = cursor.getString(7);
			description = cursor.getString(8);

		} finally {
			if (cursor != null) cursor.close();

		}

		String html = "";
		if (sb != null) {
			html = sb.toString();

			// Writes a literal true or false into the template so its script can tell which screen
			// opened the page.
			if (isFromBookmark_) {
				html = html.replace("{FROM_BOOKMARK}", "true");
			} else {
				html = html.replace("{FROM_BOOKMARK}", "false");
			}

			// Uses the in-memory MyFontSize.fontSize_ rather than the stored value; setFontSize
			// keeps the two in step.
			String fontSizeString = Integer.toString(MyFontSize.fontSize_);
			html = html.replace("{FONTSIZE}", fontSizeString);

			html = html.replace("{KEISHIKI}", keisikiName);

			html = html.replace("{SESSION}", sessionName);

			html = html.replaceAll("href=\"map\\:\\/\\/\\{KAIJONO\\}\"", 
					"href=\"javascript:Android.showSessionByKaijo('" + kaijoNo + "');\"");
			
			html = html.replace("{KAIJO}", kaijoName).replace("{DATE}", date);

			// String.replace throws on a null replacement, so a null or empty kyosaisha_name
			// becomes an empty string.
			if (kyosai != null && !"".equals(kyosai)) {
				html = html.replace("{KYOSAI}", kyosai);
			} else {
				html = html.replace("{KYOSAI}", "");
			}

			if (description != null && !"".equals(description)) {
				html = html.replace("{NAIYO}", description);
			} else {
				html = html.replace("{NAIYO}", "");
			}

			// 題目・執筆者・抄録
			String sessionEndai;
			String endaiChosha;
			StringBuffer endaiBfr = new StringBuffer();

			try {
				// One block template is read per session and copied for every endai row below.
				sessionEndai = getHtml("session_endai.html").toString();

				// The LEFT OUTER JOIN keeps every endai, and the bookmark column is empty when
				// there is no trn_bookmark row. Ordering by pk_trn_endai matches
				// getLatestBookmark, so flag indexes line up across both.
				cursor = mDB.rawQuery(
						"SELECT pk_trn_endai, endai_number, endai_name, trn_bookmark.fk_trn_endai AS bookmark," +
						" trn_endai.shoroku, kyodo_clear FROM trn_endai" +
						" LEFT OUTER JOIN trn_bookmark ON trn_endai.pk_trn_endai = trn_bookmark.fk_trn_endai" +
						" WHERE fk_trn_session = ? ORDER BY pk_trn_endai",
						new String[] { text } );

				// The array is sized to the row count, so idx, which advances once per row, always
				// stays in range.
				bookmarks_ = new boolean[cursor.getCount()];
				items_ = new ArrayList<Integer>();
				int idx = 0;
				while (cursor.moveToNext()) {
					String pkTrnEndai = cursor.getString(0);
					String endaiNo = cursor.getString(1);
					String endaiName;
					// A null or empty endai name is shown as a full-width dash, and shoroku below
					// follows the same rule.
					if (cursor.getString(2) == null || "".equals(cursor.getString(2))) {
						endaiName = "－";
					} else {
						endaiName = cursor.getString(2);
					}
					// A positive value means a bookmark row joined. The flag goes into
					// bookmarks_[idx] and the endai id is added to items_.
					if (cursor.getInt(3) > 0) {
						bookmarks_[idx] = true;
						items_.add(cursor.getInt(3));
					} else {
						bookmarks_[idx] = false;
					}
					String shoroku;
					if (cursor.getString(4) == null || "".equals(cursor.getString(4))) {
						shoroku = "－";
					} else {
						shoroku = cursor.getString(4);
					}
					int kyodoClear = cursor.getInt(5);

					StringBuffer sqlBfr = new StringBuffer("SELECT chosha_name, post, shozoku_list, display_order FROM trn_chosha WHERE fk_trn_endai = ? ");
					// When kyodo_clear is below 1, only the chosha with display_order 1 is listed;
					// otherwise every chosha is listed in display_order.
					if (kyodoClear < 1) {
						sqlBfr.append("AND display_order = 1 ");
					}
					sqlBfr.append("ORDER BY display_order");

					StringBuffer choshaBfr = new StringBuffer();
					// The chosha row template is re-read from disk for each endai.
					endaiChosha = getHtml("session_endai_chosha.html").toString();

					Cursor subCursor = null;
					try {
						subCursor = mDB.rawQuery(sqlBfr.toString(), new String[] { pkTrnEndai });
						while (subCursor.moveToNext()) {
							String chosha = subCursor.getString(0);
							String post = subCursor.getString(1);
							String shozokuList = subCursor.getString(2);
							StringBuffer choshaNode = new StringBuffer();
							// A non-empty post is placed before the name with a full-width closing
							// parenthesis. For example, post "A" and name "B" become "A）B" once
							// toDisplayName has run on B.
							if (post != null && !"".equals(post)) {
								choshaNode.append(post);
								choshaNode.append("）");
							}
							choshaNode.append(Common.toDisplayName(chosha));

							// The chosha's shozoku_list selects which trn_chosha_shozoku rows
							// belong to this chosha.
							List<String> shozokus = getShozoku(mDB, pkTrnEndai, shozokuList);

							StringBuffer shozokuBfr = new StringBuffer();
							for (String shozoku : shozokus) {
								if (shozokuBfr.length() > 0) {
									shozokuBfr.append("/");
								}
								shozokuBfr.append(shozoku);
							}
							// Shozoku names are joined with "/" on a new line. Two names X and Y
							// give "name<br>X/Y", and with none the name stands alone.
							if (shozokuBfr.length() > 0) {
								choshaNode.append("<br>");
								choshaNode.append(shozokuBfr.toString());
							}

							choshaBfr.append(endaiChosha.replace("{CHOSHA}", choshaNode.toString()));
						}
					} finally {
						if (subCursor != null) subCursor.close();

					}

					// Every block starts with the noBookmark class; the later editBookmark call
					// applies the real flags by position. The endai link calls showEndai with
					// pk_trn_endai.
					endaiBfr.append(sessionEndai.replace("{ENDAINO}", endaiNo)
							.replace("{ENDAI}", endaiName)
							.replace("{BOOKMARK_CLASS}", "noBookmark")
							.replace("{CHOSHA_TABLE}", choshaBfr.toString())
							.replace("{SHOROKU}", shoroku)
							.replace("{ENDAI_ONCLICK}", "href=\"javascript:Android.showEndai('" + pkTrnEndai + "');\""));

					idx++;
				}
			} finally {
				if (cursor != null) cursor.close();
			}
			// With no endai rows the table placeholder is simply removed.
			if (endaiBfr.length() > 0) {
				html = html.replace("{ENDAI_TABLE}", endaiBfr.toString());
			} else {
				html = html.replace("{ENDAI_TABLE}", "");
			}

			// 座長
			try {
				// The template holds numbered slots {ZATYO1}, {ZATYO2} and so on, filled in
				// display_order starting from 1.
				int idx = 1;
				cursor = mDB.rawQuery("SELECT post, sikai_name, shozoku_list FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order",
						new String[] { text });
				while (cursor.moveToNext()) {
					// The unformatted name is kept for the search link, while sikaiName is the
					// display form that may gain a post prefix and shozoku lines.
					String zathoNameOrg = cursor.getString(1);
					String sikaiName = Common.toDisplayName(cursor.getString(1));
					String shozokuList = cursor.getString(2);

					if (sikaiName != null && !sikaiName.equals("")
							&& cursor.getString(0) != null && !cursor.getString(0).equals("")) {
						sikaiName = cursor.getString(0) + "）" + sikaiName;
					}

					// shozoku_list is inserted into the IN clause as written. For example, "1,2"
					// selects display_order 1 and 2 of this session's trn_sikai_shozoku rows.
					if (shozokuList != null && !shozokuList.equals("")) {
						Cursor subCursor = null;
						try {
							subCursor = mDB.rawQuery(
									String.format("SELECT shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session=? AND display_order IN (%s) ORDER BY display_order", shozokuList),
									new String[] { text });
							String sikaiShozoku = "";
							String sp = "";
							while (subCursor.moveToNext()) {
								// Names pass through toPlainText and are joined with "/"; sp is
								// empty only before the first one.
								sikaiShozoku += sp + Common.toPlainText(subCursor.getString(0));
								sp = "/";
							}

							sikaiName += "<br>" + sikaiShozoku;
						} finally {
							if (subCursor != null) subCursor.close();
						}
					}

					if (sikaiName != null) {
						html = html.replace("{ZATYO" + idx + "}", sikaiName);
						html = html.replace("href=\"zatyo://" + idx + "\"", 
								"href=\"javascript:Android.searchSessionByZatyo('" + SponsorActivity.escapeJsString(Common.toDisplayName(zathoNameOrg)) + "');\"");
					} else {
						html = html.replace("{ZATYO" + idx + "}", "");
					}
					idx++;
				}
			} finally {
				if (cursor != null) cursor.close();
			}
			// Removes any {ZATYO…} slots that no sikai row filled.
			html = html.replaceAll("\\{ZATYO.*\\}", "");
		}

		// A final copy so the click listener below can capture the kaijo number.
		final int mapNumber = kaijoNo;
		// 場所図
		if (Common.isExistKaijo(mDB, mapNumber)) {
			mapBtn_.setEnabled(true);
			mapBtn_.setImageResource(R.drawable.btn_shoroku_map);
		} else {
			mapBtn_.setEnabled(false);
			mapBtn_.setImageResource(R.drawable.btn_shoroku_map_gray);
		}

		mDB.close();

		mapBtn_.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motion) {
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mapBtn_.setImageResource(R.drawable.btn_shoroku_map_tap);
					break;
				default:
					mapBtn_.setImageResource(R.drawable.btn_shoroku_map);
					break;
				}
				return false;
			}
		});
		mapBtn_.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SessionInfoActivity.this, PinDropMapActivity.class);
				// PinDropMapActivity receives the kaijo number as the "no" extra.
				intent.putExtra("no", mapNumber);
				startActivity(intent);
			}
		});

		// JavaScript is required for the template's javascript: links and for the editBookmark and
		// font-size scripts pushed later.
		webView_.getSettings().setJavaScriptEnabled(true);
		webView_.setWebViewClient(new CustomClient());

		// JavaScriptからメソッド呼び出し用のクラスの登録
		webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");

		// The base URL points at the image directory so relative image paths in the templates
		// resolve; about:blank is given as the history URL.
		webView_.loadDataWithBaseURL("file://" + MyResources.getImgPath().getPath() + "/", html, "text/html", "UTF-8", "about:blank");

		linearLayout.addView(webView_);
	}

	/**
	 * Runs the queued script_ once the page has finished loading, because a script sent to a page
	 * that is still loading may not find its elements. onResume fills script_ on its first pass.
	 */
	private class CustomClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (script_ != null && !"".equals(script_)) {
				view.loadUrl(script_);
				script_ = "";
			}
		}
	}

	/**
	 * Its public methods are called from page links through the "Android" name registered in
	 * showSession.
	 */
	class JavaScriptInterface {
		Context context_;

		JavaScriptInterface(Context context) {
			context_ = context;
		}

		public void showSessionByKaijo(String kaijoNo) {
			Intent intent;
			// For ePoster or eVideo sessions it goes to PosterVideoActivity without the kaijo
			// number; otherwise it opens the kaijo session list.
			if (isEPosterOrEVideo_) {
				intent = new Intent(SessionInfoActivity.this, PosterVideoActivity.class);
			} else {
				intent = new Intent(SessionInfoActivity.this, KaijoKaisaiSessionListActivity.class);
				intent.putExtra("kaijoNo", kaijoNo);
			}
			startActivity(intent);
		}

		public void showEndai(String endaiId) {
			// Flags a refresh so that, on return, onResume re-reads bookmarks that may have
			// changed on the next screen and pushes them to the page.
			isRefresh_ = true;
			String items = null;
			if (isFromBookmark_) {
				// List.toString yields a form such as "[12, 15]". It is passed only when the page
				// was opened from bookmarks, and null otherwise.
				items = items_.toString(); 
			}
			PasswordChecker pChecker = new PasswordChecker(SessionInfoActivity.this, endaiId, items);
			pChecker.showPasswordCheckDialog();
		}

		/**
		 * The name arrives already escaped by showSession and is handed on unchanged as the "name"
		 * extra.
		 */
		public void searchSessionByZatyo(String sikai) {
			Intent intent = new Intent(SessionInfoActivity.this, ZachoEnjaActivity.class);
			intent.putExtra("name", sikai);
			startActivity(intent);
		}

		public void showChart(String fileName) {
			Intent intent = new Intent(SessionInfoActivity.this, ZuhyoActivity.class);
			intent.putExtra("imgFileName", fileName); 
			startActivity(intent);
		}
		
		/**
		 * Closes this activity when the page's back link is used.
		 */
		public void back() {
			finish();
		}
	}

	@Override
	public void onResume() {
		Common.outputMemoryLog(this);
		super.onResume();

		// Computed before the bookmark toggle branch below, which depends on it.
		isEPosterOrEVideo_ = DataRetrieveUtil.isEPosterOrEVideo(this, DataRetrieveUtil.TYPE_SESSION, sessionId_);
		// After showEndai the page is already loaded, so fresh flags are pushed at once. On the
		// first resume the page may still be loading, so the script is queued for CustomClient.
		if (isRefresh_) {
			getLatestBookmark();
			isRefresh_ = false;
			webView_.loadUrl(String.format("javascript:editBookmark(%s);", getBookmarkParam()));
		} else {
			// Flags [true, false, true] give "javascript:editBookmark(true, false, true);", and a
			// session with no endai gives "editBookmark();".
			script_ = String.format("javascript:editBookmark(%s);", getBookmarkParam());
		}

		// One readable handle serves setReviewButtonImage and the bookmark checks, and is closed
		// at the end of onResume.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		setReviewButtonImage(mDB, Integer.toString(sessionId_), Integer.toString(EvaluateActivity.SESSION));
		ImageView evaluateBtn = (ImageView) findViewById(R.id.evaluate);
		evaluateBtn.setImageResource(reviewBtnResource_);

		evaluateBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motion) {
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView) view).setImageResource(reviewBtnTapResource_);
					break;
				default:
					((ImageView) view).setImageResource(reviewBtnResource_);
					break;
				}	
				return false;
			}
		});
		evaluateBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SessionInfoActivity.this, EvaluateActivity.class);
				intent.putExtra("id", Integer.toString(sessionId_));
				intent.putExtra("type", Integer.toString(EvaluateActivity.SESSION));
				startActivity(intent);
			}
		});

		final ImageView memoButton = (ImageView) findViewById(R.id.memo);
		// hasMemo opens its own database handle on every call, so the touch listener reflects the
		// current memo state on each event.
		if (hasMemo()) {
			memoButton.setImageResource(R.drawable.btn_memo_on);
		} else {
			memoButton.setImageResource(R.drawable.btn_memo_off);
		}

		memoButton.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motion) {
				switch (motion.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (hasMemo()) {
						memoButton.setImageResource(R.drawable.btn_memo_on_tap);
					} else {
						memoButton.setImageResource(R.drawable.btn_memo_off_tap);
					}
					break;
				default:
					if (hasMemo()) {
						memoButton.setImageResource(R.drawable.btn_memo_on);
					} else {
						memoButton.setImageResource(R.drawable.btn_memo_off);
					}
					break;
				}
				return false;
			}
		});

		memoButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// セッション名の取得
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();
				// Reads the session name and kyosaisha_name to build the memo title with
				// Common.toSessionNameWithKyosai.
				Cursor cursor = mDB.query(
						"trn_session",
						new String[] { "session_name", "kyosaisha_name"  },
						"pk_trn_session = ?",
						new String[] { String.valueOf(sessionId_)}, null, null, null);
				cursor.moveToNext();
				String title = Common.toSessionNameWithKyosai(getResources(), cursor.getString(0), cursor.getString(1));
				cursor.close();
				mDB.close();

				Intent intent = new Intent(SessionInfoActivity.this, MemoActivity.class);
				intent.putExtra("memoId", String.valueOf(sessionId_));
				intent.putExtra("type",   String.valueOf(MemoActivity.SESSION));
				intent.putExtra("title",  title);
				startActivity(intent);
			}
		});

		toggleButton_ = (ImageView) findViewById(R.id.bookmark);

		// The disabled branch only picks a grey image and attaches no listeners.
		if (isEPosterOrEVideo_) {
			// ON/OFFボタン（画像）を表示の上非活性とする
			toggleButton_.setEnabled(false);
			if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
				toggleButton_.setImageResource(R.drawable.btn_bookmark_on_gray);
			} else {
				toggleButton_.setImageResource(R.drawable.btn_bookmark_off_gray);
			}
		} else {
			// ON/OFFボタン（画像）を表示の上活性とする
			toggleButton_.setEnabled(true);
			if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
				toggleButton_.setImageResource(R.drawable.btn_bookmark_on);
			} else {
				toggleButton_.setImageResource(R.drawable.btn_bookmark_off);
			}
			toggleButton_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motion) {
					// A writable handle is opened on each touch event just to read the bookmark
					// state, and it is closed before returning.
					MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
					SQLiteDatabase mDB = helper.getWritableDatabase();
					switch (motion.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
							toggleButton_.setImageResource(R.drawable.btn_bookmark_on_tap);
						} else {
							toggleButton_.setImageResource(R.drawable.btn_bookmark_off_tap);
						}
						break;
					default:
						if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
							toggleButton_.setImageResource(R.drawable.btn_bookmark_on);
						} else {
							toggleButton_.setImageResource(R.drawable.btn_bookmark_off);
						}
						break;
					}
					mDB.close();
					return false;
				}
			});
			toggleButton_.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// トグルスイッチで表示し分ける
					MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
					SQLiteDatabase mDB = helper.getWritableDatabase();
					// The image first shows the current state and changes only if the bulk reset
					// or set succeeds. A failed set shows the canNotBookmark dialog and leaves the
					// image off.
					if (Bookmark.isSessionBookmarked(sessionId_, mDB)) {
						toggleButton_.setImageResource(R.drawable.btn_bookmark_on);
						if (Bookmark.resetAllBookmarks(sessionId_, mDB, SessionInfoActivity.this)) {
							Common.setRefreshForBookmark(SessionInfoActivity.this);
							toggleButton_.setImageResource(R.drawable.btn_bookmark_off);
						}
					} else {
						toggleButton_.setImageResource(R.drawable.btn_bookmark_off);
						if (Bookmark.setAllBookmarks(sessionId_, mDB, SessionInfoActivity.this)) {
							Common.setRefreshForBookmark(SessionInfoActivity.this);
							toggleButton_.setImageResource(R.drawable.btn_bookmark_on);
						} else {
							Common.showDialog(SessionInfoActivity.this, getString(R.string.canNotBookmark),
									getString(R.string.canNotBookmarkDetail));
						}
					}
					mDB.close();
					// Re-reads the per-endai flags and pushes them to the page so the endai rows
					// match the toggled session.
					getLatestBookmark();
					webView_.loadUrl(String.format("javascript:editBookmark(%s);", getBookmarkParam()));
				}
			});
		}

		mDB.close();

		// Adding 0 rewrites the stored size unchanged, but it refreshes the button states,
		// MyFontSize.fontSize_ and the page's body font size.
		setFontSize(0);
	}

	@Override
	public void onPause() {
		// Runs Common.gcForLowSpec before the activity pauses.
		Common.gcForLowSpec();
		super.onPause();
	}

	/**
	 * Counts trn_memo rows keyed by the session id with the MemoActivity.SESSION type; any count
	 * above zero means a memo exists.
	 */
	private boolean hasMemo() {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = mDB.rawQuery("SELECT COUNT(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?",
				new String[] { String.valueOf(sessionId_), String.valueOf(MemoActivity.SESSION) });
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		mDB.close();
		return count > 0;
	}

	/**
	 * Reads the whole file from MyResources' HTML directory one char at a time, using the platform
	 * default charset. On any exception it logs under "MySchedule" and returns null, or the part
	 * already read if a read fails midway.
	 */
	private StringBuffer getHtml(String fileName) {
		BufferedReader reader = null;
		StringBuffer sb = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(new File(MyResources.getHtmlPath(), fileName))));

			sb = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) {
				sb.append((char) c);
			}
		} catch (Exception e) {
			Log.w("MySchedule", e.getMessage());

		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}

		return sb;
	}

	/**
	 * Formats the endai id and the comma-separated shozoku list straight into the SQL text. It
	 * returns names in display_order, or an empty list when nothing matches.
	 */
	private List<String> getShozoku(SQLiteDatabase mDB, String fkTrnEndai, String shozoku) {
		List<String> list = new ArrayList<String>();

		Cursor cursor = null;
		try {
			cursor = mDB.rawQuery(
					String.format("SELECT shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai = %s AND display_order IN (%s) ORDER BY display_order", fkTrnEndai, shozoku),
					null);
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) cursor.close();
		}

		return list;
	}

	/**
	 * Joins the flags with ", ", so [true, false] gives "true, false" and an empty array gives "".
	 */
	private String getBookmarkParam() {
		StringBuffer strBfr = new StringBuffer();
		for (boolean bookmark : bookmarks_) {
			if (strBfr.length() > 0) {
				strBfr.append(", ");
			}
			strBfr.append(bookmark);
		}
		return strBfr.toString();
	}

	/**
	 * Runs the same join and order as showSession's endai query without the other columns. It
	 * rebuilds bookmarks_ and items_ so indexes still match the endai blocks on the page.
	 */
	private void getLatestBookmark() {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		int idx = 0;

		Cursor cursor = null;
		try {
			cursor = mDB.rawQuery(
					"SELECT trn_bookmark.fk_trn_endai AS bookmark FROM trn_endai LEFT OUTER JOIN trn_bookmark ON trn_endai.pk_trn_endai = trn_bookmark.fk_trn_endai WHERE fk_trn_session = ? ORDER BY pk_trn_endai",
					new String[] { Integer.toString(sessionId_) } );

			bookmarks_ = new boolean[cursor.getCount()];
			items_ = new ArrayList<Integer>();
			while (cursor.moveToNext()) {
				if (cursor.getInt(0) > 0) {
					bookmarks_[idx] = true;
					items_.add(cursor.getInt(0));
				} else {
					bookmarks_[idx] = false;
				}
				idx++;
			}
		} finally {
			if (cursor != null) cursor.close();
			if (mDB != null) mDB.close();
		}
	}

	/**
	 * Reads the stored size, adds point, writes it back, then updates the button states,
	 * MyFontSize.fontSize_ and the page. For example, 14 with +2 stores 16, greys out the larger
	 * button and sets the body to 16px.
	 */
	private void setFontSize(int point) {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Integer fontSize;
		// フォントサイズを取得
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[] { });
		cursor.moveToFirst();
		fontSize = cursor.getInt(0);
		cursor.close();

		// フォントサイズを設定
		fontSize += point;

		// フォントサイズ更新
		ContentValues values = new ContentValues();
		values.put("font_size", fontSize);
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);
		if (fontSize > 12) {
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(R.drawable.btn_fontmin);
			smallBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motion) {
					switch (motion.getAction()) {
					case MotionEvent.ACTION_DOWN:
						smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
						break;
					default:
						smallBtn_.setImageResource(R.drawable.btn_fontmin);
						break;
					}
					return false;
				}
			});
			smallBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// Shows the pressed image before recursing; the recursive call then sets the
					// normal or grey image for the new size.
					smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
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
			largeBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motion) {
					switch (motion.getAction()) {
					case MotionEvent.ACTION_DOWN:
						largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
						break;
					default:
						largeBtn_.setImageResource(R.drawable.btn_fontmax);
						break;
					}
					return false;
				}
			});
			largeBtn_.setOnClickListener(new OnClickListener() {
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
		MyFontSize.fontSize_ = fontSize;
		// With 14 this builds "javascript:document.body.style.fontSize=14 + 'px'", which the page
		// evaluates to "14px".
		String jscript = String.format("javascript:document.body.style.fontSize=%s + 'px'", Integer.toString(MyFontSize.fontSize_));
		webView_.loadUrl(jscript);
	}

	/**
	 * 評価ボタンの表示の切り替え
	 * @param db
	 * @param id
	 * @param type
	 */
	private void setReviewButtonImage(SQLiteDatabase db, String id, String type) {
		// Chooses the "on" images when any trn_evaluation row with status 1 exists for this id and
		// type. The caller owns db and closes it.
		Cursor cursor = null;
		try {
			String sql = "SELECT COUNT(*) FROM trn_evaluation WHERE pk_trn_evaluation=? AND type=? AND status=1";
			cursor = db.rawQuery(sql, new String[] { id, type });
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				reviewBtnResource_ = R.drawable.review_on;
				reviewBtnTapResource_ = R.drawable.review_on_tap;
			} else {
				reviewBtnResource_ = R.drawable.review;
				reviewBtnTapResource_ = R.drawable.review_tap;
			}
		} finally {
			if (cursor != null) cursor.close();
		}
	}
}
