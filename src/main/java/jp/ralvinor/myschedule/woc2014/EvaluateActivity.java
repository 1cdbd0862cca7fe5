/*
 * Shows a one-to-five star rating and a comment for a session (type 1) or another presentation
 * type, lets the user set the stars by tapping or by dragging across them, and saves and posts the
 * rating. In onCreate, getEvaluate loads any stored row from the trn_evaluation table into the
 * fields and setEvaluate paints the stars. Each star change writes isEvaluations_.
 * switchSendButton turns that array into evaluation_ and enables or disables the send button. On
 * send, the row is saved with status 0, the JSON is posted to the URL read from sys_settei, and on
 * success the row is saved with status 1 and the screen closes.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 評価画面
 */
public class EvaluateActivity extends Activity implements GestureDetector.OnGestureListener {
	
	/** セッション */
	public static final int SESSION = 1;
	
	/** 展示会プレゼン */
	public static final int ENDAI = 2;

	/** 評価ID */
	private String id_ = "";
	
	/** 評価種別 */
	private String type_ = "";
	
	/** デフォルトのレイアウトから推測される評価の値 */
	private int defaultEvaluation_ = 0;
	
	/** デフォルトのレイアウトから推測されるコメントの値 */
	private String defaultText_ = "";
	
	/** スクロール開始管理 */
	private boolean isScrolling_ = false;
	
	/** スクロール中のX */
	private float scrollX_ = 0;
	
	/** スクロール中のY */
	private float scrollY_ = 0;
	
	/** 評価値 */
	private int evaluation_ = 0;
	
	/** 評価した場所管理 */
	private boolean[] isEvaluations_ = new boolean[5];
	
	/** 評価状態 */
	private int status_ = 0;
	
	/** 評価情報を送信するURL */
	private String evaluationSendUrl_ = "";
	
	/** デバイスID */
	private String deviceId_ = "";
	
	/** ジェスチャーリスナ */
	private GestureDetector gestureDetector_;
	
	/** コメント入力フィールド */
	private EditText feeld_;
	
	/** ソフトキーレイアウト */
	private DetectableSoftKeyLayout layout_;

