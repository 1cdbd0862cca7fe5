/*
 * Shows a Google Map of the event venue and nearby facilities, with a detail panel for whichever
 * marker the user taps. onResume calls initActivity, which sets up the map, centres it on the
 * first venue row and adds markers from the SQLite tables. markerMap_ links each marker to its
 * facility ID, so editShisetuDetail can fill the panel and wire the bookmark, detail and
 * navigation buttons. The isFromToolButtons_ flag is set before leaving for the phone, a web page
 * or navigation. While it is set, onPause keeps the map and onResume only resets the tool buttons
 * instead of rebuilding everything.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 会場のマップを表示する画面
 */
public class ShuhenMapActivity extends FragmentActivity {
	/**
	 * Value of category_l for venue rows; setOverlays and getPointOfFirstKaijo query trn_sisetu
	 * with it.
	 */
	protected static final int KAIJO = 0;
	/**
	 * Category value for which setOverlays builds each marker's snippet from that facility's
	 * restaurant category names.
	 */
	protected static final int RESTAURANT = 4;
	/**
	 * Zoom level used every time the camera is moved to the venue or to the current location.
	 */
	protected static final int MAP_INITIAL_ZOOM = 15;
	private ImageLoader imageLoader_;
	private ImageView listBtn_;
	private String categoryName_;
	private int category_;
	/**
	 * Restaurant sub-category ID taken from the intent; 0 means no sub-category filter in
	 * setOverlays.
	 */
	private Integer categoryShosai_;
	/**
	 * Set in initActivity and reset to null in onPause unless a tool button caused the pause; the
	 * null checks in the button handlers and editDistance depend on this.
	 */
	private GoogleMap mapView_;
	// マーカーIDと施設IDの対応
	private Map<String, Integer> markerMap_ = new HashMap<String, Integer>();
	/**
	 * Set just before a tool button, or the phone number, starts another activity; onPause and
	 * onResume read it to decide whether to keep the map or rebuild it.
	 */
	private boolean isFromToolButtons_ = false;
	/**
	 * Marker shown in the detail panel most recently, kept so clearToolButton can close its info
	 * window.
	 */
	private Marker currentMaker_ = null;

	private String getGakkaiName(SQLiteDatabase db) {
		// Returns a fixed label and ignores the database; setOverlays uses it as the snippet for
		// venue markers.
		return "WOC2014";
	}

	/**
	 * 施設のカテゴリ名称を表示用に作成する
	 * @param sisetuId 施設ID
	 * @param db DB
	 * @return 表示用の施設カテゴリ名称
	 */
	protected String getRestCategoryName(int sisetuId, SQLiteDatabase db) {
		String categoryName = "";
		// Joins the facility's category names in display_order, each followed by a space; for
		// example, rows "A" and "B" give "A B ", and no rows give the empty string.
		Cursor cur = db.rawQuery("SELECT category_name"
				+ " FROM trn_rest_category INNER JOIN mst_rest_category_name"
				+ "  ON fk_mst_rest_category_name=pk_mst_rest_category_name"
				+ " WHERE fk_trn_sisetu=?"
				+ " ORDER BY display_order",
				new String[]{
						Integer.toString(sisetuId)});
		while (cur.moveToNext()) {
			categoryName += cur.getString(0) + " ";
		}
		cur.close();
		return categoryName;
	}

