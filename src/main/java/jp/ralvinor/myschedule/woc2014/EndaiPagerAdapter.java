/*
 * Shows one abstract page per id in the list inside a ViewPager. Each page is a WebView built from
 * an HTML template file, with its placeholders filled from the local SQLite database. Pages are
 * built lazily and cached in an array by position, so a page keeps its loaded content when the
 * pager destroys and recreates its wrapper layout. Links in the template are rewritten into
 * javascript calls on the JavaScriptInterface registered as "Android", which start other
 * activities. The e-poster/e-video flag is written to the adapter just before each interface
 * object is created, and each interface copies it at that moment.
 */
package jp.ralvinor.myschedule.woc2014;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

public class EndaiPagerAdapter extends PagerAdapter {

	private Context context_ = null;
	private LayoutInflater inflater_ = null;
	private List<Integer> idList_ = null;
	/**
	 * Has one slot per position, sized once from the id list; a null slot means the page has not
	 * been built yet or was dropped by removeWebView.
	 */
	private MyWebView[] webViews_ = null;
	/**
	 * Holds the flag of the page most recently built by getShorokuWebView, and is read only when a
	 * JavaScriptInterface is created.
	 */
	private boolean isEPosterOrEVideo_ = false;

	public EndaiPagerAdapter(Context context, List<Integer> idList) {
		this.context_ = context;
		this.inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.idList_ = idList;
		this.webViews_ = new MyWebView[idList.size()];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With a null root, the inflated wrapper has no parent, so it can be added to the
		// container below.
		LinearLayout layout = (LinearLayout)inflater_.inflate(R.layout.shoroku_page, null);

		// A View can have only one parent. A cached WebView still sits inside the wrapper the
		// pager removed earlier, and adding it to the new wrapper without detaching it first would
		// throw IllegalStateException.
		if (this.webViews_[position] != null && this.webViews_[position].getParent() != null) {
			((ViewGroup)this.webViews_[position].getParent()).removeView(this.webViews_[position]);
		}

		// Builds the page only if its slot is empty, so a reused WebView keeps its loaded HTML and
		// scroll state.
		this.createWebView(position);

		LinearLayout linear = (LinearLayout)layout.findViewById(R.id.shorokuPage);
		linear.addView(this.webViews_[position]);

		// The wrapper is both the child added to the pager and the key returned to it, which
		// isViewFromObject later compares against.
		container.addView(layout);
		return layout;
	}

	/**
	 * Removes only the wrapper; the WebView stays in webViews_ and is reused the next time this
	 * position is instantiated.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView((View)object);
	}

	@Override
	public int getCount() {
		return this.idList_.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view.equals(obj);
	}

	/**
	 * Clears the cache slot only, without detaching the view, so the next createWebView at this
	 * position runs the queries again. Positions out of range are ignored.
	 */
	public void removeWebView(int position) {
		if (position < 0 || position >= this.webViews_.length) {
			return;
		}

		this.webViews_[position] = null;
	}

	/**
	 * Does nothing for positions out of range or for a slot that is already filled.
	 */
	public void createWebView(int position) {
		if (position < 0 || position >= this.webViews_.length) {
			return;
		}

		if (this.webViews_[position] == null) {
			String endaiId = this.idList_.get(position).toString();
			this.webViews_[position] = this.getShorokuWebView(endaiId);
		}
	}

	/**
	 * The caller must pass a position inside the id list, because this method indexes the array
	 * without a range check.
	 */
	public void scrollToTop(int position) {
		if (this.webViews_[position] != null) {
			// Reapplies the current font size to every built page, not only the one being shown.
			this.modifyFontSize();
			this.webViews_[position].applyAfterMoveFix();
			this.webViews_[position].scrollTo(0, 0);
		}
	}

	public void modifyFontSize() {
		for (MyWebView wView: this.webViews_) {
			if (wView != null) {
				// The script sets the body font size in pixels; for example, a size of 16 runs
				// "document.body.style.fontSize=16 + 'px'", which gives "16px".
				wView.loadUrl(String.format("javascript:document.body.style.fontSize=%s + 'px'", Integer.toString(MyFontSize.fontSize_)));
			}
		}
	}

	/**
	 * Methods called from page script through the name "Android". One instance is made per page,
	 * bound to the adapter's context.
	 */
	class JavaScriptInterface {
		Context context_ = null;
		// The flag of this page, taken when its WebView is made; the adapter's field changes with
		// every page built after it.
		boolean isEPosterOrEVideo_ = EndaiPagerAdapter.this.isEPosterOrEVideo_;

		JavaScriptInterface(Context context) {
			this.context_ = context;
		}

