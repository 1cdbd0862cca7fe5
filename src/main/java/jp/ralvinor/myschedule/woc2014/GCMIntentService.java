package jp.ralvinor.myschedule.woc2014;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * GCM通信を受信クラスです。
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * コンストラクタ
	 */
	public GCMIntentService() {
		// Registration and incoming messages are tied to this sender ID.
		super("YOUR_GCM_SENDER_ID");		
	}

	/**
	 * 端末をGCMサーバーへ登録し、登録したら登録IDを取得する。
	 * @param context コンテキスト
	 * @param registrationId 登録ID
	 */
	@Override
    public void onRegistered(Context context, String registrationId) {
		// The registration ID is handed on to HomeActivity.sendDeviceId.
		HomeActivity.sendDeviceId(getApplicationContext(), registrationId);
	}

	/**
     * サーバーからMESSAGE受信する。
     * @param context コンテキスト
     * @param intent サーバから送信されてきたMESSAGEを含むインテント
     */
	@Override
    protected void onMessage(Context context, Intent intent) {
		// getStringExtra returns null when the payload has no "message" key. The notification then
		// has no text.
		String message = intent.getStringExtra("message"); 
		sendMessage(message);
	}

    /**
     * Android側での端末登録に伴うエラー
     * @param context コンテキスト
     * @param errorId エラーID
     */
	@Override
    public void onError(Context context, String errorId) {}
    
    /**
     * Android側からの端末取消しなどによる登録解除
     * @param context コンテキスト
     * @param registrationId 登録ID
     */
	@Override
    protected void onUnregistered(Context context, String registrationId) {}


	/**
     * メッセージ受信時の動作を設定する
     * @param message メッセージ
     */
	private void sendMessage(String message) {
		
		// Notificationを取得する
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notificationに表示する内容を作成する
		Notification notification = new Notification(R.drawable.ms_icon,
				message, System.currentTimeMillis());
		
		// デフォルトではWhat's Newを表示
		Intent intent = new Intent(this, WhatsNewActivity.class);
		// Tapping always opens WhatsNewActivity. The same request code is used for every message.
		PendingIntent pit = PendingIntent.getActivity(this, 0, intent, 0);
		
		// Notificationにメッセージ内容を設定する
		notification
				.setLatestEventInfo(getApplicationContext(),
						getString(R.string.app_name), message, pit);
		
		// デフォルトのサウンドとバイブレーション
		notification.defaults |= Notification.DEFAULT_SOUND
									|  Notification.DEFAULT_VIBRATE; 
		
		// 通知したらパネルから消す
		notification.flags = Notification.FLAG_AUTO_CANCEL; 
		
		// Notificationの作成
		manager.notify(R.string.app_name, notification); 
	}
}
