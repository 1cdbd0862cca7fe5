/*
 * Starts SessionListActivity with the search extras against the test conference database and
 * checks the single matching row's four text fields. It then clicks that row and checks that
 * SessionInfoActivity is started with the session's id in the "text" extra.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionListActivityTest {

    @Test
    public void listsTheMatchingSessionsAndOpensOne() {
        TestDb.openWithConference();
        // the extras SearchActivity sends when only session conditions are given
        Intent intent = new Intent(TestDb.context(), SessionListActivity.class)
                .putExtra("keisikiId", "0").putExtra("nitteiId", "1").putExtra("kaijoId", "0")
                .putExtra("sessionName", "シンポジウム").putExtra("kaisaibi", "7月17日(木)");
        // setup() runs the activity through create, start and resume, so the list adapter is
        // filled before it is read.
        SessionListActivity a = Robolectric.buildActivity(SessionListActivity.class, intent).setup().get();
        shadowOf(a).clearNextStartedActivities(); // the launcher's start of MainActivity

        ListView list = a.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate and bind a fresh row, so the texts read
        // below come from its own binding.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("シンポジウム1", ((TextView) row.findViewById(R.id.TextViewSessionName)).getText().toString());
        assertEquals("7月17日(木) 09:00 - 10:00", ((TextView) row.findViewById(R.id.TextViewNitiji)).getText().toString());
        assertEquals("司会）鈴木 一郎:1", ((TextView) row.findViewById(R.id.TextViewSikai)).getText().toString());
        assertEquals("1:名古屋大学", ((TextView) row.findViewById(R.id.TextViewShozoku)).getText().toString());

        shadowOf(list).performItemClick(0);
        // The queue was cleared after setup, so the only entry left is the start caused by the
        // item click.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SessionInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("text"));
    }
}
