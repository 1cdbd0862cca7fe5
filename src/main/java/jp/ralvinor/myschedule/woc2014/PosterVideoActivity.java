/*
 * Shows bunya header rows, each with its endai count, for session keishiki keys 8 and 9, and
 * expands one header at a time into its endai rows. Both list loads run on a background Thread
 * that fills a shared list field and then sends an empty Message to a Handler. The Handler builds
 * a new PosterVideoAdapter over that list on the UI thread and dismisses the shared progress
 * dialog. Clicking a header stores its key in pkMstBunya_ and calls searchTypeEndais, whose worker
 * toggles that header, closes every other one and rebuilds objects_.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.woc2014.util.FontCallbackInterface;
import jp.ralvinor.myschedule.woc2014.util.FontUtil;
import jp.ralvinor.myschedule.woc2014.util.PasswordChecker;

public class PosterVideoActivity extends Activity implements FontCallbackInterface {

	/**
	 * Static and shared by both loaders: showProgressDialog sets it before a worker starts, and
	 * the two handlers dismiss it when their list is ready.
	 */
	private static ProgressDialog progressDialog_;
	private PosterVideoAdapter adapter_;
	/**
	 * Row type tags stored in ListItem.type_; getView switches on them to show either bunyaGroup
	 * or endaiGroup of the same row layout.
	 */
	private static final int BUNYA = 1;
	private static final int ENDAI = 2;
	/**
	 * Key of the most recently clicked header, written by the click listener on the UI thread and
	 * read by typeEndaisThread both as the query parameter and to choose which header to toggle.
	 */
	private int pkMstBunya_;
	
	// 対象とする形式
	private static final String PK_MST_KEISHIKI_POSTER = "8, 9";

	/**
	 * bunyas_ holds one header item per bunya and keeps the open flags; objects_ is what the list
	 * shows after a click: those same header objects, with the open header's endais inserted right
	 * after it.
	 */
	private List<ListItem> bunyas_ = new ArrayList<ListItem>();
	private List<ListItem> objects_ = new ArrayList<ListItem>();	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poster_video);
		searchTypes();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		new FontUtil(this,
					(ImageView) findViewById(R.id.small),
					(ImageView) findViewById(R.id.large)
					).setFontSize(0);
	}

	/**
	 * FontCallbackInterface callback; getView reads MyFontSize.fontSize_ on every bind, so
	 * redrawing the rows applies the new size, and the null check covers calls made before
	 * typesHandler has set an adapter.
	 */
	public void doToModifyFont() {
		if (adapter_ != null) {
			adapter_.notifyDataSetChanged();
		}
	}
	
	private void searchTypes() {
		showProgressDialog();
		new Thread(typesThread).start();
	}

	/**
	 * ポスター・ビデオ種類の表示
	 */
	private Runnable typesThread = new Runnable() {
		public void run() {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper
					(getApplicationContext());
			SQLiteDatabase mDB = null;
			Cursor cursor = null;
			// A fresh list replaces the field, so open flags from an earlier load are not carried
			// over; typesHandler reads the field once the message arrives.
			bunyas_ = new ArrayList<ListItem>();
			try {
				mDB = helper.getReadableDatabase();
				
				// Inner joins through trn_endai and trn_session mean a bunya with no endai in the
				// chosen keishiki does not appear, and COUNT(*) is its endai count; the selection
				// args are empty because only the IN list is formatted in.
				cursor = mDB.rawQuery(String.format(
						"SELECT pk_mst_bunya, bunya_name, COUNT(*) " +
						"FROM mst_bunya " +
						"INNER JOIN trn_endai " +
						"ON mst_bunya.pk_mst_bunya = trn_endai.fk_mst_bunya " +
						"INNER JOIN trn_session " +
						"ON trn_endai.fk_trn_session = trn_session.pk_trn_session " +
						"INNER JOIN mst_keisiki " +
						"ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki " +
						"WHERE mst_keisiki.pk_mst_keisiki IN (%s) " +
						"GROUP BY pk_mst_bunya, bunya_name " +
						"ORDER BY pk_mst_bunya",
						PK_MST_KEISHIKI_POSTER), new String[] {});
				while (cursor.moveToNext()) {
					bunyas_.add(new ListItem(BUNYA,
											cursor.getInt(0),
											false,
											cursor.getString(1),
											0, null, null,
											cursor.getInt(2),
											null, null, null));
				}

			} finally {
				// Closing in finally releases the cursor and database even when the query throws,
				// in which case run exits before sending the message.
				if (cursor != null) cursor.close();
				if (mDB != null) mDB.close();
			}
			typesHandler.sendMessage(new Message());
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views.
	 */
	private Handler typesHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			ListView typeContent = (ListView) findViewById(R.id.posterVideoContent);

			// getView always inflates poster_video_list_row, so the layout id passed here only
			// reaches ArrayAdapter.
			adapter_ = new PosterVideoAdapter
					(PosterVideoActivity.this, bunyas_, R.layout.bunya_list_row);
			typeContent.setAdapter(adapter_);
			progressDialog_.dismiss();
		}
	};

	/**
	 * ポスター・ビデオ演題の情報取得
	 */
	private void searchTypeEndais(final boolean isSame) {
		// Spinner decision, traced: first click on header A has isSame false, so it shows; a
		// second click on A collapses it, and objects_ is then longer than bunyas_ (an expanded
		// header has at least one endai), so no spinner; a third click finds both sizes equal and
		// shows it again. The query runs in every case.
		if (!isSame || bunyas_.size() == objects_.size()) {
			showProgressDialog();
		}
		new Thread(typeEndaisThread).start();
	}

	private Runnable typeEndaisThread = new Runnable() {
		public void run() {
			MySQLiteOpenHelper helper = new MySQLiteOpenHelper
					(getApplicationContext());
			SQLiteDatabase mDB = null;
			Cursor cursor = null;
			List<ListItem> endais = new ArrayList<ListItem>();
			try {
				mDB = helper.getReadableDatabase();
				// The LEFT JOIN on display_order = 1 keeps endais without authors, leaving the
				// author column null; rows are ordered by nittei, start time, kaijo, then endai
				// key.
				cursor = mDB.rawQuery(String.format(
						"SELECT trn_endai.pk_trn_endai, " +
						"trn_endai.endai_name, " +
						"trn_chosha.chosha_name, " +
						"vw_session.start_time, " +
						"vw_session.end_time, " +
						"mst_kaijo.kaijo_name, " +
						"trn_chosha.shozoku_list " +
						"FROM trn_endai " +
						"INNER JOIN vw_session " +
						"ON trn_endai.fk_trn_session = vw_session.pk_trn_session " +
						"INNER JOIN mst_kaijo " +
						"ON vw_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " +
						"INNER JOIN mst_nittei " +
						"ON vw_session.fk_mst_nittei = mst_nittei.pk_mst_nittei " +
						"LEFT OUTER JOIN trn_chosha " +
						"ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai " +
						"AND trn_chosha.display_order = 1 " +
						"WHERE trn_endai.fk_mst_bunya = ? " +
						"AND vw_session.fk_mst_keisiki IN (%s) " +
						"ORDER BY vw_session.fk_mst_nittei, " +
						"vw_session.start_time, " +
						"vw_session.fk_mst_kaijo, " +
						"trn_endai.pk_trn_endai",
						PK_MST_KEISHIKI_POSTER),
						new String[] { Integer.toString(pkMstBunya_) });
				while (cursor.moveToNext()) {
					// Strips one leading zero from each end of the range, e.g. "09:30" and "10:00"
					// give "9:30 - 10:00".
					String time = cursor.getString(3).replaceAll("^0", "") + " - "
								+ cursor.getString(4).replaceAll("^0", "");
					String choshaName = "";
					// An empty or null author stays "", which getView hides.
					if (cursor.getString(2) != null
							&& !"".equals(cursor.getString(2))) {
						choshaName = Common.toDisplayName(cursor.getString(2));
					}
					endais.add(new ListItem(ENDAI,
											0, false, "",
											cursor.getInt(0),
											cursor.getString(1),
											choshaName,
											0, time,
											cursor.getString(5),
											cursor.getString(6)));
				}

			} finally {
				if (cursor != null) cursor.close();
				if (mDB != null) mDB.close();
			}
			// Rebuilt from the header list: with keys 1, 2, 3 and header 2 closed, clicking 2
			// gives [1, 2, its endais…, 3] with only 2 open; clicking 2 again gives [1, 2, 3] and
			// all closed.
			objects_ = new ArrayList<ListItem>();
			for (int i = 0; i < bunyas_.size(); i++) {
				objects_.add(bunyas_.get(i));
				if (bunyas_.get(i).getPkMstBunya() == pkMstBunya_) {
					bunyas_.get(i).setBunyaOpen(!bunyas_.get(i).isBunyaOpen());
					if (bunyas_.get(i).isBunyaOpen()) {
						for (ListItem endai : endais) {
							objects_.add(endai);
						}
					}
				} else {
					bunyas_.get(i).setBunyaOpen(false);
				}
			}
			// Sent only after objects_ is fully built, so the handler always sees a complete list.
			typeEndaisHandler.sendMessage(new Message());
		}
	};

	private Handler typeEndaisHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			ListView typeContent = (ListView) findViewById(R.id.posterVideoContent);
			// A new adapter resets the list to the top, so the first visible row and its pixel
			// offset are saved and restored below.
			int position = typeContent.getFirstVisiblePosition();
			int yOffset = typeContent.getChildAt(0).getTop();
			
			adapter_ = new PosterVideoAdapter
					(PosterVideoActivity.this, objects_, R.layout.bunya_list_row);
			typeContent.setAdapter(adapter_);
			// Restores the saved row and offset so the clicked header stays where it was on
			// screen.
			typeContent.setSelectionFromTop(position, yOffset);
			// Called whether or not searchTypeEndais showed a dialog this time; dismissing one
			// that is already closed has no effect.
			progressDialog_.dismiss();
		}
	};

	/**
	 * 検索中のダイアログの表示
	 */
	private void showProgressDialog() {
		// Creates a dialog only when none is showing, so overlapping loads share one dialog and a
		// single dismiss closes it.
		if (progressDialog_ == null || !progressDialog_.isShowing()) {
			progressDialog_ = new ProgressDialog(this);
			progressDialog_.setTitle(getString(R.string.searchingTitle));
			progressDialog_.setMessage(getString(R.string.searchingDetail));
			progressDialog_.setCancelable(false);
			progressDialog_.setIndeterminate(false);
			progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog_.show();
		}
	}
	
	/**
	 * 矢印（閉）の取得
	 */
	private Bitmap getArrowBitmap1() {
		// Decodes the file on each call, once per header bind; BitmapFactory.decodeFile returns
		// null when the file is missing or cannot be decoded, which leaves the arrow empty.
		File arrowFile1 = new File(MyResources.getImgPath(), "arrow01.png");
		String arrowFilePath1 = arrowFile1.getPath();
		return BitmapFactory.decodeFile(arrowFilePath1);
	}
	
	/**
	 * 矢印（開）の取得
	 */
	private Bitmap getArrowBitmap2() {
		File arrowFile2 = new File(MyResources.getImgPath(), "arrow02.png");
		String arrowFilePath2 = arrowFile2.getPath();
		return BitmapFactory.decodeFile(arrowFilePath2);
	}

	/**
	 * コンテナクラス
	 */
	private class ListItem {
		private int type_ = 0;
		private int pkMstBunya_ = 0;
		private boolean isBunyaOpen_ = false;
		private String bunyaName_ = "";
		private int pkTrnEndai_ = 0;
		private String endaiName_ = "";
		private String choshaName_ = "";
		private int count_ = 0;
		private String time_ = "";
		private String kaijoName_ = "";
		private String shozokuList_ = "";
		
		public ListItem(int type,
						int pkMstBunya,
						boolean isBunyaOpen,
						String bunyaName,
						int pkTrnEndai,
						String endaiName,
						String choshaName,
						int count,
						String time,
						String kaijoName,
						String shozokuList) {
			this.type_ = type;
			this.pkMstBunya_ = pkMstBunya;
			this.isBunyaOpen_ = isBunyaOpen;
			this.bunyaName_ = bunyaName;
			this.pkTrnEndai_ = pkTrnEndai;
			this.endaiName_ = endaiName;
			this.choshaName_ = choshaName;
			this.count_ = count;
			this.time_ = time;
			this.kaijoName_ = kaijoName;
			this.shozokuList_ = shozokuList;
		}

		public int getType() {
			return type_;
		}

		public int getPkMstBunya() {
			return pkMstBunya_;
		}
		
		public boolean isBunyaOpen() {
			return isBunyaOpen_;
		}

		public void setBunyaOpen(final boolean isBunyaOpen) {
			this.isBunyaOpen_ = isBunyaOpen;
		}

		public String getBunyaName() {
			return bunyaName_;
		}

		public int getPkTrnEndai() {
			return pkTrnEndai_;
		}

		public String getEndaiName() {
			return endaiName_;
		}

		public String getChoshaName() {
			return choshaName_;
		}

		public int getCount() {
			return count_;
		}

		public String getTime() {
			return time_;
		}

		public String getKaijoName() {
			return kaijoName_;
		}

		public String getShozokuList() {
			return shozokuList_;
		}
		
	}

	/**
	 * コンテントアダプタ
	 */
	class PosterVideoAdapter extends ArrayAdapter<ListItem> {
		private List<ListItem> items_;
		private LayoutInflater inflater_;

		/**
		 * コンストラクター
		 * @param context コンテキスト
		 * @param items リスト
		 * @param layoutId レイアウトID
		 */
		public PosterVideoAdapter(final Context context,
									final List<ListItem> items,
									final int layoutId) {
			super(context, layoutId, items);
			this.items_ = items;
			this.inflater_ = (LayoutInflater)
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position,
							final View view,
							final ViewGroup parent) {
			final ListItem item = items_.get(position);
			View rtView = view;
			// Recycled rows are reused as they are; because every row has both groups, each case
			// must set the visibility of both.
			if (rtView == null) {
				rtView = inflater_.inflate(R.layout.poster_video_list_row, null);
			}

			LinearLayout bunyaGroup = (LinearLayout) rtView.findViewById(R.id.bunyaGroup);
			LinearLayout endaiGroup = (LinearLayout) rtView.findViewById(R.id.endaiGroup);
			switch (item.getType()) {
				case BUNYA:
					bunyaGroup.setVisibility(View.VISIBLE);
					// The bunya key travels on the view's tag, so the shared listener can read
					// which header was clicked.
					bunyaGroup.setTag(item.getPkMstBunya());

					ImageView bunyaArrow = (ImageView) rtView.findViewById(R.id.bunyaArrow);
					if (item.isBunyaOpen()) {
						bunyaArrow.setImageBitmap(getArrowBitmap2());
					} else {
						bunyaArrow.setImageBitmap(getArrowBitmap1());
					}

					TextView bunyaTitle = (TextView) rtView.findViewById(R.id.bunyaTitle);
					// Header text with the count in full-width brackets, e.g. a count of 12 shows
					// "（12）" after the name.
					bunyaTitle.setText(item.getBunyaName() + "（" + item.getCount() + "）");
					bunyaTitle.setTextSize(MyFontSize.fontSize_);
					bunyaTitle.setSingleLine();
					bunyaTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					bunyaGroup.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// 既に開いていたらクローズ
							boolean isSame = (pkMstBunya_ == (Integer) v.getTag());
							pkMstBunya_ = (Integer) v.getTag();
							searchTypeEndais(isSame);
						}
					});

					endaiGroup.setVisibility(View.GONE);
					break;
					
				case ENDAI:
					bunyaGroup.setVisibility(View.GONE);
					endaiGroup.setVisibility(View.VISIBLE);

					TableLayout table = (TableLayout) rtView.findViewById(R.id.table);
					table.setClickable(true);
					table.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// 演題の情報を表示
							PasswordChecker pChecker = new PasswordChecker
									(PosterVideoActivity.this,
									 Integer.toString(item.getPkTrnEndai()),
									 Common.getEndaiItemsOnBunya
									 	(getApplicationContext(),
									 	item.getPkTrnEndai(),
									 	pkMstBunya_).toString(),
									 (LinearLayout) findViewById(R.id.bunyaContent));
							pChecker.showPasswordCheckDialog();
						}
					});
					
					TextView name = (TextView) rtView.findViewById(R.id.name);
					if (item.getEndaiName() == null || "".equals(item.getEndaiName())) {
						name.setText("－");
					} else {
						name.setText(Common.toPlainText(item.getEndaiName()));
					}
					name.setTextSize(MyFontSize.fontSize_);
					
					TextView chosha = (TextView) rtView.findViewById(R.id.chosha);
					// Treats empty, half-width "-" and full-width "－" author names as no author
					// and hides the line.
					if (item.getChoshaName() == null
							|| "".equals(item.getChoshaName())
							|| "-".equals(item.getChoshaName())
							|| "－".equals(item.getChoshaName())) {
						chosha.setVisibility(View.GONE);
					} else {
						chosha.setText(item.getChoshaName());
						chosha.setTextSize(MyFontSize.fontSize_);
						chosha.setVisibility(View.VISIBLE);
					}
					
					LinearLayout shozoku = (LinearLayout) rtView.findViewById(R.id.shozoku);
					// A recycled row still holds the TextViews of its previous endai, so they are
					// cleared before new ones are added.
					shozoku.removeAllViews();
					// Runs a database query on the UI thread for every endai row bound.
					for (String shozokuName : getShozokuNameList
												(item.getPkTrnEndai(),
												item.getShozokuList())) {
						TextView tv = new TextView(PosterVideoActivity.this);
						tv.setTextColor(Color.BLACK);
						tv.setText(shozokuName);
						tv.setTextSize(MyFontSize.fontSize_);
						shozoku.addView(tv);
					}
					
					// Produces, e.g., "9:30 - 10:00 / " followed by the kaijo name.
					StringBuffer timeAndKaijoBfr = new StringBuffer();
					timeAndKaijoBfr.append(item.getTime());
					timeAndKaijoBfr.append(" / ");
					timeAndKaijoBfr.append(item.getKaijoName());
					TextView timeAndKaijo = (TextView) rtView.findViewById(R.id.timeAndKaijo);
					timeAndKaijo.setText(timeAndKaijoBfr.toString());
					timeAndKaijo.setTextSize(MyFontSize.fontSize_);

					// 矢印
					ImageView arrow = (ImageView) rtView.findViewById(R.id.arrow);
					File arrowFile = new File(MyResources.getImgPath(), "arrow03.png");
					String arrowFilePath = arrowFile.getPath();
					arrow.setImageDrawable(Common.getToReduceDrawable(arrowFilePath));
					break;
				default:
			}
			return rtView;
		}
		
		/**
		 * shozokuList comes from the first author's shozoku_list and is formatted straight into IN
		 * (%s), so it must be a comma-separated list of display_order values; null or blank
		 * returns an empty list without opening the database.
		 */
		private List<String> getShozokuNameList(final int pkTrnEndai,
												final String shozokuList) {
			List<String> shozokuNameList = new ArrayList<String>();
			if (shozokuList != null && !"".equals(shozokuList.trim())) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper
						(getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(String.format("SELECT shozoku_name FROM trn_chosha_shozoku " +
							"WHERE fk_trn_endai = ? AND display_order IN (%s)", shozokuList), new String[] { Integer.toString(pkTrnEndai) });
					while (cursor.moveToNext()) {
						shozokuNameList.add(cursor.getString(0));
					}

				} finally {
					if (cursor != null) cursor.close();
					if (db != null) db.close();
				}
			}
			return shozokuNameList;
		}

	}

}
