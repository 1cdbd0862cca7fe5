package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the detailed search of the Search tab, through to the presentation list it opens. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /** Types the presentation name, presses search and runs the list screen the search starts. */
    private static EndaiListActivity search(String endaiName) {
        TestDb.openWithConference().close();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.EditText02)).setText(endaiName);
        search.findViewById(R.id.Button01).performClick();
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(EndaiListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(endaiName, intent.getStringExtra("endaiName"));
        assertEquals("0", intent.getStringExtra("nitteiId"));
        return Robolectric.buildActivity(EndaiListActivity.class, intent).setup().get();
    }

    @Test
    public void detailedSearchFindsThePresentation() {
        EndaiListActivity list = search("肝移植");
        // the header of session 3, then its only presentation (4)
        assertEquals(2, list.getListAdapter().getCount());
        list.getListView().performItemClick(null, 0, 0);
        assertEquals("3", shadowOf(list).getNextStartedActivity().getStringExtra("text"));
    }

    @Test
    public void unmatchedSearchShowsTheEmptyText() {
        EndaiListActivity list = search("該当なしの演題");
        TextView empty = (TextView) list.findViewById(android.R.id.empty);
        assertTrue(list.getListAdapter().isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.noMatchDatas), empty.getText().toString());
    }
}
