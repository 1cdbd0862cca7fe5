/*
 * Shows the user's bookmarks from the local SQLite database as up to six collapsible groups:
 * sessions, persons, shozokus, bunyas, tenjis and shisetus. onResume calls searchBookmark, which
 * may start bookmarkThread to load all six lists off the UI thread. bookmarkHandler then rebuilds
 * the screen on the UI thread, with one group per non-empty list in that fixed order. Opening a
 * group starts that group's thread, whose handler inflates every row through BookmarkAdapter, and
 * the shared ProgressDialogs cover loads of more than 100 items. Font size steps are saved in
 * sys_settei and applied to the built rows in small batches by fontThread.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

/**
 * Row state lives in views, not in a list adapter: each group is a child of bookmarkContent
 * holding a header (child 0) and a row list (child 1), and the code finds groups by child index.
 */
public class BookmarkHolderActivity extends Activity {

	/**
	 * Child index in bookmarkContent of the session group, copied from its header tag in
	 * displaySessionContent; the other five *Idx_ fields do the same for their groups. The
	 * getCurrent* helpers read these indexes, so they are valid only after the matching edit
	 * method has run.
	 */
	private int sessionIdx_;
	private int personIdx_;
	private int shozokuIdx_;
	private int bunyaIdx_;
	private int tenjiIdx_;
	private int shisetuIdx_;
	/**
	 * Filled by the get* loaders on bookmarkThread and read on the UI thread. Sessions and
	 * shisetus also hold separator entries. All six stay null until the first load, which
	 * searchBookmark checks for.
	 */
	private List<ListItem> sessions_;
	private List<ListItem> persons_;
	private List<ListItem> shozokus_;
	private List<ListItem> bunyas_;
	private List<ListItem> tenjis_;
	private List<ListItem> shisetus_;
	/**
	 * Group identifiers: passed to BookmarkAdapter as its type, stored in whichBookmark_, and,
	 * minus one, used as indexes into the counts array in searchBookmark.
	 */
	private final static int IS_SESSION = 1;
	private final static int IS_PERSON = 2;
	private final static int IS_SHOZOKU = 3;
	private final static int IS_BUNYA = 4;
	private final static int IS_TENJI = 5;
	private final static int IS_SHISETU = 6;
	/**
	 * Number of real session rows in sessions_, not counting date separators; shown in the session
	 * header title. shisetuCount_ likewise leaves out category separators.
	 */
	private int sessoinCount_ = 0;
	private int shisetuCount_ = 0;

	/**
	 * Parallel arrays from resources: categoryNames_[i] is the label for the category_l value
	 * categoryIds_[i], and getCategoryName relies on the two having equal length.
	 */
	private int[] categoryIds_;
	private String[] categoryNames_;

	/**
	 * True while a group is collapsed. All start true, so a fresh screen shows every group closed.
	 * A header click flips the flag, and searchBookmark sets it back to true when the group's
	 * count has dropped to zero.
	 */
	private boolean isCloseSession_ = true;
	private boolean isClosePerson_ = true;
	private boolean isCloseShozoku_ = true;
	private boolean isCloseBunya_ = true;
	private boolean isCloseTenji_ = true;
	private boolean isCloseShisetu_ = true;

	/**
	 * IS_* value of the last non-empty group in display order, set by bookmarkHandler.
	 * closeUpdateDialog dismisses updateDialog_ only when it is called for this group, so the
	 * dialog stays up until the final group has been handled. Left at 0 while every list is empty.
	 */
	private int whichBookmark_ = 0;

	/**
	 * Static, so these dialogs are shared across every instance of this activity. progressDialog_
	 * covers opening one group of more than 100 entries, and updateDialog_ covers a reload whose
	 * open groups total more than 100 rows.
	 */
	private static ProgressDialog progressDialog_;
	private static ProgressDialog updateDialog_;

	private SQLiteDatabase mDB_ = null;

	/**
	 * Font decrease and increase buttons; setFontSize enables them or greys them out at the 12 and
	 * 16 limits.
	 */
	private ImageView smallBtn_;
	private ImageView largeBtn_;

