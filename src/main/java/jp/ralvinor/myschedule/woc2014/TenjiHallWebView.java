/*
 * Draws an exhibition hall map in a WebView, drops a pin on a booth and shows a popup card for
 * that booth's exhibitor. A touch goes through touchedAction, which finds the booth rectangle
 * under the point and passes the booth number and point to executePin. executePin can also be
 * called with only a booth number and zero coordinates, and then reads the stored pin position. It
 * reads exhibitor details and bookmark state, scrolls if the pin would be off screen, runs the
 * page's writePin and dropPin scripts, and posts the popup. popupWindow_ is replaced on each pin
 * and dismissed on the next touch.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

import java.io.File;

public class TenjiHallWebView extends TouchableWebView{

    private Activity activity_;
    private PopupWindow popupWindow_;
    private int initialScale_;
    private LayoutInflater layoutInflater_;
    private Display disp_;
    private int imageWidth_;
    private int imageHeight_;
    private ScaleGestureDetector.SimpleOnScaleGestureListener simpleListener_;
    private boolean scrolled_ = false;

    private ImageLoader imageLoader_;

    public TenjiHallWebView(Context context, int initialScale, LayoutInflater layoutInflater, Display disp, int imageWidth, int imageHeight) {
        super(context, 100, false);

        // The cast needs the context to be an Activity; it is used later for view lookups, the
        // database helper and starting TenjiActivity.
        activity_ = (Activity)context;
        initialScale_ = initialScale;
        layoutInflater_ = layoutInflater;
        disp_ = disp;
        imageWidth_ = imageWidth;
        imageHeight_ = imageHeight;

        imageLoader_ = new ImageLoader(context);
    }

    public void executePin(int kaijoNo, int x, int y) {
        Integer pinType = null;
        Integer company_no = null;
        Integer position_x = null;
        Integer position_y = null;
        String company_name = null;
        String booth_no = null;
        String logo_url = null;

        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity_);
        SQLiteDatabase mDB = helper.getReadableDatabase();

        // All three zero means there is no booth and no point, so only the database is opened and
        // closed.
        if(kaijoNo != 0 || x != 0 || y != 0) {
            Cursor cursor;
            // With no coordinates, the pin position comes from the type 2 row in mst_pin_zahyo,
            // and the exhibitor key is that row's fk_mst_kaijo, which equals kaijoNo.
            if(x == 0 && y == 0) {
                // 区画IDあり、座標指定なし（区画IDから座標を抜く）
                cursor = mDB.query(
                         "mst_pin_zahyo",
                         new String [] {"fk_mst_kaijo","x","y"},
                         "fk_mst_kaijo=? AND type=2",
                         new String [] {Integer.toString(kaijoNo)},
                         null,
                         null,
                         null
                );
                cursor.moveToFirst();
                company_no = cursor.getInt(0);
                position_x = cursor.getInt(1);
                position_y = cursor.getInt(2);
                cursor.close();
            } else {
                // 区画IDあり、座標指定あり（座標指定を優先）
                company_no = kaijoNo;
                position_x = x;
                position_y = y;
            }
            if(company_no != null  && position_x != null && position_y != null) {
                // 企業IDから企業情報抜く
                cursor = mDB.query(
                         "trn_exhibitor",
                         new String [] {"company","area","logo_url"},
                         "pk_trn_exhibitor=?",
                         new String [] {String.valueOf(company_no)},
                         null,
                         null,
                         null
                );
                cursor.moveToFirst();
                company_name = cursor.getString(0);
                booth_no = cursor.getString(1);
                logo_url = cursor.getString(2);
                // Computed while the database is still open, then passed as 1 or 0 to
                // createPopupWindow.
                Integer bookmarked = (BookmarkOther.isBookmarked(1, company_no, mDB)) ? 1 : 0;
                cursor.close();

                // The visible height divided by the rate gives the visible height in image units.
                // For example, a rate of 0.5 and 1000 px give 2000, so a pin at y 2500 is below
                // the view and is centred; a pin at 1950 is within 100 of the edge and scrolls to
                // half its y.
                if(getWebViewHeight()/getRate() < position_y) {
                    // WebViewでビューできる最下部 < ピン座標
                    scrollToArea(position_x, position_y);
                } else if(Math.abs(getWebViewHeight()/getRate() - position_y) < 100) {
                    // 見切れる部分があるとき
                    scrollToArea(position_x, position_y / 2);
                }
                // writePin places the pin at the given point and scale before dropPin animates it,
                // so the order of these two calls matters.
                loadUrl(String.format("javascript:writePin(%d, %d, %d)",position_x, position_y, initialScale_));
                loadUrl("javascript:dropPin();");

                popupWindow_ = createPopupWindow(company_no, company_name, booth_no, logo_url, bookmarked);

                float rate;
                boolean isBottom = false;
                // Chooses whether the popup goes at the bottom or the top, putting it in the half
                // of the screen away from the pin.
                if(x == 0 && y == 0) {
                    rate = getRate();
                    // The modulo gives the pin's offset within its screenful of the map, assuming
                    // a scroll by whole screens.
                    float yReal = position_y % (getWebViewHeight() / rate);
                    // If less than half a screen of map is left below the pin, isBottom stays
                    // false and the popup goes at the top.
                    if(((float)imageHeight_ - position_y) / rate < (getWebViewHeight() / rate) / 2) {
                        isBottom = false;
                    } else if(yReal < (getWebViewHeight() / rate) / 2) {
                        isBottom = true;
                    }
                } else {
                    // After a touch, the current WebView zoom and scrollY give the pin's real
                    // offset from the top of the viewport. For example, a scale of 2, scrollY 400
                    // and y 300 give 100, which is in the upper half, so the popup goes at the
                    // bottom.
                    rate = getScale();
                    float yReal = position_y - getScrollY()/rate;
                    if(yReal < (getWebViewHeight() / rate) / 2) {
                        isBottom = true;
                    }
                }
                final boolean isBottomPopup = isBottom;
                // Posting to LinearLayout02 defers showAtLocation until that view can host a
                // window and moveButtons has a measured height.
                activity_.findViewById(R.id.LinearLayout02).post(new Runnable() {
                    public void run() {
                        if(isBottomPopup) {
                            // The bottom offset of moveButtons' height keeps the popup above those
                            // buttons.
                            popupWindow_.showAtLocation((View) activity_.findViewById(R.id.LinearLayout02), Gravity.BOTTOM, 0, activity_.findViewById(R.id.moveButtons).getHeight());
                        } else {
                            float scale =getResources().getDisplayMetrics().density;
                            // Converts 68 dp to pixels, rounded to the nearest pixel; a density of
                            // 2 gives 136.
                            int topOffset = (int) (68 * scale + 0.5f);          
                            popupWindow_.showAtLocation((View) activity_.findViewById(R.id.LinearLayout02), Gravity.TOP, 0, topOffset);
                        }
                    }
                });
            }
        }
        mDB.close();
    }

    @Override
    protected void touchedAction(int x, int y) {
        String sx = Integer.toString(x);
        String sy = Integer.toString(y);

        // Any previous pin and popup are cleared before the new hit test, so a touch outside every
        // booth leaves the map bare.
        loadUrl("javascript:hidePin();");

        if(popupWindow_ != null && popupWindow_.isShowing())
            popupWindow_.dismiss();

        Cursor cursor;
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity_);
        SQLiteDatabase mDB = helper.getReadableDatabase();

        // Bounds are inclusive, so a point on a shared edge matches several rows, and only the
        // first returned row is used. The search covers only map number 100.
        cursor = mDB.query(
                 "mst_kaijo_zahyo",
                 new String [] {"fk_mst_kaijo"},
                 "zumen_no=100 AND x1<=? AND ?<=x2 AND y1<=? AND ?<=y2",
                 new String [] {sx, sx, sy, sy},
                 null,
                 null,
                 null
        );
        // A value of 0 means no booth was hit, and executePin is skipped.
        int kaijoNo = 0;
        if (cursor.moveToNext()) {
            kaijoNo = cursor.getInt(0);
        }
        cursor.close();
        mDB.close();

        if(kaijoNo != 0) {
            // Passing the touch point means the pin is drawn where the user tapped, not at the
            // booth's stored pin position.
            executePin(kaijoNo, x, y);
        }
    }

    /**
     * Display height minus a 44 sp action bar, and minus a further 48 sp when moveButtons is
     * visible.
     */
    private float getWebViewHeight() {
        float viewHeight = 0;
        if(activity_.findViewById(R.id.moveButtons).getVisibility() == View.VISIBLE) {
            viewHeight = Common.getDisplayHeight(activity_)- Common.spToPixel(44, activity_) // actionbar
                                                    - Common.spToPixel(48, activity_); // moveButtons 
        } else {
            viewHeight = Common.getDisplayHeight(activity_)- Common.spToPixel(44, activity_); // actionbar
        }

        return viewHeight;
    }

    /**
     * Screen pixels per map image pixel; a display 720 wide and an image 1440 wide give 0.5.
     */
    private float getRate() {
        int dispWidth = Common.getDisplayWidth(activity_);
        return (float)dispWidth / imageWidth_;
    }

    private PopupWindow createPopupWindow(int company_no, String company_name, String booth_no, String logo_url, Integer bookmarked) {
        /*　ポップアップウィンドウの設定　*/
        LinearLayout pv = (LinearLayout)layoutInflater_.inflate(R.layout.tenji_popup, null);

        TextView popupName = (TextView)pv.findViewById(R.id.name);
        TextView popupArea = (TextView)pv.findViewById(R.id.booth);
        ImageView popupLogo = (ImageView)pv.findViewById(R.id.logo);
        ImageView popupArrow = (ImageView)pv.findViewById(R.id.arrow);
        ImageView bookmarkIcon = (ImageView)pv.findViewById(R.id.bookmark);

        popupName.setText(getCutName(company_name));
        popupArea.setText(booth_no);

        // ロゴ設定
        if(Common.isConnected(activity_) && logo_url != null && !"".equals(logo_url)) {
            imageLoader_.DisplayImage(activity_.getString(R.string.tenjiLogoUrl) + logo_url, popupLogo);
        } else {
            popupLogo.setVisibility(View.GONE);
        }

        // 矢印画像設定
        String arrowFilePath = new File(MyResources.getImgPath(), "arrow03.png").getPath();
        Bitmap arrowBitmap = BitmapFactory.decodeFile(arrowFilePath);
        popupArrow.setImageBitmap(arrowBitmap);

        // ブックマーク
        if(bookmarked == 1) {
            bookmarkIcon.setVisibility(View.VISIBLE);
        } else {
            bookmarkIcon.setVisibility(View.INVISIBLE);
        }

        // The exhibitor key is kept on the view's tag so the click handler can read it back as the
        // "id" extra.
        pv.setTag(new Integer(company_no));
        pv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer id = (Integer)v.getTag();

                Intent intent = new Intent(activity_, TenjiActivity.class);
                intent.putExtra("id", id);
                // TenjiActivity is opened with showLink set to 0.
                intent.putExtra("showLink", 0);

                activity_.startActivity(intent);
            }
        });

        PopupWindow popupWindow = new PopupWindow(activity_);
        // The popup spans the full screen width and is only as tall as its content.
        popupWindow.setWindowLayoutMode(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup));
        popupWindow.setContentView(pv);

        return popupWindow;
    }

    private String getCutName(String name) {
        // 100文字を超える場合は99文字に切って省略記号を付ける
        float maxTextNum = 100.0F;
        // A 150-character name becomes 99 characters plus an ellipsis, 100 in total. A null name,
        // or one of 100 characters or fewer, is returned unchanged.
        if(name != null && name.length() > maxTextNum) {
            return name.substring(0, (int)maxTextNum - 1) + "\u2026";
        } else {
            return name;
        }
    }

    private void scrollToArea(final int x, final int y) {
        // The scroll runs on the next page redraw instead of at once, so it applies to the
        // rendered page.
        setPictureListener(new PictureListener() {
            @Override
            public void onNewPicture(WebView view, Picture picture) {
                // scrolled_ is set on the first redraw, so only that first redraw scrolls; later
                // calls install a listener that no longer scrolls.
                if(!scrolled_) {
                    StringBuffer strBfr = new StringBuffer();
                    strBfr.append("javascript:window.scroll(");
                    // Subtracting half the display width and half the visible height centres the
                    // point; x 1000 on a 720-wide display scrolls to 640.
                    strBfr.append(x - Common.getDisplayWidth(activity_) / 2);
                    strBfr.append(", ");
                    strBfr.append(y - getWebViewHeight() / 2.0F);
                    strBfr.append(");");
                    loadUrl(strBfr.toString());
                }
                scrolled_ = true;
            }
        });
    }
}
