/*
 * Shows one sponsor's detail page in a WebView, built from an HTML template file whose
 * placeholders are filled from that sponsor's database row. onCreate reads the stored font size,
 * wires the home and font-size buttons, and loads the ordered list of sponsor ids. onResume then
 * calls showContent, which renders the page for id_ and sets up prev/next buttons that change id_
 * and render again. setFontSize stores a change of two points and applies it to the visible page
 * through JavaScript. Links in the page call back through JavaScriptInterface, bound as "Android",
 * to open session or exhibitor screens, and MyFontSize.fontSize_ holds the size used when the
 * template is filled.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * スポンサー詳細画面
 *
 */
public class LinkActivity extends Activity {

	/**
	 * 表示データのレコードID
	 */
	private int id_;
	
	/**
	 * スポンサー一覧
	 */
	private ArrayList<Integer> sponsors_;

	/**
	 * WebView
	 */
	private WebView webView_;
	
	/**
	 * 画面の状態
	 */
	private int status_ = 0;

	/**
	 * 前ページボタン
	 */
	private ImageView prePageButton_;
	
	/**
	 * 次ページボタン
	 */
	private ImageView nextPageButton_;
	
	/**
	 * 縮小ボタン
	 */
	private ImageView smallButton_;

	/**
	 * 拡大ボタン
	 */
	private ImageView largeButton_;	
	
