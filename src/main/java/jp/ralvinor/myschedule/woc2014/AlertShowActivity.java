/*
 * Receives the session id that NotificationReceiver puts in its intent, opens SessionInfoActivity
 * for it as the string extra "text", then closes itself.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 通知から起動され、通知されたセッションを表示する
 */
public class AlertShowActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// NotificationReceiver puts the session id as the int extra "sessionId".
		int sessionId = getIntent().getIntExtra("sessionId", 0);

		Intent intent = new Intent(AlertShowActivity.this, SessionInfoActivity.class);
		intent.putExtra("text", Integer.toString(sessionId));
		startActivity(intent);
		// Finishing here keeps this activity out of the back stack behind the session screen.
		finish();
	}
}