	/**
	 * Resume point of fontThread: contentPosition_ is the group index in bookmarkContent and
	 * bookmarkPosition_ is the row index inside that group's list. Both return to 0 when a pass
	 * completes.
	 */
	private int contentPosition_ = 0;
	private int bookmarkPosition_ = 0;
	/**
	 * Font sizes waiting to be applied, oldest first. The head is the size the running pass uses.
	 * A pass is started only when an offer makes the queue length 1, so further taps queue behind
	 * a running pass instead of starting a second one.
	 */
	private Queue<Integer> fonts_ = new LinkedList<Integer>();
	/**
	 * Used both as the delay in milliseconds between fontThread batches and as the batch limit: a
	 * batch stops once count exceeds 10, which is after 11 rows.
	 */
	private static final int MODIFY_FONT_INTERVAL = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmark_holder_view);

		// Loaded here because getCategoryName, which runs on bookmarkThread, reads them when
		// labelling shisetu separators.
		categoryIds_ = getResources().getIntArray(R.array.categoryIds);
		categoryNames_ = getResources().getStringArray(R.array.categoryNames);

		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		// This writable handle stays open for the activity's life and is used by the unbookmark
		// dialogs; onDestroy closes it.
		mDB_ = helper.getWritableDatabase();
		
		// Looked up once here; setFontSize, first called from onResume, needs both already set.
		smallBtn_ = (ImageView) findViewById(R.id.small);
		largeBtn_ = (ImageView) findViewById(R.id.large);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts a reload only when searchBookmark's conditions hold. The loading runs on a
		// background thread, so this call returns at once.
		searchBookmark();
		// Reset so the font pass queued by setFontSize(0) starts at the first group and first row.
		contentPosition_ = 0;
		bookmarkPosition_ = 0;
		// Point 0 reads the stored size, writes it back unchanged, sets the button states and
		// queues a pass that applies the size to any rows already on screen.
		setFontSize(0);
	}

	/**
	 * Adds point to font_size in the sys_settei row with pk_sys_settei = 3 and saves the sum; for
	 * example 14 with point -2 gives 12. A result above 12 enables the decrease button and one
	 * below 16 enables the increase button, so 12 greys out decrease and 16 greys out increase.
	 * From an even start the size moves only among 12, 14 and 16. Uses its own database handle,
	 * opened and closed here.
	 */
	private void setFontSize(int point) {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();

		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
		Cursor cursor = mDB.rawQuery(sql, new String[] {});
		// Selecting by primary key 3 gives at most one row, and only its font_size column is read.
		cursor.moveToFirst();
		Integer fontSize = cursor.getInt(0);
		cursor.close();

		Integer newFontSize = fontSize + point;

		ContentValues values = new ContentValues();
		values.put("font_size", newFontSize);
		mDB.update("sys_settei", values, "pk_sys_settei=3", null);

		if (newFontSize > 12) {
			smallBtn_.setEnabled(true);
			smallBtn_.setImageResource(R.drawable.btn_fontmin);
			// Swaps images only, for pressed feedback, and returns false so the click listener
			// below still receives the tap.
			smallBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
						break ;
					case MotionEvent.ACTION_UP:
					default:
						smallBtn_.setImageResource(R.drawable.btn_fontmin);
					}
					return false ;
				}
			}) ;
			smallBtn_.setOnClickListener( new OnClickListener() {
				public void onClick(View v) {
					// Reads the static size set at the end of the previous setFontSize call, which
					// equals the stored value at this point, and steps it by 2.
					if (MyFontSize.fontSize_ > 12) {
						smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
						setFontSize(-2);
					} else {
						smallBtn_.setImageResource(R.drawable.btn_fontmin_gray);
					}
				}
			});
		} else {
			smallBtn_.setEnabled(false);
			smallBtn_.setImageResource(R.drawable.btn_fontmin_gray);
		}

		if (newFontSize < 16) {
			largeBtn_.setEnabled(true);
			largeBtn_.setImageResource(R.drawable.btn_fontmax);
			largeBtn_.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()){
					case MotionEvent.ACTION_DOWN:
						largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);					
						break ;
					case MotionEvent.ACTION_UP:
					default:
						largeBtn_.setImageResource(R.drawable.btn_fontmax);
					}
					return false ;
				}
			}) ;
			largeBtn_.setOnClickListener( new OnClickListener() {
				public void onClick(View v) {	
					if (MyFontSize.fontSize_ < 16) {
						largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);					
						setFontSize(2);
					} else {
						largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
					}
				}
			});
		} else {
			largeBtn_.setEnabled(false);
			largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
		}

		mDB.close();
		MyFontSize.fontSize_ = newFontSize;

		fonts_.offer(MyFontSize.fontSize_);

		// A queue length of 1 means no pass is running, because fontThread polls the queue only
		// after finishing a pass. Otherwise the running pass starts the next one when it finishes.
		if (fonts_.size() == 1) {
			modifyFont();
		}
	}

	/**
	 * Back is consumed; other keys (volume, menu) go to the default handling. Inside a TabActivity,
	 * back hides the tab bar and switches to tab 0 instead of finishing this activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (getParent() != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				TabHost tabHost = ((TabActivity)getParent()).getTabHost();
				tabHost.getTabWidget().setVisibility(View.GONE);
				tabHost.setCurrentTab(0);
			}
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Closes the handle opened in onCreate; nothing else in this class closes mDB_.
		mDB_.close();
		super.onDestroy();
	}

	/**
	 * Posts fontThread to run 10 ms later on a Handler bound to the calling thread's looper. Every
	 * caller here is on the UI thread, which is where fontThread must run to touch views.
	 */
	private void modifyFont() {
		new Handler().postDelayed(fontThread, MODIFY_FONT_INTERVAL);
	}

	/**
	 * Applies fonts_.peek() to each group header title and to every row's texts, resuming from
	 * contentPosition_ and bookmarkPosition_. After each row the resume point moves to the next
	 * row or, after a group's last row, to row 0 of the next group. Once more than 10 rows are
	 * done it reposts itself and returns, so a long list is restyled across several UI messages.
	 * Finishing all groups resets the resume point, drops the applied size and starts again if
	 * another size is queued.
	 */
	private Runnable fontThread = new Runnable() {
		public void run() {
			int count = 0;
			LinearLayout contentLayout = ((LinearLayout) findViewById(R.id.bookmarkContent));
			int contentCount = contentLayout.getChildCount();

			for (int i = contentPosition_; i < contentCount; i++) {
				contentPosition_ = i;
				LinearLayout bookmarkGroup = 
					(LinearLayout) ((LinearLayout) findViewById(R.id.bookmarkContent)).getChildAt(i);

				// Child 1 of the header is the title TextView; child 0 is the arrow image.
				TextView bookmarkTitle = 
					(TextView) ((LinearLayout) bookmarkGroup.getChildAt(0)).getChildAt(1);
				bookmarkTitle.setTextSize(fonts_.peek());
				// Child 1 of a group is its row list. It is empty while the group is closed, so
				// the inner loop does nothing and only the header is resized.
				LinearLayout bookmarkList = 
					(LinearLayout) bookmarkGroup.getChildAt(1);

				for (int j = bookmarkPosition_; j < bookmarkList.getChildCount(); j++) {
					bookmarkPosition_ = j;
					LinearLayout data = (LinearLayout) bookmarkList.getChildAt(j);
					// Separator rows from bookmark_holder_sep have a TextView as child 0. The
					// exact class name is compared, so a subclass of TextView would take the other
					// branch. Item rows hold a TableLayout, and the first child of its first row
					// carries the texts.
					if (TextView.class.getName().equals(data.getChildAt(0).getClass().getName())) {
						((TextView) data.getChildAt(0)).setTextSize(fonts_.peek());
					} else {
						// Child 1 of rowData is a layout whose child 1 is the content text;
						// children 2 and 3 of rowData are the title and kaijo texts.
						LinearLayout rowData = 
							(LinearLayout) ((TableRow) ((TableLayout) data.getChildAt(0)).getChildAt(0))
							.getChildAt(0);
						TextView content = (TextView) ((LinearLayout) rowData.getChildAt(1)).getChildAt(1);
						content.setTextSize(fonts_.peek());
						TextView title = (TextView) rowData.getChildAt(2);
						title.setTextSize(fonts_.peek());
						TextView kaijo = (TextView) rowData.getChildAt(3);
						kaijo.setTextSize(fonts_.peek());
					}
					// Example with 3 rows in a group: after row index 2 the position becomes row 0
					// of the next group, so a pass cut off at that point resumes with the next
					// group instead of repeating this one.
					if (bookmarkPosition_ == bookmarkList.getChildCount() - 1) {
						bookmarkPosition_ = 0;
						contentPosition_ = contentPosition_ + 1;
					} else {
						bookmarkPosition_++;
					}
					count++;
					// count reaches 11 before this is true, so each batch styles 11 rows. The
					// resume point was already advanced above, so no row is styled twice.
					if (count > MODIFY_FONT_INTERVAL) {
						// 残りは次の実行で続ける
						modifyFont();
						return;
					}
				}
			}
			// Reached only after every group has been walked; it is also reached at once when
			// bookmarkContent has no children.
			contentPosition_ = 0;
			bookmarkPosition_ = 0;
			// Removes the size just applied; a size queued during this pass is applied by a fresh
			// pass from the top.
			fonts_.poll();
			if (fonts_.size() > 0) {
				modifyFont();
			}
		}
	};

	/**
	 * Runs on a plain background thread. The six loaders each open, read and close their own
	 * database handle and replace their list field, in the order the groups appear on screen. It
	 * then pauses one second if progressDialog_ is showing and hands off to bookmarkHandler, which
	 * alone touches views.
	 */
	private Runnable bookmarkThread = new Runnable() {
		public void run() {
			getSessions();
			getPersons();
			getShozokus();
			getBunyas();
			getTenjis();
			getShisetus();
			waitForProgressDialog();
			bookmarkHandler.sendMessage(new Message());
		}
	};

	/**
	 * Created on the UI thread while the activity is being constructed, so its messages are
	 * handled there. It rebuilds bookmarkContent from the six lists: the all-empty case swaps to
	 * the noData text; otherwise it chooses whichBookmark_, adds one group per non-empty list and
	 * empties the row lists of closed groups.
	 */
	private Handler bookmarkHandler = new Handler() {
		public void handleMessage(Message msg) {
			LinearLayout bookmarkContent = (LinearLayout) findViewById(R.id.bookmarkContent);
			// All groups are removed first, so every reload starts from an empty bookmarkContent
			// and re-adds groups with fresh indexes.
			bookmarkContent.removeAllViews();

			int size = sessions_.size() + persons_.size() + shozokus_.size()
				+ bunyas_.size() + tenjis_.size() + shisetus_.size();

			// With no bookmarks at all, the scroll view is hidden and noData shown, and
			// whichBookmark_ keeps its previous value.
			if (size == 0) {
				((ScrollView) findViewById(R.id.bookmarkScroll)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.noData)).setVisibility(View.VISIBLE);
				return;
			} else {
				((ScrollView) findViewById(R.id.bookmarkScroll)).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.noData)).setVisibility(View.GONE);
			}
			// Each later non-empty list overrides the earlier value, so the result is the last
			// non-empty group; with only sessions and tenjis loaded it ends as IS_TENJI (5).
			whichBookmark_ = (sessions_.size() > 0 ? IS_SESSION : 0);
			whichBookmark_ = (persons_.size() > 0 ? IS_PERSON : whichBookmark_);
			whichBookmark_ = (shozokus_.size() > 0 ? IS_SHOZOKU : whichBookmark_);
			whichBookmark_ = (bunyas_.size() > 0 ? IS_BUNYA : whichBookmark_);
			whichBookmark_ = (tenjis_.size() > 0 ? IS_TENJI : whichBookmark_);
			whichBookmark_ = (shisetus_.size() > 0 ? IS_SHISETU : whichBookmark_);

			// Order matters: each group's header tag is the number of non-empty lists before it,
			// which equals its child index only when groups are added in this sequence. Each edit
			// call also opens its group at once when the group's closed flag is false.
			editSessions();
			editPersons();
			editShozokus();
			editBunyas();
			editTenjis();
			editShisetus();
			// Closed groups get their row list emptied; an open group's rows are built separately
			// by its own thread and handler.
			if (sessions_.size() > 0 && isCloseSession_) {
				removeCurrentSessionList();
			}
			if (persons_.size() > 0 && isClosePerson_) {
				removeCurrentPersonList();
			}
			if (shozokus_.size() > 0 && isCloseShozoku_) {
				removeCurrentShozokuList();
			}
			if (bunyas_.size() > 0 && isCloseBunya_) {
				removeCurrentBunyaList();
			}
			if (tenjis_.size() > 0 && isCloseTenji_) {
				removeCurrentTenjiList();
			}
			if (shisetus_.size() > 0 && isCloseShisetu_) {
				removeCurrentShisetuList();
			}
		}
	};

	/**
	 * Each Runnable and Handler pair below works the same way. The Runnable runs on a new thread
	 * and pauses a second if progressDialog_ is showing, which lets the spinner draw before the UI
	 * thread gets busy. Its Handler then builds the rows on the UI thread.
	 */
	private Runnable sessionsThread = new Runnable() {
		public void run() {
			waitForProgressDialog();
			sessionsThreadHandler.sendMessage(new Message());
		}
	};

	/**
	 * Builds every session row, dismisses the progress spinner only when more than 100 entries
	 * were loaded, then closes updateDialog_ if sessions are the last group.
	 */
	private Handler sessionsThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			editSessionContent();
			if (sessions_.size() > 100 && progressDialog_ != null) {
				progressDialog_.dismiss();
			}
			closeUpdateDialog(IS_SESSION);
		}
	};

	private Runnable personsThread = new Runnable() {
		public void run() {
			waitForProgressDialog();
			personsThreadHandler.sendMessage(new Message());
		}
	};

	/**
	 * Same steps for persons_, which has no separators, so the 100 threshold counts names only.
	 */
	private Handler personsThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			editPersonContent();
			if (persons_.size() > 100 && progressDialog_ != null) {
				progressDialog_.dismiss();
			}
			closeUpdateDialog(IS_PERSON);
		}
	};

	private Runnable shozokusThread = new Runnable() {
		public void run() {
			waitForProgressDialog();
			shozokusThreadHandler.sendMessage(new Message());
		}
	};

	/**
	 * Same steps for shozokus_.
	 */
	private Handler shozokusThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			editShozokuContent();
			if (shozokus_.size() > 100 && progressDialog_ != null) {
				progressDialog_.dismiss();
			}
			closeUpdateDialog(IS_SHOZOKU);
		}
	};

	private Runnable bunyasThread = new Runnable() {
		public void run() {
			waitForProgressDialog();
			bunyasThreadHandler.sendMessage(new Message());
		}
	};

	/**
	 * Same steps for bunyas_.
	 */
	private Handler bunyasThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			editBunyaContent();
			if (bunyas_.size() > 100 && progressDialog_ != null) {
				progressDialog_.dismiss();
			}
			closeUpdateDialog(IS_BUNYA);
		}
	};

	private Runnable tenjisThread = new Runnable() {
		public void run() {
			waitForProgressDialog();
			tenjisThreadHandler.sendMessage(new Message());
		}
	};

	/**
	 * Same steps for tenjis_.
	 */
	private Handler tenjisThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			editTenjiContent();
			if (tenjis_.size() > 100 && progressDialog_ != null) {
				progressDialog_.dismiss();
			}
			closeUpdateDialog(IS_TENJI);
		}
	};
	
	private Runnable shisetusThread = new Runnable() {
		public void run() {
			waitForProgressDialog();
			shisetusThreadHandler.sendMessage(new Message());
		}
	};

	/**
	 * Same steps for shisetus_; its size includes category separators, so the 100 threshold counts
	 * them too.
	 */
	private Handler shisetusThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			editShisetuContent();
			if (shisetus_.size() > 100 && progressDialog_ != null) {
				progressDialog_.dismiss();
			}
			closeUpdateDialog(IS_SHISETU);
		}
	};

	/**
	 * Decides whether to reload. alreadySize sums only the lists that are loaded and open, so a
	 * reload happens when no open group has rows or when the isUpdate flag in the isRefresh
	 * preferences is set. Counts are then taken for open groups only, because each count method
	 * returns 0 for a closed group, and a group stays open only if its count is non-zero. If the
	 * open groups hold more than 100 rows in total, updateDialog_ is shown before loading.
	 */
	private void searchBookmark() {
		Object[] items = {
				sessions_, persons_, shozokus_, bunyas_, tenjis_, shisetus_
		};
		boolean[] isClose = {
				isCloseSession_, isClosePerson_, isCloseShozoku_,
				isCloseBunya_, isCloseTenji_, isCloseShisetu_

		};

		// Lists are null before the first load, so a new activity has alreadySize 0 and always
		// loads.
		int alreadySize = 0;
		for (int j = 0; j < items.length; j++) {
			// すでに表示済の場合
			if (items[j] != null
					&& !isClose[j]) {
				alreadySize += ((List<ListItem>) items[j]).size();
			}
		}

		SharedPreferences pref = getSharedPreferences("isRefresh",
				Activity.MODE_PRIVATE);

		if (alreadySize <= 0
				|| pref.getBoolean("isUpdate", false)) {
			// Removed with commit before the load starts, so one update request triggers one
			// reload.
			pref.edit().remove("isUpdate").commit();

			int[] counts = {
					getSessionCount(), getPersonCount(),
					getShozokuCount(), getBunyaCount(),
					getTenjiCount(), getShisetuCount()
			};
			// Example: sessions open with 5 rows and persons open with 0 rows gives
			// isCloseSession_ false and isClosePerson_ true. A group that was closed had its count
			// forced to 0, so it stays closed.
			isCloseSession_ = (counts[IS_SESSION - 1] == 0);
			isClosePerson_ = (counts[IS_PERSON - 1] == 0);
			isCloseShozoku_ = (counts[IS_SHOZOKU - 1] == 0);
			isCloseBunya_ = (counts[IS_BUNYA - 1] == 0);
			isCloseTenji_ = (counts[IS_TENJI - 1] == 0);
			isCloseShisetu_ = (counts[IS_SHISETU - 1] == 0);

			int size = 0;
			for (int count : counts) {
				size += count;
			}
			// Only open groups contribute here, so a closed group with many rows never brings up
			// this dialog; its own spinner appears when it is opened.
			if (size > 100) {
				showUpdateDialog();
			}

			// Started on every reload, including when all counts are 0, because the loaders read
			// all six lists whatever the closed flags are.
			new Thread(bookmarkThread).start();
		}
	}

	/**
	 * Non-cancelable spinner kept in the static field; closeUpdateDialog dismisses it when the
	 * last non-empty group has been handled.
	 */
	private void showUpdateDialog() {
		updateDialog_ = new ProgressDialog(this);

		updateDialog_.setTitle(getString(R.string.preparing));
		updateDialog_.setMessage(getString(R.string.pleaseWait));
		updateDialog_.setCancelable(false);
		updateDialog_.setIndeterminate(false);
		updateDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		updateDialog_.show();
	}

	/**
	 * Called once per group when its display is done: directly for a closed group, or from its
	 * handler for an open one. Only the call for whichBookmark_ dismisses; with whichBookmark_ 5
	 * the calls for groups 1 to 4 do nothing.
	 */
	private void closeUpdateDialog(int whichBookmark) {
		if (whichBookmark_ == whichBookmark) {
			if (updateDialog_ != null) {
				updateDialog_.dismiss();
			}
		}
	}

	/**
	 * Skipped while updateDialog_ is showing, so two spinners are not shown together; in that case
	 * progressDialog_ keeps its previous value.
	 */
	private void showProgressDialog() {
		if (updateDialog_ == null 
				|| !updateDialog_.isShowing()) {
			progressDialog_ = new ProgressDialog(this);

			progressDialog_.setTitle(getString(R.string.preparing));
			progressDialog_.setMessage(getString(R.string.pleaseWait));
			progressDialog_.setCancelable(false);
			progressDialog_.setIndeterminate(false);
			progressDialog_
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			progressDialog_.show();
		}
	}

	/**
	 * Called off the UI thread: if progressDialog_ is showing it sleeps one second, otherwise it
	 * returns at once. An interrupt only prints its stack trace.
	 */
	private void waitForProgressDialog() {
		if (progressDialog_ != null &&
				progressDialog_.isShowing()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs a single-value query and returns column 0 of its first row, which always exists for
	 * these COUNT(*) queries. The cursor and the database handle are closed in finally, including
	 * when the query throws.
	 */
	private int getCount(String sql) {
		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = null;
		Cursor cursor = null;
		try {
			mDB = helper.getReadableDatabase();
			cursor = mDB.rawQuery(sql, null);
			cursor.moveToNext();
			return cursor.getInt(0);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
	}

	// セッション
	private int getSessionCount() {
		// A closed group counts as 0 without querying; searchBookmark relies on this to leave
		// closed groups closed.
		if (isCloseSession_) {
			return 0;
		}

		// Same tables and conditions as getSessions, so after a load this count equals
		// sessoinCount_. DISTINCT makes each session with at least one bookmarked trn_endai row
		// appear once.
		String sql = 
			"SELECT COUNT(*) "
					+ "FROM vw_session AS vw, "
					+ "mst_nittei AS mn, "
					+ "mst_kaijo AS mk, "
					+ "(SELECT DISTINCT trn_endai.fk_trn_session AS fk_trn_session "
					+ "FROM trn_bookmark "
					+ "INNER JOIN trn_endai "
					+ "ON trn_bookmark.fk_trn_endai = trn_endai.pk_trn_endai "
					+ "ORDER BY trn_endai.fk_trn_session) AS bookmark "
					+ "WHERE vw.pk_trn_session = bookmark.fk_trn_session "
					+ "AND vw.fk_mst_nittei = mn.pk_mst_nittei "
					+ "AND vw.fk_mst_kaijo = mk.pk_mst_kaijo";
		return getCount(sql);
	}

	// 講演者
	private int getPersonCount() {
		if (isClosePerson_) {
			return 0;
		}

		// Counts raw rows; getPersons drops rows whose display name repeats, so persons_ can end
		// up shorter than this count.
		String sql = 
			"SELECT COUNT(*) from trn_bookmark_sikai_chosha";
		return getCount(sql);
	}

	// 所属
	private int getShozokuCount() {
		if (isCloseShozoku_) {
			return 0;
		}

		// Counts every bookmarked name, while getShozokus keeps only names still present in
		// trn_sikai_shozoku or trn_chosha_shozoku, so the list can be shorter.
		String sql = 
			"SELECT COUNT(*) from trn_bookmark_shozoku";
		return getCount(sql);
	}

	// 分野
	private int getBunyaCount() {
		if (isCloseBunya_) {
			return 0;
		}

		// type 3 in trn_bookmark_other marks bunya bookmarks here; getTenjiCount uses 1 and
		// getShisetuCount uses 2, matching the loaders and the updateBookmark calls in the
		// adapter.
		String sql = 
			"SELECT COUNT(*) "
			+ "FROM mst_bunya INNER JOIN trn_bookmark_other "
			+ "ON trn_bookmark_other.type = 3 "
			+ "AND mst_bunya.pk_mst_bunya = trn_bookmark_other.id";
		return getCount(sql);
	}

	// 展示
	private int getTenjiCount() {
		if (isCloseTenji_) {
			return 0;
		}

		String sql = 
			"SELECT COUNT(*) "
					+ "FROM trn_exhibitor INNER JOIN trn_bookmark_other "
					+ "ON trn_bookmark_other.type = 1 "
					+ "AND trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id";
		return getCount(sql);
	}

	// 施設
	private int getShisetuCount() {
		if (isCloseShisetu_) {
			return 0;
		}

		String sql = 
			"SELECT COUNT(*) "
					+ "FROM trn_sisetu INNER JOIN trn_bookmark_other "
					+ "ON trn_bookmark_other.type = 2 "
					+ "AND trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id";
		return getCount(sql);
	}

	// セッション
	private void getSessions() {
		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = null;
		Cursor cursor = null;

		String sql = 
			"SELECT vw.pk_trn_session, vw.session_name, "
					+ "mn.kaisaibi, vw.start_time, vw.end_time, "
					+ "mk.kaijo_name, mn.kaisaibi_naibu, vw.kyosaisha_name, "
					+ "vw.fk_mst_keisiki "
					+ "FROM vw_session AS vw, "
					+ "mst_nittei AS mn, "
					+ "mst_kaijo AS mk, "
					+ "(SELECT DISTINCT trn_endai.fk_trn_session AS fk_trn_session "
					+ "FROM trn_bookmark "
					+ "INNER JOIN trn_endai "
					+ "ON trn_bookmark.fk_trn_endai = trn_endai.pk_trn_endai "
					+ "ORDER BY trn_endai.fk_trn_session) AS bookmark "
					+ "WHERE vw.pk_trn_session = bookmark.fk_trn_session "
					+ "AND vw.fk_mst_nittei = mn.pk_mst_nittei "
					+ "AND vw.fk_mst_kaijo = mk.pk_mst_kaijo "
					+ "ORDER BY vw.fk_mst_nittei, vw.start_time, vw.fk_mst_kaijo";
		sessions_ = new ArrayList<ListItem>();
		sessoinCount_ = 0;
		try {
			mDB = helper.getReadableDatabase();
			cursor = mDB.rawQuery(sql, null);

			// Starts empty so that the first row adds a separator.
			String date = "";
			while (cursor.moveToNext()) {
				if (!date.equals(cursor.getString(2))) {
					sessions_.add(
								new ListItem(false, cursor.getString(2), null, null, null,
									false, false, false));
					date = cursor.getString(2);
				}
				
				// The kyosaisha name in column 7, when non-null and non-empty, is merged into the
				// displayed name by Common.toSessionNameWithKyosai.
				String sessionName = cursor.getString(1);
				if (cursor.getString(7) != null
						&& !"".equals(cursor.getString(7))) {
					sessionName = Common.toSessionNameWithKyosai(
										getResources(), sessionName,
										cursor.getString(7));
				}
				// Column 8 is fk_mst_keisiki; when DataRetrieveUtil.isEPosterOrEVideo returns
				// true, the adapter hides this row's bookmark icon.
				boolean isDisableBookmark = DataRetrieveUtil.isEPosterOrEVideo(cursor.getInt(8));
				
				// Only a zero at the very start is removed: "09:30" and "10:15" give "9:30 -
				// 10:15".
				String time = 
					cursor.getString(3).replaceAll("^0", "")
					+ " - "
					+ cursor.getString(4).replaceAll("^0", "");
				// isPartBookmark is the negation of Bookmark.isSessionBookmarked and selects the
				// bm_bookmark_part_on image; isNowOn comes from Common.isNowOn on kaisaibi_naibu
				// and the two raw times and shows the nowOn image.
				sessions_.add(
						new ListItem(true, sessionName, cursor.getString(0), time,
								cursor.getString(5), 
								!Bookmark.isSessionBookmarked(cursor.getInt(0), mDB), 
								isDisableBookmark, 
								Common.isNowOn(
										cursor.getString(6),
										cursor.getString(3),
										cursor.getString(4))));
				sessoinCount_++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
	}

	// 講演者
	private void getPersons() {
		// Groups names by Common.convertKana of their reading, then by the reading inside each
		// group, and emits them in sorted key order. There are no separator rows, so the size
		// equals the item count.
		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = null;
		Cursor cursor = null;

		String sql = 
			"SELECT name FROM trn_bookmark_sikai_chosha "
					+ "ORDER BY name";
		persons_ = new ArrayList<ListItem>();
		Map<String, HashMap<String, List<ListItem>>> listItemsMap = 
				new HashMap<String, HashMap<String, List<ListItem>>>();

		try {
			mDB = helper.getReadableDatabase();
			cursor = mDB.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				String kana = Common.getKanaFromName(cursor.getString(0)); // ひらがな
				String convertKana = Common.convertKana(kana); // 50音
				// Each branch ends with the item appended to listItemsMap[convertKana][kana],
				// creating either level when it is missing; the put calls on an existing map store
				// the same objects again.
				HashMap<String, List<ListItem>> kanaMap = listItemsMap
						.get(convertKana);
				if (kanaMap != null) {
					List<ListItem> kanaItems = kanaMap.get(kana);
					if (kanaItems != null) {
						kanaItems.add(new ListItem(true, Common
								.toDisplayName(cursor.getString(0)),
								cursor.getString(0), "", "", false, false,
								false));
						kanaMap.put(kana,
								kanaItems);
						listItemsMap.put(convertKana, kanaMap);
					} else {
						kanaItems = new ArrayList<ListItem>();
						kanaItems.add(new ListItem(true, Common
								.toDisplayName(cursor.getString(0)),
								cursor.getString(0), "", "", false, false,
								false));
						kanaMap.put(kana,
								kanaItems);
						listItemsMap.put(convertKana, kanaMap);
					}
				} else {
					kanaMap = new HashMap<String, List<ListItem>>();
					List<ListItem> kanaItems = new ArrayList<ListItem>();
					kanaItems.add(new ListItem(true, Common
							.toDisplayName(cursor.getString(0)), cursor
							.getString(0), "", "", false, false, false));
					kanaMap.put(kana, kanaItems);
					listItemsMap.put(convertKana, kanaMap);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}

		// キーの順に並べ、同じ名前を除いて追加
		Object[] key = listItemsMap.keySet().toArray();
		// Arrays of Strings sort in natural String order, by UTF-16 code units, for both the outer
		// and the inner keys.
		Arrays.sort(key);
		List<String> added = new ArrayList<String>();
		for (int i = 0; i < key.length; i++) {
			HashMap<String, List<ListItem>> kanaMap = listItemsMap
					.get(key[i]);
			Object[] key2 = kanaMap.keySet().toArray();
			Arrays.sort(key2);
			for (int j = 0; j < key2.length; j++) {
				for (ListItem item : kanaMap
						.get(key2[j])) {
					// Deduplicates by getTitle, which maps null or empty names to "－". Of two rows
					// with the same display name, only the first in sorted order is kept. The
					// contains check scans the whole added list each time.
					if (!added.contains(item.getTitle())) {
						persons_.add(item);
						added.add(item.getTitle());
					}
				}
			}
		}
	}

	// 所属
	private void getShozokus() {
		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = null;
		Cursor cursor = null;

		// UNION also removes duplicates between the two tables, so a name found in both joins only
		// once.
		String sql = 
			"SELECT trn_bookmark_shozoku.shozoku_name "
					+ "FROM trn_bookmark_shozoku "
					+ "INNER JOIN "
					+ "(SELECT shozoku_name FROM trn_sikai_shozoku "
					+ "UNION "
					+ "SELECT shozoku_name FROM trn_chosha_shozoku) shozoku "
					+ "ON trn_bookmark_shozoku.shozoku_name = shozoku.shozoku_name "
					+ "ORDER BY trn_bookmark_shozoku.shozoku_name";
		shozokus_ = new ArrayList<ListItem>();
		try {
			mDB = helper.getReadableDatabase();
			cursor = mDB.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				shozokus_.add(new ListItem(true, cursor.getString(0),
						cursor.getString(0), "", "", false, false, false));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
	}

	// 分野
	private void getBunyas() {
		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = null;
		Cursor cursor = null;

		String sql = 
			"SELECT trn_bookmark_other.id, mst_bunya.bunya_name "
					+ "FROM trn_bookmark_other "
					+ "INNER JOIN mst_bunya "
					+ "ON trn_bookmark_other.id = mst_bunya.pk_mst_bunya "
					+ "AND trn_bookmark_other.type = 3 "
					+ "ORDER BY mst_bunya.pk_mst_bunya";
		bunyas_ = new ArrayList<ListItem>();
		try {
			mDB = helper.getReadableDatabase();
			cursor = mDB.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				bunyas_.add(new ListItem(true, cursor.getString(1),
						cursor.getString(0), "", "", false, false, false));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
	}

	// 展示
	private void getTenjis() {
		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = null;
		Cursor cursor = null;

		String sql = 
			"SELECT trn_exhibitor.pk_trn_exhibitor, trn_exhibitor.company, "
					+ "trn_exhibitor.furigana, trn_exhibitor.booth, trn_exhibitor.area "
					+ "FROM trn_exhibitor INNER JOIN trn_bookmark_other "
					+ "ON trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id "
					+ "WHERE trn_bookmark_other.type = 1 "
					+ "ORDER BY UPPER(trn_exhibitor.furigana)";
		tenjis_ = new ArrayList<ListItem>();
		Map<String, HashMap<String, List<ListItem>>> itemsMap = new HashMap<String, HashMap<String, List<ListItem>>>();
		try {
			mDB = helper.getReadableDatabase();
			cursor = mDB.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				// Upper-casing makes Latin readings group without regard to case, in line with the
				// UPPER in the SQL ORDER BY.
				String kana = cursor.getString(2).toUpperCase();
				String convertKana = Common.convertKana(kana);
				HashMap<String, List<ListItem>> kanaMap = itemsMap.get(convertKana);
				if (kanaMap != null) {
					List<ListItem> kanaItems = kanaMap.get(kana);
					if (kanaItems != null) {
						kanaItems.add(new ListItem(true, cursor.getString(1),
								cursor.getString(0), "", cursor.getString(4) + " "
										+ cursor.getString(3), false, false,
								false));
						kanaMap.put(kana, kanaItems);
						itemsMap.put(convertKana, kanaMap);
					} else {
						kanaItems = new ArrayList<ListItem>();
						kanaItems.add(new ListItem(true, cursor.getString(1),
								cursor.getString(0), "", cursor.getString(4) + " "
										+ cursor.getString(3), false, false,
								false));
						kanaMap.put(kana, kanaItems);
						itemsMap.put(convertKana, kanaMap);
					}
				} else {
					kanaMap = new HashMap<String, List<ListItem>>();
					List<ListItem> kanaItems = new ArrayList<ListItem>();
					kanaItems.add(new ListItem(true, cursor.getString(1),
							cursor.getString(0), "", cursor.getString(4) + " "
									+ cursor.getString(3), false, false, false));
					kanaMap.put(kana, kanaItems);
					itemsMap.put(convertKana, kanaMap);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
		Object[] key = itemsMap.keySet().toArray();
		Arrays.sort(key);
		List<String> added = new ArrayList<String>();
		for (int i = 0; i < key.length; i++) {
			HashMap<String, List<ListItem>> kanaMap = itemsMap.get(key[i]);
			Object[] key2 = kanaMap.keySet().toArray();
			Arrays.sort(key2);
			for (int j = 0; j < key2.length; j++) {
				for (ListItem item : kanaMap.get(key2[j])) {
					// Deduplicates by company name: two bookmarked exhibitors with the same
					// company, or both blank, show as one row.
					if (!added.contains(item.getTitle())) {
						tenjis_.add(item);
						added.add(item.getTitle());
					}
				}
			}
		}
	}

	// 施設
	private void getShisetus() {
		MySQLiteOpenHelper helper = 
			new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = null;
		Cursor cursor = null;

		String sql = 
			"SELECT trn_sisetu.pk_trn_sisetu, category_l, sisetu_name "
					+ "FROM trn_sisetu "
					+ "INNER JOIN trn_bookmark_other "
					+ "ON trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id "
					+ "WHERE trn_bookmark_other.type = 2 "
					+ "ORDER BY category_l, trn_sisetu.sisetu_name";
		shisetus_ = new ArrayList<ListItem>();
		shisetuCount_ = 0;
		// -1 makes the first row start a new separator, as long as no category_l value equals -1.
		int category = -1;

		try {
			mDB = helper.getReadableDatabase();
			cursor = mDB.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				if (category != cursor.getInt(1)) {
					shisetus_.add(new ListItem(false, getCategoryName(cursor.getInt(1)), null,
									null, null, false, false, false));
					category = cursor.getInt(1);
				}
				shisetus_.add(new ListItem(true, cursor.getString(2), cursor
						.getString(0), "", "", false, false, false));
				shisetuCount_++;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
	}

	/**
	 * Searches categoryIds_ one by one; an id that is not found falls back to index 0, so it gets
	 * the first name instead of failing.
	 */
	private String getCategoryName(int category) {
		int idx = 0;
		for (int i = 0; i < categoryIds_.length; i++) {
			if (category == categoryIds_[i]) {
				idx = i;
				break ;
			}
		}
		return categoryNames_[idx];
	}

	/**
	 * Inflates a group, tags its header with child index 0 because sessions always come first,
	 * sets the closed arrow and a title such as "<label>（12）" using sessoinCount_, and appends the
	 * group to bookmarkContent. displaySessionContent then opens it at once if isCloseSession_ is
	 * false.
	 */
	private void editSessions() {
		if (sessions_.size() > 0) {
			View view = ((LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookmark_holder_group, null);

			LinearLayout header = (LinearLayout) view.findViewById(R.id.bookmarkHeader);
			header.setTag(0);
			ImageView arrow = (ImageView) view.findViewById(R.id.bookmarkArrow);
			arrow.setImageBitmap(getArrowBitmap1());
			TextView title = (TextView) view.findViewById(R.id.bookmarkTitle);
			title.setText(getString(R.string.bookmarkTitleSession) + "（" + sessoinCount_ + "）");
			title.setTextSize(MyFontSize.fontSize_);
			// Header click resets the arrow to closed, then closes the group if it already shows
			// rows, otherwise marks it open and loads its rows. sessionIdx_ is set from this same
			// header's tag whenever the group is built, so the choice depends on whether the list
			// has children.
			header.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ImageView arrow = (ImageView) ((LinearLayout) v).getChildAt(0);
					arrow.setImageBitmap(getArrowBitmap1());
					clearSessionArrows();
					if (sessionIdx_ == ((Integer) v.getTag()) 
							&& getCurrentSessionList().getChildCount() > 0) {
						isCloseSession_ = true;
						removeCurrentSessionList();
					} else {
						isCloseSession_ = false;
						displaySessionContent(v);
					}
				}
			});

			// Only the bookmarkGroup view is added; the getCurrent* helpers treat its child 0 as
			// the header and its child 1 as the row list.
			LinearLayout group = (LinearLayout) view.findViewById(R.id.bookmarkGroup);
			((LinearLayout) findViewById(R.id.bookmarkContent)).addView(group);

			displaySessionContent(header);
		}
	}

	/**
	 * Sets the arrow from isCloseSession_ (arrow02 when open, arrow01 when closed) and records the
	 * header tag as sessionIdx_. A closed group only lets the update dialog close; an open one
	 * shows the progress spinner above 100 entries and builds its rows through sessionsThread.
	 */
	private void displaySessionContent(View header) {
		if (isCloseSession_) {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		} else {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap2());
		}

		sessionIdx_ = (Integer) header.getTag();
		if (isCloseSession_) {
			closeUpdateDialog(IS_SESSION);
		} else {
			if (sessions_.size() > 100) {
				showProgressDialog();
			}
			new Thread(sessionsThread).start();
		}
	}

	/**
	 * Creates one row per list entry, separators included, inflating a new view each time, and
	 * appends them to the group's row list; 300 entries add 300 views in one UI message.
	 */
	private void editSessionContent() {
		LinearLayout sessionList = getCurrentSessionList();
		BookmarkAdapter bookmarkAdapter = 
			new BookmarkAdapter(getApplicationContext(), sessions_, IS_SESSION);
		for (int i=0; i<sessions_.size(); i++) {
			View view = bookmarkAdapter.getView(i, null, null);
			sessionList.addView(view);
		}
	}

	/**
	 * Returns null when sessionIdx_ is past the last child, which the remove and clear helpers
	 * check before going further.
	 */
	private LinearLayout getCurrentSessionGroup() {
		LinearLayout bookmarkContent = 
			(LinearLayout) findViewById(R.id.bookmarkContent);
		return (LinearLayout) bookmarkContent.getChildAt(sessionIdx_);
	}

	private LinearLayout getCurrentSessionHeader() {
		return (LinearLayout) getCurrentSessionGroup().getChildAt(0);
	}

	private LinearLayout getCurrentSessionList() {
		return (LinearLayout) getCurrentSessionGroup().getChildAt(1);
	}

	/**
	 * Emptying the rows is what the header click reads as closed, because it tests getChildCount()
	 * > 0.
	 */
	private void removeCurrentSessionList() {
		if (getCurrentSessionGroup() != null 
				&& getCurrentSessionList() != null) {
			getCurrentSessionList().removeAllViews();
		}
	}

	private void clearSessionArrows() {
		if (getCurrentSessionGroup() != null
				&& getCurrentSessionHeader() != null) {
			((ImageView) getCurrentSessionHeader().getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		}
	}

	/**
	 * Same structure as editSessions, with the header tag from getPersonTagValue and the title
	 * count taken from persons_.size().
	 */
	private void editPersons() {
		if (persons_.size() > 0) {
			View view = ((LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookmark_holder_group, null);

			LinearLayout header = (LinearLayout) view.findViewById(R.id.bookmarkHeader);
			header.setTag(getPersonTagValue());
			ImageView arrow = (ImageView) view.findViewById(R.id.bookmarkArrow);
			arrow.setImageBitmap(getArrowBitmap1());
			TextView title = (TextView) view.findViewById(R.id.bookmarkTitle);
			title.setText(getString(R.string.bookmarkTitlePerson) + "（" + persons_.size() + "）");
			title.setTextSize(MyFontSize.fontSize_);
			header.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ImageView arrow = (ImageView) ((LinearLayout) v).getChildAt(0);
					arrow.setImageBitmap(getArrowBitmap1());
					clearPersonArrows();
					if (personIdx_ == ((Integer) v.getTag()) 
							&& getCurrentPersonList().getChildCount() > 0) {
						isClosePerson_ = true;
						removeCurrentPersonList();
					} else {
						isClosePerson_ = false;
						displayPersonContent(v);
					}
				}
			});

			LinearLayout group = (LinearLayout) view.findViewById(R.id.bookmarkGroup);
			((LinearLayout) findViewById(R.id.bookmarkContent)).addView(group);

			displayPersonContent(header);
		}
	}

	/**
	 * Same steps as displaySessionContent, for the person group.
	 */
	private void displayPersonContent(View header) {
		if (isClosePerson_) {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		} else {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap2());
		}

		personIdx_ = (Integer) header.getTag();
		if (isClosePerson_) {
			closeUpdateDialog(IS_PERSON);
		} else {
			if (persons_.size() > 100) {
				showProgressDialog();
			}
			new Thread(personsThread).start();
		}
	}

	/**
	 * Same as editSessionContent; person lists have no separators, so every view is an item row.
	 */
	private void editPersonContent() {
		LinearLayout personList = getCurrentPersonList();
		BookmarkAdapter bookmarkAdapter = 
			new BookmarkAdapter(getApplicationContext(), persons_, IS_PERSON);
		for (int i=0; i<persons_.size(); i++) {
			View view = bookmarkAdapter.getView(i, null, null);
			personList.addView(view);
		}
	}

	private LinearLayout getCurrentPersonGroup() {
		LinearLayout bookmarkContent = 
			(LinearLayout) findViewById(R.id.bookmarkContent);
		return (LinearLayout) bookmarkContent.getChildAt(personIdx_);
	}

	private LinearLayout getCurrentPersonHeader() {
		return (LinearLayout) getCurrentPersonGroup().getChildAt(0);
	}

	private LinearLayout getCurrentPersonList() {
		return (LinearLayout) getCurrentPersonGroup().getChildAt(1);
	}

	private void removeCurrentPersonList() {
		if (getCurrentPersonGroup() != null 
				&& getCurrentPersonList() != null) {
			getCurrentPersonList().removeAllViews();
		}
	}

	private void clearPersonArrows() {
		if (getCurrentPersonGroup() != null
				&& getCurrentPersonHeader() != null) {
			((ImageView) getCurrentPersonHeader().getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		}
	}

	/**
	 * Child index of the person group: 1 if a session group comes before it, otherwise 0.
	 */
	private int getPersonTagValue() {
		int tag = 0;
		if (sessions_.size() > 0) {
			tag++;
		}

		return tag;
	}

	private void editShozokus() {
		if (shozokus_.size() > 0) {
			View view = ((LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookmark_holder_group, null);

			LinearLayout header = (LinearLayout) view.findViewById(R.id.bookmarkHeader);
			header.setTag(getShozokuTagValue());
			ImageView arrow = (ImageView) view.findViewById(R.id.bookmarkArrow);
			arrow.setImageBitmap(getArrowBitmap1());
			TextView title = (TextView) view.findViewById(R.id.bookmarkTitle);
			title.setText(getString(R.string.bookmarkTitleShozoku) + "（" + shozokus_.size() + "）");
			title.setTextSize(MyFontSize.fontSize_);
			header.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ImageView arrow = (ImageView) ((LinearLayout) v).getChildAt(0);
					arrow.setImageBitmap(getArrowBitmap1());
					clearShozokuArrows();
					if (shozokuIdx_ == ((Integer) v.getTag()) 
							&& getCurrentShozokuList().getChildCount() > 0) {
						isCloseShozoku_ = true;
						removeCurrentShozokuList();
					} else {
						isCloseShozoku_ = false;
						displayShozokuContent(v);
					}
				}
			});

			LinearLayout group = (LinearLayout) view.findViewById(R.id.bookmarkGroup);
			((LinearLayout) findViewById(R.id.bookmarkContent)).addView(group);

			displayShozokuContent(header);
		}
	}

	private void displayShozokuContent(View header) {
		if (isCloseShozoku_) {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		} else {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap2());
		}

		shozokuIdx_ = (Integer) header.getTag();
		if (isCloseShozoku_) {
			closeUpdateDialog(IS_SHOZOKU);
		} else {
			if (shozokus_.size() > 100) {
				showProgressDialog();
			}
			new Thread(shozokusThread).start();
		}
	}

	/**
	 * Same as editSessionContent, for shozoku rows.
	 */
	private void editShozokuContent() {
		LinearLayout shozokuList = getCurrentShozokuList();
		BookmarkAdapter bookmarkAdapter = 
			new BookmarkAdapter(getApplicationContext(), shozokus_, IS_SHOZOKU);
		for (int i=0; i<shozokus_.size(); i++) {
			View view = bookmarkAdapter.getView(i, null, null);
			shozokuList.addView(view);
		}
	}

	private LinearLayout getCurrentShozokuGroup() {
		LinearLayout bookmarkContent = 
			(LinearLayout) findViewById(R.id.bookmarkContent);
		return (LinearLayout) bookmarkContent.getChildAt(shozokuIdx_);
	}

	private LinearLayout getCurrentShozokuHeader() {
		return (LinearLayout) getCurrentShozokuGroup().getChildAt(0);
	}

	private LinearLayout getCurrentShozokuList() {
		return (LinearLayout) getCurrentShozokuGroup().getChildAt(1);
	}

	private void removeCurrentShozokuList() {
		if (getCurrentShozokuGroup() != null 
				&& getCurrentShozokuList() != null) {
			getCurrentShozokuList().removeAllViews();
		}
	}

	private void clearShozokuArrows() {
		if (getCurrentShozokuGroup() != null
				&& getCurrentShozokuHeader() != null) {
			((ImageView) getCurrentShozokuHeader().getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		}
	}

	/**
	 * Example: sessions empty and persons non-empty gives 1; both non-empty gives 2.
	 */
	private int getShozokuTagValue() {
		int tag = 0;
		if (sessions_.size() > 0) {
			tag++;
		}
		if (persons_.size() > 0) {
			tag++;
		}
		return tag;
	}

	private void editBunyas() {
		if (bunyas_.size() > 0) {
			View view = ((LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookmark_holder_group, null);

			LinearLayout header = (LinearLayout) view.findViewById(R.id.bookmarkHeader);
			header.setTag(getBunyaTagValue());
			ImageView arrow = (ImageView) view.findViewById(R.id.bookmarkArrow);
			arrow.setImageBitmap(getArrowBitmap1());
			TextView title = (TextView) view.findViewById(R.id.bookmarkTitle);
			title.setText(getString(R.string.bookmarkTitleBunya) + "（" + bunyas_.size() + "）");
			title.setTextSize(MyFontSize.fontSize_);
			header.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ImageView arrow = (ImageView) ((LinearLayout) v).getChildAt(0);
					arrow.setImageBitmap(getArrowBitmap1());
					clearBunyaArrows();
					if (bunyaIdx_ == ((Integer) v.getTag()) 
							&& getCurrentBunyaList().getChildCount() > 0) {
						isCloseBunya_ = true;
						removeCurrentBunyaList();
					} else {
						isCloseBunya_ = false;
						displayBunyaContent(v);
					}
				}
			});

			LinearLayout group = (LinearLayout) view.findViewById(R.id.bookmarkGroup);
			((LinearLayout) findViewById(R.id.bookmarkContent)).addView(group);

			displayBunyaContent(header);
		}
	}

	private void displayBunyaContent(View header) {
		if (isCloseBunya_) {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		} else {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap2());
		}

		bunyaIdx_ = (Integer) header.getTag();
		if (isCloseBunya_) {
			closeUpdateDialog(IS_BUNYA);
		} else {
			if (bunyas_.size() > 100) {
				showProgressDialog();
			}
			new Thread(bunyasThread).start();
		}
	}

	/**
	 * Same as editSessionContent, for bunya rows.
	 */
	private void editBunyaContent() {
		LinearLayout bunyaList = getCurrentBunyaList();
		BookmarkAdapter bookmarkAdapter = 
			new BookmarkAdapter(getApplicationContext(), bunyas_, IS_BUNYA);
		for (int i=0; i<bunyas_.size(); i++) {
			View view = bookmarkAdapter.getView(i, null, null);
			bunyaList.addView(view);
		}
	}

	private LinearLayout getCurrentBunyaGroup() {
		LinearLayout bookmarkContent = 
			(LinearLayout) findViewById(R.id.bookmarkContent);
		return (LinearLayout) bookmarkContent.getChildAt(bunyaIdx_);
	}

	private LinearLayout getCurrentBunyaHeader() {
		return (LinearLayout) getCurrentBunyaGroup().getChildAt(0);
	}

	private LinearLayout getCurrentBunyaList() {
		return (LinearLayout) getCurrentBunyaGroup().getChildAt(1);
	}

	private void removeCurrentBunyaList() {
		if (getCurrentBunyaGroup() != null 
				&& getCurrentBunyaList() != null) {
			getCurrentBunyaList().removeAllViews();
		}
	}

	private void clearBunyaArrows() {
		if (getCurrentBunyaGroup() != null
				&& getCurrentBunyaHeader() != null) {
			((ImageView) getCurrentBunyaHeader().getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		}
	}

	/**
	 * Counts the non-empty lists among sessions, persons and shozokus, which are the groups added
	 * before bunyas.
	 */
	private int getBunyaTagValue() {
		int tag = 0;
		if (sessions_.size() > 0) {
			tag++;
		}
		if (persons_.size() > 0) {
			tag++;
		}
		if (shozokus_.size() > 0) {
			tag++;
		}
		return tag;
	}

	private void editTenjis() {
		if (tenjis_.size() > 0) {
			View view = ((LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookmark_holder_group, null);

			LinearLayout header = (LinearLayout) view.findViewById(R.id.bookmarkHeader);
			header.setTag(getTenjiTagValue());
			ImageView arrow = (ImageView) view.findViewById(R.id.bookmarkArrow);
			arrow.setImageBitmap(getArrowBitmap1());
			TextView title = (TextView) view.findViewById(R.id.bookmarkTitle);
			title.setText(getString(R.string.bookmarkTitleTenji) + "（" + tenjis_.size() + "）");
			title.setTextSize(MyFontSize.fontSize_);
			header.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ImageView arrow = (ImageView) ((LinearLayout) v).getChildAt(0);
					arrow.setImageBitmap(getArrowBitmap1());
					clearTenjiArrows();
					if (tenjiIdx_ == ((Integer) v.getTag()) 
							&& getCurrentTenjiList().getChildCount() > 0) {
						isCloseTenji_ = true;
						removeCurrentTenjiList();
					} else {
						isCloseTenji_ = false;
						displayTenjiContent(v);
					}
				}
			});

			LinearLayout group = (LinearLayout) view.findViewById(R.id.bookmarkGroup);
			((LinearLayout) findViewById(R.id.bookmarkContent)).addView(group);

			displayTenjiContent(header);
		}
	}

	private void displayTenjiContent(View header) {
		if (isCloseTenji_) {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		} else {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap2());
		}

		tenjiIdx_ = (Integer) header.getTag();
		if (isCloseTenji_) {
			closeUpdateDialog(IS_TENJI);
		} else {
			if (tenjis_.size() > 100) {
				showProgressDialog();
			}
			new Thread(tenjisThread).start();
		}
	}

	/**
	 * Same as editSessionContent, for tenji rows.
	 */
	private void editTenjiContent() {
		LinearLayout tenjiList = getCurrentTenjiList();
		BookmarkAdapter bookmarkAdapter = 
			new BookmarkAdapter(getApplicationContext(), tenjis_, IS_TENJI);
		for (int i=0; i<tenjis_.size(); i++) {
			View view = bookmarkAdapter.getView(i, null, null);
			tenjiList.addView(view);
		}
	}

	private LinearLayout getCurrentTenjiGroup() {
		LinearLayout bookmarkContent = 
			(LinearLayout) findViewById(R.id.bookmarkContent);
		return (LinearLayout) bookmarkContent.getChildAt(tenjiIdx_);
	}

	private LinearLayout getCurrentTenjiHeader() {
		return (LinearLayout) getCurrentTenjiGroup().getChildAt(0);
	}

	private LinearLayout getCurrentTenjiList() {
		return (LinearLayout) getCurrentTenjiGroup().getChildAt(1);
	}

	private void removeCurrentTenjiList() {
		if (getCurrentTenjiGroup() != null 
				&& getCurrentTenjiList() != null) {
			getCurrentTenjiList().removeAllViews();
		}
	}

	private void clearTenjiArrows() {
		if (getCurrentTenjiGroup() != null
				&& getCurrentTenjiHeader() != null) {
			((ImageView) getCurrentTenjiHeader().getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		}
	}

	/**
	 * Same rule over the four lists before tenjis; for example, only bunyas non-empty before it
	 * gives index 1.
	 */
	private int getTenjiTagValue() {
		int tag = 0;
		if (sessions_.size() > 0) {
			tag++;
		}
		if (persons_.size() > 0) {
			tag++;
		}
		if (shozokus_.size() > 0) {
			tag++;
		}
		if (bunyas_.size() > 0) {
			tag++;
		}
		return tag;
	}
	
	private void editShisetus() {
		if (shisetus_.size() > 0) {
			View view = ((LayoutInflater) getApplicationContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bookmark_holder_group, null);

			LinearLayout header = (LinearLayout) view.findViewById(R.id.bookmarkHeader);
			header.setTag(getShisetuTagValue());
			ImageView arrow = (ImageView) view.findViewById(R.id.bookmarkArrow);
			arrow.setImageBitmap(getArrowBitmap1());
			TextView title = (TextView) view.findViewById(R.id.bookmarkTitle);
			// Uses shisetuCount_, so category separator rows are not included in the number shown.
			title.setText(getString(R.string.bookmarkTitleShisetu) + "（" + shisetuCount_ + "）");
			title.setTextSize(MyFontSize.fontSize_);
			header.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ImageView arrow = (ImageView) ((LinearLayout) v).getChildAt(0);
					arrow.setImageBitmap(getArrowBitmap1());
					clearShisetuArrows();
					if (shisetuIdx_ == ((Integer) v.getTag()) 
							&& getCurrentShisetuList().getChildCount() > 0) {
						isCloseShisetu_ = true;
						removeCurrentShisetuList();
					} else {
						isCloseShisetu_ = false;
						displayShisetuContent(v);
					}
				}
			});

			LinearLayout group = (LinearLayout) view.findViewById(R.id.bookmarkGroup);
			((LinearLayout) findViewById(R.id.bookmarkContent)).addView(group);

			displayShisetuContent(header);
		}
	}

	private void displayShisetuContent(View header) {
		if (isCloseShisetu_) {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		} else {
			((ImageView) ((LinearLayout) header).getChildAt(0))
			.setImageBitmap(getArrowBitmap2());
		}

		shisetuIdx_ = (Integer) header.getTag();
		if (isCloseShisetu_) {
			closeUpdateDialog(IS_SHISETU);
		} else {
			if (shisetus_.size() > 100) {
				showProgressDialog();
			}
			new Thread(shisetusThread).start();
		}
	}

	/**
	 * Same as editSessionContent; shisetu lists include category separator entries.
	 */
	private void editShisetuContent() {
		LinearLayout shisetuList = getCurrentShisetuList();
		BookmarkAdapter bookmarkAdapter = 
			new BookmarkAdapter(getApplicationContext(), shisetus_, IS_SHISETU);
		for (int i=0; i<shisetus_.size(); i++) {
			View view = bookmarkAdapter.getView(i, null, null);
			shisetuList.addView(view);
		}
	}

	private LinearLayout getCurrentShisetuGroup() {
		LinearLayout bookmarkContent = 
			(LinearLayout) findViewById(R.id.bookmarkContent);
		return (LinearLayout) bookmarkContent.getChildAt(shisetuIdx_);
	}

	private LinearLayout getCurrentShisetuHeader() {
		return (LinearLayout) getCurrentShisetuGroup().getChildAt(0);
	}

	private LinearLayout getCurrentShisetuList() {
		return (LinearLayout) getCurrentShisetuGroup().getChildAt(1);
	}

	private void removeCurrentShisetuList() {
		if (getCurrentShisetuGroup() != null 
				&& getCurrentShisetuList() != null) {
			getCurrentShisetuList().removeAllViews();
		}
	}

	private void clearShisetuArrows() {
		if (getCurrentShisetuGroup() != null
				&& getCurrentShisetuHeader() != null) {
			((ImageView) getCurrentShisetuHeader().getChildAt(0))
			.setImageBitmap(getArrowBitmap1());
		}
	}

	/**
	 * Index after all five other lists; with all six groups present, the shisetu group is child 5.
	 */
	private int getShisetuTagValue() {
		int tag = 0;
		if (sessions_.size() > 0) {
			tag++;
		}
		if (persons_.size() > 0) {
			tag++;
		}
		if (shozokus_.size() > 0) {
			tag++;
		}
		if (bunyas_.size() > 0) {
			tag++;
		}
		if (tenjis_.size() > 0) {
			tag++;
		}
		return tag;
	}
	
	/**
	 * Decodes arrow01.png from MyResources.getImgPath() on every call, with no caching; used on
	 * closed headers. BitmapFactory.decodeFile returns null when the file cannot be decoded.
	 */
	private Bitmap getArrowBitmap1() {
		String arrowFilePath1 = new File(MyResources.getImgPath(),
				"arrow01.png").getPath();
		return BitmapFactory.decodeFile(arrowFilePath1);
	}

	/**
	 * Decodes arrow02.png on every call; shown on open headers.
	 */
	private Bitmap getArrowBitmap2() {
		String arrowFilePath2 = new File(MyResources.getImgPath(),
				"arrow02.png").getPath();
		return BitmapFactory.decodeFile(arrowFilePath2);
	}

	/**
	 * One entry of a group list: a separator when isItem is false, with only the title used, or
	 * else a clickable row. key holds a primary key or a name as text depending on the group, and
	 * time and kaijo fill the row's content and kaijo texts.
	 */
	private class ListItem {

		private boolean isItem;
		private String title;
		private String key;
		private String time;
		private String kaijo;
		private boolean isPartBookmark;
		private boolean isDisableBookmark;
		private boolean isNowOn;

		public ListItem(boolean isItem, String title, String key,
				String time, String kaijo, boolean isPartBookmark, boolean isDisableBookmark, boolean isNowOn) {
			this.isItem = isItem;
			this.title = title;
			this.key = key;
			this.time = time;
			this.kaijo = kaijo;
			this.isPartBookmark = isPartBookmark;
			this.isDisableBookmark = isDisableBookmark;
			this.isNowOn = isNowOn;
		}

		public boolean isItem() {
			return isItem;
		}
		/**
		 * Null or empty titles read as "－", which also affects the dedup in getPersons and
		 * getTenjis and the names passed on clicks.
		 */
		public String getTitle() {
			return (title != null && !title.equals("") ? title : "－");
		}
		public String getKey(){
			return key;
		}
		public String getTime(){
			return time;
		}
		public String getKaijo() {
			return kaijo;
		}
		public boolean isPartBookmark() {
			return isPartBookmark;
		}
		public boolean isDisableBookmark() {
			return isDisableBookmark;
		}
		public boolean isNowOn() {
			return isNowOn;
		}
	}

	/**
	 * Used only as a row factory: the edit*Content methods call getView directly with a null view
	 * and parent and add the result to a LinearLayout, so no ListView or view recycling is
	 * involved. type is one of the IS_* values and picks the row styling, the click target and the
	 * unbookmark action.
	 */
	private class BookmarkAdapter extends ArrayAdapter<ListItem> {

		protected List<ListItem> items;
		protected int type;
		protected LayoutInflater inflater;

		public BookmarkAdapter(Context context,
				List<ListItem> items, int type) {
			super(context, R.layout.bookmark_holder_group, items);
			this.items = items;
			this.type = type;
			inflater = (LayoutInflater) context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			// A separator entry becomes bookmark_holder_sep showing its title; any other entry
			// becomes bookmark_holder_row.
			final ListItem item = items.get(position);
			View row;

			if (!item.isItem()) {
				row = inflater.inflate(R.layout.bookmark_holder_sep, null);

				TextView groupName = (TextView) row.findViewById(R.id.groupName);
				groupName.setTextSize(MyFontSize.fontSize_);

				groupName.setText(item.getTitle());
			} else {
				row = inflater.inflate(R.layout.bookmark_holder_row,
						null);

				TableLayout table = (TableLayout) row.findViewById(R.id.table);
				table.setClickable(true);
				// Opens the detail screen for the row's group. Session rows pass the key as "text"
				// plus isFromBookmark; persons and shozokus pass the title as "name"; bunyas,
				// tenjis and shisetus parse the key as an int.
				table.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = null;

						switch (type) {
						case IS_SESSION:
							intent = 
								new Intent(
										BookmarkHolderActivity.this,
										SessionInfoActivity.class);
							intent.putExtra("text", item.getKey());
							intent.putExtra("isFromBookmark", true);
							break;
						case IS_PERSON:
							intent = 
								new Intent(
										BookmarkHolderActivity.this,
										ZachoEnjaActivity.class);
							intent.putExtra("name", item.getTitle());
							break;
						case IS_SHOZOKU:
							intent = 
								new Intent(
										BookmarkHolderActivity.this,
										ShozokuActivity.class);
							intent.putExtra("name", item.getTitle());
							break;
						case IS_BUNYA:
							intent = 
								new Intent(
										BookmarkHolderActivity.this,
										BunyaListActivity.class);
							intent.putExtra("pkMstBunya", 
									Integer.parseInt(item.getKey()));
							break;
						case IS_TENJI:
							intent = 
								new Intent(
										BookmarkHolderActivity.this,
										TenjiActivity.class);
							intent.putExtra("id", 
									Integer.parseInt(item.getKey()));
							intent.putExtra("showLink", 1);
							break;
						case IS_SHISETU:
							intent = 
								new Intent(
										BookmarkHolderActivity.this,
										ShisetuBookmarkActivity.class);
							intent.putExtra("id", 
									Integer.parseInt(item.getKey()));
							break;
						}
						startActivity(intent);
					}
				});

				// Defaults put the time in content, the title in title, and the kaijo text in
				// kaijo; the switch then adjusts them per type. For non-session rows time is "",
				// so content is overwritten with the title and the title view is hidden.
				TextView content = (TextView) row.findViewById(R.id.content);
				content.setText(Common.toPlainText(item.getTime()));
				content.setTextSize(MyFontSize.fontSize_);
				TextView title = (TextView) row.findViewById(R.id.title);
				title.setText(Common.toPlainText(item.getTitle()));
				title.setTextSize(MyFontSize.fontSize_);
				TextView kaijo = (TextView) row.findViewById(R.id.kaijo);
				kaijo.setText(item.getKaijo());
				kaijo.setTextSize(MyFontSize.fontSize_);
				ImageView icon = (ImageView) row.findViewById(R.id.icon);

				switch (type) {
				case IS_SESSION:
					title.setTypeface(Typeface.DEFAULT_BOLD);
					icon.setImageResource(R.drawable.session);
					kaijo.setText(item.getKaijo());
					if (item.isNowOn()) {
						((ImageView) row.findViewById(R.id.nowOn)).setVisibility(View.VISIBLE);
					} else {
						((ImageView) row.findViewById(R.id.nowOn)).setVisibility(View.GONE);
					}
					break;
				case IS_PERSON:
					icon.setImageResource(R.drawable.person);
					content.setText(Common.toPlainText(item.getTitle()));
					content.setTextSize(MyFontSize.fontSize_);
					title.setVisibility(View.GONE);
					kaijo.setVisibility(View.GONE);
					break;
				case IS_SHOZOKU:
					icon.setImageResource(R.drawable.syozoku);
					content.setText(Common.toPlainText(item.getTitle()));
					content.setTextSize(MyFontSize.fontSize_);
					title.setVisibility(View.GONE);
					kaijo.setVisibility(View.GONE);
					break;
				case IS_BUNYA:
					icon.setImageResource(R.drawable.bunya);
					content.setText(Common.toPlainText(item.getTitle()));
					content.setTextSize(MyFontSize.fontSize_);
					title.setVisibility(View.GONE);
					kaijo.setVisibility(View.GONE);
					break;
				case IS_TENJI:
					// Tenji rows keep the kaijo view visible for the area and booth text, and show
					// the company in bold on one or two lines, cut with an ellipsis at the end.
					content.setTypeface(Typeface.DEFAULT_BOLD);
					icon.setImageResource(R.drawable.ic_exhibition);
					content.setText(Common.toPlainText(item.getTitle()));
					content.setTextSize(MyFontSize.fontSize_);
					content.setMinLines(1);
					content.setMaxLines(2);
					content.setEllipsize(TextUtils.TruncateAt.END);
					title.setVisibility(View.GONE);
					break;
				case IS_SHISETU:
					icon.setImageResource(R.drawable.ic_walkingnavi);
					content.setText(Common.toPlainText(item.getTitle()));
					content.setTextSize(MyFontSize.fontSize_);
					title.setVisibility(View.GONE);
					kaijo.setVisibility(View.GONE);
					break;
				}

				ImageView bookmark = 
					(ImageView) row.findViewById(R.id.bookmark);
				// A disabled row has no bookmark icon; otherwise the part-on image marks
				// isPartBookmark, which is set only for session rows.
				if (item.isDisableBookmark()) {
					bookmark.setVisibility(View.GONE);
				} else {
					bookmark.setVisibility(View.VISIBLE);
					if (item.isPartBookmark()) {
						bookmark.setImageResource(R.drawable.bm_bookmark_part_on);
					} else {
						bookmark.setImageResource(R.drawable.bm_bookmark_on);
					}
				}

				// Gives pressed-state feedback only; returning false leaves the tap to the click
				// listener below.
				bookmark.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()){
						case MotionEvent.ACTION_DOWN:
							if (item.isPartBookmark()) {
								((ImageView) v).setImageResource(R.drawable.bm_bookmark_part_on_tap);
							} else {
								((ImageView) v).setImageResource(R.drawable.bm_bookmark_on_tap);
							}
							break ;
						case MotionEvent.ACTION_UP:
						default:
							if (item.isPartBookmark()) {
								((ImageView) v).setImageResource(R.drawable.bm_bookmark_part_on);
							} else {
								((ImageView) v).setImageResource(R.drawable.bm_bookmark_on);
							}
						}
						return false ;
					}
				});
				// Asks for confirmation before removing the bookmark. For tenji rows it first
				// checks BookmarkOther.isSchedule through mDB_, and if that is true it shows a
				// different message and also removes the schedule on confirm.
				bookmark.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						String alertMessage = "";
						boolean isSchedule = false;

						switch (type) {
						case IS_SESSION:
							alertMessage = 
								getString(R.string.bookmarkOffSession);
							break;
						case IS_PERSON:
							alertMessage = 
								getString(R.string.bookmarkOffPerson);
							break;
						case IS_SHOZOKU:
							alertMessage = 
								getString(R.string.bookmarkOffShozoku);
							break;
						case IS_BUNYA:
							alertMessage = 
								getString(R.string.bookmarkOffBunya);
							break;
						case IS_TENJI:
							isSchedule = BookmarkOther.isSchedule(
									Integer.parseInt(item.getKey()), mDB_);
							if (isSchedule) {
								alertMessage = getString(R.string.confirmDeleteTenjiBookmark);
							} else {
								alertMessage = getString(R.string.bookmarkOffTenji);
							}
							break;
						case IS_SHISETU:
							alertMessage = 
								getString(R.string.bookmarkOffShisetu);
							break;
						}

						// Copied to a final local so the dialog's listener can read it.
						final boolean deleteSchedule = isSchedule;
						
						new AlertDialog.Builder(BookmarkHolderActivity.this)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setTitle(getString(R.string.bookmarkOffTitle))
							.setMessage(alertMessage)
							.setPositiveButton(
									getString(R.string.bookmarkOffOkButton),
									new DialogInterface.OnClickListener() {
										// Removes the bookmark for the row's group through mDB_,
										// marks a refresh with Common.setRefreshForBookmark, then
										// calls searchBookmark, which reloads only under its own
										// conditions.
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// 情報を更新
											switch (type) {
											case IS_SESSION:
												Bookmark.resetAllBookmarks(
														Integer.parseInt(item
																.getKey()),
														mDB_,
														BookmarkHolderActivity.this);
												Common.setRefreshForBookmark(BookmarkHolderActivity.this);
												break;
											case IS_PERSON:
												BookmarkPerson.resetBookmark(
														item.getTitle(), mDB_);
												Common.setRefreshForBookmark(BookmarkHolderActivity.this);
												break;
											case IS_SHOZOKU:
												BookmarkShozoku
														.resetBookmark(
																item.getTitle(),
																mDB_);
												Common.setRefreshForBookmark(BookmarkHolderActivity.this);
												break;
											case IS_BUNYA:
												BookmarkOther
														.updateBookmark(
																3,
																Integer.parseInt(item
																		.getKey()),
																mDB_);
												Common.setRefreshForBookmark(BookmarkHolderActivity.this);
												break;
											case IS_TENJI:
												BookmarkOther
														.updateBookmark(
																1,
																Integer.parseInt(item
																		.getKey()),
																mDB_);
												// The calendar event id is read through
												// BookmarkOther.getEventId before the
												// trn_personal_schedule rows for this exhibitor are
												// deleted.
												if (deleteSchedule) {
													new StdCalendar(BookmarkHolderActivity.this).delete(
															BookmarkOther.getEventId(
																	Integer.parseInt(item
																			.getKey()),
																	mDB_));
													mDB_.delete(
															"trn_personal_schedule",
															"fk_trn_exhibitor=?",
															new String[] { item
																	.getKey() });
												}
												Common.setRefreshForBookmark(BookmarkHolderActivity.this);
												break;
											case IS_SHISETU:
												BookmarkOther
														.updateBookmark(
																2,
																Integer.parseInt(item
																		.getKey()),
																mDB_);
												Common.setRefreshForBookmark(BookmarkHolderActivity.this);
												break;
											}
											searchBookmark();
										}
							}).setNegativeButton(
									getString(R.string.cancel),
									new DialogInterface.OnClickListener() {

										// Cancel does nothing beyond closing the dialog.
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
							}).show();
					}
				});
			}

			return row;
		}
	}
}
