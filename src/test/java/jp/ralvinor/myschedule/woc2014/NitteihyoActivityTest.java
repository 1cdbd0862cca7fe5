/*
 * Checks the day grid of NitteihyoActivity against the program loaded from program.sql. Labels in
 * the body open a session, a grouped session list or, from the side panel, a room's sessions. The
 * nitteiId extra picks the day, and a grouped label is aligned with its room's row. Volume keys
 * are not consumed, and the switch button keeps the grid icon in list mode after a cancelled
 * touch. The static helpers texts and label are shared with other tests to read view trees.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NitteihyoActivityTest {

    private NitteihyoActivity activity;

    @Before
    public void setUp() {
        TestDb.load(TestDb.openWithConference(), "/program.sql");
        activity = Robolectric.buildActivity(NitteihyoActivity.class).setup().get();
    }

    /** All text of a view tree, one line per TextView. */
    static String texts(View v) {
        // A TextView ends the recursion. A group contributes its children's text in order, and any
        // other view contributes nothing, so a layout holding TextViews "A" and "B" gives
        // "A\nB\n".
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The child of parent whose text starts with start. */
    static TextView label(ViewGroup parent, String start) {
        // Only direct children are searched, not nested ones.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        }
        // The failure message lists every text in the parent, to show what was there instead.
        throw new AssertionError(start + " not in " + texts(parent));
    }

    private Intent click(View v) {
        v.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void gridShowsTheDaysSessionsAndLabelsOpenTheirScreens() {
        ViewGroup body = activity.findViewById(R.id.relativeLayoutBody);
        // A session label starts SessionInfoActivity with the session key as a string.
        Intent session = click(label(body, "一般口演1"));
        assertEquals(SessionInfoActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("2", session.getStringExtra("text"));

        Intent group = click(label(body, "合同セッション"));
        assertEquals(PosterSessionListActivity.class.getName(), group.getComponent().getClassName());
        // A grouped label passes an int sessionId plus gakkai and bunya, both expected to be 0.
        // Their default is -1, so a missing extra fails the check.
        assertEquals(1090001, group.getIntExtra("sessionId", 0));
        assertEquals(0, group.getIntExtra("gakkai", -1));
        assertEquals(0, group.getIntExtra("bunya", -1));

        // Room labels sit in the side panel and pass the room number as the string kaijoNo.
        Intent room = click(label((ViewGroup) activity.findViewById(R.id.relativeLayoutSide), "第2"));
        assertEquals(KaijoKaisaiSessionListActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("2", room.getStringExtra("kaijoNo"));
    }

    @Test
    public void dayAskedForByTheIntentIsShown() {
        Intent day2 = new Intent(TestDb.context(), NitteihyoActivity.class).putExtra("nitteiId", 2);
        ViewGroup body = Robolectric.buildActivity(NitteihyoActivity.class, day2).setup().get().findViewById(R.id.relativeLayoutBody);
        // label throws if the day-2 session is absent, so no assert is needed.
        label(body, "シンポジウム2");
    }

    @Test
    public void groupedLabelSitsOnItsRoomsRow() {
        ViewGroup body = activity.findViewById(R.id.relativeLayoutBody);
        TextView room1 = label((ViewGroup) activity.findViewById(R.id.relativeLayoutSide), "第1");
        // An equal top margin in the RelativeLayout means the same row.
        assertEquals(((RelativeLayout.LayoutParams) room1.getLayoutParams()).topMargin,
                ((RelativeLayout.LayoutParams) label(body, "合同セッション").getLayoutParams()).topMargin);
    }

    @Test
    public void volumeKeysAreLeftToTheSystem() {
        // false means the activity did not consume the key.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void switchButtonKeepsTheGridIconInListModeAfterACancelledTouch() {
        ImageView button = activity.findViewById(R.id.switchBtn);
        // The click switches to list mode. The down-then-cancel touch afterwards must leave
        // btn_nittei as the drawable.
        button.performClick();
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(R.drawable.btn_nittei, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
