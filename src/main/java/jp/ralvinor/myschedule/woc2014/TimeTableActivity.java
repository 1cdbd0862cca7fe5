/*
 * Shows a conference timetable in two modes: a per-day list grouped into hour buckets
 * (CustomAdapter over objects_) and an all-days list with date separators (PlanAdapter over
 * plans_). onCreate reads the day to show, builds the title bar and day tabs, and wires the add
 * buttons. onResume rebuilds both data sets from SQLite, deleting personal rows whose external
 * calendar event no longer matches, and then restores whichever list was visible. Record ids above
 * MAX_RECORD_ID are personal schedule rows, and smaller ids are bookmarked sessions. goAway_ is
 * cleared before child screens open, so the day is kept when they close.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

/**
 *
 * タイムテーブルリスト表示クラス
 * 
 */
public class TimeTableActivity extends ListActivity {

	/**
	 * First hour bucket of the day list; list position p is shown as hour p + START_HOUR.
	 */
	private static final int START_HOUR = 6;
	/**
	 * Inclusive last hour, so loadData creates 24 - 6 + 1 = 19 buckets, at positions 0 to 18.
	 */
	private static final int END_HOUR = 24;
	/**
	 * Splits record ids: ids above it come from trn_personal_schedule and are checked against the
	 * external calendar, and ids below it are sessions that get an alarm toggle.
	 */
	private static final int MAX_RECORD_ID = 100000;
	/**
	 * Values of shownList_ that decide which list the header buttons and onResume make visible.
	 */
	private static final int DAY_LIST = 0;
	private static final int ALL_LIST = 1;
	// 日程タブの色 選択中/未選択
	private static final int COLOR_SELECT_NITTEI = Color.argb(255, 89, 97, 102);
	/**
	 * Background of every tab whose day is not nitteiId_.
	 */
	private static final int COLOR_NO_SELECT_NITTEI = Color.argb(255, 209, 215, 216);
	
	/**
	 * Set by Common.getNitteiId on create and on resumes where goAway_ is true, or by tapping a
	 * day tab; loadData and displayTitleBar both query by it.
	 */
	private int nitteiId_;		// 表示中の日程ID
	/**
	 * Updated by the all-list scroll listener to the day of the top visible row, so the add button
	 * opens the editor on the day being viewed.
	 */
	private int listNitteiId_ = 1;	// 全件リストの先頭行の日程ID
	/**
	 * True means the next onResume re-reads the day from Common.getNitteiId; click handlers that
	 * start child activities set it to false so nitteiId_ survives the round trip.
	 */
	private boolean goAway_ = true;
	/**
	 * One list of record ids per hour bucket, shared by reference with customAdapter_, so loadData
	 * refills it in place and the adapter only needs notifyDataSetChanged.
	 */
	private ArrayList<ArrayList<Integer>> objects_;
	private CustomAdapter customAdapter_;
	private PlanAdapter planAdapater_;
	/**
	 * Top visible row of the all list, kept across resumes so the newly built adapter scrolls back
	 * to it.
	 */
	private int scrollTopPosition_;
    private int shownList_;
    /**
     * Flat rows of the all list: a separator with id -1 per day, followed by that day's entries;
     * rebuilt on every resume.
     */
    private List<Plan> plans_ = new ArrayList<Plan>();
    
	/**
	 * タイトルバーの表示
	 */
	private void displayTitleBar() {
		
		// The connection is opened and closed before the listeners are wired, so the listeners
		// hold no database.
		MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = hlpr.getReadableDatabase();
		
		Cursor cursor = mDB.query("mst_nittei",
								new String[]{"kaisaibi"},
								"pk_mst_nittei=?", 
								new String[]{ Integer.toString(nitteiId_) }, 
								null, 
								null,
								null);
		
		// Assumes a mst_nittei row exists for nitteiId_; its kaisaibi string becomes the day
		// title.
		cursor.moveToNext();
		// タイトルの日付表示
		TextView textView = (TextView)findViewById(R.id.TextView01);
		textView.setText(cursor.getString(0));
		cursor.close();
		mDB.close();
		
		// Each call registers the header button listeners again; the listeners capture these
		// views, which live as long as the activity.
		final LinearLayout dayLayout = (LinearLayout)findViewById(R.id.LinearLayout01);
		final LinearLayout listLayout = (LinearLayout)findViewById(R.id.LinearLayout02);
		final TextView dayTitle = (TextView)findViewById(R.id.TextView01);
		final TextView listTitle = (TextView)findViewById(R.id.TextView02);
		final ListView dayList = (ListView)findViewById(R.id.ListView01);
		final ListView allList = (ListView)findViewById(android.R.id.list);
		final TextView empty = (TextView)findViewById(android.R.id.empty);
		final FrameLayout nitteiTabs = (FrameLayout)findViewById(R.id.nitteiTabs);
		final ImageView nitteiBtn = (ImageView)findViewById(R.id.dayOrList01);
		final ImageView scheduleBtn = (ImageView)findViewById(R.id.dayOrList02);
		
		// 日程ボタン押したとき
		nitteiBtn.setOnTouchListener(new OnTouchListener() {
			// Only swaps the pressed image; returning false lets the click listener still fire.
			public boolean onTouch(View view, MotionEvent motionEvent) {
				
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					nitteiBtn.setImageResource(R.drawable.wn_button_list_tap);
					break;
				// Any action other than ACTION_DOWN, including up, move and cancel, restores the
				// normal image.
				default:
					nitteiBtn.setImageResource(R.drawable.wn_button_list);
					break;
				}
				return false;
			}
		});
		
		nitteiBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Switches to the all-days view: day widgets are hidden and the list header is
				// shown, then either the plan list or the empty text, depending on whether plans_
				// holds rows from the last resume.
				shownList_ = ALL_LIST;
				dayLayout.setVisibility(View.GONE);
				dayTitle.setVisibility(View.GONE);
				listLayout.setVisibility(View.VISIBLE);
				listTitle.setVisibility(View.VISIBLE);
				findViewById(R.id.nitteISeparator).setVisibility(View.GONE);
				nitteiTabs.setVisibility(View.GONE);
				dayList.setVisibility(View.GONE);
	            if (plans_.size() > 0) {
	            	allList.setVisibility(View.VISIBLE);
	                empty.setVisibility(View.GONE);	
	                planAdapater_.notifyDataSetChanged();       
	            } else {
	            	allList.setVisibility(View.GONE);
	                empty.setVisibility(View.VISIBLE);        
	            }
				nitteiBtn.setImageResource(R.drawable.wn_button_list);
			}
		});
		
		// スケジュールボタン押したとき
		scheduleBtn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					scheduleBtn.setImageResource(R.drawable.btn_schedule_tap);
					break;
				default:
					scheduleBtn.setImageResource(R.drawable.btn_schedule);
					break;
				}
				return false;
			}
		});
		
		scheduleBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	            // Switches back to the day view and hides both the all list and its empty text.
	            shownList_ = DAY_LIST;
	            dayLayout.setVisibility(View.VISIBLE);
	            dayTitle.setVisibility(View.VISIBLE);
	            listLayout.setVisibility(View.GONE);
	            listTitle.setVisibility(View.GONE);
	            findViewById(R.id.nitteISeparator).setVisibility(View.VISIBLE);
	            nitteiTabs.setVisibility(View.VISIBLE);
	            dayList.setVisibility(View.VISIBLE);
	            allList.setVisibility(View.GONE);
	            empty.setVisibility(View.GONE);
	            // objects_ may have been refilled since the last render, so the day adapter is
	            // refreshed.
	            customAdapter_.notifyDataSetChanged();   
	            scheduleBtn.setImageResource(R.drawable.btn_schedule);			}
		});
	}
	
	/**
	 * 日程タブの表示
	 */
	private void displayNitteiTab() {
		MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = hlpr.getReadableDatabase();
		
		int numOfNittei;
		Cursor cursor = null;
		
		try {
			// Counts every day except NITTEI_E_POSTER_E_VIDEO; tabs are numbered 1 to that count,
			// which relies on the remaining day ids running from 1 without gaps.
			cursor = db.rawQuery(
					String.format("SELECT COUNT(*) FROM mst_nittei WHERE pk_mst_nittei <> %s",
							Integer.toString(DataRetrieveUtil.NITTEI_E_POSTER_E_VIDEO)), null);
			cursor.moveToFirst();
			numOfNittei = cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		LinearLayout lytNitteis = (LinearLayout) findViewById(R.id.nitteis);
		// Earlier tabs are removed so repeated calls from onResume do not stack duplicates.
		lytNitteis.removeAllViews();
		for(int i=0; i < numOfNittei; i++) {
			ImageView iv = new ImageView(getApplicationContext());
			iv.setPadding(0, (int)Common.spToPixel(5, this), 0, (int)Common.spToPixel(5, this));
			iv.setAdjustViewBounds(true);
			
			// Tab i stands for day id i + 1; with nitteiId_ 2, tab i = 1 gets the selected color
			// and the selected image.
			if(i + 1 == nitteiId_) {
				//選択されているタブの背景色
				iv.setBackgroundColor(COLOR_SELECT_NITTEI);
				iv.setImageResource(Common.getDayImageResource(db, nitteiId_, true));
	    	} else {
	    		//未選択タブの背景色
	    		iv.setBackgroundColor(COLOR_NO_SELECT_NITTEI);
				iv.setImageResource(Common.getDayImageResource(db, i + 1, false));
	    	}
			// The day id travels in the tag so the click listener knows which day was tapped.
			iv.setTag(i + 1);
			iv.setOnClickListener(new OnClickListener() {
				// Resets every sibling tab to the unselected look, marks the tapped tab, then
				// switches the day: title, hour buckets, and the day list scrolled to the top.
				public void onClick(View v) {
					MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
					SQLiteDatabase db = hlpr.getReadableDatabase();
					for(int j=0; j < ((LinearLayout)v.getParent()).getChildCount(); j++) {
						((ImageView)((LinearLayout)v.getParent()).getChildAt(j)).setBackgroundColor(COLOR_NO_SELECT_NITTEI);
						((ImageView)((LinearLayout)v.getParent()).getChildAt(j)).setImageResource(
								Common.getDayImageResource(db, j + 1, false));
					}
					((ImageView)v).setBackgroundColor(COLOR_SELECT_NITTEI);
					((ImageView)v).setImageResource(Common.getDayImageResource(db, (Integer)v.getTag(), true));
					if(db != null) {
						db.close();
					}
					
					// Must be set before displayTitleBar and loadData, because both query by
					// nitteiId_.
					nitteiId_ = ((Integer)v.getTag()).intValue();
					displayTitleBar();
					loadData();
					customAdapter_.notifyDataSetChanged();
					ListView lv = (ListView)findViewById(R.id.ListView01);
					lv.setSelection(0);
				}
			});
			
			android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
					(int)Common.spToPixel(46, this), (int)Common.spToPixel(46, this));
			// Equal weights split the row width among the tabs.
			lp.weight = 1;
			// Only inner edges get a 1-pixel gap: with three tabs, tab 0 gets a right margin, tab
			// 1 gets both and tab 2 a left margin; a single tab gets none.
			if(numOfNittei > 1 && i < numOfNittei - 1) {
				lp.rightMargin = 1;
			}
			if(numOfNittei > 1 && i > 0) {
				lp.leftMargin = 1;
			}
			
			lytNitteis.addView(iv, lp);
		}
		
		// The database stays open through the loop because getDayImageResource is given it for
		// every tab.
		if (db != null) {
			db.close();
		}
	}
	
    /**
     * 外部カレンダーイベントの存在チェック
     */
    private boolean eventExist(StdCalendar stdCal, SQLiteDatabase db, int personalScheduleId) {
        // Fetches the personal row's external event id and title, plus the day's internal date and
        // start time, which are joined with a space for Common.stringToCalendar.
        Cursor cursor = db.rawQuery(
        		"SELECT eventid, title, kaisaibi_naibu, start_time"
        		+ " FROM trn_personal_schedule"
        		+ " INNER JOIN mst_nittei"
        		+ " ON fk_mst_nittei=pk_mst_nittei"
        		+ " WHERE pk_trn_personal_schedule=?",
        		new String[] {Integer.toString(personalScheduleId)});
        // Assumes the row exists; its eventid column is parsed as a long.
        cursor.moveToNext();
        long eventId = Long.parseLong(cursor.getString(0));
        String title = cursor.getString(1);
        Calendar tableDtstart = Common.stringToCalendar(
                String.format("%s %s", cursor.getString(2), cursor.getString(3)));
        cursor.close();
        MyCalendarEvent stdEvent = new MyCalendarEvent();
        // True only when the calendar returns the event (get above zero), its title equals the
        // stored title, and its start equals the stored date and time; any mismatch counts as a
        // missing event.
        return !(stdCal.get(eventId, stdEvent) <= 0
            || !title.equals(stdEvent.title_)
            || tableDtstart.compareTo(stdEvent.dtstart_) != 0);
    }

	
	/**
	 * データ読み込み
	 * セクションをArrayListにより用意する
	 */
	private void loadData() {
		
		// 初期化
		objects_.clear();
		
		// 06:00から24:00までのリストが登録されるようにする
		for (int i = START_HOUR; i <= END_HOUR ; i++ ) {
			// One empty bucket per hour from START_HOUR to END_HOUR; the clear above keeps the
			// count at 19 across repeated loads.
			ArrayList<Integer> list = new ArrayList<Integer>();
			objects_.add(list);
		}
		
		// Created once and reused by eventExist for every personal row in the loop.
		StdCalendar stdCal = new StdCalendar(this);
		
		MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
		// Writable because rows whose calendar event is gone are deleted while the cursor is read.
		SQLiteDatabase mDB = hlpr.getWritableDatabase();
		// Union of the day's bookmarked sessions and its personal schedule rows; personal rows put
		// their own primary key in the first column and 999 in the kaijo column, and the result is
		// sorted by start time, kaijo, end time, then id.
		Cursor cursor = mDB.rawQuery(
                "SELECT DISTINCT fk_trn_session, start_time, end_time, fk_mst_kaijo"
				+ " FROM trn_bookmark"
				+ " INNER JOIN trn_endai"
				+ " ON fk_trn_endai=pk_trn_endai"
				+ " INNER JOIN vw_session"
				+ " ON fk_trn_session=pk_trn_session"
				// 日程ID指定
				+ " WHERE fk_mst_nittei=?"
				+ " UNION"
				+ " SELECT pk_trn_personal_schedule, start_time, end_time, 999"
				+ " FROM trn_personal_schedule"
				// 日程ID指定
				+ " WHERE fk_mst_nittei=?"
				+ " ORDER BY start_time, fk_mst_kaijo, end_time, fk_trn_session",
				new String[]{ Integer.toString(nitteiId_), Integer.toString(nitteiId_) });
		
		// セクションを取得
		while (cursor.moveToNext()) {
			int recordId = cursor.getInt(0);
			String startTime = cursor.getString(1);
			// A personal row whose external event is missing or changed is deleted from the app
			// database only and never placed in a bucket.
			if (recordId > MAX_RECORD_ID && !eventExist(stdCal, mDB, recordId)) {
                // ID範囲超、外部カレンダーイベント欠落
                // 本アプリからだけ削除
                mDB.delete("trn_personal_schedule", "pk_trn_personal_schedule=?",
                        new String[]{Integer.toString(recordId)});
                Log.d("MySchedule",
                        String.format("Event not found, id=%d deleted.", recordId));
                continue;
			}
			
			// Only the hour is used: "9:30" gives 9, so the id goes to bucket 9 - 6 = 3, which is
			// shown as the 09:00 row.
			DateFormat df = new SimpleDateFormat("H:mm");
		    Calendar cal = Calendar.getInstance();

		    try {
		    	// If parsing fails, the trace is printed and cal keeps the current time, so the
		    	// row falls into the current hour's bucket.
		    	cal.setTime(df.parse(startTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		    
		    int hour = cal.get(Calendar.HOUR_OF_DAY);

		    // Requires the start hour to lie between START_HOUR and END_HOUR, since the bucket
		    // index is the hour minus START_HOUR.
		    ArrayList<Integer> list = objects_.get(hour - START_HOUR);
			
			// Within a bucket, ids keep the query's sort order.
			list.add(new Integer(recordId));
		}
		
		cursor.close();
		mDB.close();
		
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.timetable);
				
		// 初期リスト表示
		shownList_ = DAY_LIST;
		// スクロール位置の初期化
		scrollTopPosition_ = 0;
		// 表示する日の日程IDを取得
		MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = hlpr.getReadableDatabase(); 
		// Picks the day shown first; displayTitleBar and displayNitteiTab below read it.
		nitteiId_ = Common.getNitteiId(db);
		db.close();
		
		displayTitleBar();	// タイトルバーの表示
		displayNitteiTab(); // 日程タブの表示
		
		// Created after the tab setup and filled only by loadData, which onResume calls; the
		// adapter keeps this same list object.
		objects_ = new ArrayList<ArrayList<Integer>>();
		
		// カスタムアダプターを作成
		customAdapter_ = new CustomAdapter(TimeTableActivity.this, 0, objects_);
		
		// アダプターを設定
		ListView listView = (ListView)findViewById(R.id.ListView01);
		listView.setAdapter(customAdapter_);
		
		// Both add buttons, one in each view mode, get the same pressed image and click behavior.
		Button[] AddButtons = new Button[]{(Button)findViewById(R.id.addButtonAtDay),
										   (Button)findViewById(R.id.addButtonAtList)};
		for (Button addButton : AddButtons) {
			addButton.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motionEvent) {
					
					switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((Button) view).setBackgroundResource(R.drawable.add_schedule_tap);
						break;
					default:
						((Button) view).setBackgroundResource(R.drawable.add_schedule);
						break;
					}
					return false;
				}
			});
			
			//「＋」追加ボタン押したとき
			addButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cleared so that the resume after the editor closes keeps the current day.
					goAway_ = false;
				
					StdCalendar stdCal = new StdCalendar(TimeTableActivity.this);

					MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
					SQLiteDatabase db = hlpr.getReadableDatabase(); 
					// If no standard calendar is selected, a dialog is shown instead and the
					// editor is not opened.
					if (!stdCal.calendarSelected(db)) {
						// 標準カレンダー未設定
						Common.showDialog(TimeTableActivity.this,
								getString(R.string.confirmSettingSchedule),
								getString(R.string.recommendSettingSchedule));			
						db.close();
					} else {
						db.close();
						
						Intent intent = new Intent(TimeTableActivity.this, InputEventActivity.class);
						
						// In day mode the editor opens on the shown day; in list mode it opens on
						// the day of the top visible row.
						if(shownList_ == DAY_LIST) {
							intent.putExtra("nitteiId", nitteiId_);
						} else {
							intent.putExtra("nitteiId", listNitteiId_);
						}
					
						// recordIdへ 0 セット
						intent.putExtra("recordId", 0);
						startActivity(intent);
					}
				}
			});
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Arriving from other tabs or apps re-reads the day and redraws the title and tabs;
		// returning from a screen this activity opened keeps nitteiId_.
		if(goAway_) {
			// 表示する日の日程IDを取得
			MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = hlpr.getReadableDatabase();
			nitteiId_ = Common.getNitteiId(db);
			db.close();
	
			displayTitleBar(); // タイトルバーの表示
			displayNitteiTab(); // 日程タブの表示
		}			
		// Reset so the following resume re-reads the day unless another child launch clears it
		// again.
		goAway_ = true;
		
		// Hour buckets are rebuilt on every resume, since bookmarks or personal entries may have
		// changed elsewhere.
		loadData();
		plans_.clear();
		
        StdCalendar stdCal = new StdCalendar(this);
        MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = hlpr.getWritableDatabase();
        // Walks every day except NITTEI_E_POSTER_E_VIDEO in id order, appending each day's rows to
        // plans_.
        Cursor cnittei = mDB.rawQuery(
        		String.format("SELECT pk_mst_nittei, kaisaibi, kaisaibi_naibu FROM mst_nittei WHERE pk_mst_nittei <> %s ORDER BY pk_mst_nittei",
        				Integer.toString(DataRetrieveUtil.NITTEI_E_POSTER_E_VIDEO)), new String[]{});
        while (cnittei.moveToNext()) {
        	// Each day starts with a separator Plan that has id -1 and only the day id and
        	// kaisaibi set; it is removed again if the day ends with no entries.
        	int nitteiId = cnittei.getInt(0);
        	String kaisaibi = cnittei.getString(1);
        	String kaisaibi_kyohonkai_naibu = cnittei.getString(2);
        	
        	// Add day separator
        	plans_.add(new Plan(-1L, nitteiId, null, null, null, kaisaibi, null, false, false));
        	
        	// Same union as loadData, but it also fetches session, organizer and kaijo names;
        	// personal rows supply their title and nulls for kaijo and organizer.
        	Cursor c = mDB.rawQuery(
        			"SELECT DISTINCT fk_trn_session, start_time, end_time, session_name, kaijo_name, vw_session.kyosaisha_name, fk_mst_kaijo"
        					+ " FROM trn_bookmark"
        					+ " INNER JOIN trn_endai"
        					+ " ON fk_trn_endai = pk_trn_endai"
        					+ " INNER JOIN vw_session"
        					+ " ON fk_trn_session = pk_trn_session"
        					+ " INNER JOIN mst_kaijo"
        					+ " ON pk_mst_kaijo = fk_mst_kaijo"
        					// 日程ID指定
        					+ " WHERE fk_mst_nittei=?"
        					+ " UNION"
        					+ " SELECT pk_trn_personal_schedule, start_time, end_time, title, null, null, 999"
        					+ " FROM trn_personal_schedule"
        					// 日程ID指定
        					+ " WHERE fk_mst_nittei=?"
        					+ " ORDER BY start_time, fk_mst_kaijo, end_time, fk_trn_session",
        					new String[]{ Integer.toString(nitteiId), Integer.toString(nitteiId) });
	
        	boolean isEmpty = true;
        	while (c.moveToNext()) {
                int id = c.getInt(0);
                // Drops one leading zero: "09:00" becomes "9:00" and "10:00" is unchanged.
                String stime = c.getString(1).replaceAll("^0", "");
                String etime = c.getString(2).replaceAll("^0", "");
	            String title = Common.toSessionNameWithKyosai(getResources(), c.getString(3), c.getString(5));
	            String kaijo = c.getString(4);
	            // Stale personal rows are deleted and skipped before isEmpty is cleared, so a day
	            // containing only stale entries loses its separator.
	            if (id > MAX_RECORD_ID && !eventExist(stdCal, mDB, id)) {
	                // ID範囲超、外部カレンダーイベント欠落
	                // 本アプリからだけ削除
	                mDB.delete("trn_personal_schedule", "pk_trn_personal_schedule=?",
	                        new String[]{Integer.toString(id)});
	                Log.d("MySchedule",
	                        String.format("Event not found, id=%d deleted.", id));
	                continue;
	            }
	            isEmpty = false;
                boolean isTenji = false;
	            // For personal rows the place shown comes from the calendar event, and only while
	            // its id, title and start still match; fk_trn_exhibitor above zero marks the row
	            // as an exhibition entry.
	            if (id > MAX_RECORD_ID) {
	                Cursor cpers = mDB.rawQuery(
	                		"SELECT eventid, title, kaisaibi_naibu, start_time, fk_trn_exhibitor"
	            			+ " FROM trn_personal_schedule"
	            			+ " INNER JOIN mst_nittei"
	                		+ " ON fk_mst_nittei=pk_mst_nittei"
	                		+ " WHERE pk_trn_personal_schedule = ?",
                            new String[]{String.valueOf(id)});
	                cpers.moveToNext();
	                Long eventid = Long.parseLong(cpers.getString(0));
	                String personalTitle = cpers.getString(1);
	                MyCalendarEvent stdEvent = new MyCalendarEvent();
	                // タグ付きイベントのID、タイトル、開始日時をチェックして
	                // マッチしない場合は場所情報を消す
	                boolean matchedEvent = stdCal.get(eventid, stdEvent) > 0
	                    && stdEvent.title_.equals(personalTitle)
	                    && stdEvent.dtstart_.compareTo(Common.stringToCalendar(
	                    String.format("%s %s", cpers.getString(2), cpers.getString(3)))) == 0;
	                kaijo = matchedEvent ? stdEvent.eventLocation_ : null;
		            if (cpers.getInt(4) > 0) isTenji = true;
	                cpers.close();
	                // isNowOn is computed here from the day's internal date and the start and end
	                // times, so the flag stays fixed until the next resume.
	                plans_.add(new Plan(Long.valueOf(id), nitteiId, stime, etime, title, kaisaibi, kaijo, Common.isNowOn(kaisaibi_kyohonkai_naibu, stime, etime), isTenji));
	            } else {
            		plans_.add(new Plan(Long.valueOf(id), nitteiId, stime, etime, title, kaisaibi, kaijo, Common.isNowOn(kaisaibi_kyohonkai_naibu, stime, etime), false));
	            }
        	}
        	// No schedules, remove a separator.
        	if (isEmpty) plans_.remove(plans_.size() - 1);
        	c.close();
        }
        cnittei.close();
        mDB.close();
        
        // A new adapter is built each resume over plans_ itself.
        planAdapater_ = new PlanAdapter(getApplicationContext(), plans_);
        final ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(planAdapater_);

   		// Restores the previous top row index, which now refers to the rebuilt list and may land
   		// on a different row.
   		list.setSelectionFromTop(scrollTopPosition_, 0);
   		// Tracks the top row on every scroll, both for restoring the position and for choosing the
   		// add button's day.
   		getListView().setOnScrollListener(new OnScrollListener() {
   			public void onScrollStateChanged(AbsListView view, int scrollState) {}
   			public void onScroll(AbsListView view, int firstVisibleItem,
   		               int visibleItemCount, int totalItemCount) {
   				scrollTopPosition_ = firstVisibleItem;
		            PlanAdapter adapter = (PlanAdapter) view.getAdapter();
		            if(adapter.getCount() != 0) {
		            	Plan plan = adapter.getItem(
		            		firstVisibleItem >= adapter.getCount() ? adapter.getCount() - 1 : firstVisibleItem);
		            	listNitteiId_ = plan.getNitteiId();
		            }
   			}
   		});
        
        // 表示リストの切り替え
        final LinearLayout dayLayout = (LinearLayout)findViewById(R.id.LinearLayout01);
        final LinearLayout listLayout = (LinearLayout)findViewById(R.id.LinearLayout02);
        final TextView dayTitle = (TextView)findViewById(R.id.TextView01);
        final TextView listTitle = (TextView)findViewById(R.id.TextView02);
        final ListView dayList = (ListView)findViewById(R.id.ListView01);
        final ListView allList = (ListView)findViewById(android.R.id.list);
        final TextView empty = (TextView)findViewById(android.R.id.empty);
        
        // Re-applies the current mode's visibility; unlike the header buttons, it leaves the
        // separator and the day tabs as they are.
        if(shownList_ == DAY_LIST) {
            dayLayout.setVisibility(View.VISIBLE);
            dayTitle.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.GONE);
            listTitle.setVisibility(View.GONE);
            dayList.setVisibility(View.VISIBLE);
            allList.setVisibility(View.GONE);
            empty.setVisibility(View.GONE);
            customAdapter_.notifyDataSetChanged();
        } else {
            dayLayout.setVisibility(View.GONE);
            dayTitle.setVisibility(View.GONE);
            listLayout.setVisibility(View.VISIBLE);
            listTitle.setVisibility(View.VISIBLE);
            dayList.setVisibility(View.GONE);
            if (plans_.size() > 0) {
            	allList.setVisibility(View.VISIBLE);
                empty.setVisibility(View.GONE);	
                planAdapater_.notifyDataSetChanged();            
            } else {
            	allList.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);        
            }
        }
	}
	
    // 戻るボタン
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the parent's tab bar and switches it to its first tab; getParent must be a
		// TabActivity for the cast to work.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TabActivity tabAcitivity = (TabActivity) getParent();
			TabHost tabHost = tabAcitivity.getTabHost();
			
			// タブを非表示
			tabHost.getTabWidget().setVisibility(View.GONE);
			// 先頭タブへ
			tabHost.setCurrentTab(0);
		}
		
		// Other keys (volume, menu) go to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Appends a 40sp square alarm toggle for session id to totalLayout, with its image taken from
	 * Alert.isAlerted. The passed mDB is only used for this immediate check; the listeners open
	 * their own connections because they run after the caller has closed it.
	 */
	private void editAlarm(final SQLiteDatabase mDB, LinearLayout totalLayout, final int id) {
		
        ImageView alarmImage = new ImageView(getApplicationContext());
        if(Alert.isAlerted(id, mDB)) {
	        alarmImage.setImageResource(R.drawable.bm_alert_on);
        } else {
	        alarmImage.setImageResource(R.drawable.bm_alert_off);
        }
        // 通知ボタン押したとき
        alarmImage.setOnTouchListener(new OnTouchListener() {
            // Queries the alert state on each touch event so the pressed and released images match
            // the current state.
            public boolean onTouch(View v, MotionEvent motionEvent) {
            	
                ImageView alertImage = (ImageView) v;
            	MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase mDB = hlpr.getReadableDatabase();

                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
            		if(Alert.isAlerted(id, mDB)) {
            			alertImage.setImageResource(R.drawable.bm_alert_on_tap);
            		} else {
            			alertImage.setImageResource(R.drawable.bm_alert_off_tap);
            		}
                    break;
                default:
                	if(Alert.isAlerted(id, mDB)) {
            			alertImage.setImageResource(R.drawable.bm_alert_on);
            		} else {
            			alertImage.setImageResource(R.drawable.bm_alert_off);
            		}
                    break;
                }
                mDB.close();
                return false;
            }
        });
        
        alarmImage.setOnClickListener(new OnClickListener() {
        	// Toggles the alert: cancels an existing one or sets a new one, then updates the image
        	// to match.
        	public void onClick(View view) {
                ImageView alertImage = (ImageView) view;
                MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
                SQLiteDatabase mDB = hlpr.getReadableDatabase();
                Alert alert = new Alert(TimeTableActivity.this, (AlarmManager)getSystemService(Context.ALARM_SERVICE));
            	if(Alert.isAlerted(id, mDB)) {
            		alert.cancelAlert(id, mDB);
            		alertImage.setImageResource(R.drawable.bm_alert_off);
        		} else {
        			alert.setAlert(id, mDB);
            		alertImage.setImageResource(R.drawable.bm_alert_on);
        		}
        		mDB.close();        		
        	}
        });
        
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
           		(int)Common.spToPixel(40, getApplicationContext()), (int)Common.spToPixel(40, getApplicationContext()));
        // A 2sp margin on every side, with the icon centered vertically in the row.
        int margin = (int)Common.spToPixel(2, getApplicationContext());
        param.setMargins(margin, margin, margin, margin);
        param.gravity = Gravity.CENTER_VERTICAL;
        totalLayout.addView(alarmImage, param);		
	}
	
	/**
	 * CustomAdapter
	 */
	class CustomAdapter extends ArrayAdapter<ArrayList<Integer>> {
		private LayoutInflater layoutInflater_;

		private CustomAdapter(Context context, int textViewResourceId,
				List<ArrayList<Integer>> objects) {
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		// getViewをオーバーライド
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 時間毎のArrayListを取得
			ArrayList<Integer> list = getItem(position);
			// Rows are recycled: a reused view has its previous entries removed before this hour's
			// entries are added.
			LinearLayout rowLayout;
			
			if (convertView == null) {
				// レイアウトを格納
				convertView = layoutInflater_.inflate(R.layout.timetable_row, null);
				rowLayout = (LinearLayout) convertView.findViewById(R.id.LinearLayout01);
			} else {
				rowLayout = (LinearLayout) convertView.findViewById(R.id.LinearLayout01);
				// 以前の挿入してある行をすべて削除する
				rowLayout.removeAllViews();
			}
			
			// 先頭の「hh:00」を登録
			TextView textView = (TextView) convertView.findViewById(R.id.TextView01);
			// Position 3 gives "09:00 ".
			textView.setText(String.format("%02d:00 ", position + START_HOUR));
			textView.setTextSize(MyFontSize.fontSize_);
			
			// ArrayListに行があるとき
			if(!list.isEmpty()) {
				
	    		// One connection serves all entries of the hour and is closed after the loop.
	    		MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
	        	SQLiteDatabase mDB = hlpr.getReadableDatabase();
	        	
	        	// リスト内のセクションを追加
				for (Integer id : list) {
					
					// Each entry gets a horizontal container holding a weighted text column and,
					// for sessions, an alarm toggle to its right.
					LinearLayout horizontalLayout = new LinearLayout(getApplicationContext());
					horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					horizontalLayout.setLayoutParams(param);
					rowLayout.addView(horizontalLayout);
					
					LinearLayout totalLayout = new LinearLayout(getApplicationContext());
					totalLayout.setOrientation(LinearLayout.VERTICAL);
					android.widget.LinearLayout.LayoutParams totalParam = new android.widget.LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					totalParam.weight = 1;
					totalLayout.setLayoutParams(totalParam);
					horizontalLayout.addView(totalLayout);
					
					Cursor cursor = null;
					String sessionName;
					String sttime;
					String edtime;
					int exhibitorId = 0;
					String placeName;
					String nitteiKaisaibiNaibu;
					// セッション情報の場合
					if (id < MAX_RECORD_ID) {
						// セクション情報へ
						cursor = mDB.rawQuery(
								"SELECT session_name, start_time, end_time, kaijo_name, kyosaisha_name, kaisaibi_naibu"
								+ " FROM trn_session"
								+ " INNER JOIN mst_kaijo"
								+ " ON fk_mst_kaijo = pk_mst_kaijo"
								+ " INNER JOIN mst_nittei"
								+ " ON fk_mst_nittei = pk_mst_nittei"
								+ " WHERE pk_trn_session = ?",
                				new String[]{ id.toString() });
						// Session details are read from trn_session joined with kaijo and day; the
						// row is assumed to exist.
						cursor.moveToNext();
						sessionName = Common.toPlainText(
								Common.toSessionNameWithKyosai(
								getResources(), cursor.getString(0), cursor.getString(4)));
						sttime = cursor.getString(1).replaceAll("^0", "");
						edtime = cursor.getString(2).replaceAll("^0", "");
						placeName = Common.toPlainText(cursor.getString(3));
						nitteiKaisaibiNaibu = cursor.getString(5);
						
						// Added after totalLayout, so the alarm icon sits at the right end of the
						// entry.
						editAlarm(mDB, horizontalLayout, id);
						
					// 個人情報の場合
					} else {
						cursor = mDB.rawQuery(
								"SELECT eventid, title, kaisaibi_naibu, start_time, end_time,"
								+ " fk_trn_exhibitor"
								+ " FROM trn_personal_schedule"
								+ " INNER JOIN mst_nittei"
								+ " ON fk_mst_nittei=pk_mst_nittei"
								+ " WHERE pk_trn_personal_schedule = ?",
                				new String[]{ id.toString() });
						// Personal rows read their title and times from trn_personal_schedule; the
						// internal date (column 2) plus the start time (column 3) are compared
						// with the calendar event.
						cursor.moveToNext();
						Long eventid = Long.parseLong(cursor.getString(0));
						sessionName = cursor.getString(1);
						sttime = cursor.getString(3).replaceAll("^0", "");
						edtime = cursor.getString(4).replaceAll("^0", "");
						exhibitorId = cursor.getInt(5);
	                    StdCalendar stdCal = new StdCalendar(TimeTableActivity.this);
	                    MyCalendarEvent stdEvent = new MyCalendarEvent();
	                    // タグ付きイベントのID、タイトル、開始日時をチェックして
	                    // マッチしない場合は場所情報を消す
	                    boolean matchedEvent = stdCal.get(eventid, stdEvent) > 0
			                    && stdEvent.title_.equals(sessionName)
			                    && stdEvent.dtstart_.compareTo(Common.stringToCalendar(
			                    String.format("%s %s", cursor.getString(2), cursor.getString(3)))) == 0;
						// The place is shown only while the calendar event still matches by id,
						// title and start; otherwise no place line appears.
						placeName = matchedEvent ? stdEvent.eventLocation_ : null;
						nitteiKaisaibiNaibu = cursor.getString(2);
					}
					
					cursor.close();
					
					// Only sessions get the ongoing marker below; personal entries never do.
					boolean isSession = id < MAX_RECORD_ID;
					
                    // 現在行われているセクションかのチェック
                    if (isSession && Common.isNowOn(nitteiKaisaibiNaibu, sttime, edtime)) {
                        // 行われているセッションには　丸印をつける
                        LinearLayout nowOnLayout = new LinearLayout(getApplicationContext());
                        nowOnLayout.setOrientation(LinearLayout.HORIZONTAL);
                        ImageView sessionIcon = new ImageView(getApplicationContext());	// セッションアイコン
                        sessionIcon.setImageResource(R.drawable.session);
                        // The invisible icon takes the session icon's width, so the ongoing marker
                        // lines up with the time text under that icon.
                        sessionIcon.setVisibility(ImageView.INVISIBLE);
                        nowOnLayout.addView(sessionIcon);
                        ImageView roundIcon = new ImageView(getApplicationContext());	// 丸印アイコン
                        roundIcon.setImageResource(R.drawable.ongoing);
                        nowOnLayout.addView(roundIcon);
                        totalLayout.addView(nowOnLayout);
                    }
					
                    // 時刻＋アイコンレイアウト
                    LinearLayout timeLayout = new LinearLayout(getApplicationContext());
                    timeLayout.setOrientation(LinearLayout.HORIZONTAL);
                    totalLayout.addView(timeLayout);
	                ImageView sessionIcon = new ImageView(getApplicationContext());	// セッションアイコン
	                // Sessions always use the session icon; personal entries use the exhibition
	                // icon when fk_trn_exhibitor is above zero, and the personal icon otherwise.
	                final int icon = isSession ? R.drawable.session
	                        : exhibitorId > 0 ? R.drawable.ic_exhibition
	                	        : R.drawable.personal_schedule;
                    sessionIcon.setImageResource(icon);
                    Common.adjustIcon(TimeTableActivity.this.getBaseContext(), sessionIcon);
                    timeLayout.addView(sessionIcon);					
					
                    // 開始時刻～終了時刻
                    TextView timeText = new TextView(getApplicationContext());
                    timeText.setText(String.format("%s-%s", sttime, edtime));
                    timeText.setTextSize(MyFontSize.fontSize_);
                    timeText.setTextColor(Color.rgb(0x55, 0x55, 0x55));
                    timeLayout.addView(timeText);
                    
                    TextView titleText = new TextView(getApplicationContext());	// セッション名
                    titleText.setText(Common.toPlainText(sessionName));
                    titleText.setTextSize(MyFontSize.fontSize_);
                    titleText.setTypeface(Typeface.DEFAULT_BOLD);
                    titleText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
                    totalLayout.addView(titleText);
					
                    // 会場
                    if (placeName != null && !placeName.equals("")) {
                        TextView placeText = new TextView(getApplicationContext());
                        placeText.setText(placeName);
                        placeText.setTextSize(MyFontSize.fontSize_);
                        placeText.setTextColor(Color.rgb(0x55, 0x55, 0x55));
                        totalLayout.addView(placeText);
                    }

					// LinearLayoutにTagとしてセクションIDをセット
					totalLayout.setTag(id);
					// LayoutによりセパレータをつけたListViewを構成する
					totalLayout.setBackgroundResource(R.drawable.list_view_background);
					if (id < MAX_RECORD_ID) {
						// セッションクリックイベント
						totalLayout.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Opens the session details with the id, as a string, under the
								// "text" extra.
								goAway_ = false;
								
								Intent intent = new Intent(TimeTableActivity.this, SessionInfoActivity.class);
								// セッションIDを渡す
								intent.putExtra("text", ((Integer) v.getTag()).toString());
								startActivity(intent);
							}
						});
					} else {
						// 個人情報クリックイベント
						totalLayout.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Opens the editor for this record on the day currently shown in
								// the day list.
								goAway_ = false;				    		
								
					    		Intent intent = new Intent(TimeTableActivity.this, InputEventActivity.class);
					    		// 日程IDをセット
					    		intent.putExtra("nitteiId", nitteiId_);
					    		// レコードIDをセット
					    		intent.putExtra("recordId", ((Integer)v.getTag()).intValue());
					    		startActivity(intent);
							}
						});
					}
					
				}
				
            	mDB.close();
				
			} // end if
			
			return convertView;
		}
		
	}
	
	/**
	 * Renders plans_: separators become a day heading, and entries become a row like the day
	 * list's, with the place cut to one line.
	 */
	class PlanAdapter extends ArrayAdapter<Plan> {
		private List<Plan> plans;
		private LayoutInflater inflater;
		
		public PlanAdapter(Context context, List<Plan> plans) {
			super(context,  R.layout.plan_list_row, plans);
			// Holds the same list as the ArrayAdapter, so changes to plans_ appear after
			// notifyDataSetChanged.
			this.plans = plans;
			inflater = (LayoutInflater)context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			Plan plan = plans.get(position);
			
			// Each call inflates a fresh view, because separator and entry rows use different
			// layouts; convertView is not reused.
			if(plan.getId().longValue() == -1) {
				view = inflater.inflate(R.layout.plan_list_sep, null);
				TextView text = (TextView) view.findViewById(R.id.groupName);
				text.setText(plan.getKaisaibi());
				text.setTextSize(MyFontSize.fontSize_);
			} else {
				view = inflater.inflate(R.layout.plan_list_row, null);
				
	    		LinearLayout horizontalLayout = (LinearLayout)view.findViewById(R.id.LinearLayout01);
	    		// The tag is "id:nitteiId", for example "100005:2", and is split back apart in the
	    		// click listeners.
	    		horizontalLayout.setTag(plan.getId().toString() + ":" + plan.getNitteiId().toString());
    			if(plan.getId() < MAX_RECORD_ID) {
    				// セッション行タッチで、セッション詳細画面表示
    				horizontalLayout.setOnClickListener(new OnClickListener() {
    					public void onClick(View v) {
    						goAway_ = false;
    				    	String[] values = ((String)v.getTag()).split(":");
    				    	
    				    	Integer id = Integer.valueOf(values[0]);

    						Intent intent = new Intent(TimeTableActivity.this, SessionInfoActivity.class);
    						// セッションIDを渡す
    						intent.putExtra("text", id.toString());
    						startActivity(intent);
    					}
    				});
    			} else {
    				// Personal entries open the editor on the entry's own day, which may differ
    				// from nitteiId_.
    				horizontalLayout.setOnClickListener(new OnClickListener() {
    					public void onClick(View v) {
    						goAway_ = false;				    		
    				    	String[] values = ((String)v.getTag()).split(":");

    				    	Integer recordId = Integer.valueOf(values[0]);
    				    	Integer nitteiId = Integer.valueOf(values[1]);
    				    	
    			    		Intent intent = new Intent(TimeTableActivity.this, InputEventActivity.class);
    			    		// レコードIDをセット
    			    		intent.putExtra("recordId", recordId);
    			    		// 日程IDをセット
    			    		intent.putExtra("nitteiId", nitteiId);
    						startActivity(intent);
    					}
    				});
    			}
	
               LinearLayout totalLayout = new LinearLayout(getApplicationContext());
                totalLayout.setOrientation(LinearLayout.VERTICAL);
                android.widget.LinearLayout.LayoutParams totalParam = new android.widget.LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                totalParam.weight = 1;
                totalLayout.setLayoutParams(totalParam);
                horizontalLayout.addView(totalLayout);
                
                boolean isSession = plan.getId() < MAX_RECORD_ID;
                
	            // 現在行われているセクションかのチェック
	            if (isSession && plan.isNowOn()) {
	                // 行われているセッションには　丸印をつける
	                LinearLayout nowOnLayout = new LinearLayout(getApplicationContext());
	                nowOnLayout.setOrientation(LinearLayout.HORIZONTAL);
	                ImageView sessionIcon = new ImageView(getApplicationContext());   // セッションアイコン
	                sessionIcon.setImageResource(R.drawable.session);
	                sessionIcon.setVisibility(ImageView.INVISIBLE);
	                nowOnLayout.addView(sessionIcon);
	                ImageView roundIcon = new ImageView(getApplicationContext());   // 丸印アイコン
	                roundIcon.setImageResource(R.drawable.ongoing);
	                nowOnLayout.addView(roundIcon);
	                totalLayout.addView(nowOnLayout);
	            }
	          
	            // 時刻＋アイコンレイアウト
	            LinearLayout timeLayout = new LinearLayout(getApplicationContext());
	            timeLayout.setOrientation(LinearLayout.HORIZONTAL);
	            totalLayout.addView(timeLayout);
	            ImageView sessionIcon = new ImageView(getApplicationContext());   // セッションアイコン
	            // The exhibition flag is checked before the session test; only personal rows are
	            // ever built with it set.
	            final int icon = plan.isTenji() ? R.drawable.ic_exhibition
	                    : isSession ? R.drawable.session
	                        : R.drawable.personal_schedule;
	            sessionIcon.setImageResource(icon);
	            Common.adjustIcon(TimeTableActivity.this.getBaseContext(), sessionIcon);
	            timeLayout.addView(sessionIcon);               
	          
	            // 開始時刻～終了時刻
	            TextView timeText = new TextView(getApplicationContext());
	            timeText.setText(String.format("%s-%s", plan.getStartTime(), plan.getEndTime()));
	            timeText.setTextSize(MyFontSize.fontSize_);
	            timeText.setTextColor(Color.rgb(0x55, 0x55, 0x55));
	            timeLayout.addView(timeText);
	            
	            TextView titleText = new TextView(getApplicationContext());  // セッション名
	            titleText.setText(Common.toPlainText(plan.getTitle()));
	            titleText.setTextSize(MyFontSize.fontSize_);
	            titleText.setTypeface(Typeface.DEFAULT_BOLD);
	            titleText.setTextColor(Color.rgb(0x00, 0x00, 0x00));
	            totalLayout.addView(titleText);
	          
	            // 会場
	            if (plan.getKaijo() != null && !plan.getKaijo().equals("")) {
	                TextView placeText = new TextView(getApplicationContext());
	                // Long place names are cut to a single line that ends with an ellipsis.
	                placeText.setEllipsize(TextUtils.TruncateAt.END);
	                placeText.setMaxLines(1);
	                placeText.setHorizontallyScrolling(true);
	                placeText.setText(plan.getKaijo());
	                placeText.setTextSize(MyFontSize.fontSize_);
	                placeText.setTextColor(Color.rgb(0x55, 0x55, 0x55));
	                totalLayout.addView(placeText);
	            }
	            
	            // The connection serves only editAlarm's immediate state check and is closed right
	            // after.
	            final MySQLiteOpenHelper hlpr = new MySQLiteOpenHelper(getApplicationContext());
	            final SQLiteDatabase mDB = hlpr.getReadableDatabase();
	            
	            // セッションのみ通知の編集を行う
   				if (plan.getId() < MAX_RECORD_ID) {
   					editAlarm(mDB, horizontalLayout, Integer.parseInt(String.valueOf(plan.getId())));
   				}
	
	            mDB.close();  			
			}
			
			return view;
		}
	}
	
	/**
	 * Unchanging row of the all list: id -1 marks a day separator, and ids above MAX_RECORD_ID are
	 * personal entries; isNowOn and isTenji are fixed when the row is built in onResume.
	 */
	private class Plan {
		private Long id;
		private Integer nitteiId;
		private String startTime;
		private String endTime;
		private String title;
		private String kaisaibi;
		private String kaijo;
		private boolean isNowOn;
		private boolean isTenji;
		
		public Plan(Long id,
				Integer nitteiId,
				String startTime,
				String endTime,
				String title,
				String kaisaibi,
				String kaijo,
				boolean isNowOn,
				boolean isTenji) {
			this.id = id;
			this.nitteiId = nitteiId;
			this.startTime = startTime;
			this.endTime = endTime;
			this.title = title;
			this.kaisaibi = kaisaibi;
			this.kaijo = kaijo;
			this.isNowOn = isNowOn;
			this.isTenji = isTenji;
		}
		
		public Long getId() {
			return id;
		}

		public Integer getNitteiId() {
			return nitteiId;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getStartTime() {
			return startTime;
		}
		
		public String getEndTime() {
			return endTime;
		}
		
		public String getKaisaibi() {
			return kaisaibi;
		}

		public String getKaijo() {
			return kaijo;
		}
		
		public boolean isNowOn() {
			return isNowOn;
		}
		
		public boolean isTenji() {
			return isTenji;
		}
	}
}
