/*
 * Shows a bundled HTML page whose file name and title come from the launching intent, with buttons
 * to change the text size. onCreate reads the file from the HTML directory and fills in
 * placeholders. It rewrites known links so clicks go through the JavaScript bridge named Android,
 * inserts the current font size and loads the text with the image directory as base URL.
 * setFontSize keeps the size in step in three places: the sys_settei row with key 3, the static
 * MyFontSize.fontSize_ and the page body style. JavaScriptInterface opens external links in a
 * browser app, page links in a new instance of this activity, and PDFs as copies on external
 * storage.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

public class WebViewActivity extends Activity {
  
  private WebView webView_;
  private ImageView smallBtn_;
  private ImageView largeBtn_;
  private static final boolean IS_RELATE_WEB = true;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.general_info);
    
    smallBtn_ = (ImageView)findViewById(R.id.small);
    largeBtn_ = (ImageView)findViewById(R.id.large);
    
    // インテントからhtmlファイル名とタイトルを取得する
    String title = "";
    String file = "";
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // タイトル
      title = extras.getString("title");
      // HTMLファイル
      file = extras.getString("file");
    }

    // 取得したタイトルを表示する。
    TextView titleView = (TextView)findViewById(R.id.title);
    titleView.setText(title);
    
    // HTMLファイルを読み込む
    StringBuffer sb = null;
    try {
      File htmlFile = new File(MyResources.getHtmlPath(), file);
      // Names that resolve outside the HTML directory, such as ../other.html, are rejected; the
      // exception is caught below and the page loads as an empty document.
      if (!isInside(new File(MyResources.getHtmlPath(), ""), htmlFile)) {
	throw new FileNotFoundException(file);
      }
      // Reads with the platform default charset, one character at a time.
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(htmlFile)));
      sb = new StringBuffer();
      for ( ; ; ) {
	int c = br.read();
	if ( c == -1 ) break;
	sb.append((char)c);
      }
      br.close();
    } catch ( Exception e ) {
      // Any failure, a rejected path included, is only logged; sb stays null or keeps what was
      // read before the failure.
      Log.w("MySchedule", e.getMessage());
    }
    
    String html = (sb != null) ? sb.toString() : "";
    // Offline, the {INTERNET_MESSAGE} placeholder becomes a framed notice with the mapNeedInternet
    // text; online it is removed.
    if (!Common.isConnected(this)) {
    html = html.replace("{INTERNET_MESSAGE}", "<div style='width:100%;height:100px;border:solid 1px #999999;text-align:center;padding-top:80px;'>" + this.getString(R.string.mapNeedInternet) + "</div>");
    } else {
    html = html.replace("{INTERNET_MESSAGE}", "");
    }
    // The {RENKEI} placeholder is filled only for myschedule.html.
    if ("myschedule.html".equals(file)) {
	html = html.replace("{RENKEI}", ("box"));
    }
    
    /*
     * リンクをJavaScriptインターフェース経由の処理に置き換える
     */
    
	    if(IS_RELATE_WEB)
	    {
	        //地図のリンク
	        html = html.replaceAll("href=\"http://goo.gl/maps/B3raH\"", "href=\"#\" onclick=\"Android.showBrowser('http://goo.gl/maps/B3raH');return false;\"");
	        
	        //会場案内
	        html = html.replaceAll("href=\"access_01.html\"", "href=\"access_01.html\" onclick=\"Android.linkTo('access_01.html','会場');return false;\"");
	        //会場案内
	        html = html.replaceAll("href=\"access_02.html\"", "href=\"access_02.html\" onclick=\"Android.linkTo('access_02.html','会場');return false;\"");
	        //会場案内
	        html = html.replaceAll("href=\"access_03.html\"", "href=\"access_03.html\" onclick=\"Android.linkTo('access_03.html','会場');return false;\"");
	        //会場案内
	        html = html.replaceAll("href=\"access_04.html\"", "href=\"access_04.html\" onclick=\"Android.linkTo('access_04.html','会場');return false;\"");
	        //PDFファイルのリンク
	        html = html.replaceAll("href=\"guidance01_kanrenkaigi.pdf\"", "href=\"guidance01_kanrenkaigi.pdf\" onclick=\"Android.showPdf('/guidance01_kanrenkaigi.pdf');return false;\"");
	        // Each rewrite keeps the href but adds an onclick that calls the Android bridge and
	        // returns false, so the WebView does not follow the link itself. PDF names get a
	        // leading slash because showPdf appends them directly to the HTML directory path.
	        // replaceAll reads the first argument as a regular expression, so a dot in a name
	        // matches any character.
	        html = html.replaceAll("href=\"guidance01_shimin.pdf\"", "href=\"guidance01_shimin.pdf\" onclick=\"Android.showPdf('/guidance01_shimin.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_gekasenmoniseido.pdf\"", "href=\"guidance01_gekasenmoniseido.pdf\" onclick=\"Android.showPdf('/guidance01_gekasenmoniseido.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_konsinkai.pdf\"", "href=\"guidance01_konsinkai.pdf\" onclick=\"Android.showPdf('/guidance01_konsinkai.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_fukuokagurume.pdf\"", "href=\"guidance01_fukuokagurume.pdf\" onclick=\"Android.showPdf('/guidance01_fukuokagurume.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_lun1.pdf\"", "href=\"guidance01_lun1.pdf\" onclick=\"Android.showPdf('/guidance01_lun1.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_lun2.pdf\"", "href=\"guidance01_lun2.pdf\" onclick=\"Android.showPdf('/guidance01_lun2.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_lun3.pdf\"", "href=\"guidance01_lun3.pdf\" onclick=\"Android.showPdf('/guidance01_lun3.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_access_p21.pdf\"", "href=\"guidance01_access_p21.pdf\" onclick=\"Android.showPdf('/guidance01_access_p21.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_mysche.pdf\"", "href=\"guidance01_mysche.pdf\" onclick=\"Android.showPdf('/guidance01_mysche.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_morning.pdf\"", "href=\"guidance01_morning.pdf\" onclick=\"Android.showPdf('/guidance01_morning.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_evening.pdf\"", "href=\"guidance01_evening.pdf\" onclick=\"Android.showPdf('/guidance01_evening.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance01_q1.pdf\"", "href=\"guidance01_q1.pdf\" onclick=\"Android.showPdf('/guidance01_q1.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance02_happyou.pdf\"", "href=\"guidance02_happyou.pdf\" onclick=\"Android.showPdf('/guidance02_happyou.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance02_rieki.pdf\"", "href=\"guidance02_rieki.pdf\" onclick=\"Android.showPdf('/guidance02_rieki.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance02_pchappyou.pdf\"", "href=\"guidance02_pchappyou.pdf\" onclick=\"Android.showPdf('/guidance02_pchappyou.pdf');return false;\"");
	        html = html.replaceAll("href=\"guidance02_posterh.pdf\"", "href=\"guidance02_posterh.pdf\" onclick=\"Android.showPdf('/guidance02_posterh.pdf');return false;\"");
	    }
    
    // フォントサイズ取得
    if ( MyFontSize.fontSize_ == 0 ) {
      // The size is read from the database only while the static value is still 0; after that the
      // value already in memory is reused.
      SQLiteDatabase mDB = ( new MySQLiteOpenHelper(getApplicationContext()) ).getReadableDatabase();
      Cursor cursor = mDB.query("sys_settei", new String[]{"font_size"}, "pk_sys_settei=3", null, null, null, null);
      // Without the settings row with key 3 the cursor has no current row and getInt throws.
      cursor.moveToNext();
      MyFontSize.fontSize_ = cursor.getInt(0);
      cursor.close();
      mDB.close();
    }
    
    // Before API 14 a script is inserted ahead of the first </html>. It renders dt elements at
    // normal weight wrapped in angle brackets, except those whose parent has class note.
    if ( Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
      // dt要素を通常の太さにし、内容を &lt; &gt; で囲む
      html = html.replaceFirst("</html>", "<script type='text/javascript'>var dts = document.getElementsByTagName('dt'); for(var i=0; i<dts.length; i++) {if(dts[i].parentNode.className != 'note'){dts[i].style.fontWeight='normal';dts[i].innerHTML = '&lt;' + dts[i].innerHTML + '&gt;';}}</script></html>");
    }
    
    // 親のリニアレイアウトを取得する
    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout02);

    // WebViewのインスタンスを作成する
    webView_ = new WebView(this);

    webView_.setVerticalScrollbarOverlay(true);
    webView_.getSettings().setJavaScriptEnabled(true);
    // The bridge name must match the Android. prefix in the rewritten onclick handlers; JavaScript
    // is enabled above so those handlers and the font script can run.
    webView_.addJavascriptInterface(new JavaScriptInterface(this), "Android");

    // 読み込むURLを指定し、親レイアウトへ追加する。
    webView_.loadDataWithBaseURL("file://" + MyResources.getImgPath().getPath() + "/", html.replaceAll("FONTSIZE", Integer.toString(MyFontSize.fontSize_)), "text/html", "UTF-8", "about:blank");
    // Relative resources in the page resolve against the image directory, and every FONTSIZE token
    // now holds the current size.
    linearLayout.addView(webView_);
  }
  
  private static boolean isInside(File dir, File target) throws IOException {
    String base = dir.getCanonicalPath();
    String path = target.getCanonicalPath();
    // The separator is appended so a sibling such as /data/html2 does not count as inside
    // /data/html; the directory itself also fails the test.
    return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }

  /**
   * onResume also runs right after onCreate, so a step of 0 applies the stored size, writes it
   * back unchanged and sets the button states.
   */
  @Override
  public void onResume(){
    super.onResume();
    
    // フォントサイズ変更
    setFontSize(0);
  }
  
  /**
   * Adds point to the stored size, saves it and updates both buttons and the page. Only the
   * buttons set the bounds: shrinking is offered above 12 and growing below 16. Starting from 14,
   * steps of 2 reach 12 or 16, and then that button turns gray and disabled.
   */
  private void setFontSize(int point){
    MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(getApplicationContext());
    SQLiteDatabase mDB = dbHelper.getReadableDatabase();    
    
    String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
    Cursor c = mDB.rawQuery(sql, new String[] {});
    c.moveToFirst();
    
    Integer fontSize = c.getInt(0);
    c.close();
    
    Integer newFontSize = fontSize + point;

    // font_size更新
    ContentValues values = new ContentValues();
    values.put("font_size", newFontSize);
    mDB.update("sys_settei", values, "pk_sys_settei=3", null);
    
    // ボタンのグレーアウト制御
    if ( newFontSize > 12 ) {
      smallBtn_.setEnabled(true);
      smallBtn_.setImageResource(R.drawable.btn_fontmin);
      // Listeners are set again on each call, replacing the earlier ones. The touch listener only
      // swaps the pressed image and returns false, so the click listener still runs.
      smallBtn_.setOnTouchListener(new ImageView.OnTouchListener() {
	public boolean onTouch(View v, MotionEvent event) {
	  switch (event.getAction()) {
	  case MotionEvent.ACTION_DOWN:
	    smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
	    break;
	  default:
	    smallBtn_.setImageResource(R.drawable.btn_fontmin);
	    break;
	  }
	  return false;
	}
      });
      smallBtn_.setOnClickListener(new ImageView.OnClickListener() {
	public void onClick(View v) {
	  smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
	  setFontSize(-2);
	}
      });
    } else {
      smallBtn_.setEnabled(false);
      smallBtn_.setImageResource(R.drawable.btn_fontmin_gray);
    }
    if ( newFontSize < 16 ) {
      largeBtn_.setEnabled(true);
      largeBtn_.setImageResource(R.drawable.btn_fontmax);
      largeBtn_.setOnTouchListener(new ImageView.OnTouchListener() {
	public boolean onTouch(View v, MotionEvent event) {
	  switch (event.getAction()) {
	  case MotionEvent.ACTION_DOWN:
	    largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
	    break;
	  default:
	    largeBtn_.setImageResource(R.drawable.btn_fontmax);
	    break;
	  }
	  return false;
	}
      });
      largeBtn_.setOnClickListener(new ImageView.OnClickListener() {
	public void onClick(View v) {
	  largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
	  setFontSize(2);
	}
      });
    } else {
      largeBtn_.setEnabled(false);
      largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
    }

    mDB.close();
    
    //グローバルのフォントサイズを上書き
    MyFontSize.fontSize_=newFontSize;

    // 対象のアイテムを変更
    String jscript = String.format("javascript:document.body.style.fontSize=%s + 'px';", Integer.toString(MyFontSize.fontSize_));
    // For size 14 the script reads document.body.style.fontSize=14 + 'px';, which JavaScript
    // evaluates to 14px.
    webView_.loadUrl(jscript);
  }
  
  class JavaScriptInterface {
    Context context_;
    
    JavaScriptInterface(Context context) {
      this.context_ = context;
    }

    //リンクをクリックされた時、android上でブラウザーとして開く。
    public void showBrowser(String url){
	      // Finds the activities that can view the URL as text/html and targets the first one
	      // explicitly; if none are found nothing happens.
	      Intent i = new Intent(Intent.ACTION_VIEW);
	      PackageManager pm = context_.getPackageManager();
	      i.setDataAndType(Uri.parse(url), "text/html");
	      List<ResolveInfo> lri = pm.queryIntentActivities(i, 0);
		  if (lri != null && lri.size() > 0) {
		      i.setClassName(
		         lri.get(0).activityInfo.packageName,
		         lri.get(0).activityInfo.name);
		      startActivity(i);
		   }	
    }
    
    //リンクをクリックされた時、ページを切り換える為、本当のhtmlファイルを開く。
    public void linkTo(String fileName,String Title){
	// Opens a new copy of this activity on top, so the target file passes the same directory check
	// in onCreate.
	Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
	intent.putExtra("title", Title);
	intent.putExtra("file", fileName);
	
	startActivity(intent);
    }

    //リンクをクリックされた時、pdfファイル表示に使う。
    public void showPdf(String fileName){

	//PDFファイルをローカル上へコピー処理
	File htmlDir = new File(MyResources.getHtmlPath(), "");
	// fileName begins with a slash, so plain concatenation gives a path under the HTML directory.
	File infile = new File(MyResources.getHtmlPath() + fileName);
	// The copy goes into a folder on external storage named from the part of the package name
	// matched by ([a-zA-Z0-9]+)$.
	File outdir = new File(Environment.getExternalStorageDirectory() + "/"
	        + Common.extractMatchString("([a-zA-Z0-9]+)$", getPackageName()));
	File outfile = new File(outdir, fileName);
	outdir.mkdirs();
	try {
	    // Both the source and the copy must stay inside their directories; otherwise the same
	    // dialog as for a failed copy is shown. Any earlier copy is deleted first.
	    if (!isInside(htmlDir, infile) || !isInside(outdir, outfile)) {
		throw new FileNotFoundException(fileName);
	    }
	    if (outfile.exists()) {
		outfile.delete();
	    }
	    copyFile(infile, outfile);
	} catch (IOException ioe) {
	    Common.showDialog(WebViewActivity.this, context_.getString(R.string.canNotCopyPdfFile), ioe.getMessage());
	    return;
	}
	
	//copy済PDFファイルをandroid上のアプリで開く
	Intent intent = new Intent();
	intent.setAction(Intent.ACTION_VIEW);
	// The viewer gets the copy through a file URI; with no PDF app installed the catch below shows
	// a dialog instead.
	intent.setDataAndType(Uri.parse("file://" + outfile.getPath()), "application/pdf");
	try {
	    startActivity(intent);
	} catch (ActivityNotFoundException e) {
	    Common.showDialog(WebViewActivity.this, context_.getString(R.string.confirmApplicationTitle),
			    context_.getString(R.string.noInstallPdfApplication));
	}
    }
    
    //PDFファイル表示に使う。
    private void copyFile(File infile, File outfile) throws IOException
    {
	InputStream input = null;
	OutputStream output = null;

	try {
	    input = new FileInputStream(infile);
	    output = new FileOutputStream(outfile);
	    // Copies in 1 KB chunks until read reports end of stream; the finally block closes both
	    // streams even when a write fails.
	    byte[] buf = new byte[1024];
	    for (;;) {
		int size = input.read(buf);
		if (size <= 0) break;
		output.write(buf, 0, size);
	    }
	} finally {
	    if (input != null) input.close();
	    if (output != null) output.close();
	}
    }
  }
}
