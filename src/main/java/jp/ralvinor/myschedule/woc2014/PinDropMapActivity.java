/*
 * Shows a venue map image in a WebView, scrolls toward the first pin, and animates pins dropping
 * onto the map. onCreate reads the venue's map file name and pin coordinates from the database. It
 * falls back to the no_map layout when the extras, the name or the image file are missing.
 * Otherwise it loads an HTML page holding the image and two JavaScript functions, and fills
 * scriptList_ with one writePin and one dropPin call per pin. CustomClient runs that list once the
 * page has loaded. A picture listener does a one-time scroll to scroll_y_final, which onCreate
 * computes from the screen size, the cached image size and the first pin.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ピンが落ちる会場マップの画面
 */
public class PinDropMapActivity extends Activity {

  /**
   * スクロールする距離
   */
  private int scroll_y_final;

  /**
   * ピンを刺す指示のリスト
   */
  private List<String> scriptList_ = null;

  /**
   * Set by the first onNewPicture so the scroll happens only once; later redraws, such as after
   * zooming, do not jump back.
   */
  private boolean isOnPageFinished_ = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // 会場番号
      int kaijoNo = extras.getInt("no");

      // DBオブジェクトを取得
      SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
      // カーソル
      Cursor cursor = mDB.query("mst_kaijo", new String[] {
        "map_file"
        }, "pk_mst_kaijo=?", new String[] {
        String.valueOf(kaijoNo)
        }, null, null, null);
      cursor.moveToNext();

      String mapFileName = cursor.getString(0);

      // カーソルを閉じる
      cursor.close();

      // マップファイルがある場合のみピンを刺す
      if (mapFileName == null || "".equals(mapFileName)) {
        mDB.close();
        setContentView(R.layout.no_map);
        return;
      }

      // カーソル
      cursor = mDB.query("mst_pin_zahyo", new String[] {
        "x", "y"
        }, "fk_mst_kaijo=? AND type=1", new String[] {
        String.valueOf(kaijoNo)
        }, null, null, null);

      // ピンの位置情報
      int[] position_x = new int[cursor.getCount()];
      int[] position_y = new int[cursor.getCount()];

      int i = 0;
      while (cursor.moveToNext()) {
        position_x[i] = cursor.getInt(0);
        position_y[i] = cursor.getInt(1);

        i++;
      }

      // カーソルを閉じる
      cursor.close();
      // DBを閉じる
      mDB.close();

      // 画像の場所を設定
      MyResources.setActivity(this);

      // マップ画像
      // 画像があるか合否判定
      File mapFile = new File(MyResources.getImgPath(), mapFileName);

      if (!mapFile.exists()) {
        setContentView(R.layout.no_map);
        return;
      } else {
        setContentView(R.layout.pin_drop_map);
      }

