/*
 * Lets the user create or edit one personal schedule entry, keeping a device calendar event and,
 * when the times fall on an exhibition day, a matching row in trn_personal_schedule. onCreate
 * loads the starting values, either defaults for the chosen day or the stored calendar event, and
 * fills the form; the date and time pickers write straight into start_ and end_. Saving runs
 * saveEvent and then continueSaveEvent, possibly after a confirmation dialog, sharing db_,
 * stdCal_, nitteiId_ and inRange_ between the two steps. Deleting runs deleteEvent and then
 * continueDeleteEvent in the same confirm-then-act way. Each finishing path ends the activity with
 * finish().
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class InputEventActivity extends Activity {
	/**
	 * Filled from resources on every onCreate; the display names here and the minute values in
	 * ALERT_TIMES are matched by index, so both arrays must list their entries in the same order
	 * and have the same length.
	 */
	private static String[] ALERT_TIMES_NAME = null;	       			// アラーム時間種類をセットする 
	private static int[] ALERT_TIMES = null;							// アラーム時間種類をセットする
	
	private static final int START = 1;							// 開始
	private static final int END = 2;							// 終了

	private String description_;                  					// 詳細
	private String eventLocation_;                               // イベント会場 
	private String title_;                  						// タイトル	
	private Calendar start_;									// 開始日時
	private Calendar end_;										// 終了日時
	private int alertTime_;										// アラーム時間
	/**
	 * Zero means a new entry; any other value is the pk_trn_personal_schedule of the row being
	 * edited.
	 */
	private int recordId_;
	/**
	 * One-element array used as an out parameter, so inRange can hand back the matching mst_nittei
	 * key for continueSaveEvent to store.
	 */
	private int [] nitteiId_;									// 日程ID
	/**
	 * Set only in the edit branch of onCreate; continueDeleteEvent uses it to remove the calendar
	 * event.
	 */
	private long eventId_;										// イベントID
	private int pkTrnExhibitor_;									// 出展者ID
	/**
	 * Opened in saveEvent and left open while the out-of-range dialog is showing; each way out of
	 * that dialog (continueSaveEvent, "no", or cancel) closes it.
	 */
	private SQLiteDatabase db_;
	private StdCalendar stdCal_;
	/**
	 * Result of inRange, kept so continueSaveEvent can decide between writing the table row,
	 * deleting it, or leaving the table alone.
	 */
	private boolean inRange_;
	
	// 日付の取得
	private String getDateString(Calendar calendar) {
		// Calendar.MONTH is zero-based, so 1 is added; for example, 5 January 2014 gives
		// "2014/01/05".
		return String.format("%04d/%02d/%02d", 
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DATE));
	}

	// 時間の取得
	private String getTimeString(Calendar calendar) {
		return String.format("%02d:%02d",
			    calendar.get(Calendar.HOUR_OF_DAY),
			    calendar.get(Calendar.MINUTE));
	}
	
	/**
	 * 日付選択ダイアログを表示します
	 * @param number
	 * START...開始日付選択、END...終了日付選択
	 */
	private void setDate(int number) {
		DatePickerDialog.OnDateSetListener dateListener;
		int year;		
		int month;  
		int day;		
		
		// 開始の場合
		if (number == START) {
			// The listener writes the picked date into start_ itself, not into a copy, and
			// refreshes the button label; the time of day in start_ is kept.
			dateListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					start_.set(Calendar.YEAR, year);
					start_.set(Calendar.MONTH, monthOfYear);
					start_.set(Calendar.DATE, dayOfMonth);
					Button startDate = (Button) findViewById(R.id.start_date);
					startDate.setText(getDateString(start_));	            // 開始日をセットします。
				}
			};
			// The dialog opens on the date currently held, so the user edits from the existing
			// value. The picker also uses zero-based months, so no conversion is needed here.
			year = start_.get(Calendar.YEAR);
			month = start_.get(Calendar.MONTH);
			day = start_.get(Calendar.DATE);
			
		} else {		
			// 終了の場合
			dateListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					end_.set(Calendar.YEAR, year);
					end_.set(Calendar.MONTH, monthOfYear);
					end_.set(Calendar.DATE, dayOfMonth);
					Button endDate = (Button) findViewById(R.id.end_date);
					endDate.setText(getDateString(end_));                   // 終了日をセットします。
				}
			};
			year = end_.get(Calendar.YEAR);
			month = end_.get(Calendar.MONTH);
			day = end_.get(Calendar.DATE);
		}
		
		// 上記設定の日付を表示します
		DatePickerDialog dateDialg = new DatePickerDialog(this, dateListener, year, month, day);

		dateDialg.show();                        								// 表示
	}

	/**
	 * 時間選択ダイアログを表示します
	 * @param number
	 * START...開始時間選択、END...終了時間選択
	 */
	private void setTime(int number) {
		TimePickerDialog.OnTimeSetListener timeListener;
		int hour;
		int minute;
		
		// 開始時刻 
		if (number == START) {
			timeListener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Only the hour and minute change; the date part of start_ stays as it was.
					start_.set(Calendar.HOUR_OF_DAY, hourOfDay);
					start_.set(Calendar.MINUTE, minute);
					Button startTime = (Button) findViewById(R.id.start_time);
					startTime.setText(getTimeString(start_));                   // 開始時間をセット
				}
			};
			hour = start_.get(Calendar.HOUR_OF_DAY);
			minute = start_.get(Calendar.MINUTE);
		} else {	
			// 終了時刻 
			timeListener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					end_.set(Calendar.HOUR_OF_DAY, hourOfDay);
					end_.set(Calendar.MINUTE, minute);
					Button endTime = (Button) findViewById(R.id.end_time);
					endTime.setText(getTimeString(end_));                       // 終了時間をセット
				}
			};
			hour = end_.get(Calendar.HOUR_OF_DAY);
			minute = end_.get(Calendar.MINUTE);
		}
		
		// The last argument makes the picker use 24-hour time, which matches the HH:mm labels.
		TimePickerDialog timeDialog = new TimePickerDialog(this, timeListener, hour, minute, true);

		timeDialog.show();                   // 表示	
	}
	
	// キーボードを隠す
	private void hideKeyboard(View view) {
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the clicked view to close the soft keyboard before a dialog
		// opens or the activity finishes.
		inputMgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/** 
	 * recordIdが0の場合は新規追加、それ以外の場合は既存スケジュールの編集として表示する
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inputevent);
		
		// Reassigned on every create, so these static arrays hold whatever the current resources
		// supply.
		ALERT_TIMES_NAME = getResources().getStringArray(R.array.alertTimesName);
		ALERT_TIMES = getResources().getIntArray(R.array.alertTimes);
		// パラメータ取得
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		int nitteiId = extras.getInt("nitteiId");
		recordId_ = extras.getInt("recordId");
		String scheduleTitle = extras.getString("scheduleTitle");
		String scheduleLocation = extras.getString("scheduleLocation");
		pkTrnExhibitor_ = extras.getInt("pkTrnExhibitor");
		
		TextView inputEventTitle = (TextView) findViewById(R.id.inputEventTitle);
		// New entry. A non-empty scheduleTitle picks the exhibition heading and becomes the
		// initial title; otherwise the title starts blank.
		if (recordId_ == 0) {
			// 新たに追加
			if (scheduleTitle == null || "".equals(scheduleTitle)) {
				inputEventTitle.setText(getString(R.string.addEventSchedule));
				title_ = "";
			} else {
				inputEventTitle.setText(getString(R.string.addTenjiSchedule));
				title_ = scheduleTitle;
			}
			MySQLiteOpenHelper dpHelper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = dpHelper.getReadableDatabase();
			// Looks up the internal date string of the chosen day; it is assumed to exist, because
			// the cursor is read without checking moveToNext.
			Cursor c = db.query("mst_nittei", new String[]{"kaisaibi_naibu"}, "pk_mst_nittei=?", new String[]{Integer.toString(nitteiId)}, null, null, null);
			c.moveToNext();
			String eventDate = c.getString(0);
			c.close();
			db.close();

			if (scheduleLocation == null || "".equals(scheduleLocation)) {
				eventLocation_ = "";
			} else {
				eventLocation_ = scheduleLocation;
			}
			description_ = "";
			// Defaults to 8:00–9:00 on that day, which falls inside the 8:00–19:59 window that
			// inRange accepts.
			start_ = Common.stringToCalendar(String.format("%s 8:00", eventDate));
			end_ = Common.stringToCalendar(String.format("%s 9:00", eventDate));
			alertTime_ = 0;
		} else {
			// 編集
			inputEventTitle.setText(getString(R.string.editSchedule));
			MySQLiteOpenHelper dpHelper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = dpHelper.getReadableDatabase();
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT eventid, title, kaisaibi_naibu, start_time ");
			sb.append("FROM trn_personal_schedule ");
			sb.append("INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei ");
			sb.append("WHERE pk_trn_personal_schedule=?");
			// Reads the stored calendar event id together with the title, day and start time saved
			// with the row, so they can be compared with what the calendar holds now.
			Cursor c = db.rawQuery(sb.toString(), new String[]{Integer.toString(recordId_)});
			c.moveToNext();
			eventId_ = Long.parseLong(c.getString(0));
			String title = c.getString(1);
			Calendar start_time = Common.stringToCalendar(String.format("%s %s", c.getString(2), c.getString(3)));
			c.close();
			db.close();
			// カレンダーから情報読み込み
			StdCalendar stdCal = new StdCalendar(this);
			MyCalendarEvent calEvent = new MyCalendarEvent();	
			// Editing goes ahead only if the calendar event can still be read and its title and
			// start both equal the stored values; otherwise an error dialog ends the activity and
			// the return skips building the form.
			if (stdCal.get(eventId_, calEvent) <= 0 || !calEvent.title_.equals(title) || calEvent.dtstart_.compareTo(start_time) != 0) {
				// カレンダー側のイベントが取得できないか、内容が変更されている時
				Common.showDialogAndFinish(this, getString(R.string.errorTitle), getString(R.string.canNotEditBecauseModifiedCalender));
				return;
			}
			// From here on, the form shows the calendar's own values, including location,
			// description, end and alert time, which the table does not store.
			title_ = calEvent.title_;
			eventLocation_ = calEvent.eventLocation_;
			description_ = calEvent.description_;
			start_ = calEvent.dtstart_;
			end_ = calEvent.dtend_;
			alertTime_ = calEvent.alertTime_;
		}			        	

		
        EditText title = (EditText) findViewById(R.id.title);     // タイトルEdit     
        title.setText(title_);                                    // タイトルEdit
        
        EditText eventLocation = (EditText) findViewById(R.id.eventLocation);
        eventLocation.setText(eventLocation_);
        
        EditText description = (EditText) findViewById(R.id.description);
        description.setText(description_);
        
        Button startDate = (Button) findViewById(R.id.start_date);
        startDate.setText(getDateString(start_));                    // 開始日をセット
        
        Button endDate = (Button) findViewById(R.id.end_date);
        endDate.setText(getDateString(end_));                        // 終了日をセット
        
        Button startTime = (Button) findViewById(R.id.start_time);
        startTime.setText(getTimeString(start_));                    // 開始時間をセット
        
        Button endTime = (Button) findViewById(R.id.end_time);
        endTime.setText(getTimeString(end_));                        // 終了時間をセット
        
        // アラーム時間選択スピナー
        Spinner alertSpinner = (Spinner)findViewById(R.id.alert_spinner); 
		// The spinner entries come from ALERT_TIMES_NAME; saveEvent later maps the selected
		// position back through ALERT_TIMES.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        int i;
        int length = ALERT_TIMES_NAME.length;
		for (i = 0; i < length; i++) {
			adapter.add(ALERT_TIMES_NAME[i]);
		}
		alertSpinner.setAdapter(adapter); 
		// Finds the position whose minute value equals alertTime_. If none matches, i ends up
		// equal to length and the next line falls back to position 2.
		for (i = 0; i < length; i++) {
			if (ALERT_TIMES[i] == alertTime_) break;
		}
		if (i >= length) i = 2;
		alertSpinner.setSelection(i);
        
        // ダイアログ表示 開始日付の選択
        startDate.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
    			setDate(START);                         	// 開始日付の選択
    		}
    	});
        
        // ダイアログ表示 終了日付の選択
        endDate.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
    			setDate(END);                         		// 終了日付の選択
    		}
    	});
        
        // ダイアログ表示 開始時間の選択
        startTime.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
    			setTime(START);                         	// 開始時間の選択
    		}
    	});
        
        // ダイアログ表示 終了時間の選択
        endTime.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
    			setTime(END);                         		// 終了時間の選択
    		}
    	});
        
        Button save = (Button) findViewById(R.id.save);											// 保存ボタン
        save.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
        		hideKeyboard(view);
        		saveEvent();                                         // イベントを保存します
    		}
    	});
        
        Button cancel = (Button) findViewById(R.id.cancel);   // 取り消しボタン
        cancel.setOnClickListener(new View.OnClickListener() {
    		@Override
            public void onClick(View view) {
        		hideKeyboard(view);
        		finish();
    		}
    	});

		// A delete button is added only when editing, since a new entry has no row or calendar
		// event to remove.
		if (recordId_ != 0) {
			LinearLayout v = (LinearLayout) findViewById(R.id.deleteButtonArea);
			Button deleteButton = new Button(getApplicationContext());
			deleteButton.setText(getString(R.string.deleteEvent));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 10;
			deleteButton.setLayoutParams(params);
			deleteButton.setTextColor(Color.WHITE);
			deleteButton.setBackgroundResource(R.drawable.shape_button_red);
			v.addView(deleteButton);
			
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
	            public void onClick(View view) {
					hideKeyboard(view);
	        		deleteEvent();
				}
			});
		}
    }
    
	/**
	 * Decides whether the entry can be stored as a personal schedule row, and writes the matching
	 * mst_nittei key into nitteiId[0] when a day row is found.
	 */
	private boolean inRange(SQLiteDatabase db, int [] nitteiId) {
		int y1 = start_.get(Calendar.YEAR);
		int m1 = start_.get(Calendar.MONTH) + 1;
		int d1 = start_.get(Calendar.DATE);
		int h1 = start_.get(Calendar.HOUR_OF_DAY);
		int f1 = start_.get(Calendar.MINUTE);
		// Packs the date as yyyymmdd; for example, 5 October 2014 becomes 20141005.
		int startDate = y1 * 10000 + m1 * 100 + d1;
		// Packs the time as hhmm; for example, 8:30 becomes 830 and 19:59 becomes 1959.
		int startTime = h1 * 100 + f1;

		int y2 = end_.get(Calendar.YEAR);
		int m2 = end_.get(Calendar.MONTH) + 1;
		int d2 = end_.get(Calendar.DATE);
		int h2 = end_.get(Calendar.HOUR_OF_DAY);
		int f2 = end_.get(Calendar.MINUTE);
		int endDate = y2 * 10000 + m2 * 100 + d2;
		int endTime = h2 * 100 + f2;

		boolean inRange = false;
		{
			// kaisaibi_sort is compared as an 8-digit zero-padded string, such as "20141005",
			// built from the packed start date.
			Cursor c2 = db.query("mst_nittei", new String[]{"pk_mst_nittei"}, "kaisaibi_sort=?", new String[]{String.format("%08d", startDate)}, null, null, null);
			int nitteiCount = c2.getCount();
			if (nitteiCount > 0) {
				c2.moveToNext();
				// If several day rows share the date, only the first row's key is taken.
				nitteiId[0] = c2.getInt(0);
			}
			c2.close();
			// In range means all of the following: start and end on the same day, that day exists
			// in mst_nittei, start between 8:00 and 19:59, and end not before start. The end time
			// has no upper bound, so 19:30–21:00 on an exhibition day still counts as in range.
			inRange = (startDate == endDate && nitteiCount > 0 && 800 <= startTime && startTime <= 1959 && startTime <= endTime);
		}
		return inRange;
	}
	
	/**
	 * Produces the same HH:mm text as getTimeString; this is the form stored in start_time and
	 * end_time.
	 */
	private String timeToString(Calendar cal) {
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		return String.format("%02d:%02d", h, m);
	}
	
	// イベントの保存
	private void saveEvent() {
		EditText title = (EditText) findViewById(R.id.title);
        title_ = title.getText().toString();
        EditText eventLocation = (EditText) findViewById(R.id.eventLocation);
        eventLocation_ = eventLocation.getText().toString();
        EditText description = (EditText) findViewById(R.id.description);
        description_ = description.getText().toString();
        
        Spinner alertSpinner = (Spinner)findViewById(R.id.alert_spinner);
        // The selected position indexes ALERT_TIMES directly, which relies on both arrays being
        // aligned.
        alertTime_ = ALERT_TIMES[alertSpinner.getSelectedItemPosition()];
           
        // The form values are already copied into the fields before validation, so a rejected save
        // keeps what the user typed.
        if (title_.length() == 0) {
        	Common.showDialog(this, getString(R.string.errorTitle), getString(R.string.pleaseInputTitle));
        	return;
        }
        
        // 期間のチェック 
		if (start_.compareTo(end_) > 0) {
			// 入力された期間が不正な場合、不正終了
			Common.showDialog(this, getString(R.string.canNotSaveTitle), getString(R.string.mustInputLaterThanStartTime));
			return;
		} 
		        
		// パーソナルスケジュールテーブルを更新
		MySQLiteOpenHelper dpHelper = new MySQLiteOpenHelper(getApplicationContext());
		db_ = dpHelper.getWritableDatabase();
	
		// カレンダーを取得し、指定されているかチェック
		// 取得し、指定されていなければ登録・編集をしない
		stdCal_ = new StdCalendar(this);
		// The database is opened before this check, so it is closed here before returning.
		if (!stdCal_.calendarSelected(db_)) {
			Common.showDialog(this, getString(R.string.errorTitle), getString(R.string.SetCalendarSettings));
			db_.close();
			return;
		}
   
		nitteiId_ = new int[1];
		inRange_ = inRange(db_, nitteiId_);
		
		// An entry outside the exhibition window can still be saved to the calendar after
		// confirmation, but continueSaveEvent then writes no table row for it.
		if (!inRange_) {
			// 期間は展示会期の範囲外
			// 展示会日内時間でないと、個人スケジュールは登録されない。
			// 警告を出し、了承された場合はカレンダーへの登録をおこなう。
			AlertDialog.Builder ad = new AlertDialog.Builder(this);                 		
			ad.setIcon(android.R.drawable.ic_dialog_info);
			ad.setTitle(getString(R.string.warningTitle));
			ad.setMessage(getString(R.string.outsideOfPeriod));
			ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int whichButton){ 
					continueSaveEvent();
	            }  
	        });  
			ad.setNegativeButton(getString(R.string.noOrCancel), new DialogInterface.OnClickListener() { 
				@Override
	            public void onClick(DialogInterface dialog, int whichButton){ 
					// Choosing "no" saves nothing; the database opened above is closed here,
					// because continueSaveEvent will not run to close it.
					db_.close();
	            }  
	        });  
			// Back or a tap outside the dialog saves nothing, as "no" does.
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					db_.close();
				}
			});
			ad.create();
			ad.show();
		} else {
			continueSaveEvent();
		}
	}
		
	private void continueSaveEvent() {
   
		// When editing, the old calendar event is deleted first and a new one is added, so the
		// calendar event id changes on every save.
		if (recordId_ != 0) {
			Cursor c = db_.query("trn_personal_schedule", new String[]{"eventid"}, "pk_trn_personal_schedule=?", new String[]{Integer.toString(recordId_)}, null, null, null);
			c.moveToNext();
			String eventid = c.getString(0);
			c.close();
			stdCal_.delete(Long.parseLong(eventid));
		}
		
		MyCalendarEvent calEvent = new MyCalendarEvent();
		calEvent.title_ = title_;
		calEvent.eventLocation_ = eventLocation_;
		calEvent.description_ = description_;
		calEvent.dtstart_ = start_;
		calEvent.dtend_ = end_;
		// The alert flag is 0 when no alert time is chosen and 1 otherwise; the minute value is
		// passed along separately.
		calEvent.alert_ = alertTime_ == 0 ? 0 : 1;
		calEvent.alertTime_ = alertTime_;
		// The id returned for the new calendar event is stored in the row below, so later edits
		// and deletes can find it.
		long eventId = stdCal_.put(calEvent);

		if (inRange_) {
			ContentValues values = new ContentValues();
			values.put("fk_mst_nittei", nitteiId_[0]);
			values.put("start_time", timeToString(start_));
			values.put("end_time", timeToString(end_));
			values.put("title", title_);
			
			// The event id is stored as text, which matches the Long.parseLong reads in onCreate
			// and above.
			values.put("eventid", Long.toString(eventId));
			if (pkTrnExhibitor_ > 0) {
				values.put("fk_trn_exhibitor", pkTrnExhibitor_);
				BookmarkOther.updateBookmark(1, pkTrnExhibitor_, db_);			// ブックマーク数変更
				Common.setRefreshForBookmark(this);
			}
			
			// Inserts a row for a new entry; for an edit, overwrites the existing row, which may
			// also move it to a different day.
			if (recordId_ == 0) {
				db_.insert("trn_personal_schedule", "", values);
			} else {
				db_.update("trn_personal_schedule", values, "pk_trn_personal_schedule=?", new String[] { Integer.toString(recordId_) });
			}
		}
		
		// An edited entry that is now out of range loses its table row but keeps its new calendar
		// event.
		if (!inRange_ && recordId_ != 0) {
			db_.delete("trn_personal_schedule", "pk_trn_personal_schedule=?", new String[]{Integer.toString(recordId_)});
		}
		
		db_.close();
		
		finish();		
	} 
	
	private void deleteEvent() {
		String alertMessage = getString(R.string.confirmDeletePersonalSchedule);
		MySQLiteOpenHelper dpHelper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = dpHelper.getWritableDatabase();
		// The exhibitor link is read up front only to pick the confirmation message; the database
		// is closed before the dialog opens.
		int wFkTrnExhibitor = BookmarkOther.getFkTrnExhibitorOfSchedule(recordId_, db);
		db.close();
		
		if (wFkTrnExhibitor > 0) {
			alertMessage = getString(R.string.confirmDeleteTenjiSchedule);
		}
		// A final copy is needed so the anonymous listener below can capture the value.
		final	int fkTrnExhibitor = wFkTrnExhibitor;

		AlertDialog.Builder ad = new AlertDialog.Builder(this);                 		
		ad.setIcon(android.R.drawable.ic_dialog_info);
		ad.setTitle(getString(R.string.confirmDelete));
		ad.setMessage(alertMessage);
	
		ad.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int whichButton){ 
	        	continueDeleteEvent(fkTrnExhibitor);
            }  
        });  
		ad.setNegativeButton(getString(R.string.noOrCancel), new DialogInterface.OnClickListener() { 
			@Override
            public void onClick(DialogInterface dialog, int whichButton){ 
                // no operation               
            }  
        });  
		ad.create();
		ad.show();
	}

	/**
	 * Runs only after the user confirms. The table row is removed first, inside try/finally so the
	 * database is closed even if that fails, and the calendar event is removed after it.
	 */
	private void continueDeleteEvent(int fkTrnExhibitor) {
		MySQLiteOpenHelper dpHelper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = dpHelper.getWritableDatabase();

		try {
			// ブックマーク数変更
			if (fkTrnExhibitor > 0) {
				BookmarkOther.updateBookmark(1, fkTrnExhibitor, db);
				Common.setRefreshForBookmark(this);
			}
			db.delete("trn_personal_schedule", "pk_trn_personal_schedule=?", new String[]{Integer.toString(recordId_)});
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		StdCalendar stdCal = new StdCalendar(this);
		// eventId_ was set when onCreate loaded this entry for editing, and the delete button
		// exists only in that case.
		stdCal.delete(eventId_);
		
		finish();	
	}

}
