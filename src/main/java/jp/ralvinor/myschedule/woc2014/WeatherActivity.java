/*
 * Shows a weather page in a WebView built in code, with a spinner dialog on top until a page
 * finishes loading. The address comes from the weather_url column of the sys_settei row with key
 * 3, followed by the English language parameter.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WeatherActivity extends Activity {
  private final static String PARAM_LANG_EN = "&language=en";
  private final static String PARAM_LANG_JA = "&language=ja";
  // ダイアログ表示
  private ProgressDialog progressDialog_ = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wheather_view);
    
    // ダイアログ表示
    progressDialog_ = new ProgressDialog(this);
    progressDialog_.setTitle(getString(R.string.preparing)); //プレパリング
    progressDialog_.setMessage(getString(R.string.pleaseWait)); // プリ―ズ・ウエイト
    // The user cannot dismiss the spinner. Only CustomClient.onPageFinished (or onDestroy) closes it.
    progressDialog_.setCancelable(false);
    progressDialog_.setIndeterminate(false);
    progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog_.show();
    
    // 親のリニアレイアウトを取得する
    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout02);

    // WebViewのインスタンスを作成する
    WebView webView = new WebView(this);
    webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    webView.setVerticalScrollbarOverlay(true);
    // This client is what lets onPageFinished close the dialog; as an inner class it reaches
    // progressDialog_ through the enclosing activity.
    webView.setWebViewClient(this.new CustomClient());
    // Clears the WebView cache, disk files included, before the load, so the page is fetched anew.
    webView.clearCache(true);
    
    // 読み込むURLを指定し、親レイアウトへ追加する。
    webView.loadUrl(getWeatherUrl());
    linearLayout.addView(webView);
  }
  
  private String getWeatherUrl(){
    StringBuilder url = new StringBuilder();
    
    // SQLite DBオープン
    MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(WeatherActivity.this);
    SQLiteDatabase db = dbHelper.getReadableDatabase();

    Cursor sqlResult = null;
    try {
      sqlResult = db.query("sys_settei", new String[]{"weather_url"}, "pk_sys_settei = 3", null, null, null, null);
      // With no matching row the cursor has no current row and getString throws; the finally block
      // still closes the cursor and the database.
      sqlResult.moveToNext();
      url.append(sqlResult.getString(0));
    } finally {
      if ( sqlResult != null ) {
	sqlResult.close();
      }
      if ( db != null ) {
	db.close();
      }
    }
    
    url.append(PARAM_LANG_EN);
    
    return url.toString();
  }

  @Override
  protected void onDestroy() {
    // Closed here too when the screen goes before its first page has loaded.
    progressDialog_.dismiss();
    super.onDestroy();
  }

  private class CustomClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      // Runs each time a page in this WebView finishes, so the first finished page closes the
      // dialog.
      progressDialog_.dismiss();
    }
  }
}
