/*
 * Tests the launcher. It joins the asset parts schedule1.sqlite.0, .1 and so on, in index order,
 * into databases/schedule1.sqlite, then starts MainActivity and finishes. If the joined file can't
 * be written, it finishes without starting anything.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PasswordCheckActivityTest {

    @Test
    public void launcherJoinsTheShippedPartsInOrderAndStartsMain() throws Exception {
        PasswordCheckActivity activity = Robolectric.buildActivity(PasswordCheckActivity.class).create().get();

        ByteArrayOutputStream parts = new ByteArrayOutputStream();
        // Reads parts in index order until the first missing one, whose open throws IOException
        // and ends the loop.
        for (int i = 0; ; i++) {
            InputStream in;
            try {
                in = activity.getAssets().open("schedule1.sqlite." + i);
            } catch (java.io.IOException end) {
                break;
            }
            parts.write(in.readAllBytes());
            in.close();
        }
        File joined = new File(activity.getFilesDir().getParent(), "databases/schedule1.sqlite");
        // At least one part must exist, or an empty comparison would pass on its own.
        assertTrue(parts.size() > 0);
        assertArrayEquals(parts.toByteArray(), Files.readAllBytes(joined.toPath()));
        // The joined file must be exactly where getDatabasePath looks.
        assertEquals(joined, activity.getDatabasePath("schedule1.sqlite"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedJoinDoesNotStartMain() throws Exception {
        // "databases" taken by a plain file: the joined file cannot be written
        assertTrue(new File(TestDb.context().getFilesDir().getParent(), "databases").createNewFile());

        PasswordCheckActivity activity = Robolectric.buildActivity(PasswordCheckActivity.class).create().get();

        // Null means no activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
