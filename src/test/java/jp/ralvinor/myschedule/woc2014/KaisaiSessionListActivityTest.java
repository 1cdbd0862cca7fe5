/*
 * Checks under Robolectric that the screen listing sessions in progress shows a room header row
 * followed by the session running right now, and that tapping the session row starts
 * SessionInfoActivity. The test adds a schedule day for today's date and a session spanning the
 * whole day. It then builds the activity and reads rows straight from its list adapter.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class KaisaiSessionListActivityTest {

    @Test
    public void listsTheSessionRunningNowUnderItsRoom() {
        SQLiteDatabase db = TestDb.openWithConference();
        // The screen reads the real clock: a conference day today, with a session that runs all day.
        Date now = new Date();
        // The day row stores today's date in two forms, yyyy/M/d and yyyyMMdd, both taken from the
        // same Date, so the screen matches it whichever form it compares against.
        db.execSQL("INSERT INTO mst_nittei VALUES (3, '本日', ?, ?)", new Object[] {
                new SimpleDateFormat("yyyy/M/d").format(now), new SimpleDateFormat("yyyyMMdd").format(now) });
        // Running from 00:00 to 24:00 makes the session current at whatever moment the test
        // happens to run.
        db.execSQL("INSERT INTO trn_session VALUES (6, 'N1', '開催中の口演', '00:00', '24:00', 2, 3, 2, 1, NULL, NULL)");
        KaisaiSessionListActivity activity = Robolectric.buildActivity(KaisaiSessionListActivity.class).setup().get();

        ListView list = activity.getListView();
        // Two rows: the room header at position 0 and the session at position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("第2会場\n", NitteihyoActivityTest.texts(list.getAdapter().getView(0, null, list).findViewById(R.id.dateLayout)));
        View row = list.getAdapter().getView(1, null, list);
        // The start time loses its leading zero ('0:00'), while the end keeps the stored '24:00'.
        assertEquals("0:00-24:00\n開催中の口演\n", NitteihyoActivityTest.texts(row.findViewById(R.id.sessionLayout)));

        row.findViewById(R.id.sessionLayout).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionInfoActivity.class.getName(), next.getComponent().getClassName());
        // The session is passed as its primary key in string form.
        assertEquals("6", next.getStringExtra("text"));
    }
}
