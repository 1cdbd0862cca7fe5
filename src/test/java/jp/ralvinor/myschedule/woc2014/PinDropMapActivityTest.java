/*
 * Tests PinDropMapActivity under Robolectric by opening it for a room number and checking what it
 * puts on screen. Pin rows go straight into mst_pin_zahyo before the activity is built. The
 * activity reads them while it is being set up. A room with a map gets a WebView in
 * R.id.linearlayout. A room without one gets a message in R.id.TextView01.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinDropMapActivityTest {

    /**
     * Reopened for every test by setUp, so rows a test inserts are present when open builds the
     * activity.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        db = TestDb.openWithConference();
        TestDb.copyFiles(Robolectric.buildActivity(Activity.class).create().get());
    }

    /**
     * The room number travels as the int extra "no". setup() runs the full create and resume
     * sequence, so the view tree can be searched as soon as this returns.
     */
    private static Activity open(int room) {
        Intent intent = new Intent(TestDb.context(), PinDropMapActivity.class).putExtra("no", room);
        return Robolectric.buildActivity(PinDropMapActivity.class, intent).setup().get();
    }

    @Test
    public void roomMapIsShownWithItsPins() {
        // Two rows have 1 in the first column and one has 2; only room 1 is opened below.
        db.execSQL("INSERT INTO mst_pin_zahyo VALUES (1, 10, 20, 1), (1, 30, 40, 1), (2, 50, 60, 1)");

        WebView webView = (WebView) ((ViewGroup) open(1).findViewById(R.id.linearlayout)).getChildAt(0);
        // The expected img tag is built from MyResources.getImgPath(), so the check follows
        // wherever that path points rather than a fixed directory.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data
                .contains("<img src='file://" + MyResources.getImgPath().getPath() + "/place_all_01.png' />"));
        // The shadow WebView never finishes a load by itself, so the test calls the client's
        // onPageFinished by hand; the pin script is loaded only after this.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        assertEquals("javascript:dropPin(1)", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void roomMapWithoutPinsIsShown() {
        // No pin rows are inserted here, yet room 1 still shows its map in a WebView.
        assertTrue(((ViewGroup) open(1).findViewById(R.id.linearlayout)).getChildAt(0) instanceof WebView);
    }

    @Test
    public void roomWithoutMapShowsNoMap() {
        // Room 2 takes the no-map branch, and the message is compared with the resource string
        // rather than literal text.
        TextView text = (TextView) open(2).findViewById(R.id.TextView01);
        assertEquals(TestDb.context().getString(R.string.noKaijoMapFile), text.getText().toString());
    }
}
