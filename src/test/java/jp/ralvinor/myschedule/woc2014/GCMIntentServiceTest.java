/*
 * Runs GCMIntentService through Robolectric's service controller. One test lets HomeActivity start
 * registration, then checks that the registration id reaches a local ScheduleServer through
 * register_url. The other sends a message Intent and checks the notification that results. Both
 * poll up to 100 × 50 ms, because the result shows up only after startCommand has returned.
 */
package jp.ralvinor.myschedule.woc2014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.ScheduleServer;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {

    private static void run(Intent intent) {
        // Creating the service and then calling startCommand with flags 0 and startId 1 delivers
        // the Intent to it the way the system would.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationIdFromTheHomeScreenReachesTheServer() throws Exception {
        ScheduleServer server = new ScheduleServer();
        server.start(0, new File("stubs/server-data"));
        // register_url is pointed at the server's port, so the registration request goes to this
        // ScheduleServer.
        TestDb.open().execSQL("UPDATE sys_settei SET register_url = ? WHERE pk_sys_settei = 3",
                new Object[] { "http://127.0.0.1:" + server.getPort() + "/register" });
        Robolectric.buildActivity(HomeActivity.class).setup();
        Application app = (Application) TestDb.context();
        // The service that HomeActivity's setup asked for is not run by Robolectric, so its Intent
        // is taken and run here.
        run(shadowOf(app).getNextStartedService());

        for (int i = 0; i < 100 && server.getRegistrationIds().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The id the server received must equal the one GCMRegistrar stored for the app.
        assertEquals(GCMRegistrar.getRegistrationId(app), server.getRegistrationIds().get(0));
        server.stop();
    }

    @Test
    public void messageBecomesANotificationThatOpensWhatsNew() throws Exception {
        run(new Intent(GCMRegistrar.ACTION_MESSAGE).putExtra("message", "お知らせがあります"));
        NotificationManager manager = (NotificationManager) TestDb.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(50);
            // The notification is looked up under the id R.string.app_name.
            notification = shadowOf(manager).getNotification(R.string.app_name);
        }

        assertEquals("お知らせがあります", notification.tickerText.toString());
        // The notification's PendingIntent holds the Intent it would start, which must open
        // WhatsNewActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WhatsNewActivity.class.getName(), open.getComponent().getClassName());
    }
}