		/**
		 * For an e-poster or e-video page, kaijoNo is ignored and PosterVideoActivity starts with
		 * no extras.
		 */
		public void showSessionByKaijo(String kaijoNo) {
			Intent intent;

			if (isEPosterOrEVideo_) {
				intent = new Intent(context_, PosterVideoActivity.class);
			}
			else {
				intent = new Intent(context_, KaijoKaisaiSessionListActivity.class);
				intent.putExtra("kaijoNo", kaijoNo);
			}

			context_.startActivity(intent);
		}

		public void showSession(String sessionId) {
			Intent intent = new Intent(context_, SessionInfoActivity.class);
			intent.putExtra("text", sessionId);
			context_.startActivity(intent);
		}

		/**
		 * Receives the chair name escaped for a JavaScript string literal when the link was built,
		 * so names containing quotes still reach this call.
		 */
		public void searchSessionByZatyo(String sikai) {
			Intent intent = new Intent(this.context_, ZachoEnjaActivity.class);
			intent.putExtra("name", sikai);
			context_.startActivity(intent);
		}

		/**
		 * Opens the same activity as searchSessionByZatyo with the same "name" key, this time for
		 * an author name.
		 */
		public void searchEndaiByChosha(String chosha) {
			Intent intent = new Intent(this.context_, ZachoEnjaActivity.class);
			intent.putExtra("name", chosha);
			context_.startActivity(intent);
		}

		/**
		 * fileName is the raw second image name, even when the page displays it with the chart URL
		 * prefix.
		 */
		public void showChart(String fileName) {
			Intent intent = new Intent(context_, ZuhyoActivity.class);
			intent.putExtra("imgFileName", fileName);;
			context_.startActivity(intent);

		}

		/**
		 * pkMstBunya comes from the record's pk_mst_bunya column; if it is not numeric, parseInt
		 * throws NumberFormatException.
		 */
		public void showBunyaList(String pkMstBunya) {
			Intent intent = new Intent(context_, BunyaListActivity.class);
			intent.putExtra("pkMstBunya", Integer.parseInt(pkMstBunya));
			context_.startActivity(intent);
		}

		/**
		 * Requires the adapter's context to be an EndaiActivity; any other context throws
		 * ClassCastException here.
		 */
		public void back() {
			((EndaiActivity)this.context_).finish();
		}
	}

	@SuppressLint("JavascriptInterface")
	private MyWebView getShorokuWebView(String pkTrnEndai) {
		// Must run before the JavaScriptInterface is created below, because the interface copies
		// this field in its field initializer.
		this.isEPosterOrEVideo_ = DataRetrieveUtil.isEPosterOrEVideo(this.context_, DataRetrieveUtil.TYPE_ENDAI, Integer.parseInt(pkTrnEndai));
		MyWebView webView = new MyWebView(this.context_);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,	// width
			ViewGroup.LayoutParams.MATCH_PARENT	// height
		);
		webView.setLayoutParams(layoutParams);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// The name "Android" must match the javascript:Android.* links written into the HTML
		// below.
		webView.addJavascriptInterface(new JavaScriptInterface(this.context_), "Android");

		BufferedReader br = null;
		StringBuffer sb = null;
		// Reads the template one char at a time in the platform default charset. If reading fails,
		// sb may be null or hold partial text.
		try {
			br = new BufferedReader(
				new InputStreamReader(
					new FileInputStream(
						new File(MyResources.getHtmlPath(), "shoroku.html")
					)
				)
			);

			sb = new StringBuffer();
			int c;

			while ((c = br.read()) != -1) {
				sb.append((char)c);
			}
		}
		catch (Exception e) {
			Log.w("MySchedule", e.getMessage());
		}
		finally {
			if (br != null) {
				try {br.close();} catch (IOException e) {}
			}
		}

		// The same connection serves every query for this page and is closed once the HTML is
		// built.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context_);
		SQLiteDatabase mDB = helper.getReadableDatabase();

		String sql;
		Cursor cursor;

		// The LEFT OUTER JOIN keeps the record when it has no field, and the bunya columns are
		// then null.
		sql = "SELECT endai_number, endai_name, shoroku, fk_trn_session, imgfile_name1, imgfile_name2, kyodo_clear, pk_mst_bunya, bunya_name FROM trn_endai "
				+ "LEFT OUTER JOIN mst_bunya ON trn_endai.fk_mst_bunya = mst_bunya.pk_mst_bunya "
				+ "WHERE pk_trn_endai = ?";

