/*
 * Tests the presentation search results, which are started with the extras the search screen
 * sends. The checks cover the grouped rows and hit count, opening a presentation after unlocking
 * the database, the empty state, and a search term that contains "%".
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EndaiListActivityTest {

    private SQLiteDatabase db;

    /**
     * Each test gets a freshly opened database with the conference data.
     */
    @Before
    public void setUp() {
        db = TestDb.openWithConference();
    }

    /** The extras SearchActivity sends for a presentation search. */
    private static EndaiListActivity search(String enjaName, String endaiName) {
        // Only the speaker and title criteria vary; the other criteria get "0" or an empty string.
        Intent intent = new Intent(TestDb.context(), EndaiListActivity.class)
                .putExtra("gakkaiId", "0").putExtra("bunyaId", "0").putExtra("endaiName", endaiName)
                .putExtra("endaiNo", "").putExtra("enjaName", enjaName).putExtra("shozokuName", "")
                .putExtra("shoroku", "").putExtra("keisikiId", "0").putExtra("nitteiId", "0")
                .putExtra("kaijoId", "0").putExtra("sessionName", "");
        EndaiListActivity a = Robolectric.buildActivity(EndaiListActivity.class, intent).setup().get();
        shadowOf(a).clearNextStartedActivities(); // the launcher's start of MainActivity
        return a;
    }

    @Test
    public void findsPresentationsOfASpeakerAndOpensOne() {
        EndaiListActivity a = search("山田太郎", "");

        ListView list = a.getListView();
        assertEquals(4, list.getAdapter().getCount()); // session 1, endai 1, session 2, endai 3
        // The count covers only presentations, so the two session header rows are not counted.
        assertEquals("2件", ((TextView) a.findViewById(R.id.resultCount)).getText().toString());
        ViewGroup header = (ViewGroup) list.getAdapter().getView(0, null, list);
        assertEquals("シンポジウム", ((TextView) header.getChildAt(0)).getText().toString());
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        // A row's first child group holds the presentation number as its first TextView.
        assertEquals("S1-1", ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getText().toString());
        shadowOf(list).performItemClick(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); // the shipped database is locked
        ((EditText) shadowOf(dialog).getView()).setText(TestDb.PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EndaiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("text"));
        // The list holds ids 1 and 3, but items is "[1]", so the pager receives only presentation
        // 1.
        assertEquals("[1]", next.getStringExtra("items"));
    }

    @Test
    public void showsTheEmptyTextWhenNothingMatches() {
        EndaiListActivity a = search("該当者なし", "");

        // The list's empty view is android.R.id.empty, which must show the noMatchDatas text.
        TextView empty = (TextView) a.findViewById(android.R.id.empty);
        assertEquals(0, a.getListView().getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.noMatchDatas), empty.getText().toString());
    }

    @Test
    public void termWithPercentFindsItsPresentation() {
        // Adds presentation 6, whose title contains "%", a character that SQL LIKE treats as a
        // wildcard.
        db.execSQL("INSERT INTO trn_endai VALUES (6, 2, 1, 'O1-2', '10%食塩水', '<p>抄録6</p>', NULL, NULL, 0)");
        db.execSQL("INSERT INTO trn_chosha VALUES (6, '木村 六郎', '', '1', 1, 'きむら ろくろう')");

        // A count of 2 means one session header and presentation 6.
        assertEquals(2, search("", "10%食塩").getListView().getAdapter().getCount());
    }
}