	/**
	 * onCreateをオーバーライドします。
	 * @param savedInstanceState セーブインスタンス
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// 横向き不可に
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// ソフトキーを非表示にする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// The layout must be set before any findViewById below, since every view, including the
		// star container, comes from it.
		setContentView(R.layout.evaluate_view);
		
		// ソフトキーレイアウトを取得
		this.layout_  = (DetectableSoftKeyLayout)findViewById(R.id.detectable_layout);
		// The listener's callback has an empty body, so showing or hiding the soft keyboard has no
		// effect on this screen.
		this.layout_.setListener(this.listner_);
		
		// パラメータを取得
		Bundle extras = getIntent().getExtras();
		// Without extras, id_ and type_ stay empty. type_ must hold a decimal number, because it
		// is parsed just below and again in sendEvaluate; 1 picks the session wording and any
		// other value picks the presentation wording.
		if (extras != null) {
			this.id_ = extras.getString("id");
			this.type_ = extras.getString("type");
		}
		
		// セッション/展示会で文言を切替
		if (SESSION == Integer.parseInt(this.type_)) {
			((TextView)findViewById(R.id.descriptionOfEvaluate)).setText(R.string.descriptionOfEvaluateSession);
		} else {
			((TextView)findViewById(R.id.descriptionOfEvaluate)).setText(R.string.descriptionOfEvaluatePresentation);
		}
		
		// ジェスチャーリスナを設定
		this.gestureDetector_ = new GestureDetector(this, this);
		
		// ☆を動的生成する
		LinearLayout ratingBar = (LinearLayout)findViewById(R.id.rate);
		// Builds exactly five stars in order. Each star's tag is its 1-based position, while child
		// indexes are 0-based, so star tag 3 is child 2.
		for (int i = 0; i < 5; i++) {
			
			ImageView iView = new ImageView(EvaluateActivity.this);
			iView.setImageResource(R.drawable.star_gray);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					(int)Common.spToPixel(40, this),
					(int)Common.spToPixel(40, this));
			params.leftMargin = (int)Common.spToPixel(5, this);
			params.rightMargin = (int)Common.spToPixel(5, this);
			iView.setLayoutParams(params);
			iView.setTag(i + 1);
			
			// タッチリスナを設定する
			iView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch on a star fills it and every star to its left. For example, touching
					// tag 3 paints children 0 to 2 blue and 3 to 4 gray, and isEvaluations_
					// becomes true, true, true, false, false. isScrolling_ is set so the next
					// onScroll measures from this touch.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						EvaluateActivity.this.isScrolling_ = true;
						((ImageView)v).setImageResource(R.drawable.star_blue);
						for (int i = 0; i < 5; i++) {
							if (((Integer)v.getTag()) > i) {
								((ImageView)((LinearLayout)v.getParent()).getChildAt(i)).setImageResource(R.drawable.star_blue);
								EvaluateActivity.this.isEvaluations_[i] = true;
							} else {
								((ImageView)((LinearLayout)v.getParent()).getChildAt(i)).setImageResource(R.drawable.star_gray);
								EvaluateActivity.this.isEvaluations_[i] = false;
							}
							// This runs inside the loop, so only the call after the last index
							// sees the fully updated array.
							EvaluateActivity.this.switchSendButton(
									EvaluateActivity.this.feeld_.getText().toString());
						}
						break;
					case MotionEvent.ACTION_UP:
					default:
						break;
					}
					// Every event is passed on so drags over the stars reach onScroll. Returning
					// true keeps this star receiving the move events that follow the down event.
					EvaluateActivity.this.gestureDetector_.onTouchEvent(event);
					return true;
				}
			});
			
			ratingBar.addView(iView);
		}
		
		// The field must be found before getEvaluate, because getEvaluate writes the stored
		// comment into it.
		this.feeld_ = (EditText)findViewById(R.id.comment);
		Button cancelBtn = (Button)findViewById(R.id.cancel);
		Button sendBtn = (Button)findViewById(R.id.send);
		
		// フォントサイズの調整
		((TextView)findViewById(R.id.descriptionOfEvaluate)).setTextSize(MyFontSize.fontSize_);
		feeld_.setTextSize(MyFontSize.fontSize_);
		
		// 評価・コメントを設定する
		getEvaluate();
		// Paints the stars from the evaluation_ that getEvaluate loaded, so the stars created
		// above must already be in the layout.
		setEvaluate();
		// Reading the text back from the field gives the comparison in switchSendButton a non-null
		// string, even when the stored comment column is null.
		this.defaultText_ = this.feeld_.getText().toString();
		switchSendButton(this.defaultText_);
		
		// キャンセルボタン
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 評価コメントの変更を監視する
		this.feeld_.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Rechecks the send button after every edit. The watcher is attached after the
				// stored comment is loaded, so loading it does not fire this callback.
				switchSendButton(s.toString());
			}
		});
		
		// 送信ボタン
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase mDB = helper.getReadableDatabase();
				
				// サーバ送信時に必要な情報を取得する
				getSendInfo(mDB);
				
				// Saves the rating as unsent (0) before posting, so it stays stored, still to be
				// sent, even if the post fails.
				EvaluateActivity.this.status_ = 0;
				// Writes the current rating and comment with status 0 before the network call.
				updateEvaluate(mDB, Integer.toString(EvaluateActivity.this.status_));
				
				// The post runs here and waits for the reply. On any failure, sendEvaluate has
				// already shown its own dialog.
				boolean isSuccess = sendEvaluate();
				
				// 送信に成功
				if (isSuccess) {
					EvaluateActivity.this.status_ = 1;	// 送信済み状態
					updateEvaluate(mDB, Integer.toString(EvaluateActivity.this.status_));
					finish();
				} else {
					// On failure, the row keeps status 0 and the screen stays open, so the user
					// can try sending again.
					updateEvaluate(mDB, Integer.toString(EvaluateActivity.this.status_));					
				}
				
				mDB.close();
			}
		});
	}
	
	/**
	 * 評価・コメントの送信を行います。
	 * @return 送信結果
	 */
	private boolean sendEvaluate() {
		
		JSONObject smartEvaluation = new JSONObject();
		try {
			// id and type are sent as numbers. The comment is passed through Common.unicodeEscape
			// before it goes into the JSON.
			smartEvaluation.put("id", Integer.parseInt(this.id_));
			smartEvaluation.put("type", Integer.parseInt(this.type_));
			smartEvaluation.put("evaluation", this.evaluation_);
			smartEvaluation.put("comment", Common.unicodeEscape(this.feeld_.getText().toString()));
			smartEvaluation.put("device_id", this.deviceId_);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// result is set to false in four cases: no connection, a failed post, a reply whose status
		// is "failure", and a reply that cannot be read as the expected JSON.
		boolean result = true;
		
		// 送信不可
		if (!Common.isConnected(this)) {
			Common.showDialog(this, getString(R.string.errorTitle), getString(R.string.noConnectNetwork));
			
			result = false;
		} else {
			// The body is a single form field whose value is the whole JSON text.
			String params = "smart_evaluation=" + smartEvaluation.toString();
			DoPostReturnValue returnValue = doPost(this.evaluationSendUrl_, params);
			
			// 送信に失敗
			if (returnValue.error_) {
				result = false;
				// A null or empty message is replaced with the generic failure text. doPost throws
				// with an empty message on a non-200 status, so that case always shows the generic
				// text.
				if (returnValue.errorMessage_ == null) {
					returnValue.errorMessage_ = getString(R.string.failToSendEvaluate);					
				} else if ("".equals(returnValue.errorMessage_)) {
					returnValue.errorMessage_ = getString(R.string.failToSendEvaluate);					
				}
				Common.showDialog(this, getString(R.string.failToSendEvaluateTitle), returnValue.errorMessage_);
			} else {
				
				try {
					JSONObject receiveData = new JSONObject(returnValue.jsonString_);
					
					// 送信に失敗
					if ("failure".equals(receiveData.getString("status"))) {
						result = false;
						Common.showDialog(this, getString(R.string.failToSendEvaluateTitle), receiveData.getString("msg"));
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
					result = false;
					Common.showDialog(this, getString(R.string.failToSendEvaluateTitle), e.getMessage());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 送信時に必要なデータをテーブルから取得します。
	 * @param db SQLite
	 */
	private void getSendInfo(SQLiteDatabase db) {
		
		Cursor cursor = null;
		
		try {
			// Reads the post URL and the device id from the settings row whose key is 3. Column 0
			// is the URL and column 1 is the device id.
			cursor = db.query("sys_settei",
					new String[]{"evaluation_send_url", "device_id"},
					"pk_sys_settei=3", null, null, null, null);
			
			cursor.moveToFirst();
			this.evaluationSendUrl_ = cursor.getString(0);
			this.deviceId_ = cursor.getString(1);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// デバイスIDを設定する
		if (this.deviceId_ == null || "".equals(this.deviceId_.trim())) {
			// When the stored id is null or blank, this creates "android_" plus a random UUID and
			// saves it to the same row, so later sends reuse it.
			this.deviceId_ = "android_" + UUID.randomUUID().toString();
		    ContentValues values = new ContentValues();
		    values.put("device_id", this.deviceId_);
		    db.beginTransaction();
		    try {
		    	db.update("sys_settei", values, "pk_sys_settei=3", null);
		    	db.setTransactionSuccessful();
		    } finally {
		    	db.endTransaction();
		    }
		}
	}
	
	/**
	 * テーブルに評価データを投入します。
	 * @param db テーブル
	 * @param status ステータス
	 */
	private void updateEvaluate(SQLiteDatabase db, String status) {
		
		Cursor cursor = null;

		boolean isExist = false;
		
		try {
			// Counts the rows that match both id and type to choose between an update and an
			// insert. This keeps one row per id and type pair.
			cursor = db.rawQuery("SELECT COUNT(*) FROM trn_evaluation WHERE pk_trn_evaluation=? AND type=?", new String[]{this.id_, this.type_});

			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) {
				isExist = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Every value comes from the current screen state: the stars through evaluation_ and the
		// comment from the field. id and type are stored as strings.
		ContentValues values = new ContentValues();
		values.put("pk_trn_evaluation", this.id_);
		values.put("type", this.type_);
		values.put("evaluation", this.evaluation_);
		values.put("comment", this.feeld_.getText().toString());
		values.put("status", status);
		
		db.beginTransaction();
		try {
			if (isExist) {
				db.update("trn_evaluation", values, "pk_trn_evaluation=? AND type=?", new String[] {this.id_, this.type_});
			} else {
				db.insert("trn_evaluation", null, values); 
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 評価・コメントをテーブルから取得します。
	 */
	private void getEvaluate() {
		
		// テーブルから登録済みの評価値を取得する
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = null;
		
		try {
			cursor = db.query("trn_evaluation",
					new String[] { "evaluation", "comment", "status"},
					"pk_trn_evaluation=? AND type=?", new String[] {this.id_, this.type_},
					null, null, null);
			
			// Only the first matching row is read. If there is none, evaluation_,
			// defaultEvaluation_ and status_ stay 0, so the send button stays disabled until a
			// star is chosen.
			if (cursor.moveToNext()) {
				this.evaluation_ = cursor.getInt(0);
				this.feeld_.setText(cursor.getString(1));
				this.defaultEvaluation_ = cursor.getInt(0);
				this.defaultText_ = cursor.getString(1);
				// A status of 1 marks an earlier send as successful. switchSendButton uses this to
				// block resending an unchanged rating.
				this.status_ = cursor.getInt(2);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		db.close();
	}
	
	/**
	 * 評価値を画面上に設定します。
	 */
	private void setEvaluate() {
		LinearLayout ratingBar = (LinearLayout)findViewById(R.id.rate);
		
		for (int i = 0; i < 5; i++) {
			ImageView iv = (ImageView)ratingBar.getChildAt(i);
			// For example, evaluation_ 2 paints children 0 and 1 blue and 2 to 4 gray.
			if (i < this.evaluation_) {
				iv.setImageResource(R.drawable.star_blue);
				isEvaluations_[i] = true;
			} else {
				iv.setImageResource(R.drawable.star_gray);
				isEvaluations_[i] = false;
			}
		}
	}
	
	/**
	 * onDownをオーバーライドします。
	 * @param arg0 モーションイベント
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * onFlingをオーバーライドします。
	 * @param arg0 モーションイベント
	 * @param arg1 モーションイベント
	 * @param arg2 X
	 * @param arg3 Y
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	/**
	 * onLongPressをオーバーライドします。
	 * @param arg0 モーションイベント
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	@Override
	public void onLongPress(MotionEvent arg0) {
		;
	}

	/**
	 * onScrollをオーバーライドします。
	 * @param envent1
	 * @param envent2
	 * @param distanceX
	 * @param distanceY
	 * @return false
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent envent1, MotionEvent envent2, float distanceX, float distanceY) {
		
		float beforeX;
		float beforeY;
		float afterX;
		float afterY;
		
		// The first scroll after a star's down event measures from that down event. Later scrolls
		// measure from the position saved in scrollX_ and scrollY_ by the previous call.
		if (this.isScrolling_) {
			
			beforeX = envent1.getRawX();
			beforeY = envent1.getRawY();
			afterX = envent2.getRawX();
			afterY = envent2.getRawY();
			
			this.isScrolling_ = false;
		} else {
			beforeX = this.scrollX_;
			beforeY = this.scrollY_;
			afterX = envent2.getRawX();
			afterY = envent2.getRawY();
		}
		
		this.scrollX_ = envent2.getRawX();
		this.scrollY_ = envent2.getRawY();
		
		// 左に移動中の場合は☆増加
		if ((int)(beforeX - afterX) < 0) {
			// For example, beforeX 100 and afterX 130 give -30, so a move toward larger X adds
			// stars. The int cast drops movements smaller than one pixel.
			editRateStatus(afterX, afterY, true);
		// 右に移動中の場合は☆減少
		} else if ((int)(beforeX - afterX) > 0){
			editRateStatus(afterX, afterY, false);
		}
		
		return false;
	}

	/**
	 * onShowPressをオーバーライドします。
	 * @param arg0 モーションイベント
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent arg0) {
		;
	}

	/**
	 * onSingleTapUpをオーバーライドします。
	 * @param arg0 モーションイベント
	 * @return false
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
	
	/**
	 * 画面上の☆のステータスを編集します。
	 * @param afterX 編集開始X座標
	 * @param afterY 編集開始Y座標
	 * @param isRate true：☆増加 false：☆減少
	 */
	private void editRateStatus(float afterX, float afterY, boolean isRate) {
		
		LinearLayout ratingBar = (LinearLayout)findViewById(R.id.rate);
		
		for (int i = 0; i < 5; i++) {
			ImageView iv = ((ImageView)ratingBar.getChildAt(i));
			
			int[] location = new int[2];
			iv.getLocationOnScreen(location);
			
			// Each star's screen rectangle is its screen position plus its width and height. This
			// matches the raw coordinates that onScroll passes in.
			int x1 = location[0];
			int x2 = x1 + iv.getRight() - iv.getLeft();
			int y1 = location[1];
			int y2 = y1 + iv.getBottom() - iv.getTop();
			
			// 処理対象
			if (x1 <= afterX && x2 >= afterX
			 	&& y1 <= afterY && y2 >= afterY) {
				
				// Only a star that contains the point changes anything, so a point in the margins
				// between stars does nothing. Adding fills children 0 to tag minus 1. Removing
				// empties from tag minus 1 up to child 4; for example, tag 4 empties children 3
				// and 4.
				if (isRate) {
					iv.setImageResource(R.drawable.star_blue);
					for (int j = 0; j < (Integer)iv.getTag(); j++) {
						((ImageView)ratingBar.getChildAt(j)).setImageResource(R.drawable.star_blue);
						isEvaluations_[j] = true;
					}
				} else {
					iv.setImageResource(R.drawable.star_gray);
					for (int j = (Integer)iv.getTag() - 1; j < 5; j++) {
						((ImageView)ratingBar.getChildAt(j)).setImageResource(R.drawable.star_gray);
						isEvaluations_[j] = false;
					}
				}
				switchSendButton(this.feeld_.getText().toString());
			}
		}
	}
	
	/**
	 * 送信ボタンの活性・非活性を切り替えます。
	 * @param text コメント
	 */
	private void switchSendButton(String text) {
		// evaluation_ becomes the highest filled position, counted from 1. For example, true,
		// true, false, false, false gives 2.
		this.evaluation_ = 0;
		for (int i = 0; i < this.isEvaluations_.length; i++) {
			if (this.isEvaluations_[i]) {
				this.evaluation_ = i + 1;
			}
		}
		
		// The button is disabled when no star is filled. It is also disabled when the row was
		// already sent and both the stars and the comment still equal the loaded values.
		if (this.evaluation_ == 0 || 
			(this.status_ == 1
			 && this.defaultEvaluation_ == this.evaluation_
			 && this.defaultText_.equals(text))
			) {
			((Button)findViewById(R.id.send)).setEnabled(false);
			((Button)findViewById(R.id.send)).setTextColor(Color.GRAY);
		} else {
			((Button)findViewById(R.id.send)).setEnabled(true);
			((Button)findViewById(R.id.send)).setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * ソフトキーイベントリスナの実装です。
	 */
	DetectableSoftKeyLayout.OnSoftKeyShownListener listner_ = new DetectableSoftKeyLayout.OnSoftKeyShownListener() {
		
		@Override
		public void onSoftKeyShown(boolean isShown) {
		}
	};
	
	/**
	 * 指定したURLにPOSTで値を送信します。
	 * @param url 送信先URL
	 * @param params POSTデータ
	 * @return POSTの結果を格納したデータクラス
	 */
	private DoPostReturnValue doPost(String url, String params) {
		DoPostReturnValue returnValue = new DoPostReturnValue();

		try {
			HttpPost method = new HttpPost(url);
			DefaultHttpClient client = new DefaultHttpClient();
			
			HttpParams httpParams = client.getParams();
			
			// 接続タイムアウトとデータタイムアウトを設定する。
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			
			// ボディにリクエストパラメータを設定する。
			StringEntity paramEntity = new StringEntity(params);
			paramEntity.setChunked(false);
			paramEntity.setContentType("application/x-www-form-urlencoded");
			method.setEntity(paramEntity);

			HttpResponse response = client.execute(method);

			// A non-200 status throws with an empty message, and the catch below turns that into
			// error_.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				throw new Exception("");
			}

			// サーバーから受け取った内容をStringに設定する。
			returnValue.jsonString_ = EntityUtils.toString(response.getEntity(), "UTF-8");

		} catch (Exception e) {
			// Any exception, including connection errors and timeouts, is returned as error_ with
			// the exception's message.
			returnValue.error_ = true;
			returnValue.errorMessage_ = e.getMessage(); 
		}

		return returnValue;
	}
}
