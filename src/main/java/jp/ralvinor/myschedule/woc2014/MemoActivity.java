/*
 * Shows one memo row from the trn_memo table in an editable field and lets the user save it,
 * delete it, mail it, or step to neighbouring memos. onCreate reads memoId, type, title and
 * noteName from the intent extras, builds the ordered key list with getMemos, fills the field from
 * the database or with a header for a new memo, and wires the buttons. saveMemo inserts, updates
 * or deletes the row depending on whether the text is blank and whether the row exists. memoId_
 * and type_ together mark the current position in memos_, and showPrePage and showNextPage move
 * that position, reload the screen and rebind the arrow and mail listeners.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

import jp.ralvinor.myschedule.woc2014.DetectableSoftKeyLayout.OnSoftKeyShownListener;

/**
 * メモ入力画面
 *
 */
public class MemoActivity extends Activity {
	/** マイクを使用するか否か（未使用） */
	private static final boolean IS_MIC = false;

	/** セッション */
	public static final int SESSION = 1;
	/** 演題 */
	public static final int ENDAI = 2;
	/** 個人作成 */
	public static final int KOJIN = 3;
	/** 出展者 */
	public static final int EXHIBITOR = 4;
	/** 人物 */
	public static final int PERSON = 5;

	/** メモID */
	private String memoId_ = "";

	/** メモ種別*/
	private String type_ = "";

	/** セッション名、出展者名 */
	private String title_ = "";

	/** メモのタイトル */
	private String noteName_ = "";

	/** メモ画面で保持しているメモ ID */
	private ArrayList<String> memos_ = new ArrayList<String>();
	/** 利用可能なリソースの最大値 */
	private static final int MAX_AVAILABLE = 1;
	/** カーソルの位置 */
	private int cursorPosition_ = -1;
	private final Semaphore available = new Semaphore(MAX_AVAILABLE, true);
	/**
	 * Editor holding the memo text; the save, close and mail handlers all read their text from it.
	 */
	private EditText feeld_;
	private Button mailBtn_;
	private ImageView preBtn_;
	private ImageView nextBtn_;
	private ImageView trushBtn_;
	/**
	 * Text as last loaded into the editor. The close handler compares against it to skip saving an
	 * unchanged memo, and showPrePage and showNextPage reset it.
	 */
	private String defaultText_;
	/**
	 * Root layout that reports soft keyboard visibility changes to listner.
	 */
	private DetectableSoftKeyLayout layout;

