/*
 * Shows a venue map image in a web view and lets the user pick a venue from a dialog, which then
 * opens KaijoKaisaiSessionImageActivity for that venue. onCreate wires the search button to
 * showKaijoList. onWindowFocusChanged rebuilds the map view on every focus change and sizes the
 * image from the layout's height. showKaijoList reads venues and floor-plan numbers from SQLite
 * into kaijoList_ and a parallel name list. Their shared index links the dialog choice to the
 * venue key and plan number sent as extras.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

public class KaijoListActivity extends Activity {
	/**
	 * Set by create() just before show(), so it already holds the dialog when an item click
	 * dismisses it.
	 */
	private AlertDialog kaijoDialog_		= null;
	private ArrayAdapter<String> kaijoAdapter_ 	= null;
	/**
	 * Rebuilt on each showKaijoList call, and index i always matches the i-th name in the dialog's
	 * adapter.
	 */
	private List<Kaijo> kaijoList_ = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.kaijo_listview);
		
		ImageView selectKaijo = (ImageView) this.findViewById(R.id.selectKaijo);
		// Pressing the button swaps in the tapped image, and any other action (move, up, cancel)
		// restores the normal one.
		selectKaijo.setOnTouchListener(
			new View.OnTouchListener() {
				public  boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							((ImageView) v).setImageResource(R.drawable.map_search_tap);
							break;
						default:
							((ImageView) v).setImageResource(R.drawable.map_search);
							break;
					}
					// Returning false leaves the event unconsumed, so the click listener below
					// still fires.
					return false;
				}				
			}
		);

		selectKaijo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showKaijoList();
          }
        });
    }
    
    /**
     * Holds the venue key and floor-plan number of one selectable dialog entry, which are passed
     * on as intent extras.
     */
    private class Kaijo {
    	private int pkMstKaijo_	= 0;
    	private int zumenNo_	= 0;

    	private Kaijo( int pkMstKaijo, int zumenNo ) {
    		pkMstKaijo_	= pkMstKaijo;
    		zumenNo_	= zumenNo;
    	}
    	
    	private int getPkMstKaijo() {
    		return pkMstKaijo_;
    	}

    	private int getZumenNo() {
    		return zumenNo_;
    	}
    }
    
    
    /**
     * Runs whenever focus is gained or lost, and each run builds a new web view. The layout's
     * height is read here because in onCreate the views are not yet laid out and getHeight would
     * return 0.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
		LinearLayout kaijoMapLayout = (LinearLayout) findViewById(R.id.kaijo_map);
    	
		// WebView を作成する
		TouchableWebView webView = new TouchableWebView(this, 0, true);
		
		// タッチイベントを加工する
		webView.setOnTouchListener(new View.OnTouchListener() {
			// Holds the action and event time of the last touch the web view accepted, which the
			// next event is compared with.
			private int action_ = 0;
			private long time_  = 0;
			
			public boolean onTouch(View v, MotionEvent ev) {
				boolean ret = false;
				
				// ダブルタップガード
				if( isDoubleTap( ev.getAction(), ev.getEventTime() ) ) {
					// The second DOWN is consumed so the web view never receives it, and the
					// stored action and time stay unchanged.
					ret = true;
				}
				else{
					action_ = ev.getAction();
					time_   = ev.getEventTime();
				}
				
				return ret;
			}
			
			// A DOWN counts as a double tap only if it comes within 400 ms of the accepted UP.
			// Example: UP at 1000 and DOWN at 1300 gives 1400 > 1300, so it is blocked; a DOWN at
			// 1500 passes.
			private  boolean isDoubleTap( int action, long time ) {
				boolean ret = false;
				
				if(( action == MotionEvent.ACTION_DOWN ) &&
				   ( action_ == MotionEvent.ACTION_UP ) &&
				   ( time_ + 400 > time )) {
					ret = true;
				}
				
				return ret;
			}
			
		});

		webView.setKaijoList(true);
		
		// ブラウザの スクロールバーを隠す
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollBarEnabled(false);
		
		// BuiltIn ズームコントロールを隠す
		webView.getSettings().setBuiltInZoomControls(false);

		// 画像ファイルの場所を渡す
		File file = new File(MyResources.getImgPath(), "img_android_w720h1180.jpg");
		
		// 表示域の高さを求めて画像に渡す
		int imageH = (int)(kaijoMapLayout.getHeight()/ getResources().getDisplayMetrics().density);

		// %% becomes a single % after String.format, and %s receives the file path. imageH is
		// already joined in as a number, in CSS pixels. Example: a 1000 px layout at density 2.0
		// gives 500px.
		String htmlData = "<html><head><meta name=\"viewport\" content=\"height=device-height\"></head><body style='margin:0px;'><img style=\"width : 100%%; height : " +  imageH + "px;\" src=\"file://%s\" /></body></html>";
    	webView.loadDataWithBaseURL("file://"+MyResources.getImgPath().getPath()+"/" ,String.format(htmlData, file.getPath() ), "text/html", "UTF-8" ,"about:blank");

    	// TouchableWebView を追加する（前回の WebView は外す）
    	kaijoMapLayout.removeAllViews();
    	kaijoMapLayout.addView(webView);
    }
    
    private void showKaijoList() {
    	
    	// Both lists are rebuilt together on each call and are only ever appended in pairs, which
    	// keeps them index-aligned.
    	kaijoList_		= new ArrayList<Kaijo>();
        List<String> kaijoNameList = new ArrayList<String>();

        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this);
        SQLiteDatabase db =  helper.getReadableDatabase();
        Cursor cursor = null;
        try {
            // Joins each venue to its floor-plan rows with zumen_no between 1 and 99, and excludes
            // the venue key taken from DataRetrieveUtil. DISTINCT covers all four columns, so a
            // venue with two plan numbers appears twice.
            String SQL = "SELECT DISTINCT mst_kaijo.pk_mst_kaijo, mst_kaijo.kaijo_name, mst_kaijo_zahyo.zumen_no, mst_kaijo.map_file " +
                 "FROM mst_kaijo_zahyo " +
                 "INNER JOIN mst_kaijo ON mst_kaijo_zahyo.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " +
                 "WHERE mst_kaijo.pk_mst_kaijo NOT IN(%s) " +
                 "AND mst_kaijo_zahyo.zumen_no BETWEEN 1 AND 99 " +
                 "ORDER BY mst_kaijo.pk_mst_kaijo";
            SQL = String.format(SQL, Integer.toString(DataRetrieveUtil.KAIJO_E_POSTER_E_VIDEO));
            cursor = db.rawQuery(SQL,null);

            while (cursor.moveToNext()){
                // Rows whose map_file is null or empty are skipped entirely and appear in neither
                // list.
                if (cursor.getString(3) != null && !"".equals(cursor.getString(3))) {
	            	kaijoList_.add(new Kaijo(cursor.getInt(0), cursor.getInt(2)));
	            	kaijoNameList.add(cursor.getString(1));
                }
            }
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        // When no venue qualifies, no dialog is shown and a tap does nothing visible.
        if( kaijoList_.size() != 0 ) {			
			kaijoAdapter_ =  new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item, kaijoNameList);
    
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getString(R.string.prompt_kaijo));
	    	// The first entry is shown as checked.
	    	builder.setSingleChoiceItems(kaijoAdapter_ , 0,
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	               		// ダイアログを閉じる
	               		kaijoDialog_.dismiss();
	               		
	                	Intent intent = new Intent(KaijoListActivity.this, KaijoKaisaiSessionImageActivity.class);
		            	// which is the position in the adapter, so it indexes kaijoList_ directly.
		            	intent.putExtra( "pkMstKaijo", kaijoList_.get(which).getPkMstKaijo() );
		            	intent.putExtra( "zumenId", kaijoList_.get(which).getZumenNo() );
		            	startActivity(intent); 
	                 }
	            });
			kaijoDialog_ = builder.create();
			kaijoDialog_.show();
		}
    }
    
    private int scale(int pixel) {
    	float dip = getResources().getDisplayMetrics().density;
    	return (int)((pixel*dip)+0.5f);
    }
}
