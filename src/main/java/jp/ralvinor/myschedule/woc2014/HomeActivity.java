/*
 * Home tab of the main tab screen, wiring each tile to its action. setMenu tiles start a plain
 * activity, and setTab tiles switch the parent TabActivity's tab. The partners, general info and
 * help tiles run their own lookups or dialogs. onCreate also starts push registration, and the
 * resulting id reaches the server through the static sendDeviceId. The back key closes the whole
 * tab screen, not just this tab.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;

/**
 * ホーム画面（タブ1）
 * 各機能のタイルから画面を開く。検索・プログラム・スケジュールは親のタブを切り替える。
 */
public class HomeActivity extends Activity {

    /** タブ位置（MainActivity.initTabAndFont の追加順） */
    private static final int TAB_SEARCH = 1;
    /**
     * The program-at-a-glance and program tiles both switch to this tab.
     */
    private static final int TAB_PROGRAM = 2;
    private static final int TAB_SCHEDULE = 3;

    /** ヘルプのHTMLファイル（WebViewActivity が {RENKEI} を置き換えるページ） */
    private static final String HELP_HTML = "myschedule.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homeview);

        // プッシュ通知の登録。登録IDは GCMIntentService.onRegistered から sendDeviceId に渡る。
        GCMRegistrar.register(this, getString(R.string.gcmSenderId));

        // Each tile opens its own screen on every tap; nothing is passed in the intent.
        setMenu(R.id.whatsonnow, KaisaiSessionListActivity.class);
        setMenu(R.id.floormap, KaijoListActivity.class);
        setMenu(R.id.messages, WhatsNewActivity.class);
        setMenu(R.id.postervideo, PosterVideoActivity.class);
        setMenu(R.id.exhibitors, TenjiListActivity.class);
        setMenu(R.id.link, LinkListActivity.class);
        setMenu(R.id.note, MemoListActivity.class);
        setMenu(R.id.venues, VenueActivity.class);
        setMenu(R.id.areaGuide, ShisetuActivity.class);
        setMenu(R.id.shuttleBus, ShuttleBusActivity.class);
        setMenu(R.id.sync, SettingActivity.class);

        setTab(R.id.search, TAB_SEARCH);
        setTab(R.id.programataglance, TAB_PROGRAM);
        setTab(R.id.program, TAB_PROGRAM);
        setTab(R.id.schedule, TAB_SCHEDULE);

        // スポンサー：SponsorActivity と同じ並び順の先頭から表示する
        findViewById(R.id.partners).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The database is opened per tap and closed before the click handler returns.
                SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
                // Orders sponsors by class display_order, then case-insensitively by furigana, and
                // keeps only the first id; SponsorActivity opens on that sponsor.
                Cursor cursor = mDB.rawQuery("SELECT trn_sponsor.pk_trn_sponsor FROM trn_sponsor "
                        + "INNER JOIN mst_sponsor_class ON trn_sponsor.fk_mst_sponsor_class = mst_sponsor_class.pk_mst_sponsor_class "
                        + "ORDER BY mst_sponsor_class.display_order, UPPER(trn_sponsor.furigana) LIMIT 1", null);
                // スポンサーがいない場合は開かない
                if (cursor.moveToFirst()) {
                    Intent intent = new Intent(HomeActivity.this, SponsorActivity.class);
                    intent.putExtra("id", cursor.getInt(0));
                    startActivity(intent);
                }
                cursor.close();
                mDB.close();
            }
        });

        // 総合案内：menuNames / menuHtmls のページと天気の一覧から選ぶ
        findViewById(R.id.generalinfo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String[] names = getResources().getStringArray(R.array.menuNames);
                final String[] htmls = getResources().getStringArray(R.array.menuHtmls);
                // One slot more than the page names, for the weather entry; for example 4 names
                // give 5 items, with weather at index 4.
                String[] items = new String[names.length + 1];
                System.arraycopy(names, 0, items, 0, names.length);
                items[names.length] = getString(R.string.weatherTitle);

                AlertDialog.Builder ad = new AlertDialog.Builder(HomeActivity.this);
                ad.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 最後の項目が天気
                        if (which == names.length) {
                            startActivity(new Intent(HomeActivity.this, WeatherActivity.class));
                        } else {
                            // htmls[which] assumes menuHtmls lists the pages in the same order as
                            // menuNames.
                            showWebView(names[which], htmls[which]);
                        }
                    }
                });
                ad.show();
            }
        });

        // ヘルプ
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWebView(getString(R.string.myScheduleInfo), HELP_HTML);
            }
        });
    }

    /**
     * タイルに画面を割り当てる
     */
    private void setMenu(int id, final Class<?> cls) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, cls));
            }
        });
    }

    /**
     * タイルにタブを割り当てる
     * タブの先頭画面に戻る時に隠されたタブバーを表示してから切り替える。
     */
    private void setTab(int id, final int tab) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Requires HomeActivity to be hosted in a TabActivity, since getParent is cast to
                // it.
                TabHost tabHost = ((TabActivity)getParent()).getTabHost();
                tabHost.getTabWidget().setVisibility(View.VISIBLE);
                tabHost.setCurrentTab(tab);
            }
        });
    }

    /**
     * HTMLページを開く
     */
    private void showWebView(String title, String file) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("file", file);
        startActivity(intent);
    }

    /**
     * 戻るキー：ホームはタブの先頭画面なので、タブ画面ごと終了する
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When not hosted in a tab screen there is no parent, so only this activity is
            // finished.
            if (getParent() != null) {
                getParent().finish();
            } else {
                finish();
            }
            // Returning true stops the default back handling from also running.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 端末の登録IDを運営サーバーへ送信する（sys_settei.register_url へ registration_id=ID をPOST）
     * GCMIntentService のワーカースレッドから呼ばれる。
     * @param context コンテキスト
     * @param registrationId 登録ID
     * @return エラー有無
     */
    public static ReturnValue sendDeviceId(Context context, String registrationId) {
        // 送信先URL
        SQLiteDatabase mDB = new MySQLiteOpenHelper(context.getApplicationContext()).getReadableDatabase();
        // Reads the register_url column from the sys_settei row with key 3; only the first row is
        // read.
        Cursor cursor = mDB.query("sys_settei", new String[] { "register_url" }, "pk_sys_settei=3", null, null, null, null);
        cursor.moveToNext();
        String registerUrl = cursor.getString(0);
        cursor.close();
        // The database is closed before the network call, so no connection is held during the
        // POST.
        mDB.close();

        // 送信は SettingActivity.doPost と同じ形式（フォームの本文、10秒のタイムアウト、200のみ成功）
        return SettingActivity.doPost(registerUrl, "registration_id=" + registrationId);
    }
}