	/**
	 * Builds the screen in a fixed order: extras, then the key list, then the field contents, then
	 * the listeners, and last the arrow state, which depends on both memos_ and memoId_.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.memo_view);
		// ソフトキーボードの表示/非表示を監視するために通知を設定
		layout = (DetectableSoftKeyLayout) findViewById(R.id.detectable_layout);
		// listner is an instance field initializer, so it is already assigned when onCreate runs.
		layout.setListener(listner);

		// メモIDとセッションタイトルを取得
		Bundle extras = getIntent().getExtras();
		// type_ must end up a decimal string, because the type switch below parses it with
		// Integer.valueOf.
		if (extras != null) {
			memoId_ = extras.getString("memoId");
			type_ = extras.getString("type");
			title_ = extras.getString("title");
			//名前
			noteName_ = extras.getString("noteName");
			// A missing or empty note name falls back to the title; saveMemo stores it in the name
			// column only when inserting.
			if(noteName_ == null || "".equals(noteName_)){
				noteName_ = title_;
			}
		}
		
		// メモ一覧取得
		getMemos();

		// memos_ was filled just before this point, so the hasPrePage and hasNextPage checks at
		// the end of this method can find the current key.
		final TextView memoType = (TextView) findViewById(R.id.memoType);
		final LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
		final TextView saveDate = (TextView) findViewById(R.id.savedate);

		feeld_ = (EditText) findViewById(R.id.memo);
		Button closeBtn = (Button) findViewById(R.id.close);
		Button saveBtn = (Button) findViewById(R.id.save);
		Button listBtn = (Button) findViewById(R.id.memolist);
		mailBtn_ = (Button) findViewById(R.id.mail);
		trushBtn_ = (ImageView) findViewById(R.id.trush);
		preBtn_ = (ImageView) findViewById(R.id.pre);
		nextBtn_ = (ImageView) findViewById(R.id.next);

		// 情報取得時に引数で受け取ったメモID
		String memoId = memoId_;

		// サイズ調整
		saveDate.setTextSize(MyFontSize.fontSize_);
		feeld_.setTextSize(MyFontSize.fontSize_);

		// メモ種別設定
		switch (Integer.valueOf(type_)) {
		// Maps the type codes 1 to 5 to their label strings.
		case SESSION:
			memoType.setText(R.string.sessionMemo);
			break;
		case ENDAI:
			memoType.setText(R.string.endaiMemo);
			break;
		case KOJIN:
			memoType.setText(R.string.kojinMemo);
			break;
		case EXHIBITOR:
			memoType.setText(R.string.exhibitorMemo);
			break;
		case PERSON:
			memoType.setText(R.string.personMemo);
			break;
		default:
			memoType.setTag(R.string.memo);
			break;
		}
		memoType.setTextSize(14);

		// This database handle serves only the initial lookup and is closed after the branch
		// below.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		String sql;
		// Three cases. With no id, this is a new memo: the current time is shown, the keyboard is
		// forced open and the footer is hidden. With an id but no row, the same happens with the
		// title prefilled. With an existing row, its text is loaded, the keyboard stays hidden and
		// the footer is shown.
		if (memoId == null || memoId.equals("")) {
			// 新規追加の場合
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			final String nowStr = sdf.format(new Date());
			saveDate.setText(String.format(getString(R.string.latestUpdate),
					nowStr));

			// ソフトキーボード表示
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			footer.setVisibility(View.GONE);
		} else {
			// 編集の場合
			sql = "SELECT COUNT(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
			// A row is identified by the pair (pk_trn_memo, type), so both values are bound.
			Cursor cursor = mDB.rawQuery(sql, new String[] { memoId, type_ });
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();

			if (count == 0) {
				// セッションタイトルを本文に設定
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
				final String nowStr = sdf.format(new Date());

				saveDate.setText(String.format(
						getString(R.string.latestUpdate), nowStr));

				// 新規追加と同等
				if (title_ != null && !"".equals(title_)) {
					// For example, a title converted by Common.toPlainText to "Keynote" yields
					// "Keynote", a newline, the dash line and a trailing newline. The cursor is
					// then put at the end so typing continues below the separator.
					feeld_.setText(Common.toPlainText(title_)
							+ "\n------------------\n");
					feeld_.setSelection(feeld_.getText().length());
				}

				// ソフトキーボード表示
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				footer.setVisibility(View.GONE);
			} else {
				sql = "SELECT last_modified, memo FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
				Cursor cursor1 = mDB.rawQuery(sql, new String[] { memoId, type_ });
				cursor1.moveToFirst();

				// saveMemo writes last_modified as "yyyy/MM/dd HH:mm:ss", which is 19 characters.
				// Keeping the first 16 drops the seconds, so the shown value matches the new-memo
				// format.
				String saveDateStr = cursor1.getString(0).substring(0, 16);
				String memoStr = cursor1.getString(1);
				cursor1.close();

				saveDate.setText(String.format(
						getString(R.string.latestUpdate), saveDateStr));
				feeld_.setText(memoStr);

				// 再度編集の場合、ソフトキーボードは自動的には非表示
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				footer.setVisibility(View.VISIBLE);
			}
		}

		mDB.close();
		// Captured after the branch, so it includes any prefilled title header. Closing without
		// typing therefore leaves a header-only memo unsaved.
		defaultText_ = feeld_.getText().toString();
		// 保存ボタンクリック時の動作
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// メモ編集画面
				EditText feeld = (EditText) findViewById(R.id.memo);

				// memoId_ is passed rather than the local memoId, because an earlier save may have
				// assigned an id and the arrows may have moved to another memo.
				saveMemo(memoId_, type_, feeld.getText().toString(), noteName_);

				// ソフトキーボード非表示
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
						0);

				footer.setVisibility(View.VISIBLE);

				// Arrow state is recomputed after saving, because saveMemo may have assigned
				// memoId_ and added or removed the current key in memos_.
				if (hasPrePage()) {
					preBtn_.setEnabled(true);
					preBtn_.setImageResource(R.drawable.btn_prev);

					preBtn_.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								preBtn_.setImageResource(R.drawable.btn_prev_tap);
								break;
							default:
								preBtn_.setImageResource(R.drawable.btn_prev);
								break;
							}
							// Returning false lets the click listener still receive the tap; this
							// touch listener only swaps the pressed and normal images.
							return false;
						}
					});

					preBtn_.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							showPrePage();
						}
					});
				} else {
					preBtn_.setEnabled(false);
					preBtn_.setImageResource(R.drawable.btn_prev_gray);
				}

				if (hasNextPage()) {
					nextBtn_.setEnabled(true);
					nextBtn_.setImageResource(R.drawable.btn_next);

					nextBtn_.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								nextBtn_.setImageResource(R.drawable.btn_next_tap);
								break;
							default:
								nextBtn_.setImageResource(R.drawable.btn_next);
								break;
							}
							return false;
						}
					});

					nextBtn_.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							showNextPage();
						}
					});
				} else {
					nextBtn_.setEnabled(false);
					nextBtn_.setImageResource(R.drawable.btn_next_gray);
				}

			}
		});

		// 閉じる
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves only when the text differs from what was loaded. If the user cleared the
				// text, saveMemo deletes the row instead.
				if (!feeld_.getText().toString().equals(defaultText_)) {
					saveMemo(memoId_, type_, feeld_.getText().toString(), noteName_);
				}

				finish();
			}
		});

		feeld_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hides the footer while the user edits; listner shows it again once the soft
				// keyboard closes.
				LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
				footer.setVisibility(View.GONE);
			}
		});

		// メモ一覧表示
		listBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// メモ一覧画面
				Intent intent = new Intent(MemoActivity.this,
						MemoListActivity.class);
				// The list screen is started on top of this one, and this activity is not
				// finished.
				startActivity(intent);
			}
		});
		mailBtn_.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((Button) v).setBackgroundResource(R.drawable.mail_export_tap);
					break;
				default:
					((Button) v).setBackgroundResource(R.drawable.mail_export);
					break;
				}
				return false;
			}
		});
		mailBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String memo = feeld_.getText().toString();

				Intent intent = new Intent();
				// Uses ACTION_SENDTO with a bare mailto: URI. The subject is the first line from
				// makeTitle cut to 20 characters, so a 30-character first line keeps its first 20.
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				String title = makeTitle(memo);
				if (title.length() > 20) {
					intent.putExtra(Intent.EXTRA_SUBJECT, title.substring(0, 20));
				} else {
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
				}
				intent.putExtra(Intent.EXTRA_TEXT, memo);
				startActivityForResult(intent, 0);
			}
		});

		// Deletion goes through a confirmation dialog before deleteMemo runs.
		trushBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
		
		// Sets the initial arrow state. For a new memo memoId_ is empty, so both arrows are greyed
		// and disabled.
		if (hasPrePage()) {
			preBtn_.setEnabled(true);
			preBtn_.setImageResource(R.drawable.btn_prev);

			preBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						preBtn_.setImageResource(R.drawable.btn_prev_tap);
						break;
					default:
						preBtn_.setImageResource(R.drawable.btn_prev);
						break;
					}
					return false;
				}
			});

			preBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showPrePage();
				}
			});
		} else {
			preBtn_.setEnabled(false);
			preBtn_.setImageResource(R.drawable.btn_prev_gray);
		}

		if (hasNextPage()) {
			nextBtn_.setEnabled(true);
			nextBtn_.setImageResource(R.drawable.btn_next);

			nextBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						nextBtn_.setImageResource(R.drawable.btn_next_tap);
						break;
					default:
						nextBtn_.setImageResource(R.drawable.btn_next);
						break;
					}
					return false;
				}
			});

			nextBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showNextPage();
				}
			});
		} else {
			nextBtn_.setEnabled(false);
			nextBtn_.setImageResource(R.drawable.btn_next_gray);
		}
	}

	/**
	 * メモ一覧取得
	 */
	private void getMemos() {
		// Rebuilds the list from scratch on each call, so it always mirrors the table after an
		// insert or delete.
		memos_.clear();

		// メモ情報を取得
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		Cursor cursor = null;
		// Fixes the navigation order: first all type 1 memos, then types 2, 5, 4 and 3, each group
		// newest first. Each key is "id-type", so id "123" of type 2 becomes "123-2".
		String[] types = {String.valueOf(SESSION), String.valueOf(ENDAI), 
				String.valueOf(PERSON), String.valueOf(EXHIBITOR), String.valueOf(KOJIN)};
		for (String type : types) {
			try {
				cursor = mDB
						.rawQuery(
								"SELECT pk_trn_memo FROM trn_memo WHERE type = ? ORDER BY last_modified DESC",
								new String[] { type });

				while (cursor.moveToNext()) {
					memos_.add(cursor.getString(0) + "-" + type);
				}
			} finally {
				// cursor is reassigned on every pass, and the finally block closes each one before
				// the next query.
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		mDB.close();
	}

	/**
	 * 削除操作ダイアログ表示
	 */
	private void showDeleteDialog() {
		// 確認ダイアログを表示
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.confirmOperationTitle))
				.setMessage(getString(R.string.confirmOperationDetail))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// deleteMemo also finishes the activity, so the screen closes once
								// the user confirms.
								deleteMemo();
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.noOrCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * メモ削除
	 */
	private void deleteMemo() {
		// A memo that was never saved has no row, so nothing is deleted, but the screen still
		// closes below.
		if (memoId_ == null || memoId_.equals("")) {
			// 保存前、つまり新規なので何もしない
		} else {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
					getApplicationContext());
			SQLiteDatabase mDB = helper.getReadableDatabase();
			// The delete matches both the id and the type, because ids alone do not identify a
			// row.
			mDB.delete("trn_memo", "pk_trn_memo=? AND type = ?", new String[] { memoId_, type_ });
			mDB.close();
		}

		finish();
	}