	/**
	 *  画面作成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// レイアウト設定
		setContentView(R.layout.sponsor);
		
		// ヘッダ作成
		TextView textView = (TextView)findViewById(R.id.TextView01);
		textView.setText(getString(R.string.linkInfo));

		// This WebView is only added to the layout by showContent, and status_ records that this
		// first instance has been used.
		webView_ = new WebView(this);

		// 前ページボタン
		prePageButton_ = (ImageView)findViewById( R.id.prepage );
		
		// 次ページボタン
		nextPageButton_ = (ImageView)findViewById( R.id.nextpage );
		
		// 縮小ボタン
		smallButton_ = (ImageView)findViewById( R.id.small );
		
		// 拡大ボタン
		largeButton_ = (ImageView)findViewById( R.id.large );
		
		// 「ホーム」ボタン
		final ImageView homeBtn = (ImageView) findViewById(R.id.home);
		
		// The touch listener only swaps the pressed and normal images; returning false lets the
		// event go on, so the click listener below still fires.
		homeBtn.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	homeBtn.setImageResource(R.drawable.btn_home_tap);
                    break;
                default:
                	homeBtn.setImageResource(R.drawable.btn_home);
                    break;
                }
				return false;
			}
		});

		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it;
				it = new Intent(LinkActivity.this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity to the front by finishing the
				// activities above it, and the "noUpdate" extra is passed as true.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("noUpdate", true);
				startActivity(it);
			}
			
		});

		// 渡された値を取得
		Bundle extras = getIntent().getExtras();
		// Without extras, id_ keeps its default of 0.
		if(extras != null) {
			id_ = extras.getInt("id");
		}

		// フォントサイズの取得
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        // The font size is stored in the font_size column of the sys_settei row whose key is 3;
        // the same query is repeated in setFontSize.
        String sql = "SELECT " + "font_size" + " FROM " + "sys_settei"
        	+ " WHERE " + "pk_sys_settei" + " = 3";
        Cursor cursor;
        cursor = mDB.rawQuery(sql, new String[]{});

        cursor.moveToFirst();
        Integer fontSize = cursor.getInt(0);
        cursor.close();
        // プロセスの再開でこの画面から始まった場合は MyFontSize が未読込（0）
        if (MyFontSize.fontSize_ == 0) MyFontSize.fontSize_ = fontSize;

        // 「−」ボタン
		if( fontSize > 12 ) {
			// Minus is active only above 12 and plus only below 16, and each press changes the
			// size by 2; for example, at 14 both are active, and one press of minus gives 12,
			// which greys out minus.
			smallButton_.setEnabled(true);
			smallButton_.setImageResource(R.drawable.btn_fontmin);
			smallButton_.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	smallButton_.setImageResource(R.drawable.btn_fontmin_tap);
                        break;
                    default:
                    	smallButton_.setImageResource(R.drawable.btn_fontmin);
                        break;
                    }
					return false;
				}
			});

			smallButton_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFontSize(-2);
				}
			});
		} else {
    		smallButton_.setEnabled(false);
    		smallButton_.setImageResource(R.drawable.btn_fontmin_gray);
		}

		// 「＋」ボタン
        if( fontSize < 16 ) {
    		largeButton_.setEnabled(true);
    		largeButton_.setImageResource(R.drawable.btn_fontmax);
    		largeButton_.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	largeButton_.setImageResource(R.drawable.btn_fontmax_tap);
                        break;
                    default:
                    	largeButton_.setImageResource(R.drawable.btn_fontmax);
                        break;
                    }
					return false;
				}
			});

    		largeButton_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFontSize(+2);
				}
			});
        } else {
    		largeButton_.setEnabled(false);
    		largeButton_.setImageResource(R.drawable.btn_fontmax_gray);
        }

        // 一覧データの取得
        sponsors_ = new ArrayList<Integer>();

        // The id list is sorted by the same LinkListActivity.ORDER_BY setting as the list screen,
        // so prev/next step through sponsors in that order.
        StringBuffer sqlBfr = new StringBuffer();

        sqlBfr.append("SELECT ");
        sqlBfr.append("trn_sponsor2.pk_trn_sponsor");
        sqlBfr.append(" FROM ");
        sqlBfr.append("trn_sponsor2 INNER JOIN mst_sponsor_class2");
        sqlBfr.append(" ON ");
        sqlBfr.append("trn_sponsor2.fk_mst_sponsor_class = ");
        sqlBfr.append("mst_sponsor_class2.pk_mst_sponsor_class");

        sqlBfr.append(" ORDER BY ");

        switch(LinkListActivity.ORDER_BY) {
        case LinkListActivity.ORDER_BY_GROUP:
            sqlBfr.append("mst_sponsor_class2.display_order, UPPER(trn_sponsor2.furigana)");
            break;
        case LinkListActivity.ORDER_BY_KANA:
            sqlBfr.append("UPPER(trn_sponsor2.furigana)");
        }
        cursor = mDB.rawQuery(sqlBfr.toString(), null);
        while(cursor.moveToNext()) sponsors_.add(cursor.getInt(0));
        cursor.close();

        // Both cursors are closed before the connection is closed here.
        mDB.close();
	}

	/**
	 *  画面のレジューム処理
	 */
	@Override
	public void onResume() {

		super.onResume();
		// Runs on every resume, so the page is rebuilt from the current id_, which prev/next may
		// have changed.
		showContent();
	}
	/**
	 * コンテンツ表示
	 */
	private void showContent() {
		
		// DB接続
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		// This connection stays open until the session names have been looked up below, because
		// getSessionName takes it as an argument.
		SQLiteDatabase mDB = helper.getReadableDatabase();
		
		// スポンサー情報を取得し、画面に表示
		String  logo;
		String  sTitle;
		String  content;
		String  webSite;
		String  sessionNo;
		String  company;
		int     pkTrnExhibitor;
		String  session[];
		Cursor  cursor = null;
		
		try {
			cursor = mDB.rawQuery("SELECT " 
					+ "trn_sponsor2.sponsor_name, " 
					+ "trn_sponsor2.logo, " 
					+ "trn_sponsor2.web_site, " 
					+ "trn_sponsor2.description, "
					+ "trn_sponsor2.session_no, " 
					+ "trn_exhibitor.company, " 
					+ "trn_sponsor2.fk_trn_exhibitor" 					
					+ " FROM trn_sponsor2 INNER JOIN mst_sponsor_class2" 
					+ " ON trn_sponsor2.fk_mst_sponsor_class = mst_sponsor_class2.pk_mst_sponsor_class"
					+ " LEFT OUTER JOIN trn_exhibitor" 
					+ " ON trn_sponsor2.fk_trn_exhibitor = trn_exhibitor.pk_trn_exhibitor" 
					+ " WHERE trn_sponsor2.pk_trn_sponsor = ?", 
					new String[] {Integer.toString(id_)});
			// The column indexes 0 to 6 follow the order of the SELECT list; the LEFT OUTER JOIN
			// keeps the row when the sponsor has no exhibitor, and in that case company is null.
			cursor.moveToFirst();
			
			sTitle = cursor.getString(0);
			logo = cursor.getString(1);
			webSite = cursor.getString(2);
			content = cursor.getString(3);
			sessionNo = cursor.getString(4);
			company = cursor.getString(5);
			pkTrnExhibitor = cursor.getInt(6);
		} finally {
			if (cursor != null) cursor.close();
		}
			
		// session_no holds comma-separated numbers; for example, "A1,B2" gives {"A1","B2"}, which
		// fill {SESSION1} and {SESSION2} below. A null or empty value gives no sessions.
		if(sessionNo != null && !"".equals(sessionNo)) {
			session = sessionNo.split(",");
		} else {
			session = new String[0];
		}
	
	   	// 前後ページの存在を確認し、ボタンの活性化を制御
	    if( sponsors_.size() > 1 ) {
	    	boolean existPre = false;
	    	boolean existNext = false;

			// indexOf autoboxes id_ to an Integer and searches by value; with three ids, index 0
			// enables next only, 1 enables both, and 2 enables prev only. When there is at most
			// one sponsor, this block is skipped and the buttons keep their layout state.
			int idIndex = sponsors_.indexOf(id_);

			if( idIndex == 0 ) {
	            existNext = true;
			} else if( idIndex < sponsors_.size() - 1 ) {
	            existPre = true;
	            existNext = true;
			} else {
	            existPre = true;
			}

	    	if( existPre ) {
	    		prePageButton_.setEnabled(true);
	    		prePageButton_.setImageResource(R.drawable.btn_prev);
	    		prePageButton_.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
	                    case MotionEvent.ACTION_DOWN:
	                    	prePageButton_.setImageResource(R.drawable.btn_prev_tap);
	                        break;
	                    default:
	                    	prePageButton_.setImageResource(R.drawable.btn_prev);
	                        break;
	                    }
						return false;
					}
				});
	    		
		        // The target id is stored in the view's tag so the click handler reads the
		        // neighbour computed in this render.
		        prePageButton_.setTag(R.string.tag1, sponsors_.get(idIndex - 1));
	    		prePageButton_.setOnClickListener(new View.OnClickListener() {
					// The handler switches id_ and calls showContent directly, which rebuilds the
					// page and rebinds both buttons for the new position.
					public void onClick(View v) {
			    		// レコードIDを取得
						id_ = (Integer) v.getTag(R.string.tag1);
			    		// コンテンツを表示
				        showContent();
					}
	    		});
	    	} else {
	    		prePageButton_.setEnabled(false);
	    		prePageButton_.setImageResource(R.drawable.btn_prev_gray);
	    	}

	    	if( existNext ) {
	    		nextPageButton_.setEnabled(true);
	    		nextPageButton_.setImageResource(R.drawable.btn_next);
	    		nextPageButton_.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
	                    case MotionEvent.ACTION_DOWN:
	                    	nextPageButton_.setImageResource(R.drawable.btn_next_tap);
	                        break;
	                    default:
	                    	nextPageButton_.setImageResource(R.drawable.btn_next);
	                        break;
	                    }
						return false;
					}
				});

	    		// 遷移先のスポンサー(レコード)IDを渡す
	    		nextPageButton_.setTag(R.string.tag1, sponsors_.get(idIndex + 1));
	    		nextPageButton_.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
			    		// レコードIDを取得
						id_ = (Integer) v.getTag(R.string.tag1);
			    		// コンテンツを表示
				        showContent();
					}
	    		});
	    	} else {
	    		nextPageButton_.setEnabled(false);
	    		nextPageButton_.setImageResource(R.drawable.btn_next_gray);
	    	}
	    }
			
	    // Layoutを取得
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout02);

		// HTMLを読み込む
		StringBuffer sb = null;
		BufferedReader br = null;
		try {
			// The template is read one char at a time using the platform's default charset. If the
			// file cannot be opened, sb stays null.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(MyResources.getHtmlPath(), "sponsors.html"))));

			// HTMLファイルを読み込む
			sb = new StringBuffer();
			int c;
			while((c = br.read()) != -1) {
				sb.append((char)c);
			}
		} catch(Exception e) {
			Log.w("MySchedule", e.getMessage());
		} finally {
			try { if(br != null) br.close(); } catch(IOException e) {}
		}

		// HTMLデータの作成
		String html = "";
		// When the template could not be opened, html stays "" and the WebView shows an empty
		// page.
		if(sb != null) {
			html = sb.toString();

			// textSizeの設定
			String fsize = Integer.toString(MyFontSize.fontSize_);
			// The size comes from MyFontSize.fontSize_, not from the value read in onCreate, so it
			// reflects any change made by setFontSize.
			html = html.replace("{FONTSIZE}", fsize);
			
			// インターネット接続状態の取得
			if (Common.isConnected(this)) {
				html = html.replace("{INTERNET_CONNECT}", "1");
			} else {
				html = html.replace("{INTERNET_CONNECT}", "0");
			}
			
			// ロゴ
			if(logo != null && !logo.replaceAll(" ", "").replaceAll("　", "").equals("")) {
				// A logo counts as blank if it contains only ASCII or full-width spaces; otherwise
				// it is appended to the linkLogoUrl string resource.
				html = html.replace("{LOGOURL}", getString(R.string.linkLogoUrl) + logo);
			} else {
				html = html.replace("{LOGOURL}", "");
			}

			// タイトル
			if(sTitle != null) {
				// Database text is HTML-escaped before it is placed into the template.
				html = html.replace("{COMPANYNAME}", TextUtils.htmlEncode(sTitle));
			} else {
				html = html.replace("{COMPANYNAME}", "");
			}

			// 会社案内
			if(webSite != null && !webSite.replaceAll(" ", "").replaceAll("　", "").equals("")) {
				// The pattern is quoted and the replacement passed through quoteReplacement, so
				// every {WEBSITE} is replaced literally and any '$' or '\' in the value is not
				// read as a group reference.
				html = html.replaceAll(Pattern.quote("{WEBSITE}"), Matcher.quoteReplacement(TextUtils.htmlEncode(webSite)));
			} else {
				html = html.replaceAll(Pattern.quote("{WEBSITE}"), "");
			}

			// 説明文
			if(content != null && !content.replaceAll(" ", "").replaceAll("　", "").equals("")) {
				html = html.replace("{CONTENT}", TextUtils.htmlEncode(content));
			} else {
				html = html.replace("{CONTENT}", "");
			}	
			
			// セッション情報
			if(session.length > 0) {
				for(int i = 1; i <= session.length; i++) {
					String name = getSessionName(session[i-1], mDB);
					if(name != null && !"".equals(name)) {
						html = html.replace("{SESSION" + i + "}", TextUtils.htmlEncode(name));
						html = html.replace("href=\"session://" + i + "\"", "href=\"javascript:Android.showSessionBySessionNo('" + toScriptArgument(session[i-1]) + "')\"");
					}
				}
			}
			// 残ったセッションのプレースホルダを除去
			html = html.replaceAll("\\{SESSION.*\\}", "");
					
			// 出展情報
			if(company != null && !company.replaceAll(" ", "").replaceAll("　", "").equals("")) {
				html = html.replace("{EXHIBITION1}", TextUtils.htmlEncode(company));
				// The exhibitor key is an int, so it is inserted directly as a JavaScript number
				// argument.
				html = html.replace("href=\"exhibition://1\"", "href=\"javascript:Android.showExhibitor(" + pkTrnExhibitor + ")\"");
			} else {
				html = html.replace("{EXHIBITION1}", "");
			}
		}
		
		mDB.close();

		// The first render uses the WebView made in onCreate; each later render removes the
		// current one from the layout and creates a new one, which is added at the end.
		if(status_ == 0) {
			status_ += 1;
		} else {
			linearLayout.removeView(webView_);
			webView_ = new WebView(this);
		}

		webView_.setVerticalScrollbarOverlay(true);
		webView_.getSettings().setJavaScriptEnabled(true);
		// The interface is exposed under the name "Android", the name the rewritten session and
		// exhibitor links call.
		webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		String basePath = MyResources.getImgPath().getPath() + "/";


		// The base URL points at the image directory, so relative image paths in the template
		// resolve there.
		webView_.loadDataWithBaseURL("file://" + basePath, html, "text/html", "UTF-8", "about:blank");
		linearLayout.addView(webView_);
	}

	/**
	 * javascript:リンク内の文字列引数の作成
	 * @param value 値
	 * @return String 引数文字列
	 */
	private String toScriptArgument(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; for example, a'b becomes a\'b. Uri.encode then percent-encodes
		// other characters such as spaces ("A 1" gives "A%201") but leaves backslash and quote as
		// they are.
		String escaped = value.replace("\\", "\\\\").replace("'", "\\'");
		return Uri.encode(escaped, "\\'");
	}

	/**
	 * セッション名の取得
	 * @param sessionNo セッションNo
	 * @param mDB データベース
	 * @return String セッション名
	 */
	private String getSessionName(String sessionNo, SQLiteDatabase mDB) {
		
        Cursor cursor = null;
    	try {
    		cursor = mDB.rawQuery("SELECT session_name FROM trn_session" 
    				+ " WHERE session_no = ?", new String[] {sessionNo});
    		// Returns null when no session has this number, and the caller then leaves that
    		// placeholder unfilled.
    		if (!cursor.moveToNext()) return null;
    		return cursor.getString(0);
		} finally {
			if(cursor != null) cursor.close();
		}
	}
	
	
	/**
	 * フォントサイズ切り替え
	 *
	 */
	private void setFontSize(int point) {

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        String sql = "SELECT " + "font_size" + " FROM " + "sys_settei"
        	+ " WHERE " + "pk_sys_settei" + " = 3";
        Cursor cursor;
        cursor = mDB.rawQuery(sql, new String[]{});

        cursor.moveToFirst();
        Integer fontSize = cursor.getInt(0);
        cursor.close();

        // The new size is the stored value plus the step, and it is written back to the same row;
        // for example, 14 + 2 = 16, which greys out plus below.
        Integer newFontSize = fontSize + point;

        ContentValues cv = new ContentValues();
        cv.put("font_size", newFontSize);

        mDB.update("sys_settei", cv, "pk_sys_settei=3", null);

        // 「−」ボタン
        if( newFontSize > 12 ) {
			smallButton_.setEnabled(true);
			smallButton_.setImageResource(R.drawable.btn_fontmin);
			smallButton_.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	smallButton_.setImageResource(R.drawable.btn_fontmin_tap);
                        break;
                    default:
                    	smallButton_.setImageResource(R.drawable.btn_fontmin);
                        break;
                    }
					return false;
				}
			});

			smallButton_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// These click handlers show the pressed image first; the nested setFontSize
					// call then resets the button images for the new size.
					smallButton_.setImageResource(R.drawable.btn_fontmin_tap);
					setFontSize(-2);
				}
			});
		} else {
    		smallButton_.setEnabled(false);
    		smallButton_.setImageResource(R.drawable.btn_fontmin_gray);
		}

        // 「＋」ボタン
        if( newFontSize < 16 ) {
    		largeButton_.setEnabled(true);
    		largeButton_.setImageResource(R.drawable.btn_fontmax);
    		largeButton_.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	largeButton_.setImageResource(R.drawable.btn_fontmax_tap);
                        break;
                    default:
                    	largeButton_.setImageResource(R.drawable.btn_fontmax);
                        break;
                    }
					return false;
				}
			});

    		largeButton_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					largeButton_.setImageResource(R.drawable.btn_fontmax_tap);
					setFontSize(+2);
				}
			});
        } else {
    		largeButton_.setEnabled(false);
    		largeButton_.setImageResource(R.drawable.btn_fontmax_gray);
        }
    	// The connection is closed only after the update and the button refresh.
    	mDB.close();

        // 変更後のフォントサイズ値を保持
    	MyFontSize.fontSize_ = newFontSize;

    	// 表示中のページにフォントサイズを反映
    	String jscript = String.format("javascript:document.body.style.fontSize=%s + 'px'", Integer.toString(MyFontSize.fontSize_));
		// Sets the body font size in the page already shown without reloading it; for example, 16
		// gives document.body.style.fontSize=16 + 'px'.
		webView_.loadUrl(jscript);
	}

	/**
	 * WebViewインターフェース
	 */
	class JavaScriptInterface {

		/**
		 * コンテキスト
		 */
		Context context_;

		/**
		 * コンストラクタ
		 * @param context
		 */
		JavaScriptInterface(Context context) {
			context_ = context;
		}

		/**
		 * Called from the page's session links: looks up pk_trn_session for the session number and
		 * passes it as the string extra "text" to SessionInfoActivity.
		 */
		public void showSessionBySessionNo(String sessionNo) {
			// DB接続
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			String sql = "SELECT pk_trn_session FROM trn_session" 
					+ " WHERE session_no = ?";
			Cursor cursor = mDB.rawQuery(sql, new String[] {sessionNo});
			cursor.moveToFirst();
			String id = cursor.getString(0);
			cursor.close();
			mDB.close();		
			
	    	Intent it;
			it = new Intent(LinkActivity.this, SessionInfoActivity.class);
			it.putExtra("text", id);
			startActivity(it);
		}
	
		/**
		 * Called from the page's exhibitor link: passes the exhibitor key as the int extra "id" to
		 * TenjiActivity.
		 */
		public void showExhibitor(int pkTrnExhibitor) {
	    	Intent it;
			it = new Intent(LinkActivity.this, TenjiActivity.class);
			it.putExtra("id", pkTrnExhibitor);
			startActivity(it);
		}
	}
}
