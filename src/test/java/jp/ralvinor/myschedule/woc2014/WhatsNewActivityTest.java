/*
 * Serves news.json from a ScheduleServer on a free port, copies the bundled files, and opens
 * WhatsNewActivity to check the HTML list built from the feed. Through the "Android" interface it
 * marks item 1 read and opens its detail page. A second WhatsNewActivity must then show item 1
 * with class "read", so the mark outlives the first activity.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    private static WebView page(Activity a) {
        return (WebView) ((LinearLayout) a.findViewById(R.id.LinearLayout02)).getChildAt(0);
    }

    @Test
    public void feedItemsAppearAndAReadMarkIsKept() throws Exception {
        SQLiteDatabase db = TestDb.open();
        ScheduleServer server = new ScheduleServer();
        server.start(0, new File("stubs/server-data"));
        db.execSQL("UPDATE sys_settei SET whatsnew_file_url = ? WHERE pk_sys_settei = 3",
                new Object[] { "http://127.0.0.1:" + server.getPort() + "/news.json" });
        // A plain Activity serves as the context for the copy, so the copied files exist before
        // WhatsNewActivity is built.
        TestDb.copyFiles(Robolectric.buildActivity(Activity.class).setup().get());
        WhatsNewActivity a = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();

        String html = shadowOf(page(a)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<div id=\"1\" class=\"list\">"));
        assertTrue(html.contains("会場が一部変更になりました"));
        assertTrue(html.contains("2014/02/20 18:30 事務局<br>\nアプリを公開しました"));
        // The detail link keeps port 8086 as the feed has it, not the server's own port.
        assertTrue(html.contains("Android.showDetail('http://127.0.0.1:8086/news_detail.html')"));

        Object bridge = shadowOf(page(a)).getJavascriptInterface("Android");
        // The interface type is not named here, so its methods are found and called by reflection.
        bridge.getClass().getMethod("writeStatus", int.class, String.class).invoke(bridge, 1, "2014/03/01 09:00");
        bridge.getClass().getMethod("showDetail", String.class).invoke(bridge, "http://127.0.0.1:8086/news_detail.html");
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(WhatsNewDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8086/news_detail.html", detail.getStringExtra("url"));

        WhatsNewActivity again = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        // A new activity rebuilds the list from scratch, and item 1's div now has class "read"
        // instead of "list".
        assertTrue(shadowOf(page(again)).getLastLoadDataWithBaseURL().data.contains("<div id=\"1\" class=\"read\">"));
        server.stop();
    }
}
