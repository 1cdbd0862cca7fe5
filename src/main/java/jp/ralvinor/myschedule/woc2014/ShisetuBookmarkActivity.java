/*
 * Shows one bookmarked facility, picked by the "id" extra of the starting Intent. On each resume
 * it checks Google Play services, and then either grays out the buttons or runs initActivity.
 * initActivity sets up mapView_ and calls setOverlays, which reads the facility row from SQLite,
 * places one marker at zoom 15 and fills in the name, address, phone number, image and distance
 * from the current location. It then wires three buttons: the bookmark button reads and updates
 * state through BookmarkOther, the detail button opens the facility URL, and the map button opens
 * a Google Maps route. latitude_ and longitude_, set in setOverlays, are read by editDistance, and
 * bean_ feeds startMaps. onCreate must create imageLoader_ before onResume runs.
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
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 施設のブックマーク表示Activityクラス
 */
public class ShisetuBookmarkActivity extends FragmentActivity {

    /** 初期ズームレベル */
    protected static final int MAP_INITIAL_ZOOM = 15;

    /** マーカー */
    private Map<String, Integer> markerMap_ = new HashMap<String, Integer>();
    /** 詳細ボタン */
    private ImageView detailBtn_;
    /** 地図ボタン */
    private ImageView mapBtn_;
    /** ブックマークボタン */
    private ImageView bookmarkBtn_;
    /** 緯度 */
    private double latitude_ = 00.00;
    /** 経度 */
    private double longitude_ = 00.00;
    /** 施設id */
    private int id_;
    /** 施設情報 */
    private ShisetuInfoBean bean_;
    /** Google Maps API */
    private GoogleMap mapView_;
    /** 画像読み込みクラス */
    private ImageLoader imageLoader_;

    /**
     * 施設詳細周辺カテゴリ取得処理
     * 
     * @param sisetuId
     *            施設Id
     * @param db
     * @return カテゴリリスト
     */
    protected String getRestCategoryName(int sisetuId, SQLiteDatabase db) {

        // Starts empty, so a facility with no category rows returns "". Each name is appended with
        // a trailing space, so rows "A" then "B" give "A B ".
        String category = "";

        // trn_rest_categoryとmst_rest_category_nameとの紐づき
        Cursor cursor = db
                .rawQuery(
                        "SELECT category_name FROM trn_rest_category INNER JOIN "
                                + "mst_rest_category_name ON fk_mst_rest_category_name=pk_mst_rest_category_name "
                                + "WHERE fk_trn_sisetu=? ORDER BY display_order",
                        new String[] { Integer.toString(sisetuId) });
        // The join returns rows sorted by display_order, so the text follows that column and not
        // insertion order.
        while (cursor.moveToNext()) {
            category += cursor.getString(0) + " ";
        }
        cursor.close();
        return category;
    }

    /**
     * マップ設定処理
     * 
     * @param id
     *            施設id
     */
    protected void setOverlays(int id) {

        // SQLiteOpenHelperからDBオブジェクトを取得
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
                getApplicationContext());
        // This read handle serves only the facility lookup. It is closed after the title is set,
        // before the map is touched.
        SQLiteDatabase db = helper.getReadableDatabase();

        int sisetuId;
        String sisetu = "";
        String address = "";
        String tel = "";
        String imageUrl = "";
        Cursor cur = null;

        try {
            // 選択された施設を取得
            cur = db.rawQuery("SELECT pk_trn_sisetu, sisetu_name, " + //
                    "latitude, longitude, geodetic, address, tel, image_url " + //
                    "FROM trn_sisetu WHERE pk_trn_sisetu=?",
                    new String[] { Integer.toString(id) });
            // Precondition: id must match a row in trn_sisetu. Columns are then read by position:
            // 0 key, 1 name, 2 latitude, 3 longitude, 5 address, 6 tel, 7 image name.
            cur.moveToNext();
            sisetuId = cur.getInt(0);
            // The name is passed through Common.toPlainText before it is used as both the title
            // and the bean_ name.
            sisetu = Common.toPlainText(cur.getString(1));
            // These fields are shared state. The marker, the camera and every later editDistance
            // call read them, so they must be set before those run.
            latitude_ = cur.getDouble(2);
            longitude_ = cur.getDouble(3);
            address = cur.getString(5);
            tel = cur.getString(6);
            // Only a non-null, non-empty column value becomes a URL, appended to the
            // sisetuImageUrl string resource. Otherwise imageUrl stays "" and the placeholder
            // image is shown below.
            if ((cur.getString(7) != null) && !"".equals(cur.getString(7))) {
                imageUrl = getString(R.string.sisetuImageUrl)
                        + cur.getString(7);
            }
        } finally {
            // cur stays null only if rawQuery itself threw, so this guard keeps the finally block
            // from masking that exception.
            if (cur != null) {
                cur.close();
            }
        }

