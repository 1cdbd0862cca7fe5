/*
 * Shows a floor-plan image for one drawing number in a WebView and, when a venue key is supplied,
 * drops animated pins on that venue's rooms and scrolls so the first pin sits near mid-screen.
 * onCreate reads the drawing number and optional venue key. editPinInfo reads the venue's map file
 * and pin coordinates, works out the scale and scroll offset, and queues JavaScript calls.
 * createWebView then loads generated HTML, and CustomClient runs the queued calls once the page
 * finishes. The venue dialog rebuilds the view in place, and the prev/next buttons restart the
 * activity with a neighbouring drawing; tapping a pin calls back through the "Android" bridge to
 * open the venue's sessions or the poster video screen.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 会場図
 */
public class KaijoKaisaiSessionImageActivity extends Activity {
	// 会場一覧から除外し、タップ時はポスター動画画面を開く会場番号
	private static final int kaijoNashiNo_ = 30;

	/**
	 * Null until createWebView runs; its moving flag is set by showSessionByKaijo and cleared in
	 * onResume, so repeated pin taps start only one screen until the user returns.
	 */
	private TouchableWebView webView_ = null; // 会場図
	/**
	 * Drawing number, formatted into the map file name, e.g. 3 gives place_all_03.png.
	 */
	private int zumenId_ = 0;
	/**
	 * Venue primary key; stays 0 when the intent has no "pkMstKaijo", in which case no pin scripts
	 * are built.
	 */
	private int kaijoNo_ = 0;
	/**
	 * Vertical scroll offset in screen pixels, computed in editPinInfo and applied on the first
	 * rendered picture.
	 */
	private int scroll_y_final;
	private AlertDialog kaijoDialog_ = null;
	private ArrayAdapter<String> kaijoAdapter_ = null;
	/**
	 * Rows match the names shown in the venue dialog by index, so the clicked position selects the
	 * venue here.
	 */
	private List<Kaijo> pkMstKaijoList_ = null;
	/**
	 * javascript: URLs run in order after the page loads; null when no venue was chosen.
	 */
	private List<String> scriptList_ = null;
	/**
	 * Sorted distinct drawing numbers; zumenIdx_ is the position of zumenId_ in this list, or
	 * keeps its previous value if the number is absent.
	 */
	private List<Integer> zumenList_ = null;
	private int zumenIdx_ = 0;
	/**
	 * Makes the scroll to the pin happen once per load; reset before a new venue's page is loaded.
	 */
	private boolean isOnPageFinished_ = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 遷移元画面から渡された情報を取得
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is missing.
		zumenId_ = extras.getInt("zumenId");