	/**
	 * メモを保存する
	 * @param id メモのID
	 * @param memoType メモのタイプ
	 * @param text メモ内容
	 * @param name メモのタイトル
	 */
	private void saveMemo(String id, String memoType, String text, String name) {
		// メモの内容
		String memo = text;

		// Whitespace-only text counts as empty: the row is deleted rather than saved, memoId stays
		// 0 and memoId_ is left unchanged.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		long memoId = 0;
		if (!memo.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String nowStr = sdf.format(new Date());
			SimpleDateFormat idSdf = new SimpleDateFormat("yyyyMMddHHmmss");
			if (id == null || id.equals("")) {
				// メモが存在しない場合、登録
				String memoIdStr = idSdf.format(new Date());
				ContentValues values = new ContentValues();
				values.put("pk_trn_memo", memoIdStr);
				values.put("type", memoType);
				values.put("last_modified", nowStr);
				values.put("memo", memo);
				values.put("name", name);

				mDB.insert("trn_memo", "", values);
				memoId = Long.valueOf(memoIdStr);

				// メモ一覧更新
				getMemos();
			} else {
				String sql = "SELECT COUNT(*) FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
				Cursor cursor = mDB.rawQuery(sql, new String[] { id, memoType });
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				cursor.close();

				// This case arises when the screen was opened with an id that has no row yet. The
				// row is then inserted under that id, which must be numeric for Long.valueOf.
				if (count == 0) {
					// メモが存在しない場合、登録
					ContentValues values = new ContentValues();
					values.put("pk_trn_memo", id);
					values.put("type", memoType);
					values.put("last_modified", nowStr);
					values.put("memo", memo);
					values.put("name", name);

					mDB.insert("trn_memo", "", values);
					memoId = Long.valueOf(id);

					// メモ一覧更新
					getMemos();
				} else {
					// メモが存在する場合、更新
					ContentValues values = new ContentValues();
					// An update changes only last_modified and memo; name and type keep the values
					// they were inserted with.
					values.put("last_modified", nowStr);
					values.put("memo", memo);
					mDB.update("trn_memo", values, "pk_trn_memo = ? AND type = ?", new String[] {
							id, memoType });
					// memos_ is not rebuilt here, because the key is unchanged and the list keeps
					// its earlier order.
					memoId = Long.valueOf(id);
				}
			}
		} else {
			// 空の場合は削除
			mDB.delete("trn_memo", "pk_trn_memo = ? AND type = ?", new String[] {
					id, memoType });

			// メモ一覧更新
			getMemos();
		}

		mDB.close();

		// After a blank-text delete memoId_ keeps its id, so text typed again is saved under it.
		if (memoId != 0) {
			memoId_ = String.valueOf(memoId);
		}
	}