		cursor = mDB.rawQuery(sql, new String[]{pkTrnEndai});
		// Assumes the id exists in trn_endai; on an empty cursor, the getString calls throw.
		cursor.moveToFirst();
		String endaiNumber = cursor.getString(0);
		String endaiName = cursor.getString(1);
		String shoroku = cursor.getString(2);
		String sessionId = cursor.getString(3);
		String imgFileName1 = cursor.getString(4);
		String imgFileName2 = cursor.getString(5);
		String kyodoClear = cursor.getString(6);
		String pkMstBunya = cursor.getString(7);
		String bunyaName = cursor.getString(8);
		cursor.close();

		if (shoroku != null) {
			// replaceAll takes a regex, so the braces are escaped. The class token is removed and
			// the path token becomes a fixed image base address.
			shoroku = shoroku.replaceAll("\\{elimgclass\\}", "");
			shoroku = shoroku.replaceAll("\\{elimgpass\\}", "http://www.app-host.example/conf/i/elimg/");
		}

		// Because the joins are INNER, a session without a matching form, date or venue row
		// returns no row.
		sql =
			"SELECT trn_session.session_name, trn_session.start_time, trn_session.end_time"
			+ ", mst_keisiki.keisiki_name"
			+ ", mst_nittei.kaisaibi"
			+ ", mst_kaijo.pk_mst_kaijo, mst_kaijo.kaijo_name"
			+ ", trn_session.kyosaisha_name"
			+ " FROM trn_session"
			+ " INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki"
			+ " INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei"
			+ " INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo"
			+ " WHERE pk_trn_session=?"
		;

		cursor = mDB.rawQuery(sql, new String[]{sessionId});
		cursor.moveToFirst();
		String sessionName = cursor.getString(0);
		String startTime = cursor.getString(1);
		String endTime = cursor.getString(2);
		String keisikiName = cursor.getString(3);
		String kaisaibi = cursor.getString(4);
		String kaijoNo = cursor.getString(5);
		String kaijoName = cursor.getString(6);
		String kyosaishaName = cursor.getString(7);
		cursor.close();