	/**
	 * 地図上に施設のマーカーを追加する
	 * @param category カテゴリ ShuhenMapActivity.KAIJO 会場  から ShuhenMapActivity.RESTAURANT レストラン
	 * @param db DB
	 */
	protected void setOverlays(int category, SQLiteDatabase db) {
		// 施設データを取得する
		Cursor cur;
		// Venue rows are always selected by category_l, even when a restaurant sub-category is
		// set.
		if (category == KAIJO) {
			cur = db.rawQuery(
					"SELECT pk_trn_sisetu,sisetu_name,latitude,longitude,geodetic"
					+ " FROM trn_sisetu"
					+ " WHERE category_l=?"
					+ " ORDER BY pk_trn_sisetu",
					new String[]{
							Integer.toString(category)});
		} else if (categoryShosai_ != null && categoryShosai_ != 0){
			// A non-zero sub-category selects facilities through trn_rest_category by category
			// name ID, whatever category was passed.
			cur = db.rawQuery(
					"SELECT pk_trn_sisetu,sisetu_name,latitude,longitude,geodetic"
					+ " FROM trn_sisetu INNER JOIN trn_rest_category"
					+ "  ON pk_trn_sisetu=fk_trn_sisetu"
					+ " WHERE fk_mst_rest_category_name=?"
					+ " ORDER BY pk_trn_sisetu",
					new String[]{
							Integer.toString(categoryShosai_)});
		} else {
			// No sub-category (null or 0): falls back to every facility whose category_l equals
			// the given category.
			cur = db.rawQuery(
					"SELECT pk_trn_sisetu,sisetu_name,latitude,longitude,geodetic"
					+ " FROM trn_sisetu"
					+ " WHERE category_l=?"
					+ " ORDER BY pk_trn_sisetu",
					new String[]{
							Integer.toString(category)});
		}

		while (cur.moveToNext()) {
			int sisetuId = cur.getInt(0);
			// Facility names pass through Common.toPlainText before they become marker titles.
			String sisetuName = Common.toPlainText(cur.getString(1));
			double lat = cur.getDouble(2);
			double lon = cur.getDouble(3);
			String snippet;
			BitmapDescriptor image;
			// The category chooses the snippet and icon: venues get the fixed label and the venue
			// icon, restaurants get their joined category names, and anything else gets an empty
			// snippet and the facility icon.
			switch (category) {
			case KAIJO:
				snippet = getGakkaiName(db);
				image = BitmapDescriptorFactory.fromResource(R.drawable.marker_kaijo);
				break;
			case RESTAURANT:
				// 複数の施設のカテゴリ名を取得する
				snippet = getRestCategoryName(sisetuId, db);
				image = BitmapDescriptorFactory.fromResource(R.drawable.marker_sisetu);
				break;
			default:
				snippet = "";
				image = BitmapDescriptorFactory.fromResource(R.drawable.marker_sisetu);
				break;
			}
			MarkerOptions markerOpt = new MarkerOptions();
			markerOpt.position(new LatLng(lat, lon));
			markerOpt.title(sisetuName);
			markerOpt.snippet(snippet);
			markerOpt.icon(image);
			Marker marker= mapView_.addMarker(markerOpt);
			// Records the marker-to-facility mapping that editShisetuDetail needs to look the
			// facility up again when the marker is tapped.
			markerMap_.put(marker.getId(), sisetuId);
		}
		cur.close();
	}

