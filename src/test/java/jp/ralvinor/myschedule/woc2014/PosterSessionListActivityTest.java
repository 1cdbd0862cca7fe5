/*
 * Opens PosterSessionListActivity with the extras the grid sends for one grouped slot. It reads
 * each row's session name through the adapter to check that every session of that slot is listed
 * exactly once and in order.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PosterSessionListActivityTest {

    @Test
    public void listsEachSessionOfTheGroupedSlotOnce() {
        // program.sql must be loaded before the activity is built, because the list is filled
        // during setup.
        TestDb.load(TestDb.openWithConference(), "/program.sql");
        // As the grid's grouped label sends it: day 1, 09:00, room 1, no society or field filter.
        Intent intent = new Intent(TestDb.context(), PosterSessionListActivity.class)
                .putExtra("sessionId", 1090001).putExtra("gakkai", 0).putExtra("bunya", 0);
        PosterSessionListActivity activity = Robolectric.buildActivity(PosterSessionListActivity.class, intent).setup().get();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        StringBuilder names = new StringBuilder();
        // Passing null as convertView makes each position inflate a fresh row, so no row's text is
        // reused.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.TextViewSessionName);
            names.append(name.getText()).append('/');
        }
        // Each name is followed by a slash, so this string means exactly these two rows, in this
        // order.
        assertEquals("シンポジウム1/ランチョン1/", names.toString());
    }
}
