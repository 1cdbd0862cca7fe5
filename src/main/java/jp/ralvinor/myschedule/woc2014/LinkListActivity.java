/*
 * Shows a list of sponsor links read from the local SQLite database, grouped under class-name
 * separator rows, and opens a detail screen when a sponsor row is tapped. onCreate sets up the
 * title and a home button that returns to MainActivity. onResume rebuilds the list through search
 * each time the screen comes back and restores the scroll position. search turns query rows into
 * Item objects and adds a header Item with no key whenever the class name changes. CustomAdapter
 * draws headers and sponsor rows from one row layout by switching which part is visible, and its
 * click listener stores the tapped index in position_ for the next resume.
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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * リンク集画面
 */
public class LinkListActivity extends ListActivity {
    /**
     * Created once in onCreate and shared by every row that shows a remote logo. The adapter is
     * only built in onResume, which runs after onCreate, so it is already set when getView uses
     * it.
     */
    private ImageLoader imageLoader_;

    /** 位置 */
    private int position_ = 0;

    /** 並び順 グループ */
    public static final int ORDER_BY_GROUP = 0;
    /** 並び順 50音 */
    public static final int ORDER_BY_KANA = 1;

    /** 並び順 */
    public static final int ORDER_BY = ORDER_BY_GROUP;