	/**
	 * 前のページが存在するか
	 * @return true 存在する
	 */
	private boolean hasPrePage() {
		// index > 0 means the key is present and is not first. Both -1 (absent) and 0 give false.
		if (memoId_ == null || memoId_.equals("")) {
			return false;
		} else {
			int index = memos_.indexOf(memoId_ + "-" + type_);
			if (index > 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 次のページが存在するか
	 * @return true 存在する
	 */
	private boolean hasNextPage() {
		// Without an id the memo is not in memos_, so there is nothing after it.
		if (memoId_ == null || memoId_.equals("")) {
			return false;
		} else {
			int index = memos_.indexOf(memoId_ + "-" + type_);
			// True while the key is in memos_ and at least one key follows it.
			if (index >= 0 && memos_.size() - 1 > index) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 前のメモを表示
	 */
	private void showPrePage() {
		// Called only from listeners attached when hasPrePage was true, so the index minus one is
		// at least 0. Ids and type codes contain no "-", so the split yields exactly the id and
		// the type.
		String key = memos_.get(memos_.indexOf(memoId_ + "-" + type_) - 1);
		memoId_ = key.split("-")[0];
		type_ = key.split("-")[1];

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		String sql = "SELECT memo, last_modified FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[] { memoId_, type_ });
		// The row is expected to exist, because memos_ was built from the same table.
		cursor.moveToFirst();

		String memo = cursor.getString(0);
		String lastDatetime = cursor.getString(1);
		cursor.close();

		TextView memoType = (TextView) findViewById(R.id.memoType);
		TextView saveDate = (TextView) findViewById(R.id.savedate);
		EditText feeld = (EditText) findViewById(R.id.memo);

		// メモ種別設定
		switch (Integer.valueOf(type_)) {
		case SESSION:
			memoType.setText(R.string.sessionMemo);
			break;
		case ENDAI:
			memoType.setText(R.string.endaiMemo);
			break;
		case KOJIN:
			memoType.setText(R.string.kojinMemo);
			break;
		case EXHIBITOR:
			memoType.setText(R.string.exhibitorMemo);
			break;
		case PERSON:
			memoType.setText(R.string.personMemo);
			break;
		default:
			memoType.setTag(R.string.memo);
			break;
		}
		memoType.setTextSize(14);
		saveDate.setText(String.format(getString(R.string.latestUpdate),
				lastDatetime.substring(0, 16)));
		feeld.setText(memo);

		// Reset so the close handler compares against the memo just shown. Moving between memos
		// does not save any edits made in the field.
		defaultText_ = memo;
		
		// The arrows are rebound for the new position; each setOnClickListener call replaces the
		// previous listener.
		if (hasPrePage()) {
			preBtn_.setEnabled(true);
			preBtn_.setImageResource(R.drawable.btn_prev);

			preBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						preBtn_.setImageResource(R.drawable.btn_prev_tap);
						break;
					default:
						preBtn_.setImageResource(R.drawable.btn_prev);
						break;
					}
					return false;
				}
			});

			preBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showPrePage();
				}
			});
		} else {
			preBtn_.setEnabled(false);
			preBtn_.setImageResource(R.drawable.btn_prev_gray);
		}

		if (hasNextPage()) {
			nextBtn_.setEnabled(true);
			nextBtn_.setImageResource(R.drawable.btn_next);

			nextBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						nextBtn_.setImageResource(R.drawable.btn_next_tap);
						break;
					default:
						nextBtn_.setImageResource(R.drawable.btn_next);
						break;
					}
					return false;
				}
			});

			nextBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showNextPage();
				}
			});
		} else {
			nextBtn_.setEnabled(false);
			nextBtn_.setImageResource(R.drawable.btn_next_gray);
		}

		mDB.close();

		// Rebinds the mail action with the same behaviour as in onCreate. It reads feeld_, which
		// is the same view as feeld.
		mailBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String memo = feeld_.getText().toString();

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				String title = makeTitle(memo);
				if (title.length() > 20) {
					intent.putExtra(Intent.EXTRA_SUBJECT, title.substring(0, 20));
				} else {
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
				}
				intent.putExtra(Intent.EXTRA_TEXT, memo);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * 次のメモを表示
	 */
	private void showNextPage() {
		// Mirror of showPrePage. It is reached only when hasNextPage was true, so index plus one
		// is within the list.
		String key = memos_.get(memos_.indexOf(memoId_ + "-" + type_) + 1);
		memoId_ = key.split("-")[0];
		type_ = key.split("-")[1];

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
				getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		String sql = "SELECT memo, last_modified FROM trn_memo WHERE pk_trn_memo = ? AND type = ?";
		Cursor cursor = mDB.rawQuery(sql, new String[] { memoId_, type_ });
		cursor.moveToFirst();

		String memo = cursor.getString(0);
		String nextDatetime = cursor.getString(1);
		cursor.close();

		TextView memoType = (TextView) findViewById(R.id.memoType);
		TextView saveDate = (TextView) findViewById(R.id.savedate);
		EditText feeld = (EditText) findViewById(R.id.memo);

		// メモ種別設定
		switch (Integer.valueOf(type_)) {
		case SESSION:
			memoType.setText(R.string.sessionMemo);
			break;
		case ENDAI:
			memoType.setText(R.string.endaiMemo);
			break;
		case KOJIN:
			memoType.setText(R.string.kojinMemo);
			break;
		case EXHIBITOR:
			memoType.setText(R.string.exhibitorMemo);
			break;
		case PERSON:
			memoType.setText(R.string.personMemo);
			break;
		default:
			memoType.setTag(R.string.memo);
			break;
		}
		memoType.setTextSize(14);
		saveDate.setText(String.format(getString(R.string.latestUpdate),
				nextDatetime.substring(0, 16)));
		// Loads the next memo's text; defaultText_ is set to the same text just below.
		feeld.setText(memo);

		defaultText_ = memo;
		
		if (hasPrePage()) {
			preBtn_.setEnabled(true);
			preBtn_.setImageResource(R.drawable.btn_prev);

			preBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						preBtn_.setImageResource(R.drawable.btn_prev_tap);
						break;
					default:
						preBtn_.setImageResource(R.drawable.btn_prev);
						break;
					}
					return false;
				}
			});

			preBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showPrePage();
				}
			});
		} else {
			preBtn_.setEnabled(false);
			preBtn_.setImageResource(R.drawable.btn_prev_gray);
		}

		if (hasNextPage()) {
			nextBtn_.setEnabled(true);
			nextBtn_.setImageResource(R.drawable.btn_next);

			nextBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						nextBtn_.setImageResource(R.drawable.btn_next_tap);
						break;
					default:
						nextBtn_.setImageResource(R.drawable.btn_next);
						break;
					}
					return false;
				}
			});

			nextBtn_.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showNextPage();
				}
			});
		} else {
			nextBtn_.setEnabled(false);
			nextBtn_.setImageResource(R.drawable.btn_next_gray);
		}

		mDB.close();

		mailBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String memo = feeld_.getText().toString();

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:"));
				String title = makeTitle(memo);
				if (title.length() > 20) {
					intent.putExtra(Intent.EXTRA_SUBJECT, title.substring(0, 20));
				} else {
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
				}
				intent.putExtra(Intent.EXTRA_TEXT, memo);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * メモのタイトルを生成
	 * 
	 * @param content
	 *            メモの本文
	 */
	private String makeTitle(String content) {
		// Trimming first means the text cannot start with a newline, so indexOf returns either a
		// positive position or -1. "Agenda\nitems" yields "Agenda", text without a newline is
		// returned whole, and blank text yields "".
		String s = content.trim();

		// メモ文の先頭行をタイトルにする
		int breakpoint = s.indexOf("\n");
		return breakpoint > 0 ? s.substring(0, breakpoint) : s;
	}

	/**
	 * ソフトキーボードの表示を通知する
	 */
	OnSoftKeyShownListener listner = new OnSoftKeyShownListener() {
		/**
		 * @param isShown
		 * true : 表示状態 false : 非表示状態
		 */
		public void onSoftKeyShown(boolean isShown) {
			// When the keyboard is shown, the footer is hidden. When it is hidden, the footer is
			// shown again, and for a memo without an id both arrows are greyed and disabled. When
			// an id exists, the arrows are left as they are.
			LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
			if (isShown) {
				// ソフトキーボードが表示されている
				footer.setVisibility(View.GONE);
			} else {
				if (memoId_ != null && !memoId_.equals("")) {
					
				} else {
					preBtn_.setEnabled(false);
					preBtn_.setImageResource(R.drawable.btn_prev_gray);
					nextBtn_.setEnabled(false);
					nextBtn_.setImageResource(R.drawable.btn_next_gray);
				}
				
				footer.setVisibility(View.VISIBLE);
			}
		}
	};
}
