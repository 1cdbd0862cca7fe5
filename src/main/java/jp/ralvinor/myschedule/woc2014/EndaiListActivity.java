/*
 * Shows search results as a list in which each session header row is followed by its presentation
 * rows, read from the local SQLite database using filters passed in the launching intent's extras.
 * onCreate first loads the font size into MyFontSize.fontSize_, because every row and header reads
 * it when drawn. loadObjects runs the query from getSql and flattens the ordered result into
 * objects_, which backs CustomAdapter; the adapter queries the database again for each row it
 * draws. onPause empties the list and onResume rebuilds it, then scrolls back to the last clicked
 * row. A click gathers the record ids of the neighbouring rows of the same type and opens
 * SessionInfoActivity or a PasswordChecker.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;
import jp.ralvinor.myschedule.woc2014.util.PasswordChecker;

public class EndaiListActivity extends ListActivity
{
	/**
	 * Flattened rows in display order: a session header (ROWTYPE_SESSION) and then one
	 * ROWTYPE_ENDAI row per presentation of that session. The current adapter is built on this
	 * list, so clearing or replacing it changes what the list view shows.
	 */
	protected List<CustomData>		objects_;
    protected CustomAdapter			customAdapater_;
    /**
     * Index of the last clicked row; onResume scrolls back to it. It starts at 0, the top of the
     * list.
     */
    private   int					position_ = 0;
    /**
     * Subclasses can override this to use another layout. That layout must contain
     * android.R.id.list and a TextView with android.R.id.empty, because onResume and onPause cast
     * that view without a null check.
     */
    protected void setLayout() {
		setContentView(R.layout.endai_list_view);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MyResources.setActivity( this );

		// Fontサイズを取得する
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		// Reads the font size from the sys_settei row whose key is 3. The result of moveToNext is
		// not checked, so that row has to exist before this screen opens.
		Cursor cursor = mDB.query("sys_settei", new String[] {"font_size"}, "pk_sys_settei=3", null, null, null, null );
		cursor.moveToNext( );
		// Shared static value that every TextView in getView and setSectionHeader uses. It must be
		// set before the adapter draws any row.
		MyFontSize.fontSize_ = cursor.getInt( 0 );
		cursor.close();
		mDB.close();
		
        // レイアウト
        setLayout();
        
        // 項目とアダプターを生成して関連づける
        objects_ = new ArrayList<CustomData>();
		// Must run before the adapter and the result count below, since both read objects_.
		loadObjects();
        customAdapater_ = new CustomAdapter(this, 0, objects_);
        setListAdapter(customAdapater_);

        // インテント
        Intent data = new Intent();  
        Bundle bundle = new Bundle();  
        // Counts header rows as well as presentations. For example, 2 sessions holding 3
        // presentations give 5. This count is set only here; the rebuild in onResume does not
        // update it.
        bundle.putInt("count", objects_.size());  
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        
        // 該当件数
        TextView resultCountView = (TextView) findViewById(R.id.resultCount);
		// The count view is optional in the layout. It is filled only when the intent carries
		// extras, and a "title" extra replaces the count text.
		if (resultCountView!=null){
			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				String title = extras.getString("title");
				if (title!=null){
					resultCountView.setText(title);
				}else{
					// Counts presentation rows only, so in the 2-session example above it shows 3,
					// not 5.
					resultCountView.setText( String.format(getString(R.string.resultCount), getEndaiCount()) );
				}
			}
		}
	}
	
	@Override
    public void onResume()
	{
		((TextView) findViewById(android.R.id.empty)).setText(getString(R.string.noMatchDatas));
		
		// Rebuilt on every resume because onPause cleared the previous list. A new adapter is
		// attached each time.
		objects_ = new ArrayList<CustomData>();
		loadObjects();
        customAdapater_ = new CustomAdapter(this, 0, objects_);
        setListAdapter(customAdapater_);
        
        ListView list = (ListView) findViewById(android.R.id.list);
        // Restores the position of the last clicked row, so returning from a detail screen keeps
        // the user's place.
        list.setSelection( position_ );
        
		super.onResume();
	}
	
	@Override
    public void onPause()
	{
		((TextView) findViewById(android.R.id.empty)).setText("");
		
		if( objects_ != null )
		{
			// Drops the loaded rows while paused; onResume reloads them from the database.
			objects_.clear();
		}
		
		if( customAdapater_ != null )
		{
			customAdapater_.clear();
		}
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		
		// Saved so that onResume can scroll back to this row.
		position_ = position;
		
		// 演題一覧からのクリック処理
		String itemText = Integer.toString( objects_.get(position).getRecordId() );
		int rowType = objects_.get(position).getRowType();

		// Collects the contiguous run of rows that have the clicked row's type. For rows
		// [S1,E10,E11,S2,E20], clicking index 2 walks back to E10 and stops at S1, then walks
		// forward and stops at S2, which gives [10,11]. A header is always followed by a
		// presentation, so clicking a header collects only its own id.
		final int ONESTEPBACK = position - 1;
		int nextPosition = position + 1;
		List<Integer> items = new ArrayList<Integer>();
		for( int i = ONESTEPBACK; i >= 0; i-- )
		{
			if( rowType == objects_.get(i).getRowType() )
			{
				items.add(objects_.get(i).getRecordId());
				continue;
			}
			break;	// Rowtypeが違ったらbreak。
		}
		while( objects_.size() > nextPosition )
		{
			if( rowType == objects_.get(nextPosition).getRowType() )
			{
				items.add(objects_.get(nextPosition).getRecordId());
				nextPosition++;
				continue;
			}
			break;	// Rowtypeが違ったらbreak。
		}
		items.add( objects_.get(position).getRecordId() );
		// The backward walk adds ids in descending order, so sorting gives ascending ids no matter
		// the click position.
		Collections.sort(items);	

		// The clicked id and the sorted neighbour ids go on to the next screen.
		startSecondActivity( rowType, itemText, items );
	}
	
	private int getEndaiCount()
	{
		// Counts presentation rows only; session headers are skipped.
		int endaiCount = 0;
		for( CustomData item : objects_ )
		{
			if(item.getRowType()==CustomData.ROWTYPE_ENDAI)
			{
				endaiCount++;
			}
		}
		return endaiCount;
	}

	protected void loadObjects() {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		
		String sql = getSql();
		Cursor cursor = mDB.rawQuery(sql, null);
		CustomData item;
		// Starting at 0 makes the first result row emit a header, assuming no session id is 0.
		// Rows (5,100),(5,101),(7,200) become S5,E100,E101,S7,E200.
		int oldSessionId = 0;
		while( cursor.moveToNext() )
		{
			// A header is emitted whenever the session id changes. This gives one header per
			// session only because getSql orders by session; an override of getSql must keep
			// column 0 as the session id, column 1 as the presentation id, and the same ordering.
			if( cursor.getInt(0) != oldSessionId )
			{
				item = new CustomData();
				item.setRowType( CustomData.ROWTYPE_SESSION );
				item.setRecordId( cursor.getInt(0) );
				item.setSessionId( cursor.getInt(0) );
				objects_.add(item);
			}

			item = new CustomData();
			item.setRowType( CustomData.ROWTYPE_ENDAI );
			item.setRecordId( cursor.getInt(1) );
			item.setSessionId( cursor.getInt(0) );
			objects_.add(item);
			
			// 最後に表示したセッションIDを保持しておく。
			oldSessionId = cursor.getInt(0);
		}
		cursor.close( );
		mDB.close( );
	}

	/**
	 * Builds the result query from the intent extras. Each filter is appended only when its extra
	 * is present and set.
	 */
	protected String getSql() {
		String keisikiId = "";
		String nitteiId = "";
		String kaijoId = "";
		String bunyaId = "";
		String gakkaiId = "";
		String endaiNo = "";
		String sessionName = "";
		String enjaName = "";
		String endaiName = "";
		String shozokuName = "";
		String shoroku = "";

    	Bundle extras = getIntent().getExtras();
    	if( extras != null )
    	{
    		keisikiId = extras.getString("keisikiId");
    		nitteiId = extras.getString("nitteiId");
        	kaijoId = extras.getString("kaijoId");
        	bunyaId = extras.getString("bunyaId");
        	gakkaiId = extras.getString("gakkaiId");
    		// Free-text filters pass through Common.getEscapeSqlValueForLike. The LIKE clauses
    		// below declare a backslash as their escape character.
    		endaiNo = Common.getEscapeSqlValueForLike(extras.getString("endaiNo"));
    		sessionName = Common.getEscapeSqlValueForLike(extras.getString("sessionName"));
    		enjaName = Common.getEscapeSqlValueForLike(extras.getString("enjaName"));
    		endaiName = Common.getEscapeSqlValueForLike(extras.getString("endaiName"));
    		shozokuName = Common.getEscapeSqlValueForLike(extras.getString("shozokuName"));
    		shoroku = Common.getEscapeSqlValueForLike(extras.getString("shoroku"));
    	}

		// リスト用のsqlを生成する。
		String sql = "SELECT DISTINCT trn_endai.fk_trn_session, trn_endai.pk_trn_endai FROM trn_endai ";
		sql += "INNER JOIN trn_chosha ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai ";
		sql += "INNER JOIN trn_session ON trn_endai.fk_trn_session = trn_session.pk_trn_session ";
		sql += "INNER JOIN trn_sikai ON trn_session.pk_trn_session = trn_sikai.fk_trn_session ";
		sql += "LEFT OUTER JOIN trn_chosha_shozoku ON trn_endai.pk_trn_endai = trn_chosha_shozoku.fk_trn_endai ";
		sql += "LEFT OUTER JOIN trn_sikai_shozoku ON trn_sikai_shozoku.fk_trn_session = trn_sikai.fk_trn_session ";
		// The constant true condition lets every filter append " AND ..." without tracking whether
		// it is the first condition.
		sql += "WHERE 1"; 
		// For id filters, "0" means no selection. toIdValue parses the id as a long, so a
		// non-numeric value throws NumberFormatException.
		if( keisikiId != null && !keisikiId.equals("0") )
		{
			sql +=  " AND fk_mst_keisiki=" + toIdValue(keisikiId);
		}
		if( nitteiId != null && !nitteiId.equals("0") )
		{
			// The date filter also accepts rows whose fk_mst_nittei equals
			// DataRetrieveUtil.NITTEI_E_POSTER_E_VIDEO. The parentheses keep that OR inside the
			// AND chain.
			sql +=  " AND (fk_mst_nittei=" + toIdValue(nitteiId)
				    + String.format(" OR fk_mst_nittei=%s) ",Integer.toString(DataRetrieveUtil.NITTEI_E_POSTER_E_VIDEO));
		}
		if( kaijoId != null && !kaijoId.equals("0") )
		{
			sql +=  " AND fk_mst_kaijo=" + toIdValue(kaijoId);
		}
		if( bunyaId != null && !bunyaId.equals("0") )
		{
			sql +=  " AND fk_mst_bunya=" + toIdValue(bunyaId);
		}
		if( gakkaiId != null && !gakkaiId.equals("0") )
		{
			sql +=  " AND fk_mst_gakkai=" + toIdValue(gakkaiId);
		}
		if( enjaName != null && !enjaName.equals("") )
		{
			// Removes ASCII and full-width spaces from each column before matching. The input can
			// match the author name, the author furigana, the chair name or the chair furigana. In
			// String.format, %% produces a literal %, so the pattern becomes '%value%'.
			sql += String.format(" AND (replace(replace(chosha_name, ' ', ''), '　', '') LIKE '%%%s%%' ESCAPE '\\' " +
					             "OR replace(replace(trn_chosha.furigana, ' ', ''), '　', '') LIKE '%%%s%%' ESCAPE '\\' " +
					             "OR replace(replace(trn_sikai.sikai_name, ' ', ''), '　', '') LIKE '%%%s%%' ESCAPE '\\' " +
					             "OR replace(replace(trn_sikai.furigana, ' ', ''), '　', '') LIKE '%%%s%%' ESCAPE '\\')",
					             enjaName, enjaName, enjaName, enjaName );
		}
		if( endaiNo != null && !endaiNo.equals("") )
		{
			sql += " AND (endai_number LIKE '%" + endaiNo + "%' ESCAPE '\\')";		
		}
		if( sessionName != null && !sessionName.equals("") )
		{
			// The session-name filter also matches the co-host name, kyosaisha_name.
			sql += " AND (session_name LIKE '%" + sessionName + "%' ESCAPE '\\'" +
				   " OR kyosaisha_name LIKE '%" + sessionName + "%' ESCAPE '\\')";
		}
		if( endaiName != null && !endaiName.equals("") )
		{
			sql += " AND endai_name LIKE '%" + endaiName + "%' ESCAPE '\\'";
		}
		if( shozokuName != null && !shozokuName.equals("") )
		{
			// Either the author's or the chair's affiliation can match. These come from LEFT OUTER
			// JOINs, so when no affiliation row exists the column is NULL and that side does not
			// match.
			sql += " AND (trn_chosha_shozoku.shozoku_name LIKE '%" + shozokuName + "%' ESCAPE '\\'" +
				   " OR trn_sikai_shozoku.shozoku_name LIKE '%" + shozokuName + "%' ESCAPE '\\')";
		}
		if( shoroku != null && !shoroku.equals("") )
		{
			sql += " AND shoroku LIKE '%" + shoroku + "%' ESCAPE '\\'";
		}
		// loadObjects depends on this ordering to group presentations under a single header.
		sql += " ORDER BY trn_endai.fk_trn_session, trn_endai.pk_trn_endai";

		return sql;
	}

	private static String toIdValue(String id)
	{
		// Trims the value and normalises it through Long, so " 012 " becomes "12".
		return Long.toString(Long.parseLong(id.trim()));
	}
	
	protected void startSecondActivity(int rowType, String itemText, List<Integer> items)
	{
		// A header row opens the session detail screen with the session id in "text". A
		// presentation row goes through PasswordChecker with its id and the neighbour list as
		// List.toString text, such as "[10, 11]".
		if(rowType==CustomData.ROWTYPE_SESSION)
		{
			// 関連するセッション情報
			Intent intent = new Intent(this, SessionInfoActivity.class);
			intent.putExtra("text", itemText);
			startActivity(intent);
		}
		else
		{
			// 演題情報
			PasswordChecker pChecker = new PasswordChecker(this, itemText, items.toString());
			pChecker.showPasswordCheckDialog();
		}
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		// Redraws the visible rows after returning. onResume, which follows onRestart, also
		// rebuilds the whole list.
		updateListView();
	}
	
	protected void updateListView()
	{
		customAdapater_.notifyDataSetChanged();
	}
	
	protected void addBookmarkIcon( SQLiteDatabase mDB, LinearLayout subLayout, int endaiId ) {
		// The icon is added after the presentation-number text. That text has weight 1, so the
		// icon sits at the right edge.
		if( Bookmark.isEndaiBookmarked(endaiId, mDB) )
		{
			ImageView imageView = new ImageView( getApplicationContext() );
			imageView.setImageResource(R.drawable.bookmark);
			Common.adjustBookMarkIcon( getBaseContext(), imageView );
			final float scale = getBaseContext().getResources().getDisplayMetrics().density;
			// Converts 5dp to pixels with rounding. At density 2.0 this is 5*2+0.5 = 10.5, which
			// truncates to 10px of right padding.
			imageView.setPadding( 0, 0, (int) (5 * scale + 0.5f),0 );
			subLayout.addView( imageView );
		}
	}
	
	/**
	 * リマインダーを登録するボタンを表示する
	 */
	protected void addAlertButton( int pkTrnSession, LinearLayout layout, SQLiteDatabase mDB )
	{
		// ここでは何もしない
	}
	
	/**
	 * セクションヘッダーの背景を設定する
	 */
	protected void setSectionHeaderBackground( LinearLayout layout )
	{
		// Subclasses can override this to change the colour of the header background.
		layout.setBackgroundResource(R.drawable.detail_search_result_color);
	}
	
	/**
	 * Builds a session header from one trn_session row joined with its type, date and room
	 * masters. The fields are added in order: status icon, type, name, room, time, chairs and
	 * chair affiliations.
	 */
	private void setSectionHeader( LinearLayout layout, SQLiteDatabase mDB, int sessionId )
	{
		setSectionHeaderBackground( layout );

		// セッション情報を取得する
		String sql = "SELECT mst_keisiki.keisiki_name, trn_session.session_name, mst_kaijo.kaijo_name, " +
			    "mst_nittei.kaisaibi, trn_session.start_time, trn_session.end_time, trn_session.kyosaisha_name, " +
			    "mst_nittei.kaisaibi_naibu " +
			    "FROM trn_session " +
				"INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki " +
				"INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei " +
				"INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " +
				"WHERE pk_trn_session=?";
		Cursor cursor = mDB.rawQuery(sql, new String[] {Integer.toString(sessionId)});
		cursor.moveToNext();

		// 開催日が本日で、かつ、時間内である場合
		String date=cursor.getString(7);
		String start=cursor.getString(4);
		String end=cursor.getString(5);
		
		// When Common.isNowOn reports the session as running, an in-progress icon is placed on its
		// own line above the type name.
		if(Common.isNowOn( date, start, end ) ){
			ImageView imageView = new ImageView(getApplicationContext());
			imageView.setImageResource(R.drawable.ongoing);
			LinearLayout subLayout = new LinearLayout(getApplicationContext());
			subLayout.setOrientation(LinearLayout.HORIZONTAL);
			subLayout.setGravity(Gravity.LEFT);
			subLayout.addView(imageView);
			layout.addView(subLayout);
		}
		TextView textView = new TextView( getApplicationContext() );
		textView.setText( cursor.getString(0) );
		textView.setTextSize(MyFontSize.fontSize_);
		textView.setTextColor(Color.rgb(0x55, 0x55, 0x55));
		layout.addView( textView );
		
		LinearLayout subLayout = new LinearLayout( getApplicationContext() );
		subLayout.setOrientation( LinearLayout.HORIZONTAL );
		layout.addView( subLayout );
		
		ImageView imageView = new ImageView( getApplicationContext() );
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.session);
		imageView.setImageBitmap( bitmap );
		Common.adjustIcon( getBaseContext(), imageView );
		subLayout.addView( imageView );
		
		TextView textView1 = new TextView( getApplicationContext() );
		// The session name is combined with the co-host name (column 6) before markup is converted
		// to plain text.
		textView1.setText(Common.toPlainText(Common.toSessionNameWithKyosai(getResources(), cursor.getString(1), cursor.getString(6) )));
		textView1.setTextSize(MyFontSize.fontSize_);
		textView1.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		textView1.setTypeface(Typeface.DEFAULT_BOLD);
		subLayout.addView( textView1 );

		LinearLayout subLayout1 = new LinearLayout( getApplicationContext() );
		subLayout1.setOrientation( LinearLayout.HORIZONTAL );
		layout.addView( subLayout1 );
		ImageView imageView1 = new ImageView( getApplicationContext() );
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.kaijou);
		imageView1.setImageBitmap( bitmap );
		Common.adjustIcon( getBaseContext(), imageView1 );
		subLayout1.addView( imageView1 );
		TextView textView2 = new TextView( getApplicationContext() );
		textView2.setText( cursor.getString(2) );
		textView2.setTextSize(MyFontSize.fontSize_);
		textView2.setTextColor(Color.rgb(0x55, 0x55, 0x55));
		subLayout1.addView( textView2 );
		
		LinearLayout subLayout2 = new LinearLayout( getApplicationContext() );
		subLayout2.setOrientation( LinearLayout.HORIZONTAL );
		layout.addView( subLayout2 );
		ImageView imageView2 = new ImageView( getApplicationContext() );
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.time);
		imageView2.setImageBitmap( bitmap );
		Common.adjustIcon( getBaseContext(), imageView2 );
		subLayout2.addView( imageView2 );
		TextView textView3 = new TextView( getApplicationContext() );
		// Formats the time as "date start - end" from columns 3, 4 and 5.
		textView3.setText( String.format( "%s %s - %s", cursor.getString(3), cursor.getString(4), cursor.getString(5) ) );
		textView3.setTextSize(MyFontSize.fontSize_);
		textView3.setTextColor(Color.rgb(0x55, 0x55, 0x55));
		subLayout2.addView( textView3 );
		
		LinearLayout subLayout3 = new LinearLayout( getApplicationContext() );
		subLayout3.setOrientation( LinearLayout.HORIZONTAL );
		layout.addView( subLayout3 );
		ImageView imageView3 = new ImageView( getApplicationContext() );
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.zacho);
		imageView3.setImageBitmap( bitmap );
		Common.adjustIcon( getBaseContext(), imageView3 );
		subLayout3.addView( imageView3 );
		TextView textView4 = new TextView( getApplicationContext() );
		textView4.setText( Common.getSikaishaList( mDB, sessionId ) );
		textView4.setTextSize(MyFontSize.fontSize_);
		textView4.setTextColor(Color.rgb(0x55, 0x55, 0x55));
		subLayout3.addView( textView4 );
		
		// Closed only after every column has been read, because the chair-affiliation query below
		// reuses the variable.
		cursor.close();
		
		// 座長の所属を表示する
		if( Common.hasShozoku(mDB, sessionId) )
		{
			sql = "SELECT display_order, shozoku_name " +
					"FROM trn_sikai_shozoku " +
					"WHERE fk_trn_session=? " +
					"ORDER BY display_order";
			cursor = mDB.rawQuery(sql, new String[]{Integer.toString(sessionId)});
			String shozoku = "";
			String delimiter = "";
			while( cursor.moveToNext() )
			{
				// Joins entries as "order:name" with a full-width comma between them, giving
				// "1:A、2:B". The first entry has no delimiter.
				shozoku += String.format("%s%d:%s", delimiter, cursor.getInt(0), Common.toPlainText(cursor.getString(1)) );
				delimiter = "、";
			}
			cursor.close( );
			if(!shozoku.equals(""))
		  	{
				LinearLayout subLayout4 = new LinearLayout( getApplicationContext() );
				subLayout4.setOrientation( LinearLayout.HORIZONTAL );
				layout.addView( subLayout4 );

				ImageView imageView4 = new ImageView( getApplicationContext() );
				bitmap = BitmapFactory.decodeResource(getResources(),
				        R.drawable.building_chair);
				imageView4.setImageBitmap( bitmap );
				Common.adjustIcon( getBaseContext(), imageView4 );
				subLayout4.addView( imageView4 );

				TextView textView5 = new TextView( getApplicationContext() );
				textView5.setText( shozoku );
				textView5.setTextSize(MyFontSize.fontSize_);
				textView5.setTextColor(Color.rgb(0x55, 0x55, 0x55));
				subLayout4.addView( textView5 );
			}
		}
		
		// A hook for subclasses; the base class adds no reminder button.
		addAlertButton( sessionId, layout, mDB );
	}
	
	/**
	 * Draws each row directly from the database. A header row gets session details; a presentation
	 * row gets its number, bookmark, title, first author and affiliations.
	 */
	class CustomAdapter extends ArrayAdapter<CustomData>
	{
		private LayoutInflater layoutInflater_;

		private CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects)
		{
			super(context, textViewResourceId, objects);
			layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			CustomData item = getItem(position);
			LinearLayout layout;
			// セルの再生成を極力おさえる
			if( convertView == null )
			{
				convertView = layoutInflater_.inflate(R.layout.endai_list_row, null);
		   		layout = (LinearLayout) convertView.findViewById(R.id.LinearLayoutEndaiListRow);
			}
			else
			{
		   		layout = (LinearLayout) convertView.findViewById(R.id.LinearLayoutEndaiListRow);
		   		// Rows are built by adding child views, and a recycled row may have shown either
		   		// row type. Its old children are therefore removed before new ones are added.
		   		layout.removeAllViews();
			}
			
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
			// Opened for each drawn row and closed once at the end, after both branches.
			SQLiteDatabase mDB = helper.getReadableDatabase();

			if( item.getRowType() != CustomData.ROWTYPE_SESSION )
			{
				//セクションヘッダ以外
				layout.setBackgroundResource(R.drawable.list_view_background);

				String sql = "SELECT endai_number, endai_name FROM trn_endai WHERE pk_trn_endai=?";
				Cursor cursor = mDB.rawQuery(sql, new String[] {Integer.toString(item.getRecordId())});
				cursor.moveToNext();

				LinearLayout subLayout = new LinearLayout(getApplicationContext());
				subLayout.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(subLayout);
				TextView textView = new TextView(getApplicationContext());
				textView.setText(cursor.getString(0));
				textView.setTextSize(MyFontSize.fontSize_);
				textView.setTextColor(Color.rgb(0x55, 0x55, 0x55));
				// Bookmarkを右寄せにするため残りの幅を埋める
				LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
				textView.setLayoutParams(layoutParams);
				subLayout.addView(textView);
				addBookmarkIcon(mDB, subLayout, item.getRecordId());

				String endaiName = cursor.getString(1);
				// The title line is added only when the presentation has a non-empty name.
				if (!endaiName.equals(""))
				{
					LinearLayout subLayout1 = new LinearLayout(getApplicationContext());
					subLayout1.setOrientation(LinearLayout.HORIZONTAL);
					layout.addView(subLayout1);
					ImageView imageView = new ImageView(getApplicationContext());
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.presen);
					imageView.setImageBitmap(bitmap);
					Common.adjustIcon(getBaseContext(), imageView);
					subLayout1.addView(imageView);
					TextView textView1 = new TextView(getApplicationContext());
					textView1.setText(Common.toPlainText(endaiName));
					textView1.setTextSize(MyFontSize.fontSize_);
					textView1.setTextColor(Color.rgb(0x00, 0x00, 0x00));
					subLayout1.addView(textView1);
				}
				cursor.close();
				
				LinearLayout subLayout1 = new LinearLayout(getApplicationContext());
				subLayout1.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(subLayout1);
				sql = "SELECT post, chosha_name, shozoku_list FROM trn_chosha WHERE fk_trn_endai=? ORDER BY display_order";
				cursor = mDB.rawQuery(sql, new String[] {Integer.toString(item.getRecordId())});
				// Only the first author row (by display_order) is read, so the delimiter stays
				// empty and choshaList holds a single name.
				cursor.moveToFirst();

				String choshaList = "";
				String shozokuList = "";
				String delimiter = "";
				String name = "";
				shozokuList = cursor.getString(2);
				name = Common.toDisplayName(cursor.getString(1));
				if( cursor.getString(0)!= null && !cursor.getString(0).equals("") )
				{
					// A non-empty post is put in front of the name with a full-width parenthesis,
					// so post "A" and name "B" give "A）B".
					name = cursor.getString(0) + "）" + name;
				}
				if( shozokuList != null && !shozokuList.equals("") )
				{
					// When the author lists affiliations, they are appended after a colon, as in
					// "A）B:1,2".
					choshaList = choshaList + String.format("%s%s:%s", delimiter, Common.toPlainText(name), shozokuList );
				}
				else
				{
					choshaList = choshaList + String.format("%s%s", delimiter, Common.toPlainText(name));
				}
				cursor.close();

				
				TextView textView1 = new TextView(getApplicationContext());
				// The author line is shown only when the text is not empty and is not a lone ASCII
				// or full-width hyphen.
				if( choshaList!=null && !"".equals(choshaList) && !"-".equals(choshaList) && !"－".equals(choshaList) )
				{
					ImageView imageView = new ImageView(getApplicationContext());
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user);
					imageView.setImageBitmap(bitmap);
					Common.adjustIcon(getBaseContext(), imageView);
					subLayout1.addView(imageView);
				
					textView1.setText(choshaList);
					textView1.setTextSize(MyFontSize.fontSize_);
					textView1.setTextColor(Color.rgb(0x55, 0x55, 0x55));
					subLayout1.addView(textView1);
				}

				// The first author's shozoku_list goes into IN (...), so "1,2" selects
				// affiliations 1 and 2 of this presentation.
				sql = String.format("SELECT display_order, shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai=? AND display_order IN (%s) ORDER BY display_order", shozokuList);
				cursor = mDB.rawQuery(sql, new String[] {Integer.toString(item.getRecordId())});
				String shozoku = "";
				String delimiter1 = "";
				while (cursor.moveToNext())
				{
					// Uses the same "order:name" format and full-width comma as the chair
					// affiliations.
					shozoku += String.format("%s%d:%s", delimiter1, cursor.getInt(0), Common.toPlainText(cursor.getString(1)));
					delimiter1 = "、";
				}
				cursor.close();
				
				if (!shozoku.equals(""))
				{
					LinearLayout subLayout2 = new LinearLayout( getApplicationContext() );
					subLayout2.setOrientation( LinearLayout.HORIZONTAL );
					layout.addView( subLayout2 );

					ImageView imageView = new ImageView( getApplicationContext() );
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.building);
					imageView.setImageBitmap( bitmap );
					Common.adjustIcon( getBaseContext(), imageView );
					subLayout2.addView( imageView );

					TextView textView2 = new TextView( getApplicationContext() );
					textView2.setText( shozoku );
					textView2.setTextSize(MyFontSize.fontSize_);
					textView2.setTextColor(Color.rgb(0x55, 0x55, 0x55));
					subLayout2.addView( textView2 );				
			  	}
			}
			else
			{
				// For header rows, recordId holds the session id.
				setSectionHeader( layout, mDB, item.getRecordId() );
			}

			mDB.close();
			
			return convertView;
		}
	}	// end: class CustomAdapter
	
	/**
	 * A single list entry, either a session header or a presentation. The shown code only sets its
	 * fields in loadObjects.
	 */
	class CustomData
	{
		private int rowType_;
		private int recordId_;	// セクションヘッダーの場合：sessionid、演題の場合：endaiid
		/**
		 * Set for both row types; for a header it equals recordId_.
		 */
		private int sessionId_;

		/**
		 * Private constants in a nested class, which the enclosing activity can still read under
		 * Java's access rules.
		 */
		private static final int ROWTYPE_SESSION = 1;
		private static final int ROWTYPE_ENDAI = 2;

		private void setRowType(int rowType)
		{
			rowType_ = rowType;
		}
		private void setRecordId(int recordId)
		{
			recordId_ = recordId;
		}
		private void setSessionId(int sessionId)
		{
			sessionId_ = sessionId;
		}

		private int getRowType()
		{
			return rowType_;
		}
		private int getRecordId()
		{
			return recordId_;
		}
		private int getSessionId()
		{
			return sessionId_;
		}
	}	// end: class CustomData
}
