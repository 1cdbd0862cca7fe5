/*
 * Shows the facilities of one category, read from the local SQLite database, as a list. The list
 * can be narrowed to bookmarked facilities and, for the restaurant category, to a detail category
 * picked in a dialog. setShisetuIds fills sortArray_ with facility ids and distances from the
 * position passed in the intent, and writeList wraps that same list in a new LazyAdapter and
 * restores the saved scroll row. onResume rebuilds both and onPause tears them down, except while
 * the adapter reports a phone call in progress. The header buttons return to the previous screen,
 * open the map screen, or toggle the bookmark filter.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 施設情報リスト
 * 
 */
public class ShisetuListActivity extends Activity implements
		LocationListener {
	/**
	 * Only this category_ value keeps the detail-category button and the footer visible; onCreate
	 * hides them for every other category.
	 */
	private static final int RESTAURANT = 4;
	private int category_;
	private String categoryName_;
	/**
	 * Detail category index; null or 0 means no detail filter, so setShisetuIds filters by
	 * category_ instead. It is also the checked row in the selection dialog, where row 0 is the
	 * "no selection" entry.
	 */
	private Integer categoryShosai_;
	/**
	 * This same list instance is handed to LazyAdapter, so clearing and refilling it and then
	 * calling notifyDataSetChanged updates the rows on screen.
	 */
	private ArrayList<SortData> sortArray_;
	/**
	 * Reference position taken from the intent; when it is null every distance stays 0 and the
	 * list is left unsorted.
	 */
	private Location myPoint_;

	private ProgressDialog progressDialog_;
	
	private LocationManager locationManager_;
	private LazyAdapter adapter_;
	private ImageView mapBtn_;
	private ImageView bookmarkBtn_;
	private ImageView topBtn_;

	private Location location_;
	private boolean gotLocation_ = false;
	private boolean bookmarkOnly_ = false;

	/**
	 * First visible row, saved in onPause and restored by writeList.
	 */
	private int position_ = 0;
	
	/**
	 * 指定されたカテゴリーの施設IDを抽出する
	 */
	private void setShisetuIds() {
		// Opens a new readable database on each call and closes it once the cursor has been read.
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		sortArray_.clear();
		Cursor cur = null;
		// リスト表示用・問い合わせSQL
        if (categoryShosai_ != null && categoryShosai_ != 0) {
			// Four queries are possible: a nonzero detail category filters through
			// trn_rest_category, otherwise category_l is used; bookmarkOnly_ adds an inner join
			// with trn_bookmark_other rows of type 2, so only bookmarked facilities remain. All
			// results are ordered by facility id.
			if (bookmarkOnly_) {
				// 選んだカテゴリーレストランブックマークあり				
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic FROM trn_sisetu INNER JOIN trn_rest_category ON pk_trn_sisetu=fk_trn_sisetu INNER JOIN trn_bookmark_other ON trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id AND trn_bookmark_other.type = 2 WHERE fk_mst_rest_category_name=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(categoryShosai_) } );
			} else {
				// 選んだカテゴリーレストランブックマークなし
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic FROM trn_sisetu INNER JOIN trn_rest_category ON pk_trn_sisetu=fk_trn_sisetu WHERE fk_mst_rest_category_name=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(categoryShosai_) } );
			}
		} else {
			if (bookmarkOnly_) {
				// 選んだカテゴリー全てレストラン以外ブックマークあり
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic FROM trn_sisetu INNER JOIN trn_bookmark_other ON trn_sisetu.pk_trn_sisetu = trn_bookmark_other.id AND trn_bookmark_other.type = 2 WHERE category_l=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(category_) } );
			} else {
				// 選んだカテゴリー全てレストラン以外ブックマークなし
				cur = db.rawQuery("SELECT pk_trn_sisetu,latitude,longitude,geodetic FROM trn_sisetu WHERE category_l=? ORDER BY pk_trn_sisetu", new String[] { Integer.toString(category_) } );
			}
		}
		while (cur.moveToNext()) {
			// Column 0 is the facility id, and columns 1 and 2 are latitude and longitude.
			LatLng point = new LatLng(cur.getDouble(1), cur.getDouble(2));
			int distance = 0;
			if (myPoint_ != null) {
			    // The distance from Common.getDistance is truncated to an int for sorting and
			    // display.
			    distance = (int)Common.getDistance(myPoint_.getLatitude(), myPoint_.getLongitude(), point.latitude, point.longitude);
			}
			sortArray_.add(new SortData(cur.getInt(0), distance));
		}
		cur.close();
		
		if (myPoint_ != null) {
			// Sorts by ascending distance; for example, facilities at 120 and 45 end up as 45 then
			// 120. Without a reference point all distances are 0, so the query's id order is kept.
			Collections.sort(sortArray_, new Comparator<SortData>(){
				@Override
				public int compare(SortData t1, SortData t2) {
					return t1.distance_ - t2.distance_;
				}
			});
		}
		db.close();
		
		TextView tv = (TextView)findViewById(R.id.noData);
		// An empty result hides the list and shows the no-data text; otherwise the reverse.
		if (sortArray_.size() == 0) {
			ListView lv = (ListView) findViewById(R.id.list);
			lv.setVisibility(View.GONE);

			tv.setVisibility(View.VISIBLE);
		} else {
			ListView lv = (ListView) findViewById(R.id.list);
			lv.setVisibility(View.VISIBLE);
			
			tv.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shisetu_list_view);

		// getInt returns 0 when "categoryShosai" is absent, which results in the unfiltered query.
		category_ = getIntent().getExtras().getInt("category");
		categoryName_ = getIntent().getExtras().getString("categoryName");
		categoryShosai_ = getIntent().getExtras().getInt("categoryShosai");
		myPoint_ = (Location)getIntent().getExtras().get("myPoint");
		sortArray_ = new ArrayList<SortData>();
		position_ = 0;
		
		topBtn_ = (ImageView) findViewById(R.id.goTop);
		topBtn_.setClickable(true);
		// Shows the pressed image on ACTION_DOWN and the normal image on any other action.
		// Returning false lets the click listener still fire.
		topBtn_.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// ボタンタップ
					topBtn_.setImageResource(R.drawable.wn_button_top_tap);
					break;
				default:
					// 指を離したとき
					topBtn_.setImageResource(R.drawable.wn_button_top);
					break;
				}
				return false;
			}
		});		
		topBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShisetuListActivity.this.finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(categoryName_);

		bookmarkBtn_ = (ImageView) findViewById(R.id.bookmarkBtn);
		bookmarkBtn_.setClickable(true);
		// Same pressed and normal swap, but the image pair depends on the current bookmarkOnly_
		// state.
		bookmarkBtn_.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (bookmarkOnly_) {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_on_tap);					
					} else {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_off_tap);
					}
		        	break;
				default:
					if (bookmarkOnly_) {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_on);					
					} else {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_off);
					}
					break;
				}
				return false;
			}
		});
		// Flips the filter and refills the shared list in place, notifying the adapter that
		// writeList created during onResume instead of building a new one.
		bookmarkBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bookmarkOnly_) {
					bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_off);
					bookmarkOnly_ = false;
				} else {
					bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_on);
					bookmarkOnly_ = true;
				}
				setShisetuIds();
				adapter_.notifyDataSetChanged();
			}
		});
		
		mapBtn_ = (ImageView)findViewById(R.id.goMap);
		mapBtn_.setClickable(true);
		mapBtn_.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// ボタンタップ
					mapBtn_.setImageResource(R.drawable.wn_button_map_tap);
					break;
				default:
					// 指を離したとき
					mapBtn_.setImageResource(R.drawable.wn_button_map);
					break;
				}
				return false;
			}
		});	
		mapBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner stays up while the map activity starts; onPause dismisses it.
				progressDialog_ = new ProgressDialog(ShisetuListActivity.this);
				progressDialog_.setMessage(getString(R.string.preparingMap));
				progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog_.show();
						
				// Passes the same category filters on to the map screen.
				Intent intent = new Intent(ShisetuListActivity.this, ShuhenMapActivity.class);
				intent.putExtra("category", category_);
				intent.putExtra("categoryName", categoryName_);
				intent.putExtra("categoryShosai", categoryShosai_);
				startActivity(intent);
				
				ShisetuListActivity.this.finish();
			}
		});
        // 施設詳細カテゴリー
		Button shosaiCategoryBtn = (Button)findViewById(R.id.shosaiCategory);
		LinearLayout footer = (LinearLayout)findViewById(R.id.footer);		
		// INVISIBLE keeps the button's space in the header, while the footer is removed from the
		// layout entirely.
		if (category_ != RESTAURANT) {
			shosaiCategoryBtn.setVisibility(View.INVISIBLE);
			footer.setVisibility(View.GONE);
		}
		shosaiCategoryBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectDetailCategory();
			}			
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onPause skips teardown while the adapter's phone-call flag is set, so here the flag is
		// only cleared and the existing list is kept. Otherwise the list is rebuilt and the button
		// images that onPause cleared are set again.
		if (adapter_ != null && adapter_.isTel()) {
		    adapter_.setIsTel(false);
		} else {
		    setShisetuIds();
		    writeList();
		    topBtn_.setImageResource(R.drawable.wn_button_top);
		    mapBtn_.setImageResource(R.drawable.wn_button_map);
		    bookmarkBtn_.setImageResource(bookmarkOnly_ ? R.drawable.bookmark_tenji_on : R.drawable.bookmark_tenji_off);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Same condition as onResume, so teardown and rebuild always happen as a pair.
		if (adapter_ == null || !adapter_.isTel()) {
		    if (locationManager_ != null) {
		        locationManager_.removeUpdates(this);
		    }
		    if (progressDialog_ != null) {
		        progressDialog_.dismiss();
		    }
		    
		    if (sortArray_ != null) {
		        sortArray_.clear();
		    }
		    
		    if (adapter_ != null) {
		    	adapter_.imageLoader.clearCache();
		    }
		    
		    // リストビューの一番上のポジションを取得
		    position_ = ((ListView)findViewById(R.id.list)).getFirstVisiblePosition();
		    ((ListView)findViewById(R.id.list)).setAdapter(null);
		    
		    // Drops the button bitmaps while the activity is paused; onResume restores them.
		    if (bookmarkBtn_ != null) {
		        bookmarkBtn_.setImageBitmap(null);
		    }
		    if (mapBtn_ != null) {
		        mapBtn_.setImageBitmap(null);
		    }
		    if (topBtn_ != null) {
		        topBtn_.setImageBitmap(null);
		    }		
		}
	}

	/*
	 * 現在地の位置の変化を通知する (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onLocationChanged(android.location.
	 * Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
		// 最初の通知のみ処理する
		if (!gotLocation_) {
			// The flag ensures that only the first location update rebuilds the list.
			gotLocation_ = true;
			sortArray_.clear();
			location_ = location;
			setShisetuIds();
			writeList();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	 /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Releases the adapter's image cache and detaches the list before the activity goes away.
        adapter_.imageLoader.clearCache();
        ((ListView)findViewById(R.id.list)).setAdapter(null);
    	super.onDestroy();
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onStatusChanged(java.lang.String,
	 * int, android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status changes are only logged; they do not affect the list.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			Log.v("Status", "OUT_OF_SERVICE");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			Log.v("Status", "TEMPORARILY_UNAVAILABLE");
			break;
		case LocationProvider.AVAILABLE:
			Log.v("Status", "AVAILABLE");
			break;
		}
	}

	/**
	 * 詳細カテゴリー選択
	 */
	private void selectDetailCategory() {
		ArrayList<String> cateArray = getCategoryDetails();
		ArrayAdapter<String> category = new ArrayAdapter<String>(ShisetuListActivity.this, android.R.layout.simple_spinner_dropdown_item, cateArray);
		// The dialog row index equals the detail category key, because getCategoryDetails inserts
		// each name at its key. Choosing row 0 ("no selection") sets categoryShosai_ to 0 and
		// restores the unfiltered query.
		new AlertDialog.Builder(ShisetuListActivity.this).setTitle(getString(R.string.shisetuSyosaiCategory)).setSingleChoiceItems(category, categoryShosai_, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				categoryShosai_ = which;
				setShisetuIds();
				writeList();
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * カテゴリー詳細抽出
	 * @return 	カテゴリー配列
	 */
	private ArrayList<String> getCategoryDetails() {
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT pk_mst_rest_category_name, category_name FROM mst_rest_category_name ORDER BY pk_mst_rest_category_name ASC", null);
		ArrayList<String> ret = new ArrayList<String>();
		// Index 0 is reserved for the "no selection" entry.
		ret.add(0, getString(R.string.noSelect));
		while (cursor.moveToNext()) {
			// Each name is inserted at the index equal to its key; for example, keys 1, 2 and 3
			// land at positions 1, 2 and 3. ArrayList.add(index, ...) needs an index no greater
			// than the current size, so the keys must run consecutively from 1.
			ret.add(cursor.getInt(0), cursor.getString(1));
		}
		cursor.close();
		db.close();
		return ret;
	}
	
	private void writeList() {
        // 設定でＧＰＳがオフになっていないかチェック
        boolean gpsFunction = true;
        // gpsFunction becomes false only when the allowed-providers string contains neither "gps"
        // nor "network"; "network" alone keeps it true.
        String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        if (locationProviders.indexOf("gps", 0) < 0 && locationProviders.indexOf("network", 0) < 0) gpsFunction = false;
        
		// A new adapter is built on each call, sharing sortArray_ and receiving the GPS flag and
		// the reference point.
		adapter_ = new LazyAdapter(this, sortArray_, gpsFunction, myPoint_);
		adapter_.notifyDataSetChanged();
		((ListView) findViewById(R.id.list)).setAdapter(adapter_);
		((ListView) findViewById(R.id.list)).setSelection(position_);
	}
}
