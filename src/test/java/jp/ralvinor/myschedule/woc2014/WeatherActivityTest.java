/*
 * Writes weather_url into settings row 3, starts WeatherActivity, and checks that its WebView
 * loaded that URL with language=en appended. Because the URL already has a query, the parameter is
 * joined with '&'.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The weather page is weather_url with the English parameter. */
@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    @Test
    public void loadsWeatherUrlInEnglish() {
        SQLiteDatabase db = TestDb.open();
        db.execSQL("UPDATE sys_settei SET weather_url = ? WHERE pk_sys_settei = 3",
                new Object[] { "http://127.0.0.1:8086/weather.html?city=tokyo" });
        // execSQL has already committed the update. Closing only releases this handle before the
        // activity opens its own.
        db.close();
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.LinearLayout02)).getChildAt(0);
        assertEquals("http://127.0.0.1:8086/weather.html?city=tokyo&language=en", shadowOf(webView).getLastLoadedUrl());
    }
}
