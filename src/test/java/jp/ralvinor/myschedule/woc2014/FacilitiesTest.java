/*
 * Checks the nearby-facility screens against facilities.sql: the category picker, the map with its
 * markers and detail panel, the list opened from the map, and the single-facility screen the
 * Bookmark tab opens. Every distance is measured from the fixed point here(). assertDistance
 * compares the metres shown with Location.distanceBetween, so no test depends on the screen's own
 * formula. The map is driven through setMyLocation and its marker click listener, and the list is
 * reached only through the map's list button, which passes the position on. db is opened fresh for
 * each test and closed after it.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Nearby facilities (src/test/resources/facilities.sql) on the map stand-in, seen from the venue. */
@RunWith(RobolectricTestRunner.class)
public class FacilitiesTest {
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = TestDb.open();
        TestDb.load(db, "/facilities.sql");
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * This is the fixed position all distances and routes start from; the provider name gps is
     * only a label on the Location.
     */
    private static Location here() {
        Location l = new Location("gps");
        l.setLatitude(35.6768);
        l.setLongitude(139.7639);
        return l;
    }

    private static GoogleMap map(FragmentActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The metres shown in a distance text, checked against the platform's own distance from here(). */
    private static void assertDistance(String shown, double lat, double lon) {
        float[] d = new float[1];
        // distanceBetween writes the distance in metres into d[0].
        Location.distanceBetween(here().getLatitude(), here().getLongitude(), lat, lon, d);
        // The text must be the label followed by whole metres and an m, for example 現在地からの距離：123m.
        assertTrue(shown, shown.matches("現在地からの距離：\\d+m"));
        // Every non-digit is stripped to get the number, which may differ from the platform's
        // distance by up to 2 m.
        assertEquals(d[0], Integer.parseInt(shown.replaceAll("\\D", "")), 2);
    }

    private static Intent mapIntent() {
        // Category 4 with the name 飲食 is exactly what the food button sends, as
        // categoryPickerOpensTheMapWithTheCategoryAndTheVenues checks.
        return new Intent(TestDb.context(), ShuhenMapActivity.class).putExtra("category", 4).putExtra("categoryName", "飲食");
    }

    /** Opens the list from the map's list button, with the map's location as myPoint. */
    private static ActivityController<ShisetuListActivity> list() {
        ShuhenMapActivity a = Robolectric.buildActivity(ShuhenMapActivity.class, mapIntent()).setup().get();
        // The location must be set before the click, because the list is built from the Intent the
        // click starts.
        map(a).setMyLocation(here());
        a.findViewById(R.id.goList).performClick();
        return Robolectric.buildActivity(ShisetuListActivity.class, shadowOf(a).getNextStartedActivity()).setup();
    }

    private static List<String> names(Activity list) {
        ListView lv = (ListView) list.findViewById(R.id.list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows are built with a null convertView, and each name comes from the textShisetu
            // field.
            names.add(text(lv.getAdapter().getView(i, null, lv), R.id.textShisetu));
        }
        return names;
    }

    private static ShisetuBookmarkActivity bookmarked(int id) {
        // As the Bookmark tab (BookmarkHolderActivity) opens a facility.
        Intent intent = new Intent(TestDb.context(), ShisetuBookmarkActivity.class).putExtra("id", id);
        // The screen gets only the facility id, with no location, so it starts without a distance.
        return Robolectric.buildActivity(ShisetuBookmarkActivity.class, intent).setup().get();
    }

    @Test
    public void categoryPickerOpensTheMapWithTheCategoryAndTheVenues() {
        ShisetuActivity picker = Robolectric.buildActivity(ShisetuActivity.class).setup().get();
        // The food button must send category 4 together with its display name, which the map shows
        // as its title.
        picker.findViewById(R.id.food).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(ShuhenMapActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(4, intent.getIntExtra("category", -1));
        assertEquals("飲食", intent.getStringExtra("categoryName"));

        ShuhenMapActivity a = Robolectric.buildActivity(ShuhenMapActivity.class, intent).setup().get();
        assertEquals("飲食", text(a, R.id.title));
        List<String> titles = new ArrayList<String>();
        for (Marker m : map(a).getMarkers()) {
            titles.add(m.getOptions().getTitle());
        }
        // The three facilities of the category come first, then the venues; the first venue uses
        // the marker_kaijo icon.
        assertEquals(Arrays.asList("Cafe A", "Bar B", "Soba C", "東京国際フォーラム", "東京ビッグサイト"), titles);
        // A snippet joins the sub-category names, each followed by a space, which is why it ends
        // with a space.
        assertEquals("カフェ バー ", map(a).getMarkers().get(0).getOptions().getSnippet());
        assertEquals(R.drawable.marker_kaijo, map(a).getMarkers().get(3).getOptions().getIcon().getResourceId());
        assertEquals(35.6768, map(a).getCameraTarget().latitude, 1e-9);
    }

    @Test
    public void markerTapFillsThePanelWithTheDistanceAndTogglesTheBookmark() {
        ShuhenMapActivity a = Robolectric.buildActivity(ShuhenMapActivity.class, mapIntent()).setup().get();
        GoogleMap map = map(a);
        map.setMyLocation(here());
        // Marker 0 is Cafe A, facility 11, and tapping it fills the detail panel.
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(0));

        assertEquals(View.VISIBLE, a.findViewById(R.id.shisetuDetail).getVisibility());
        assertDistance(text(a, R.id.textDistance), 35.6800, 139.7700);
        assertEquals("丸の内1-1", text(a, R.id.textAddress));
        assertEquals("（代表）", text(a, R.id.textTelInfo));
        a.findViewById(R.id.textTel).performClick();
        assertEquals("tel:03-1111-2222", shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.map).performClick();
        // The route link puts here() as saddr and the facility as daddr, written as plain doubles,
        // so 35.6800 becomes 35.68.
        assertEquals("https://maps.google.com/maps?saddr=35.6768,139.7639&daddr=35.68,139.77",
                shadowOf(a).getNextStartedActivity().getDataString());

        // The bookmark button toggles: the first click stores (2, 11) and the second removes it.
        a.findViewById(R.id.bookmark).performClick();
        assertTrue(BookmarkOther.isBookmarked(2, 11, db));
        a.findViewById(R.id.bookmark).performClick();
        assertFalse(BookmarkOther.isBookmarked(2, 11, db));
    }

    @Test
    public void listIsSortedByDistanceAndFiltersBySubCategoryAndBookmark() {
        // Cafe A (11) is bookmarked before the list opens, so the bookmark filter later leaves
        // only Cafe A.
        BookmarkOther.updateBookmark(2, 11, db);
        ShisetuListActivity list = list().get();
        // Rows are sorted nearest first from here(); Soba C has no coordinates, as
        // recycledListRowTakesTheNewRowsMapButtonAndPhone shows.
        assertEquals(Arrays.asList("Bar B", "Cafe A", "Soba C"), names(list));

        list.findViewById(R.id.shosaiCategory).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // バー
        // The バー sub-category keeps Bar B and Cafe A, whose snippet lists バー; the bookmark button
        // then narrows the rows to Cafe A.
        assertEquals(Arrays.asList("Bar B", "Cafe A"), names(list));
        list.findViewById(R.id.bookmarkBtn).performClick();
        assertEquals(Arrays.asList("Cafe A"), names(list));
    }

    @Test
    public void bookmarkTabOpensTheOneFacilityMap() {
        ShisetuBookmarkActivity a = bookmarked(11);
        assertEquals("Cafe A", text(a, R.id.title));
        assertEquals(1, map(a).getMarkers().size());
        assertEquals(35.68, map(a).getMarkers().get(0).getPosition().latitude, 1e-9);
        // Before any position is known the distance reads 不明; setting here() afterwards switches
        // the panel to metres.
        assertEquals("現在地からの距離：不明", text(a, R.id.textDistance));

        map(a).setMyLocation(here());
        assertDistance(text(a, R.id.textDistance), 35.6800, 139.7700);
        a.findViewById(R.id.bookmark).performClick();
        assertTrue(BookmarkOther.isBookmarked(2, 11, db));
    }

    // Slips

    @Test
    public void listHeaderButtonsKeepTheirImagesAfterAnotherScreen() {
        ActivityController<ShisetuListActivity> c = list();
        c.pause().resume(); // back from the row's web page, the browser or Home
        for (int id : new int[] { R.id.goTop, R.id.bookmarkBtn, R.id.goMap }) {
            // Each header ImageView must still hold a BitmapDrawable with a bitmap after the pause
            // and resume.
            assertNotNull(((BitmapDrawable) ((ImageView) c.get().findViewById(id)).getDrawable()).getBitmap());
        }
    }

    @Test
    public void recycledListRowTakesTheNewRowsMapButtonAndPhone() {
        ShisetuListActivity list = list().get();
        ListView lv = (ListView) list.findViewById(R.id.list);
        LazyAdapter adapter = (LazyAdapter) lv.getAdapter();
        View row = adapter.getView(2, null, lv); // Soba C: no coordinates, a phone with a note
        assertFalse(row.findViewById(R.id.showMap).isEnabled());
        assertEquals("(予約)", text(row, R.id.textTelInfo));

        // Passing the Soba C row as convertView for position 0 reuses its views, so every field
        // Soba C set must be reset for Bar B: the map button is enabled again and the phone note
        // is emptied.
        row = adapter.getView(0, row, lv); // Bar B: coordinates, no phone
        assertTrue(row.findViewById(R.id.showMap).isEnabled());
        assertEquals("", text(row, R.id.textTelInfo));
        row.findViewById(R.id.textTel).performClick(); // the empty field dials nothing
        // isTel stays false, showing that the click on the empty number started no call.
        assertFalse(adapter.isTel());
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState, so this is a
        // press at 0,0 on the phone field.
        row.findViewById(R.id.textTel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertNull(row.findViewById(R.id.textTel).getBackground()); // nor takes the pressed colour
    }

    @Test
    public void oneFacilityNavigationWithoutALocationFixAsksForThePositionSetting() {
        ShisetuBookmarkActivity a = bookmarked(11);
        a.findViewById(R.id.map).performClick(); // GPS allowed, no fix yet
        // With no fix, the route button must show the dialog titled confirmSettingPositionTitle.
        assertEquals(a.getString(R.string.confirmSettingPositionTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
