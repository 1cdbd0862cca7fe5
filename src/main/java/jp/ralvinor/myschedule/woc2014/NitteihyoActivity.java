/*
 * Shows one day of sessions in one of two modes: a grid with hours from 07:00 to 22:00 across and
 * venues down, or a list. The user changes the day with tabs, the gakkai with a sideways strip
 * that snaps to an item, and the bunya with a dialog. The state lives in nitteiId_, gakkai_,
 * bunyaIndex_ and shown_, which every SQL builder reads. After any change, changeNittei redraws
 * the grid labels, reloads the list and title row, and moves the red current-time line. onCreate
 * builds fixed headers and backgrounds; onResume resets the state unless goAway_ marks a return
 * from a screen opened here, then loads the day.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

/**
 * ScrollViewListener lets gakkaiScroll_ report its scroll changes to onScrollChanged, which is
 * where a snap of the gakkai strip starts.
 */
public class NitteihyoActivity extends Activity implements ScrollViewListener {
	/**
	 * Venue short names and venue keys, filled by one query in onCreate in the same order, so
	 * index i of both lists is grid row i.
	 */
	private ArrayList<String> kaijoName_;
	private ArrayList<String> kaijoNo_;
	private LinearLayout gakkaiContent_;
	private CustomScrollView gakkaiScroll_;
	/**
	 * True while the Handler loop is snapping the gakkai strip. While it is set, onScrollChanged
	 * schedules no new snap and the loop keeps posting; a finger-down clears it, which stops the
	 * loop.
	 */
	private boolean isRepeat_ = false;
	/**
	 * The grid spans START_HOUR to END_HOUR, 15 one-hour columns, which is where the factor 15 in
	 * onCreate comes from.
	 */
	private static final int START_HOUR = 7;
	private static final int END_HOUR = 22;
	/**
	 * Pixel width of one hour column and pixel height of one venue row, computed in onCreate from
	 * density-independent sizes; they are static but rewritten on each onCreate.
	 */
	private static float DW;
	private static float DH;
	private static final int COLOR_SELECT_NITTEI = Color.argb(255, 89, 97, 102);
	private static final int COLOR_NO_SELECT_NITTEI = Color.argb(255, 209, 215, 216);
	private static final int SESSION_LIST = 1;
	private static final int NITTEIHYO = 0;
	/**
	 * Selected gakkai key, 0 meaning every gakkai; it is the tag of the strip item the strip last
	 * snapped to.
	 */
	private int gakkai_ = 0;
	/**
	 * NITTEIHYO while the grid is shown, SESSION_LIST while the list replaces it.
	 */
	private int shown_ = 0;
	private RelativeLayout relativeLayout_;
	/**
	 * x_ holds the strip scroll position when a snap starts; maxX_ and maxY_ size the three
	 * background views.
	 */
	private int x_, maxY_, maxX_;
	/**
	 * Cleared by any click that opens another screen and set again at the end of onResume, so
	 * onResume and scrollToNowTime can tell a fresh visit from a return.
	 */
	private boolean goAway_ = true;
	private static final int LABEL_PADDING = 3;
	/**
	 * Key of the shown day in mst_nittei; day tabs carry tags 1 to count, and the selected tab is
	 * the one whose tag equals this value.
	 */
	private Integer nitteiId_ = null;
	private static final boolean USE_SESSION_COLOR = false;
	/**
	 * Internal date text of the shown day; timeToX puts it in front of session times before
	 * parsing them.
	 */
	private String kaisaibiNaibu_;
	private static final int ADJUST = 3;
	private Calendar kaisaibiCalendar_;
	private CustomAdapter customAdapater_;
	private List<CustomData> objects_;
	public RelativeLayout relativeLayoutTop_;
	public RelativeLayout relativeLayoutSide_;
	public RelativeLayout relativeLayoutBody_;
	private View clickedHeader_ = null;
	/**
	 * X pixel of the current time on the grid, or 0 when no red line should be drawn; only editNow
	 * sets it.
	 */
	private int now_ = 0;
	private BackView backView_ = null;
	private BackTopView backTopView_ = null;
	private BackSideView backSideView_ = null;
	/**
	 * One index into both bunyaList_ and bunyaAdapter_; 0 is the all entry, which turns the bunya
	 * filter off in every query.
	 */
	private int bunyaIndex_ = 0;
	private AlertDialog bunyaDialog_;
	private ArrayAdapter<String> bunyaAdapter_;
	private List<Bunya> bunyaList_;
	
    /*
     * 再描画用
     */
    private final int REPEAT_INTERVAL = 10;
    /**
     * Code carried by the messages that drive the strip animation; REPEAT_INTERVAL is the delay in
     * milliseconds between steps.
     */
    private final int MESSAGE_WHAT = 100;
    
    /**
     * 時間軸の線を今の時間に描画します
     * 
     * @param canvas
     * @param x1
     * @param x2
     * @param y1
     * @param y2
     */
    private void drawNow(Canvas canvas, float x1, float x2, float y1, float y2) {
    	// A now_ of 0 is how editNow marks that no line is wanted, so nothing is drawn then;
    	// otherwise the line runs at x = now_ from y1 to y2.
    	if (now_ != 0) {
    		Paint p = new Paint();
    		p.setStrokeWidth(Common.spToPixel(1, this));
    		p.setStyle(Style.STROKE);
    		p.setColor(Color.RED);
    		canvas.drawLine(now_, y1, now_, y2, p);
    	}
    }

    /**
     * 時間軸の線を今の時間の位置に調整します。 
     */
    private void editNow() {
        // Only the calendar day of kaisaibiCalendar_ is compared, so displayTitleBar must have set
        // kaisaibiCalendar_ first.
        Calendar cal = Calendar.getInstance();
        if (cal.get(Calendar.YEAR) == kaisaibiCalendar_.get(Calendar.YEAR)
        		&& cal.get(Calendar.MONTH) == kaisaibiCalendar_.get(Calendar.MONTH)
        		&& cal.get(Calendar.DAY_OF_MONTH) == kaisaibiCalendar_.get(Calendar.DAY_OF_MONTH)
        		&& cal.get(Calendar.HOUR_OF_DAY) >= START_HOUR
        		&& cal.get(Calendar.HOUR_OF_DAY) < END_HOUR) {
        	// The loop finds the column i whose hour equals the current hour, then adds a share of
        	// the column for the minutes. With DW 346 at 10:15, i is 3, so now_ is 1038 + ceil(346
        	// / 60 * 15) = 1038 + 87 = 1125.
        	for (int i = 0; i <= END_HOUR - START_HOUR; i++) {
        		if (i + START_HOUR == cal.get(Calendar.HOUR_OF_DAY)) {
        			now_ = (int)(DW * i) + (int)Math.ceil(DW / 60f * (cal.get(Calendar.MINUTE))) ;
        			break;
        		}
        	}
        } else {
        	// Other days, and hours outside the grid, get 0, so drawNow and scrollToNowTime skip
        	// the line and the scroll.
        	now_ = 0;
        }
     }

