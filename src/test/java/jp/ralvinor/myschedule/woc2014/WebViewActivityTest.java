/*
 * Opens WebViewActivity on a bundled html file, after copying the html and img files and setting
 * font_size 16, and checks the HTML given to loadDataWithBaseURL. It then calls the JavaScript
 * interface registered as "Android" directly, as the page's onclick handlers would. It checks each
 * intent started: another page with its title, a PDF view, and a browser.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The info pages (WebViewActivity) and their "Android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static WebViewActivity open(String file) throws Exception {
        SQLiteDatabase db = TestDb.open();
        db.execSQL("UPDATE sys_settei SET font_size = 16 WHERE pk_sys_settei = 3");
        db.close();
        // fontSize_ is static and outlives a single test in the JVM. Zeroing it keeps a value kept
        // from an earlier test from being used instead of the 16 written above.
        MyFontSize.fontSize_ = 0;
        Intent intent = new Intent(TestDb.context(), WebViewActivity.class)
                .putExtra("title", "会場アクセス").putExtra("file", file);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent);
        // controller.get() gives the activity before onCreate, which is enough as the context for
        // the copy. setup runs only once the files are in place.
        TestDb.copyFiles(controller.get());
        return controller.setup().get();
    }

    private static WebView webView(WebViewActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.LinearLayout02)).getChildAt(0);
    }

    @Test
    public void pageLoadsWithFontSizeAndItsLinksCallTheBridge() throws Exception {
        WebViewActivity activity = open("access.html");
        WebView webView = webView(activity);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("font-size:16px"));
        // The page's placeholder must have been replaced by the time the HTML is loaded.
        assertFalse(html.contains("{INTERNET_MESSAGE}"));
        assertTrue(html.contains("onclick=\"Android.linkTo('access_01.html','会場');return false;\""));
        assertTrue(html.contains("Android.showPdf('/guidance01_access_p21.pdf')"));

        // Script does not run in Robolectric's WebView, so the interface object is fetched and its
        // methods are called by hand.
        WebViewActivity.JavaScriptInterface bridge =
                (WebViewActivity.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        bridge.linkTo("access_01.html", "会場");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("access_01.html", next.getStringExtra("file"));
        assertEquals("会場", next.getStringExtra("title"));

        bridge.showPdf("/guidance01_access_p21.pdf");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", next.getType());
        // Only the end of the PDF path is fixed by this assert.
        assertTrue(next.getData().getPath().endsWith("/woc2014/guidance01_access_p21.pdf"));

        Intent browse = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://goo.gl/maps/B3raH"), "text/html");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.pkg";
        browser.activityInfo.name = "browser.pkg.Main";
        // A resolvable activity for the view intent. The browser start is expected to name that
        // component.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browse, browser);
        bridge.showBrowser("http://goo.gl/maps/B3raH");
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals("browser.pkg.Main", next.getComponent().getClassName());
        assertEquals("http://goo.gl/maps/B3raH", next.getDataString());
    }

    @Test
    public void missingPageShowsAnEmptyPage() throws Exception {
        WebViewActivity activity = open("none.html");
        // A page that does not exist still loads, with empty data.
        assertEquals("", shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
    }
}
