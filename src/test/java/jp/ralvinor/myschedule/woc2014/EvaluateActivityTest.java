/*
 * Tests the rating screen against a local HTTP server started for each test. The app's send URL is
 * written into sys_settei, stars are chosen by touch, and the stored row is read back from
 * trn_evaluation. One test covers a successful send; the other covers a refused re-send, which
 * must leave the rating stored and marked unsent.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubserver.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class EvaluateActivityTest {

    private SQLiteDatabase db;
    /**
     * Started fresh for each test and stopped afterwards, so no state carries from one test to the
     * next.
     */
    private ScheduleServer server;

    @Before
    public void setUp() throws Exception {
        db = TestDb.openWithConference();
        server = new ScheduleServer();
        // Port 0 lets the system pick a free port; the data folder supplies the server's files.
        server.start(0, new File("stubs/server-data"));
        // The evaluation URL lives in sys_settei row 3, which the screen reads when it sends.
        url("http://127.0.0.1:" + server.getPort() + "/evaluation");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void url(String url) {
        db.execSQL("UPDATE sys_settei SET evaluation_send_url = ? WHERE pk_sys_settei = 3", new Object[] { url });
    }

    /**
     * Binds a free port, closes it, and returns its number; ServerSocket.getLocalPort still
     * reports the port after close, and nothing listens there, so connections are refused.
     */
    static int closedPort() throws java.io.IOException {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private EvaluateActivity open() {
        Intent intent = new Intent(TestDb.context(), EvaluateActivity.class);
        intent.putExtra("id", "1");
        intent.putExtra("type", "1");
        // The extras id "1" and type "1" match the row that stored() reads.
        return Robolectric.buildActivity(EvaluateActivity.class, intent).setup().get();
    }

    /**
     * A single ACTION_DOWN at (1, 1) on the (n−1)th child of rate selects n stars.
     */
    private static void star(EvaluateActivity a, int n) {
        ((LinearLayout) a.findViewById(R.id.rate)).getChildAt(n - 1)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Returns {evaluation, status}; the row must exist, because getInt after a failed moveToFirst
     * throws.
     */
    private int[] stored() {
        Cursor c = db.rawQuery("SELECT evaluation, status FROM trn_evaluation WHERE pk_trn_evaluation = 1 AND type = 1", null);
        c.moveToFirst();
        int[] row = { c.getInt(0), c.getInt(1) };
        c.close();
        return row;
    }

    @Test
    public void sentEvaluationArrivesAndIsMarkedSent() throws Exception {
        EvaluateActivity a = open();
        star(a, 4);
        ((EditText) a.findViewById(R.id.comment)).setText("good");
        a.findViewById(R.id.send).performClick();

        // Takes the first evaluation that the server received.
        JSONObject got = server.getEvaluations().values().iterator().next().get(0);
        assertEquals(1, got.getInt("id"));
        assertEquals(4, got.getInt("evaluation"));
        assertEquals("good", got.getString("comment"));
        assertEquals(4, stored()[0]);
        // Status 1 marks the rating as sent.
        assertEquals(1, stored()[1]);
        assertTrue(a.isFinishing());
    }

    /** An edited rating whose re-send is refused is stored as unsent and can be sent again. */
    @Test
    public void refusedResendLeavesTheEditedRatingUnsent() throws Exception {
        // Stores a rating of 3 already marked sent, which is why the send button starts disabled.
        db.execSQL("INSERT INTO trn_evaluation (pk_trn_evaluation, type, evaluation, comment, status) VALUES (1, 1, 3, 'ok', 1)");
        // The URL now points at a port with no listener, so the send fails.
        url("http://127.0.0.1:" + closedPort() + "/evaluation");
        EvaluateActivity a = open();
        assertFalse(a.findViewById(R.id.send).isEnabled());
        star(a, 5);
        a.findViewById(R.id.send).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A failed send shows an error dialog and keeps the screen open.
        assertEquals("評価の送信エラー", shadowOf(dialog).getTitle().toString());
        assertFalse(a.isFinishing());
        assertEquals(5, stored()[0]);
        // The new rating 5 is kept but marked unsent (status 0), and a reopened screen enables
        // send again.
        assertEquals(0, stored()[1]);
        assertTrue(open().findViewById(R.id.send).isEnabled());
    }
}