        // 施設名設定
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(sisetu);

        db.close();

        // The coordinates are kept as Double.toString text, so 35.5 becomes "35.5". startMaps puts
        // that text into the route URL unchanged.
        bean_ = new ShisetuInfoBean(sisetu, Double.toString(latitude_),
                Double.toString(longitude_));

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude_, longitude_));
        // This runs on every resume, so the marker placed last time is removed first.
        mapView_.clear();
        Marker marker = mapView_.addMarker(markerOptions);
        // Maps the marker id that GoogleMap assigned to the facility key read above.
        markerMap_.put(marker.getId(), sisetuId);

        // カメラ位置を変更（ズームレベル：15）
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(
                latitude_, longitude_), MAP_INITIAL_ZOOM);
        // moveCamera jumps at once to the facility at MAP_INITIAL_ZOOM, without animation.
        mapView_.moveCamera(cu);

        // 現在地からの距離編集
        editDistance();

        // A whitespace-only address counts as empty. Visibility is set in both branches, so the
        // view always matches the row just read.
        if ((address == null) || "".equals(address.trim())) {
            findViewById(R.id.textAddress).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textAddress).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textAddress)).setText(address);
        }

        TextView textTel = ((TextView) findViewById(R.id.textTel));
        // TELがある時だけ表示
        if ((tel == null) || "".equals(tel.trim())) {
            textTel.setVisibility(View.GONE);
        } else {
            textTel.setVisibility(View.VISIBLE);
            // Tablets get the number as plain black text with no handlers. Phones get blue
            // underlined text that reacts to touch and dials on click.
            if (Common.isTablet(this)) {
                // タブレット
                textTel.setTextColor(Color.BLACK);
                textTel.setText(tel);
            } else {
                // 携帯
                textTel.setTextColor(Color.BLUE);
                // The underlined text is built from Common.getTelNo(tel), and the click handler
                // dials whatever text the view then holds.
                final Spannable sp = Common.getTelWithUnderLine(Common
                        .getTelNo(tel));
                textTel.setText(sp, BufferType.SPANNABLE);
                textTel.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent motionevent) {
                        // Highlights orange on press and goes back to white on any other action
                        // (move, up, cancel). Returning false leaves the event unconsumed, so the
                        // click listener still fires.
                        switch (motionevent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setBackgroundColor(getResources().getColor(
                                    R.color.orange));
                            break;
                        default:
                            v.setBackgroundColor(getResources().getColor(
                                    R.color.white));
                            break;
                        }
                        return false;
                    }
                });
                textTel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Dials the view's displayed text, not the raw tel column.
                        Common.doTel(ShisetuBookmarkActivity.this,
                                ((TextView) v).getText().toString());
                    }
                });
                // TEL情報
                ((TextView) findViewById(R.id.textTelInfo)).setText(Common
                        .getTelInfo(tel));
            }
        }

        ImageView image = ((ImageView) findViewById(R.id.image));
        // The placeholder is used when there is no URL or Common.isConnected reports no network.
        // It is decoded from the MyResources.getImgPath() folder; decodeFile returns null for a
        // missing file, which leaves the image empty.
        if ((imageUrl == null) || "".equals(imageUrl)
                || !Common.isConnected(this)) {
            String pathName = new File(MyResources.getImgPath(),
                    "noimage_facilities_nearby.png").getPath();
            Bitmap bitmap = BitmapFactory.decodeFile(pathName);
            image.setImageBitmap(bitmap);
        } else {
            image.setVisibility(View.VISIBLE);
            // ImageLoader fetches into the view. Its cache is cleared in onPause, so each resume
            // loads the image again.
            imageLoader_.DisplayImage(imageUrl, image);
        }

        // getMyLocation may still be null when setOverlays runs, so the distance is computed again
        // on each location fix.
        mapView_.setOnMyLocationChangeListener(new OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                editDistance();
            }
        });
    }

    /**
     * 距離計算処理
     */
    private void editDistance() {
        String nowDistance = "";

        // Before the first location fix, the unknown string is shown. Example: a
        // Common.getDistance result of 1234.9 is cut by the int cast to 1234 and shown as "1234m"
        // after the distanceFromCurrentLocation text.
        if (mapView_.getMyLocation() != null) {
            Location myPoint = mapView_.getMyLocation();
            LatLng mapPoint = new LatLng(latitude_, longitude_);
            int m = (int) Common.getDistance(myPoint.getLatitude(),
                    myPoint.getLongitude(), mapPoint.latitude,
                    mapPoint.longitude);
            // String.format without a Locale uses the device default locale.
            nowDistance = String.format("%dm", m);
        } else {
            nowDistance = getString(R.string.unknown);
        }
        TextView distance = (TextView) findViewById(R.id.textDistance);
        distance.setText(getString(R.string.distanceFromCurrentLocation)
                + nowDistance);
    }

    /**
     * インターネットに接続するためのチェックメソッド
     * 
     * @param context
     * @return 接続可の場合、true
     */
    private boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(CONNECTIVITY_SERVICE);
        // With no active network the result is false. Otherwise it is the active network's
        // isConnected value.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
    }

    /**
     * 初期化処理
     */
    private void initActivity() {

        // Requires Intent extras. getInt returns 0 when the "id" key is absent, and 0 then goes
        // into every query as the key.
        id_ = getIntent().getExtras().getInt("id");

        // MapViewを取得
        mapView_ = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview)).getMap();
        // マップ種類の設定
        mapView_.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // 地図に現在位置を表示
        mapView_.setMyLocationEnabled(true);
        // Only the built-in my-location button is hidden. The blue location dot from
        // setMyLocationEnabled still shows.
        mapView_.getUiSettings().setMyLocationButtonEnabled(false);
        mapView_.getUiSettings().setRotateGesturesEnabled(false);
        // Zoom controls （ズームイン・ダウン）を非表示
        mapView_.getUiSettings().setZoomControlsEnabled(false);
        // Google Maps 初期化
        try {
            // finish() only asks to close the screen; the rest of this method still runs after the
            // catch.
            MapsInitializer.initialize(this);
        } catch (GooglePlayServicesNotAvailableException e) {
            finish();
        }

        // ピンを立てる
        setOverlays(id_);

        // The private isConnected decides here, not Common.isConnected. showDialog(0) shows the
        // dialog built in onCreateDialog.
        if (!isConnected(getApplicationContext())) {
            showDialog(0);
        }

        // ブックマーク
        bookmarkBtn_ = (ImageView) findViewById(R.id.bookmark);
        bookmarkBtn_.setClickable(true);

        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
                getApplicationContext());
        // A second read handle stays open for both the URL query and the bookmark check, and is
        // closed after both.
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cur = null;

        // 詳細URL取得
        String url = null;
        try {
            cur = db.rawQuery("SELECT url FROM trn_sisetu "
                    + "WHERE pk_trn_sisetu=?", new String[] { Integer
                    .toString(id_) });
            // Same precondition as setOverlays: id_ must match a row, or getString fails.
            cur.moveToNext();
            url = cur.getString(0);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // ブックマークアイコン表示（未登録、登録済）
        if (BookmarkOther.isBookmarked(2, id_, db)) {
            // The first icon comes from the stored bookmark state, before any touch.
            bookmarkBtn_.setImageResource(R.drawable.btn_bookmark_on);
        } else {
            bookmarkBtn_.setImageResource(R.drawable.btn_bookmark_off);
        }

        db.close();

        // ブックマークタッチイベント（アイコンチェンジ）
        bookmarkBtn_.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch event opens and closes its own handle. The bookmark state is read
                // fresh, so the icon follows the latest updateBookmark.
                MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
                        getApplicationContext());
                SQLiteDatabase db = helper.getReadableDatabase();
                switch (event.getAction()) {
                // ACTION_DOWN shows the _tap variant of the current state, and any other action
                // restores the normal icon. Returning false lets onClick run after the touch.
                case MotionEvent.ACTION_DOWN: // タッチ開始
                    if (BookmarkOther
                            .isBookmarked(2, id_, db)) {
                        bookmarkBtn_
                                .setImageResource(R.drawable.btn_bookmark_on_tap);
                    } else {
                        bookmarkBtn_
                                .setImageResource(R.drawable.btn_bookmark_off_tap);
                    }
                    break;
                default:
                    if (BookmarkOther
                            .isBookmarked(2, id_, db)) {
                        // 施設をブックマーク済の場合
                        bookmarkBtn_.setImageResource(R.drawable.btn_bookmark_on);
                    } else {
                        // 施設をブックマークしていない場合
                        bookmarkBtn_
                                .setImageResource(R.drawable.btn_bookmark_off);
                    }
                    break;
                }
                db.close();
                return false;
            }
        });

        // ブックマーククリックイベント（ブックマーク処理）
        bookmarkBtn_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MySQLiteOpenHelper helper = new MySQLiteOpenHelper(
                        getApplicationContext());
                SQLiteDatabase db = helper.getReadableDatabase();
                // The icon is chosen from the state read before updateBookmark runs, and shows the
                // opposite of that state.
                if (BookmarkOther.isBookmarked(2, id_, db)) {
                    // 既にブックマークしている場合
                    bookmarkBtn_.setImageResource(R.drawable.btn_bookmark_off);
                } else {
                    // 未ブックマークの場合
                    bookmarkBtn_.setImageResource(R.drawable.btn_bookmark_on);
                }
                // After the update, Common.setRefreshForBookmark is passed this activity, using
                // the same handle that is closed right after.
                BookmarkOther.updateBookmark(2, id_, db);
                // ブックマーク追加/削除後リロード
                Common.setRefreshForBookmark(ShisetuBookmarkActivity.this);
                db.close();
            }
        });

        // 詳細ボタン
        detailBtn_ = (ImageView) findViewById(R.id.detail);
        // 詳細のURL
        if ((url != null) && !"".equals(url)) {
            // The URL is kept in the view's tag, and the click handler reads it back from
            // v.getTag().
            detailBtn_.setTag(url);
            detailBtn_.setClickable(true);
            detailBtn_.setEnabled(true);
            detailBtn_.setImageResource(R.drawable.bm_wn_info);

            // 詳細ボタン：タッチイベント
            detailBtn_.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent motionevent) {
                    switch (motionevent.getAction()) {
                    // タッチ開始時、タッチ中の画像に変える
                    case MotionEvent.ACTION_DOWN:
                        detailBtn_.setImageResource(R.drawable.bm_wn_info_tap);
                        break;
                    default:
                        detailBtn_.setImageResource(R.drawable.bm_wn_info);
                        break;
                    }
                    return false;
                }
            });
            // 詳細ボタン：クリックイベント
            detailBtn_.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 詳細URLを開く
                    startMyActivity((String) v.getTag());
                }

            });
        } else {
            // With no URL, the button is gray and disabled and gets no listeners.
            detailBtn_.setClickable(false);
            detailBtn_.setEnabled(false);
            detailBtn_.setImageResource(R.drawable.bm_wn_info_gray);
        }

        // 地図ボタン
        mapBtn_ = (ImageView) findViewById(R.id.map);
        mapBtn_.setClickable(true);
        // 地図ボタン：タッチイベント
        mapBtn_.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps to the pressed icon on ACTION_DOWN and restores it on other actions.
                // Returning false keeps the click listener working.
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: // タッチ開始
                    mapBtn_.setImageResource(R.drawable.wn_navi_tap);
                    break;
                default:
                    mapBtn_.setImageResource(R.drawable.wn_navi);
                    break;
                }
                return false;
            }
        });
        // 地図ボタン：クリックイベント
        mapBtn_.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the route only when Common.isAllowedGPS is true and there is a location
                // fix. Otherwise a dialog asks the user to turn on positioning.
                if (Common.isAllowedGPS(getApplicationContext()) && mapView_.getMyLocation() != null) {
                    // Google Mapsで経路を表示
                    startMaps(bean_);
                } else {
                    Common.showDialog(ShisetuBookmarkActivity.this,
                            getString(R.string.confirmSettingPositionTitle),
                            getString(R.string.confirmSettingPositionDetail));
                }
            }
        });
    }

    /**
     * 指定したURLを開くActivityを起動
     * 
     * @param url
     *            詳細のURL
     */
    private void startMyActivity(String url) {

        // An ACTION_VIEW Intent with the parsed URI lets the system choose the app. startActivity
        // throws ActivityNotFoundException if no app can handle it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Google Mapsで現在地から施設までの経路を表示
     * 
     * @param bean
     *            施設情報
     */
    private void startMaps(ShisetuInfoBean bean) {
        // Example: a fix at 35.1,139.2 and bean coordinates "35.5","139.7" give
        // "...saddr=35.1,139.2&daddr=35.5,139.7". The caller checks first that getMyLocation is
        // non-null.
        String geoStr = String.format(
                "https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", //
                Double.toString(mapView_.getMyLocation().getLatitude()), //
                Double.toString(mapView_.getMyLocation().getLongitude()), //
                bean.getLatitude(), //
                bean.getLongitude());
        startMyActivity(geoStr);
    }

    /**
     * 初期処理
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only the layout and imageLoader_ are set up here. All data loading waits for onResume,
        // so imageLoader_ exists before setOverlays uses it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shisetu_bookmark_view);

        // 画像読み込みクラス生成
        imageLoader_ = new ImageLoader(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets the same map warning. The OK handler is empty, so pressing it only
        // closes the dialog.
        super.onCreateDialog(id);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.canNotShowCorrectlyMapTitle));
        dialogBuilder
                .setMessage(getString(R.string.canNotShowCorrectlyMapDetail));
        dialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return dialogBuilder.create();
    }

    @Override
    public void onResume() {
        // initActivity runs on every resume. It reads the database again, sets the map again and
        // registers each listener again.
        super.onResume();

        // Google Play Services 利用可否チェック
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            // 利用不可の場合は、ボタンを無効に

            // 施設詳細領域
            findViewById(R.id.shisetuDetail).setVisibility(View.GONE);

            // ブックマークボタン
            ImageView bookmarkBtn = (ImageView) findViewById(R.id.bookmark);
            // In this branch initActivity is skipped, so mapView_, bean_ and the button listeners
            // are not set up by this resume.
            bookmarkBtn.setEnabled(false);
            bookmarkBtn.setClickable(false);
            bookmarkBtn.setImageResource(R.drawable.btn_bookmark_off_gray);

            // 詳細ボタン
            ImageView detailBtn = (ImageView) findViewById(R.id.detail);
            detailBtn.setEnabled(false);
            detailBtn.setClickable(false);
            detailBtn.setImageResource(R.drawable.bm_wn_info_gray);

            // 地図ボタン
            ImageView mapBtn = (ImageView) findViewById(R.id.map);
            mapBtn.setEnabled(false);
            mapBtn.setClickable(false);
            mapBtn.setImageResource(R.drawable.wn_navi_gray);
        } else {
            // 施設詳細領域
            findViewById(R.id.shisetuDetail).setVisibility(View.VISIBLE);
            // 初期化
            initActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The null check guards against pause before onCreate finished. Clearing here means
        // setOverlays must fetch the image again on the next resume.
        if (imageLoader_ != null) {
            imageLoader_.clearCache();
        }
    }

    /**
     * 現在ルートを表示しているかどうかを返す
     * 
     * @return 常にfalse
     */
    protected boolean isRouteDisplayed() {
        // Always returns false, as its comment says.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        // Only Back acts, by closing the screen; other keys (volume, menu) go to the default
        // handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * 施設情報クラス.
     */
    private class ShisetuInfoBean {

        /** 施設名 */
        private String sisetuName = "";
        /** 緯度 */
        private String latitude = "";
        /** 経度 */
        private String longitude = "";

        /**
         * @param sisetuName
         *            施設名
         * @param latitude
         *            緯度
         * @param longitude
         *            経度
         */
        public ShisetuInfoBean(String sisetuName, String latitude,
                String longitude) {
            // Holds the name and the coordinate text built in setOverlays. startMaps reads only
            // the latitude and longitude.
            this.sisetuName = sisetuName;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * @return sisetuName
         */
        public String getSisetuName() {
            return sisetuName;
        }

        /**
         * @return latitude
         */
        public String getLatitude() {
            return latitude;
        }

        /**
         * @return longitude
         */
        public String getLongitude() {
            return longitude;
        }

    }
}