    /**
     * onCreate
     *
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.sponsor_list_view);

        TextView tv = (TextView)findViewById(R.id.title);
        tv.setText(getString(R.string.linkList));

        imageLoader_ = new ImageLoader(LinkListActivity.this);

        final ImageView homeBtn = (ImageView)findViewById(R.id.home);
        // Returning false leaves the event unconsumed, so the click listener registered below
        // still fires. ACTION_DOWN shows the pressed image, and every other action, including MOVE
        // and CANCEL, restores the normal one.
        homeBtn.setOnTouchListener(new View.OnTouchListener(){
            // Motion Event Listener
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Touch Start
                    homeBtn.setImageResource(R.drawable.btn_home_tap);
                    break;
                default:
                    // Touch End
                    homeBtn.setImageResource(R.drawable.btn_home);
                }
                // event consumed = True, non consumed = False
                return false;
            }
        });

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(LinkListActivity.this ,MainActivity.class);
                // CLEAR_TOP finishes the activities above MainActivity in the task. The noUpdate
                // extra makes MainActivity.onCreate build its tabs at once instead of starting the
                // resource copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("noUpdate", true);
                startActivity(intent);
            }
        });
    }

    public void onResume() {
        super.onResume();
        // The list is queried again on every resume, so it reflects the database as it is now; the
        // adapter must be set before setSelection below.
        search();
        ListView list = (ListView)findViewById(android.R.id.list);
        // position_ is the adapter index of the last tapped row, counting header rows, and is 0 on
        // first display.
        list.setSelection(position_);
    }

    /**
     * 検索
     *
     */
    private void search() {
        // A fresh helper and readable database are opened on each call; the finally block closes
        // both the cursor and the database, so the items keep only copied values.
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();

        StringBuffer sql = new StringBuffer();
        StringBuffer select = new StringBuffer();
        StringBuffer order = new StringBuffer();
        // ORDER
        switch (ORDER_BY) {
        // ORDER_BY is fixed at ORDER_BY_GROUP, so this branch runs: it selects the class name and
        // sorts by class display order, then by upper-cased furigana so that letter case does not
        // split the order.
        case ORDER_BY_GROUP:
            select.append("SELECT mst_sponsor_class2.class_name, ");
            order.append("mst_sponsor_class2.display_order, UPPER(trn_sponsor2.furigana)");
            break;
        case ORDER_BY_KANA:
            // The class name is the constant '', which equals the initial className, so the loop
            // below adds no header row at all.
            select.append("SELECT '' AS class_name, ");
            order.append("UPPER(trn_sponsor2.furigana)");
            break;
        }
        // The loop below reads only columns 0 to 3 by index: class name, sponsor key, sponsor name
        // and logo. Reordering this select list would shift those indexes.
        sql.append(select);
        sql.append("trn_sponsor2.pk_trn_sponsor, ");
        sql.append("trn_sponsor2.sponsor_name, ");
        sql.append("trn_sponsor2.logo, ");
        sql.append("trn_sponsor2.web_site, ");
        sql.append("trn_sponsor2.description, ");
        sql.append("trn_sponsor2.session_no, ");
        sql.append("trn_exhibitor.company ");

        // The INNER JOIN drops sponsors with no matching class row; the LEFT OUTER JOIN keeps
        // sponsors that have no exhibitor row.
        sql.append("FROM trn_sponsor2 INNER JOIN mst_sponsor_class2 ON trn_sponsor2.fk_mst_sponsor_class = mst_sponsor_class2.pk_mst_sponsor_class ");
        sql.append("LEFT OUTER JOIN trn_exhibitor ON trn_sponsor2.fk_trn_exhibitor = trn_exhibitor.pk_trn_exhibitor ");
        sql.append("ORDER BY ");
        sql.append(order);

        List<Item> items = new ArrayList<Item>();
        Cursor cursor = null;
        String className = "";
        try {
            cursor = mDB.rawQuery(sql.toString(), null);

            while (cursor.moveToNext()) {
                // カテゴリ名が変わった場合
                if (!className.equals(cursor.getString(0))) {
                    // A header Item has a null key, which isSponsor reads as a separator. Rows
                    // come sorted by class, so each run of one class gets a single header: classes
                    // A, A, B give header A, two rows, header B, one row.
                    items.add(new Item(null, cursor.getString(0), null));
                    className = cursor.getString(0);
                }

                // The logo is stored as the linkLogoUrl prefix plus the column value. An empty or NULL
                // column therefore yields exactly the prefix, which getView treats as "no logo".
                items.add(new Item(cursor.getInt(1),
                             cursor.getString(2),
                             getString(R.string.linkLogoUrl) + (cursor.isNull(3) ? "" : cursor.getString(3))));
            }
        } finally {
            // Closing in finally releases the cursor and database even when rawQuery or a column
            // read throws.
            if (cursor != null) {
                cursor.close();
            }
            if (mDB != null) {
                mDB.close();
            }
        }

        CustomAdapter customAdapter = new CustomAdapter(this, 0, items);
        setListAdapter(customAdapter);

        TextView tv = (TextView)findViewById(R.id.noData);
        // Each query row adds at least one Item, so the list is empty only when the query returned
        // no rows. In that case the list is hidden and the noData text is shown instead.
        if (items.size() == 0) {
            getListView().setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.noKigyo));
        } else {
            getListView().setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * パスがhttpで始まる場合は、TRUE
     *
     */
    private boolean hasProtocol(String path) {
        // A null path counts as having no protocol.
        if (path == null) {
            return false;
        }
        return path.toLowerCase().startsWith("http");
    }

    /**
     * CustomAdapter
     */
    class CustomAdapter extends ArrayAdapter<Item> {
        private LayoutInflater inflater;
        private Context context;

        /**
         * CustomAdapter
         */
        public CustomAdapter(Context context, int textViewResourceId, List<Item> items) {
            // getView below inflates its own row layout, so the resource id passed in (0 from
            // search) is not used for rows.
            super(context, textViewResourceId, items);
            this.context = context;
            // The context is kept for the connection check in getView.
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * getView
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final Item item = getItem(position);

            // Row views are recycled, so each branch below must set both visibilities, the tag and
            // the listener every time. Otherwise a reused view would keep the state of an earlier
            // row.
            if (view == null) {
                view = inflater.inflate(R.layout.link_list_row, null);
            }

            LinearLayout sepalator = (LinearLayout)view.findViewById(R.id.sepalator);
            TableLayout table = (TableLayout)view.findViewById(R.id.table);

            // クリック制御
            table.setClickable(true);
            // The tag carries this row's index to the listener, which saves it as the scroll
            // position to restore in onResume.
            table.setTag(Integer.valueOf(position));
            table.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 位置の退避
                    position_ = (Integer)v.getTag();

                    // Only sponsor rows show the table, so the key read here comes from a sponsor
                    // Item.
                    Intent intent = new Intent(LinkListActivity.this, LinkActivity.class);
                    intent.putExtra("id", item.getPkTrnSponsor());
                    startActivity(intent);
                }
            });

            // セパレータ
            if (item.isSponsor() == false) {
                // Header rows show only the separator text and hide the clickable table.
                TextView textView = (TextView)view.findViewById(R.id.sepalatorString);
                textView.setText(item.getName());

                sepalator.setVisibility(View.VISIBLE);
                table.setVisibility(View.GONE);

            } else {
                ImageView logo = (ImageView)view.findViewById(R.id.logo);
                TextView name = (TextView)view.findViewById(R.id.name);

                Bitmap bitmap;
                // search always adds the linkLogoUrl prefix, so a value equal to the bare prefix
                // means the logo column was empty or NULL. That case, null, empty and having no
                // connection all show the bundled no-image file.
                if (item.getLogo() == null ||
                    "".equals(item.getLogo()) ||
                    getString(R.string.linkLogoUrl).equals(item.getLogo()) ||
                    !Common.isConnected(context)) {
                    String noImageFilePath = new File(MyResources.getImgPath(), "noimage_link.png").getPath();
                    bitmap = BitmapFactory.decodeFile(noImageFilePath);
                    logo.setImageBitmap(bitmap);

                } else if (hasProtocol(item.getLogo())) {
                    // Values with an http prefix go to the shared loader together with the target
                    // view.
                    imageLoader_.DisplayImage(item.getLogo(), logo);
                } else {
                    // Any other value is treated as a file name under the local image directory.
                    String filePath = new File(MyResources.getImgPath(), item.getLogo()).getPath();
                    bitmap = BitmapFactory.decodeFile(filePath);
                    logo.setImageBitmap(bitmap);
                }
                name.setText(item.getName());

                sepalator.setVisibility(View.GONE);
                table.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * Item
     *
     */
    private class Item {
        /**
         * A null key marks a class header; header Items carry the class name in name and a null
         * logo.
         */
        private Integer pkTrnSponsor;
        private String name;
        private String logo;

        /**
         * Item
         *
         */
        public Item(Integer pkTrnSponsor, String sponsorName, String logo) {
            this.pkTrnSponsor = pkTrnSponsor;
            this.name = sponsorName;
            this.logo = logo;
        }

        /**
         * 企業の場合
         *
         */
        public boolean isSponsor() {
            // Set only for rows built from sponsor data; header Items pass null.
            return (pkTrnSponsor != null);
        }

        /**
         * getPkTrnSponsor
         *
         */
        public Integer getPkTrnSponsor() {
            return pkTrnSponsor;
        }

        /**
         * setPkTrnSponsor
         *
         */
        public void setPkTrnSponsor(Integer pkTrnSponsor) {
            this.pkTrnSponsor = pkTrnSponsor;
        }

        /**
         * getName
         *
         */
        public String getName() {
            return name;
        }

        /**
         * setName
         *
         */
        public void setName(String sponsorName) {
            this.name = sponsorName;
        }

        /**
         * getLogo
         *
         */
        public String getLogo() {
            return logo;
        }

        /**
         * setLogo
         *
         */
        public void setLogo(String logo) {
            this.logo = logo;
        }
    }
}
