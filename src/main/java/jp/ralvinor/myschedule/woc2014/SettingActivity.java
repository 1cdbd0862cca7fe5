/*
 * Settings screen backed by the single sys_settei row with pk_sys_settei=3: it loads the login id,
 * post URL, calendar-link flag and calendar name, and writes each change straight back to that
 * row. Bookmark sync runs on a worker thread: doExport posts local bookmarks, exhibitor bookmarks,
 * alert flags and memos as JSON, then doImport posts the login id and applies the server's reply
 * to the local database. Both steps talk to the server through the static doPost. Results return
 * to the UI thread through two Handlers, and the progress dialog opened in sync stays up until
 * importHandler dismisses it.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements
		MyResourceUpdateInterface {

	/**
	 * Login id, read from web_userid in onCreate and replaced by setLoginId; sync refuses to start
	 * while it is null or empty, and both posts send it as smart_uid.
	 */
	private String webUserId_;
	/**
	 * Server endpoint read from post_url in onCreate; doExport and doImport both post to it.
	 */
	private String postURL_;
	/**
	 * Created in sync's positive button just before the worker thread starts, so importHandler can
	 * dismiss it when the import finishes.
	 */
	private ProgressDialog progressDialog_;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting);

		// システム設定を読み込む
		SQLiteDatabase mDB = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
		// Column indexes used below: 1 web_userid, 2 post_url, 3 cal_renkei (non-zero means
		// checked), 4 cal_name.
		Cursor cursor = mDB.query("sys_settei", new String[] { "font_size",
				"web_userid", "post_url", "cal_renkei", "cal_name" },
				"pk_sys_settei=3", null, null, null, null);
		// Only the first row is read; the selection matches one primary key, so at most one row
		// can come back.
		cursor.moveToNext();
		this.webUserId_ = cursor.getString(1);
		this.postURL_ = cursor.getString(2);
		final ToggleButton toggleButton = (ToggleButton) findViewById(R.id.RegisterCalendar);
		toggleButton.setChecked(cursor.getInt(3) != 0);
		String calName = cursor.getString(4);
		cursor.close();
		mDB.close();

		// データ更新ボタンの処理を設定する
		Button button = (Button) findViewById(R.id.updateData);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(SettingActivity.this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(
								SettingActivity.this
										.getString(R.string.confirmUpdateDataTitle))
						.setMessage(
								SettingActivity.this
										.getString(R.string.confirmUpdateDataDetail))
						.setPositiveButton(
								SettingActivity.this
										.getString(R.string.update),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// The activity is handed to MyResources before update
										// runs; this class's endOfUpdate, its
										// MyResourceUpdateInterface callback, does nothing.
										MyResources
												.setActivity(SettingActivity.this);
										MyResources.update();
									}
								})
						.setNegativeButton(
								SettingActivity.this
										.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).show();
			}
		});

        final StdCalendar cal = new StdCalendar(this);
		final Spinner spinnerCalendar = (Spinner) findViewById(R.id.SelectCalendar);
        toggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored as 1 when the toggle is now on and 0 when off; the row is written even
				// when the warning below is shown.
				int craenkei = 0;
				if (toggleButton.isChecked()) {
					craenkei = 1;
					// Position 0 is the "no calendar" entry added first to the adapter, so linking
					// was switched on with no calendar chosen.
					if (spinnerCalendar.getSelectedItemPosition() == 0) {
						Common.showDialog(SettingActivity.this,
								getString(R.string.confirmSettingCalendarTitle), 
								getString(R.string.confirmSettingCalendarDetail));
					}
				}

				// システム設定を更新する
				MySQLiteOpenHelper mhelper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = mhelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("cal_renkei", craenkei);
				mDB.update("sys_settei", values, "pk_sys_settei=3", null);
				
				mDB.close();
			}
		});
		
		// カレンダーの選択
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The placeholder takes position 0, so calendar i of StdCalendar sits at spinner position
        // i+1.
        mAdapter.add(getString(R.string.noCalendar));
        int len = 0;
        int selPosition = 0;
        // With no calendar ids the spinner holds only the placeholder and selPosition stays 0.
        if (cal.calendarIds_ != null) {
        	len = cal.calendarIds_.length;
        }
        for (int loop = 0; loop < len; loop++) {
        	mAdapter.add(cal.calendarNames_[loop]);
        	// An empty saved name never matches. Example: if calName equals calendarNames_[2],
        	// selPosition becomes 3; when several names match, the last one wins.
        	if (calName.length() > 0 && calName.equals(cal.calendarNames_[loop])) {
        		selPosition = loop + 1;
        	}
        }
        spinnerCalendar.setAdapter(mAdapter);
        spinnerCalendar.setSelection(selPosition);
        spinnerCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing the placeholder saves an empty cal_name; any other position maps back
				// to calendarNames_[position - 1].
				String name = "";
				if (position != 0) {
					name = cal.calendarNames_[position -1];
				}

				// システム設定を更新する
				MySQLiteOpenHelper mhelper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = mhelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("cal_name", name);
				mDB.update("sys_settei", values, "pk_sys_settei=3", null);
				mDB.close();
				
				// The empty name is already saved; the dialog only warns that linking is on with
				// no calendar.
				if (position == 0 &&  toggleButton.isChecked()) {
					Common.showDialog(SettingActivity.this,
							getString(R.string.confirmSettingCalendarTitle), 
							getString(R.string.confirmSettingCalendarDetail));
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
		
		// ログインIDの入力画面を表示する
		final Button buttonLoginId = (Button) findViewById(R.id.SetLoginId);

		// メッセージを表示する
		printLoginId(buttonLoginId);

		buttonLoginId.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	            final EditText editView = new EditText(SettingActivity.this);
	            // Email-style text input; the field starts with the current id so it can be edited
	            // rather than retyped.
	            editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	            editView.setText(webUserId_);
	    		final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this)
	    				.setTitle(SettingActivity.this.getString(R.string.loginIdTitle))
	    				.setView(editView)
	    				.setPositiveButton(SettingActivity.this.getString(R.string.ok),
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog,
	    									int whichButton) {
	    								setLoginId(editView.getText().toString());
	    							}
	    						})
	    				.setNegativeButton(SettingActivity.this.getString(R.string.cancel),
	    						new DialogInterface.OnClickListener() {
	    							public void onClick(DialogInterface dialog,
	    									int whichButton) {
	    							}
	    						}).create();
	    				dialog.show();
	    				
	    				// リターンキーが押下された場合、OKボタンが押下されたのと同じ動作にする
	    				editView.setOnKeyListener(new View.OnKeyListener() {
	    					public boolean onKey(View v, int keyCode, KeyEvent event) {
	    						boolean ret = false;
	    						if (event.getAction() == KeyEvent.ACTION_DOWN) {
	    							if (keyCode == KeyEvent.KEYCODE_ENTER) { 
	    								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    								imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    								setLoginId(editView.getText().toString());
	    								dialog.dismiss();
	    								// Returning true consumes the Enter press so it does not
	    								// reach the EditText as a new line.
	    								ret = true;
	    							}
	    						}
	    						return ret;
	    					}
	    				});
			}
		});

		// ブックマークの同期ボタンの処理を設定する
		button = (Button) findViewById(R.id.SyncBookmark);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When linking is on but no calendar is selected, the warning replaces the sync;
				// the user must pick a calendar or turn linking off first.
				if (toggleButton.isChecked() && 
						spinnerCalendar.getSelectedItemPosition() == 0) {
					Common.showDialog(SettingActivity.this,
							getString(R.string.confirmSettingCalendarTitle), 
							getString(R.string.confirmSettingCalendarDetail));
				}
				else {
					sync();
				}
			}
		});
	}

	/**
	 * Callback from MyResourceUpdateInterface; nothing here reacts to the end of the update.
	 */
	@Override
	public void endOfUpdate() {
	}
	
	/**
	 * A missing id shows a prompt at 14sp; a set id shows label plus id at the smaller 11sp.
	 */
	private void printLoginId(Button button) {
		if (webUserId_ == null || webUserId_.equals("")) {
			button.setText(getString(R.string.warningToInputLoginId));
			button.setTextSize(14.0F);
		} else {
			button.setText(getString(R.string.loginIdLabel).concat(webUserId_));
			button.setTextSize(11.0F);
		}
	}

	/**
	 * Saves the new id to sys_settei and refreshes the button label; an empty string is stored as
	 * is, which turns the label back into the prompt.
	 */
	private void setLoginId(String loginId) {
		this.webUserId_ = loginId;

		// システム設定を更新する
		MySQLiteOpenHelper mhelper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = mhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("web_userid", webUserId_);
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);
		mDB.close();

		Button button = (Button) findViewById(R.id.SetLoginId);
		printLoginId(button);
	}

	private void sync() {

		// Without a login id the server cannot match the user, so the cannot-sync dialog is shown
		// and no request is made.
		if (webUserId_ != null && !webUserId_.equals("")) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(getString(R.string.confirmSyncTitle))
					.setMessage(getString(R.string.confirmSyncDetail))
					.setPositiveButton(getString(R.string.sync),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									progressDialog_ = new ProgressDialog(SettingActivity.this);
									progressDialog_.setTitle(getString(R.string.communicationTitle));
									progressDialog_.setMessage(getString(R.string.communicationDetail));
									progressDialog_.setIndeterminate(false);
									progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									progressDialog_.show();
									// The dialog is shown before the thread starts, so it is
									// already set when importHandler dismisses it.
									new Thread(runThread).start();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else {
			Common.showDialog(this, 
					getString(R.string.canNotSyncTitle),
					getString(R.string.canNotSyncDetail));
		}
	}

	/**
	 * Export and import run one after the other on the same worker thread; the import runs whether
	 * or not the export reported an error.
	 */
	private Runnable runThread = new Runnable() {
		public void run() {
			doExport();

			doImport();
		}
	};

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; it only shows
	 * export errors and leaves the progress dialog open for the import.
	 */
	private Handler exportHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.getData().getBoolean("error")) {
				Common.showDialog(SettingActivity.this, 
						getString(R.string.canNotExportTitle),
						msg.getData().getString("errorMessage"));
			}
		}
	};

	/**
	 * Runs on the worker thread; it collects four sets of local data, posts them, and reports the
	 * outcome through exportHandler.
	 */
	private void doExport() {
		boolean error = false;
		String errorMessage = null;

		// ブックマーク
		JSONArray trn_bookmark = new JSONArray();
		SQLiteDatabase mDB = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
		Cursor cursor = mDB.query("trn_bookmark", new String[] { "fk_trn_endai" },
				null, null, null, null, "fk_trn_endai");
		while (cursor.moveToNext()) {
			// Endai keys ordered ascending; this is the list the server receives as
			// smart_bookmark.
			trn_bookmark.put(cursor.getInt(0));
		}
		cursor.close();

		// ブックマーク(展示会)
		JSONArray trn_bookmark_other1 = new JSONArray();
		cursor = mDB.query("trn_bookmark_other", new String[] { "id" },
				"type = ?", new String[] { "1" }, null, null, "id");
		while (cursor.moveToNext()) {
			trn_bookmark_other1.put(cursor.getInt(0));
		}
		cursor.close();
		
		// アラート(表示に必要なセッションのみ)
		JSONObject trn_alerm = new JSONObject();
		// One row per bookmarked endai's session, with alert_session NULL when that session has no
		// trn_alerm row.
		cursor = mDB.rawQuery(
				"SELECT DISTINCT trn_endai.fk_trn_session AS endai_session, trn_alerm.fk_trn_session"
				+ " AS alert_session"
				+ " FROM trn_bookmark INNER JOIN trn_endai ON fk_trn_endai=pk_trn_endai LEFT OUTER JOIN trn_alerm"
				+ " ON trn_endai.fk_trn_session=trn_alerm.fk_trn_session"
				+ " ORDER BY fk_trn_endai", null);
		while (cursor.moveToNext()) {			
			try {
				// Example: a bookmarked endai in session 7 with an alarm row gives {"7":1}; with
				// no row it gives {"7":0}. A repeated session key overwrites the earlier value.
				if (cursor.isNull(1)) {
					trn_alerm.put(cursor.getString(0), 0);
				} else {
					trn_alerm.put(cursor.getString(0), 1);
				}
			} catch (JSONException e) {
				// A put that fails is logged and that entry is skipped; the rest of the export
				// goes on.
				e.printStackTrace();
			}
		}
		cursor.close();

		// メモ
		JSONArray trn_memo = new JSONArray();
		cursor = mDB.query("trn_memo",
				new String[] { "pk_trn_memo", "type", "last_modified",
						"memo" }, "type <= 4", null, null, null, "type");
		while (cursor.moveToNext()) {
			JSONObject trn_memo_obj = new JSONObject();
			try {
				// The key is sent as a decimal string, matching the string read back from
				// pk_trn_memo on import.
				trn_memo_obj.put("pk_trn_memo",
						String.valueOf(cursor.getLong(0)));
				trn_memo_obj.put("type", cursor.getInt(1));
				trn_memo_obj.put("last_modified", cursor.getString(2));
				// コンテンツ(memo)についてはユニコードに変更してみる
				String memo = Common.unicodeEscape(cursor.getString(3));
				trn_memo_obj.put("memo", memo);
				trn_memo.put(trn_memo_obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		mDB.close();

		// 送信するJSON文字列を作成する。
		JSONObject postJsonData = new JSONObject();
		try {
			postJsonData.put("smart_uid", webUserId_);
			postJsonData.put("smart_bookmark", trn_bookmark);
			postJsonData.put("smart_exhibitor_bookmark", trn_bookmark_other1);
			postJsonData.put("smart_alert", trn_alerm);
			postJsonData.put("smart_memo", trn_memo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If one of the puts failed, the object simply lacks that key and is still sent.
		String jsonString = postJsonData.toString();

		// デバッグ用
		Log.d("test", jsonString);
		
		// POSTで送信する。
    	DoPostReturnValue retVal;
    	// Form body with one field. The JSON text follows "JSON_smart_bookmark=" form-encoded, so a
    	// '+', '&' or '%' (in the login id) reaches the server as typed.
    	retVal = doPost(this.postURL_, "JSON_smart_bookmark=".concat(Uri.encode(jsonString)));
    	// A network or status failure from doPost skips reply parsing and carries doPost's
    	// message.
    	if (!retVal.error_) {
    		// 受信データを編集する。
    		String received = retVal.jsonString_;
    			
    		// デバッグ用
    		Log.d("test", received);
    			
    		JSONObject recievedData;
    		try {
    			recievedData = new JSONObject(received);
    			// 結果をチェックし、１（エラー）の場合は、メッセージを表示する。
    			int ret = recievedData.getInt("web_result");
    			// Any positive web_result counts as a server error; 0 or a negative value is
    			// success. Example: {"web_result":1,"web_message":"..."} shows that message.
    			if (ret > 0) {
    				error = true;
    				errorMessage = recievedData.getString("web_message");
    			}
    		} catch (JSONException e) {
				e.printStackTrace();

				error = true;
				errorMessage = e.getMessage();
				
    		}
    	} else {
    		error = true;
			errorMessage = retVal.errorMessage_;
    	}

		// The outcome crosses to the UI thread as a Bundle with keys error and errorMessage;
		// errorMessage stays null on success.
		android.os.Message msg = new android.os.Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("error", error);
		bundle.putString("errorMessage", errorMessage);
		msg.setData(bundle);
		exportHandler.sendMessage(msg);		
	}
	
	/**
	 * Last step of sync: it closes the progress dialog, then either shows the import error or asks
	 * Common to refresh the bookmark views.
	 */
	private Handler importHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog_ != null) {
				progressDialog_.dismiss();
			}
			if (msg.getData().getBoolean("error")) {
				Common.showDialog(SettingActivity.this, 
						getString(R.string.canNotImportTitle),
						msg.getData().getString("errorMessage"));
			}
			else {
				Common.setRefreshForBookmark(SettingActivity.this);
			}
		}
	};

	/**
	 * Sends only smart_uid; the reply carries the server's copy of the user's data, which
	 * importWebData applies.
	 */
	private void doImport() {
		
		JSONObject postJsonData = new JSONObject();
		try {
			postJsonData.put("smart_uid", webUserId_);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonString = postJsonData.toString();
		boolean error = false;
		String errorMessage = null;

		// デバッグ用
		Log.d("test", jsonString);
		
		// POSTで送信する。
    	DoPostReturnValue retVal;
    	retVal = doPost(this.postURL_, "JSON_smart_uid=".concat(Uri.encode(jsonString)));
    	if (!retVal.error_) {
    		// 受信データを編集する。
    		String received = retVal.jsonString_;
    			
    		// デバッグ用
    		Log.d("test", received);
    		
    		// Validation and writes both happen inside importWebData; any error from there comes
    		// back in the returned ReturnValue.
    		ReturnValue returnValue = importWebData(received);
    		if (returnValue.error_) {
    			error = true;
    			errorMessage = returnValue.errorMessage_;
    		}
    	} else {
    		error = true;
			errorMessage = retVal.errorMessage_;
    	}

		android.os.Message msg = new android.os.Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("error", error);
		bundle.putString("errorMessage", errorMessage);
		msg.setData(bundle);
		importHandler.sendMessage(msg);		
	}

	/**
	 * Checks web_result, reads the four data sets, validates them with checkImportData, and only
	 * then writes. Bookmarks and alerts are only ever added or changed, never removed here, while
	 * synced memos are replaced as a whole.
	 */
	private ReturnValue importWebData(String recieved) {
		ReturnValue returnValue = new ReturnValue();
		
		
		JSONObject recievedData;
		try {
			recievedData = new JSONObject(recieved);
			// 結果をチェックし、１（エラー）の場合は、メッセージを表示する。
			int ret = recievedData.getInt("web_result");
			if (ret > 0) {
			// エラーの場合は、取り込み中止する。
				returnValue.error_ = true;
				returnValue.errorMessage_ = recievedData.getString("web_message");
			}
			else {
				// JSONを配列に変換する。
				JSONArray bookmarkAry = getJSONArray(recievedData, "web_bookmark");
				JSONArray exhibitorBookmarkAry = getJSONArray(recievedData, "web_exhibitor_bookmark");
				JSONObject alertObj = getJSONObject(recievedData, "web_alert");
				JSONArray memoAry = getJSONArray(recievedData, "web_memo");

				// 取り込みデータをチェックする。(データの構造のチェック）
				returnValue = checkImportData(bookmarkAry, exhibitorBookmarkAry, alertObj, memoAry);
				if (!returnValue.error_) {
					SQLiteDatabase mDB = (new MySQLiteOpenHelper(getApplicationContext())).getWritableDatabase();
					ContentValues values;
					try {			
						// ブックマーク
						for (int loop = 0; loop < bookmarkAry.length(); loop++) {
							int endaiPk = bookmarkAry.getInt(loop);
							// Only keys not yet bookmarked are added; existing local bookmarks
							// absent from the reply stay.
							if (!Bookmark.isEndaiBookmarked(endaiPk, mDB)) {
								Bookmark.setBookmark(endaiPk, mDB, SettingActivity.this);
							}
						}		
						// ブックマーク(展示会)
						for (int loop = 0; loop < exhibitorBookmarkAry.length(); loop++) {
							int exhibitorPk = exhibitorBookmarkAry.getInt(loop);
							// Type 1 matches the exhibitor bookmarks exported as
							// smart_exhibitor_bookmark.
							if (!BookmarkOther.isBookmarked(1, exhibitorPk, mDB)) {
								BookmarkOther.updateBookmark(1, exhibitorPk, mDB);
							}
						}
						
						// アラームのセッションキーを取得する
						JSONArray sessionPkAry = alertObj.names();
						
						// アラームの取り込み
						AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
						Alert alert = new Alert(SettingActivity.this, alarmManager);
						int alerm = 0;
						// names() gives null for an empty object, so an empty or missing web_alert
						// changes no alarms.
						if (sessionPkAry != null) {
							// Two passes: every cancellation for value 0 runs before any alarm for
							// a non-zero value is set. Sessions not named in web_alert keep their
							// alarm state.
							for (int loop = 0; loop < sessionPkAry.length(); loop++) {
								String sessionPk = sessionPkAry.getString(loop);
								alerm = alertObj.getInt(sessionPk);
								if (alerm == 0) {
									// アラームを取り消す
									int iSessionPk = Integer.parseInt(sessionPk);
									if (Alert.isAlerted(iSessionPk, mDB)) {
										alert.cancelAlert(iSessionPk, mDB);
									}							
								}
							}
							for (int loop = 0; loop < sessionPkAry.length(); loop++) {
								String sessionPk = sessionPkAry.getString(loop);
								alerm = alertObj.getInt(sessionPk);
								if (alerm != 0) {
									// アラームを設定する
									int iSessionPk = Integer.parseInt(sessionPk);
									if (!Alert.isAlerted(iSessionPk, mDB)) {
										alert.setAlert(iSessionPk, mDB);
									}							
								}
							}
						}
												
						// メモ
						// The delete and the inserts form one transaction, so an entry that
						// cannot be read leaves the local memos as they were.
						mDB.beginTransaction();
						// まず、同期対象のタイプ(type<=4)を削除する
						mDB.delete("trn_memo", "type <= 4", null);

						// 同じタイプを差し替える
						for (int loop = 0; loop < memoAry.length(); loop++) {
							// Each entry must carry all four fields; a missing one throws, rolling
							// back the delete as well.
							JSONObject memoObj = memoAry.getJSONObject(loop);
							values = new ContentValues();
							values.put("pk_trn_memo", memoObj.getString("pk_trn_memo"));
							values.put("type", memoObj.getInt("type"));
							values.put("last_modified", memoObj.getString("last_modified"));
							values.put("memo", memoObj.getString("memo"));
							mDB.insert("trn_memo", "", values);
						}
						// Without this call endTransaction rolls back the delete and every insert.
						mDB.setTransactionSuccessful();
					} catch (Exception e) {
						returnValue.error_ = true;
						returnValue.errorMessage_ = e.getMessage();

					} finally {
						// Guards endTransaction so it runs only when the transaction was begun.
						if (mDB.inTransaction()) {
							mDB.endTransaction();
						}
						mDB.close();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			returnValue.error_ = true;
			returnValue.errorMessage_ = e.getMessage();
		}
		
		return returnValue;
	}

	/**
	 * A missing key gives an empty array; a key holding a non-array value throws, and the caller
	 * turns that into an import error.
	 */
	private JSONArray getJSONArray(JSONObject jSONObject, String name) throws JSONException {
		JSONArray jsonAry;
		
		if (jSONObject.has(name)) {
			try {
				jsonAry = jSONObject.getJSONArray(name);
			} catch (JSONException e) {
				throw e;
			} 
		}
		else {
			jsonAry = new JSONArray();
		}
		return jsonAry;
	}

	/**
	 * Same rule as getJSONArray for objects: absent key gives an empty object, a wrong type
	 * throws.
	 */
	private JSONObject getJSONObject(JSONObject jSONObject, String name) throws JSONException {
		JSONObject jsonObj;
		
		if (jSONObject.has(name)) {
			try {
				jsonObj = jSONObject.getJSONObject(name);
			} catch (JSONException e) {
				throw e;
			} 
		}
		else {
			jsonObj = new JSONObject();
		}
		return jsonObj;
	}

	/**
	 * Read-only validation: each bookmark, exhibitor, alert session and memo key must already
	 * exist locally, and each alert session must belong to an imported bookmark. The first failure
	 * stops the check and its message becomes the import error.
	 */
	private ReturnValue checkImportData(JSONArray bookmarkAry, JSONArray exhibitorBookmarkAry, JSONObject alertObj, JSONArray memoAry) {
		
		ReturnValue returnValue = new ReturnValue();
		
		SQLiteDatabase mDB = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
		try {			

			// ブックマークが指すセッションを取得する
			// ただし、事前に登録されていることをチェックする
			// IN検索のため取得したEndaiを文字列内に保存しておく
			String endaiStr = "(";
			Cursor cursor;

			// Each endai key is checked one by one so the error can name the missing key, and
			// collected for the IN query. Example: [12, 15] gives endaiStr "(12,15)".
			for (int loop = 0; loop < bookmarkAry.length(); loop++) {
				String thisPk = bookmarkAry.getString(loop);
				cursor = mDB.query("trn_endai", new String[] {
						"pk_trn_endai" }, "pk_trn_endai=?", new String[] { thisPk },
						null, null, null);
				if (cursor.getCount() == 0) {
					cursor.close();
					throw new SettingException(String.format(
							getString(R.string.endaiHasNotBeenRegisted), thisPk));
				}
				cursor.close();
				// 文字列内に保存しておく
				endaiStr = endaiStr.concat(String.format("%s%s", 
						loop == 0 ? "" : ",", thisPk));
			}
			endaiStr = endaiStr.concat(")");

			// 以下、リストにしておく
			ArrayList<Integer> bookmarkSessionPks = new ArrayList<Integer>();
			// Skipped for an empty list, where endaiStr is just "()".
			if (bookmarkAry.length() > 0) {				
				// IN検索
				cursor = mDB.rawQuery(
						String.format("SELECT DISTINCT fk_trn_session FROM trn_endai WHERE pk_trn_endai IN %s", 
								endaiStr), null);
				while (cursor.moveToNext()) {
					bookmarkSessionPks.add(new Integer(cursor.getInt(0)));
				}	
				cursor.close();
			}
			// ブックマーク(展示会)
			for (int loop = 0; loop < exhibitorBookmarkAry.length(); loop++) {
				String thisPk = exhibitorBookmarkAry.getString(loop);
				cursor = mDB.query("trn_exhibitor", new String[] {
						"pk_trn_exhibitor" }, "pk_trn_exhibitor = ?", new String[] { thisPk },
						null, null, null);
				if (cursor.getCount() == 0) {
					cursor.close();
					throw new SettingException(String.format(
							getString(R.string.companyHasNotBeenRegisted), thisPk));
				}
				cursor.close();
			}
			
			// アラーム セッキーのみ取得する
			JSONArray sessionPkAry = alertObj.names();
			if (sessionPkAry != null) {
				int sessionPk;
				for (int loop = 0; loop < sessionPkAry.length(); loop++) {
					// getInt turns the string key into a number; a non-numeric key throws and is
					// reported as an error.
					sessionPk = sessionPkAry.getInt(loop);
					int loop2;
					// 該当するセッションがブックマークで参照されているかチェック
					for (loop2 = 0; loop2 < bookmarkSessionPks.size(); loop2++) {
						// Compares int with Integer through unboxing, so equal keys match by
						// value.
						if (sessionPk == bookmarkSessionPks.get(loop2)) {
							break;
						}
					}
					// loop2 reaching the size means no break happened, so the alert's session is
					// not among the imported bookmarks' sessions.
					if (loop2 >= bookmarkSessionPks.size()) {
						throw new SettingException(String.format(
								getString(R.string.sessionHasNotBeenRegistedToBookmark), sessionPk));
					}
				}
			}

			// メモ
			for (int loop = 0; loop < memoAry.length(); loop++) {
				JSONObject memoObj = memoAry.getJSONObject(loop);
				String rowPk = memoObj.getString("pk_trn_memo");
				int type = memoObj.getInt("type");
				// セッションIDのあるものは、セッションPKが登録されていることをチェック
				if (type == MemoActivity.SESSION) {
					cursor = mDB.query("trn_session",
							new String[] { "pk_trn_session" },
							"pk_trn_session=?", new String[] { rowPk }, null,
							null, null);
					if (cursor.getCount() == 0) {
						cursor.close();
						throw new SettingException(String.format(
								getString(R.string.sessionHasNotBeenRegisted), rowPk));
					}
					cursor.close();
				}
				// 演題IDのあるものは、演題PKが登録されていることをチェック
				else if (type == MemoActivity.ENDAI) {
					cursor = mDB.query("trn_endai",
							new String[] { "pk_trn_endai" }, "pk_trn_endai=?",
							new String[] { rowPk }, null, null, null);
					if (cursor.getCount() == 0) {
						cursor.close();
						throw new SettingException(String.format(
								getString(R.string.endaiHasNotBeenRegisted), rowPk));
					}
					cursor.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			returnValue.error_ = true;
			returnValue.errorMessage_ = e.getMessage();
		}

		// The database is closed on both paths because the catch above takes every exception.
		mDB.close();
		return returnValue;
	}

	// Webサーバーにデータを送信する
	// データは文字列形式で返信される
	public static DoPostReturnValue doPost(String sPostUrl, String sParameter) {

		// error_ stays false and jsonString_ holds the body only when the request gets status 200.
		DoPostReturnValue returnValue = new DoPostReturnValue();
		
		try {
			// ポストするURLを指定して、HttpPostクラスのオブジェクトを作成する。
			HttpPost httppost = new HttpPost(sPostUrl);
	
			// HttpClientクラスのオブジェクトを作成する。
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			// これで一応、タイムアウトについては、10秒で設定しておく。
	    	HttpParams httpParameters = httpClient.getParams();
	    	// Both the connect and the read wait are capped at 10 seconds; a timeout surfaces as
	    	// an exception and so as an error result.
	    	HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
	    	HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	    			
			// postデータを設定する。
			StringEntity postData = new StringEntity(sParameter);
			// HttpPostオブジェクトに、postデータを設定する。
			postData.setChunked(false);
			// Sent as a form body with a fixed length, matching the name=value strings built by
			// doExport and doImport.
			postData.setContentType("application/x-www-form-urlencoded");
			httppost.setEntity(postData);
	
			// リクエストを実行してみる。
			HttpResponse response;
			response = httpClient.execute(httppost);
			// 結果を受け取ってみる。
	
			// 実行結果のステータスコードを取得する。
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
	
			// Any status other than 200 becomes an error whose message, shown in the dialog,
			// names the status.
			if (statusCode != HttpStatus.SC_OK) {
				throw new Exception("HTTP " + statusCode);
			} else {
				// The body is decoded as UTF-8 and returned as a raw string; callers parse the
				// JSON.
				returnValue.jsonString_ = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		}
		catch (Exception e) {
			// Every failure, from a bad URL or I/O to the status exception above, ends here;
			// errorMessage_ takes the exception's message.
			returnValue.error_ = true;
			returnValue.errorMessage_ = e.getMessage();
		}

		return returnValue;

	}

}
