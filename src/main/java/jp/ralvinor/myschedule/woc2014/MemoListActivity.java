/*
 * Shows the user's memos as a grouped list, lets the user open or add a memo, mail all memos as a
 * CSV file, and step the list text size up or down. Each resume rebuilds the list from the
 * trn_memo table through showList and getMemoList, then reapplies the stored font size, which
 * needs the adapter that showList has just made. Memos are grouped by type in a fixed order, with
 * a heading row of type 0 before each non-empty group, and CustomAdapter draws heading rows and
 * memo rows with different layouts. The font size lives in row 3 of sys_settei and is copied into
 * MyFontSize.fontSize_, which every row reads when it is drawn.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.PasswordChecker;

public class MemoListActivity extends ListActivity {

	/*
	 * フォントサイズ
	 */
	private ImageView largeBtn_ ;
	/**
	 * Both buttons are found in onCreate but get their state and listeners only in setFontSize,
	 * which first runs at the end of onResume.
	 */
	private ImageView smallBtn_ ;

	/**
	 * Stays null until showList runs, and each showList call replaces it with a new adapter;
	 * setFontSize calls notifyDataSetChanged on it, so showList must run first.
	 */
	private CustomAdapter memoAdapter_ = null;

	@Override
	public void onCreate(Bundle saveInstancceState) {
		super.onCreate(saveInstancceState) ;

		setContentView(R.layout.memo_list_view) ;

		/*
		 * フォントサイズ
		 */
		smallBtn_ = (ImageView) findViewById(R.id.small) ;
		largeBtn_ = (ImageView) findViewById(R.id.large) ;
	}

	@Override
	public void onResume()
	{
		// Must come before the setFontSize call at the end of this method, which needs
		// memoAdapter_ to be set.
		showList() ;

		// メモ追加ボタン
		ImageView addButton = (ImageView) findViewById(R.id.add) ;

		// Returning false leaves the event unconsumed, so the click listener below still fires;
		// the tap image shows only while the finger is down.
		addButton.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch( View v, MotionEvent event ) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView)v).setBackgroundResource(R.drawable.add_memo_tap) ;
					break ;
				default:
					((ImageView)v).setBackgroundResource(R.drawable.add_memo) ;
					break ;
				}
				return false ;
			}
		});

		// Opens an empty editor for a personal memo; request code 0 makes onActivityResult rebuild
		// the list when the editor returns.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent i = new Intent( MemoListActivity.this, MemoActivity.class ) ;
				// 3: 個人メモ
				i.putExtra("type", String.valueOf(MemoActivity.KOJIN)) ;
				startActivityForResult( i, 0 ) ;
			}
		});

		super.onResume() ;

		// メール添付ボタン
		Button mailBtn = (Button) findViewById(R.id.mail) ;

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext()) ;
		SQLiteDatabase mDB = helper.getReadableDatabase() ;

		Cursor cursor = null ;

		int count = 0 ;

		// Counts memos of every type, so the mail button is off only when the table holds no memos
		// at all.
		try {
			String sql = "SELECT COUNT(*) AS cnt FROM trn_memo" ;

			cursor = mDB.rawQuery(sql, null) ;

			cursor.moveToFirst() ;

			count = cursor.getInt(0) ;
		}
		finally {
			if( cursor != null ) cursor .close() ;
			if( mDB    != null ) mDB    .close() ;
		}

		if( count == 0 ) {
			mailBtn.setEnabled(false) ;
			mailBtn.setBackgroundResource(R.drawable.mail_export_gray) ;
		}
		else {
			mailBtn.setEnabled(true) ;
			mailBtn.setBackgroundResource(R.drawable.mail_export) ;

			mailBtn.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((Button)v).setBackgroundResource(R.drawable.mail_export_tap) ;
						break ;
					default:
						((Button)v).setBackgroundResource(R.drawable.mail_export) ;
						break ;
					}
					return false ;
				}
			});

			// The CSV is written on the tap, not at resume, so it holds the data as of the tap;
			// the intent has no recipients and carries the file as its attachment.
			mailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					Intent intent = new Intent(Intent.ACTION_SEND) ;

					intent.putExtra( Intent.EXTRA_EMAIL  , new String[] {}) ;
					intent.putExtra( Intent.EXTRA_SUBJECT, getString(R.string.memoListSubject)             ) ;
					intent.putExtra( Intent.EXTRA_STREAM , Uri.fromFile( new File(getCsvFile()) )          ) ;
					intent.setType("message/rfc822") ;

					startActivity(intent) ;
				}
			});
		}

		// A step of 0 only reads the stored size, writes it back unchanged and applies it to the
		// buttons and rows.
		setFontSize(0) ;
	}

	/**
	 * Builds a CSV of all memos, writes it as Shift_JIS to a folder on external storage after
	 * deleting earlier exports, and returns the file's absolute path. The path is returned even
	 * when writing fails, because IOExceptions are only printed.
	 */
	private String getCsvFile() {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext()) ;
		SQLiteDatabase mDB = helper.getReadableDatabase() ;

		StringBuffer noteData = new StringBuffer() ;

		// Header cells come from a string array, each wrapped in double quotes and joined by
		// commas; the first cell gets no leading comma because the buffer is still empty.
		for( String header: getResources().getStringArray(R.array.memoCsvHeader) ) {
			if( noteData.length() > 0 ) noteData.append(",") ;
			noteData.append("\"") ;
			noteData.append( header    ) ;
			noteData.append("\"") ;
		}
		noteData.append("\r\n") ;

		// 1: セッション, 2: 演題, 5: 座長・演者, 4: 展示, 3: 個人
		int[] memoTypes = { MemoActivity.SESSION, MemoActivity.ENDAI, MemoActivity.PERSON, MemoActivity.EXHIBITOR, MemoActivity.KOJIN } ;

		// Rows follow the same group order as the on-screen list, newest first inside each group.
		for( int i = 0 ; i < memoTypes.length ; i++ ) {

			List<Memo> lists = getMemoList( mDB, memoTypes[i]) ;

			for( int j = 0 ; j < lists.size() ; j++ ) {

				String name = "" ;

				if( lists.get(j).getName() != null ) {
					// Doubles each double quote so the field stays one CSV cell, e.g. say "hi"
					// becomes say ""hi"".
					name = lists.get(j).getName().replaceAll("\"", "\"\"") ;
				}

				String content = lists.get(j).getContent().replaceAll("\"", "\"\"") ;

				String lastModified = lists.get(j).getLastModified() ;

				noteData.append("\"") ;
				switch( lists.get(j).getType() ) {
				case MemoActivity.SESSION:
					noteData.append( getString(R.string.sessionGroup  ) ) ;
					// For session memos the memo id is used as pk_trn_session, and the name
					// becomes the session name, its quotes doubled too, or "" if no row matches.
					name = String.valueOf( getSessionName( mDB, lists.get(j).getId() ) ).replaceAll("\"", "\"\"") ;
					break ;
				case MemoActivity.ENDAI:
					noteData.append( getString(R.string.endaiGroup    ) ) ;
					break ;
				case MemoActivity.PERSON:
					noteData.append( getString(R.string.personGroup   ) ) ;
					break ;
				case MemoActivity.EXHIBITOR:
					noteData.append( getString(R.string.exhibitorGroup) ) ;
					break ;
				case MemoActivity.KOJIN:
					noteData.append( getString(R.string.kojinGroup    ) ) ;
					// Personal memos carry no name, so a fixed character fills that cell.
					name = "\uff0d" ;
					break ;
				default:
					break ;
				}
				// Each row ends up as four quoted cells, group label, name, content and
				// last-modified text, ended by CRLF.
				noteData.append("\",\"") ;
				noteData.append( name         ) ;
				noteData.append("\",\"") ;
				noteData.append( content      ) ;
				noteData.append("\",\"") ;
				noteData.append( lastModified ) ;
				noteData.append("\"\r\n") ;
			}
		}

		mDB.close() ;

		// The folder name is what Common.extractMatchString returns for the package name and a
		// pattern of letters and digits anchored at its end.
		File outdir = new File(  Environment.getExternalStorageDirectory()
				+ "/" + Common.extractMatchString( "([a-zA-Z0-9]+)$", getPackageName()) ) ;

		outdir.mkdirs() ;

		File[] files = outdir.listFiles() ;

		// null when the folder is not there (storage unmounted, or it could not be made)
		if( files != null ) for( File file: files ) {
			// Only files with this prefix are removed, so other files in the folder stay and just
			// the export about to be written remains.
			if( file.getName().startsWith("MySchedule_") ) {
				file.delete() ;
			}
		}

		// The name carries the time only to the minute, so exports made in the same minute get the
		// same name.
		File file = new File(
				outdir, "MySchedule_" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date()) + ".csv" ) ;

		FileOutputStream fos = null ;

		try {
			fos = new FileOutputStream(file) ;
			fos.write(noteData.toString().getBytes("Shift_JIS")) ;
		}
		catch( IOException e ) {
			e.printStackTrace() ;
		}
		finally {
			try {
				if( fos != null ) {
					fos.flush() ;
					fos.close() ;
				}
			}
			catch( IOException e ) {
				e.printStackTrace() ;
			}
		}

		return file.getAbsolutePath() ;
	}

	/**
	 * Returns the session_name of the row whose key equals the given id, or an empty string when
	 * no row matches; the cursor is closed on both paths, but the database is left open for the
	 * caller.
	 */
	private String getSessionName( SQLiteDatabase mDB, long pkTrnSession ) {
		String sessionName = "" ;
		Cursor cursor = null ;
		try {
			String sql = "SELECT session_name FROM trn_session WHERE pk_trn_session = ?" ;
			cursor = mDB.rawQuery(sql, new String[] { Long.toString(pkTrnSession) }) ;
			if( cursor.moveToNext() != true ) return sessionName ;

			sessionName = cursor.getString(0) ;
		}
		finally {
			if( cursor != null ) cursor.close() ;
		}

		return sessionName ;
	}

	/**
	 * Rebuilds the whole list: for each type in the order below it loads the memos, puts a heading
	 * row before any group that has memos, and sets a new adapter. E.g. three session memos and no
	 * others give four rows, one heading showing the count 3 and then the three memos.
	 */
	private void showList()
	{
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext()) ;
		SQLiteDatabase mDB = helper.getReadableDatabase() ;

		// 1: セッション, 2: 演題, 5: 座長・演者, 4: 展示, 3: 個人
		int[] memoTypes = { MemoActivity.SESSION, MemoActivity.ENDAI, MemoActivity.PERSON, MemoActivity.EXHIBITOR, MemoActivity.KOJIN } ;

		// Must stay index-aligned with memoTypes: subTitles[i] is the heading for memoTypes[i].
		int[] subTitles = {
				R.string.sessionGroup,
				R.string.endaiGroup,
				R.string.personGroup,
				R.string.exhibitorGroup,
				R.string.kojinGroup} ;

		List<Memo> memoList = new ArrayList<Memo>() ;

		for( int i = 0 ; i < memoTypes.length ; i++ ) {

			List<Memo> lists = getMemoList( mDB, memoTypes[i]) ;

			// Empty groups get no heading. A heading is a Memo with id -1, type 0, blank date and
			// name, and the label plus count as its content, so getTitle returns that label.
			if( lists.size() > 0 ) {
				// 区切り行 (type 0)
				memoList.add(new Memo(
						-1L, 0, "",
						getResources().getString(subTitles[i])
						+ "\uff08" + lists.size() + "\uff09", "" ) );
			}

			memoList.addAll(lists) ;
		}

		memoAdapter_ = new CustomAdapter(
				getApplicationContext(), R.layout.memo_list_row, memoList) ;

		ListView listview = (ListView) findViewById(android.R.id.list) ;
		listview.setAdapter(memoAdapter_) ;

		// The empty view shows only when no type has any memo, since every non-empty group adds at
		// least a heading.
		if( memoList.size() == 0 ) {
			((TextView) findViewById(android.R.id.empty)).
				setVisibility(View.VISIBLE) ;
		}
		else {
			((TextView) findViewById(android.R.id.empty)).
				setVisibility(View.GONE) ;
		}

		mDB.close() ;
	}

	/**
	 * Loads memos of one type, newest first by the last_modified text. Each Memo keeps the first
	 * 16 characters of last_modified, so every stored value must be at least that long or
	 * substring throws.
	 */
	private List<Memo> getMemoList( SQLiteDatabase mDB, int type )
	{
		List<Memo> memoList = new ArrayList<Memo>() ;

		Cursor cursor = null ;

		try {
			String sql =
					"SELECT pk_trn_memo, last_modified, memo, name FROM trn_memo " +
					"WHERE type = ? " +
					"ORDER BY last_modified DESC" ;

			cursor = mDB.rawQuery(
					sql, new String[] { Integer.toString(type) } ) ;

			while( cursor.moveToNext() == true ) {
				Long   pkTrnMemo   = cursor.getLong(0) ;
				String lastModifed = cursor.getString(1).substring(0,16) ;
				String memo        = cursor.getString(2) ;
				String name        = cursor.getString(3) ;
				memoList.add( new Memo( pkTrnMemo, type, lastModifed, memo, name ) ) ;
			}
		}
		finally {
			if( cursor != null ) cursor.close() ;
		}

		return memoList ;
	}

	/**
	 * Adds point to the size stored in row 3 of sys_settei, saves it, sets MyFontSize.fontSize_
	 * and redraws the list. The smaller button works only above 12 and the larger only below 16;
	 * from 14, one tap on smaller stores 12 and greys that button, and one tap on larger stores 16
	 * and greys the larger one.
	 */
	private void setFontSize( int point )
	{
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext()) ;
		SQLiteDatabase mDB = helper.getReadableDatabase() ;

		String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3" ;
		Cursor cursor = mDB.rawQuery( sql, new String[0] ) ;

		cursor.moveToFirst() ;
		Integer fontSize = cursor.getInt(0) ;
		cursor.close() ;

		fontSize += point ;

		ContentValues values = new ContentValues() ;
		values.put( "font_size", fontSize ) ;
		mDB.update( "sys_settei", values, "pk_sys_settei=3", null ) ;

		// Listeners are set afresh on each call and replace earlier ones; a greyed button keeps
		// its old listeners, but a disabled view does not dispatch touches or clicks to them.
		if( fontSize > 12 ) {
			smallBtn_.setEnabled( true ) ;
			smallBtn_.setImageResource( R.drawable.btn_fontmin ) ;
			smallBtn_.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						smallBtn_.setImageResource( R.drawable.btn_fontmin_tap ) ;
						break ;
					default:
						smallBtn_.setImageResource( R.drawable.btn_fontmin ) ;
						break ;
					}
					return false ;
				}
			});
			smallBtn_.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					smallBtn_.setImageResource( R.drawable.btn_fontmin_tap ) ;
					setFontSize(-2) ;
				}
			});
		}
		else {
			smallBtn_.setEnabled( false ) ;
			smallBtn_.setImageResource( R.drawable.btn_fontmin_gray ) ;
		}

		if( fontSize < 16 ) {
			largeBtn_.setEnabled( true ) ;
			largeBtn_.setImageResource( R.drawable.btn_fontmax ) ;
			largeBtn_.setOnTouchListener( new View.OnTouchListener() {
				@Override
				public boolean onTouch( View v, MotionEvent event ) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						largeBtn_.setImageResource( R.drawable.btn_fontmax_tap ) ;
						break ;
					default:
						largeBtn_.setImageResource( R.drawable.btn_fontmax ) ;
						break ;
					}
					return false ;
				}
			});
			largeBtn_.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					largeBtn_.setImageResource( R.drawable.btn_fontmax_tap ) ;
					setFontSize(2) ;
				}
			});
		}
		else {
			largeBtn_.setEnabled( false ) ;
			largeBtn_.setImageResource( R.drawable.btn_fontmax_gray ) ;
		}

		mDB.close() ;

		// Set before notifyDataSetChanged so the redrawn rows read the new size.
		MyFontSize.fontSize_ = fontSize ;

		memoAdapter_.notifyDataSetChanged() ;
	}

	/*
	 * メモ変更時の処理
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Request code 0 is used by both the add button and the memo rows; the list is rebuilt
		// whatever the result code.
		if( requestCode == 0 ) {
			showList() ;
		}
	}

	/**
	 * Builds each row from the memo list it is given, inflating a new view every time instead of
	 * reusing convertView; heading rows of type 0 get the separator layout and all others the row
	 * layout.
	 */
	class CustomAdapter extends ArrayAdapter<Memo> {
		private LayoutInflater inflater ;
		private List<Memo> memos ;
		private int textViewResourceId ;
		private Context context ;

		public CustomAdapter(Context context, int textViewResourceId, List<Memo> memos ) {
			super( context, textViewResourceId, memos ) ;
			this.context = context ;
			this.textViewResourceId = textViewResourceId ;
			this.memos = memos ;
			this.inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent)
		{
			Memo memo = memos.get( position );
			View view ;

			// 区切り行
			if( memo.getType() == 0 ) {

				view = inflater.inflate(R.layout.memo_list_sep, null);

				TextView groupName = (TextView) view.findViewById(R.id.groupName);
				groupName.setText( memo.getTitle() );

				groupName.setTextSize(  MyFontSize.fontSize_ ) ;
			}
			else {

				view = inflater.inflate(textViewResourceId, null);

				LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
				linearLayout.setClickable(true) ;
				// The id and type ride on the view as tags so the click listener below can build
				// the editor intent from the tapped view.
				linearLayout.setTag( R.string.tag1, memo.getId()   ) ;
				linearLayout.setTag( R.string.tag2, memo.getType() ) ;

				linearLayout.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent( MemoListActivity.this, MemoActivity.class ) ;
							// Both extras go as strings, e.g. memo 12 of type 2 sends the texts 12
							// and 2.
							i.putExtra( "memoId", v.getTag(R.string.tag1).toString() ) ;
							i.putExtra( "type"  , v.getTag(R.string.tag2).toString() ) ;
							startActivityForResult( i, 0 ) ;
						}
					}
				) ;

				TextView title = (TextView) view.findViewById(R.id.title);
				title.setText( memo.getTitle() );

				title.setTextSize(  MyFontSize.fontSize_ ) ;

				TextView lastupDate = (TextView) view.findViewById(R.id.lastupdate);
				lastupDate.setText( memo.getLastModified() );

				lastupDate.setTextSize(  MyFontSize.fontSize_ ) ;

				ImageView detailButton = (ImageView) view.findViewById(R.id.detailButton) ;

				detailButton.setOnTouchListener( new View.OnTouchListener() {
					@Override
					public boolean onTouch( View v, MotionEvent event ) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							((ImageView)v).setImageResource( R.drawable.wn_list_info_tap ) ;
							break ;
						default:
							((ImageView)v).setImageResource( R.drawable.wn_list_info ) ;
							break ;
						}
						return false ;
					}
				});

				// The detail button's target depends on the memo type, and the id or name it needs
				// is put on the button's tag; personal memos and any other type hide the button.
				switch( memo.getType() ) {
				case MemoActivity.SESSION:
					// セッション

					detailButton.setTag(memo.getId()) ;

					detailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The memo id is sent as the session key in the text extra, the same
							// way getCsvFile treats a session memo's id as pk_trn_session.
							String memoId = v.getTag().toString() ;
							Intent intent = new Intent( MemoListActivity.this, SessionInfoActivity.class ) ;
							intent.putExtra( "text", memoId ) ;
							startActivity(intent) ;
						}
					});

					break ;
				case MemoActivity.ENDAI:
					// 演題

					detailButton.setTag(memo.getId()) ;

					detailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							final String memoId = v.getTag().toString() ;

							MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext()) ;
							SQLiteDatabase mDB = helper.getReadableDatabase() ;

							// The memo id is used as pk_trn_endai; this query finds that endai's
							// session, and the next collects the ids of endai in that session that
							// also have an endai memo (type 2).
							String sql = "SELECT fk_trn_session FROM trn_endai WHERE pk_trn_endai = ?" ;
							Cursor cursor = mDB.rawQuery(
									sql, new String[] { memoId } ) ;
							cursor.moveToFirst() ;
							String sessionId = cursor.getString(0) ;
							cursor.close() ;

							sql = "SELECT pk_trn_endai FROM trn_endai " +
								  "INNER JOIN trn_memo ON trn_endai.pk_trn_endai = trn_memo.pk_trn_memo " +
								  "WHERE fk_trn_session = ? AND trn_memo.type = 2" ;

							cursor = mDB.rawQuery(
									sql, new String[] { sessionId } ) ;

							List<Integer> items = new ArrayList<Integer>() ;

							while( cursor.moveToNext() == true ) {
								items.add(cursor.getInt(0)) ;
							}

							cursor.close() ;
							mDB.close() ;

							// The ids are passed as the text form of a List, e.g. [3, 7].
							PasswordChecker pChecker = new PasswordChecker( MemoListActivity.this, memoId, items.toString() ) ;
							pChecker.showPasswordCheckDialog() ;
						}
					});

					break ;
				case MemoActivity.EXHIBITOR:
					// 展示

					detailButton.setTag(memo.getId()) ;

					detailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Converted to an int because TenjiActivity gets the id as an int
							// extra, unlike the string ids sent to the other screens.
							final int memoId = Integer.valueOf(v.getTag().toString()) ;

							Intent intent = new Intent( MemoListActivity.this, TenjiActivity.class ) ;
							intent.putExtra( "id", memoId ) ;
							intent.putExtra( "showLink", 1 ) ;
							startActivity(intent) ;
						}
					});

					break ;
				case MemoActivity.PERSON:
					// 座長・演者

					detailButton.setTag(memo.getName()) ;

					// Person memos are keyed by name, not id, so the name goes on the tag and into
					// the name extra.
					detailButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final String name = v.getTag().toString() ;
							Intent intent = new Intent( MemoListActivity.this, ZachoEnjaActivity.class ) ;
							intent.putExtra( "name", name ) ;
							startActivity(intent) ;
						}
					});

					break ;
				default:
					detailButton.setVisibility(View.INVISIBLE) ;
					break ;
				}
			}

			return view;
		}
	}

	/**
	 * One list item: a stored memo, or a heading row when type is 0 and id is -1, with the heading
	 * label kept in content.
	 */
	private class Memo {

		private Long id;
		private int type ;
		private String content;
		private String lastModified;
		private String name ;

		public Memo(Long id, int memoType, String lastModified, String content, String name ) {
			this.id           = id ;
			this.type         = memoType ;
			this.content      = content ;
			this.lastModified = lastModified ;
			this.name         = name ;
		}

		public Long getId() {
			return id;
		}

		public int getType() {
			return type ;
		}

		public String getContent() {
			return content;
		}

		/**
		 * Returns the trimmed content up to its first line break, so a two-line memo shows only
		 * its first line; trim already removes leading breaks, so a break found here is never at
		 * index 0.
		 */
		public String getTitle() {
			String title = content.trim() ;

			int breakpoint = title.indexOf("\n") ;

			if( breakpoint > 0 ) {
				title = title.substring(0,breakpoint) ;
			}

			return title;
		}

		public String getLastModified() {
			return lastModified ;
		}

		public String getName() {
			return name ;
		}
	}
}
