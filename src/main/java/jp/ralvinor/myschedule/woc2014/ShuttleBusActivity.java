/*
 * Shows a two-item menu for the shuttle bus. The first item opens the timetable PDF, and the
 * second opens the map screen filtered to the bus-stop category while a spinner dialog is shown.
 * onPause dismisses that dialog.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * シャトルバス画面Activityクラス
 */
public class ShuttleBusActivity extends MenuEnhanceActivity {

	private ProgressDialog progressDialog_ = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These inherited fields are filled before super.onCreate is called, so they already hold
		// the bus icons and names while it runs.
		ICON = new int[2];
		ICON[0] = R.drawable.bus_timetable;
		ICON[1] = R.drawable.bus_stop;

		text_ = getResources().getStringArray(R.array.shuttleBusNames);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_list_view);
	}


	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);	// 処理を基底クラスに振る
		startSecondActivity(position);	// 各画面起動
	}


	/**
	 * 各画面起動
	 * @param position リスト位置
	 */
	protected void startSecondActivity(int position) { 
		// Position 0 maps to case 1 and position 1 to case 2; any other position does nothing.
		switch (position + 1) {
		case 1:	// シャトルバス時刻表
			String fileName = getString(R.string.shuttleBusPdf);
			showPdf(fileName);
			break;
		case 2:	// シャトルバス乗降場所
			// The spinner is shown before the map screen starts and stays up until onPause
			// dismisses it.
			showProgress();
			Intent shuhenIntent = new Intent(this, ShuhenMapActivity.class);
			shuhenIntent.putExtra("category", Integer.parseInt(getString(R.string.shuttleBusMapId)));
			shuhenIntent.putExtra("categoryName", getString(R.string.shuttleBusStopTitle));
			startActivityForResult(shuhenIntent, 0);
			break;
		}
	}


	/**
	 * 処理中ダイアログ表示
	 */
	private void showProgress() {
		progressDialog_ = new ProgressDialog(ShuttleBusActivity.this);
		progressDialog_.setMessage(getString(R.string.preparingMap));
		progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog_.show();
	}

	@Override
	protected void onPause(){
		// ダイアログ解放
		if (progressDialog_ != null) {
			// Dismissed when the screen pauses, for example as the map screen opens over it.
			progressDialog_.dismiss();
		}
		super.onPause();
	}
}