      // WebViewを配置するレイアウト
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearlayout);

      // マップ画像を表示し、ピンを描くHTML
      String html = "<html><head>"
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
        + "pins[no].style.webkitTransitionDuration = '500ms';"
        + "pins[no].style.webkitTransform = 'translate(0px, ' + pins[no].distans + ')';"
        + " }"
        + "</script></head>"
        + "<body style='margin:0px;'><img src='%s' />"
        + "</body></html>";

      // In the page script, writePin divides the 40x63 pin size by scale/100, so the pin keeps
      // that size on screen at the initial zoom; at scale 50 it is 80x126 page pixels. It centres
      // the pin on x and puts its bottom edge at the page top. It stores a travel distance in
      // which the -h and +h terms cancel to y, so dropPin's 500ms translate lands the pin's tip on
      // (x, y). The count variable defers only the first dropPin call by 500ms; later calls
      // animate at once.
      html = String.format(html, String.format("file://%s", mapFile.getPath()));

      // webViewを作成
      WebView webView = new WebView(this);

      webView.setVerticalScrollbarOverlay(true);
      webView.getSettings().setBuiltInZoomControls(true);
      webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
      // 縮小して全体を表示する
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setLoadWithOverviewMode(true);
      // JavaScriptを有効にする
      webView.getSettings().setJavaScriptEnabled(true);
      // CustomClient runs the queued pin scripts when the page finishes loading, once writePin and
      // dropPin are defined.
      webView.setWebViewClient(new CustomClient());
      webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      // ユーザが構成する html データがドメイン file:// にある場合、HTML
      // からアクセスすることができます。
      webView.loadDataWithBaseURL("file://" + MyResources.getImgPath().getPath() + "/", html, "text/html", "UTF-8", "about:blank");

      // 画面サイズに応じて画像の表示スケールを設定する
      // 画像サイズ取得
      BitmapFactory.Options mapOptions = new BitmapFactory.Options();
      // 画像データの読み込みだけ先に行う設定
      mapOptions.inJustDecodeBounds = true;

      // inJustDecodeBounds makes decodeFile read only the header, filling outWidth and outHeight
      // without allocating pixels.
      try {
        // 画像サイズだけを読み込む
        BitmapFactory.decodeFile(mapFile.getPath(), mapOptions);
      } catch (OutOfMemoryError e) {
        // メモリが足りない時に例外を起こして落ちる。
        // ガーベッジコレクションを呼び出して解放して再実行
        System.gc();

        BitmapFactory.decodeFile(mapFile.getPath(), mapOptions);
      }

      // Initial zoom as a percentage that fits the image width to the display, e.g. a 720-pixel
      // display and a 1440-pixel-wide image give 50.
      webView.setInitialScale(Common.getDisplayWidth(this) * 100 / mapOptions.outWidth);
      linearLayout.addView(webView);

      Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

      // shared prefs ファイルの定義
      SharedPreferences pref = getSharedPreferences("imageSize", MODE_PRIVATE);

      // 画像の大きさ
      int imageWidth = pref.getInt(mapFileName + "_width", 0);
      // The size is cached per map file name, so a different image saved under the same name keeps
      // the old size. Only a missing width, or one a failed decode left, triggers a re-read.
      int imageHeight = pref.getInt(mapFileName + "_height", 0);
      // 大きさが取得できなかったら、画像を直接読み込む
      if (imageWidth <= 0) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 画像データの読み込みだけ先に行う設定
        options.inJustDecodeBounds = true;

        // 画像サイズだけを読み込む
        BitmapFactory.decodeFile(mapFile.getPath(), options);

        imageWidth = options.outWidth;
        imageHeight = options.outHeight;

        // 画像が読み込めたなら、値をsharedPrefsにもたせる
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(mapFileName + "_width", imageWidth);
        editor.putInt(mapFileName + "_height", imageHeight);
        // コミット。保存完了です。
        editor.commit();
      }

      // 画面に合わせた時の倍率
      int initialScale = disp.getWidth() * 100 / imageWidth;

      // 移動する距離
      // ピンがなければ先頭から
      scroll_y_final = position_y.length > 0 ? position_y[0] * initialScale / 100 : 0;

      // ピンを画面中央に持ってくる
      scroll_y_final = scroll_y_final - (disp.getHeight() / 2);

      // 移動した後の画面の最下部が、画像の最下部より下に来たらそっちに画面の最下部を合わせる
      if (scroll_y_final + disp.getHeight() >= imageHeight * initialScale / 100) {
        // Worked example: pin y 1200 at scale 50 is 600 screen pixels; subtracting half of an 800
        // display gives 200. If the image is 2000 tall, it is 1000 at scale 50, and 200 + 800
        // reaches 1000, so the scroll is clamped to 1000 - 800 = 200, keeping the view's bottom on
        // the image's bottom.
        scroll_y_final = imageHeight * initialScale / 100 - disp.getHeight();
      }
      // 移動した結果マイナスになってしまったら、0にしてあげて移動させない
      if (scroll_y_final < 0) {
        // An image shorter than the display makes the clamped value negative, so it is raised to
        // 0.
        scroll_y_final = 0;
      }

      // ピクチャーリスナ
      webView.setPictureListener(new WebView.PictureListener() {

        @Override
        public void onNewPicture(WebView view, Picture picture) {
          if (!isOnPageFinished_) {
            // 画像読み込み完了
            isOnPageFinished_ = true;

            // scroll_y_final is a field so this listener, which runs after onCreate has returned,
            // can read the value computed there.
            view.scrollTo(0, scroll_y_final);
          }
        }
      });

      try {
        Thread.sleep(100);
      } catch (InterruptedException ex) {
      }

      // ピンを描くJavaScript
      scriptList_ = new ArrayList<String>();

      // i is reused from the cursor loop and reset here.
      for (i = 0; i < position_x.length; i++) {
        // Each pin gets writePin before dropPin, because dropPin reads the element that writePin
        // stored under the same index. The javascript: scheme makes loadUrl evaluate the call
        // inside the current page.
        scriptList_.add(String.format("javascript:writePin(%d, %d, %d, %d)", i, position_x[i], position_y[i], initialScale));
        scriptList_.add(String.format("javascript:dropPin(%d)", i));
      }
    } else {
      // Without extras there is no venue number, so the no-map screen is shown.
      setContentView(R.layout.no_map);
    }
  }

  /**
   * カスタムクライアントクラス
   */
  private class CustomClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {

      // scriptList_ stays null whenever onCreate returned before building it.
      if (scriptList_ != null) {
        // ピンを描く
        for (String script : scriptList_) {
          // Scripts are sent in list order, keeping each writePin ahead of its dropPin.
          view.loadUrl(script);
        }
      }

    }
  }
}
