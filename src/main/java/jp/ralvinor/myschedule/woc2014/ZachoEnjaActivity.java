/*
 * Builds a scrollable list for the one person named in the launching intent's "name" extra. The
 * list holds a name header, then the sessions that person chairs, then the presentations where
 * they are presenter, then those where they are co-author, each section split by date rows.
 * onCreate runs every database query once and fills objects_, which CustomAdapter draws by row
 * type. onResume sets the bookmark and memo buttons and applies the stored font size; that state
 * lives in the database and is read again on each touch or click, through a new helper connection
 * that is closed afterwards. setFontSize uses smallBtn_, largeBtn_ and customAdapter_, which
 * onCreate assigns before onResume runs.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.PasswordChecker;

public class ZachoEnjaActivity extends ListActivity {
	
	/**
	 * Flat row list shared with customAdapter_. Insertion order is display order, so the name row
	 * is always first, and each non-empty section header comes directly before its rows.
	 */
	private List<Item> objects_;
	
	/** 個人名 */
	private String name_ = null;
	
	/** The customized adapter for this activity */
	private CustomAdapter customAdapter_;
	
	/** fontsize small button */
	private ImageView smallBtn_;

	/** fontsize large button */
	private ImageView largeBtn_;
	
	@Override
    public void onCreate(Bundle savedInstanceBundle){
		
        // All rows are built here, once; later font changes only call notifyDataSetChanged on this
        // same list, so nothing is queried again while the activity lives.
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.zacho_enja_view);

        // 選択された個人名の取得
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
        	// The raw name is kept as passed. Comparisons in the loops below run both sides
        	// through Common.toDisplayName, while the SQL filters strip spaces themselves.
        	name_ = bundle.getString("name");
        }
        
        // Only the title is set for the name row; every other field stays null because getView
        // reads just getTitle for ROWTYPE_NAME.
        objects_ = new ArrayList<Item>();
        // rowType - 0 : 名前の行として表示する 
        objects_.add(new Item(null, Common.toDisplayName(name_), null, null, null, null, null, Item.ROWTYPE_NAME, null));
        
        // One readable connection serves all the queries in onCreate and is closed after the
        // presentation loop; the adapter then reads only in-memory items.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        
        // 座長
        // rowtype - 2 : 日付の行として表示する
        // rowtype - 3 : データの行として表示する
        List<Item> sessions = new ArrayList<Item>();
        
        // Picks sessions whose chair name, with ASCII and full-width spaces removed, starts with
        // the person's name stripped the same way; substr compares only the first N characters, N
        // being the stripped name length. So a 4-character name also matches longer chair names
        // that share those 4 characters, and the loop below narrows the result. Single quotes are
        // doubled so the literal stays closed. The subquery reads from trn_endai, so only sessions
        // with at least one trn_endai row qualify. The outer join to trn_sikai yields one row per
        // chair, with sikai_name as column 8.
        String sql = "SELECT DISTINCT pk_trn_session, session_name, kaisaibi, kaisaibi_naibu, start_time, end_time, kaijo_name, kyosaisha_name, sikai_name"
            + " FROM vw_session"
            + " INNER JOIN mst_nittei ON pk_mst_nittei = fk_mst_nittei"
            + " INNER JOIN mst_kaijo ON pk_mst_kaijo = fk_mst_kaijo"
            + " INNER JOIN trn_sikai ON trn_sikai.fk_trn_session = vw_session.pk_trn_session"
            + " WHERE pk_trn_session IN ("
            +   "SELECT trn_endai.fk_trn_session"
            +   " FROM trn_endai"
            +   " INNER JOIN trn_sikai ON trn_sikai.fk_trn_session = trn_endai.fk_trn_session"
            +   " WHERE substr(replace(replace(sikai_name,' ',''),'\u3000',''), 1, " + name_.replaceAll("\u3000| ", "").length() + ") = '" + name_.replaceAll("\u3000| ", "").replaceAll("'", "''") + "'" // 名寄せ対応
            +   ")"
            + " ORDER BY fk_mst_nittei, start_time, fk_mst_kaijo";
        Cursor cursor = mDB.rawQuery(sql, null);
        String lastDate = "";
        // A date row is inserted whenever the kept row's date differs from the previous kept
        // row's. Rows dated A, A, B give Date(A), A1, A2, Date(B), B1, because ORDER BY puts
        // fk_mst_nittei first.
        while(cursor.moveToNext()){
        	// 表示名で比較する
        	if(Common.toDisplayName(name_).equals(Common.toDisplayName(cursor.getString(8)))){
        		if(!cursor.getString(2).equals(lastDate)){
        			sessions.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
        			lastDate = cursor.getString(2);
        		}
        		// Only the start time loses a leading zero here, so "09:00" becomes "9:00". The
        		// end time is passed as stored.
        		sessions.add(new Item(cursor.getString(0), Common.toSessionNameWithKyosai(getResources(), cursor.getString(1), cursor.getString(7)), cursor.getString(2), 
        				cursor.getString(3), cursor.getString(4).replaceAll("^0", ""), cursor.getString(5), cursor.getString(6), Item.ROWTYPE_DATA, Item.IS_SESSION));
        	}
        }
        cursor.close();
        // The chair header is added only when at least one session survived the filter, so an
        // empty section shows nothing.
        if(sessions.size() > 0){
            objects_.add(new Item(null, getResources().getString(R.string.zatyo), null, null, null, null, null, Item.ROWTYPE_POST, null));
        	objects_.addAll(sessions);
        }
        
        // 演者と抄録
        int[] eCategory = new int[]{R.string.enja, R.string.chosha};
        // The name is passed as a bind argument and matched anywhere inside chosha_name; below, only
        // rows whose display name equals the person's are kept, as in the chair section.
        cursor = mDB.rawQuery(
        		"SELECT fk_trn_endai, display_order, chosha_name"
        		+ " FROM trn_chosha"
        		+ " WHERE chosha_name LIKE '%' || ? || '%'",
        		new String[]{name_}
        );
        // Each matching author row is kept with its display_order for the role test, and its endai
        // id is appended to a comma-separated list for the IN clause. Ids 12 and 40 give "12,40".
        List<Chosha> choshaList = new ArrayList<Chosha>();
        StringBuffer inBfr = new StringBuffer();
        String sp = "";
        while(cursor.moveToNext()){
        	inBfr.append(sp);
        	inBfr.append(cursor.getString(0));
        	sp = ",";
        	choshaList.add(new Chosha(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();

        // Two passes run the same query. Pass 0 keeps rows where isEnja holds, under the
        // R.string.enja header; pass 1 keeps rows where isChosha holds, under R.string.chosha.
        // Only the role test and the header differ.
        for(int i = 0; i < eCategory.length; i++){
        
	        List<Item> endais = new ArrayList<Item>();
	        sql = "SELECT DISTINCT pk_trn_endai, endai_name, kaisaibi, kaisaibi_naibu, start_time, end_time, kaijo_name, kyodo_clear"
	                + " FROM trn_endai"
	                + " INNER JOIN vw_session ON vw_session.pk_trn_session = trn_endai.fk_trn_session"
	                + " INNER JOIN mst_nittei ON pk_mst_nittei = fk_mst_nittei"
	                + " INNER JOIN mst_kaijo ON pk_mst_kaijo = fk_mst_kaijo"
	                + " WHERE pk_trn_endai IN (" + inBfr.toString() + ")"
	                + " ORDER BY fk_mst_nittei, start_time, fk_mst_kaijo";
	        cursor = mDB.rawQuery(sql, null);
	        // lastDate is reset so each section starts with its own date row, even when the
	        // previous section ended on the same day.
	        lastDate = "";
	        while(cursor.moveToNext()){
	        	for(Chosha c: choshaList){
	        		
	        		// A row is kept for each Chosha entry that points at this presentation,
	        		// carries the person's display name and has a display_order that fits this
	        		// pass's role.
	        		if(
	        				cursor.getString(0).equals(c.getFkTrnEndai()) &&
	        				Common.toDisplayName(name_).equals(Common.toDisplayName(c.getChoshaName())) &&
	        				((i == 0 && isEnja(Integer.parseInt(c.getDisplayOrder()), cursor.getString(7))) || (i == 1 && isChosha(Integer.parseInt(c.getDisplayOrder()), cursor.getString(7))))
	        		){
	        			if(!cursor.getString(2).equals(lastDate)){
	        				endais.add(new Item(null, null, cursor.getString(2), null, null, null, null, Item.ROWTYPE_DATE, null));
	        				lastDate = cursor.getString(2);
	        			}
	        			
	        			// Unlike the session rows, both the start and the end time drop a leading
	        			// zero here.
	        			endais.add(new Item(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4).replaceAll("^0", ""),
	        					cursor.getString(5).replaceAll("^0", ""), cursor.getString(6), Item.ROWTYPE_DATA, Item.IS_ENDAI));
	        		}
	        	}
	        }
	        cursor.close();
	        // As with the chairs, the header and rows are added only when the pass kept something.
	        if(endais.size() > 0){
	            objects_.add(new Item(null, getResources().getString(eCategory[i]), null, null, null, null, null, Item.ROWTYPE_POST, null));
	        	objects_.addAll(endais);
	        }
        }
        
        mDB.close();
                
        // The customAdapter receives an arraylist
        customAdapter_ = new CustomAdapter(this, 0, objects_);
        setListAdapter(customAdapter_);
        
        // ホームボタンの設定
        final ImageView homeBtn = (ImageView) findViewById(R.id.home);
        // Swaps to the tapped image on press and back on any other action. Returning false leaves
        // the event unconsumed, so the click listener below still fires.
        homeBtn.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            homeBtn.setImageResource(R.drawable.btn_home_tap);
                            break;
                        default:
                            homeBtn.setImageResource(R.drawable.btn_home);
                            break;
                        }
                        return false;
                    }
                }
        );
        homeBtn.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) { 
                    	Intent intent = new Intent(ZachoEnjaActivity.this, MainActivity.class);
                    	// CLEAR_TOP brings back an existing MainActivity and removes the
                    	// activities above it, instead of stacking a new copy.
                    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    	intent.putExtra("noUpdate", true);
                    	startActivity(intent);
                    }
                }
        );
        
        // fontsize small button
        smallBtn_ = (ImageView) findViewById(R.id.small);
        // fontsize large button
        largeBtn_ = (ImageView) findViewById(R.id.large);
    }

	/**
	 * Presenter test. Display order 1 is always the presenter. When kyodo_clear is "1", every
	 * author with an order above 1 also counts, so order 3 with "1" is a presenter and order 3
	 * with "0" is not.
	 */
	private boolean isEnja(int displayOrder, String kyodoClear) {
		return displayOrder == 1 || ("1".equals(kyodoClear) && displayOrder > 1);
	}

	/**
	 * Co-author test: the order must be above 1 and kyodo_clear must not be "1". For any order of
	 * 1 or more, exactly one of isEnja and isChosha is true; for an order of 0 or less, neither
	 * is.
	 */
	private boolean isChosha(int displayOrder, String kyodoClear) {
		return displayOrder > 1 && !"1".equals(kyodoClear);
	}

	@Override
	public void onResume() {
		
		// Runs on every return to this screen, so the bookmark and memo icons pick up changes made
		// elsewhere, such as in MemoActivity. The listeners are replaced each time.
		super.onResume();

        // ブックマーク状態をセット
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this.getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        ImageView bookmark  = (ImageView) findViewById(R.id.bookmark);
        // Bookmarks are keyed by the person's display name, the same key used by the click handler
        // below.
        if ( BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB) ) {
        	bookmark.setImageResource(R.drawable.btn_bookmark_on);
        } else {
        	bookmark.setImageResource(R.drawable.btn_bookmark_off);
        }
        mDB.close();
        
        bookmark.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Each touch event opens and closes its own connection and reads the
                        // bookmark state again, so the pressed image matches the current state.
                        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
                        SQLiteDatabase mDB = helper.getReadableDatabase();
                        switch (event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                            	if ( BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB) ) {
                                    ((ImageView) v).setImageResource(R.drawable.btn_bookmark_on_tap);
                                } else {
                                    ((ImageView) v).setImageResource(R.drawable.btn_bookmark_off_tap);
                                }
                            	break;
                            default:
                            	if ( BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB) ) {
                            		((ImageView) v).setImageResource(R.drawable.btn_bookmark_on);
                            	} else {
                            		((ImageView) v).setImageResource(R.drawable.btn_bookmark_off);
                            	}
                                break;
                        }
                        mDB.close();
                        return false;
                    }
                }
        );
        bookmark.setOnClickListener(
        		new View.OnClickListener() {
                    public void onClick(View v) {
                        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
                        SQLiteDatabase mDB = helper.getReadableDatabase();
                        // Flips the stored state, marks a refresh through
                        // Common.setRefreshForBookmark, and sets the resting image for the new
                        // state. Android runs the click after the touch listener has handled the
                        // release with the old state, so this call sets the final image.
                        if ( BookmarkPerson.isBookmarked(Common.toDisplayName(name_), mDB) ) {
                        	BookmarkPerson.resetBookmark(Common.toDisplayName(name_), mDB);
                        	Common.setRefreshForBookmark(ZachoEnjaActivity.this);
                        	((ImageView) v).setImageResource(R.drawable.btn_bookmark_off);
                        } else {
                        	BookmarkPerson.setBookmark(Common.toDisplayName(name_), mDB);
                        	Common.setRefreshForBookmark(ZachoEnjaActivity.this);
                        	((ImageView) v).setImageResource(R.drawable.btn_bookmark_on);
                        }
                        mDB.close();
                    }
                }
        );
        
        // ボタンの表示変更
        ImageView memoButton = (ImageView) findViewById(R.id.memo);
        // The memo icon shows whether a person-type memo exists for this display name.
        if(hasMemo()){
        	memoButton.setImageResource(R.drawable.btn_memo_on);
        } else{
        	memoButton.setImageResource(R.drawable.btn_memo_off);
        }
        
        // ボタンの設定 tag1: person_id, tag2: type, tag3: title
        memoButton.setClickable(true);
        // The tags carry the memo id, type and title to the click handler. They are set on each
        // resume, so the id is either the newest existing memo's key or a fresh timestamp.
        memoButton.setTag(R.string.tag1, getPersonId());
        memoButton.setTag(R.string.tag2, Integer.toString(MemoActivity.PERSON));
        memoButton.setTag(R.string.tag3, Common.toDisplayName(name_));
        memoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    	if(hasMemo()){
                    		((ImageView)v).setImageResource(R.drawable.btn_memo_on_tap);
                    	} else{
                    		((ImageView)v).setImageResource(R.drawable.btn_memo_off_tap);
                    	}
                        break;
                    default:
                    	if(hasMemo()){
                    		((ImageView)v).setImageResource(R.drawable.btn_memo_on);
                    	} else{
                    		((ImageView)v).setImageResource(R.drawable.btn_memo_off);
                    	}
                        break;
                }
                return false;
            }
        });
        memoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Both branches start MemoActivity with the same extras; only the tapped image
            	// differs. When it returns, onResume runs again and refreshes the icons.
            	if(hasMemo()){
            		((ImageView)v).setImageResource(R.drawable.btn_memo_on_tap);
                          Intent intent = new Intent(ZachoEnjaActivity.this, MemoActivity.class);
                          intent.putExtra("memoId", (String)v.getTag(R.string.tag1));
                          intent.putExtra("type", (String)v.getTag(R.string.tag2));
                          intent.putExtra("title", (String)v.getTag(R.string.tag3));
                          startActivityForResult(intent, 0);
            	} else{
                    ((ImageView)v).setImageResource(R.drawable.btn_memo_off_tap);
                    Intent intent = new Intent(ZachoEnjaActivity.this, MemoActivity.class);
                    intent.putExtra("memoId", (String)v.getTag(R.string.tag1));
                    intent.putExtra("type", (String)v.getTag(R.string.tag2));
                    intent.putExtra("title", (String)v.getTag(R.string.tag3));
                    startActivityForResult(intent, 0);
            	}
            }
        });
        
        // A difference of 0 reads the stored size, sets the button states, writes the same value
        // back and applies it to MyFontSize.fontSize_.
        setFontSize(0);

	}

	/**
	 * Counts person-type memos whose name equals the display name. COUNT(*) always returns one
	 * row, so moveToFirst needs no check. The finally block closes both the cursor and the
	 * connection.
	 */
	private boolean hasMemo(){
		boolean hasMemo = false;
		
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
        
        Cursor cursor = null; 
        try {            
            // type 5: 個人のメモ
            cursor = mDB.rawQuery("SELECT COUNT(*) FROM trn_memo WHERE type = ? and name = ?", new String[]{Integer.toString(MemoActivity.PERSON), Common.toDisplayName(name_)});
            cursor.moveToFirst();
            int cnt = cursor.getInt(0);
            hasMemo = (cnt > 0);
        } finally {
            if (cursor != null){
                cursor.close();
            }
            if (mDB != null){
            	mDB.close();
            }
        }
        
        return hasMemo;
	}
	
	/**
	 * Returns the key of the newest person memo by descending pk_trn_memo, or a new 14-digit
	 * yyyyMMddHHmmss string when none exists. MemoActivity receives that string as "memoId".
	 */
	private String getPersonId(){
		
		String ret;
		
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
        
        Cursor cursor = null; 
        try {            
            cursor = mDB.rawQuery("SELECT pk_trn_memo FROM trn_memo WHERE type = ? and name = ? ORDER BY pk_trn_memo DESC", new String[]{Integer.toString(MemoActivity.PERSON), Common.toDisplayName(name_)});
            if(cursor.moveToNext()){
            	ret = cursor.getString(0);
            } else{
                // 新規追加用なのでタイムスタンプを
            	ret = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()).toString();
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
            if (mDB != null){
            	mDB.close();
            }
        }
        
        return ret;
	}

	// リストの行データ
	private class Item {

		/**
		 * Row kinds: NAME is the person header, POST a section header, DATE a day header, DATA a
		 * session or presentation row.
		 */
		public static final int ROWTYPE_NAME = 0;
		
		public static final int ROWTYPE_POST = 1;
		
		public static final int ROWTYPE_DATE = 2;

		public static final int ROWTYPE_DATA = 3;
		
		/**
		 * Set only on DATA rows to say which detail screen a tap opens; every other row leaves it
		 * null.
		 */
		public static final int IS_SESSION = 0;
		
		public static final int IS_ENDAI = 1;

    	/**
    	 * Used to parse dateNaibu followed by a start or end time. SimpleDateFormat parses
    	 * leniently by default, so the shortened "9:00" times still parse.
    	 */
    	private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";

		private String key;
        private String title;
        private String date;
        private String dateNaibu;
        private String start;
        private String end;
        private String kaijo;
		private int rowType;
        private Integer sessionOrEndai;

        public Item(String key, String title, String date, String dateNaibu, String start, String end, String kaijo, int rowType, Integer sessionOrEndai) {
        	this.key = key;
            this.title = title;
            this.date = date;
            this.dateNaibu = dateNaibu;
			this.start = start;
			this.end = end;
			this.kaijo = kaijo;
			this.rowType = rowType;
            this.sessionOrEndai = sessionOrEndai;
        }
    	
		public String getKey() {
			return key;
		}
		
        /**
         * A null or empty title is shown as a single full-width dash, so the row never looks
         * blank.
         */
        public String getTitle() {
        	if(title == null || title.equals("")){
        		return "\uff0d";
        	} else{
        		return title;
        	}
        }

        public String getDate() {
            return date;
        }

        /**
         * Start "9:00" and end "10:30" give "9:00 - 10:30".
         */
        public String getTime() {
        	return start + " - " + end;
        }

        public String getKaijo() {
        	return kaijo;
        }

        /**
         * True only when the current time lies strictly between start and end; at the exact start
         * instant it returns false. If either parse fails, it logs a warning and returns false.
         */
        public boolean isNowOn() {
        	boolean isNow = false;
        	Date nowDate = new Date();

            String start = dateNaibu + " " + this.start; 
            String end = dateNaibu + " " + this.end;
            
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
            Date startDate;
            Date endDate;
            try {
                startDate = sdf.parse(start);
            } catch (ParseException e) {
            	Log.w("MySchedule", e.getMessage());
                return isNow;
            }
            try {
                endDate = sdf.parse(end);
            } catch (ParseException e) {
            	Log.w("MySchedule", e.getMessage());
                return isNow;
            }
            
            if ( nowDate.after(startDate) && nowDate.before(endDate) ) {
            	isNow = true;
            }
            return isNow;
        }

		public boolean isName() {
			return this.rowType == ROWTYPE_NAME;
		}

		public boolean isPost() {
			return this.rowType == ROWTYPE_POST;
		}

		public boolean isDate() {
			return this.rowType == ROWTYPE_DATE;
		}

		public boolean isData() {
			return this.rowType == ROWTYPE_DATA;
		}

		/**
		 * Unboxes sessionOrEndai, so it is called only from getView's data-row branch, where every
		 * item carries IS_SESSION or IS_ENDAI.
		 */
		public boolean isSession() {
			return this.sessionOrEndai == IS_SESSION;
		}

		public boolean isEndai() {
			return this.sessionOrEndai == IS_ENDAI;
		}

    }   
    
    // customize the appearance of the row
    class CustomAdapter extends ArrayAdapter<Item>{

        private LayoutInflater inflater;

        public CustomAdapter(Context context, int textViewResourceId, List<Item> objects) {
            super(context, textViewResourceId, objects);
            // The inflater comes from the context once and is reused for every row that has no
            // recycled view.
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // Recycled views can come from any row type, so each branch below sets the visibility
            // of all four parts. Otherwise a reused view would still show parts of its earlier
            // row.
            final Item item = this.getItem(position);

            View view = convertView;

            if (view == null){
                view = inflater.inflate(R.layout.zacho_enja_list_row, null);
            }

            if(item.isName()){
            	
            	ImageView nameIcon = (ImageView) view.findViewById(R.id.nameIcon);
            	// Icons are decoded from files under MyResources.getImgPath() on every bind.
            	// BitmapFactory.decodeFile returns null when the file cannot be decoded, which
            	// leaves the image empty.
            	String imgFilepath = new File(MyResources.getImgPath(), "person.png").getPath();
        		Bitmap imgBitmap = BitmapFactory.decodeFile(imgFilepath);
        		nameIcon.setImageBitmap(imgBitmap);
            	
            	TextView listItem = (TextView) view.findViewById(R.id.name);
                listItem.setText(item.getTitle());
                // font size
                listItem.setTextSize(MyFontSize.fontSize_);

                LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
                LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
                LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
                TableLayout table = (TableLayout)view.findViewById(R.id.table);
                nameLayout.setVisibility(View.VISIBLE);
                postLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                table.setVisibility(View.GONE);
            } else if(item.isPost()){
            	TextView listItem = (TextView) view.findViewById(R.id.post);
                listItem.setText(item.getTitle());
                // font size
                listItem.setTextSize(MyFontSize.fontSize_);

                LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
                LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
                LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
                TableLayout table = (TableLayout)view.findViewById(R.id.table);
                nameLayout.setVisibility(View.GONE);
                postLayout.setVisibility(View.VISIBLE);
                dateLayout.setVisibility(View.GONE);
                table.setVisibility(View.GONE);
            } else if(item.isDate()){
            	TextView listItem = (TextView) view.findViewById(R.id.date);
                listItem.setText(item.getDate());
                // font size
                listItem.setTextSize(MyFontSize.fontSize_);

                LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
                LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
                LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
                TableLayout table = (TableLayout)view.findViewById(R.id.table);
                nameLayout.setVisibility(View.GONE);
                postLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.VISIBLE);
                table.setVisibility(View.GONE);
            } else{
                
                TableLayout tbLayout = (TableLayout) view.findViewById(R.id.table);
                tbLayout.setClickable(true);
                
                // A new listener is attached on each bind and captures this position's item, so a
                // recycled view opens the right target. Sessions open SessionInfoActivity with the
                // key as "text"; presentations go through the PasswordChecker dialog with the
                // endai key.
                tbLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	if(item.isSession()){
	                        Intent intent = new Intent(ZachoEnjaActivity.this, SessionInfoActivity.class);
	                        intent.putExtra("text", item.getKey());
	                        startActivity(intent);
                    	} else if(item.isEndai()){
                            PasswordChecker pChecker = 
                                    new PasswordChecker(ZachoEnjaActivity.this, item.getKey(), null);
                            pChecker.showPasswordCheckDialog();
                    	}
                    }
                });
                
                ImageView nameIcon = (ImageView) view.findViewById(R.id.icon);
                if(item.isSession()){
     	        	String imgFilepath = new File(MyResources.getImgPath(), "session.png").getPath();
            		Bitmap imgBitmap = BitmapFactory.decodeFile(imgFilepath);
            		nameIcon.setImageBitmap(imgBitmap);
                } else if(item.isEndai()){
     	        	String imgFilepath = new File(MyResources.getImgPath(), "presen.png").getPath();
            		Bitmap imgBitmap = BitmapFactory.decodeFile(imgFilepath);
            		nameIcon.setImageBitmap(imgBitmap);
                }
                
                // 開催中画像の表示
                if ( item.isNowOn() ) {
                	ImageView nowOnImg = (ImageView) view.findViewById(R.id.nowOn);
                	nowOnImg.setImageResource(R.drawable.ongoing);
                	nowOnImg.setVisibility(View.VISIBLE);
                } else {
                	ImageView nowOnImg = (ImageView) view.findViewById(R.id.nowOn);
                	nowOnImg.setVisibility(View.GONE);
                }
                
                TextView listItemTitle = (TextView) view.findViewById(R.id.title);
                // The title goes through Common.toPlainText before display; the raw title stays in
                // the item.
                listItemTitle.setText(Common.toPlainText(item.getTitle()));
                // font size
                listItemTitle.setTextSize(MyFontSize.fontSize_);
                
                TextView listItemDatetimeKaijo = (TextView) view.findViewById(R.id.timeAndKaijo);
                listItemDatetimeKaijo.setText(item.getTime() + " / " + item.getKaijo());
                // font size
                listItemDatetimeKaijo.setTextSize(MyFontSize.fontSize_);
                
                ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
	        	String imgFilepath = new File(MyResources.getImgPath(), "arrow03.png").getPath();
        		Bitmap imgBitmap = BitmapFactory.decodeFile(imgFilepath);
                arrow.setImageBitmap(imgBitmap);
                
                LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);
                LinearLayout postLayout = (LinearLayout)view.findViewById(R.id.postLayout);
                LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.dateLayout);
                nameLayout.setVisibility(View.GONE);
                postLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                tbLayout.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }
    
    // change the font size and update the small/large buttons
    private void setFontSize(int fontDiff) {

        // Reads font_size from settings row 3 and adds fontDiff, then sets the button states and
        // saves the result. For a stored 14, the large button gives 16, which is saved and
        // disables the large button; the small button gives 12, which disables the small button.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();

        String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
        Cursor cursor = mDB.rawQuery(sql, new String[]{});
        cursor.moveToFirst();
        Integer fontSize = cursor.getInt(0);
        cursor.close();
        Integer newFontSize = fontSize + fontDiff;
        
        // The small button is enabled only above 12. Each step is 2, so from 14 one press reaches
        // the lower bound.
        if( newFontSize > 12 ){

        	smallBtn_.setEnabled(true);
        	smallBtn_.setImageResource(R.drawable.btn_fontmin);
        	
            smallBtn_.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
                                break;
                            default:
                                smallBtn_.setImageResource(R.drawable.btn_fontmin);
                                break;
                            }
                            return false;
                        }
                    }
            );
            // A click re-enters setFontSize with -2, which re-reads the stored size and attaches
            // fresh listeners to both buttons.
            smallBtn_.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) { 
                        	smallBtn_.setImageResource(R.drawable.btn_fontmin_tap);
                        	setFontSize(-2);
                        }
                    }
            );
        } else {
        	smallBtn_.setEnabled(false);
        	smallBtn_.setImageResource(R.drawable.btn_fontmin_gray);
        }
        // The large button is enabled only below 16; its clicks re-enter setFontSize with +2.
        if( newFontSize < 16 ){

        	largeBtn_.setEnabled(true);
        	largeBtn_.setImageResource(R.drawable.btn_fontmax);

            largeBtn_.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
                                break;
                            default:
                                largeBtn_.setImageResource(R.drawable.btn_fontmax);
                                break;
                            }
                            return false;
                        }
                    }
            );
            largeBtn_.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                        	largeBtn_.setImageResource(R.drawable.btn_fontmax_tap);
                        	setFontSize(+2);
                        }
                    }
            );
        } else {
        	largeBtn_.setEnabled(false);
        	largeBtn_.setImageResource(R.drawable.btn_fontmax_gray);
        }
        
        ContentValues values = new ContentValues();
        values.put("font_size", newFontSize);
        // The value is saved, copied into the shared MyFontSize.fontSize_ that getView reads, and
        // the rows are redrawn only when it stays within 12 to 16.
        if ( (newFontSize >= 12) && (newFontSize <= 16) ) {
        	mDB.update("sys_settei", values, "pk_sys_settei=3", null);
    		MyFontSize.fontSize_ = newFontSize;
    		customAdapter_.notifyDataSetChanged();
        }
        
        mDB.close();
    }

    /**
     * 演題の著者を保管する
     */
    private class Chosha{

    	/**
    	 * Holds one author row from trn_chosha as strings. The display order is parsed with
    	 * Integer.parseInt only in the role test in onCreate.
    	 */
    	private String fkTrnEndai_ = "";
    	private String displayOrder_ = "";
    	private String choshaName_ = "";
    	
    	public Chosha(String fkTrnEndai, String displayOrder, String choshaName){
    		this.fkTrnEndai_ = fkTrnEndai;
    		this.displayOrder_ = displayOrder;
    		this.choshaName_ = choshaName;
    	}
    	/**
		 * @return the fkTrnEndai_
		 */
		public String getFkTrnEndai() {
			return fkTrnEndai_;
		}
		/**
		 * @return the displayOrder_
		 */
		public String getDisplayOrder() {
			return displayOrder_;
		}
		/**
		 * @return the choshaName_
		 */
		public String getChoshaName() {
			return choshaName_;
		}
    }
    
}
