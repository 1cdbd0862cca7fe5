/*
 * Drives the Search tab's presentation search and its name search, then opens the screens they
 * start to check the extras they send and what those screens show. The helper search runs the
 * whole path from typing to the result list. The helper names relies on the name search reacting
 * to text changes alone. The name test also follows a bookmark from an affiliation page into the
 * bookmark tab.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Issues 8 and 16: the detailed search and the name search of the Search tab, through to the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Types the presentation name, presses search and runs the list screen the search starts. */
    private static EndaiListActivity search(String endaiName) {
        // The database is opened only to prepare it and is closed before the activity starts.
        TestDb.openWithConference().close();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.EditText02)).setText(endaiName);
        search.findViewById(R.id.Button01).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(EndaiListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(endaiName, intent.getStringExtra("endaiName"));
        // nitteiId is sent as the String "0", not as an int, so the result screen must read it
        // with getStringExtra.
        assertEquals("0", intent.getStringExtra("nitteiId"));
        return Robolectric.buildActivity(EndaiListActivity.class, intent).setup().get();
    }

    @Test
    public void detailedSearchFindsThePresentation() {
        EndaiListActivity list = search("肝移植");
        // the header of session 3, then its only presentation (4)
        assertEquals(2, list.getListAdapter().getCount());
        // Position 0 is the session header, and clicking it opens session 3 through the "text"
        // extra.
        list.getListView().performItemClick(null, 0, 0);
        assertEquals("3", shadowOf(list).getNextStartedActivity().getStringExtra("text"));
    }

    @Test
    public void unmatchedSearchShowsTheEmptyText() {
        EndaiListActivity list = search("該当なしの演題");
        TextView empty = (TextView) list.findViewById(android.R.id.empty);
        // Both checks are needed: an empty adapter and a visible empty view showing the
        // noMatchDatas text.
        assertTrue(list.getListAdapter().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.noMatchDatas), empty.getText().toString());
    }

    /** Types into the name search and returns the rows of one result group (enja or shozoku). */
    private static LinearLayout names(SearchActivity search, String keyword, int listId) {
        ((EditText) search.findViewById(R.id.personKeyword)).setText(keyword);
        // No search button is pressed, so the result groups update from the text change alone.
        return (LinearLayout) search.findViewById(listId);
    }

    @Test
    public void nameSearchOpensTheAffiliationPageWhoseBookmarkTheBookmarkTabShows() throws Exception {
        TestDb.openWithConference().close();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

        LinearLayout shozoku = names(search, "東京", R.id.shozoku);
        assertEquals(search.getString(R.string.resultShozokuCount, 1),
                ((TextView) search.findViewById(R.id.shozokuHeader)).getText().toString());
        // The person group's header stays hidden when only affiliations match.
        assertEquals(View.GONE, search.findViewById(R.id.enjaHeader).getVisibility());
        assertEquals(1, shozoku.getChildCount());
        shozoku.getChildAt(0).performClick();
        ShozokuActivity page = PeopleTest.start(ShozokuActivity.class, shadowOf(search).getNextStartedActivity());
        assertEquals(Arrays.asList("東京大学|", "発表する演題|", "7月17日(木)|", "胃癌の治療|9:00 - 10:00 / 第1会場|",
                "大腸癌|10:30 - 11:30 / 第2会場|"), PeopleTest.rows(page.getListAdapter(), page.getListView()));
        // The affiliation itself is bookmarked from its page; the bookmark tab must then list it.
        page.findViewById(R.id.bookmark).performClick();

        BookmarkHolderActivity bookmarks = Robolectric.buildActivity(BookmarkHolderActivity.class).setup().get();
        BookmarkHolderActivityTest.settle();
        LinearLayout rows = BookmarkHolderActivityTest.open(bookmarks, 0); // the affiliation group, the only one
        assertEquals("東京大学", ((TextView) rows.getChildAt(0).findViewById(R.id.content)).getText().toString());
        // Tapping the row's table reopens the affiliation page by name.
        rows.getChildAt(0).findViewById(R.id.table).performClick();
        Intent reopen = shadowOf(bookmarks).getNextStartedActivity();
        assertEquals(ShozokuActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("東京大学", reopen.getStringExtra("name"));

        // Spaces are left out of person names; each name is listed once though it chairs or writes twice.
        LinearLayout enja = names(search, "鈴木一郎", R.id.enja);
        // The typed name has no space, yet it matches the stored name with a space, and the intent
        // carries the stored, spaced form.
        assertEquals(1, enja.getChildCount());
        enja.getChildAt(0).performClick();
        Intent person = shadowOf(search).getNextStartedActivity();
        assertEquals(ZachoEnjaActivity.class.getName(), person.getComponent().getClassName());
        assertEquals("鈴木 一郎", person.getStringExtra("name"));

        // % and _ are matched as themselves, so they find nothing here.
        names(search, "%", R.id.enja);
        // A keyword that matches nothing shows the no-match text and hides the affiliation header
        // as well.
        assertEquals(View.VISIBLE, search.findViewById(R.id.noEnja).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.shozokuHeader).getVisibility());
        search.findViewById(R.id.cancelPersonKeyword).performClick();
        // Cancelling the keyword hides the whole result area.
        assertEquals(View.GONE, search.findViewById(R.id.namesContent).getVisibility());
    }
}
