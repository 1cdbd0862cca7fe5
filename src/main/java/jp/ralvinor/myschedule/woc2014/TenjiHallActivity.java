/*
 * Shows the whole exhibition-hall map in a WebView with a single pin, and can also step between
 * floor plans. onCreate wires the footer buttons and builds an HTML page that embeds the map image
 * and the pin script. It caches the image's pixel size in SharedPreferences and sets the WebView's
 * initial scale so the image width fits the display. When the screen is launched with
 * isFromFloorMap, editZumenInfo loads the plan numbers and enables the prev/next buttons, and
 * restartActivity replaces this screen with the neighbouring plan. Once the page has loaded,
 * TenjiCustomClient places the pin for the "id" extra.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 展示ホール全体図画面（PINは一つだけ）
 *
 */
public class TenjiHallActivity extends Activity {

	private float scale_;
	private int x_ = 0;
	private int y_ = 0;

	/**
	 * Plan numbers in ascending order. This list is filled only by editZumenInfo and is null
	 * otherwise.
	 */
	private List<Integer> zumenList_ = null;
	/**
	 * Index of plan 100 within zumenList_. It stays 0 if that plan number is absent.
	 */
	private int zumenIdx_ = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenji_hall);

		// フッタ
		final ImageView homeBtn = (ImageView) findViewById(R.id.home);
		homeBtn.setOnTouchListener(new View.OnTouchListener() {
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
				Intent intent = new Intent(TenjiHallActivity.this, MainActivity.class);
				// CLEAR_TOP reuses an existing MainActivity in the task and finishes the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("noUpdate", true);
				startActivity(intent);
			}
		});

		// 展示会出展企業リスト
		final ImageView listBtn = (ImageView) findViewById(R.id.goList);
		listBtn.setClickable(true);
		listBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						listBtn.setImageResource(R.drawable.wn_button_list_tap);
						break;
					default:
						listBtn.setImageResource(R.drawable.wn_button_list);
						break;
				}
				return false;
			}
		});
		listBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TenjiHallActivity.this, TenjiListActivity.class);
				startActivity(intent);
			}
		});

		// The step buttons appear only when the launch extras set isFromFloorMap. Otherwise they
		// are hidden and zumenList_ stays null.
		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isFromFloorMap")) {
			editZumenInfo();
		} else {
			findViewById(R.id.moveButtons).setVisibility(View.GONE);
		}



		// レイアウト呼び出し
		final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02);

		// 会場図
		File mapFile = new File(MyResources.getImgPath(), "place_all_03.png");

		// htmlの作成
		// ピン表示用のJavaScriptを入れる
		String html = "<html><head><script type='text/javascript'>" +
				"var pin;" +
				"var writePin = function(x, y, scale) {" +
				"if (pin != null) { hidePin(); }" +
				"pin = document.createElement('img');" +
				"pin.src = 'pin.png';" +
				"pin.style.width = 14 / (scale / 100);" +
				"pin.style.height = 23 / (scale / 100);" +
				"pin.style.position = 'absolute';" +
				"pin.style.left = x - (7 / (scale / 100));" +
				"pin.style.top = - 23 / (scale / 100);" +
				"pin.distans = y - (23 / (scale / 100)) - (-23 / (scale / 100)) + 'px';" +
				"pin = document.body.appendChild(pin);" +
				"};" +
				"var dropPin = function() {" +
				"pin.style.webkitTransitionDuration = '500ms';" +
				"pin.style.webkitTransform = 'translate(0px, ' + pin.distans + ')'; " +
				"};" +
				"var hidePin = function() {" +
				"pin.style.display = 'none';" +
				"};" +
				"</script></head><body style='margin:0px;'>" +
				"<img src='%s' /></body></html>";
		// The %s slot receives the map's file URL. In the script, writePin divides the 14x23 pin
		// size by scale/100 so the pin keeps its on-screen size at any zoom; scale 50 gives 28x46.
		// The pin starts just above the page, centred on x. pin.distans reduces to y, so dropPin
		// slides the pin down over 500 ms until its bottom rests at y.
		html = String.format(html, String.format("file://%s", mapFile.getPath()));

		// Displayクラスを生成
		Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();

		// 画像のサイズをsharedpreferenceに保存
		SharedPreferences pref = getSharedPreferences("imageSize", Context.MODE_PRIVATE);
		// A stored width of 0 means the size is not cached yet, and one below 0 that the image could
		// not be read then. inJustDecodeBounds reads only the dimensions, without loading the pixels.
		int imageWidth = pref.getInt("place_all_100_width", 0);
		int imageHeight = pref.getInt("place_all_100_height", 0);
		// Reads the size from the file only when no positive width is cached, then stores the
		// result for later launches.
		if (imageWidth <= 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mapFile.getPath(), options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;

			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("place_all_100_width", imageWidth);
			editor.putInt("place_all_100_height", imageHeight);
			editor.commit();
		}

		// WebViewを生成
		TenjiHallWebView webView = new TenjiHallWebView(this,
				Common.getDisplayWidth(this) * 100 / imageWidth,
				this.getLayoutInflater(), disp, imageWidth, imageHeight);
		// The initial scale is a percentage that fits the image width to the screen. A 1080-pixel
		// display and a 2160-pixel image give 50, and integer division rounds down.
		int initialScale = Common.getDisplayWidth(this) * 100 / imageWidth;

		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TenjiCustomClient());
		webView.setInitialScale(initialScale);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


		// webViewのリソース（画像）へアクセスするのにbaseURLが必要。
		webView.loadDataWithBaseURL("file://" + MyResources.getImgPath().getPath() + "/", html,
				"text/html", "UTF-8", "about:blank");

		// The WebView is added only after it has been fully configured and its HTML has been
		// queued for loading.
		linearLayout.addView(webView);
	}

	// 図面一覧を取得し、前後の図面へ移動するボタンを設定
	private void editZumenInfo() {
		// テーブルから図面IDを取得
		zumenList_ = new ArrayList<Integer>();
		// Counts rows so that the position of plan 100 can be recorded.
		int idx = 0;
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
		// MySQLiteOpenHelperを利用してDBを取得
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// SQL生成
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ");
			sql.append("DISTINCT zumen_no ");
			sql.append("FROM mst_kaijo_zahyo ");
			sql.append("ORDER BY zumen_no");

			// SQL実行
			cursor = db.rawQuery(sql.toString(), null);

			// 図面番号を取得
			while (cursor.moveToNext()) {
				zumenList_.add(cursor.getInt(0));
				// For plans [10, 100, 200], zumenIdx_ becomes 1, and both step buttons are then
				// enabled.
				if (cursor.getInt(0) == 100) {
					zumenIdx_ = idx;
				}
				idx++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		final ImageView prev = (ImageView) findViewById(R.id.prepage);
		prev.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView)v).setImageResource(R.drawable.btn_prev_tap);
						break;
					default:
						((ImageView)v).setImageResource(R.drawable.btn_prev);
						break;
				}
				return false;
			}
		});
		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restartActivity(zumenIdx_ - 1);
			}
		});
		// Prev is enabled only when there is more than one plan and the current one is not the
		// first. This keeps zumenIdx_ - 1 from dropping below 0.
		if (zumenList_ != null &&
				zumenList_.size() > 1 && zumenIdx_ != 0) {
			prev.setImageResource(R.drawable.btn_prev);
			prev.setEnabled(true);
		} else {
			prev.setImageResource(R.drawable.btn_prev_gray);
			prev.setEnabled(false);
		}

		final ImageView next = (ImageView) findViewById(R.id.nextpage);
		next.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView)v).setImageResource(R.drawable.btn_next_tap);
						break;
					default:
						((ImageView)v).setImageResource(R.drawable.btn_next);
						break;
				}
				return false;
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restartActivity(zumenIdx_ + 1);
			}
		});
		// Next is enabled only when the current plan is not the last one. This keeps zumenIdx_ + 1
		// inside the list.
		if (zumenList_ != null &&
				zumenList_.size() > 1 && zumenIdx_ != zumenList_.size() - 1) {
			next.setImageResource(R.drawable.btn_next);
			next.setEnabled(true);
		} else {
			next.setImageResource(R.drawable.btn_next_gray);
			next.setEnabled(false);
		}

	}

	// アクティビティを再起動（図面番号100の場合はTenjiHallActivityを開く）
	private void restartActivity(int zumenIdx) {
		// This screen finishes before the next one starts, so stepping replaces it rather than
		// stacking screens. Plan 100 reopens this activity with no extras. Any other plan opens
		// KaijoKaisaiSessionImageActivity with that plan number as zumenId.
		finish();

		if (zumenList_.get(zumenIdx) == 100) {
			Intent intent = new Intent(this, TenjiHallActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, KaijoKaisaiSessionImageActivity.class);
			intent.putExtra("zumenId", zumenList_.get(zumenIdx));
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 「展示会出展企業リスト」ボタンの画像を通常状態に戻す
		((ImageView) findViewById(R.id.goList)).setImageResource(R.drawable.wn_button_list);
	}

	private class TenjiCustomClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {

			// Pin placement waits for onPageFinished so that the page has loaded first.
			// Bundle.getInt returns 0 when there is no "id" extra.
			if (getIntent().getExtras() != null) {
				Integer kaijoNo = getIntent().getExtras().getInt("id");

				((TenjiHallWebView) view).executePin(kaijoNo, 0, 0);
			}
		}
	}
}
