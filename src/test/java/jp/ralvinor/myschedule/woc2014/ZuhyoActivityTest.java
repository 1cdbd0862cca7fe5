/*
 * Opens ZuhyoActivity for chart1.png and checks the one view it sets as its content. With an empty
 * chart_url that view is a WebView on the file in MyResources' image folder. With a remote
 * chart_url and no active network it is a TextView with the needInternet text.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZuhyoActivityTest {

    private static View open() {
        Intent intent = new Intent(TestDb.context(), ZuhyoActivity.class).putExtra("imgFileName", "chart1.png");
        Activity a = Robolectric.buildActivity(ZuhyoActivity.class, intent).setup().get();
        // The first child of android.R.id.content is the view the activity set, and each test
        // casts it to the type it expects.
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void localChartIsOpenedFromTheImageFolder() {
        TestDb.open().execSQL("UPDATE sys_settei SET chart_url = '' WHERE pk_sys_settei = 3");

        assertEquals("file://" + MyResources.getImgPath().getPath() + "/chart1.png",
                shadowOf((WebView) open()).getLastLoadedUrl());
    }

    @Test
    public void remoteChartOfflineShowsNeedInternet() {
        TestDb.open().execSQL("UPDATE sys_settei SET chart_url = 'http://127.0.0.1/chart/' WHERE pk_sys_settei = 3");
        ConnectivityManager cm = (ConnectivityManager) TestDb.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device count as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals(TestDb.context().getString(R.string.needInternet), ((TextView) open()).getText().toString());
    }
}
