/*
 * Hosts the app's five tabs and decides at start-up whether to run the resource copy first. When
 * launched with the noUpdate extra set to true, onCreate builds the tabs and loads the saved font
 * size at once. Otherwise it starts MyResources.copy, and the tabs are built only in the endOfCopy
 * callback, which then starts MyResources.update. initTabAndFont reads the font size from the
 * sys_settei row with key 3 into MyFontSize.fontSize_, so that row must exist before the tabs are
 * built.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * メイン画面
 */
public class MainActivity extends TabActivity
        implements MyResourceCopyInterface, MyResourceUpdateInterface {
    /**
     * onCreate
     *
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Common.gcForLowSpec();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.main);
        Log.d("MainActivity", "Common.isTablet(getApplicationContext()) = " + Common.isTablet(getApplicationContext()));

        // getBoolean returns false when the key is absent, so a plain launch without the extra
        // takes the copy path.
        Boolean noUpdate = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            noUpdate = extras.getBoolean("noUpdate");
            if (noUpdate == null) {
                noUpdate = false;
            }
        }

        // データのコピー、更新
        MyResources.setActivity(this);
        // setActivity runs before either branch, so MyResources has this activity ready for the
        // endOfCopy callback.
        if (noUpdate) {
            this.initTabAndFont();
        } else {
            MyResources.copy();
        }
    }

    /**
     * タブとフォントサイズの設定
     *
     */
    private void initTabAndFont() {
        TabHost tabHost = getTabHost();
        tabHost.addTab(createTabSpec(tabHost, R.drawable.selector_tab_home, getString(R.string.homeTab),
                                true, HomeActivity.class));
        tabHost.addTab(createTabSpec(tabHost, R.drawable.selector_tab_search, getString(R.string.searchTab),
                                false, SearchActivity.class));
        tabHost.addTab(createTabSpec(tabHost, R.drawable.selector_tab_calendar, getString(R.string.programTab),
                                false, NitteihyoActivity.class));
        tabHost.addTab(createTabSpec(tabHost, R.drawable.selector_tab_schedule, getString(R.string.scheduleTab),
                                false, TimeTableActivity.class));
        tabHost.addTab(createTabSpec(tabHost, R.drawable.selector_tab_bookmark, getString(R.string.bookmarkTab),
                                false, BookmarkHolderActivity.class));

        // Tab 0 is the home tab, the only one created with isFirst set.
        tabHost.setCurrentTab(0);

        // 前回の状態からフォントサイズを設定
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        SQLiteDatabase mDB = helper.getReadableDatabase();
        // フォントサイズ
        Cursor cursor = mDB.query("sys_settei",
                                 new String[] { "font_size" },
                                 "pk_sys_settei=3",
                                 null,
                                 null,
                                 null,
                                 null);

        // The first matching row is read without checking the move result, so the query must
        // return at least one row or getInt throws.
        cursor.moveToNext();
        MyFontSize.fontSize_ = cursor.getInt(0);

        cursor.close();
        mDB.close();
    }

    /**
     * ファイルコピー後の処理
     *
     */
    @Override
    public void endOfCopy() {
        // Tabs are built first so the screen is usable while the update that follows runs.
        this.initTabAndFont();

        // データのコピー、更新
        MyResources.update();
    }

    /**
     * ファイル更新後の処理
     *
     */
    @Override
    public void endOfUpdate() {
    }

    /**
     * TabSpec
     * @param tabHost
     *
     */
    private TabHost.TabSpec createTabSpec(TabHost tabHost,
                                final int iconResId,
                                final String tag,
                                final boolean isFirst,
                                final Class<?> cls) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View tabView = inflater.inflate(R.layout.tab_item_h, null);
        // Only the first tab's separator is made transparent.
        if (isFirst) {
            View v = tabView.findViewById(R.id.tab_item_separator);
            v.setBackgroundColor(Color.TRANSPARENT);
        }
        ImageView tabIcon = (ImageView)tabView.findViewById(R.id.tab_item_icon);
        tabIcon.setImageResource(iconResId);

        // テキスト設定
        TextView tabText = (TextView)tabView.findViewById(R.id.tab_item_text);
        tabText.setText(tag);

        // The label string doubles as the TabSpec tag, so each tab needs a distinct label.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(tabView);

        Intent intent = new Intent();
        intent.setClass(this, cls);
        tabSpec.setContent(intent);
        return tabSpec;
    }
}