		// 会場図が存在する場合と、存在しない場合で表示内容を制御
		File mapFile = new File(MyResources.getImgPath(), String.format("place_all_%02d.png", zumenId_));
		if (mapFile.exists()) {
			setContentView(R.layout.kaijo_session_image_view);
			((TextView) findViewById(R.id.textFloorList)).setText(R.string.floorList);
			if (extras.containsKey("pkMstKaijo")) {
				kaijoNo_ = extras.getInt("pkMstKaijo");
				// On false, editPinInfo has already swapped in the no_map layout, so setup of the
				// map screen stops here.
				if(!editPinInfo()){
					return;
				}
			}

			// 会場選択ボタン
			ImageView selectKaijo = (ImageView)findViewById(R.id.selectKaijo);
			// Swaps the icon while pressed; returning false lets the click listener still fire.
			selectKaijo.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e) {
					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN:
							((ImageView)v).setImageResource(R.drawable.map_search_tap);
					        break;
						default:
							((ImageView)v).setImageResource(R.drawable.map_search);
					        break;
					}
					return false;
				}
			});

			selectKaijo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showKaijoList();
				}
			});
			// 図面切替ボタン
			editZumenInfo();
			// Runs after editPinInfo, so scriptList_ and scroll_y_final are ready when the page
			// finishes loading.
			createWebView(mapFile.getPath());
		} else {
			setContentView(R.layout.error_message);
			((TextView) findViewById(R.id.TextView01)).setText(R.string.noMapFile);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (webView_ != null) {
			// Re-arms pin taps after returning from the screen a pin opened.
			webView_.setMoving(false);
		}
	}

	/**
	 * 会場図WebViewを生成して表示する
	 * @param mapFilePath
	 */
	private void createWebView(String mapFilePath) {
		// WebViewを生成
		webView_ = new TouchableWebView(this, zumenId_, false);
		webView_.setVerticalScrollbarOverlay(true);

		// setBuiltInZoomControlsメソッドで、ズームボタンを有効（true）にしています。
		webView_.getSettings().setBuiltInZoomControls(true);
		// setDefaultZoomメソッドで、WebViewを表示するときのデフォルトのサイズ（ズームレベル）を設定しています。
		// defaultZoom……デフォルトサイズ
		//（ZoomDensity.FAR＝各コンテンツ全体が収まるように表示）
        webView_.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// setUseWideViewPortメソッドで、広いビューポートを使用
		// setLoadWithOverviewModeメソッドで、コンテンツ全体が収まるように表示
        webView_.getSettings().setUseWideViewPort(true);
        webView_.getSettings().setLoadWithOverviewMode(true);

		// ピン表示のためjavascriptを動くようにする
		webView_.getSettings().setJavaScriptEnabled(true);
		// The page script's pin click handler calls Android.showSessionByKaijo() through this
		// bridge.
		webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");
		webView_.setWebViewClient(new CustomClient());

		webView_.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		// The base URL is the image directory, so the relative 'pin.png' in the script resolves
		// there.
		webView_.loadDataWithBaseURL("file://" + MyResources.getImgPath().getPath() + "/", getHtml(mapFilePath), "text/html", "UTF-8", "about:blank");

		LinearLayout linearLayout = (LinearLayout)KaijoKaisaiSessionImageActivity.this.findViewById(R.id.LinearLayout02);
		// Clears the previous WebView when the venue dialog rebuilds the map.
		linearLayout.removeAllViews();

		BitmapFactory.Options mapOptions = new BitmapFactory.Options();
		// Only the bounds are decoded, filling outWidth without loading pixels; the retry after
		// System.gc covers a memory error on the first attempt.
		mapOptions.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeFile(mapFilePath, mapOptions);
		} catch (OutOfMemoryError e) {
			System.gc();
			BitmapFactory.decodeFile(mapFilePath, mapOptions);
		}
		// Initial scale in percent so the image width fits the display, e.g. a 720 px display and
		// a 1440 px image give 50.
		webView_.setInitialScale(Common.getDisplayWidth(this) * 100 / mapOptions.outWidth);
		linearLayout.addView(webView_);
	}

	/**
	 * 会場図のHTMLを取得する
	 * @param mapFilePath
	 * @return
	 */
	private String getHtml(String mapFilePath) {
		// writePin divides the 40x63 pin size by scale/100 so it keeps a fixed on-screen size: at
		// scale 50 it is 80x126, left = x - 40 and top = -126. The stored drop distance works out
		// to y px, so after dropPin's translate the pin's bottom tip rests at y. Because count is
		// never reset, only the first dropPin call waits 500 ms; later pins drop at once, and each
		// becomes clickable as it drops.
		return "<html>"
				+ "<head>"
				+ "<script type='text/javascript'>"
				+ "var pins = new Array();"
				+ "var writePin = function(no, x, y, scale) {"
					+ "pins[no] = document.createElement('img');"
					+ "pins[no].src = 'pin.png';"
					+ "pins[no].style.width = 40 / (scale / 100);"
					+ "pins[no].style.height = 63 / (scale / 100);"
					+ "pins[no].style.position = 'absolute';"
					+ "pins[no].style.left = x - (20 / (scale / 100));"
					+ "pins[no].style.top = - 63 / (scale / 100);"
					+ "pins[no].distans = y - (63 / (scale / 100)) - (-63 / (scale / 100)) + 'px';"
					+ "pins[no] = document.body.appendChild(pins[no]);"
				+ "};"
				+ "var count = 0;"
				+ "var dropPin = function(no) {"
					+ "if (count == 0) {"
						+ "count++;"
						+ "setTimeout(function(){dropPin(no)}, 500);"
						+ "return;"
					+ "}"
					+ "pins[no].addEventListener('click', "
							+ " function() {"
							+ "Android.showSessionByKaijo()"
							+ "}, true);"
					+ "pins[no].style.webkitTransitionDuration = '500ms';"
					+ "pins[no].style.webkitTransform = 'translate(0px, ' + pins[no].distans + ')'; "
				+ "};"
				+ "var hidePin = function() {"
					+ "for (var i = 0; pins.length; i++) {"
						+ "pins[i].style.display = 'none';"
					+ "}"
				+ "};"
				+ "</script>"
				+ "</head>"
				+ "<body style='margin:0px;'>"
					+ "<img src='file://" + mapFilePath + "' />"
				+ "</body>"
				+ "</html>";
	}

	/**
	 * 会場選択ボタン押下時の処理
	 */
	private void showKaijoList() {
		// Rebuilt on every open so the indices line up with this call's name list.
		pkMstKaijoList_ = new ArrayList<Kaijo>();
		List<String> kaijoNameList = new ArrayList<String>();
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;

		int selectIdx = 0;

		try {
			// Lists venues with coordinates on drawings 1 to 99, leaving out kaijoNashiNo_.
			// DISTINCT covers the whole row, so a venue on two drawings appears twice, once per
			// drawing.
			cursor = db.rawQuery(String.format("" +
						"SELECT DISTINCT " +
							"mst_kaijo.pk_mst_kaijo, " +
							"mst_kaijo.kaijo_name, " +
							"mst_kaijo_zahyo.zumen_no, " +
							"mst_kaijo.map_file " +
						"FROM " +
							"mst_kaijo_zahyo " +
						"INNER JOIN mst_kaijo " +
							"ON mst_kaijo_zahyo.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " +
						"WHERE " +
							"mst_kaijo.pk_mst_kaijo NOT IN(%s) " +
							"AND mst_kaijo_zahyo.zumen_no BETWEEN 1 AND 99 " +
						"ORDER BY " +
							"mst_kaijo.pk_mst_kaijo",
					Integer.toString(kaijoNashiNo_)), null);

			// 会場図を持つ会場の会場名リスト・会場リストを生成し、選択中の会場の位置を求めます
			while (cursor.moveToNext()) {
				// Venues without a map file are left out; editPinInfo would only show the no_map
				// screen for them.
				if (cursor.getString(3) == null || "".equals(cursor.getString(3))) {
					continue;
				}
				pkMstKaijoList_.add(new Kaijo(cursor.getInt(0), cursor.getInt(2)));
				kaijoNameList.add(cursor.getString(1));
				// Preselects the row of the current venue; if it occurs more than once, the last
				// row wins, and the default is 0.
				if (kaijoNo_ == cursor.getInt(0)) {
					selectIdx = pkMstKaijoList_.size() - 1;
				}
			}

		} finally {
	        if (cursor != null) {
				cursor.close();
			}
	        if (db != null) {
	        	db.close();
			}
		}

		// No dialog opens when no venue qualifies.
		if (kaijoNameList.size() != 0) {
			kaijoAdapter_ = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, kaijoNameList);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.prompt_kaijo));
			builder.setSingleChoiceItems(kaijoAdapter_, selectIdx, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					kaijoDialog_.dismiss();
					// Set the venue before editPinInfo, which reads kaijoNo_ to rebuild the pin scripts
					// and the prev/next buttons.
					kaijoNo_ = pkMstKaijoList_.get(which).getPkMstKaijo();
					// The drawing switches with the venue before the file path below is built from
					// it.
					zumenId_ = pkMstKaijoList_.get(which).getZumenNo();
					// Lets the reloaded page scroll to the new venue's pin once.
					isOnPageFinished_ = false;
					editPinInfo();

					File mapFile = new File(MyResources.getImgPath(), String.format("place_all_%02d.png", zumenId_));
					createWebView(mapFile.getPath());
				}
			});
			// Kept in a field so the item listener can dismiss it.
			kaijoDialog_ = builder.create();
			kaijoDialog_.show();
		}
	}

	/**
	 * 会場図の番号をDBから取得
	 */
	private void editZumenInfo(){
		// Reloads the drawing list and then wires and enables the prev/next buttons according to
		// the current drawing's position.
		zumenList_ = new ArrayList<Integer>();

		int idx = 0;
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("" +
					"SELECT DISTINCT " +
							"zumen_no " +
					"FROM " +
							"mst_kaijo_zahyo " +
					"WHERE " +
							"mst_kaijo_zahyo.zumen_no BETWEEN 1 AND 99 " +
					"ORDER BY " +
							"zumen_no",
					null);

			while (cursor.moveToNext()) {
				zumenList_.add(cursor.getInt(0));
				// Records where the current drawing falls in the sorted list.
				if(cursor.getInt(0) == zumenId_){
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

		// 前のページボタン押下時の処理
		ImageView prev = (ImageView) findViewById(R.id.prepage);
		prev.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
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
			public void onClick(View v) {
				// Moves to the previous drawing; the button is disabled at index 0, so the index
				// stays in range.
				restartActivity(zumenIdx_ - 1);
			}
		});
		// 前のページボタン状態更新
		if (zumenList_ == null || zumenList_.size() <= 1 || zumenIdx_ == 0) {
			// E.g. list [1, 2, 5] with zumenId_ 1 gives index 0, so prev is disabled and next
			// stays enabled.
			prev.setImageResource(R.drawable.btn_prev_gray);
			prev.setEnabled(false);
		} else {
			prev.setImageResource(R.drawable.btn_prev);
			prev.setEnabled(true);
		}
		// 次のページボタン押下時の処理
		ImageView next = (ImageView) findViewById(R.id.nextpage);
		next.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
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
			public void onClick(View v) {
				// The next button is disabled at the last index, so zumenIdx_ + 1 stays within the
				// list.
				restartActivity(zumenIdx_ + 1);
			}
		});
		// 次のページボタン状態更新
		if (zumenList_ == null || zumenList_.size() <= 1 || zumenIdx_ == zumenList_.size() - 1) {
			next.setImageResource(R.drawable.btn_next_gray);
			next.setEnabled(false);
		} else {
			next.setImageResource(R.drawable.btn_next);
			next.setEnabled(true);
		}
	}
	/**
	 * 画面を遷移する
	 * @param zumenIdx
	 */
	private void restartActivity(int zumenIdx) {
		// Replaces this screen with a fresh instance that receives only the drawing number, so no
		// venue or pins carry over.
		finish();
		Intent intent = new Intent(this, KaijoKaisaiSessionImageActivity.class);
		intent.putExtra("zumenId", zumenList_.get(zumenIdx));
		startActivity(intent);
	}

	/**
	 * 位置情報を取得する
	 * @return
	 */
	private boolean editPinInfo() {
		// Expects a mst_kaijo row for kaijoNo_, since it reads the first row without checking.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = mDB.query("mst_kaijo", new String[]{"map_file"},
				"pk_mst_kaijo=?", new String[] {String.valueOf(kaijoNo_)}, null, null, null);
		cursor.moveToNext();
		String mapFileName = cursor.getString(0);
		cursor.close();

		// A venue without a map file shows the no_map layout and reports false so the caller
		// stops.
		if (mapFileName == null || "".equals(mapFileName)) {
			mDB.close();
			setContentView(R.layout.no_map);
			((TextView) findViewById(R.id.TextView01)).setText(R.string.noKaijoMapFile);
			return false;
		}
		// Only type 1 pins are read; the arrays are sized by the row count so every row fits.
		cursor = mDB.query("mst_pin_zahyo", new String[]{"x", "y"},
				"fk_mst_kaijo=? AND type=1", new String[] {String.valueOf(kaijoNo_)}, null, null, null);
		int[] position_x = new int[cursor.getCount()];
		int[] position_y = new int[cursor.getCount()];

		int i = 0;
		while (cursor.moveToNext()) {
			position_x[i] = cursor.getInt(0);
			position_y[i] = cursor.getInt(1);
			i++;
		}
		cursor.close();
		mDB.close();

		// 解像度を取得
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		// 会場図の画像サイズを取得
		SharedPreferences pref = getSharedPreferences("imageSize", MODE_PRIVATE);
		// Sizes are cached per file name; 0 means not cached yet (below 0, a failed decode), so the
		// file is decoded until it is read and the size is stored.
		int imageWidth = pref.getInt(mapFileName + "_width", 0);
		int imageHeight = pref.getInt(mapFileName + "_height", 0);
		// Decodes only the bounds and stores both sizes, so later visits read them from
		// preferences.
		if (imageWidth <= 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(new File(MyResources.getImgPath(), mapFileName).getPath(), options);
			imageWidth = options.outWidth;
			imageHeight = options.outHeight;
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(mapFileName + "_width", imageWidth);
			editor.putInt(mapFileName + "_height", imageHeight);
			editor.commit();
		}
		// Pin coordinates are in image pixels; this percentage maps them to screen pixels, e.g.
		// 720 * 100 / 1440 = 50.
		int initialScale = disp.getWidth() * 100 / imageWidth;

		// ピンの座標が画面の真ん中近くにくるようなスクロール量を Y 軸方向に算出
		// ：ピン座標と画面サイズからスクロール量を算出
		// ：スクロール量が画像の下を超える場合は、画像の末尾にスクロール
		// ：スクロール量が画像の上を超える場合は、画像の先頭にスクロール
		// A room without pins scrolls from the top.
		int scroll_y = position_y.length > 0 ? position_y[0] * initialScale / 100 : 0;
		// E.g. pin y 2800 at scale 50 gives 1400, minus half of a 1280 display gives 760; 760 +
		// 1280 reaches the scaled image height of 1500, so it clamps to 220. A pin at y 1000 gives
		// -140 and clamps to 0.
		scroll_y_final = scroll_y - (disp.getHeight() / 2);
		if (scroll_y_final + disp.getHeight() >= imageHeight * initialScale / 100) {
			scroll_y_final = imageHeight * initialScale / 100 - disp.getHeight();
		}
		if (scroll_y_final < 0) {
			scroll_y_final = 0;
		}

		// hidePin comes first, then a writePin/dropPin pair per pin, passing the scale so the
		// script sizes each pin.
		scriptList_ = new ArrayList<String>();
		scriptList_.add("javascript:hidePin()");
		for (i = 0; i < position_x.length; i++) {
			scriptList_.add(String.format("javascript:writePin(%d, %d, %d, %d)", i, position_x[i], position_y[i], initialScale));
			scriptList_.add(String.format("javascript:dropPin(%d)", i));
		}

		// Refreshes the prev/next state for a drawing that the venue dialog may have changed.
		editZumenInfo();
		return true;
	}

	/**
	 * @return スクロール高さを返却する
	 */
	private int getScrollHeight() {
		// Past half the display height, adds the height of the move-button bar to the scroll;
		// otherwise adds nothing.
		return scroll_y_final > (Common.getDisplayHeight(this) / 2) ? ((LinearLayout)findViewById(R.id.moveButtons)).getHeight() : 0;
	}

	private class CustomClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// With no venue, no scrolling or pin scripts run.
			if (scriptList_ == null || scriptList_.size() == 0){
				return;
			}

			// スクロールプロセス
			scrollToPin();

			for (String script : scriptList_) {
				// A javascript: URL runs its script in the loaded page instead of navigating.
				view.loadUrl(script);
			}
		}

		/**
		 * 描画時にピンの位置までスクロールするピクチャリスナーを設置
		 */
		private void scrollToPin() {
			// The listener scrolls only on the first picture after the flag is reset.
			webView_.setPictureListener(new WebView.PictureListener() {
				@Override
				public void onNewPicture(WebView view, Picture picture) {
					if (!isOnPageFinished_){
						isOnPageFinished_ = true;
						// シンボル指定された座標位置が真ん中近くになるようにスクロール実行
						// ：スクロール量が画面の半分を超える場合は移動ボタンの高さ分下にスクロール
						view.scrollTo(0, scroll_y_final + getScrollHeight());
					}
				}
			});

			// リスナー設置後に少し待機する
			try {
				// Sleeps on the UI thread for 100 ms before the pin scripts are sent.
				Thread.sleep(100);
			} catch (InterruptedException e1) {}
		}
	}

    /**
     * JavaScript Interface class
     */
	class JavaScriptInterface {

		Context context_;

        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context context) {
            context_ = context;
        }

		/**
		 * Called from the page script when a pin is tapped. It does nothing while a screen opened
		 * by an earlier tap is still in front.
		 */
		public void showSessionByKaijo() {
			if (!webView_.isMoving()) {
				Intent intent;
				// The excluded venue opens the poster video screen; any other venue opens its
				// session list, with the key passed as a string.
				if (kaijoNashiNo_ == kaijoNo_) {
					intent = new Intent(context_, PosterVideoActivity.class);
				} else {
					intent = new Intent(context_, KaijoKaisaiSessionListActivity.class);
					intent.putExtra("kaijoNo", Integer.toString(kaijoNo_));
				}
				webView_.setMoving(true);
				startActivity(intent);
			}
		}
    }

	/**
	 * Pairs a venue key with one of its drawing numbers, one per dialog row.
	 */
	private class Kaijo {
		private int pkMstKaijo_ = 0;
		private int zumenNo_ = 0;

		private Kaijo(int pkMstKaijo, int zumenNo) {
			pkMstKaijo_ = pkMstKaijo;
			zumenNo_ = zumenNo;
		}

		private int getPkMstKaijo() {
			return pkMstKaijo_;
		}

		private int getZumenNo() {
			return zumenNo_;
		}
	}
}