	/**
	 * データベースから会場の座標を取得して地図の中心にする
	 */
	private void getPointOfFirstKaijo() {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		// Rows are ordered by primary key, so the venue with the lowest ID is used as the centre.
		Cursor cur = db.rawQuery(
				"SELECT latitude,longitude,geodetic"
				+ " FROM trn_sisetu"
				+ " WHERE category_l=?"
				+ " ORDER BY pk_trn_sisetu",
				new String[]{
						Integer.toString(KAIJO)});
		// With no venue rows the camera stays where it is.
		if (cur.moveToNext()) {
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(cur.getDouble(0), cur.getDouble(1)), MAP_INITIAL_ZOOM);
			// moveCamera jumps at once, with no animation.
			mapView_.moveCamera(cu);
		}
		cur.close();
		db.close();
	}

	protected void setShisetu() {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		// Adds the chosen category's markers first and then the venue markers, using the same open
		// database, which is closed only after both calls.
		setOverlays(category_, db);
		setOverlays(KAIJO, db);
		db.close();
	}

	/**
	 * ネットワークに接続中かチェックする
	 * @param context アプリケーションコンテキスト
	 * @return 地図が表示できる場合は true できなければ false
	 */
	private boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A null active network means no connection, so the method returns false without calling
		// isConnected on it.
		return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}

	/**
	 * 各種イベントを設定する
	 */
	private void initActivity() {
		// 詳細情報のレイアウトに対するタッチイベントを制御して下にある地図の操作が効かないようにする
		findViewById(R.id.shisetuDetail).setOnTouchListener(new View.OnTouchListener() {
			// Consumes every touch on the detail panel so gestures do not reach the map beneath
			// it.
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// The panel starts hidden and is shown only when a marker is tapped.
		findViewById(R.id.shisetuDetail).setVisibility(View.GONE);

		// 地図の設定等の情報取得
		mapView_ = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
		// The built-in location button, rotation and zoom controls are turned off; the layout's
		// own genzaichi and kaijo buttons take over the location and venue actions.
		mapView_.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mapView_.setMyLocationEnabled(true);
		mapView_.getUiSettings().setMyLocationButtonEnabled(false);
		mapView_.getUiSettings().setRotateGesturesEnabled(false);
		mapView_.getUiSettings().setZoomControlsEnabled(false);

		// マーカーのクリックイベント
		mapView_.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning false keeps the map's default marker behaviour, such as opening the
				// info window, after the panel has been filled.
				findViewById(R.id.shisetuDetail).setVisibility(View.VISIBLE);
				editShisetuDetail(marker);
				return false;
			}
		});

		// マップのクリックイベント
		mapView_.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// Tapping empty map hides the panel and greys out the tool buttons.
				clearToolButton();
			}
		});

		try {
			// If Play Services is missing, finish() is requested while the rest of initActivity
			// carries on.
			MapsInitializer.initialize(this);
		} catch (GooglePlayServicesNotAvailableException e) {
			finish();
		}

		// The venue centre is set before the markers are added, so the first view always opens on
		// the venue at the fixed zoom.
		getPointOfFirstKaijo();
		setShisetu();

		// 非通信時はダイアログを表示
		if (!isConnected(getApplicationContext())) {
			// Calls the framework dialog mechanism with ID 0; onCreateDialog builds the same
			// warning for any ID.
			showDialog(0);
		}

		// タイトルの表示
		TextView titleV = (TextView) findViewById(R.id.title);
		// Title text comes from the categoryName extra read in onCreate.
		titleV.setText(categoryName_);

		// リスト表示処理に遷移するボタンの制御
		listBtn_ = (ImageView) findViewById(R.id.goList);
		// Returning false from the touch listener below lets the click listener still fire after
		// the pressed image has been swapped.
		listBtn_.setClickable(true);
		listBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					listBtn_.setImageResource(R.drawable.wn_button_list_tap);
					break;
				default:
					listBtn_.setImageResource(R.drawable.wn_button_list);
				}
				return false;
			}
		});
		listBtn_.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Passes the current map location, which may be null, and the same category extras
				// on to the list screen, then closes this map screen.
				Intent intent = new Intent(ShuhenMapActivity.this, ShisetuListActivity.class);
				intent.putExtra("myPoint", mapView_.getMyLocation());
				intent.putExtra("category", category_);
				intent.putExtra("categoryName", categoryName_);
				intent.putExtra("categoryShosai", categoryShosai_);
				startActivity(intent);
				finish();
			}
		});

		// 現在地ボタンの処理
		Button genzaichiBtn = (Button)findViewById(R.id.genzaichi);
		// Shows a settings dialog when location use is not allowed or no fix exists yet; otherwise
		// it centres on the user at the standard zoom.
		genzaichiBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearToolButton();
				if (!Common.isAllowedGPS(getApplicationContext())
						|| mapView_ == null || mapView_.getMyLocation() == null) {
					Common.showDialog(ShuhenMapActivity.this, getString(R.string.confirmSettingPositionTitle), getString(R.string.confirmSettingPositionDetail));
				} else {
					Location location = mapView_.getMyLocation();
					CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), MAP_INITIAL_ZOOM);
					mapView_.moveCamera(cu);
				}
			}
		});

		// 会場ボタンの処理
		Button kaijoBtn = (Button)findViewById(R.id.kaijo);
		// Closes any open detail and re-centres on the first venue.
		kaijoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearToolButton();
				getPointOfFirstKaijo();
			}
		});
	}

	/**
	 * ツールボタンを無効にする
	 */
	private void clearToolButton() {
		// Hides the panel, then disables and greys out the bookmark, detail and navigation
		// buttons. editShisetuDetail enables them again for the next selected marker.
		findViewById(R.id.shisetuDetail).setVisibility(View.GONE);
		ImageView bookmark = (ImageView) findViewById(R.id.bookmark);
		bookmark.setEnabled(false);
		bookmark.setClickable(false);
		bookmark.setImageResource(R.drawable.btn_bookmark_off_gray);
		ImageView detail = (ImageView) findViewById(R.id.detail);
		detail.setEnabled(false);
		detail.setClickable(false);
		detail.setImageResource(R.drawable.bm_wn_info_gray);
		ImageView map = (ImageView) findViewById(R.id.map);
		map.setEnabled(false);
		map.setClickable(false);
		map.setImageResource(R.drawable.wn_navi_gray);
		if (currentMaker_ != null) {
			currentMaker_.hideInfoWindow();
		}
	}

	/**
	 * 施設の詳細情報の画面を設定する
	 * @param marker 選択されたマーカー
	 */
	private void editShisetuDetail(final Marker marker) {
		// Stored so clearToolButton can later hide this marker's info window.
		currentMaker_ = marker;
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cur = null;
		// Assumes the marker was added by setOverlays; the lookup uses the ID that setOverlays
		// stored.
		final Integer pkTrnSisetu = markerMap_.get(marker.getId());
		String image_url;
		String address, tel;
		try {
			cur = db.rawQuery(
					"SELECT image_url, address, tel, category_l FROM trn_sisetu"
					+ " WHERE pk_trn_sisetu=?",
					new String[]{pkTrnSisetu.toString()});
			cur.moveToNext();
			// A non-empty stored image name is appended to the base URL from resources; a null or
			// empty name leaves image_url empty, which sends the code below to the local no-image
			// file.
			if (cur.getString(0) != null && !"".equals(cur.getString(0))) {
				image_url = getString(R.string.sisetuImageUrl) + cur.getString(0);
			} else {
				image_url = "";
			}
			address = cur.getString(1);
			tel = cur.getString(2);
			cur.getInt(3);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		final double latitude = marker.getPosition().latitude;
		final double longitude = marker.getPosition().longitude;

		// 今いる場所からの距離を表示する
		editDistance(latitude, longitude);

		// 住所
		if (address != null && !"".equals(address.trim())) {
			((TextView)findViewById(R.id.textAddress)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textAddress)).setText(address);
		} else {
			((TextView)findViewById(R.id.textAddress)).setVisibility(View.GONE);
		}

		// 電話
		final TextView textTelV = (TextView) findViewById(R.id.textTel);
		// A blank or missing phone number hides the phone row.
		if (tel == null || "".equals(tel.trim())) {
			textTelV.setVisibility(View.GONE);
		} else {
			textTelV.setVisibility(View.VISIBLE);
			if (Common.isTablet(this)) {
				// タブレットの場合
				textTelV.setTextColor(Color.BLACK);
				textTelV.setText(tel);
			} else {
				// タブレット以外の場合
				textTelV.setTextColor(Color.BLUE);
				// On phones the number is shown underlined in blue and can be tapped to dial; on
				// tablets it is plain black text.
				textTelV.setText(Common.getTelWithUnderLine(Common.getTelNo(tel)), TextView.BufferType.SPANNABLE);
				textTelV.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setBackgroundColor(getResources().getColor(R.color.orange));
							break;
						default:
							v.setBackgroundColor(Color.parseColor("#ccffffff"));
						}
						return false;
					}
				});
				textTelV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						isFromToolButtons_ = true;
						// Dials using the displayed text, after setting the flag so the map
						// survives the pause.
						Common.doTel(ShuhenMapActivity.this, ((TextView)view).getText().toString());
					}
				});
				((TextView)findViewById(R.id.textTelInfo)).setText(Common.getTelInfo(tel));
			}
		}

		// Replaces any earlier listener, so the distance shown on each location update is always
		// to the marker selected most recently.
		mapView_.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location location) {
				// 今いる場所からの距離を表示する
				editDistance(latitude, longitude);
			}
		});

		ImageView image = (ImageView) findViewById(R.id.image);
		// Uses the bundled no-image file when there is no image URL or no network; otherwise
		// ImageLoader fetches the remote image.
		if (image_url == null || "".equals(image_url) || !Common.isConnected(this)) {
			String filename = new File(MyResources.getImgPath(), "noimage_facilities_nearby.png").getPath();
			Bitmap bm = BitmapFactory.decodeFile(filename);
			image.setImageBitmap(bm);
		} else {
			image.setVisibility(View.VISIBLE);
			imageLoader_.DisplayImage(image_url, image);
		}

		ImageView book = (ImageView) findViewById(R.id.bookmark);
		book.setEnabled(true);
		book.setClickable(true);
		// Checked while db is still open; the database is closed only in the finally block after
		// the url query below.
		if (BookmarkOther.isBookmarked(2, pkTrnSisetu, db)) {
			book.setImageResource(R.drawable.btn_bookmark_on);
		} else {
			book.setImageResource(R.drawable.btn_bookmark_off);
		}
		// The facility ID is stored in the view tag so the touch and click listeners can read it
		// without capturing this call's variables.
		book.setTag(pkTrnSisetu);
		book.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens a separate database for each touch event so it can show the pressed image
				// that matches the current bookmark state.
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (BookmarkOther.isBookmarked(2, (Integer)v.getTag(), db)) {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_on_tap);
					} else {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_off_tap);
					}
					break;
				default:
					if (BookmarkOther.isBookmarked(2, (Integer)v.getTag(), db)) {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_on);
					} else {
						((ImageView) v).setImageResource(R.drawable.btn_bookmark_off);
					}
				}
				db.close();
				return false;
			}
		});
		book.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
				SQLiteDatabase db = helper.getReadableDatabase();
				// The image is switched to the opposite state before updateBookmark runs, so it
				// shows the state after the toggle.
				if (BookmarkOther.isBookmarked(2, (Integer)v.getTag(), db)) {
					((ImageView) v).setImageResource(R.drawable.btn_bookmark_off);
				} else {
					((ImageView) v).setImageResource(R.drawable.btn_bookmark_on);
				}
				// ブックマークの更新
				BookmarkOther.updateBookmark(2, (Integer)v.getTag(), db);
				// ブックマークのタブ画面を更新する為にフラグを設定する
				Common.setRefreshForBookmark(ShuhenMapActivity.this);
				// Closes the database that this click opened.
				db.close();
			}
		});

		String url;
		try {
			cur = db.rawQuery(
					"SELECT url FROM trn_sisetu"
					+ " WHERE pk_trn_sisetu=?",
					new String[]{Integer.toString(pkTrnSisetu)});
			// Reuses cur and db for a second lookup of the facility's web URL; the finally block
			// closes both, so db must not be used after this point.
			cur.moveToNext();
			url = cur.getString(0);
		} finally {
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}

		ImageView detail = (ImageView) findViewById(R.id.detail);
		// With no URL, the detail button stays disabled and grey.
		if (url == null || "".equals(url)) {
			detail.setEnabled(false);
			detail.setClickable(false);
			detail.setImageResource(R.drawable.bm_wn_info_gray);
		} else {
			detail.setEnabled(true);
			detail.setClickable(true);
			detail.setTag(url);
			detail.setImageResource(R.drawable.bm_wn_info);
			detail.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						((ImageView) v).setImageResource(R.drawable.bm_wn_info_tap);
						break;
					default:
						((ImageView) v).setImageResource(R.drawable.bm_wn_info);
					}
					return false;
				}
			});
			detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					isFromToolButtons_ = true;
					// The URL is read back from the tag and opened with an ACTION_VIEW intent.
					startMyActivity((String)view.getTag());
				}
			});
		}

		ImageView map = (ImageView) findViewById(R.id.map);
		map.setEnabled(true);
		map.setClickable(true);
		map.setImageResource(R.drawable.wn_navi);
		// The marker is kept in the tag so the click handler can pass its position to startMaps.
		map.setTag(marker);
		map.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((ImageView) v).setImageResource(R.drawable.wn_navi_tap);
					break;
				default:
					((ImageView) v).setImageResource(R.drawable.wn_navi);
				}
				return false;
			}
		});
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Navigation needs location permission, a live map and a current fix; otherwise
				// the same settings dialog as the current-location button is shown.
				if (!Common.isAllowedGPS(getApplicationContext())
						|| mapView_ == null || mapView_.getMyLocation() == null || view.getTag() == null) {
					Common.showDialog(ShuhenMapActivity.this, getString(R.string.confirmSettingPositionTitle), getString(R.string.confirmSettingPositionDetail));
				} else {
					isFromToolButtons_ = true;
					startMaps((Marker) view.getTag());
				}
			}
		});
	}

	/**
	 * 距離を表示する
	 * @param latitude 緯度
	 * @param longitude 経度
	 */
	private void editDistance(final double latitude, final double longitude) {
		String distanceTxt;
		// Shows the unknown label when there is no map or no location fix yet.
		if (mapView_ == null || mapView_.getMyLocation() == null) {
			distanceTxt = getString(R.string.unknown);
		} else {
			// 現在位置からの距離
			Location myPoint = mapView_.getMyLocation();
			// The result of Common.getDistance is truncated to an int and followed by "m"; for
			// example, 1234.7 becomes "1234m".
			distanceTxt = String.format("%dm", (int)Common.getDistance(myPoint.getLatitude(), myPoint.getLongitude(), latitude, longitude));
		}
		// The label from resources is put in front, whichever branch was taken.
		distanceTxt = getString(R.string.distanceFromCurrentLocation) + distanceTxt;
		((TextView)findViewById(R.id.textDistance)).setText(distanceTxt);
	}

	/**
	 * 引数に設定されたURLに遷移する
	 * @param url URL
	 */
	private void startMyActivity(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// Launching may fail if no installed app handles the URI, since nothing is checked before
		// startActivity.
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Google Maps のナビを表示する
	 * @param item 施設の位置情報
	 */
	private void startMaps(Marker item) {
		// Puts the current fix into saddr and the marker into daddr, using Double.toString; for
		// example, fix 35.0,139.0 and marker 35.1,139.1 give saddr=35.0,139.0&daddr=35.1,139.1.
		// Callers must first make sure getMyLocation is not null.
		String geoStr = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
				Double.toString(mapView_.getMyLocation().getLatitude()),
				Double.toString(mapView_.getMyLocation().getLongitude()),
				Double.toString(item.getPosition().latitude),
				Double.toString(item.getPosition().longitude));
		startMyActivity(geoStr);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shuhen_map_view);

        // 上に戻るボタンの処理
        ImageView top = (ImageView) findViewById(R.id.goTop);
        top.setClickable(true);
        top.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View view, MotionEvent event) {
        		switch (event.getAction()) {
        		case MotionEvent.ACTION_DOWN:
        			((ImageView)view).setImageResource(R.drawable.wn_button_top_tap);
        			break;
        		default:
        			((ImageView)view).setImageResource(R.drawable.wn_button_top);
        		}
        		// Returning false lets the click listener run after the image swap.
        		return false;
        	}
        });
        top.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			finish();
    		}
    	});

        imageLoader_ = new ImageLoader(this);
    	// Requires the launching intent to carry extras; a missing int extra reads as 0, so a
    	// missing categoryShosai means no sub-category filter.
    	category_ = getIntent().getExtras().getInt("category");
    	categoryName_ = getIntent().getExtras().getString("categoryName");
    	categoryShosai_ = getIntent().getExtras().getInt("categoryShosai");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	// Every dialog ID gets the same map-unavailable warning, whose OK button only dismisses
    	// it.
    	super.onCreateDialog(id);

    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

    	dialogBuilder.setTitle(getString(R.string.canNotShowCorrectlyMapTitle));
    	dialogBuilder.setMessage(getString(R.string.canNotShowCorrectlyMapDetail));
    	dialogBuilder.setPositiveButton(getString(R.string.ok),
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    				}
    	});

    	return dialogBuilder.create();
    }

    @Override
	public void onResume() {
    	Common.outputMemoryLog(this);
		super.onResume();
		
		// Without Play Services the map is never set up, and only the current-location and venue
		// buttons are disabled.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			((Button) findViewById(R.id.genzaichi)).setEnabled(false);
			((Button) findViewById(R.id.kaijo)).setEnabled(false);
		} else {
			// Coming back from a tool-button activity keeps the existing map and markers and only
			// resets the panel; any other resume rebuilds the map through initActivity.
			if (isFromToolButtons_) {
				isFromToolButtons_ = false;
				clearToolButton();
			} else {
				initActivity();
			}
		}
    }


    @Override
	public void onPause() {
		super.onPause();
		// ツールボタンから他の画面に遷移した場合は地図の状態を保持する
		if (!isFromToolButtons_) {
			// Unless a tool button caused the pause, drops the map, the marker mapping and the
			// image cache; together with the null check on mapView_, this lets onResume rebuild
			// everything from scratch.
			if (mapView_ != null) {
				mapView_.clear();
				mapView_ = null;
			}

			markerMap_.clear();
			if(imageLoader_ != null) {
				imageLoader_.clearCache();
			}

			Common.gcForLowSpec();
		}
	}

    protected boolean isRouteDisplayed() {
    	return false;
    }

    /**
     * 各種マーカー、オーバレイ情報
     */
    @SuppressWarnings("unused")
	class MyOverlayItem {
    	int id_;
    	GeoPoint point_;
    	String name_;
    	String snippet_;
    	/**
    	 * Holds a facility ID, its position, name and snippet together as one marker entry.
    	 */
    	public MyOverlayItem(int id, GeoPoint point, String name, String snippet) {
    		id_ = id;
    		point_ = point;
    		name_ = name;
    		snippet_ = snippet;
    	}
    }

    /**
     * 戻るボタンの処理
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity. Other keys (volume, menu) go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes this screen directly.
			finish();
		}
		// Returns true for Back so the key counts as handled; any other key falls through to the
		// default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
