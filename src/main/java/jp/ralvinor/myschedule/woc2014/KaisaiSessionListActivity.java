/*
 * Lists the sessions running right now, grouped under a header row for each venue, and reports the
 * row count to the calling activity as the result. onCreate runs the query from getSql once and
 * flattens the rows into objects_, inserting a HEADER ListItem whenever the venue name changes.
 * CustomAdapter renders each item as either a header or a session row. Session rows look up their
 * bookmark state in the database every time they are drawn. onRestart only asks the adapter to
 * redraw, which refreshes the bookmark icons without querying the session list again.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class KaisaiSessionListActivity extends ListActivity {
	/**
	 * Header and session items in display order, shared with the adapter, which holds the same
	 * list.
	 */
	protected List<ListItem> 	objects_;
	protected CustomAdapter		customAdapater_;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(getLayout());
		
		// 該当データがない時の表示内容を設定する
		TextView textView = (TextView)findViewById(android.R.id.empty);
		textView.setText(R.string.noNowOnSession);
		
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this.getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
		objects_  = new ArrayList<ListItem>();
        Cursor cursor = null;
        try {
           	String kaijo = "";
   	
        	cursor = mDB.rawQuery(getSql(), null);
        	// The query orders rows by venue key, so each venue's sessions arrive together.
        	while(cursor.moveToNext()) {
        		// 会場名が切り替わった場合は見出しを書く
        		if( kaijo.equals(cursor.getString(4)) != true ) {
        			kaijo = cursor.getString(4);
	        		objects_.add(new ListItem(0,kaijo,"",ListItem.HEADER)); 
        		}
        		
             	// セッション名を取得する
        		StringBuffer sessionName = new StringBuffer(cursor.getString(1));
        		
        		// 時間を取得する
        		String startTime = cursor.getString(2).replaceAll("^0","");
        		String endTime	 = cursor.getString(3).replaceAll("^0","");
        		// Each time loses one leading zero, so "09:30" and "10:00" give "9:30-10:00".
        		String time		 = String.format("%s-%s", startTime, endTime);
        		
        		String kyosaishaName = cursor.getString(5); 
        		// Null or empty co-host names add nothing to the title.
        		if( (kyosaishaName != null) && (kyosaishaName.equals("") != true) ) {
        			sessionName.append(String.format(getString(R.string.kyosaishaName), kyosaishaName));
        		}
        		
        		// The session key is kept in the item so the row's click can open that session.
        		objects_.add(new ListItem(cursor.getInt(0), sessionName.toString(), time , ListItem.DATA));
        	}
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        	if (mDB != null) mDB.close();
        }

		// The resource id 0 is never used for text, because getView inflates its own row layout.
		customAdapater_ = new CustomAdapter(this, 0 , objects_);
		setListAdapter(customAdapater_);

        // 親Activityにセッション数を伝える
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        // The count is the size of objects_, so header rows are included. For example, two venues
        // with three sessions give 5.
        bundle.putInt("count", objects_.size());
        data.putExtras(bundle);
        setResult(RESULT_OK, data);

	}
	
    /**
     * Inflates or reuses one row layout for both item kinds and shows either its date part or its
     * session part.
     */
    class CustomAdapter extends ArrayAdapter<ListItem> {
 
        private LayoutInflater inflater;
 
        public CustomAdapter(Context context, int textViewResourceId, List<ListItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 指定された位置のListItemを取得します
            final ListItem item = getItem(position);
 
            // リスト項目用のレイアウトが指定されていない場合のみ新規にViewを生成します
            View view;
            // A recycled row may last have shown the other item kind, so both branches set the
            // visibility of both layouts.
            if (null == convertView) {
                view = inflater.inflate(R.layout.kaisai_session_list_row, null);
            } else {
                view = convertView;
            }
 
            // 項目のヘッダーかどうか        
            if( item.isHeader() ) {
            	TextView textView = (TextView)view.findViewById(R.id.date);
            	textView.setText( item.getTitle() );
            	
            	LinearLayout dateLayout = (LinearLayout) view.findViewById(R.id.dateLayout);
            	// Header rows do not react to clicks.
            	dateLayout.setClickable(false);

                LinearLayout sessionLayout = (LinearLayout)view.findViewById(R.id.sessionLayout);
               	dateLayout.setVisibility(View.VISIBLE); 
                sessionLayout.setVisibility(View.GONE);
            }
            else{
                LinearLayout sessionLayout = (LinearLayout)view.findViewById(R.id.sessionLayout);
	            // The click handler reads the session key back from the view's tag.
	            sessionLayout.setTag( item.getSessionId() );
	            sessionLayout.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
                		// The tag is converted to text and parsed again, then sent as the "text"
                		// extra in string form.
                		Integer sessionId = Integer.valueOf(v.getTag().toString());
                		
                		Intent intent = new Intent(KaisaiSessionListActivity.this,SessionInfoActivity.class);
	    				intent.putExtra("text", sessionId.toString());
	    				startActivity(intent);
	            	}
	            });
	            
            	// セッションアイコンを設定する
            	ImageView sessionIcon = (ImageView)view.findViewById(R.id.sessionIcon);
            	sessionIcon.setImageResource(R.drawable.session);
            	Common.adjustIcon(getBaseContext(),sessionIcon);
            	
            	// 時間を設定する
            	TextView time = (TextView)view.findViewById(R.id.time);
            	time.setText(item.getTime());
            	time.setTextSize(MyFontSize.fontSize_);
            	
            	// セッション名を設定する
            	TextView session = (TextView) view.findViewById(R.id.session);
            	session.setText(Common.toPlainText(item.getTitle()));
            	
            	// ブックマーク有無のアイコンを設定する
            	MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            	// A database connection is opened and closed for every session row drawn.
            	SQLiteDatabase mDB   = helper.getReadableDatabase();
            	final float scale = getBaseContext().getResources().getDisplayMetrics().density;
            	ImageView bookmark = (ImageView) view.findViewById(R.id.bookmark); 
            	// Status 0 hides the icon, 1 shows bookmark_part, and any other value shows the
            	// full bookmark icon.
            	switch(Bookmark.bookmarkStatus(item.getSessionId(),mDB)) {
            	case	0:
            		bookmark.setVisibility(View.GONE);
            		break;
            	case	1:
                       	Common.adjustBookMarkIcon(getBaseContext(), bookmark);
                        bookmark.setImageResource(R.drawable.bookmark_part);
    					// This is 5 dp of right padding rounded to pixels. For example, density
    					// 1.5 gives 5 × 1.5 + 0.5 = 8.0, so 8 px.
    					bookmark.setPadding(0, 0, (int) (5 * scale + 0.5f), 0);
                    	bookmark.setVisibility(View.VISIBLE);
            		break;
            	default:
                	Common.adjustBookMarkIcon(getBaseContext(), bookmark);
            		bookmark.setImageResource(R.drawable.bookmark);
					bookmark.setPadding(0, 0, (int) (5 * scale + 0.5f), 0);
                 	bookmark.setVisibility(View.VISIBLE);
            		break;
            	}
            	mDB.close();
            	
                LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
               	dateLayout.setVisibility(View.GONE); 
                sessionLayout.setVisibility(View.VISIBLE);
            }
            
            return view;
        }
 
    }
 
    /**
     * Headers carry session key 0 and an empty time, and only the title is used when they are
     * drawn.
     */
    private class ListItem {
        public static final int HEADER	= 1;
        public static final int DATA	= 2;

        private Integer sessionId_;
        private String title_;
        private String time_;
        private int    type_;
 
        public ListItem(Integer sessionId, String title, String time, int type) {
            this.sessionId_ = sessionId;
            this.title_     = title;
            this.time_      = time;
            this.type_		= type;
        }
 
        public Integer getSessionId() {
            return this.sessionId_;
        }
 
        /**
         * Any type other than HEADER, including DATA, is treated as a session row.
         */
        public boolean isHeader() {
        	boolean ret;
        	if( type_ == HEADER ) {
        		ret = true;
        	}
        	else{
        		ret = false;
        	}
            return ret;
        }
        
        public String getTitle() {
            return this.title_;
        }
 
        public String getTime() {
            return this.time_;
        }
    }
    
    @Override
    public void onRestart() {
    	super.onRestart();
    	// Redraws the visible rows so bookmark changes made in other screens show up. The sessions
    	// themselves are not queried again, so the list still reflects onCreate's time.
    	customAdapater_.notifyDataSetChanged();
    }
    
    private	int getLayout(){
    	return R.layout.kaisai_session_list_view;
    }
    
    /**
     * Selects the sessions on today's internal date where start_time <= now < end_time, compared
     * as text. The date and time are formatted into the SQL string rather than bound as
     * parameters.
     */
    private String getSql() {
        Date date = Calendar.getInstance().getTime();
        
        // The date has no zero padding, for example "2014/3/5", and the time is 24-hour "HH:mm",
        // for example "09:05".
        DateFormat dateFormat = new SimpleDateFormat("yyyy/M/d");
        String nowDate = dateFormat.format(date);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String nowTime = timeFormat.format(date);
        
		String sql =
				"SELECT pk_trn_session, session_name, start_time, end_time, kaijo_name, kyosaisha_name " +
				"FROM vw_session " +
				"INNER JOIN mst_nittei ON fk_mst_nittei = pk_mst_nittei " +
				"INNER JOIN mst_kaijo ON fk_mst_kaijo = pk_mst_kaijo " +
				"WHERE kaisaibi_naibu = '%s' AND start_time <= '%s' AND '%s' < end_time " +
				"ORDER BY pk_mst_kaijo, start_time, pk_trn_session";
		// nowTime fills both time placeholders.
		sql =  String.format(sql, nowDate, nowTime, nowTime );
		return sql;
		
    }
}
