/*
 * Turns a tap on a floor-map WebView into navigation. onTouchEvent stores where a finger goes down
 * and comes up, and if the two points are close it converts the down point to page pixels and
 * calls touchedAction. touchedAction first checks fixed tab bands on map 0. It then looks up which
 * venue rectangle in mst_kaijo_zahyo contains the point, and starts an activity chosen from the
 * hosting activity's type, the venue number and nextIsZumen_.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.webkit.WebView;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

public class TouchableWebView extends WebView
{
  private static final float RATE = 1;
    
  // タッチした始点・終点座標
  private int x1 = 0;
  /**
   * x1 and y1 hold the screen point of the last ACTION_DOWN; touchedAction also reads them
   * directly for the tab bands.
   */
  private int y1 = 0;
  private int x2 = 0;
  private int y2 = 0;
  
  // 会場一覧からの呼び出しなら true、会場案内からの呼び出しなら false
  private boolean isKaijoList_ = false;
  private boolean isMoving_ = false;
  
  private Activity activity_;
  private int zumenId_; // マップID
  private boolean nextIsZumen_; // 次がマップ表示なら true、会場一覧なら false
  
  /**
   * コンストラクタ
   */
  public TouchableWebView(Context context, int zumenId, boolean nextIsZumen)
  {
    super(context);
    // The cast requires an Activity; any other Context throws ClassCastException here.
    this.activity_ = (Activity)context;
    this.zumenId_ = zumenId;
    this.nextIsZumen_ = nextIsZumen;
  }
  
  /**
   * タッチイベント
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    int x = 0;
    int y = 0;
    int action = event.getAction();
    
    if (action == MotionEvent.ACTION_DOWN) {
      // タッチした始点座標を保持する。
      x1 = (int)event.getX();
      y1 = (int)event.getY();
      
    } else if (action == MotionEvent.ACTION_UP) {
      // タッチした終点座標を保持する。
      x2 = (int)event.getX();
      y2 = (int)event.getY();
      
      // 始点と終点に差異がなければ、タッチしたものと判定する。
      if (Math.abs(x1 - x2) < 10 && Math.abs(y1 - y2) < 10) {
	// A tap needs both differences under 10 pixels, e.g. down at (100, 50) and up at (106, 58).
	// The down point then gets the scroll offset added and is divided by the zoom: x1=100,
	// scrollX=200, scale 2.0 gives x=150.
	if (zumenId_ == 0) {
	  // 最初のマップの場合
	  x = (int)((x1 + this.getScrollX()) / this.getScale() * RATE);
	  y = (int)((y1 + this.getScrollY()) / this.getScale() * RATE);
	  
	} else {
	  x = (int)((x1 + this.getScrollX()) / this.getScale() * RATE);
	  y = (int)((y1 + this.getScrollY()) / this.getScale() * RATE);
	}
	this.touchedAction(x, y);
      }

    } else if (isKaijoList_ && action == MotionEvent.ACTION_MOVE) {
      // While dragging in venue-list mode the event is reported as unhandled and
      // super.onTouchEvent is skipped, so the WebView does not act on the move.
      return false;
    }
    return super.onTouchEvent(event);
  }

  /**
   * タッチしたときのアクション
   */
  protected void touchedAction(int x, int y) {
    // The tab bands use the raw screen point, not the page point, measured against a 720x1180
    // reference layout scaled to the view. Strict comparisons send a point exactly on a band edge
    // on to the database lookup.
    if (zumenId_ == 0 && x1 > 0 && x1 < getAdjustX(720)) {
      // 最初のマップの場合
      if (y1 > 0 && y1 < getAdjustY(390)) {
	// 会場フロア切り替えタブ
	//  1F遷移
	moveFloorMap(1);
	return;
      } else if (y1 > getAdjustY(390) && y1 < getAdjustY(785)) {
	//  2F遷移
	moveFloorMap(2);
	return;
      } else if (y1 > getAdjustY(785) && y1 < getAdjustY(1180)) {
	// 展示ホール遷移
	Intent intent = new Intent(activity_, TenjiHallActivity.class);
	intent.putExtra("isFromFloorMap", true);
	activity_.startActivity(intent);
	return;
      }
    }
    
    String sx = Integer.toString(x);
    String sy = Integer.toString(y);

    MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(this.activity_);
    SQLiteDatabase mDB = dbHelper.getReadableDatabase();
    // Matches rectangles on this map that contain (x, y), edges included; only the first row is
    // used, and with no row nothing is started.
    Cursor c = mDB.query("mst_kaijo_zahyo", new String[]{"fk_mst_kaijo"}, "zumen_no=? AND x1<=? AND ?<=x2 AND y1<=? AND ?<=y2", new String[]{Integer.toString(zumenId_), sx, sx, sy, sy}, null, null, null);
    if (c.moveToNext()) {
      this.setMoving(true);
      int kaijoNo = c.getInt(0);
      
      // A hosting KaijoListActivity always gets the session image screen; otherwise the poster
      // venue number is tested before the 101-and-above range, and the rest follow nextIsZumen_.
      if (activity_ instanceof KaijoListActivity) {
	// 会場リスト
	Intent intent = new Intent(activity_, KaijoKaisaiSessionImageActivity.class);
	intent.putExtra("zumenId", Integer.valueOf(kaijoNo));
	activity_.startActivity(intent);
      } else {
	// 会場案内
	if (kaijoNo == DataRetrieveUtil.KAIJO_E_POSTER_E_VIDEO) {
	  // ポスターセッション利用方法ページ
	  Intent intent = new Intent(activity_, PosterVideoActivity.class);
	  activity_.startActivity(intent);
	  
        } else if (kaijoNo >= 101) { // 展示ホール
	  Intent intent = new Intent(activity_, TenjiHallActivity.class);
	  intent.putExtra("tenjiArea", Integer.toString(kaijoNo));
	  intent.putExtra("isFromFloorMap", true);
	  activity_.startActivity(intent);
	  
        } else if (nextIsZumen_) {
	  Intent intent = new Intent(activity_, KaijoKaisaiSessionImageActivity.class);
	  intent.putExtra("zumenId", Integer.valueOf(kaijoNo));
	  activity_.startActivity(intent);
	  
        } else { // 会場一覧
	  Intent intent = new Intent(activity_, KaijoKaisaiSessionListActivity.class);
	  intent.putExtra("kaijoNo", Integer.toString(kaijoNo));
	  activity_.startActivity(intent);
        }
      }
    }
    c.close();
    mDB.close();
  }
  
  /**
   * int型の値を画面サイズの比率に合わせて変換する。
   */
  private int getAdjustX(int x) {
    // Scales a value in 720-pixel reference units to the view width, e.g. width 1080 turns 720
    // into 1080.
    return (int)((this.getWidth() / 720f) * x);
  }

  /**
   * int型の値を画面サイズの比率に合わせて変換する。
   */
  private int getAdjustY(int y) {
    // Same against a 1180-pixel height, e.g. height 590 turns 390 into 195.
    return (int)((this.getHeight() / 1180f) * y);
  }
  
  /**
   * The floor number is passed on as the map id, so floor 1 opens map 1.
   */
  private void moveFloorMap(int kaijoNo) {
    Intent intent = new Intent(activity_, KaijoKaisaiSessionImageActivity.class);
    intent.putExtra("zumenId", Integer.valueOf(kaijoNo));
    activity_.startActivity(intent);
  }
  
  public void setKaijoList(boolean isKaijoList) {
    this.isKaijoList_ = isKaijoList;
  }
  
  public boolean isMoving() {
    return this.isMoving_;
  }

  public void setMoving(boolean isMoving) {
    this.isMoving_ = isMoving;
  }
}