		// If the template could not be read, the page loads an empty document, although the
		// queries above have already run.
		String html = "";
		if (sb != null) {
			html = sb.toString();


			// FontSize
			String fontSizeString = Integer.toString(MyFontSize.fontSize_);
			// replace substitutes literal text and changes every occurrence of the placeholder.
			html = html.replace("{FONTSIZE}", fontSizeString);


			// 形式名
			if (keisikiName != null) {
				html = html.replace("{KEISHIKI}", keisikiName);
			}
			else {
				html = html.replace("{KEISHIKI}", "");
			}


			// セッション
			html = html.replace("href=\"session://1\"", "href=\"javascript:Android.showSession('"+sessionId+"');\"");
			if (sessionName != null) {
				html = html.replace("{SESSION}", sessionName);
			}
			else {
				html = html.replace("{SESSION}", "");
			}


			// マップ
			if (kaijoNo != null) {
				html = html.replaceAll("href=\"map\\:\\/\\/\\{KAIJONO\\}\"", "href=\"javascript:Android.showSessionByKaijo('"+kaijoNo+"');\"");
			}
			else {
				html = html.replaceAll("\\{KAIJONO\\}", "");
			}


			// 会場
			if (kaijoName != null) {
				html = html.replace("{KAIJO}", kaijoName);
			}
			else {
				html = html.replace("{KAIJO}", "");
			}


			// 開催日
			if (kaisaibi != null) {
				html = html.replace("{STARTDATE}", kaisaibi);
			}
			else {
				html = html.replace("{STARTDATE}", "");
			}


			// 開始時間
			if (startTime != null && endTime != null) {
				// For example, "09:00" and "10:30" give "09:00 - 10:30"; a start time alone gives
				// "09:00 - "; with no start time the field is empty even if an end time exists.
				html = html.replace("{STARTTIME}", startTime + " - " + endTime);
			}
			else if (startTime != null) {
				html = html.replace("{STARTTIME}", startTime + " - ");
			}
			else {
				html = html.replace("{STARTTIME}", "");
			}


			// 共催者
			if (kyosaishaName != null) {
				html = html.replace("{KYOSAI}", kyosaishaName);
			}
			else {
				html = html.replace("{KYOSAI}", "");
			}


			// The value is inserted unchanged.
			html = html.replace("{KYOTYOCLR}", kyodoClear);


			// 座長
			sql = "SELECT post, sikai_name, shozoku_list FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order";
			cursor = mDB.rawQuery(sql, new String[]{sessionId});
			int i = 1;
			String sql1;
			while (cursor.moveToNext()) {
				String zathoNameOrg = cursor.getString(1);
				String sikaiName = Common.toDisplayName(cursor.getString(1));
				String shozokuList = cursor.getString(2);

				if (sikaiName != null && !sikaiName.equals("") && cursor.getString(0) != null && !cursor.getString(0).equals("")) {
					// The post is added before the name with a full-width parenthesis; for
					// example, post "P" and name "N" give "P）N".
					sikaiName = cursor.getString(0) + "）" + sikaiName;
				}

				if (sikaiName != null) {
					html = html.replace("{ZATYO" + (i) + "}", sikaiName);
					// The link carries the display name without the post, escaped for use inside
					// the single-quoted JavaScript argument.
					html = html.replace(
						"href=\"zatyo://" + (i) + "\"",
						"href=\"javascript:Android.searchSessionByZatyo('" + SponsorActivity.escapeJsString(Common.toDisplayName(zathoNameOrg)) + "');\""
					);
				}
				else {
					html = html.replace("{ZATYO" + (i) + "}", "");
				}

				if (shozokuList != null && !shozokuList.equals("")) {
					// shozokuList is placed directly into IN (...), so it must be a
					// comma-separated list of display_order values; for example, "1,3" selects
					// affiliations 1 and 3, which are then joined as "A/B".
					sql1 = String.format(
						"SELECT shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session=? AND display_order IN (%s) ORDER BY display_order"
						, shozokuList
					);
					Cursor cursor2 = mDB.rawQuery(sql1, new String[]{sessionId});
					String sikaiShozoku = "";
					String sp2 = "";
					while (cursor2.moveToNext()) {
						sikaiShozoku += sp2 + Common.toPlainText(cursor2.getString(0));
						sp2 = "/";
					}
					cursor2.close();

					html = html.replace(
						"{ZATYOSHOZOKU" + (i) + "}",
						sikaiShozoku
					);
				}
				else {
					html = html.replace("{ZATYOSHOZOKU" + (i) + "}", "");
				}

				i++;
			}
			cursor.close();
			// Clears the placeholders for chair slots with no row. Since "." does not match a line
			// break, one match runs from the first {ZATYO to the last } on the same line.
			html = html.replaceAll("\\{ZATYO.*\\}", "");


			// 演題番号
			if (endaiNumber != null) {
				html = html.replace("{ENDAINO}", endaiNumber);
			}
			else {
				html = html.replace("{ENDAINO}", "");
			}


			// 演題
			if (endaiName != null) {
				html = html.replace("{ENDAI}", endaiName);
			}
			else {
				html = html.replace("{ENDAI}", "");
			}


			// 分野
			if (pkMstBunya != null) {
				// The field link is rewritten only when the join found a field.
				html = html.replace("href=\"bunya://1\"", String.format("href=\"javascript:Android.showBunyaList('%s');\"", pkMstBunya));
			}
			if (bunyaName != null) {
				html = html.replace("{BUNYA}", bunyaName);
			}
			else {
				html = html.replace("{BUNYA}", "");
			}


			// 演者
			sql = "SELECT post, chosha_name, shozoku_list FROM trn_chosha WHERE fk_trn_endai=? ORDER BY display_order";
			cursor = mDB.rawQuery(sql, new String[]{pkTrnEndai});
			i = 1;
			while (cursor.moveToNext()) {
				String choshaNameOrg = cursor.getString(1);
				String choshaName = Common.toDisplayName(cursor.getString(1));

				if (choshaName != null && !choshaName.equals("") && cursor.getString(0) != null && !cursor.getString(0).equals("")) {
					choshaName = cursor.getString(0) + "）" + choshaName;
				}

				// Read after the post check; it controls the affiliation step below.
				String shozokuList = cursor.getString(2);

				if (choshaName != null) {
					html = html.replace("{CHOSHA" + (i) + "}", choshaName);
					html = html.replace(
						"href=\"chosha://" + (i) + "\"",
						"href=\"javascript:Android.searchEndaiByChosha('" + SponsorActivity.escapeJsString(Common.toDisplayName(choshaNameOrg)) + "');\""
					);
				}
				else {
					html = html.replace("{CHOSHA" + (i) + "}", "");
				}

				if (shozokuList != null) {
					// Both the record id and the list are formatted straight into the SQL, so no
					// bind arguments are passed.
					sql1 = "SELECT shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai = %s AND display_order IN (%s) ORDER BY display_order";
					sql1 = String.format(sql1, pkTrnEndai, shozokuList);
					Cursor cursor2 = mDB.rawQuery(sql1, null);
					String shozokuNames = "";
					while (cursor2.moveToNext()) {
						String shozoku = cursor2.getString(0);

						if ("".equals(shozokuNames)) {
							shozokuNames = shozoku;
						}
						else {
							shozokuNames += "/" + shozoku;
						}
					}
					cursor2.close();

					html = html.replace("{CHOSHASHOZOKU" + (i) + "}", shozokuNames);
					// i advances in both branches, so placeholder numbers follow the row order.
					i++;
				}
				else {
					html = html.replace("{CHOSHASHOZOKU" + (i) + "}", "");
					i++;
				}
			}
			cursor.close();
			// Clears the leftover author placeholders for slots that got no row.
			html = html.replaceAll("\\{CHOSHA.*\\}", "");


			// 抄録イメージ1
			if (imgFileName1 != null && !imgFileName1.equals("")) {
				// The image is placed before a fresh {SHOROKU}, which the abstract text replaces
				// later. The timestamp gives each build a different image URL.
				html = html.replace("{SHOROKU}", String.format(
					"<img src=\"%s?t=%s\" style=\"float:left; width:100px; margin:3px 10px 5px 0;\"/>{SHOROKU}"
					, imgFileName1
					, new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date())
				).toString());
			}


