/*
 * Presses each tile on HomeActivity and checks the Intent it starts, both the target class and the
 * extras the target reads. The tab tiles start nothing; they switch the tab of the parent
 * MainActivity and show its tab bar again. The sponsor tile opens the sponsor that sorts first by
 * furigana. The general info tile opens a chooser whose items come from menuNames and menuHtmls,
 * with one more item after them for the weather.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each Home tile opens its screen (or tab) with the extras the screen reads. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static Intent click(Activity home, int tile) {
        // The Intent returned is the one the click started; if the click started none, the
        // caller's getComponent call fails.
        home.findViewById(tile).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void tilesOpenTheirScreens() {
        SQLiteDatabase db = TestDb.open();
        db.execSQL("INSERT INTO mst_sponsor_class VALUES (1, 1)");
        // Two sponsors share one class, with furigana い for 5 and あ for 7. あ sorts first, so the
        // partners tile must open id 7.
        db.execSQL("INSERT INTO trn_sponsor (pk_trn_sponsor, fk_mst_sponsor_class, furigana) VALUES (5, 1, 'い'), (7, 1, 'あ')");
        // The rows are written and the handle closed before HomeActivity is built, so the screen
        // reads them when it sets up.
        db.close();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        int[] tiles = { R.id.whatsonnow, R.id.floormap, R.id.messages, R.id.postervideo, R.id.exhibitors,
                R.id.link, R.id.note, R.id.venues, R.id.areaGuide, R.id.shuttleBus, R.id.sync };
        Class<?>[] screens = { KaisaiSessionListActivity.class, KaijoListActivity.class, WhatsNewActivity.class,
                PosterVideoActivity.class, TenjiListActivity.class, LinkListActivity.class, MemoListActivity.class,
                VenueActivity.class, ShisetuActivity.class, ShuttleBusActivity.class, SettingActivity.class };
        // tiles and screens are parallel arrays: tile i must start screens[i].
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(screens[i].getName(), click(home, tiles[i]).getComponent().getClassName());
        }

        // スポンサー：並び順の先頭
        assertEquals(7, click(home, R.id.partners).getIntExtra("id", 0));

        Intent help = click(home, R.id.help);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("myschedule.html", help.getStringExtra("file"));
        assertEquals(home.getString(R.string.myScheduleInfo), help.getStringExtra("title"));

        // 総合案内：menuNames/menuHtmls のページ、最後が天気
        String[] names = home.getResources().getStringArray(R.array.menuNames);
        String[] htmls = home.getResources().getStringArray(R.array.menuHtmls);
        // i runs to names.length inclusive, because the item one past the menu arrays opens
        // WeatherActivity; the chooser is reopened for every item.
        for (int i = 0; i <= names.length; i++) {
            home.findViewById(R.id.generalinfo).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Intent page = shadowOf(home).getNextStartedActivity();
            if (i == names.length) {
                assertEquals(WeatherActivity.class.getName(), page.getComponent().getClassName());
            } else {
                assertEquals(names[i], page.getStringExtra("title"));
                assertEquals(htmls[i], page.getStringExtra("file"));
            }
        }
    }

    @Test
    public void tabTilesSwitchTheParentsTab() {
        TestDb.open();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("noUpdate", true)).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the tab host's own child: Robolectric starts no tab content
        shadowOf(home).setParent(main);
        TabHost tabHost = main.getTabHost();

        int[] tiles = { R.id.search, R.id.programataglance, R.id.program, R.id.schedule };
        int[] tabs = { 1, 2, 2, 3 };
        for (int i = 0; i < tiles.length; i++) {
            // The tab bar is hidden before each click, so the check below shows that the click
            // made it visible again.
            tabHost.getTabWidget().setVisibility(View.GONE);
            home.findViewById(tiles[i]).performClick();
            assertEquals(tabs[i], tabHost.getCurrentTab());
            assertEquals(View.VISIBLE, tabHost.getTabWidget().getVisibility());
        }
    }
}
