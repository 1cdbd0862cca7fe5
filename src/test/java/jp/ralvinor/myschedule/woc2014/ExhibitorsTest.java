/*
 * Drives the exhibitor, sponsor and link screens under Robolectric, starting each test from the
 * conference data plus the rows in exhibitors.sql. A test builds an activity, reads either its
 * list rows or the HTML its WebView last loaded, then follows the Intent that activity starts into
 * the next screen. The helpers start, webView, html and rows turn a screen into plain strings, so
 * the tests compare text instead of views. assertFilled also fails when any {TOKEN} is left
 * unfilled in a page. setUp sets the static MyFontSize.fontSize_ back to 14 before every test,
 * because one test sets it to zero.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.calendar.CalendarProviderStub;
import stubserver.ScheduleServer;

/** Exhibitor list, category picker, exhibitor page, exhibition hall, sponsors, links and logos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a missing image file decodes to null, as on a phone
public class ExhibitorsTest {

    /**
     * Kept for the whole test so that rows can be changed before a screen starts and bookmarks
     * checked after; setUp replaces it for each test.
     */
    private SQLiteDatabase db_;

    @Before
    public void setUp() throws Exception {
        db_ = TestDb.openWithConference();
        // The fixture rows go in after the conference data, so the exhibitor, sponsor and link
        // tables hold the names that the assertions use.
        TestDb.load(db_, "/exhibitors.sql");
        // A bare Activity is run through its full setup only to get a context for
        // TestDb.copyFiles, before any screen under test is built.
        TestDb.copyFiles(Robolectric.buildActivity(Activity.class).setup().get());
        // Pages are expected to render font-size:14px from this value;
        // fontSizeIsReadWhenTheScreenIsTheFirstOneStarted sets it to zero to make a screen find
        // the size itself.
        MyFontSize.fontSize_ = 14;
    }

    /**
     * Extras come as alternating name and value pairs: start(TenjiActivity.class, "id", 1,
     * "showLink", 1) puts id=1 and showLink=1. Each value must be an Integer or the cast throws,
     * and an odd count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static <T extends Activity> T start(Class<T> screen, Object... extras) {
        Intent intent = new Intent(TestDb.context(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
        }
        // setup() takes the activity through create, start and resume, so the screen has already
        // loaded its page or list when the test reads it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.LinearLayout02);
        // The page's WebView must be the last child of LinearLayout02; if the layout ends with any
        // other view, the cast throws.
        return (WebView) content.getChildAt(content.getChildCount() - 1);
    }

    private static String html(Activity activity) {
        // Only the latest loadDataWithBaseURL call is returned, so a page rebuilt after a click,
        // as in sponsor paging, replaces what earlier calls gave.
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built afresh with a null convertView, so no reused view carries text
            // over from another row; the row layout must hold a TextView with textId.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return names;
    }

    private static void assertFilled(String html, String... parts) {
        for (String part : parts) {
            assertTrue(part, html.contains(part));
        }
        // The (?s) flag lets .* cross newlines, so a leftover token such as {NAME} anywhere in a
        // multi-line page fails, with the whole page as the message.
        assertFalse(html, html.matches("(?s).*\\{[A-Z_0-9]+\\}.*"));
    }

    @Test
    public void listFilteredByCategoryOpensExhibitorPageThatBookmarks() {
        ActivityController<TenjiListActivity> controller = Robolectric.buildActivity(TenjiListActivity.class).setup();
        TenjiListActivity list = controller.get();
        // With no category chosen, all three exhibitors are listed in this order.
        assertEquals(Arrays.asList("Aメディカル", "C書店", "B製薬"), rows(list.getListView(), R.id.name));

        list.findViewById(R.id.categoryBtn).performClick();
        // The category button starts the picker for a result; this same Intent is handed back
        // through receiveResult, so the list sees the request it made.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        TenjiCategoryActivity category = Robolectric.buildActivity(TenjiCategoryActivity.class, pick).setup().get();
        ListView categories = category.getListView();
        // Row 1 of the picker is 製薬 with a count of 2, which matches the two exhibitors the
        // filtered list shows afterwards.
        LinearLayout row = (LinearLayout) categories.getAdapter().getView(1, null, categories);
        assertEquals("製薬", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("2", ((TextView) row.getChildAt(1)).getText().toString());
        row.performClick();
        ShadowActivity picked = shadowOf(category);
        // Activities built separately do not pass results to each other here, so the picker's
        // result code and Intent are delivered to the list by hand.
        shadowOf(list).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        // The filtered rows are checked only after a pause and resume, the cycle the list goes
        // through when it returns from the picker.
        controller.pause().resume();
        assertEquals(Arrays.asList("Aメディカル", "B製薬"), rows(list.getListView(), R.id.name));

        // Position 1 of the filtered list is B製薬. A null view still fires the item listener, and
        // the Intent it starts asks for the link with showLink 1.
        list.getListView().performItemClick(null, 1, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("showLink", 0));
        TenjiActivity tenji = Robolectric.buildActivity(TenjiActivity.class, open).setup().get();
        // The page must carry the booth, both sessions with their JavaScript links, the map and
        // category links, and the 14px font from setUp.
        assertFilled(html(tenji), "<h3>B製薬</h3>", "B 3", "シンポジウム1", "一般口演1",
                "Android.showSessionBySessionNo('S1')", "Android.showSessionBySessionNo('O1')",
                "Android.showMap(2)", "Android.showCategory(2)", "font-size:14px");

        tenji.findViewById(R.id.bookmark).performClick();
        // Item 1 of the bookmark dialog bookmarks the exhibitor; item 0 opens the schedule editor,
        // as addToScheduleOpensTheScheduleEditor shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(BookmarkOther.isBookmarked(1, 2, db_));

        ((TenjiActivity.JavaScriptInterface) shadowOf(webView(tenji)).getJavascriptInterface("Android")).showCategory(3);
        // Calling showCategory(3) directly on the page's Android interface does what tapping the
        // category link does, and the list it starts holds only C書店.
        TenjiListActivity byCategory = Robolectric.buildActivity(TenjiListActivity.class,
                shadowOf(tenji).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("C書店"), rows(byCategory.getListView(), R.id.name));
    }

    @Test
    public void addToScheduleOpensTheScheduleEditor() {
        // The calendar provider is registered under the com.android.calendar authority and given
        // one calendar, whose display name 予定 is then written to cal_name, so the two names match.
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "予定");
        TestDb.context().getContentResolver().insert(Calendars.CONTENT_URI, calendar);
        db_.execSQL("UPDATE sys_settei SET cal_name = ? WHERE pk_sys_settei = 3", new Object[] { "予定" });

        TenjiActivity tenji = start(TenjiActivity.class, "id", 1, "showLink", 1);
        tenji.findViewById(R.id.bookmark).performClick();
        // Item 0 opens the schedule editor for day 1, passing the exhibitor's name, booth and key
        // as scheduleTitle, scheduleLocation and pkTrnExhibitor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent edit = shadowOf(tenji).getNextStartedActivity();
        assertEquals(InputEventActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("nitteiId", 0));
        assertEquals("Aメディカル", edit.getStringExtra("scheduleTitle"));
        assertEquals("A 12", edit.getStringExtra("scheduleLocation"));
        assertEquals(1, edit.getIntExtra("pkTrnExhibitor", 0));
    }

    @Test
    public void hallShowsThePinnedExhibitorAndATappedBoothOpensItsPage() {
        TenjiActivity tenji = start(TenjiActivity.class, "id", 3, "showLink", 1);
        ((TenjiActivity.JavaScriptInterface) shadowOf(webView(tenji)).getJavascriptInterface("Android")).showMap(3);
        // The showMap(3) call on exhibitor 3's page starts the hall screen, whose pinned booth is
        // C書店.
        TenjiHallActivity hall = Robolectric.buildActivity(TenjiHallActivity.class,
                shadowOf(tenji).getNextStartedActivity()).setup().get();
        TenjiHallWebView map = (TenjiHallWebView) webView(hall);
        // No page loads in the Robolectric WebView, so onPageFinished is called by hand. Idling
        // the main looper then runs whatever that posts, and after it the pinned exhibitor's popup
        // is showing.
        shadowOf(map).getWebViewClient().onPageFinished(map, "about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("C書店", popupText(R.id.name));

        // Robolectric's WebView has no zoom (getScale() is 0), so the tap is given in image pixels.
        map.touchedAction(150, 120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aメディカル", popupText(R.id.name));
        // Tapping the popup's content opens that exhibitor's page with showLink 0, whereas the
        // list passes 1.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        Intent open = shadowOf(hall).getNextStartedActivity();
        assertEquals(TenjiActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("id", 0));
        assertEquals(0, open.getIntExtra("showLink", -1));
    }

    @Test
    public void hallReadsItsImageSizeOnceTheImageIsThere() {
        // The hall image is moved aside for the first start and put back for the second. A
        // positive place_all_100_width afterwards shows that a later start still reads the size
        // when the first start had no image to read.
        File image = new File(MyResources.getImgPath(), "place_all_03.png");
        File aside = new File(image.getPath() + ".aside");
        assertTrue(image.renameTo(aside));
        start(TenjiHallActivity.class);
        assertTrue(aside.renameTo(image));
        start(TenjiHallActivity.class);
        assertTrue(TestDb.context().getSharedPreferences("imageSize", 0).getInt("place_all_100_width", 0) > 0);
    }

    @Test
    public void sponsorPageIsFilledAndStepsToTheNext() {
        // Sponsor 1 is the first page, so the previous button starts disabled. Next then shows
        // シルバー社, the last page, which disables next and enables previous.
        SponsorActivity sponsor = start(SponsorActivity.class, "id", 1);
        assertFilled(html(sponsor), "<h3>ゴールド社</h3>", "http://127.0.0.1:8086/img/sponsor/s1.png",
                "http://g.example/", "協賛", "シンポジウム1", "Android.showSessionBySessionNo('S1')",
                "Android.showExhibitor(1)", "Aメディカル");
        assertFalse(sponsor.findViewById(R.id.prepage).isEnabled());
        sponsor.findViewById(R.id.nextpage).performClick();
        assertFilled(html(sponsor), "<h3>シルバー社</h3>");
        assertTrue(sponsor.findViewById(R.id.prepage).isEnabled());
        assertFalse(sponsor.findViewById(R.id.nextpage).isEnabled());
    }

    @Test
    public void linkRowOpensItsPage() {
        LinkListActivity links = Robolectric.buildActivity(LinkListActivity.class).setup().get();
        // These are the separator texts per row: rows 0 and 2 head the 学会 and 企業 groups, and rows
        // 1 and 3 have empty separators. Row 3 is the B製薬 link.
        assertEquals(Arrays.asList("学会", "", "企業", ""), rows(links.getListView(), R.id.sepalatorString));
        View row = links.getListView().getAdapter().getView(3, null, links.getListView());
        row.findViewById(R.id.table).performClick();
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class,
                shadowOf(links).getNextStartedActivity()).setup().get();
        // The link page's heading text is the linkInfo string, and its HTML is filled from the
        // link row with a jump back to exhibitor 2.
        assertEquals(link.getString(R.string.linkInfo), ((TextView) link.findViewById(R.id.TextView01)).getText());
        assertFilled(html(link), "<h3>B製薬リンク</h3>", "http://127.0.0.1:8086/img/link/l2.png",
                "Android.showExhibitor(2)", "B製薬");
    }

    /**
     * The decoded width tells which image a row shows: 14 for pin.png, 120 for noimage_link.png.
     * The cast needs a BitmapDrawable, so a row with no drawable yet fails rather than giving a
     * width.
     */
    private static int logoWidth(LinkListActivity links, int position) {
        ListView list = links.getListView();
        ImageView logo = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.logo);
        return ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void linkLogoIsFetchedFromTheServerStandIn() throws Exception {
        // Builds a temporary tree holding img/link/l1.png, a copy of pin.png, for ScheduleServer
        // to serve from a port chosen at start (0 here).
        File data = Files.createTempDirectory("server").toFile();
        File logo = new File(data, "img/link/l1.png");
        logo.getParentFile().mkdirs();
        Files.copy(new File(MyResources.getImgPath(), "pin.png").toPath(), logo.toPath());
        ScheduleServer server = new ScheduleServer();
        server.start(0, data);
        // linkLogoUrl names 127.0.0.1:8086: the JDK's proxy setting sends the request to the stand-in's free port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        System.setProperty("http.nonProxyHosts", "");
        try {
            LinkListActivity links = Robolectric.buildActivity(LinkListActivity.class).setup().get();
            // The logo arrives after setup returns, so the loop waits up to 100 × 50 ms = 5 s.
            // Each pass idles the main looper to run the posted image update, and row 1 is the row
            // whose logo is l1.png.
            for (int i = 0; i < 100 && logoWidth(links, 1) != 14; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(14, logoWidth(links, 1)); // pin.png, 14 x 23
        } finally {
            // The properties are cleared and the server stopped even when the assertion fails, so
            // later tests connect without the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            server.stop();
        }
    }

    @Test
    public void linkWithoutLogoShowsThePlaceholder() {
        // With sponsor 1's logo set to NULL, row 1 falls back to the placeholder image, 120 pixels
        // wide.
        db_.execSQL("UPDATE trn_sponsor2 SET logo = NULL WHERE pk_trn_sponsor = 1");
        LinkListActivity links = Robolectric.buildActivity(LinkListActivity.class).setup().get();
        assertEquals(120, logoWidth(links, 1)); // noimage_link.png, 120 x 60
    }

    @Test
    public void sessionNumberWithoutSessionIsSkipped() {
        // Each session_no list starts with X9, a number with no session. All three pages must
        // still link S1, and assertFilled also proves no token was left unfilled.
        String[] updates = { "trn_exhibitor SET session_no = ? WHERE pk_trn_exhibitor = 1",
                "trn_sponsor SET session_no = ? WHERE pk_trn_sponsor = 1",
                "trn_sponsor2 SET session_no = ? WHERE pk_trn_sponsor = 1" };
        for (String update : updates) {
            db_.execSQL("UPDATE " + update, new Object[] { "X9,S1" });
        }
        assertFilled(html(start(TenjiActivity.class, "id", 1, "showLink", 1)), "Android.showSessionBySessionNo('S1')");
        assertFilled(html(start(SponsorActivity.class, "id", 1)), "Android.showSessionBySessionNo('S1')");
        assertFilled(html(start(LinkActivity.class, "id", 1)), "Android.showSessionBySessionNo('S1')");
    }

    @Test
    public void fontSizeIsReadWhenTheScreenIsTheFirstOneStarted() {
        // Setting the size to zero before each start makes the screen find the size itself, as
        // when it is the first screen opened; each page must still come out at 14px.
        MyFontSize.fontSize_ = 0;
        assertFilled(html(start(TenjiActivity.class, "id", 1, "showLink", 1)), "font-size:14px");
        MyFontSize.fontSize_ = 0;
        assertFilled(html(start(SponsorActivity.class, "id", 1)), "font-size:14px");
        MyFontSize.fontSize_ = 0;
        assertFilled(html(start(LinkActivity.class, "id", 1)), "font-size:14px");
        MyFontSize.fontSize_ = 0;
        // The category picker has no HTML, so a positive text size on its first row is what shows
        // it found a size too.
        Intent intent = new Intent(TestDb.context(), TenjiCategoryActivity.class).putExtra("bookmarkOnly", false);
        ListView categories = Robolectric.buildActivity(TenjiCategoryActivity.class, intent).setup().get().getListView();
        LinearLayout row = (LinearLayout) categories.getAdapter().getView(0, null, categories);
        assertTrue(((TextView) row.getChildAt(0)).getTextSize() > 0);
    }

    private static String popupText(int id) {
        // The latest popup window the app created must still be showing before the TextView with
        // the given id is read from its content.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
    }
}
