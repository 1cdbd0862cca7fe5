/*
 * Shows one sponsor's detail page in a WebView by filling placeholders in a sponsors.html template
 * with rows from the local SQLite database. onCreate reads the stored font size and sets up the
 * shrink and enlarge buttons. It also loads the ordered list of sponsor ids into sponsors_.
 * onResume calls showContent, which queries the sponsor for id_, points previous/next at its
 * neighbours in that list and rebuilds the WebView. Those buttons change id_ and call showContent
 * again, setFontSize saves and applies a new size, and JavaScriptInterface, exposed to the page as
 * "Android", opens session or exhibitor screens from links.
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class SponsorActivity extends Activity {
	private ImageView prePageButton_;
	private ImageView nextPageButton_;
	private ImageView smallButton_;
	private ImageView largeButton_;
	/**
	 * Primary key of the sponsor on screen, taken from the "id" extra in onCreate and replaced by
	 * the previous/next click handlers; it stays 0 when the intent has no extras.
	 */
	private int id_;

	/**
	 * Sponsor primary keys in display order, filled once in onCreate; showContent finds id_ in it
	 * to pick the neighbouring sponsors.
	 */
	private ArrayList<Integer> sponsors_;
	/**
	 * 0 until the first showContent call; after that each call removes the old WebView from the
	 * layout and creates a fresh one.
	 */
	private int status_ = 0;
	/**
	 * Not in the layout until showContent adds it; setFontSize runs its script on whichever
	 * instance is current.
	 */
	private WebView webView_;

	/** 画面作成時のイベント
	 *  @param Bundle savedInstanceState
	 *  @return なし
	 **/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sponsor);

        webView_ = new WebView(this);

        prePageButton_ = (ImageView)findViewById(R.id.prepage);
        nextPageButton_ = (ImageView)findViewById(R.id.nextpage);
        smallButton_ = (ImageView)findViewById(R.id.small);
        largeButton_ = (ImageView)findViewById(R.id.large);

        //サイドボタンの生成
        final ImageView homeBtn =(ImageView) findViewById(R.id.home);

        //Touchリスナーの登録
        homeBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only swaps the pressed image; returning false leaves the event unconsumed, so
				// the click listener still fires.
				switch(event.getAction()){
	        		case MotionEvent.ACTION_DOWN: //ボタンが押された時
	        			homeBtn.setImageResource( R.drawable.btn_home_tap ); //画像切り替え
	        			break;
	        		default: //その他のイベント
	        			homeBtn.setImageResource( R.drawable.btn_home ); //画像切り替え
	        			break;
	        	}
				return false;
			}
		});

		//クリックリスナーの登録
        homeBtn.setOnClickListener( new OnClickListener() {
        	public void onClick( View v ) {
        		// 画面生成処理
        		Intent intent = new Intent( SponsorActivity.this, MainActivity.class );
        		// If a MainActivity is already in the task, the activities above it, this one
        		// included, are finished and that instance is brought back rather than a new one
        		// stacked on top.
        		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        		intent.putExtra( "noUpdate", true );
        		startActivity( intent );
        	}
        });

        //遷移元から渡されたデータを取り出す
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
        	// Bundle.getInt gives 0 when the key is absent.
        	id_ = extras.getInt("id");
        }

    	//データベースからフォントサイズを取得
     	MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
    	SQLiteDatabase mDB = helper.getReadableDatabase();
    	String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
    	Cursor cursor = mDB.rawQuery(sql, new String[] {});

    	cursor.moveToFirst();
 		// The button states below come from this stored value: 14 enables both buttons, 12 greys
 		// out shrinking and 16 greys out enlarging.
 		Integer fontSize = cursor.getInt(0);
 		cursor.close();
 		// プロセスの再開でこの画面から始まった場合は MyFontSize が未読込（0）
 		if (MyFontSize.fontSize_ == 0) MyFontSize.fontSize_ = fontSize;

 		//縮小はベースが14なので、マイナス2まで
 		if(fontSize > 12){
 			smallButton_.setEnabled(true);
 			smallButton_.setImageResource(R.drawable.btn_fontmin);

 			//Touchリスナーの登録
 	        smallButton_.setOnTouchListener(new OnTouchListener() {
 				@Override
 				public boolean onTouch(View v, MotionEvent event) {
 					switch(event.getAction()){
 		        		case MotionEvent.ACTION_DOWN: //ボタンが押された時
 		        			smallButton_.setImageResource( R.drawable.btn_fontmin_tap ); //画像切り替え
 		        			break;
 		        		default: //その他のイベント
 		        			smallButton_.setImageResource( R.drawable.btn_fontmin ); //画像切り替え
 		        			break;
 		        	}
 					return false;
 				}
 			});

 			smallButton_.setOnClickListener(new OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					// Each tap lowers the size by 2; setFontSize then re-evaluates both button
 					// states for the new size.
 					setFontSize(-2);
 				}
 			});
 		}else{
 			smallButton_.setEnabled(false);
 			smallButton_.setImageResource(R.drawable.btn_fontmin_gray);
 		}

 		//拡大は16がリミットとする
 		if(fontSize < 16){
 			largeButton_.setEnabled(true);
 			largeButton_.setImageResource(R.drawable.btn_fontmax);

 			//Touchリスナーの登録
 	        largeButton_.setOnTouchListener(new OnTouchListener() {
 				@Override
 				public boolean onTouch(View v, MotionEvent event) {
 					switch(event.getAction()){
 		        		case MotionEvent.ACTION_DOWN: //ボタンが押された時
 		        			largeButton_.setImageResource( R.drawable.btn_fontmax_tap ); //画像切り替え
 		        			break;
 		        		default: //その他のイベント
 		        			largeButton_.setImageResource( R.drawable.btn_fontmax ); //画像切り替え
 		        			break;
 		        	}
 					return false;
 				}
 			});

 			largeButton_.setOnClickListener(new OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					setFontSize(2);
 				}
 			});
 		}else{
 			largeButton_.setEnabled(false);
 			largeButton_.setImageResource(R.drawable.btn_fontmax_gray);
 		}

 		sponsors_ = new ArrayList<Integer>();

 		StringBuffer sqlBfr = new StringBuffer();
 		sqlBfr.append("SELECT trn_sponsor.pk_trn_sponsor FROM trn_sponsor INNER JOIN mst_sponsor_class ON trn_sponsor.fk_mst_sponsor_class = mst_sponsor_class.pk_mst_sponsor_class ORDER BY ");

 		//スポンサーの並び順
 		int sort = 0;

 		// sort is 0 here, so the default branch orders by class display_order and then by
 		// upper-cased furigana; case 1 would order by furigana alone.
 		switch(sort){
 			//スポンサー自体のふりがな順
 			case 1:
 				sqlBfr.append("UPPER(trn_sponsor.furigana)");
 				break;

 			//スポンサー区分ごと->スポンサー自体のふりがな順
 			case 0:
 			default:
 				sqlBfr.append("mst_sponsor_class.display_order, UPPER(trn_sponsor.furigana)");
 				break;
 		}

 		// Uses the same inner join as the detail query in showContent, so a sponsor without a
 		// class row is in neither the list nor the detail view.
 		cursor = mDB.rawQuery(sqlBfr.toString(), null);

 		while (cursor.moveToNext()) {
 			sponsors_.add(cursor.getInt(0));
 		}
 		cursor.close();

 		// Closed here; showContent and setFontSize each open their own connection.
 		mDB.close();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, the first one after onCreate included, so the page is rebuilt
		// whenever the screen comes back to the front.
		showContent();
	}

	/**
	 * 画面にデータを表示する。
	 *
	 */
	private void showContent() {
		// This connection stays open through the getSessionName lookups below and is closed only
		// after the template is filled.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
    	SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;

		String sponsorName;
		String logo;
		String webSite;
		String description;
		String sessionNo;
		String company;
		int fkTrnExhibitor;

		try{
			// The left join keeps sponsors with no exhibitor; their company column is then null,
			// which leaves the exhibition placeholder empty.
			cursor = mDB.rawQuery("SELECT trn_sponsor.sponsor_name, " +
					"trn_sponsor.logo, " +
					"trn_sponsor.web_site, " +
					"trn_sponsor.description, " +
					"trn_sponsor.session_no, " +
					"trn_exhibitor.company, " +
							"trn_sponsor.fk_trn_exhibitor " +
					"FROM trn_sponsor INNER JOIN mst_sponsor_class ON trn_sponsor.fk_mst_sponsor_class = mst_sponsor_class.pk_mst_sponsor_class " +
					"LEFT OUTER JOIN trn_exhibitor ON trn_sponsor.fk_trn_exhibitor = trn_exhibitor.pk_trn_exhibitor " +
					"WHERE trn_sponsor.pk_trn_sponsor = ?", new String[] {Integer.toString(id_)});

			cursor.moveToFirst();
			sponsorName = cursor.getString(0);
			logo = cursor.getString(1);
			webSite = cursor.getString(2);
			description = cursor.getString(3);
			sessionNo = cursor.getString(4);
			company = cursor.getString(5);
			fkTrnExhibitor = cursor.getInt(6);
		}finally{
			if (cursor != null) {
				cursor.close();
			}
		}

		//セッションナンバー取得
		String[] sessionNos;
		// session_no is a comma-separated list: "A,B" gives two entries that fill {SESSION1} and
		// {SESSION2}. A null or empty value gives no entries and so no session links.
		if(sessionNo != null && !"".equals(sessionNo)){
			sessionNos = sessionNo.split(",");
		}else{
			sessionNos = new String[0];
		}

		//前後のスポンサーへのボタン更新
		if(sponsors_.size() > 1){
			boolean hasPrev = false;
			boolean hasNext = false;

			//現在のスポンサーの位置取得
			int idIndex = sponsors_.indexOf(id_);

			//前後の有無を判定
			if(idIndex == 0){
				hasNext = true;
			}else if(idIndex < sponsors_.size() - 1){
				hasPrev = true;
				hasNext = true;
			}else{
				hasPrev = true;
			}

			//前へ
			if(hasPrev){
				prePageButton_.setEnabled(true);
				prePageButton_.setImageResource(R.drawable.btn_prev);

				//Touchリスナーの登録
				prePageButton_.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
			        		case MotionEvent.ACTION_DOWN: //ボタンが押された時
			        			prePageButton_.setImageResource( R.drawable.btn_prev_tap ); //画像切り替え
			        			break;
			        		default: //その他のイベント
			        			prePageButton_.setImageResource( R.drawable.btn_prev ); //画像切り替え
			        			break;
			        	}
						return false;
					}
				});

				//IDを保持
				prePageButton_.setTag(R.string.tag1, sponsors_.get(idIndex - 1));

				prePageButton_.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// id_ is changed before the redraw, so showContent queries the neighbour
						// while sponsors_ stays as loaded in onCreate.
						id_ = (Integer) v.getTag(R.string.tag1);
						showContent();
					}
				});
			}else{
				prePageButton_.setEnabled(false);
				prePageButton_.setImageResource(R.drawable.btn_prev_gray);
			}

			//次へ
			if(hasNext){
				nextPageButton_.setEnabled(true);
				nextPageButton_.setImageResource(R.drawable.btn_next);

				//Touchリスナーの登録
				nextPageButton_.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
			        		case MotionEvent.ACTION_DOWN: //ボタンが押された時
			        			nextPageButton_.setImageResource( R.drawable.btn_next_tap ); //画像切り替え
			        			break;
			        		default: //その他のイベント
			        			nextPageButton_.setImageResource( R.drawable.btn_next ); //画像切り替え
			        			break;
			        	}
						return false;
					}
				});

				//IDを保持
				nextPageButton_.setTag(R.string.tag1, sponsors_.get(idIndex + 1));

				nextPageButton_.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						id_ = (Integer) v.getTag(R.string.tag1);
						showContent();
					}
				});
			}else{
				nextPageButton_.setEnabled(false);
				nextPageButton_.setImageResource(R.drawable.btn_next_gray);
			}
		}

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);

		//スポンサーHTMLファイルの読み込み
		String html ="";
		StringBuffer sb = null;
		BufferedReader reader = null;

		try {
			// The reader is built without a charset, so the platform default is used; characters
			// are appended one at a time until read returns -1.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(MyResources.getHtmlPath(), "sponsors.html"))));

			sb = new StringBuffer();
			while (true) {
				int c = reader.read();
				if (c == -1) {
					break;
				}

				sb.append((char) c);
			}

		}catch (Exception ex){
			// If the file cannot be opened, sb stays null, the placeholder block is skipped and
			// the WebView loads the empty html string.
			Log.w("MySchedule", ex.getMessage());
		}finally{
			try {
				if (reader != null) {
					reader.close();
				}
			}catch(IOException ioe){
				//無視
			}
		}

		if (sb != null) {
			html = sb.toString();

			// フォントサイズ設定
			String fontSizeString = Integer.toString(MyFontSize.fontSize_);
			// MyFontSize.fontSize_ is kept in step with the database by setFontSize, so a rebuilt
			// page keeps the chosen size.
			html = html.replace("{FONTSIZE}", fontSizeString);

			// インターネット接続確認
			if(Common.isConnected(this)) {
				html = html.replace("{INTERNET_CONNECT}", "1");
			}
			else {
				html = html.replace("{INTERNET_CONNECT}", "0");
			}

			// ASCII and full-width spaces are stripped before the empty test, so a logo value made
			// only of spaces counts as missing. The logo name is appended to the sponsorLogoUrl
			// resource and HTML-encoded.
			if(logo != null && !logo.replaceAll(" ", "").replaceAll("　", "").equals("")){
				String logoURL = getString(R.string.sponsorLogoUrl);
				html = html.replace("{LOGOURL}",  TextUtils.htmlEncode(logoURL + logo));
			}else {
        		html = html.replace("{LOGOURL}",  "");
        	}

			if(sponsorName != null){
				html = html.replace("{COMPANYNAME}",  TextUtils.htmlEncode(sponsorName));
			} else {
        		html = html.replace("{COMPANYNAME}",  "");
        	}

			if(webSite != null && !webSite.replaceAll(" ", "").replaceAll("　", "").equals("")){
				// replaceAll treats its replacement as a pattern, so quoteReplacement keeps any $
				// or backslash in the encoded URL from being read as group references.
				html = html.replaceAll("\\{WEBSITE\\}", Matcher.quoteReplacement(TextUtils.htmlEncode(webSite)));
			}else{
				html = html.replaceAll("\\{WEBSITE\\}", "");
			}

			if(description != null && !description.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{CONTENT}",  TextUtils.htmlEncode(description));
			} else {
        		html = html.replace("{CONTENT}",  "");
        	}

			//セッションのリンク挿入
			if(sessionNos.length > 0){
				for(int i = 1; i <= sessionNos.length; i++){
					String sessionName = getSessionName(sessionNos[i-1], mDB);

					if(sessionName != null && !"".equals(sessionName)) {
						html = html.replace("{SESSION" + i + "}",  TextUtils.htmlEncode(sessionName));
						// The session number is escaped for a single-quoted JavaScript string and
						// then HTML-encoded, because the browser decodes the attribute's entities
						// before the script sees it.
						html = html.replace("href=\"session://" + i + "\"", "href=\"javascript:Android.showSessionBySessionNo('" + TextUtils.htmlEncode(escapeJsString(sessionNos[i-1])) + "')\"");
					}
				}
			}
			// Clears leftover session placeholders. The .* is greedy and stays within one line, so
			// it removes everything from the first {SESSION to the last closing brace on that
			// line.
			html = html.replaceAll("\\{SESSION.*\\}", "");

			if(company != null && !company.replaceAll(" ", "").replaceAll("　", "").equals("")){
				html = html.replace("{EXHIBITION1}",  TextUtils.htmlEncode(company));
				// The exhibitor key goes into the call as a bare number and reaches showExhibitor
				// as an int.
				html = html.replace("href=\"exhibition://1\"", "href=\"javascript:Android.showExhibitor(" + fkTrnExhibitor + ")\"");
			}else{
				html = html.replace("{EXHIBITION1}",  "");
			}
		}
		// Closed only now because getSessionName above used this connection.
		mDB.close();
		// The first call adds the WebView made in onCreate; later calls swap it for a new one, so
		// the layout holds one WebView.
		if(status_ == 0){
			status_ ++;
		} else {
			// HTMLビューを一度削除して新規作成する
			linearLayout.removeView( webView_ );
			webView_ = new WebView(this);
		}
		webView_.setVerticalScrollbarOverlay(true);
		// The javascript: links and the font script in setFontSize both need JavaScript enabled.
		webView_.getSettings().setJavaScriptEnabled(true);
        webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		// The base URL is the image directory, so relative image paths in the template resolve
		// there.
		webView_.loadDataWithBaseURL(
				"file://" + MyResources.getImgPath().getPath() + "/", html, "text/html", "UTF-8", "about:blank");

		linearLayout.addView(webView_);
	}

	/**
	 * JavaScriptの文字列リテラル用にエスケープする
	 * @param s	文字列
	 * @return String	エスケープ後の文字列
	 */
	static String escapeJsString(String s){
		// Backslashes are doubled first; otherwise the backslashes added for quotes and line
		// breaks would be doubled again. Example: a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * セッションナンバーからセッション名を取得する
	 * @param sessionNo	セッションナンバー
	 * @param mDB	データベース
	 * @return String	セッション名
	 */
	private String getSessionName(String sessionNo, SQLiteDatabase mDB){
		Cursor cursor = null;
		try {
			// The session number is bound as an argument, so commas or quotes in it stay data.
			cursor = mDB.rawQuery("SELECT session_name FROM trn_session WHERE session_no = ?", new String[] {sessionNo});

			// On a new cursor, moveToNext moves to the first row. No row gives null.
			if (!cursor.moveToNext()) return null;

			return cursor.getString(0);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * フォントサイズを変更して更新する。
	 * @param point 拡大・縮小するポイント数
	 */
	private void setFontSize(int point){
		// Reads the stored size again instead of MyFontSize.fontSize_, then adds point. Example:
		// 14 + 2 = 16 disables enlarging and enables shrinking.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[] {});

		cursor.moveToFirst();
		Integer fontSize = cursor.getInt(0);
		cursor.close();

		//フォントサイズの加算・減算
		Integer newFontSize = fontSize + point;

		//設定DB更新
		ContentValues values = new ContentValues();
		values.put("font_size", newFontSize);
		// Saves the new size to the same settings row that onCreate reads, so it survives a
		// restart.
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);

		//アイコンの切り替え

		//縮小はベースが14なので、マイナス2まで
		if(newFontSize > 12){
			smallButton_.setEnabled(true);
			smallButton_.setImageResource(R.drawable.btn_fontmin);

			//Touchリスナーの登録
	        smallButton_.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
		        		case MotionEvent.ACTION_DOWN: //ボタンが押された時
		        			smallButton_.setImageResource( R.drawable.btn_fontmin_tap ); //画像切り替え
		        			break;
		        		default: //その他のイベント
		        			smallButton_.setImageResource( R.drawable.btn_fontmin ); //画像切り替え
		        			break;
		        	}
					return false;
				}
			});

			smallButton_.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike the handlers set in onCreate, these show the pressed image before
					// changing the size.
					smallButton_.setImageResource( R.drawable.btn_fontmin_tap );
					setFontSize(-2);
				}
			});
		}else{
			smallButton_.setEnabled(false);
			smallButton_.setImageResource(R.drawable.btn_fontmin_gray);
		}

 		//拡大は16がリミットとする
 		if(newFontSize < 16){
 			largeButton_.setEnabled(true);
 			largeButton_.setImageResource(R.drawable.btn_fontmax);

 			//Touchリスナーの登録
 	        largeButton_.setOnTouchListener(new OnTouchListener() {
 				@Override
 				public boolean onTouch(View v, MotionEvent event) {
 					switch(event.getAction()){
 		        		case MotionEvent.ACTION_DOWN: //ボタンが押された時
 		        			largeButton_.setImageResource( R.drawable.btn_fontmax_tap ); //画像切り替え
 		        			break;
 		        		default: //その他のイベント
 		        			largeButton_.setImageResource( R.drawable.btn_fontmax ); //画像切り替え
 		        			break;
 		        	}
 					return false;
 				}
 			});

 			largeButton_.setOnClickListener(new OnClickListener() {
 				@Override
 				public void onClick(View v) {
 					largeButton_.setImageResource( R.drawable.btn_fontmax_tap );
 					setFontSize(2);
 				}
 			});
 		}else{
 			largeButton_.setEnabled(false);
 			largeButton_.setImageResource(R.drawable.btn_fontmax_gray);
 		}

 		mDB.close();

 		// Updated so the next showContent fills {FONTSIZE} with the new value.
 		MyFontSize.fontSize_ = newFontSize;

 		//画面のフォントサイズ反映
 		String jscript = String.format("javascript:document.body.style.fontSize=%s + 'px'", Integer.toString(MyFontSize.fontSize_));
 		webView_.loadUrl(jscript);
	}



    /**
     *  Javascriptの関数の接続先
     **/
    class JavaScriptInterface {
        /** コンテキスト **/
    	Context context_;

    	/**
    	 *  コンストラクタ
    	 *  @param Context コンテキスト
    	 *  @return なし
    	 **/
    	JavaScriptInterface(Context context) {
            context_ = context;
        }

    	/**
    	 *  セッションナンバーからセッション情報画面へ遷移
    	 *  @param sessionNo セッションナンバー
    	 *  @return なし
    	 **/
    	public void showSessionBySessionNo(String sessionNo) {
    		// Called from the page's session links; looks up the session's primary key by its
    		// session number and opens SessionInfoActivity.
    		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			String sql = "SELECT pk_trn_session FROM trn_session WHERE session_no = ?";
			Cursor cursor = mDB.rawQuery( sql, new String[] { sessionNo } );

			cursor.moveToFirst();
			String sessionId = cursor.getString(0);
			cursor.close();
			mDB.close();

    		// インテント作成
            Intent intent = new Intent(SponsorActivity.this, SessionInfoActivity.class);
            // The key is read as a string and passed under "text".
            intent.putExtra("text", sessionId);		// セッションID
            startActivity(intent);
    	}

        /**
    	 *  出展者IDから出展者詳細画面へ遷移
    	 *  @param pkTrnExhibitor 出展者ID
    	 *  @return なし
    	 **/
    	public void showExhibitor(int pkTrnExhibitor) {
            Intent intent = new Intent(SponsorActivity.this, TenjiActivity.class);
            // The exhibitor primary key from the link is passed as an int under "id".
            intent.putExtra("id", pkTrnExhibitor);
            startActivity(intent);
    	}
    }
}
