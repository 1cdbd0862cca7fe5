/*
 * Robolectric tests for the room screens: the floor overview, the floor maps, the exhibition hall
 * and a room's session list. setUp opens the conference database and loads rooms.sql on top of it.
 * Each test starts a screen, simulates a tap, a dialog choice or a JavaScript bridge call, and
 * checks the Intent the screen starts. The start, next, rows and image helpers come from
 * PeopleTest.
 */
package jp.ralvinor.myschedule.woc2014;

import static jp.ralvinor.myschedule.woc2014.PeopleTest.image;
import static jp.ralvinor.myschedule.woc2014.PeopleTest.next;
import static jp.ralvinor.myschedule.woc2014.PeopleTest.rows;
import static jp.ralvinor.myschedule.woc2014.PeopleTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/** The floor overview, floor maps and a room's sessions. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    /**
     * Replaced for every test by setUp; tests change rows in it before starting a screen.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        db = TestDb.openWithConference();
        TestDb.load(db, "/rooms.sql");
    }

    /**
     * Copies the files using a created KaijoListActivity as the context, then starts the floor
     * screen with the given intent through PeopleTest.start.
     */
    private KaijoKaisaiSessionImageActivity floor(Intent intent) throws Exception {
        TestDb.copyFiles(Robolectric.buildActivity(KaijoListActivity.class).create().get());
        return start(KaijoKaisaiSessionImageActivity.class, intent);
    }

    /**
     * Shorthand for a floor screen whose intent carries only zumenId.
     */
    private KaijoKaisaiSessionImageActivity floor(int zumenId) throws Exception {
        return floor(new Intent().putExtra("zumenId", zumenId));
    }

    @Test
    public void overviewBandOpensThatFloorAndThePickerOpensARoom() throws Exception {
        KaijoListActivity a = Robolectric.buildActivity(KaijoListActivity.class).setup().get();
        // Window focus is delivered by hand, and the map container is read only after this call.
        a.onWindowFocusChanged(true);
        View web = ((LinearLayout) a.findViewById(R.id.kaijo_map)).getChildAt(0);
        web.setRight(720); // the overview's design size (a WebView here gets no frame from layout)
        web.setBottom(1180);
        // A down and an up at the same point, 50 ms apart, form a tap. At (100, 500) on the 720 by
        // 1180 frame it lands in the band that opens floor 2.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 500, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 500, 0));
        Intent floor = shadowOf(a).getNextStartedActivity();
        assertEquals(KaijoKaisaiSessionImageActivity.class.getName(), floor.getComponent().getClassName());
        assertEquals(2, floor.getIntExtra("zumenId", 0));

        // The first picker item opens room 1, and the intent names both the room and its floor
        // (zumenId 1).
        a.findViewById(R.id.selectKaijo).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent room = shadowOf(a).getNextStartedActivity();
        assertEquals(1, room.getIntExtra("pkMstKaijo", 0));
        assertEquals(1, room.getIntExtra("zumenId", 0));
    }

    @Test
    public void overviewImageFitsTheViewHeightWithALargeFont() throws Exception {
        // Set before the activity is built so its resources see the larger font.
        RuntimeEnvironment.setFontScale(1.5f);
        KaijoListActivity a = Robolectric.buildActivity(KaijoListActivity.class).setup().get();
        a.onWindowFocusChanged(true);
        LinearLayout map = (LinearLayout) a.findViewById(R.id.kaijo_map);
        String html = shadowOf((android.webkit.WebView) map.getChildAt(0))
                .getLastLoadDataWithBaseURL().data;
        // The expected CSS height is the view's pixel height divided by density, truncated. For
        // example, 900 px at density 1.5 gives 600, so the page must say "height : 600px".
        int dp = (int) (map.getHeight() / a.getResources().getDisplayMetrics().density);
        // Guards against a zero height, which would make the text check pass on "height : 0px".
        assertTrue(map.getHeight() > 0);
        assertTrue(html, html.contains("height : " + dp + "px"));
    }

    @Test
    public void overviewKeepsOneMapAcrossFocusChanges() {
        KaijoListActivity a = Robolectric.buildActivity(KaijoListActivity.class).setup().get();
        // Losing and regaining focus must not add a second map to the container.
        a.onWindowFocusChanged(false);
        a.onWindowFocusChanged(true);
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.kaijo_map)).getChildCount());
    }

    @Test
    public void floorMapTapInARoomOpensItsSessionsAndThePosterAreaOpensPosters() throws Exception {
        KaijoKaisaiSessionImageActivity a = floor(1);
        TouchableWebView web = (TouchableWebView) ((LinearLayout) a.findViewById(R.id.LinearLayout02)).getChildAt(0);
        // Tap points in map coordinates: (200, 150) falls in room 1 and (500, 150) in the poster
        // area, as the assertions below show.
        web.touchedAction(200, 150);
        Intent room = shadowOf(a).getNextStartedActivity();
        assertEquals(KaijoKaisaiSessionListActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("1", room.getStringExtra("kaijoNo"));
        web.touchedAction(500, 150);
        assertEquals(PosterVideoActivity.class.getName(), next(a));
    }

    @Test
    public void floorMapExhibitionAreaOpensTheHallWithItsFloorButtons() throws Exception {
        KaijoKaisaiSessionImageActivity a = floor(1);
        TouchableWebView web = (TouchableWebView) ((LinearLayout) a.findViewById(R.id.LinearLayout02)).getChildAt(0);
        // (200, 350) falls in the exhibition area of floor 1.
        web.touchedAction(200, 350);
        // The hall screen is started from the exact intent the floor map sent, so the extras it
        // gets are the real ones.
        TenjiHallActivity hall = start(TenjiHallActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals(View.VISIBLE, hall.findViewById(R.id.moveButtons).getVisibility());
        assertTrue(hall.findViewById(R.id.prepage).isEnabled());
        hall.findViewById(R.id.nextpage).performClick();
        // From the hall, next leads to floor 101 rather than to the following floor number.
        assertEquals(101, shadowOf(hall).getNextStartedActivity().getIntExtra("zumenId", 0));
    }

    @Test
    public void floorMapPinOpensTheRoomAndNextGoesToTheNextFloor() throws Exception {
        // pkMstKaijo selects the room whose pin is shown. The bridge call below takes no argument,
        // so the room it opens must come from this extra.
        KaijoKaisaiSessionImageActivity a = floor(new Intent().putExtra("zumenId", 1).putExtra("pkMstKaijo", 1));
        View web = ((LinearLayout) a.findViewById(R.id.LinearLayout02)).getChildAt(0);
        ((KaijoKaisaiSessionImageActivity.JavaScriptInterface) shadowOf((android.webkit.WebView) web)
                .getJavascriptInterface("Android")).showSessionByKaijo();
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("kaijoNo"));

        // Floor 1 is the first, so previous is disabled. Next starts floor 2 and finishes this
        // screen, so floors do not stack up.
        assertFalse(a.findViewById(R.id.prepage).isEnabled());
        a.findViewById(R.id.nextpage).performClick();
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("zumenId", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void roomWithoutPinsShowsItsFloorMap() throws Exception {
        // With every pin removed, the room's floor map is still shown as a TouchableWebView.
        db.execSQL("DELETE FROM mst_pin_zahyo");
        KaijoKaisaiSessionImageActivity a = floor(new Intent().putExtra("zumenId", 1).putExtra("pkMstKaijo", 1));
        assertTrue(((LinearLayout) a.findViewById(R.id.LinearLayout02)).getChildAt(0) instanceof TouchableWebView);
    }

    @Test
    public void floorWithoutImageShowsTheMessage() throws Exception {
        // zumenId 5 has no image, so the message is shown instead of a map.
        KaijoKaisaiSessionImageActivity a = floor(5);
        assertEquals(a.getString(R.string.noMapFile), ((TextView) a.findViewById(R.id.TextView01)).getText().toString());
    }

    @Test
    public void floorMapPickerListsEachRoomOnce() throws Exception {
        KaijoKaisaiSessionImageActivity a = floor(1);
        a.findViewById(R.id.selectKaijo).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The picker for floor 1 holds a single entry.
        assertEquals(1, dialog.getListView().getAdapter().getCount());
    }

    @Test
    public void roomSessionsSplitNowAndUpcomingFromPastByTheClock() {
        // Days are inserted in both formats the tables store, using the real clock. Session 11
        // runs 00:00 to 23:59 today, so it counts as ongoing, and session 12 is tomorrow, so it is
        // upcoming. The result therefore does not depend on the date the tests run.
        Calendar c = Calendar.getInstance();
        db.execSQL("INSERT INTO mst_nittei VALUES (3, '今日', ?, ?)", new Object[] {
                new SimpleDateFormat("yyyy/M/d").format(c.getTime()), new SimpleDateFormat("yyyyMMdd").format(c.getTime()) });
        c.add(Calendar.DATE, 1);
        db.execSQL("INSERT INTO mst_nittei VALUES (4, '明日', ?, ?)", new Object[] {
                new SimpleDateFormat("yyyy/M/d").format(c.getTime()), new SimpleDateFormat("yyyyMMdd").format(c.getTime()) });
        db.execSQL("INSERT INTO trn_session VALUES (11, 'T1', '今日の講演', '00:00', '23:59', 2, 3, 1, 1, NULL, NULL)");
        db.execSQL("INSERT INTO trn_session VALUES (12, 'T2', '明日の講演', '10:00', '11:00', 2, 4, 1, 1, NULL, NULL)");
        // Bookmarking presentation 1 only is what makes its session show the partial bookmark icon
        // checked below.
        db.execSQL("INSERT INTO trn_bookmark (fk_trn_endai) VALUES (1)");

        KaijoKaisaiSessionListActivity a = start(KaijoKaisaiSessionListActivity.class, new Intent().putExtra("kaijoNo", "1"));
        // Times lose the leading zero of the hour: '00:00' in the table is shown as '0:00'.
        assertEquals(Arrays.asList("開催中のセッション|", "0:00-23:59|今日の講演|", "これから開催のセッション|", "明日|",
                "10:00-11:00|明日の講演|"), rows(a.getListAdapter(), a.getListView()));

        // The past button switches the list to the ended sessions from rooms.sql, grouped under
        // their dates.
        a.findViewById(R.id.pastBtn).performClick();
        assertEquals(Arrays.asList("終了したセッション|", "7月17日(木)|", "9:00-10:00|シンポジウム1|", "7月18日(金)|",
                "13:00-14:00|シンポジウム2|"), rows(a.getListAdapter(), a.getListView()));
        // Position 2 is the first session row, after the section header and the date row.
        View bookmark = a.getListAdapter().getView(2, null, a.getListView()).findViewById(R.id.bookmark);
        assertEquals(R.drawable.bookmark_part, image(bookmark));

        // The map button passes the room as the int extra "no", although this screen received it
        // as the string "1".
        a.findViewById(R.id.map).performClick();
        Intent pins = shadowOf(a).getNextStartedActivity();
        assertEquals(PinDropMapActivity.class.getName(), pins.getComponent().getClassName());
        assertEquals(1, pins.getIntExtra("no", 0));
    }
}
