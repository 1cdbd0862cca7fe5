/*
 * Tests the abstract pager screen. It checks the HTML each page loads, the memo and bookmark
 * targets as the shown page changes, the session links' JavaScript bridge, and the text shown when
 * an abstract is missing. Each screen is built from a "text" extra with the presentation to show
 * and an "items" list of the pager's presentations.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EndaiActivityTest {

    /** The html of the pager page that shows the given text. */
    private static String page(ViewPager pager, String text) {
        // Searches the pager's attached children, reading the HTML last loaded into the WebView
        // inside each shorokuPage, and fails if no page contains the text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView webView = (WebView) ((ViewGroup) pager.getChildAt(i).findViewById(R.id.shorokuPage)).getChildAt(0);
            String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
            if (html.contains(text)) {
                return html;
            }
        }
        throw new AssertionError("no page with " + text);
    }

    @Test
    public void pagerShowsTheAbstractsSwipesAndBookmarksTheShownOne() throws Exception {
        SQLiteDatabase db = TestDb.openWithConference();
        // Asset files are copied through a plain created Activity before the screen under test
        // starts.
        TestDb.copyFiles(Robolectric.buildActivity(Activity.class).create().get());
        // Presentation "2" sits at position 1 of [1, 2], so the pager should open on item 1.
        Intent intent = new Intent(TestDb.context(), EndaiActivity.class).putExtra("text", "2").putExtra("items", "[1, 2]");
        EndaiActivity a = Robolectric.buildActivity(EndaiActivity.class, intent).setup().get();
        // Runs work posted during setup so the pages have loaded their HTML.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) a.findViewById(R.id.shorokuPager);
        assertEquals(1, pager.getCurrentItem());
        String html = page(pager, "S1-2 心臓手術");
        // Links in the page call methods on the JavaScript object registered as "Android".
        assertTrue(html.contains("<a href=\"javascript:Android.showSession('1');\">シンポジウム1</a>"));
        assertTrue(html.contains("javascript:Android.searchEndaiByChosha('田中 次郎');\">\n田中 次郎"));
        assertTrue(html.contains("<div>\n京都大学\n</div>"));
        assertTrue(html.contains("<div><p>抄録2</p></div>"));
        assertTrue(html.contains("Number('0') < 1"));
        // The memo button's tag follows the page shown: "2" here, and "1" after moving to page 0.
        assertEquals("2", a.findViewById(R.id.memo).getTag(R.string.tag1));

        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(pager, "S1-1 胃癌の治療").contains("佐藤 花子"));
        assertEquals("1", a.findViewById(R.id.memo).getTag(R.string.tag1));

        a.findViewById(R.id.bookmark).performClick();
        // group_concat joins every bookmarked id, so a result of just 1 shows that only the
        // presentation on screen was bookmarked.
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT group_concat(fk_trn_endai) FROM trn_bookmark", null));
    }

    /**
     * Does not open the database; callers do that first.
     */
    private static EndaiActivity open(String text, String items) throws Exception {
        TestDb.copyFiles(Robolectric.buildActivity(Activity.class).create().get());
        Intent intent = new Intent(TestDb.context(), EndaiActivity.class).putExtra("text", text).putExtra("items", items);
        EndaiActivity a = Robolectric.buildActivity(EndaiActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** A field's list mixes sessions: the oral page's room link still opens its room, not the posters. */
    @Test
    public void roomLinkOfAPageFollowsItsOwnSessionNotTheNeighbourBuiltAfterIt() throws Exception {
        TestDb.openWithConference();
        // Presentations 2 and 5 belong to different sessions, and both pages exist as pager
        // children.
        EndaiActivity a = open("2", "[2, 5]");
        ViewPager pager = (ViewPager) a.findViewById(R.id.shorokuPager);
        assertEquals(2, pager.getChildCount());
        WebView oral = (WebView) ((ViewGroup) pager.getChildAt(0).findViewById(R.id.shorokuPage)).getChildAt(0);
        ((EndaiPagerAdapter.JavaScriptInterface) shadowOf(oral).getJavascriptInterface("Android")).showSessionByKaijo("1");
        assertEquals(KaijoKaisaiSessionListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void presentationWithoutAbstractShowsTheNoAbstractText() throws Exception {
        // Clearing presentation 2's abstract makes its page show the shorokuNoAbstract string
        // instead.
        TestDb.openWithConference().execSQL("UPDATE trn_endai SET shoroku = NULL WHERE pk_trn_endai = 2");
        EndaiActivity a = open("2", "[2]");
        assertTrue(page((ViewPager) a.findViewById(R.id.shorokuPager), "S1-2 心臓手術")
                .contains(a.getString(R.string.shorokuNoAbstract)));
    }
}