			// チャート
			if (imgFileName2 != null && !imgFileName2.equals("")) {
				// Reads chart_url from the sys_settei row whose key is 3; that row must exist, or
				// getString throws.
				cursor = mDB.query("sys_settei", new String[]{"chart_url"}, "pk_sys_settei=3", null, null, null, null);
				cursor.moveToNext();
				String chartUrl = cursor.getString(0);
				cursor.close();

				// When the chart comes from a remote URL and the device is offline, a notice
				// follows {SHOROKU} and {IMGFILE_NAME2} is cleared, so the replacement below finds
				// nothing to fill.
				if (!chartUrl.equals("") && !Common.isConnected(this.context_)) {
					html = html.replace(
						"{SHOROKU}",
						"{SHOROKU}<div style=\"clear:both;margin:0px 10px 0px 10px; text-align:center;height:50px;border:solid 1px #999999;padding-top:20px;\">" + this.context_.getString(R.string.shorokuNeedInternet) + "</div>"
					);
					html = html.replace("{IMGFILE_NAME2}", "");
				}

				if (chartUrl.equals("")) {
					// An empty chart URL means the image name stays relative to the base URL's
					// image directory; otherwise the URL is prefixed, so prefix P and name x.png
					// give Px.png.
					html = html.replace(
						"{IMGFILE_NAME2}",
						"<div style=\\\"clear:both;margin:0px 10px 0px 10px;\\\"><img src=\\\"" + imgFileName2 + "\\\" style=\\\"max-width:100%;\\\" onclick=\\\"Android.showChart('" + imgFileName2 + "');\\\" /></div>"
					);
				}
				else {
					html = html.replace(
						"{IMGFILE_NAME2}",
						"<div style=\\\"clear:both;margin:0px 10px 0px 10px;\\\"><img src=\\\"" + chartUrl + imgFileName2 + "\\\" style=\\\"max-width:100%;\\\" onclick=\\\"Android.showChart('" + imgFileName2 + "');\\\" /></div>"
					);
				}
			}
			else {
				html = html.replace("{IMGFILE_NAME2}", "");
			}


			// 抄録
			if (shoroku != null && !shoroku.equals("")) {
				// Filled last, so any image inserted earlier stays before the text and any offline
				// notice stays after it.
				html = html.replace("{SHOROKU}", shoroku);
			}
			else {
				html = html.replace("{SHOROKU}", this.context_.getString(R.string.shorokuNoAbstract));
			}


			// インターネット接続状態
			if (Common.isConnected(this.context_) || !Common.hasProtocol(imgFileName2)) {
				// 1 when the device is online or when the second image name has no protocol
				// according to Common.hasProtocol; otherwise 0.
				html = html.replace("{INTERNET_CONNECT}", "1");
			}
			else {
				html = html.replace("{INTERNET_CONNECT}", "0");
			}
		}
		mDB.close();

		// The image directory is the base URL, so relative image names in the HTML resolve to
		// local files.
		webView.loadDataWithBaseURL(
			"file://" + MyResources.getImgPath().getPath() + "/"
			, html
			, "text/html"
			, "UTF-8"
			, "about:blank"
		);

		return webView;
	}

	/**
	 * Subclassed so the adapter can call the protected onScrollChanged through applyAfterMoveFix.
	 */
	private class MyWebView extends WebView {
		private MyWebView(Context context) {
			super(context);
		}

		// Re-notifies the current scroll position so the view refreshes after a page change
		private void applyAfterMoveFix() {
			onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
		}
	}
}
