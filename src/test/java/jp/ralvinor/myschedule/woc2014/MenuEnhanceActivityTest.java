/*
 * Tests two menu screens built on MenuEnhanceActivity. On the venue list, which has four entries,
 * the first item opens the access page in WebViewActivity titled with the first venue name. On the
 * shuttle-bus list, the first item copies shuttlebus.pdf from the html folder to woc2014 on
 * external storage and hands the copy to a viewer as an ACTION_VIEW intent of type
 * application/pdf.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The venue and shuttle-bus menus (MenuEnhanceActivity). */
@RunWith(RobolectricTestRunner.class)
public class MenuEnhanceActivityTest {

    @Test
    public void venueAccessItemOpensTheAccessPage() {
        TestDb.open().close();
        VenueActivity venue = Robolectric.buildActivity(VenueActivity.class).setup().get();
        assertEquals(4, venue.getListAdapter().getCount());

        // Only the position matters to this item, so a null view is passed.
        venue.getListView().performItemClick(null, 0, 0);

        Intent page = shadowOf(venue).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(venue.getString(R.string.accessHtml), page.getStringExtra("file"));
        assertEquals(venue.getResources().getStringArray(R.array.venueNames)[0], page.getStringExtra("title"));
    }

    @Test
    public void shuttleBusTimetableLeavesAsAPdfViewerIntent() throws Exception {
        TestDb.open().close();
        ActivityController<ShuttleBusActivity> controller = Robolectric.buildActivity(ShuttleBusActivity.class);
        // Files are copied before setup so that the PDF is already in the html folder when the
        // screen starts.
        TestDb.copyFiles(controller.get());
        ShuttleBusActivity bus = controller.setup().get();

        bus.getListView().performItemClick(null, 0, 0);

        Intent viewer = shadowOf(bus).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        File copy = new File(viewer.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "woc2014/shuttlebus.pdf"), copy);
        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(MyResources.getHtmlPath(), "shuttlebus.pdf").toPath()),
                Files.readAllBytes(copy.toPath()));
    }
}
