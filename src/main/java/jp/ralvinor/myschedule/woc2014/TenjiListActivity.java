/*
 * Lists exhibitors from trn_exhibitor with two orders (furigana or booth) and filters by category
 * and bookmarks. The three filter fields are shared state: each button changes them and calls
 * loadData, which rebuilds the SQL, the adapter and the tab highlights. The category screen
 * returns its choice through onActivityResult, which runs before onResume, so the reload in
 * onResume applies the choice. position_ brings back the scroll position after returning from a
 * detail screen.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 出展企業一覧画面
 * 企業名のふりがな順またはブース順。カテゴリ（とブックマークのみ）で絞り込める。
 */
public class TenjiListActivity extends ListActivity {

    /** 絞り込むカテゴリ（0 = すべて） */
    private int category_ = 0;
    /** ブックマークした企業のみ */
    private boolean bookmarkOnly_ = false;
    /** ブース順 */
    private boolean orderByBooth_ = false;

    private List<Tenji> objects_;
    /**
     * The index of the last tapped row, restored in onResume; a new choice from the category
     * screen resets it to 0.
     */
    private int position_ = 0;

    private Button exhibitorBtn_;
    private Button boothBtn_;
    private Button kigyoBtn_;
    private Button categoryBtn_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tenji_list_view);

        // 出展者画面のカテゴリリンクから
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no "category" extra, getInt gives 0, which means all categories.
            category_ = extras.getInt("category");
        }

        final ImageView homeBtn = (ImageView)findViewById(R.id.home);
        homeBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps the image to give press feedback; returning false lets the click listener
                // still fire.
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
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TenjiListActivity.this, MainActivity.class);
                // CLEAR_TOP returns to the existing MainActivity and removes the screens above it;
                // the extra is also sent with it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("noUpdate", true);
                startActivity(intent);
            }
        });

        // 並び順：企業名 / ブース
        exhibitorBtn_ = (Button)findViewById(R.id.exhibitorBtn);
        boothBtn_ = (Button)findViewById(R.id.boothBtn);
        exhibitorBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Changing the order keeps the current filters.
                orderByBooth_ = false;
                loadData();
            }
        });
        boothBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                orderByBooth_ = true;
                loadData();
            }
        });

        // 絞り込み：全企業 / カテゴリ
        kigyoBtn_ = (Button)findViewById(R.id.kigyoBtn);
        categoryBtn_ = (Button)findViewById(R.id.categoryBtn);
        kigyoBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "All companies" clears both the category and the bookmark filter.
                category_ = 0;
                bookmarkOnly_ = false;
                loadData();
            }
        });
        categoryBtn_.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(TenjiListActivity.this, TenjiCategoryActivity.class);
                // The current bookmark flag is passed so the category screen starts from it.
                intent.putExtra("bookmarkOnly", bookmarkOnly_);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // ブックマークの変更を反映するため毎回読み直す
        loadData();
        getListView().setSelection(position_);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // カテゴリ選択画面の結果（一覧は onResume で読み直す）
        if (resultCode == RESULT_OK && data != null) {
            category_ = data.getIntExtra("category", 0);
            bookmarkOnly_ = data.getBooleanExtra("bookmarkOnly", false);
            position_ = 0;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        position_ = position;

        Intent intent = new Intent(this, TenjiActivity.class);
        intent.putExtra("id", objects_.get(position).id_);
        intent.putExtra("showLink", 1);
        startActivity(intent);
    }

    /**
     * データ取得
     */
    private void loadData() {
        // Each pair of buttons is highlighted from one field; for example, orderByBooth_ true
        // lights boothBtn_, and category_ 0 lights kigyoBtn_.
        exhibitorBtn_.setBackgroundResource(orderByBooth_ ? R.drawable.shape_button_tab : R.drawable.shape_button_tab_on);
        boothBtn_.setBackgroundResource(orderByBooth_ ? R.drawable.shape_button_tab_on : R.drawable.shape_button_tab);
        kigyoBtn_.setBackgroundResource(category_ == 0 ? R.drawable.shape_button_tab_on : R.drawable.shape_button_tab);
        categoryBtn_.setBackgroundResource(category_ == 0 ? R.drawable.shape_button_tab : R.drawable.shape_button_tab_on);

        List<String> args = new ArrayList<String>();
        StringBuffer sql = new StringBuffer();
        // ブース表示は「エリア 小間番号」
        sql.append("SELECT trn_exhibitor.pk_trn_exhibitor, trn_exhibitor.company, ");
        // Area and booth are joined with a space and trimmed; for example, area "A" with no booth
        // shows "A", and when both are null the result is "".
        sql.append("TRIM(IFNULL(trn_exhibitor.area, '') || ' ' || IFNULL(trn_exhibitor.booth, '')) FROM trn_exhibitor");
        if (category_ != 0) {
            // The inner join keeps only exhibitors linked to the chosen category.
            sql.append(" INNER JOIN trn_exhibitor_category ON trn_exhibitor.pk_trn_exhibitor = trn_exhibitor_category.fk_trn_exhibitor");
            sql.append(" AND trn_exhibitor_category.fk_mst_exhibitor_category = ?");
            args.add(Integer.toString(category_));
        }
        if (bookmarkOnly_) {
            // Keeps only exhibitors that have a trn_bookmark_other row whose type equals the bound
            // value "1".
            sql.append(" INNER JOIN trn_bookmark_other ON trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id");
            sql.append(" AND trn_bookmark_other.type = ?");
            args.add("1");
        }
        if (orderByBooth_) {
            // Sorts by area, then booth, with the upper-cased furigana as the tie-break; the
            // furigana order also uses UPPER so letter case does not change the order.
            sql.append(" ORDER BY trn_exhibitor.area, trn_exhibitor.booth, UPPER(trn_exhibitor.furigana)");
        } else {
            sql.append(" ORDER BY UPPER(trn_exhibitor.furigana)");
        }

        objects_ = new ArrayList<Tenji>();
        SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
        Cursor cursor = null;
        try {
            // The args are added in the same order as the placeholders are appended: category
            // first, then bookmark type.
            cursor = mDB.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
            while (cursor.moveToNext()) {
                objects_.add(new Tenji(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mDB.close();
        }

        // A new adapter resets the list to the top, which is why onResume sets the selection again
        // after loading.
        setListAdapter(new CustomAdapter(this, objects_));
    }

    private class Tenji {
        int id_;
        String company_;
        String booth_;

        Tenji(int id, String company, String booth) {
            id_ = id;
            company_ = company;
            booth_ = booth;
        }
    }

    /**
     * リストアダプタ
     */
    class CustomAdapter extends ArrayAdapter<Tenji> {
        private LayoutInflater inflater_;

        CustomAdapter(Context context, List<Tenji> objects) {
            // The resource ID is 0 because getView inflates tenji_list_row itself.
            super(context, 0, objects);
            inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as is, and both of its texts are overwritten below.
                convertView = inflater_.inflate(R.layout.tenji_list_row, null);
            }
            Tenji tenji = getItem(position);
            TextView name = (TextView)convertView.findViewById(R.id.name);
            TextView booth = (TextView)convertView.findViewById(R.id.booth);
            name.setText(tenji.company_);
            booth.setText(tenji.booth_);
            return convertView;
        }
    }
}
