/*
 * Shows the web page whose address arrives in the "url" extra, in a WebView added to the layout at
 * run time.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * お知らせ詳細画面：お知らせ一覧から渡されたURLのページを表示する
 */
public class WhatsNewDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whats_new_detail);

		// The extra is read without a default, so the screen expects the caller to always supply
		// "url".
		String url = getIntent().getExtras().getString("url");

		// 親のリニアレイアウトにWebViewを追加する
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout02);
		WebView webView = new WebView(this);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		webView.setVerticalScrollbarOverlay(true);
		// ページ内のリンクもこの画面で開く
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
		linearLayout.addView(webView);
	}
}
