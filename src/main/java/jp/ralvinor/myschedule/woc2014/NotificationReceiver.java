/*
 * Turns a broadcast into a status-bar notification that warns a session is about to start, and
 * opens AlertShowActivity for that session when tapped. The session number from the broadcast
 * extras is used three ways: as the launch intent's Uri data, as its "sessionId" extra, and as the
 * notification id. Because of that, each session gets its own notification, and a second alert for
 * the same session replaces the first.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 通知を表示するクラス
 */
public class NotificationReceiver extends BroadcastReceiver {

    /*
     * (非 Javadoc)
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(R.drawable.bell, ctx.getString(R.string.ItWillBeStartSessionAfterTenMinutes),
                System.currentTimeMillis());
        
        Intent newIntent = new Intent(ctx, AlertShowActivity.class);
        // When the broadcast carries no extras, the resource id of the app name string becomes the
        // fallback value for all three uses.
        int sessionId = R.string.app_name;
        
        Bundle prm = intent.getExtras();
        if (prm != null) {
            // getInt yields 0 when the bundle has no "sessionId" key.
            sessionId = prm.getInt("sessionId");
        }
        // A per-session Uri makes these intents differ under Intent.filterEquals, so
        // PendingIntent.getActivity with request code 0 keeps separate intents per session instead
        // of reusing one with another session's extras.
        newIntent.setData(Common.makeUri(sessionId));
        newIntent.putExtra("sessionId", sessionId);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, newIntent, 0);

        notification.setLatestEventInfo(ctx.getApplicationContext(), ctx.getString(R.string.app_name), ctx.getString(R.string.ItWillBeStartSessionAfterTenMinutes),
                contentIntent);
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        // FLAG_AUTO_CANCEL dismisses the notification once tapped; plain assignment replaces
        // whatever flags were set before.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(sessionId, notification);
    }

}
