/*
 * Reads the news-file URL from the sys_settei row whose key is 3, fetches the news list through
 * News, and shows it in a WebView. The page is built from two templates in the HTML path:
 * whats.html is the page shell, and whats_table.html is filled once per item. An item counts as
 * read only when trn_news_read holds both its id and its current update value. Links in the page
 * call the JavaScriptInterface registered as "Android", which records the read state and opens the
 * detail screen.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * お知らせ一覧を表示する画面です。
 */
public class WhatsNewActivity extends Activity {

	/** onCreate時の処理 */
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// Starts empty so that a failed fetch falls through to the no_news layout instead of
		// needing a null check.
		List<New> news = new ArrayList<New>();
		News newsObj = null;
		try {
			// URLを取得
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			String fields[] = { "whatsnew_file_url" };
			Cursor cursor = mDB.query("sys_settei", fields,
					"pk_sys_settei=3", null, null, null, null);
			// If no row with key 3 exists, getString throws; the catch below shows the dialog and
			// leaves the list empty.
			cursor.moveToNext();
			String url = cursor.getString(0);
			cursor.close();
			mDB.close();
			// お知らせ一覧を取得
			newsObj = new News(url);
			news = newsObj.getList();
		} catch (Exception e) {
			Common.showDialog(this, getString(R.string.canNotGetNews), e.getMessage());
		}
		// コンテンツの表示
		if (news.size() > 0) {
			setContentView(R.layout.whats_new);
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);
			// メイン画面HTML
			MyResources.setActivity(this);
			StringBuffer sbWhats = null;
			try {
				// Reads one character at a time with the platform default charset. If the file
				// cannot be opened, sbWhats stays null and the WebView gets an empty page.
				BufferedReader brWhats = new BufferedReader(new InputStreamReader(new FileInputStream(new File(MyResources.getHtmlPath(), "whats.html"))));
				sbWhats = new StringBuffer();
				while (true) {
					int c = brWhats.read();
					if (c == -1) {
						break;
					}
					sbWhats.append((char) c);
				}
				brWhats.close();
			} catch (Exception e) {
				Log.w("MySchedule", e.getMessage());
			}
			// 繰り返しHTML
			StringBuffer sbNews = null;
			try {
				BufferedReader brNews = new BufferedReader(new InputStreamReader(new FileInputStream(new File(MyResources.getHtmlPath(), "whats_table.html"))));
				sbNews = new StringBuffer();
				while (true) {
					int c = brNews.read();
					if (c == -1) {
						break;
					}
					sbNews.append((char) c);
				}
				brNews.close();
			} catch (Exception e) {
				Log.w("MySchedule", e.getMessage());
			}
			// お知らせ内容
			String importantNewsHtml = "";
			String newsHtml = "";
			// If the row template could not be read, no rows are built, so both sections stay
			// empty and the no-news message is used.
			if (sbNews != null && news.size() > 0) {
				for (New item : news) {
					// 既読判断を取得
					boolean read = false;
					// The database is opened and closed once for each item.
					MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
					SQLiteDatabase mDB = helper.getReadableDatabase();
					String fields[] = { "pk_trn_news_read" };
					Cursor cursor = mDB.query("trn_news_read", fields,
							"pk_trn_news_read = ? AND last_modified = ?",
							new String[] { String.valueOf(item.getId()), item.getUpdate() }, null, null, null);
					// The query matches on both columns, so an item read under one update value
					// shows as unread again once News reports a new update value for it.
					if (cursor.getCount() > 0) {
						read = true;
					}
					cursor.close();
					mDB.close();
					// HTML置き換え
					String tempHtml = sbNews.toString();
					tempHtml = tempHtml.replace("{ID}", String.valueOf(item.getId()));
					tempHtml = tempHtml.replace("{READ}", read ? "read" : "list");
					// With a detail URL, the href becomes inline script. The script marks the row
					// and icon as read in the page at once, then calls writeStatus and showDetail.
					// The pointer-events style is removed so the link can be clicked. Without a
					// URL, pointer-events becomes none, which disables the row.
					if (!item.getDetailUrl().equals("")) {
						tempHtml = tempHtml
								.replace("href=\"{URL}\"", "href=\"javascript:document.getElementById('" + item.getId() + "').className = 'read';document.getElementById('icon_"
										+ item.getId() + "').src = 'whats_kidoku.png';Android.writeStatus(" + item.getId() + ",'" + toJsStringLiteral(item.getUpdate())
										+ "');Android.showDetail('" + toJsStringLiteral(item.getDetailUrl()) + "');\"");
						tempHtml = tempHtml.replace("style=\"pointer-events:{POINTER};\"", "");
					} else {
						tempHtml = tempHtml.replace("{URL}", "");
						tempHtml = tempHtml.replace("{POINTER}", "none");
					}
					tempHtml = tempHtml.replace("{PHOTOURL}", TextUtils.htmlEncode(item.getImageUrl()));
					// The date must have at least 16 characters; only the first 16 are shown.
					tempHtml = tempHtml.replace("{DATE}", TextUtils.htmlEncode(item.getDate().substring(0, 16)));
					tempHtml = tempHtml.replace("{USER}", TextUtils.htmlEncode(item.getPublisher()));
					tempHtml = tempHtml.replace("{TITLE}", TextUtils.htmlEncode(item.getTitle()));
					tempHtml = tempHtml.replace("{MAILICON}", read ? "whats_kidoku.png" : "whats_midoku.png");
					tempHtml = tempHtml.replace("{ICONID}", "icon_" + String.valueOf(item.getId()));
					if (!item.getDetailUrl().equals("")) {
						tempHtml = tempHtml.replace("{ARROW}", "visible");
					} else {
						tempHtml = tempHtml.replace("{ARROW}", "hidden");
					}
					// 重要なお知らせとそれ以外を分けて組み立てる
					if (item.isImportant()) {
						importantNewsHtml += tempHtml;
					} else {
						newsHtml += tempHtml;
					}
				}
			}
			// 繰り返し以外のHTMLの置き換え
			String whatsHtml = "";
			if (sbWhats != null) {
				whatsHtml = sbWhats.toString();
				// Whether a section is hidden depends on News.hasImportant and hasNotImportant,
				// not on the HTML built above.
				if (newsObj != null && newsObj.hasImportant()) {
					whatsHtml = whatsHtml.replace("{IMPORTANTNONE}", "");
				} else {
					whatsHtml = whatsHtml.replace("{IMPORTANTNONE}", "none");
				}
				if (newsObj != null && newsObj.hasNotImportant()) {
					whatsHtml = whatsHtml.replace("{NONE}", "");
				} else {
					whatsHtml = whatsHtml.replace("{NONE}", "none");
				}
				if ("".equals(importantNewsHtml)) {
					whatsHtml = whatsHtml.replace("{IMPORTANT}", "");
				} else {
					whatsHtml = whatsHtml.replace("{IMPORTANT}", importantNewsHtml);
				}

				// When neither section has rows, a no-news message fills {WHATSTABLE}.
				if ("".equals(importantNewsHtml) && "".equals(newsHtml)) {
					whatsHtml = whatsHtml.replace("{IMPORTANT}", "");
					whatsHtml = whatsHtml.replace("{WHATSTABLE}", "<p style='margin:auto;'>" + getString(R.string.noNews) + "</p>");
				} else {
					whatsHtml = whatsHtml.replace("{WHATSTABLE}", newsHtml);
				}
			}
			// WEBVIEW
			final WebView webView = new WebView(this);
			webView.clearCache(true);
			webView.setVerticalScrollbarOverlay(true);
			final WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
			// The base URL is the image directory, so relative names in the templates, such as
			// whats_kidoku.png set by the inline script, load from there.
			webView.loadDataWithBaseURL("file://" + MyResources.getImgPath().getPath() + "/", whatsHtml, "text/html", "UTF-8", "about:blank");
			linearLayout.addView(webView);
		} else {
			setContentView(R.layout.no_news);
		}
		// Reload押下時
		final ImageView reloadBtn = (ImageView) findViewById(R.id.reload);
		reloadBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					reloadBtn.setImageResource(R.drawable.btn_reload_tap);
					break;
				default:
					reloadBtn.setImageResource(R.drawable.btn_reload);
					break;
				}
				// Returning false lets the click listener still fire after the image swap.
				return false;
			}
		});
		reloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarting with the same intent runs onCreate again, which refetches the list
				// and rereads the read state.
				finish();
				startActivity(getIntent());
			}
		});

		ImageView homeBtn = (ImageView) findViewById(R.id.home);
		homeBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView) v).setImageResource(R.drawable.btn_home_tap);
					break;
				default:
					((ImageView) v).setImageResource(R.drawable.btn_home);
					break;
				}
				return false;
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WhatsNewActivity.this, MainActivity.class);
				// An existing MainActivity is brought to the front and the activities above it,
				// this one included, are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}
		});
	}

	/** javascript:リンク内のJavaScript文字列リテラル用に文字をエスケープします。 */
	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%') {
				sb.append("%25");
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "/:.-_?=,#~+".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// JavaScriptからアプリケーションを呼び出すためのクラス
	class JavaScriptInterface {

		/**
		 * Stored here, but the methods below use the activity's own application context.
		 */
		Context context_;

		JavaScriptInterface(Context context) {
			context_ = context;
		}

		/** 既読管理の書き込み */
		public void writeStatus(int id, String date) {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			final String[] fields = { "pk_trn_news_read" };
			Cursor cursor = mDB.query("trn_news_read", fields, "pk_trn_news_read=?",
					new String[] { Integer.toString(id) }, null, null, null);
			if (cursor.getCount() > 0) {
				final ContentValues values = new ContentValues();
				values.put("last_modified", date);
				mDB.update("trn_news_read", values, "pk_trn_news_read=?", new String[] { Integer.toString(id) });
			} else {
				final ContentValues values = new ContentValues();
				values.put("pk_trn_news_read", id);
				values.put("last_modified", date);
				mDB.insert("trn_news_read", "", values);
			}
			cursor.close();
			mDB.close();
		}

		/** お知らせ詳細のコール */
		public void showDetail(String url) {
			// Passes the detail URL unchanged under the "url" extra.
			Intent intent = new Intent(WhatsNewActivity.this, WhatsNewDetailActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}

	}

}