     /**
      * Builds the parts that do not depend on day or filters: touch handling, the gakkai strip,
      * hour and venue headers, the three background views and the bunya choices. The day's session
      * labels are drawn later, by onResume.
      */
     public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.nitteihyo);
        
		HorizontalScrollView hsv = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);
		// Returning true consumes every touch, so the user cannot drag these two scroll views.
		hsv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		ScrollView sv = (ScrollView)findViewById(R.id.scrollView);
		sv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        
        relativeLayout_ = (RelativeLayout) findViewById(R.id.relativeLayoutBody);
        relativeLayoutTop_ = (RelativeLayout) findViewById(R.id.relativeLayoutTop);
        relativeLayoutSide_ = (RelativeLayout) findViewById(R.id.relativeLayoutSide);
        relativeLayoutBody_ = (RelativeLayout) findViewById(R.id.relativeLayoutBody);
        
        gakkaiScroll_ = (CustomScrollView)findViewById(R.id.gakkaiScroll);
        gakkaiScroll_.setVisibility(View.VISIBLE);
        gakkaiScroll_ = (CustomScrollView)findViewById(R.id.gakkaiScroll);
        gakkaiContent_ = (LinearLayout)findViewById(R.id.gakkaiContent);
        // The strip items are added before the listeners are set; the first child is the all entry
        // with tag 0.
        editGakkaiList();
        
        gakkaiScroll_.setScrollViewListener(this);
        // A finger-down clears isRepeat_, which stops any running snap and lets the next
        // onScrollChanged schedule a fresh one. Returning false lets the scroll view still scroll.
        gakkaiScroll_.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isRepeat_ = false;
					break;
				default:
					break;
				}
				return false;
			}
		});

         // scale turns dp into pixels, so at density 2 an hour column is 346 px wide and a venue
         // row is 114 px high.
         DW = scale(173);
         DH = scale(57);
         kaijoName_ = new ArrayList<String>();
         kaijoNo_ = new ArrayList<String>();
         MySQLiteOpenHelper dbutil = new MySQLiteOpenHelper(getApplicationContext());
         SQLiteDatabase db = dbutil.getReadableDatabase();
        // The venue keyed KAIJO_E_POSTER_E_VIDEO gets no row. Sorting by key gives the row order
        // that setSessionLabel assumes when it maps a venue key to a row.
        Cursor cursor = db.query("mst_kaijo",
         		new String[] { "kaijo_ryakumei", "pk_mst_kaijo" },
         		String.format("pk_mst_kaijo <> %s", Integer.toString(DataRetrieveUtil.KAIJO_E_POSTER_E_VIDEO)),
         		null,
         		null,
         		null,
         		"pk_mst_kaijo");
         while (cursor.moveToNext()) {
        	kaijoName_.add(cursor.getString(0));
     		kaijoNo_.add(cursor.getString(1));
         }
         cursor.close();
         
         // The day comes from the nitteiId extra when extras exist, otherwise from
         // Common.getNitteiId; onResume repeats the same choice.
         Bundle b = getIntent().getExtras();
         if (b != null)  {
        	nitteiId_ = b.getInt("nitteiId");
        	if (nitteiId_ == null) {
        		nitteiId_ = Common.getNitteiId(db);
        	}
         } else {
        	 nitteiId_ = Common.getNitteiId(db);
         }
         // Closed only after Common.getNitteiId, which reads from this db.
         db.close();
                  
         // The body is exactly 15 hour columns wide, while maxX_, used for the background views,
         // is 30 pixels wider.
         relativeLayoutBody_.setLayoutParams(
        		 new FrameLayout.LayoutParams((int)(DW * 15), ViewGroup.LayoutParams.WRAP_CONTENT));
        
         maxY_ =(int) (DH * kaijoName_.size());
         maxX_ = (int) (DW * 15 + 30);
         
         // backView_ is added first so it stays child 0 of relativeLayout_, the one child
         // setSessionLabel keeps when it clears old labels.
         backView_ = new BackView(this);
         backView_.setLayoutParams(new RelativeLayout.LayoutParams(maxX_, maxY_));
         relativeLayout_.addView(backView_);
 
         backTopView_ = new BackTopView(this);
         backTopView_.setLayoutParams(new ViewGroup.LayoutParams(maxX_, ViewGroup.LayoutParams.FILL_PARENT));
         relativeLayoutTop_.addView(backTopView_);
 
         backSideView_ = new BackSideView(this);
         backSideView_.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, maxY_));
         relativeLayoutSide_.addView(backSideView_);
 
         // Sixteen labels, 07:00 to 22:00, each at the left edge of its hour line; %2d pads
         // single-digit hours with a space, as in " 7:00".
         for (int i = 0; i <= END_HOUR - START_HOUR; i++) {
              TextView textView = new TextView(this);
              textView.setText(String.format("%2d:00", (i + START_HOUR)));
              textView.setTextSize(11);
              textView.setTextColor(Color.WHITE);
              textView.setGravity(Gravity.CENTER);
              RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
            		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
             
        	  l.topMargin = 0;
               l.leftMargin = (int)(DW * i + 1);
               textView.setLayoutParams(l);
               relativeLayoutTop_.addView(textView);
         }
         for (int i = 0; i < kaijoName_.size(); i++) {
        	final TextView textView = new TextView(this);
            textView.setText(Common.toPlainText(kaijoName_.get(i)));
            textView.setTextSize(11);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // The venue key travels in the view tag, so the click code reads it back from v rather
            // than from the loop.
            final String kaijoNo = kaijoNo_.get(i);
            textView.setTag(kaijoNo);
            textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing goAway_ keeps this screen's day, mode and filters when the user
					// comes back; onResume resets the highlighted label through clickedHeader_.
					goAway_ = false;
					clickedHeader_ = v;
					final String no = v.getTag().toString();
					v.setBackgroundResource(R.drawable.nittei_label_clicked);
					Intent intent = new Intent(NitteihyoActivity.this, KaijoKaisaiSessionListActivity.class);
					intent.putExtra("kaijoNo", no);
					startActivity(intent);
				}
			});
            // Each venue label is one column wide and one row high at row i, lining up with the
            // horizontal lines of BackSideView.
            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams((int)DW, (int)DH);
            l.topMargin = (int)(DH * i);
            l.leftMargin = 1;
            textView.setLayoutParams(l);
            textView.setPadding((int)Common.spToPixel(LABEL_PADDING, this),0,0,0);
            relativeLayoutSide_.addView(textView);
         }
         setupBunya();
    }
    
    /**
     * 分野Widgetの初期化
     */
    private void setupBunya() {
    	// Entry 0 of bunyaList_ is the all choice with key 0, and the rest follow key order. The
    	// names go to the adapter in the same order, so one index serves both lists.
    	bunyaList_ = new ArrayList<Bunya>();
    	List<String> bunyaNameList = new ArrayList<String>();
    	
    	MySQLiteOpenHelper dbhelper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query(
					"mst_bunya", 
					new String[]{"pk_mst_bunya", "bunya_name"},
					"bunya_name<>'-' AND bunya_name<>'\uff0d'",
					null,
					null,
					null,
					"pk_mst_bunya");
			bunyaList_.add(new Bunya(0, getString(R.string.nittteihyoBunyaAll)));
			bunyaNameList.add(getString(R.string.nittteihyoBunyaAll));
			while (cursor.moveToNext()) {
				bunyaList_.add(new Bunya(cursor.getInt(0), cursor.getString(1)));
				bunyaNameList.add(cursor.getString(1));
			}
		} finally {
			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
    	bunyaAdapter_ = new ArrayAdapter<String>(
    			this,
    			R.layout.nitteihyo_bunya,
    			bunyaNameList);
    	
    	final ImageView bunya = (ImageView)findViewById(R.id.bunya);
    	bunya.setVisibility(View.VISIBLE);
    	// Shows the pressed image on finger-down and the normal image on any other event, picking
    	// the on or off set by whether a bunya is selected. Returning false lets the click
    	// listener still run.
    	bunya.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int onTapResourceId = 0;
				int onFocusResourceId = 0;
				if (bunyaIndex_ == 0) {
					onTapResourceId = R.drawable.filter_off_tap;
					onFocusResourceId = R.drawable.filter_off;
				} else {
					onTapResourceId =R.drawable.filter_on_tap;
					onFocusResourceId =R.drawable.filter_on;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bunya.setImageResource(onTapResourceId);
					break;
				default:
					bunya.setImageResource(onFocusResourceId);
					break;
				}
				return false;
			}
		});
    	bunya.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(NitteihyoActivity.this);
				builder.setTitle(getString(R.string.nittteihyoBunya));
				// The dialog opens with the current choice checked. Picking any entry, even the
				// current one, updates bunyaIndex_ and the icon, closes the dialog and reloads
				// grid and list through changeNittei.
				builder.setSingleChoiceItems(
						bunyaAdapter_,
						bunyaIndex_,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								bunyaIndex_ = which;
								if (bunyaIndex_ == 0) {
									bunya.setImageResource(R.drawable.filter_off);
								} else {
									bunya.setImageResource(R.drawable.filter_on);
								}
								bunyaDialog_.dismiss();
								changeNittei();
							}
						});
				// Kept in a field so the item listener, which is created before the dialog exists,
				// can dismiss it.
				bunyaDialog_ = builder.create();
				bunyaDialog_.show();
			}
		});
    }

    @Override
    public void onResume(){
    	super.onResume();
        
         // goAway_ is still true unless this screen started the activity now returning. In that
         // case day, mode, gakkai, strip position and filter go back to their defaults; the day is
         // the one the intent asked for, as in onCreate.
         if (goAway_) {
        	 //初期表示に戻す
        	 MySQLiteOpenHelper dbutil = new MySQLiteOpenHelper(getApplicationContext());
        	 SQLiteDatabase db = dbutil.getReadableDatabase();
        	 Bundle b = getIntent().getExtras();
        	 nitteiId_ = (b != null) ? b.getInt("nitteiId") : Common.getNitteiId(db);
 	         shown_ = NITTEIHYO;
	         RelativeLayout r = (RelativeLayout)findViewById(R.id.relativeLayout01);
	         ListView l = (ListView)findViewById(R.id.sessionlist);
	         r.setVisibility(View.VISIBLE);
	         l.setVisibility(View.GONE);
	         TextView empty = (TextView)findViewById(R.id.noSesseionList);
	         empty.setVisibility(View.GONE);
	         db.close();
	         // Gakkai 0 and a scroll to 0 put the strip back on the all item, so strip and state
	         // agree.
	         gakkai_ = 0;
	         gakkaiScroll_.scrollTo(0, 0);
	         bunyaIndex_ = 0;
	         ImageView bunya = (ImageView)findViewById(R.id.bunya);
	         bunya.setImageResource(R.drawable.filter_off);
         }

         // Removes the pressed look from the venue label clicked before leaving.
         if (clickedHeader_ != null) {
        	 clickedHeader_.setBackgroundResource(R.drawable.nittei_label_transparent);
        	 clickedHeader_ = null;
         }

        // displayTitleBar must run before setSessionLabel and editNow, because it loads
        // kaisaibiNaibu_ and kaisaibiCalendar_, which timeToX and editNow read.
        displayTitleBar();
        displayNitteiTab();
        //ヘッダー色を再セットする
        setSessionLabel();

        // objects_ must be filled before the adapter is built around it, and showListOrNoSession
        // reads it to choose between the list and the empty text.
        objects_ = new ArrayList<CustomData>();
        loadSessionData();
        customAdapater_ = new CustomAdapter(
        		NitteihyoActivity.this, 0, objects_);
        showListOrNoSession();

        ListView listView = (ListView) findViewById(R.id.sessionlist);
        listView.setAdapter(customAdapater_);
        // A row click passes the session key to SessionInfoActivity, the same screen a grid label
        // opens.
        listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
                    		long id) {
                 	goAway_ = false;
    				String item = Integer.toString(objects_.get(position).getSessionId());
                	startSecondActivity(item);
			}
		});
        
    	//現在の時間にスクロールさせる
    	editNow();
    	// goAway_ still holds its value from before this resume, so only a fresh visit centres the
    	// grid on the current time.
    	scrollToNowTime();
    	
    	// From here on, only a click that opens another screen clears it again.
    	goAway_ = true;
    }
    
    @Override
    public void onPause() {
    	// Row data is dropped while paused; onResume reloads it and builds a new adapter.
    	if (objects_ != null) objects_.clear();
    	if (customAdapater_ != null) customAdapater_.clear();
    	Common.gcForLowSpec();
    	super.onPause();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Inside a TabActivity, Back hides the tab bar and switches to tab 0 instead of finishing.
	    // Other keys (volume, menu) go to the default handling.
	    if (getParent() != null) {
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
		    	TabActivity tab = (TabActivity)getParent();
		    	TabHost tabHost = tab.getTabHost();
		    	tabHost.getTabWidget().setVisibility(View.GONE);
		    	tabHost.setCurrentTab(0);
	    	}
	    } else {
	    	if (keyCode == KeyEvent.KEYCODE_BACK) finish();
    	}
	    // Back is always reported as handled, so the default Back handling does not run as well;
	    // other keys return what super returns.
	    return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
		if (scrollView == gakkaiScroll_) {
			// This debounces the scroll: the position is captured now and checked 50 ms later.
			// Only if the strip has not moved in that time is it taken as stopped and snapped.
			final int final_x = gakkaiScroll_.getScrollX();
			// Scrolls made by the snap animation arrive here with isRepeat_ true and schedule
			// nothing.
			if (!isRepeat_) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (final_x == gakkaiScroll_.getScrollX()) {
							setDiplayPosition();
						}
					}
				}, 50);
			}
		}
	}

    /**
     * Sets up the mode switch button, then loads the day row: the title text, kaisaibiNaibu_ and
     * kaisaibiCalendar_. It runs on every mode switch and in every changeNittei, so it follows
     * each change of nitteiId_.
     */
    private void displayTitleBar() {
    	 final ImageView switchBtn = (ImageView)findViewById(R.id.switchBtn);
         // The image follows shown_; listeners are set again on each call, replacing the previous
         // ones.
         if (shown_ == NITTEIHYO) {
        	 switchBtn.setImageResource(R.drawable.wn_button_list);
         } else {
        	 switchBtn.setImageResource(R.drawable.btn_nittei);
         }
         switchBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					switchBtn.setImageResource(R.drawable.wn_button_list_tap);
					break;
				default:
					switchBtn.setImageResource(shown_ == NITTEIHYO ? R.drawable.wn_button_list : R.drawable.btn_nittei);
					break;
				}
				return false;
			}
         });
         switchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                RelativeLayout r = (RelativeLayout)findViewById(R.id.relativeLayout01);
				// Toggles the mode. Coming back to the grid recomputes the now line and redraws
				// the three background views. Then displayTitleBar refreshes the image and
				// showListOrNoSession picks list or empty text.
				if (shown_ == NITTEIHYO) {
					r.setVisibility(View.GONE);
	         		shown_ = SESSION_LIST;
	         	} else {
					r.setVisibility(View.VISIBLE);
	         		shown_ = NITTEIHYO;
	         		
	         		//時間軸を調整
	         		editNow();
	         		backView_.invalidate();
	         		backTopView_.invalidate();
	         		backSideView_.invalidate();
	         	}
	            displayTitleBar();
	            showListOrNoSession();
			}
        });

        MySQLiteOpenHelper dbutil = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbutil.getReadableDatabase();
		// Exactly one row is expected for nitteiId_; the cursor is moved onto it without a check.
		Cursor cursor = db.query(
				"mst_nittei",
				new String[]{
						"kaisaibi",
						"kaisaibi_naibu",
						"kaisaibi_sort"
				},
				"pk_mst_nittei=?",
				new String[] { Integer.toString(nitteiId_) },
				null,
				null,
				null);
        cursor.moveToNext();
        String kaisaibi = cursor.getString(0);
        TextView textView = (TextView) findViewById(R.id.TextView01);
        textView.setText(kaisaibi);
        // timeToX prefixes kaisaibiNaibu_ to session times, and editNow compares kaisaibiCalendar_
        // with today.
        kaisaibiNaibu_ = cursor.getString(1);
        kaisaibiCalendar_ = getCalendarFromKaisaibiSort(cursor.getString(2));
        cursor.close();
        db.close();
    }
    
    /**
     * Expects at least eight leading digits, yyyyMMdd. The month is reduced by 1 because Calendar
     * months start at 0, so month digits 11 become Calendar month 10. The time fields keep the
     * current time, which is harmless since editNow compares only the date.
     */
    private Calendar getCalendarFromKaisaibiSort(String kaisaibiSort) {
    	int year = Integer.parseInt(kaisaibiSort.substring(0, 4));
    	int month = Integer.parseInt(kaisaibiSort.substring(4, 6));
    	int day = Integer.parseInt(kaisaibiSort.substring(6, 8));
    	Calendar c = Calendar.getInstance();
    	c.set(year, month - 1, day);
    	return c;
    }
    
    /**
     * In grid mode the list and the empty text are both hidden. In list mode the empty text shows
     * when objects_ is null or empty, such as a bunya with no sessions that day.
     */
    private void showListOrNoSession() {
        ListView sessionlist = (ListView)findViewById(R.id.sessionlist);
        TextView empty = (TextView)findViewById(R.id.noSesseionList);
         if (shown_ == NITTEIHYO) {
        	 sessionlist.setVisibility(View.GONE);
        	 empty.setVisibility(View.GONE);
         } else {
        	 if (objects_ == null || objects_.size() == 0) {
	        	 sessionlist.setVisibility(View.GONE);
        		 empty.setVisibility(View.VISIBLE);
        	 } else {
	        	 sessionlist.setVisibility(View.VISIBLE);
        		 empty.setVisibility(View.GONE);
        	 }
         }
    }
    
    /**
     * Rebuilds the day tab row from scratch on each call.
     */
    private void displayNitteiTab() {
    	MySQLiteOpenHelper dbhelper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = dbhelper.getReadableDatabase();
    	Cursor cursor = null;
		int nitteiCount;
		try {
	    	// Counts every day except NITTEI_E_POSTER_E_VIDEO; tabs are then numbered 1 to count,
	    	// so this relies on the remaining day keys being 1 to count.
	    	cursor = db.rawQuery(
	    			String.format("SELECT COUNT(*) FROM mst_nittei WHERE pk_mst_nittei <> %s",
	    					Integer.toString(DataRetrieveUtil.NITTEI_E_POSTER_E_VIDEO)),
	    					null);
	    	cursor.moveToFirst();
	    	nitteiCount = cursor.getInt(0);
		} finally {
			if (cursor != null) cursor.close();
		}
    	LinearLayout nitteiTabs = (LinearLayout)findViewById(R.id.nitteis);
    	nitteiTabs.removeAllViews();
    	// One image per day: the selected tab gets the dark colour and the selected day image, the
    	// others the light colour.
    	for (int i = 0; i < nitteiCount; i ++) {
    	 	ImageView iv = new ImageView(getApplicationContext());
    	 	iv.setPadding(0, (int)Common.spToPixel(5, this), 0, (int)Common.spToPixel(5, this));
    		iv.setAdjustViewBounds(true);
   	 		if (i + 1 == nitteiId_) {
   	 			iv.setBackgroundColor(COLOR_SELECT_NITTEI);
   	 			iv.setImageResource(Common.getDayImageResource(db, nitteiId_, true));
   	 		} else {
   	 			iv.setBackgroundColor(COLOR_NO_SELECT_NITTEI);
   	 			iv.setImageResource(Common.getDayImageResource(db, i + 1, false));
   	 		}
   	 		iv.setTag(i + 1);
   	 		iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MySQLiteOpenHelper dbhelper = new MySQLiteOpenHelper(getApplicationContext());
        			SQLiteDatabase db = dbhelper.getReadableDatabase();
					// Every tab is reset to unselected before the tapped one is marked, so exactly
					// one tab looks selected. Its tag becomes the new day, and changeNittei
					// reloads.
					for (int i = 0; i < ((LinearLayout)v.getParent()).getChildCount(); i++) {
						((ImageView)((LinearLayout)v.getParent()).getChildAt(i)).setBackgroundColor(COLOR_NO_SELECT_NITTEI);
			   	 		((ImageView)((LinearLayout)v.getParent()).getChildAt(i)).setImageResource(Common.getDayImageResource(db, i + 1, false));
					}
		 			((ImageView)v).setBackgroundColor(COLOR_SELECT_NITTEI);
		 			((ImageView)v).setImageResource(Common.getDayImageResource(db, (Integer)v.getTag(), true));
	    			if (db != null) db.close();
					nitteiId_ = (Integer)v.getTag();
					changeNittei();
				}
			});
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)Common.spToPixel(46, this), (int)Common.spToPixel(46, this));
    		params.weight = 1;
    		// This leaves 1 pixel gaps between neighbours. With 3 tabs, the first gets only a
    		// right margin, the middle one both, the last only a left margin; weight 1 shares the
    		// row width.
    		if (nitteiCount > 1 && i < nitteiCount - 1) params.rightMargin = 1;
    		if (nitteiCount > 1 && i > 0) params.leftMargin = 1;
    		nitteiTabs.addView(iv, params);
    	}
            	
    	// The db opened at the top stays open through the loop because getDayImageResource reads
    	// from it.
    	if (db != null) db.close();
    }
    
    /**
     * Maps a session time to x on kaisaibiNaibu_'s day. The multiply happens before the division
     * by 60: with DW 346, "09:30" gives 346 * 2 + 346 * 30 / 60 = 865. Hours before START_HOUR
     * give a negative x.
     */
    private int timeToX(String time) {
    	String timeFull = String.format("%s %s", kaisaibiNaibu_, time);
    	Calendar c = Common.stringToCalendar(timeFull);
    	return (int)DW * (c.get(Calendar.HOUR_OF_DAY) - START_HOUR) + (int)DW * c.get(Calendar.MINUTE) / 60;
    }
    
    /**
     * Converts dp to pixels with rounding; at density 1.5, 173 becomes (int)(259.5 + 0.5) = 260.
     */
    private int scale(int pixel) {  
        float scale = getResources().getDisplayMetrics().density;  
        return (int) (pixel * scale + 0.5f);  
    }

    /**
     * Icons are squares ADJUST pixels smaller than the scaled font size, and shiftCharCount moves
     * them right by whole scaled font widths. With fontSize_ 14 at density 2, charSize is 25 and
     * slot 1 starts 28 px right of x.
     */
    private void setImageIcon(int id, int x, int y, int shiftCharCount) {
        ImageView imageView = new ImageView(this);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);
        imageView.setImageBitmap(bmp);
        int charSize = scale(MyFontSize.fontSize_) - ADJUST;
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(charSize, charSize);
        l.topMargin = y;
        l.leftMargin = x + ((charSize + ADJUST) * shiftCharCount);
        imageView.setLayoutParams(l);
        relativeLayout_.addView(imageView);
    }
    
    /**
     * Turns "09:30" into 930. Both parts must be numeric, since parseInt throws otherwise.
     */
    private int time2decimal(String time) {
    	String[] times = time.split(":");
    	return Integer.parseInt(times[0]) * 100 + Integer.parseInt(times[1]);
    }
    
    /**
     * Draws the grid labels in two passes. The first draws sessions that are alone in their slot,
     * a slot being day, start, end and venue. The second draws one label for each slot shared by
     * several sessions.
     */
    private void setSessionLabel() {
        // Keeps child 0, the grid background, and removes the labels and icons from the previous
        // draw.
        relativeLayout_.removeViews(1, relativeLayout_.getChildCount() - 1);

    	MySQLiteOpenHelper dbhelper = new MySQLiteOpenHelper(getApplicationContext());
    	SQLiteDatabase db = dbhelper.getReadableDatabase();
    	
    	// 通常セッションデータ取得
    	StringBuffer sql = new StringBuffer();
    	List<String> args = new ArrayList<String>();
    	editSqlAndParamsForInfo(sql, args);
    	Cursor cursor = db.rawQuery(sql.toString(), args.toArray(new String[]{}));
        while (cursor.moveToNext()) {
         		final String sessionName = Common.toSessionNameWithKyosai(
         				getResources(), cursor.getString(0), cursor.getString(6));
             final String startTime = cursor.getString(2);
             final String endTime = cursor.getString(3);
             int kaijo;
             // Rows are numbered from 1 in key order with the excluded venue removed, so keys
             // above it move up one row; row r has its top at DH * (r - 1).
             if (cursor.getInt(4) > DataRetrieveUtil.KAIJO_E_POSTER_E_VIDEO) {
             	// 会場30を除いた分、行位置を詰める
             	kaijo = cursor.getInt(4) - 1;
             } else {
             	kaijo = cursor.getInt(4);
             }
             final int sessionId = cursor.getInt(5);
             int bookmarkStatus = Bookmark.bookmarkStatus(sessionId, db);
				boolean isAlerted = Alert.isAlerted(sessionId, db);
             TextView textView = new TextView(this);
                // Full-width spaces before the name leave room for the icons drawn over the label.
                // There are three when a bell follows the bookmark, one plus a space for a
                // bookmark alone, and none without a bookmark.
                textView.setText(String.format("%s%s\n%s-%s",
                		(bookmarkStatus == 0) ? "" : (isAlerted) ? "\u3000\u3000\u3000" : "\u3000 ",
                 		Common.toPlainText(sessionName),
                 		startTime, 
                 		endTime));
                textView.setTextSize(MyFontSize.fontSize_ - 3);
                textView.setTextColor(Color.BLACK);
                textView.setBackgroundDrawable(getGradientDrawable(cursor.getString(1)));
                textView.setPadding(3, 3, 3, 3);
                int x1 = timeToX(startTime);
                int x2 = timeToX(endTime);
                // The width comes from the two x values, and +1 on width and height overlaps each
                // border with the next label by one pixel. At DW 346, 09:00 to 10:30 gives x 692
                // to 1211, a width of 520.
                RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
                		x2 - x1 + 1, 
                		(int)DH + 1);
                l.topMargin = (int)(DH * (kaijo - 1));
                l.leftMargin = x1;
                textView.setLayoutParams(l);
             	// The session key in the tag is what a click opens in SessionInfoActivity.
             	textView.setTag(new Integer(sessionId));
             	textView.setOnClickListener(new OnClickListener() {
    				@Override
    				public void onClick(View v) {
        				goAway_ = false;
    					int no = (Integer)v.getTag();
    					v.setBackgroundResource(R.drawable.nittei_label_clicked);
    					Intent intent = new Intent(NitteihyoActivity.this, SessionInfoActivity.class);
    					intent.putExtra("text", Integer.toString(no));
    					startActivity(intent);
    				}
    			});
             	relativeLayout_.addView(textView);
            	// Icons are inset 3 pixels, matching the padding. Status 1 gives the partial
            	// bookmark and any other non-zero status the full one; the bell goes one slot to
            	// the right.
            	if (bookmarkStatus > 0) {
					int y = (int)((DH * (kaijo - 1)) + 3);
					int x = x1 + 3;
					if (bookmarkStatus == 1) {
						setImageIcon(R.drawable.help_bookmark_part, x, y, 0);
					} else {
						setImageIcon(R.drawable.help_bookmark, x, y, 0);
					}
					if (isAlerted) {
						setImageIcon(R.drawable.bell, x, y, 1);
					}
             	}
         }
         cursor.close();
         
    	// 同一日時・会場に複数あるセッションのデータ取得
         StringBuffer sql2 = new StringBuffer();
         List<String> args2 = new ArrayList<String>();
         editSqlAndParamsForList(sql2, args2);
         cursor = db.rawQuery(
        		 sql2.toString(),
        		 args2.toArray(new String[]{}));
    	 // One listener serves all group labels. It sends the packed tag as sessionId, together
    	 // with the current gakkai and bunya key, so the next screen can apply the same filters.
    	 OnClickListener lis = new OnClickListener() {
				@Override
				public void onClick(View v) {
    				goAway_ = false;
					int no = (Integer)v.getTag();
					v.setBackgroundResource(R.drawable.nittei_label_clicked);
					Intent intent = new Intent(NitteihyoActivity.this, PosterSessionListActivity.class);
					intent.putExtra("sessionId", no);
					intent.putExtra("gakkai", gakkai_);
					intent.putExtra("bunya", bunyaList_.get(bunyaIndex_).getPkMstBunya());
					startActivity(intent);
				}
		};
		while (cursor.moveToNext()) {
			// A group label takes its name from trn_nitteihyo_session_name for column 4, the
			// smallest session key in the slot. The name stays blank when there is no such row.
			Cursor rwSesionNameCursor = db.rawQuery(
					"SELECT nitteihyo_session_name FROM trn_nitteihyo_session_name WHERE fk_trn_session = ?",
					new String[]{ cursor.getString(4) } );
			String sessionName = "";
			if (rwSesionNameCursor.moveToFirst()) {
				sessionName = Common.toPlainText(rwSesionNameCursor.getString(0));
			}
			rwSesionNameCursor.close();
	        final String startTime = cursor.getString(0);
	        final String endTime = cursor.getString(1);
	        int kaijo = cursor.getInt(3);
	        TextView textView = new TextView(this);
	           textView.setText(String.format("%s\n%s-%s",
	           		Common.toPlainText(sessionName),
	            		startTime, 
	            		endTime));
	           textView.setTextSize(MyFontSize.fontSize_ - 3);
	           textView.setTextColor(Color.BLACK);
	           textView.setBackgroundDrawable(getGradientDrawable(cursor.getString(2)));
	           textView.setPadding(3, 3, 3, 3);
	           int x1 = timeToX(startTime);
	           int x2 = timeToX(endTime);
	           RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(
	           		x2 - x1 + 1, 
	           		(int)DH + 1);
	           // Same row mapping as the first pass, written as one expression.
	           l.topMargin = (int)(DH * (kaijo - (kaijo > DataRetrieveUtil.KAIJO_E_POSTER_E_VIDEO ? 2 : 1)));
	           l.leftMargin = x1;
	           textView.setLayoutParams(l);
	       	   // Packs day, start time and venue into one int: day 2, start 09:30 and venue 5 give
	       	   // 2000000 + 93000 + 5 = 2093005. The three fields stay apart only while the venue
	       	   // key is below 100.
	       	   textView.setTag(nitteiId_ * 1000000 + time2decimal(startTime) * 100 + kaijo);
	       	   textView.setOnClickListener(lis);
	       	   relativeLayout_.addView(textView);
		}
		cursor.close();
		db.close();
    }

    /**
     * color must be six hex digits, RRGGBB. The C0 prefix adds alpha 192 of 255, so "FF0000"
     * becomes "#C0FF0000"; parseColor throws IllegalArgumentException for other forms.
     */
    private GradientDrawable getGradientDrawable(String color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor("#C0" + color));
        gd.setStroke(1, Color.parseColor("#FF000000"));
        return gd;
    }
    
    /**
     * Builds the first-pass query: sessions of the day whose slot holds only one session after the
     * bunya filter, the slot also covering gakkai when one is chosen. The params must follow the
     * placeholders in order: day, bunya, gakkai, then bunya again for the subquery.
     */
    private void editSqlAndParamsForInfo(StringBuffer sql, List<String> params) {
        params.add(Integer.toString(nitteiId_));
    	// 分野が指定されたかどうか
    	boolean isSelectBunya = (bunyaIndex_ > 0) ? true : false;
    	String bunyaWhere = "";
    	
    	// The inner join with trn_endai keeps sessions without any trn_endai row off the grid, and
    	// DISTINCT keeps a session with several bunya rows from showing twice.
    	sql.append("SELECT DISTINCT session_name, keisiki_color, start_time, end_time, fk_mst_kaijo, pk_trn_session, kyosaisha_name FROM trn_session INNER JOIN mst_keisiki ON fk_mst_keisiki=pk_mst_keisiki INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session WHERE fk_mst_nittei=? ");
    	if (isSelectBunya) {
    		sql.append(" AND fk_mst_bunya = ? ");
    		bunyaWhere = " WHERE fk_mst_bunya = ? ";
    		params.add(Integer.toString(bunyaList_.get(bunyaIndex_).getPkMstBunya()));
    	}
        // Counts sessions per slot; NOT IN then drops every session whose slot count is above 1,
        // since the second pass draws those.
        String wSql2 = " FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session FROM trn_endai " + bunyaWhere + ") AS endai ON trn_session.pk_trn_session = endai.fk_trn_session GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo ";
    	if (gakkai_ == 0) {
            sql.append(" AND pk_trn_session NOT IN (SELECT pk_trn_session FROM trn_session INNER JOIN (SELECT COUNT(pk_trn_session) AS c1, fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
            sql.append(wSql2);
            sql.append(") AS g1 ON trn_session.fk_mst_nittei = g1.fk_mst_nittei "
            							+ "AND trn_session.start_time = g1.start_time "
            							+ "AND trn_session.end_time = g1.end_time "
            							+ "AND trn_session.fk_mst_kaijo = g1.fk_mst_kaijo");
    	} else {
    		// With a gakkai chosen the slot also includes the gakkai, so two sessions of different
    		// gakkai in one slot are each drawn alone.
    		sql.append(" AND fk_mst_gakkai = ?");
            sql.append(" AND pk_trn_session NOT IN (SELECT pk_trn_session FROM trn_session INNER JOIN (SELECT COUNT(pk_trn_session) AS c1, fk_mst_nittei, start_time, end_time, fk_mst_kaijo");
            sql.append(", fk_mst_gakkai");
            sql.append(wSql2);
            sql.append(", fk_mst_gakkai");
            sql.append(") AS g1 ON trn_session.fk_mst_nittei = g1.fk_mst_nittei "
            							+ "AND trn_session.start_time = g1.start_time "
            							+ "AND trn_session.end_time = g1.end_time "
            							+ "AND trn_session.fk_mst_kaijo = g1.fk_mst_kaijo "
            							+ "AND trn_session.fk_mst_gakkai = g1.fk_mst_gakkai");
            params.add(Integer.toString(gakkai_));
    	}
    	// This param answers the placeholder inside wSql2, which is the last one in the text.
    	if (isSelectBunya) params.add(Integer.toString(bunyaList_.get(bunyaIndex_).getPkMstBunya()));
    	sql.append(" WHERE g1.c1 > 1)");
    }

    /**
     * Builds the second-pass query: one row per slot holding more than one session, with the
     * smallest colour and smallest session key standing for the group. The params follow the
     * placeholders in order: day, gakkai when chosen, bunya when chosen.
     */
    private void editSqlAndParamsForList(StringBuffer sql, List<String> params) {
    	StringBuffer bunyaWhereSql = new StringBuffer();
    	boolean isSelectBunya = (bunyaIndex_ > 0) ? true : false;
    	if (isSelectBunya) bunyaWhereSql.append(" WHERE fk_mst_bunya = ? ");
    	params.add(Integer.toString(nitteiId_));
    	if (gakkai_ == 0) {
	        sql.append("SELECT start_time, end_time, MIN(keisiki_color) AS keisiki_color, fk_mst_kaijo, MIN(pk_trn_session) AS pk_trn_session FROM trn_session INNER JOIN mst_keisiki ON fk_mst_keisiki=pk_mst_keisiki GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo HAVING fk_mst_nittei=? AND pk_trn_session IN (SELECT pk_trn_session FROM trn_session INNER JOIN (SELECT COUNT(pk_trn_session) AS c1, fk_mst_nittei, start_time, end_time, fk_mst_kaijo ")
	        	.append("FROM (SELECT DISTINCT pk_trn_session, fk_mst_nittei, start_time, end_time, fk_mst_kaijo FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session ")
	        	.append(bunyaWhereSql)
	        	.append(") GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo) AS g1 ON trn_session.fk_mst_nittei = g1.fk_mst_nittei AND trn_session.start_time = g1.start_time AND trn_session.end_time = g1.end_time AND trn_session.fk_mst_kaijo = g1.fk_mst_kaijo "
	        	+ "WHERE g1.c1 > 1)");
    	} else {
	        sql.append("SELECT start_time, end_time, MIN(keisiki_color) AS keisiki_color, fk_mst_kaijo, MIN(pk_trn_session) AS pk_trn_session ")
	        	.append("FROM trn_session INNER JOIN mst_keisiki ON fk_mst_keisiki=pk_mst_keisiki ")
	        	.append("GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo , fk_mst_gakkai ")
	        	.append("HAVING fk_mst_nittei=? AND fk_mst_gakkai = ? AND pk_trn_session IN ")
	            .append("(SELECT pk_trn_session FROM trn_session INNER JOIN ")
	            	.append("( SELECT COUNT(pk_trn_session) AS c1, fk_mst_nittei, start_time, end_time, fk_mst_kaijo, fk_mst_gakkai ")
	            	.append("FROM (SELECT DISTINCT pk_trn_session, fk_mst_nittei, start_time, end_time, fk_mst_kaijo, fk_mst_gakkai FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session ")
	            	.append(bunyaWhereSql)
	            	.append(") GROUP BY fk_mst_nittei, start_time, end_time, fk_mst_kaijo, fk_mst_gakkai) AS g1 ON trn_session.fk_mst_nittei = g1.fk_mst_nittei ")
	            	.append("AND trn_session.start_time = g1.start_time ")
	            	.append("AND trn_session.end_time = g1.end_time ")
	            	.append("AND trn_session.fk_mst_kaijo = g1.fk_mst_kaijo ")
	            	.append("AND trn_session.fk_mst_gakkai = g1.fk_mst_gakkai WHERE g1.c1 > 1)");
	        params.add(Integer.toString(gakkai_));
    	}
    	if (isSelectBunya) params.add(Integer.toString(bunyaList_.get(bunyaIndex_).getPkMstBunya()));
    }
    
    /**
     * ListViewの各セッションを定義しているCustomDataListへのデータ取得
     */
    private void loadSessionData(){
        // Cleared in place because the adapter built in onResume wraps this same list, and
        // changeNittei then notifies that adapter.
        objects_.clear();

        MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = dbHelper.getReadableDatabase();

        StringBuffer sql = new StringBuffer();
        List<String> params = new ArrayList<String>();
        editSqlAndParamsForSessionData(sql, params);
        Cursor cursor = mDB.rawQuery(sql.toString(),
        		params.toArray(new String[]{}));
        CustomData item = null;
        // Only each session key is stored; CustomAdapter reads the rest for a row when the row is
        // drawn.
        while(cursor.moveToNext()){
             item = new CustomData();
            item.setSessionId(cursor.getInt(0));
            objects_.add(item);
        }
        cursor.close();
        mDB.close();
    }
    
    /**
     * Unlike the grid, the list shows every session on its own, shared slots included, ordered by
     * start, venue and key. Without a bunya filter no trn_endai join is made, so sessions lacking
     * such rows are listed too. Params follow the order day, bunya, gakkai.
     */
    private void editSqlAndParamsForSessionData(StringBuffer retSql, List<String> params) {
    	params.add(Integer.toString(nitteiId_));
    	StringBuffer bunyaSql = new StringBuffer();
    	StringBuffer bunyaWhereSql = new StringBuffer();
    	if (bunyaIndex_ > 0) {
    		//分野指定の場合
    		bunyaSql.append(" INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON vw_session.pk_trn_session = endai.fk_trn_session ");
    		bunyaWhereSql.append(" AND fk_mst_bunya = ? ");
    		params.add(Integer.toString(bunyaList_.get(bunyaIndex_).getPkMstBunya()));
    	}
		retSql.append("SELECT pk_trn_session FROM vw_session ")
				.append(bunyaSql)
				.append(" WHERE fk_mst_nittei = ? ")
				.append(bunyaWhereSql);
		if (gakkai_ != 0) {
			// 学会指定の場合
			retSql.append(" AND fk_mst_gakkai = ?");
			params.add(Integer.toString(gakkai_));
		}
		retSql.append(" ORDER BY start_time, fk_mst_kaijo, pk_trn_session");
    }
            
    protected void startSecondActivity(String item) {
    	Intent intent = new Intent(this, SessionInfoActivity.class);
    	intent.putExtra("text", item);
    	startActivity(intent);
    }

    /**
     * 学会リストの表示
     */
    private void editGakkaiList() {
    	// The strip starts with the all entry, tag 0, then each gakkai in key order with its key
    	// as tag. Names '-' and full-width hyphen and keys 8 and 9 are left out.
    	MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(getApplicationContext());
    	SQLiteDatabase mDB = dbHelper.getReadableDatabase();
    	Cursor cursor = null;
    	gakkaiContent_.addView(getCategoryTextView(0, getString(R.string.zenGakkai)),
    			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	try {
    		cursor = mDB.rawQuery(
    				"SELECT pk_mst_gakkai, gakkai_name FROM mst_gakkai WHERE gakkai_name NOT IN ('-', '\uff0d') AND pk_mst_gakkai NOT IN (8, 9) ORDER BY pk_mst_gakkai",
    				null);
    		while (cursor.moveToNext()) {
    			gakkaiContent_.addView(getCategoryTextView(cursor.getInt(0), cursor.getString(1)),
    					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    		}
    	} finally {
    		if (cursor != null) cursor.close();
    		if (mDB != null) mDB.close();
    	}
    }

    /**
     * Each item is as wide as the display, and setDiplayPosition snaps a whole item to the left
     * edge.
     */
    private TextView getCategoryTextView(int tag, String text) {
    	TextView tw = new TextView(this);
    	tw.setTag(tag);
    	tw.setText(text);
    	tw.setTextSize(16);
    	tw.setTextColor(Color.BLACK);
    	tw.setWidth(Common.getDisplayWidth(this));
    	tw.setGravity(Gravity.CENTER);
    	return tw;
    }
    
    /**
     * ListView表示用のCustomAdapterクラス
     *
     */
    class CustomAdapter extends ArrayAdapter<CustomData> {
    	private LayoutInflater layoutInflater_;

        private CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects) {
        	super(context, textViewResourceId, objects);
        	layoutInflater_ = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView. Every element whose state differs between sessions is set again
            // below, so a reused row keeps nothing from its previous session.
            View view = convertView;
            CustomData item = getItem(position);
            if (view == null) {
                view = layoutInflater_.inflate(R.layout.nittei_session_list_row, null);
            }
            
            // Each row opens its own database and runs one query by session key; the cursor is
            // moved onto its row without a check.
            MySQLiteOpenHelper dbutil = new MySQLiteOpenHelper(getApplicationContext());
            SQLiteDatabase mDB = dbutil.getReadableDatabase();
            String sql= "SELECT " 
            	+ "trn_session.session_name"  
            	+ ", " 
            	+ "mst_kaijo.kaijo_name" 
            	+ ", " 
            	+ "trn_session.start_time" 
            	+ ", "
            	+ "trn_session.end_time" 
            	+ ", "	
            	+ "mst_nittei.kaisaibi_naibu"
                + " FROM trn_session"
                + " INNER JOIN mst_keisiki"
                + " ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki"
                + " INNER JOIN mst_nittei"
                + " ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei"
                + " INNER JOIN mst_kaijo"
            	+ " ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo"
            	+ " WHERE trn_session.pk_trn_session=?";
	    Cursor cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});
    	// 現在時刻時
	    cursor.moveToNext();
    	LinearLayout nowOnGoing = (LinearLayout)view.findViewById(R.id.nowOnGoing);
    	ImageView bookmarkIcon;
    	// Common.isNowOn gets the day text and both times. A session in progress shows the
    	// nowOnGoing block and uses its bookmark view, hiding the other bookmark view; otherwise
    	// it is the reverse.
    	if (Common.isNowOn(cursor.getString(4), cursor.getString(2), cursor.getString(3))) {
    		nowOnGoing.setVisibility(View.VISIBLE);
        	view.findViewById(R.id.ImageViewBookmarkIcon).setVisibility(View.GONE);
    		bookmarkIcon = (ImageView)view.findViewById(R.id.nowOnBookmarkIcon);
    	} else {
    		nowOnGoing.setVisibility(View.GONE);
    		bookmarkIcon = (ImageView)view.findViewById(R.id.ImageViewBookmarkIcon);
        	view.findViewById(R.id.nowOnBookmarkIcon).setVisibility(View.GONE);
    	}
	    TextView textView = (TextView)view.findViewById(R.id.TextViewSessionName);
	    textView.setText(Common.toPlainText(cursor.getString(0)));
	    textView.setTypeface(Typeface.DEFAULT_BOLD);
	    textView.setTextSize(MyFontSize.fontSize_);
	    textView = (TextView)view.findViewById(R.id.TextViewKaijo);
	    textView.setText(cursor.getString(1));
	    textView.setTextSize(MyFontSize.fontSize_);
	    textView = (TextView)view.findViewById(R.id.TextViewNitiji);
	    textView.setText(String.format("%s - %s", cursor.getString(2), cursor.getString(3)));
	    textView.setTextSize(MyFontSize.fontSize_);
	    cursor.close();

	    Common.adjustBookMarkIconForNitteiList(getBaseContext(), bookmarkIcon);
	    // Status 0 hides the icon with INVISIBLE, which keeps its space; 1 shows the partial
	    // bookmark and any other value the full one. mDB stays open until here because
	    // bookmarkStatus reads it.
	    switch (Bookmark.bookmarkStatus(item.getSessionId(), mDB)) {
		case 0:
			bookmarkIcon.setVisibility(View.INVISIBLE);
			break;
		case 1:
			bookmarkIcon.setImageResource(R.drawable.bookmark_part);
			bookmarkIcon.setVisibility(View.VISIBLE);
			break;
		default:
			bookmarkIcon.setImageResource(R.drawable.bookmark);
			bookmarkIcon.setVisibility(View.VISIBLE);
			break;
		}
	    mDB.close();
        ImageView imageView = (ImageView)view.findViewById(R.id.ImageViewSessionIcon);
        Common.adjustIcon(getBaseContext(), imageView);
        imageView = (ImageView)view.findViewById(R.id.ImageViewKaijoIcon);
        Common.adjustIcon(getBaseContext(), imageView);
        imageView = (ImageView)view.findViewById(R.id.ImageViewNitijiIcon);
        Common.adjustIcon(getBaseContext(), imageView);
        return view;
    }
    }   

    /**
     * ListView表示用のデータクラス
     *
     */
    class CustomData {    
    	/**
    	 * The only data a list row carries; everything shown is queried again in getView.
    	 */
    	private int sessionId_;

        private void setSessionId(int sessionId) {
        	this.sessionId_ = sessionId;
        }

        private int getSessionId() {
        	return this.sessionId_;
        }
    }
    
    /**
     * 学会リストのスクロール位置を調整します。
     * 
     * 画面左によった学会に合わせるように
     * 再スクロール位置を決定します。
     * 
     * 再スクロールは一定間隔で少しずつ
     * アニメーション的に動きます。
     * 
     */
    private void setDiplayPosition() {
        // Set first so the scrolls made while snapping do not start another snap through
        // onScrollChanged.
        isRepeat_ = true;
         
        int key = 0;
        x_ = gakkaiScroll_.getScrollX();
            
        int onLeft = 0;
        int pos = 0;
        int cursor = 0;
        View v;
        View beforeV = gakkaiContent_.getChildAt(0);
        
        // Walks items left to right by window x. Items left of the edge update beforeV and pos.
        // The first item at or right of the edge is compared with the last item left of it, and
        // the nearer one wins: -120 against 200 picks the left one, -300 against 60 the right one.
        while (cursor < gakkaiContent_.getChildCount()) {
        	v = gakkaiContent_.getChildAt(cursor);
        	int workPos[] = new int[2];
        	v.getLocationInWindow(workPos);
        	if (workPos[0] < 0) {
        		beforeV = gakkaiContent_.getChildAt(cursor);
        		pos = workPos[0];
        	} else {
        		int np = Math.abs(workPos[0]);
        		int bp = Math.abs(pos);
        		// If the first item is already at x 0 or more, pos is still 0, so np < bp fails
        		// and beforeV, child 0, is chosen.
        		if (np < bp) {
        			onLeft = v.getLeft();
        			key = (Integer) v.getTag();
        		}else {
        			onLeft = beforeV.getLeft();
        			key = (Integer) beforeV.getTag();
        		}
        		break;
        	}
        	cursor++;
        }
        
        // If every item lies left of the edge, key and onLeft stay 0 and the strip returns to the
        // all item. gakkai_ changes now, but the reload waits until moveScroll reaches the target.
        gakkai_ = key;
        moveScrollFirst(x_, onLeft);
    }

    /**
     * スクロールを実装するための初期化
     * 
     */
    private void moveScrollFirst(int from_x, int to_x) {
        // The animation starts from the real scroll position, and toX_ is an item's left edge,
        // which is also the scroll position that puts the item at the left edge.
        isRepeat_ = true;

        //スクロールの初期化
        currentX_ = gakkaiScroll_.getScrollX();
        toX_ = to_x;
        
        // 最初のスクロールを実装
        Message message = new Message();
        message.what = MESSAGE_WHAT;
         handler.sendMessageDelayed(message, REPEAT_INTERVAL);
    }
    
    private int currentX_;
    private int toX_;
    /**
     * Each message runs one step and, while isRepeat_ holds, posts the next 10 ms later. After the
     * final step clears isRepeat_, one more message is posted; it finds the flag false and ends
     * the loop. A finger-down stops the loop the same way, with no reload.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
         	if (isRepeat_) {
            	//再描画
         		moveScroll();
        		//再描画タイマー
        		handler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
         	}
        }
    };

        /**
     * 学会リストの移動スクロールを実行
     * 
     * 移動量は残りの距離に応じて変わる。
     */
    private void moveScroll() {
    	// Arrival triggers the reload through changeNittei, using the gakkai_ chosen in
    	// setDiplayPosition.
    	if (currentX_ == toX_) {
    		isRepeat_ = false;
    		changeNittei();
    	} else {
            // The step shrinks with the remaining distance and never exceeds it, so the scroll
            // never overshoots and ends exactly on toX_. From 0 to 130 it moves in steps of 20 up
            // to 40, 10 up to 80, 5 up to 120, then 1 up to 130.
            int diff = Math.abs(currentX_ - toX_);
            int spead = 1;
            if (diff > 100) {
                spead = 20;
            }else if (diff > 50) {
                spead = 10;
            }else if (diff > 10) {
                spead = 5;
            }
            if (currentX_ < toX_) {
                currentX_ += spead;
            }else {
                currentX_ -= spead;
            }
            gakkaiScroll_.scrollTo(currentX_, 0);
        }
    }
    
    /**
     * Reloads everything tied to day, gakkai or bunya. displayTitleBar runs before editNow so
     * kaisaibiCalendar_ matches a newly chosen day.
     */
    private void changeNittei() {
        // Relies on customAdapater_, which onResume builds, so it is only reached after the first
        // resume.
        setSessionLabel();
        loadSessionData();
        customAdapater_.notifyDataSetChanged();
        showListOrNoSession();
        displayTitleBar();

    	//時間軸を調整
    	editNow();
    	scrollToNowTime();
    	//再描画
        backView_.invalidate();
        backTopView_.invalidate();
        backSideView_.invalidate();
    }

    private void scrollToNowTime() {
    	// Skipped when now_ is 0 (not today, or outside the grid hours) and on a return from a
    	// screen opened here.
    	if (now_ > 0 && goAway_) {
    		// post runs after layout, so getWidth is real. The new scrollX is now_ minus half the
    		// view width, which centres the line: now_ 1125 in a 720 px wide scroller gives 765.
    		findViewById(R.id.scene_scroller)
    		  .post(new Runnable() {
		            public void run() {
		            	findViewById(R.id.scene_scroller)
		                	.scrollTo(now_-findViewById(R.id.scene_scroller).getWidth()/2, 
		                	findViewById(R.id.scene_scroller).getScrollY());
		            }
		         });
    	}
    }
    /////////////////////////////////////////////////
    //////////////イナーの View 定義//////////////////////
    /////////////////////////////////////////////////
    
    class BackView extends ImageView {

        public BackView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            Paint p = new Paint();
            p.setStrokeWidth(1);
            p.setStyle(Style.STROKE);
            float x1 = 0;
            float x2 = 0;
            float y1 = 0;
            float y2 = 0;
            float deffDW = DW / 2;
            // For each hour a grey line at DW * i, plus a lighter half-hour line DW / 2 further
            // on, except after the last hour.
            for (int i = 0; i <= END_HOUR - START_HOUR; i++) {
            	x1 = DW * i;
            	x2 = DW * i;
            	y1 = 0;
            	y2 = DH * kaijoName_.size();
            	p.setColor(0xFFAAAAAA);
        		canvas.drawLine(x1, y1, x2, y2, p);
            	if (i < END_HOUR - START_HOUR) {
            		p.setColor(0xFFE6E6E6);
                	canvas.drawLine(x1 + deffDW, y1, x2 + deffDW, y2, p);
            	}
            }
            x1 = 0;
            x2 = DW * (END_HOUR - START_HOUR);
            y1 = 0;
            y2 = 0;
            p.setColor(0xFFAAAAAA);
            // Draws rows + 1 lines, the top edge and one under each venue row, across all 15 hour
            // columns.
            for (int i = 0; i <= kaijoName_.size(); i++) {
            	y1 = DH * i;
            	y2 = DH * i;
            	canvas.drawLine(x1, y1, x2, y2, p);
            }

        	y1 = 0;
        	y2 = DH * kaijoName_.size();
            x1 = DW * 2 + (DW / 20);
            x2 = DW * 2 + (DW / 20);
            drawNow(canvas, x1, x2, y1, y2);
        }
    }

    class BackTopView extends ImageView {

        public BackTopView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	//今の時間を書き込む。
            float x1 = DW * 2 + (DW / 20);
            float x2 = DW * 2 + (DW / 20);
            float y1 = 0;
            // The header strip gets only the now line, 90 sp tall.
            float y2 = Common.spToPixel(90, this.getContext());
            drawNow(canvas, x1, x2, y1, y2);
        }
    }

    class BackSideView extends ImageView {

        public BackSideView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint p = new Paint();
            p.setStrokeWidth(1);
            p.setStyle(Style.STROKE);
            p.setColor(0xFFAAAAAA);
            float x1 = 0;
            float x2 = DW;
            float y1 = 0;
            float y2 = 0;
            // The same row lines as BackView but one column wide, lining up with the venue labels.
            for (int i = 0; i <= kaijoName_.size(); i++) {
            	y1 = DH * i;
            	y2 = DH * i;
            	canvas.drawLine(x1, y1, x2, y2, p);
            }
        }
    }
    
    
    /**
     * 分野データスラスです。
     *
     */
    private class Bunya {
    	/**
    	 * Key 0 marks the all entry; the key is what queries filter on and what
    	 * PosterSessionListActivity receives as bunya.
    	 */
    	private int pkMstBunya = 0;
    	private String bunyaName = "";
    	
    	/**
    	 * コンストラクタです。
    	 * @param pkMstBunya 分野主キー
    	 * @param bunyaName 分野名
    	 */
		public Bunya(int pkMstBunya, String bunyaName) {
			this.pkMstBunya = pkMstBunya;
			this.bunyaName = bunyaName;
		}
		
		/**
		 * @return pkMstBunya 分野主キー
		 */
		public int getPkMstBunya() {
			return pkMstBunya;
		}

		/**
		 * @return bunyaName 分野名
		 */
		public String getBunyaName() {
			return bunyaName;
		}
    }

}
