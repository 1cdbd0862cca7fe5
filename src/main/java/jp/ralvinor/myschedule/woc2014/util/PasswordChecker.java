/*
 * Gates the move to EndaiActivity behind an optional app password kept in settings row
 * pk_sys_settei = 3. showPasswordCheckDialog first asks isExistPasswod whether app_lock is 1. If
 * it is not, startActivity opens the screen directly; otherwise a dialog collects a password, and
 * checkPassword compares it with the stored one. A correct password sets app_lock to 0 and opens
 * the screen, so later calls skip the dialog. Each database method opens and closes its own
 * connection.
 */
package jp.ralvinor.myschedule.woc2014.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.ralvinor.myschedule.woc2014.EndaiActivity;
import jp.ralvinor.myschedule.woc2014.MySQLiteOpenHelper;
import jp.ralvinor.myschedule.woc2014.R;

public class PasswordChecker {

	private Activity activity_ = null;
	/**
	 * endaiId_ and items_ reach EndaiActivity as extras only when they are non-empty. layout_
	 * stays null when the three-argument constructor is used.
	 */
	private String endaiId_ = "";
	private String items_ = "";
	private LinearLayout layout_ = null;
	
	// ユーザ名チェックが必要な場合 「true」
	private static final boolean NEED_USERNAME = false;
	
	public PasswordChecker(Activity activity, String endaiId, String items) {
		
		activity_ = activity;
		endaiId_ = endaiId;
		items_ = items;
	}
	
	/**
	 * Adds a layout whose child views startActivity removes before it opens EndaiActivity.
	 */
	public PasswordChecker(Activity activity, String endaiId, String items, LinearLayout layout) {
		
		activity_ = activity;
		endaiId_ = endaiId;
		items_ = items;
		layout_ = layout;
	}
	
	public void showPasswordCheckDialog(){
		
		// Any app_lock value other than 1 means no password is required, so the screen opens
		// without a dialog.
		if(!isExistPasswod(activity_.getApplicationContext())) {
			
			startActivity();
			
		} else {
			
			final EditText editView = new EditText(activity_);
		    AlertDialog dialog = new AlertDialog.Builder(activity_)
		    																.setTitle(activity_.getApplicationContext().getString(R.string.passwordTitle))
		    																.setMessage(activity_.getApplicationContext().getString(R.string.passwordSentence))
		                                                                    .setView(editView)
		    																.setPositiveButton(activity_.getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
		
		    																	@Override
		    																	public void onClick(
		    																			DialogInterface dialog,
		    																			int whichButton) {
		
		    																		// Hides the keyboard that was opened for the
		    																		// password field before the dialog is dismissed.
		    																		InputMethodManager inputMethodManager = (InputMethodManager) activity_.getSystemService(Context.INPUT_METHOD_SERVICE);
		    															            inputMethodManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
		                                                                            dialog.dismiss();
		
		    																		// The user name is passed as empty because
		    																		// NEED_USERNAME is false, so only the password takes
		    																		// part in the comparison.
		    																		if(checkPassword(activity_.getApplicationContext(), "", editView.getText().toString())){
		    																			
		    																			startActivity();
		    																			
		    																		} else {
		    																			
		    																			 // On a mismatch, an error dialog with a no-op OK
		    																			 // button is shown. app_lock stays 1, so the next
		    																			 // call asks for the password again.
		    																			 new AlertDialog.Builder(
		    																					 activity_)
		                                                                            .setTitle(activity_.getApplicationContext().getString(R.string.passwordErrorTitle))
		                                                                            .setMessage(activity_.getApplicationContext().getString(R.string.passwordErrorSentence))
		                                                                            .setPositiveButton(activity_.getApplicationContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
		
		                                                                                @Override
		                                                                                public void onClick(
		                                                                                        DialogInterface dialog,
		                                                                                        int which) {
		                                                                                }
		                                                                            })
		                                                                            .show();
		    																		}
		                                                                            
		    																	}
		                                                                    })
		                                                                    .setNegativeButton(activity_.getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                                                                        @Override
		                                                                        public void onClick(DialogInterface dialog,
		                                                                                int whichButton) {
		                                                                            // Cancel only closes the dialog: the lock remains
		                                                                            // and no screen is opened.
		                                                                            dialog.dismiss();
		                                                                        }
		                                                                    })
		                                                                    .create();
		                                                    dialog.show();
		}
	}
	
	private void startActivity() {
		
		// When a layout was given, its child views are cleared before the screen change.
		if(layout_ != null){
			layout_.removeAllViews();
		}
		
		// 演題一覧画面へ場面遷移
		Intent intent = new Intent(activity_, EndaiActivity.class);
		// The extras text and items are set only for non-null, non-empty values; otherwise
		// EndaiActivity finds them absent.
		if (endaiId_ != null && !"".equals(endaiId_)) {
			intent.putExtra("text", endaiId_);
		}
		if (items_ != null && !"".equals(items_)) {
			intent.putExtra("items", items_);
		}
		activity_.startActivity(intent);
	}
	
	private boolean isExistPasswod(Context context) {

        boolean isExist = false;

        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(
            		"sys_settei",
            		new String[] { "app_lock" },
                    "pk_sys_settei=3", null, null, null, null);

            // Reads the first row. app_lock equal to 1 means the app is locked, and any other
            // value, such as 0, means it is open.
            cursor.moveToNext();
            int count = cursor.getInt(0);
            if (count == 1) {
                isExist = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return isExist;
    }

	private boolean checkPassword(Context context, String inputUserName, String inputPassword) {

        boolean isExist = false;

        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(
            		"sys_settei",
            		new String[] { "password", "username" },
                    "pk_sys_settei=3", null, null, null, null);

            cursor.moveToNext();
            String password = cursor.getString(0);
            String username = cursor.getString(1);

            // With NEED_USERNAME false, a mismatched password returns false at once. The finally
            // block still closes both the cursor and the database.
            if(!password.equals(inputPassword)) {
            	if(!NEED_USERNAME){
            		return false;
            	}
            }

            // When enabled, a null or empty stored user name is not checked, and any non-empty one
            // must match the input exactly.
            if(NEED_USERNAME) {
	            if ((username != null) && !(username.equals(""))) {
	                if (!(username.equals(inputUserName))) {
	                    return false;
	                }
	            }
            }

            // Unlocking persists: app_lock becomes 0 in the settings row, so isExistPasswod
            // reports no password on later calls.
            ContentValues values = new ContentValues();
            values.put("app_lock", 0);

            db.update("sys_settei", values, "pk_sys_settei=3", null);
            
            // true is returned only after the unlock update has been issued.
            isExist = true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return isExist;
    }
}
