/*
 * Lists the sessions of one venue, named by the "kaijoNo" extra, splitting them by the current
 * date and time into either a running-and-upcoming view or a past view, chosen by two tab buttons.
 * onCreate records the date and time once and wires the home, map and tab buttons. onResume and
 * each tab click rebuild objects_ through loadObjects and wrap it in a new CustomAdapter.
 * nowShowing_ is the shared state that decides which queries loadObjects runs. CustomAdapter draws
 * every item type with one row layout, showing only the section that type needs.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class KaijoKaisaiSessionListActivity extends ListActivity {
    /**
     * The two values nowShowing_ can take; loadObjects runs the running-and-upcoming queries for 0
     * and the past query for anything else.
     */
    private static final int NOW_ON_SESSION = 0;
    private static final int PAST_SESSION = 1;
    /**
     * Venue key kept as a string. It must be present and numeric, because onCreate and the map
     * click call Integer.valueOf on it, which throws NumberFormatException for null or non-digits.
     * It is also spliced into the SQL in loadObjects.
     */
    private String kaijoNo_;
    private Integer nowShowing_ = 0;  // 表示中の画面
    /**
     * Backing list of the current adapter; it is replaced on every rebuild, and the
     * running-and-upcoming branch of loadObjects appends to it, so it must be a fresh empty list
     * before that call.
     */
    private List<ListItem> objects_;
    private CustomAdapter customAdapter_;
    /**
     * nowDate_ and nowTime_ are set only in onCreate, so lists rebuilt later by onResume or a tab
     * click still compare against the moment the screen was created.
     */
    private String nowDate_;  // 現在の日付
    private String nowTime_;  // 現在の時刻

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kaijo_session_list_view);

        // 現在日時を取得
        Date now = Calendar.getInstance().getTime();
        // Zero-padded patterns make string order match time order, which the SQL string
        // comparisons depend on: 7 March 2014 at 9:05 gives "20140307" and "09:05", and "09:05" <
        // "10:00" holds as text.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        nowDate_ = dateFormat.format(now);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm");
        nowTime_ = timeFormat.format(now);

        // Intentの取得
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when "nowShowing" is absent, which is NOW_ON_SESSION, so a
            // missing extra opens the running-and-upcoming view.
            kaijoNo_ = extras.getString("kaijoNo");
            nowShowing_ = extras.getInt("nowShowing");
            if (nowShowing_ == null) {
                nowShowing_ = NOW_ON_SESSION;        // 開催中セッション画面表示
            }
        }

        // TOPへの戻るボタン
        final ImageView homeBtn = (ImageView) findViewById(R.id.home);
        homeBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN shows the pressed image; every other action, such as up, move or
                // cancel, puts the normal image back. Returning false leaves the event unconsumed,
                // so the click listener still fires.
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
        });
        homeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(KaijoKaisaiSessionListActivity.this, MainActivity.class);
                // CLEAR_TOP finishes the activities above an existing MainActivity in the task,
                // this one included, instead of stacking another copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("noUpdate", true);
                startActivity(intent);
            }
        });

        // マップアイコン
        final ImageView mapBtn = (ImageView) findViewById(R.id.map);
        // 開催中セッションタブ
        final Button nowOnBtn = (Button) findViewById(R.id.nowOnBtn);
        // 過去セッションタブ
        final Button pastBtn = (Button) findViewById(R.id.pastBtn);

        // The initial state marks the upcoming tab as selected; the block at the end of onCreate
        // switches the look to the past tab when the screen opens on the past list.
        nowOnBtn.setText(getString(R.string.futureSessionTab));
        pastBtn.setText(getString(R.string.pastSessionTab));
        nowOnBtn.setBackgroundResource(R.drawable.shape_button_tab_on);
        pastBtn.setBackgroundResource(R.drawable.shape_button_tab);

        // 会場の存在確認でマップアイコンの有効・無効を切り替え
        SQLiteDatabase mDB = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
        if (Common.isExistKaijo(mDB, Integer.valueOf(kaijoNo_))) {
            mapBtn.setEnabled(true);
            mapBtn.setImageResource(R.drawable.btn_shoroku_map);
        } else {
            mapBtn.setEnabled(false);
            mapBtn.setImageResource(R.drawable.btn_shoroku_map_gray);
        }
        mDB.close();

        mapBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mapBtn.setImageResource(R.drawable.btn_shoroku_map_tap);
                        break;
                    default:
                        mapBtn.setImageResource(R.drawable.btn_shoroku_map);
                        break;
                }
                return false;
            }
        });

        // ピンドロップマップへ遷移
        mapBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentの生成
                Intent intent = new Intent(KaijoKaisaiSessionListActivity.this, PinDropMapActivity.class);
                // The venue number goes to the map screen as an Integer under "no", not as the
                // string this screen received.
                intent.putExtra("no", Integer.valueOf(kaijoNo_));
                startActivity(intent);
            }
        });

        // 開催中セッションボタン押下イベント
        nowOnBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped tab becomes unclickable and the other one clickable. nowShowing_ must
                // be set before loadObjects, which reads it to choose the queries.
                nowOnBtn.setClickable(false);
                nowOnBtn.setBackgroundResource(R.drawable.shape_button_tab_on);
                pastBtn.setClickable(true);
                pastBtn.setBackgroundResource(R.drawable.shape_button_tab);
                nowShowing_ = NOW_ON_SESSION;
                // リストの取得
                objects_ = new ArrayList<ListItem>();
                // リストの設定
                loadObjects();
                // A new adapter is built for each rebuild. getView is overridden and inflates its
                // own row layout, so the resource id 0 is not used for rows.
                customAdapter_ = new CustomAdapter(KaijoKaisaiSessionListActivity.this, 0, objects_);
                // リストの表示を更新する
                setListAdapter(customAdapter_);
            }
        });

        // 過去セッションボタン押下イベント
        pastBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nowOnBtn.setClickable(true);
                nowOnBtn.setBackgroundResource(R.drawable.shape_button_tab);
                pastBtn.setClickable(false);
                pastBtn.setBackgroundResource(R.drawable.shape_button_tab_on);
                nowShowing_ = PAST_SESSION;
                // リストの取得
                objects_ = new ArrayList<ListItem>();
                // リストの設定
                loadObjects();
                customAdapter_ = new CustomAdapter(KaijoKaisaiSessionListActivity.this, 0, objects_);
                // リストの表示を更新する
                setListAdapter(customAdapter_);
            }
        });

        // Opened on the past list (nowShowing extra): its tab is the selected one.
        if (nowShowing_ == PAST_SESSION) {
            nowOnBtn.setBackgroundResource(R.drawable.shape_button_tab);
            pastBtn.setClickable(false);
            pastBtn.setBackgroundResource(R.drawable.shape_button_tab_on);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreate on first start, which is where the first list is loaded. It runs
        // again whenever the screen returns to the foreground, so rows and the bookmark icons read
        // in getView are drawn from current data.
        objects_ = new ArrayList<ListItem>();
        // リストの設定
        loadObjects();
        customAdapter_ = new CustomAdapter(KaijoKaisaiSessionListActivity.this, 0, objects_);
        // リストの表示を更新する
        setListAdapter(customAdapter_);
    }

    @Override
    public void onPause() {
        // ArrayAdapter keeps the list it was given, so both calls empty the same list. onResume
        // builds a new one.
        if (objects_ != null) {
            objects_.clear();
        }
        if (customAdapter_ != null) {
            customAdapter_.clear();
        }
        super.onPause();
    }

    /**
     * Sets the title from the venue's short name, then fills the list for the current tab.
     * Precondition: the venue row must exist, because the result of moveToNext is not checked
     * before getString(0).
     */
    private void loadObjects() {
        // データの取得
        SQLiteDatabase mDB = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
        Cursor cursor = mDB.query("mst_kaijo", new String[]{"kaijo_ryakumei"}, "pk_mst_kaijo=?", new String[]{kaijoNo_}, null, null, null);
        cursor.moveToNext();
        TextView text = (TextView) findViewById(R.id.TextTitle);
        // Line breaks are removed so the short name shows as one line of title.
        text.setText(Common.toPlainText(cursor.getString(0)).replaceAll("\n", ""));
        cursor.close();

        // The running-and-upcoming view is built as two sections, each starting with a
        // GROUP_HEADER item, and the two are appended to objects_ in that order.
        if (nowShowing_ == NOW_ON_SESSION) {
            // 開催中セッション
            // リストアイテムの生成
            List<ListItem> nowOnSessions = new ArrayList<ListItem>();
            // 開催中セッション
            nowOnSessions.add(new ListItem(null, getResources().getString(R.string.nowOnSession), null, ListItem.GROUP_HEADER));
            // 開催中セッション仕様 'yyyyMMdd','HH:mm'
            cursor = mDB.rawQuery(String.format("SELECT pk_trn_session, start_time, end_time, session_name, kyosaisha_name FROM vw_session INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei WHERE fk_mst_kaijo=%s AND (kaisaibi_sort='%s' AND (start_time<='%s' AND '%s'<=end_time)) ORDER BY fk_mst_nittei, start_time", kaijoNo_, nowDate_, nowTime_, nowTime_), null);
            while (cursor.moveToNext()) {
                Integer sessionId = cursor.getInt(0);
                // Only a single leading zero is stripped: "09:30" becomes "9:30", "10:00" stays,
                // and "00:15" becomes "0:15".
                String startTime  = cursor.getString(1).replaceAll("^0", "");
                String endTime    = cursor.getString(2).replaceAll("^0", "");
                String title      = Common.toSessionNameWithKyosai(getResources(), cursor.getString(3), cursor.getString(4));

                // For example "9:30" and "10:15" give "9:30-10:15".
                String time       = String.format("%s-%s", startTime, endTime);
                nowOnSessions.add(new ListItem(sessionId, title, time, ListItem.NOW_ON_DATA));
            }
            cursor.close();
            // A size of 1 means the section holds only its group header. The placeholder has a
            // null id and a key as its title, and getView turns that key into a message.
            if (nowOnSessions.size() == 1) {
                nowOnSessions.add(new ListItem(null, "NO_NOW_ON_SESSIONS", null, ListItem.DATA));
            }

            // リストアイテムの生成
            List<ListItem> futureSessions = new ArrayList<ListItem>();
            // 開催予定のセッション
            futureSessions.add(new ListItem(null, getResources().getString(R.string.futureSession), null, ListItem.GROUP_HEADER));
            String kaisaibi = null;
            // Later sessions are either today's sessions starting after now or any session on a
            // later date. At "20140307" "10:30", a session at 10:45 that day is included, one at
            // 10:30 is not (it is in the running list), and every session on "20140308" is
            // included.
            cursor = mDB.rawQuery(String.format("SELECT pk_trn_session, start_time, end_time, session_name, kaisaibi, kyosaisha_name FROM vw_session INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei WHERE fk_mst_kaijo=%s AND ((kaisaibi_sort='%s' AND start_time>'%s') OR kaisaibi_sort>'%s') ORDER BY fk_mst_nittei, start_time", kaijoNo_, nowDate_, nowTime_, nowDate_), null);
            while (cursor.moveToNext()) {
                Integer id       = cursor.getInt(0);
                String startTime = cursor.getString(1).replaceAll("^0", "");
                String endTime   = cursor.getString(2).replaceAll("^0", "");
                String name      = Common.toSessionNameWithKyosai(getResources(), cursor.getString(3), cursor.getString(5));
                String new_kaisaibi = cursor.getString(4);

                String time = String.format("%s-%s", startTime, endTime);
                // A date header is inserted whenever kaisaibi differs from the previous row. This
                // relies on the ORDER BY keeping each day's rows together: A and B on day 1 and C
                // on day 2 give header day 1, A, B, header day 2, C.
                if (kaisaibi == null || !kaisaibi.equals(new_kaisaibi)) {
                    futureSessions.add(new ListItem(null, new_kaisaibi, null, ListItem.HEADER));
                    kaisaibi = new_kaisaibi; 
                }
                futureSessions.add(new ListItem(id, name, time, ListItem.DATA));
            }
            cursor.close();
            if (futureSessions.size() == 1) {
                futureSessions.add(new ListItem(null, "NO_FUTURE_SESSIONS", null, ListItem.DATA));
            }
            // objects_ is the empty list the caller created. The running section is appended
            // first, then the upcoming one.
            objects_.addAll(nowOnSessions);
            objects_.addAll(futureSessions);

        } else {
            // 終了セッション
            // リストアイテムの生成
            List<ListItem> pastSessions = new ArrayList<ListItem>();
            // 終了セッション
            pastSessions.add(new ListItem(null, getResources().getString(R.string.pastSession), null, ListItem.GROUP_HEADER));
            String kaisaibi = null;
            // Past sessions are either today's sessions ending before now or any session on an
            // earlier date. The comparison is strict, so at "10:30" a session ending at "10:30"
            // appears in the running list, not here.
            cursor = mDB.rawQuery(String.format("SELECT pk_trn_session, start_time, end_time, session_name, kaisaibi, kyosaisha_name FROM vw_session INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei WHERE fk_mst_kaijo=%s AND ((kaisaibi_sort='%s' AND end_time<'%s') OR kaisaibi_sort<'%s') ORDER BY fk_mst_nittei, start_time", kaijoNo_, nowDate_, nowTime_, nowDate_), null);
            while (cursor.moveToNext()) {
                Integer id       = cursor.getInt(0);
                String startTime = cursor.getString(1).replaceAll("^0", "");
                String endTime   = cursor.getString(2).replaceAll("^0", "");
                String name      = Common.toSessionNameWithKyosai(getResources(), cursor.getString(3), cursor.getString(5));
                String new_kaisaibi = cursor.getString(4);

                String time = String.format("%s-%s", startTime, endTime);
                if (kaisaibi == null || !kaisaibi.equals(new_kaisaibi)) {
                    pastSessions.add(new ListItem(null, new_kaisaibi, null, ListItem.HEADER));
                    kaisaibi = new_kaisaibi; 
                }
                pastSessions.add(new ListItem(id, name, time, ListItem.DATA));
            }
            cursor.close();
            if (pastSessions.size() == 1) {
                pastSessions.add(new ListItem(null, "NO_PAST_SESSIONS", null, ListItem.DATA));
            }
            // This branch replaces objects_ instead of appending to it. Callers build the adapter
            // from objects_ after loadObjects returns, so the adapter receives this list.
            objects_ = pastSessions;
        }
        // The one database handle serves the title query and the session queries, and is closed
        // only after every cursor is done.
        mDB.close();
    }

    // リストアイテム
    private class ListItem {
        /**
         * GROUP_HEADER marks a section title, HEADER a date line, DATA an upcoming or past session
         * or a placeholder, and NOW_ON_DATA a session running now.
         */
        public static final int GROUP_HEADER = 0;
        public static final int HEADER       = 1;
        public static final int DATA         = 2;
        public static final int NOW_ON_DATA  = 3;

        /**
         * Null for headers and placeholders; getView tells placeholders apart from sessions by
         * this null.
         */
        private Integer sessionId_;
        private String title_;
        private String time_;
        private int type_;

        public ListItem(Integer sessionId, String title, String time, int type) {
            sessionId_ = sessionId;
            title_ = title;
            time_ = time;
            type_ = type;
        }

        public Integer getSessionId() { return sessionId_; }
        public boolean isGroupHeader() {
            return type_ == GROUP_HEADER;
        }
        public boolean isHeader() {
            return type_ == HEADER;
        }
        public boolean isNowOn() {
            return false;
        }
        public String getTitle() { return title_; }
        public String getTime() {return time_; }
    }

    // カスタムリストアダプター
    class CustomAdapter extends ArrayAdapter<ListItem> {
        /**
         * Obtained once from the context in the constructor and used to inflate rows only when no
         * recycled view is supplied.
         */
        private LayoutInflater inflater;
        /**
         * The session icon is decoded lazily on the first session row and shared by every later
         * row of this adapter; each new adapter decodes it again.
         */
        private Bitmap bitmap_ = null;

        public CustomAdapter(Context context, int textViewResourceId, List<ListItem> objects) {
            super(context, textViewResourceId, objects);
            // 画面描画用のビルダ
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One row layout holds all four sections: group, date, session and message. Each branch
         * sets the visibility of every section, because a recycled convertView may last have shown
         * another item type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 特定の行(position)のデータを得る
            final ListItem item = getItem(position);
            View row = convertView;
            if (row == null) {
                row = inflater.inflate(R.layout.kaijo_session_list_row, null);
            }

            if (item.isGroupHeader()) {
                // グループヘッダー
                TextView textView = (TextView) row.findViewById(R.id.group);
                textView.setText(item.getTitle());
                LinearLayout groupLayout   = (LinearLayout) row.findViewById(R.id.groupLayout);
                LinearLayout dateLayout    = (LinearLayout) row.findViewById(R.id.dateLayout);
                LinearLayout sessionLayout = (LinearLayout) row.findViewById(R.id.sessionLayout);
                TextView message           = (TextView) row.findViewById(R.id.message);
                groupLayout.setVisibility(View.VISIBLE);
                dateLayout.setVisibility(View.GONE);
                sessionLayout.setVisibility(View.GONE);
                message.setVisibility(View.GONE);
            } else if (item.isHeader()) {
                // セッションヘッダー
                TextView textView = (TextView) row.findViewById(R.id.date); //ビューからTextViewを取得
                textView.setText(item.getTitle());
                LinearLayout groupLayout   = (LinearLayout) row.findViewById(R.id.groupLayout);
                LinearLayout dateLayout    = (LinearLayout) row.findViewById(R.id.dateLayout);
                LinearLayout sessionLayout = (LinearLayout) row.findViewById(R.id.sessionLayout);
                TextView message           = (TextView) row.findViewById(R.id.message);
                groupLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.VISIBLE);
                sessionLayout.setVisibility(View.GONE);
                message.setVisibility(View.GONE);
            } else {
                LinearLayout sessionLayout = (LinearLayout) row.findViewById(R.id.sessionLayout);
                // A non-null id means a real session row; a null id here is a placeholder message
                // item.
                if (item.getSessionId() != null) {
                    // セッションタグにセッション情報をセット
                    sessionLayout.setTag(item.getSessionId());
                    // セッションリスト押下
                    sessionLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The id makes a round trip through the tag's toString and is passed
                            // to the detail screen as a String under "text".
                            Integer id = Integer.valueOf(v.getTag().toString());

                            // セッション詳細画面へ
                            Intent intent = new Intent(KaijoKaisaiSessionListActivity.this, SessionInfoActivity.class);
                            intent.putExtra("text", id.toString());
                            startActivity(intent);
                        }
                    });

                    // セッションアイコン
                    final ImageView imageView = (ImageView) row.findViewById(R.id.sessionIcon);

                    if (bitmap_ == null) {
                        bitmap_ = BitmapFactory.decodeResource(getResources(), R.drawable.session);
                    }
                    imageView.setImageBitmap(bitmap_);
                    Common.adjustIcon(getBaseContext(), imageView);

                    LinearLayout nowOnGoingLayout = (LinearLayout) row.findViewById(R.id.nowOnGoing);

                    // ブックマーク状態の表示
                    ImageView bookmarkImageView = null;
                    if (item.isNowOn()) {
                        nowOnGoingLayout.setVisibility(View.VISIBLE);
                        row.findViewById(R.id.bookmark).setVisibility(View.GONE);
                        bookmarkImageView= (ImageView) row.findViewById(R.id.nowOnBookmarkIcon);
                    } else {
                        nowOnGoingLayout.setVisibility(View.GONE);
                        bookmarkImageView= (ImageView) row.findViewById(R.id.bookmark);
                        row.findViewById(R.id.nowOnBookmarkIcon).setVisibility(View.GONE);
                    }

                    TextView timeView = (TextView) row.findViewById(R.id.time);
                    timeView.setText(item.getTime());
                    // The text size comes from the shared static MyFontSize.fontSize_, so every
                    // time label uses the current setting.
                    timeView.setTextSize(MyFontSize.fontSize_);

                    TextView sessionView = (TextView) row.findViewById(R.id.session);
                    sessionView.setText(Common.toPlainText(item.getTitle()));

                    // A separate readable database is opened for each bound session row to look up
                    // its bookmark state, and closed after the switch.
                    SQLiteDatabase mDB = (new MySQLiteOpenHelper(getApplicationContext())).getReadableDatabase();
                    // dp指定をpxに変換
                    float scale = getBaseContext().getResources().getDisplayMetrics().density;
                    // Status 0 hides the icon, 1 shows the partial-bookmark image, and any other
                    // value shows the full bookmark image.
                    switch (Bookmark.bookmarkStatus(item.getSessionId(), mDB)) {
                        case 0:    // 登録なし
                            bookmarkImageView.setVisibility(View.GONE);
                            break;
                        case 1:    // partly
                            Common.adjustBookMarkIcon(getBaseContext(), bookmarkImageView);
                            bookmarkImageView.setImageResource(R.drawable.bookmark_part);
                            bookmarkImageView.setPadding(0, 0, (int)(5 * scale + 0.5f), 0);
                            bookmarkImageView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            Common.adjustBookMarkIcon(getBaseContext(), bookmarkImageView);
                            bookmarkImageView.setImageResource(R.drawable.bookmark);
                            bookmarkImageView.setPadding(0, 0, (int)(5 * scale + 0.5f), 0);
                            bookmarkImageView.setVisibility(View.VISIBLE);
                            break;
                    }
                    mDB.close();

                    // Only the session section stays visible, because a recycled row may still
                    // show a header or message section.
                    LinearLayout groupLayout = (LinearLayout) row.findViewById(R.id.groupLayout);
                    LinearLayout dateLayout  = (LinearLayout) row.findViewById(R.id.dateLayout);
                    TextView message         = (TextView) row.findViewById(R.id.message);
                    groupLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                    sessionLayout.setVisibility(View.VISIBLE);
                    message.setVisibility(View.GONE);
                } else {
                    // データなし
                    TextView message = (TextView) row.findViewById(R.id.message);
                    String msg = item.getTitle();
                    // The placeholder title is a key set in loadObjects and turned into a string
                    // resource here. Any key other than the first two falls through to the
                    // no-past-sessions text.
                    if (msg.equals("NO_NOW_ON_SESSIONS")) {
                        message.setText(getResources().getText(R.string.noNowOnSessions));                    
                    } else if (msg.equals("NO_FUTURE_SESSIONS")) {
                        message.setText(getResources().getText(R.string.noFutureSessions));                    
                    } else {
                        message.setText(getResources().getText(R.string.noPastSessions));                    
                    }
                    LinearLayout groupLayout = (LinearLayout) row.findViewById(R.id.groupLayout);
                    LinearLayout dateLayout  = (LinearLayout) row.findViewById(R.id.dateLayout);
                    groupLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                    sessionLayout.setVisibility(View.GONE);
                    message.setVisibility(View.VISIBLE);
                }
            }
            // The same row instance is returned whether it was recycled or newly inflated.
            return row;
        }
    }
}
