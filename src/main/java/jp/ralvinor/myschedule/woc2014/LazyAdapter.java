/*
 * Builds each row of a facility list: for the entry at a position it looks up the facility record
 * in SQLite by id, then fills in the name, category, address, phone, distance and image. It also
 * wires up the bookmark, web-info and map buttons. The SortData entries supply only the id and the
 * precomputed distance; every other field is re-read from the database on each getView call. A
 * phone-link click sets a flag that callers read through isTel and reset through setIsTel.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.fedorvlasov.lazylist.ImageLoader;

import java.io.File;
import java.util.ArrayList;

public class LazyAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Value of the category_l column for which restaurant sub-category names are queried, the
     * category line is shown and the row is made taller.
     */
    private static final int RESTAURANT = 4;
    private ArrayList<SortData> data;
    /**
     * Static, so it is shared by all instances; each constructor call replaces it with an inflater
     * from its own activity.
     */
    private static LayoutInflater inflater = null;
    /**
     * Built from the application context; getView uses it only when a facility has an image URL
     * and Common.isConnected reports a connection.
     */
    public ImageLoader imageLoader;

    private boolean locationFunction = false;
    /**
     * May be null, meaning the current location is unknown: rows then show the "unknown" distance
     * text and the map link carries only the destination.
     */
    private Location myPoint_;
    
    
    // 電話リンクがタップされたことを示す
    private boolean isTel_ = false;
    
    
    /**
     * The list reference is stored as given, not copied, so getCount and getView see any later
     * changes to it.
     */
    public LazyAdapter(Activity activity, ArrayList<SortData> data, boolean locationFunc, Location myPoint) {
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        locationFunction = locationFunc;
        myPoint_ = myPoint;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed position itself, not the SortData entry, so callers get an Integer equal
     * to the position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    
    /**
     * Only the phone click listener in getView sets this to true; nothing in this class resets it,
     * so the caller must clear it with setIsTel(false).
     */
    public boolean isTel() {
		return isTel_;
	}
    
    public void setIsTel(boolean isTel) {
    	isTel_ = isTel;
    }
    
    
    /**
     * Rows are recycled through convertView, so each branch below must set or clear every view
     * property and listener it touches, or a row keeps state from the facility it last showed.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.shisetu_list_row, null);
        }

        ImageView image = (ImageView) vi.findViewById(R.id.image);
        TextView textShisetu = (TextView) vi.findViewById(R.id.textShisetu);
        TextView textCategory = (TextView) vi.findViewById(R.id.textCategory);
        TextView textAddress = (TextView) vi.findViewById(R.id.textAddress);
        TextView textTel = (TextView) vi.findViewById(R.id.textTel);
        TextView textDistance = (TextView) vi.findViewById(R.id.textDistance);
        ImageView bookmark = (ImageView) vi.findViewById(R.id.bookmark);
        ImageView showWebBtn = (ImageView) vi.findViewById(R.id.showWeb);
        ImageView showMapBtn = (ImageView) vi.findViewById(R.id.showMap);
        
        // SELECT対象とするSQLiteのインスタンスを取得 
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        // A new helper and readable database are opened for every row; the connection is closed
        // right after the bookmark lookup, before any view is filled.
        SQLiteDatabase db = helper.getReadableDatabase();
        
        String sisetuId = Integer.toString(data.get(position).sisetuId_);
        
		Cursor cur = db.rawQuery("SELECT sisetu_name, image_url, address, tel, category_l, url, latitude, longitude" +
				" FROM trn_sisetu WHERE pk_trn_sisetu=?", 
				new String [] {sisetuId});
		
		// The return value is ignored; the column reads below assume the query matched a row and
		// the cursor now sits on it.
		cur.moveToNext();
		
	    String sisetuName = Common.toPlainText(cur.getString(0));
		String imageUrl = "";
		// A null or empty image column leaves imageUrl empty, which later selects the bundled
		// no-image file; otherwise the file name is appended to the base URL string resource.
		if (!(cur.getString(1) == null || "".equals(cur.getString(1)))) {
			// 施設画像があれば使用する
			imageUrl = activity.getString(R.string.sisetuImageUrl) + cur.getString(1);
		}
		String address = cur.getString(2);	    
		String tel = cur.getString(3);
		String url = cur.getString(5);
        String latitude = cur.getString(6);
        String longitude = cur.getString(7);
        String distance = "";
        String sDistance = "";
        if (myPoint_ != null) {
        	// 現在地の取得に成功してれば現在地からの距離を表示
        	sDistance = String.format("%dm", data.get(position).distance_);
        }
        else {
        	// 現在地の取得に失敗してれば距離が不明
        	sDistance = activity.getString(R.string.unknown);
        }
       	distance = (activity.getString(R.string.distanceFromCurrentLocation) + sDistance);

	    // Read before close so the cursor variable can be reused for the category query.
	    int category_l = cur.getInt(4);
		cur.close();
	    String category = "";
	    if (category_l == RESTAURANT) {
	    	// 飲食店はカテゴリー名を表示
      		cur = db.rawQuery("SELECT category_name FROM trn_rest_category" +
      				" INNER JOIN mst_rest_category_name ON fk_mst_rest_category_name=pk_mst_rest_category_name" +
      				" WHERE fk_trn_sisetu=? ORDER BY display_order", new String [] {sisetuId});
      		// Names are joined in display_order, each followed by a space, so "A" and "B" give "A
      		// B "; with no rows the text stays empty but the view is still shown.
      		while (cur.moveToNext()) {
      			category = category + cur.getString(0) + " ";
      		}
      		cur.close();
      		
      		textCategory.setVisibility(View.VISIBLE);
	    }
	    else {
	    	// 飲食店以外はカテゴリー名を非表示に
	    	textCategory.setVisibility(View.GONE);
	    }
	    
	    
	    //ブックマーク情報
	    boolean isBookmark = BookmarkOther.isBookmarked(
	    		2, Integer.parseInt(sisetuId), db);
	    
	    // SQLiteを閉じる 
        db.close();

	    //画像を表示
	    if ( (imageUrl == null || "".equals(imageUrl)) || !Common.isConnected(activity)) {
	        // 施設画像がないか未接続ならデフォルトの画像を表示
	        String noImageFilePath = new File(MyResources.getImgPath(), "noimage_facilities_nearby.png").getPath();
		    // decodeFile returns null if the file is missing or cannot be decoded, and
		    // setImageBitmap(null) then leaves the image empty.
		    Bitmap noImageBitmap = BitmapFactory.decodeFile(noImageFilePath);
		    image.setImageBitmap(noImageBitmap);
	    }
	    else {
	    	imageLoader.DisplayImage(imageUrl, image);
	    }
        //施設名
        textShisetu.setText(sisetuName);
        //カテゴリー
        textCategory.setText(category);
        //住所
        textAddress.setText(address);
        //距離
        textDistance.setText(distance);
        //TEL
        if (!(tel == null || "".equals(tel))) {
          	  // Tablets get plain black text with no touch or click listeners; phones get a blue
          	  // underlined link that dials.
          	  if (Common.isTablet(activity)) {
          		  textTel.setTextColor(Color.BLACK);
          		  textTel.setText(tel);
          	  }
          	  else {
		          	  textTel.setTextColor(Color.BLUE);
		          	  textTel.setText(Common.getTelWithUnderLine(Common.getTelNo(tel)), BufferType.SPANNABLE);
		      		  
		          	  // Orange on ACTION_DOWN, white on every other action, move included;
		          	  // returning false lets the click listener still fire.
		          	  textTel.setOnTouchListener(new OnTouchListener() {
		                  @Override
		                  public boolean onTouch( View v, MotionEvent event ) {
		                      switch ( event.getAction() ) {
		                      case MotionEvent.ACTION_DOWN:
		                    	  
		                        v.setBackgroundColor(activity.getResources().getColor(R.color.orange));	
		                        
		                    	  break;
		                      default:
		                	    
		                        v.setBackgroundColor(activity.getResources().getColor(R.color.white));
		                    	  
		                          break;
		                      }
		                      return false;
		                  }
		              });
		          	  
		          	  textTel.setOnClickListener(new OnClickListener(){
		          		
		          		  @Override
		          		  public void onClick(View v) {
		          			  
		          			// 電話リンクへのアクセスの準備の為にisTel=trueを設定
		          			setIsTel(true);
				          	  
				          	  // Dials the text actually displayed, which comes from
				          	  // Common.getTelNo and the underline span rather than the raw tel
				          	  // column.
				          	  Common.doTel(activity, ((TextView)v).getText().toString());			  
		          		  }
		          	  });
		          	  
			          ((TextView)vi.findViewById(R.id.textTelInfo)).setText(Common.getTelInfo(tel));
          	  }
        }
        else {
        	// Clears the text and both listeners so a recycled row that had a phone link stops
        	// dialing.
        	textTel.setText("");
        	((TextView)vi.findViewById(R.id.textTelInfo)).setText("");
        	textTel.setOnClickListener(null);
        	textTel.setOnTouchListener(null);
        }
        
        if (isBookmark) {
        	bookmark.setImageResource(R.drawable.wn_list_bookmark_on);
        }
        else {
        	bookmark.setImageResource(R.drawable.wn_list_bookmark_off);
        }
        
        final int id = Integer.parseInt(sisetuId);
        
        // Each touch event opens and closes its own connection and re-reads the bookmark state, so
        // the pressed icon matches the current state rather than the one at bind time.
        bookmark.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch( View v, MotionEvent event ) {
        		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        		SQLiteDatabase db = helper.getReadableDatabase();
            	
                switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                	if (BookmarkOther.isBookmarked(2, id, db)) {
                		((ImageView)v).setImageResource(R.drawable.wn_list_bookmark_on_tap);
                	}
                	else {
                		((ImageView)v).setImageResource(R.drawable.wn_list_bookmark_off_tap);
                	}
                    break;
                default:
                	if (BookmarkOther.isBookmarked(2, id, db) ) {
                		((ImageView)v).setImageResource(R.drawable.wn_list_bookmark_on);
                	}
                	else {
                		((ImageView)v).setImageResource(R.drawable.wn_list_bookmark_off);
                	}
                    break;
                }

                db.close();
                return false;
            }
        });
        
        // The state is read first and the icon set to its opposite, then updateBookmark toggles
        // the stored state using the same type code 2 as every other call.
        bookmark.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
        		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        		SQLiteDatabase db = helper.getReadableDatabase();
				// ブックマーク状態を取得
        		if (BookmarkOther.isBookmarked(2, id, db)) {
          		  	((ImageView)v).setImageResource(R.drawable.wn_list_bookmark_off);
				}
          		else {
          		  	((ImageView)v).setImageResource(R.drawable.wn_list_bookmark_on);
          		}

        		// ブックマークを追加or削除
        		BookmarkOther.updateBookmark(2, id, db);
        		
        		// 情報更新のための設定
        		Common.setRefreshForBookmark(activity);
        		
        		// SQLiteを閉じる 
	            db.close();
			}
        });
        
        // 詳細情報ボタン
        if (!(url == null || "".equals(url))) {
            showWebBtn.setEnabled(true);
            showWebBtn.setClickable(true);
            showWebBtn.setImageResource(R.drawable.wn_list_info);
            // The URL goes in the tag so the click listener reads it when clicked instead of
            // capturing a local variable.
            showWebBtn.setTag(url);
	        showWebBtn.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {                    
	                switch ( event.getAction() ) {
	                case MotionEvent.ACTION_DOWN:
	                    ( (ImageView)v ).setImageResource(R.drawable.wn_list_info_tap );
	                    break;
	                default:
	                    ( (ImageView)v ).setImageResource(R.drawable.wn_list_info );
	                    break;
	                }
					return false;
				}
	        });
	          
	        showWebBtn.setOnClickListener(new OnClickListener(){
	        	@Override
	            public void onClick( View v ) {
	        		Uri uri = Uri.parse(v.getTag().toString());
	        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        		activity.startActivity(intent);
	        	}
	        });
        }
        else {
        	// Webのリンクがないためリンクボタンを使用できなくする
        	showWebBtn.setEnabled(false);
        	showWebBtn.setClickable(false);
            showWebBtn.setImageResource(R.drawable.bm_wn_info_gray_list);
        }
        
        
        // 地図ボタン（Google Mapを起動）
        showMapBtn.setEnabled(true);
        // Re-enabled first for recycled rows; it is disabled only when both latitude and longitude
        // are null or empty, so a row missing just one stays enabled.
        if ((latitude == null || latitude.equals("")) && 
        		(longitude == null || longitude.equals(""))) {
        	// 緯度経度がともにセットされていなければGoogle Mapを使用できないようにする
        	showMapBtn.setEnabled(false);
        }
        
        // Google Map用のgeoデータ
        String geoStr;
        // With no current location only daddr is set; otherwise saddr comes from Double.toString
        // of the location, e.g. 35.5 and 139.25 give "35.5,139.25".
        if (myPoint_ == null) {
            // 目的地のみをセット
            geoStr = String.format("https://maps.google.com/maps?daddr=%s,%s", latitude, longitude);
        }
        else {
            // 現在地の取得に成功していれば現在地から目的地へのルートをセット
            geoStr = String.format("https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s", Double.toString(myPoint_.getLatitude()), Double.toString(myPoint_.getLongitude()), latitude, longitude);     	
        }
        
        showMapBtn.setTag(geoStr);
        
        showMapBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    ( (ImageView)v ).setImageResource(R.drawable.wn_list_navi_tap);
                    break;
                default:
                    ( (ImageView)v ).setImageResource(R.drawable.wn_list_navi );
                    break;
                }
                
				return false;
			}
        });
        
        showMapBtn.setOnClickListener(new OnClickListener(){
        	@Override
            public void onClick( View v ) {
				// Maps are opened only when Common.isAllowedGPS agrees; otherwise a dialog asks
				// the user to enable location.
				if (Common.isAllowedGPS(activity)) {
					// 位置情報を使用していれば地図を表示
					Intent intent = new Intent();			
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(v.getTag().toString()));
					activity.startActivity(intent);   
				}
				else {
					// 位置情報を使用していなければ位置情報の使用を促すダイアログを表示
					Common.showDialog(activity, 
							activity.getString(R.string.confirmSettingPositionTitle),
							activity.getString(R.string.confirmSettingPositionDetail));			
				}
        	}
        });
        
        // 施設リスト行
        LinearLayout ll = (LinearLayout)vi.findViewById(R.id.shisetuListRow);
        // Minimum heights before scaling: 180 for restaurants, 145 for categories 2 and 3, and 160
        // for all others; Common.scale converts them for the activity.
        if (category_l == RESTAURANT) {
        	// 飲食店はカテゴリー名が１行増える分行の高さを増やす
        	ll.setMinimumHeight(Common.scale(activity, 180));
        }
        else if (category_l == 2 || category_l == 3) {
        	ll.setMinimumHeight(Common.scale(activity, 145));
        }
        else {
        	ll.setMinimumHeight(Common.scale(activity, 160));
        }
        
        return vi;
    }
}
