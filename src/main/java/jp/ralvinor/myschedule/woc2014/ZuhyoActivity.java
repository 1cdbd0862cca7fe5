/*
 * Shows a chart in a zoomable WebView; the chart's file name comes from the imgFileName extra. The
 * chart_url setting in sys_settei row 3 picks the source. An empty value loads the file from the
 * local image path. Otherwise the file name is appended to chart_url and loaded only while a
 * network is connected; with no network, the need_internet layout is shown.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

/** 図表を表示する画面です。 */
public class ZuhyoActivity extends Activity {

	/** ネットワーク接続の有無を判断します。
	 * 
	 * @param context
	 * @return true:接続できる boolean
	 */
	private boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means there is no connection.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			return cm.getActiveNetworkInfo().isConnected();
		}
		return false;
	}

	/** onCreate処理 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extras = getIntent().getExtras();
		// Without extras, no content view is set at all.
		if (extras != null) {

			// アプリ運用設定テーブル(sys_settei)からchart_urlの取得
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			final SQLiteDatabase db = helper.getReadableDatabase();
			final Cursor cursor = db.query("sys_settei", new String[] { "chart_url" }, "pk_sys_settei=3", null, null, null, null);
			cursor.moveToNext();
			String chartUrl = cursor.getString(0);
			cursor.close();
			db.close();

			// An empty chart_url skips the connectivity check because the file is local.
			if (chartUrl.equals("") || isConnected(getApplicationContext())) {

				WebView webView = new WebView(this);

				// 引数のURL開けるようにする
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				if (chartUrl.equals("")) {
					webView.loadUrl(String.format("file://%s/%s", MyResources.getImgPath().getPath(), extras.getString("imgFileName")));
				} else {
					webView.clearCache(true);
					// The file name is appended directly, so chart_url must end with any separator
					// it needs.
					webView.loadUrl(chartUrl + extras.getString("imgFileName"));
				}
				setContentView(webView);

			} else {
				setContentView(R.layout.need_internet);
			}
		}
	}

}
