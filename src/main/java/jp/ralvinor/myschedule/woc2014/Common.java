/*
 * Static helpers shared by the app's screens. They show info dialogs, size icons and bitmaps from
 * the screen density and from MyFontSize.fontSize_, clean and group display text (HTML stripping,
 * kana row heads, phone-number splitting), escape SQL literals, and read rows from local SQLite
 * tables such as mst_nittei, trn_sikai, mst_kaijo, sys_settei and trn_endai. Most database helpers
 * take a database the caller has already opened and close only their own cursor.
 * getEndaiItemsOnBunya is the exception: it opens and closes its own database. The day-image maps
 * are built once in the static initializer and are read by getDayImageResource.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every shown member is static. Extending Activity lets the dialog helper use RESULT_OK without
 * qualification.
 */
public class Common extends Activity {

    private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";
 
    private static final Map<String, Integer> CONVERT_ON_DAY_MAP;
    private static final Map<String, Integer> CONVERT_DAY_MAP;

    
    static {
        // Keys are zero-padded two-character day strings "01" to "31". This matches the two
        // characters that getDayImageResource takes from the end of kaisaibi_sort, so "3" would
        // not be found but "03" would. The "on" and plain variants use identical key sets, and
        // both maps are wrapped unmodifiable so later code cannot change them.
        Map<String, Integer> aMap = new HashMap<String, Integer>();

        aMap.put("01", R.drawable.day_1_on);
        aMap.put("02", R.drawable.day_2_on);
        aMap.put("03", R.drawable.day_3_on);
        aMap.put("04", R.drawable.day_4_on);
        aMap.put("05", R.drawable.day_5_on);

        aMap.put("06", R.drawable.day_6_on);
        aMap.put("07", R.drawable.day_7_on);
        aMap.put("08", R.drawable.day_8_on);
        aMap.put("09", R.drawable.day_9_on);
        aMap.put("10", R.drawable.day_10_on);

        aMap.put("11", R.drawable.day_11_on);
        aMap.put("12", R.drawable.day_12_on);
        aMap.put("13", R.drawable.day_13_on);
        aMap.put("14", R.drawable.day_14_on);
        aMap.put("15", R.drawable.day_15_on);

        aMap.put("16", R.drawable.day_16_on);
        aMap.put("17", R.drawable.day_17_on);
        aMap.put("18", R.drawable.day_18_on);
        aMap.put("19", R.drawable.day_19_on);
        aMap.put("20", R.drawable.day_20_on);

        aMap.put("21", R.drawable.day_21_on);
        aMap.put("22", R.drawable.day_22_on);
        aMap.put("23", R.drawable.day_23_on);
        aMap.put("24", R.drawable.day_24_on);
        aMap.put("25", R.drawable.day_25_on);

        aMap.put("26", R.drawable.day_26_on);
        aMap.put("27", R.drawable.day_27_on);
        aMap.put("28", R.drawable.day_28_on);
        aMap.put("29", R.drawable.day_29_on);
        aMap.put("30", R.drawable.day_30_on);

        aMap.put("31", R.drawable.day_31_on);

        CONVERT_ON_DAY_MAP = Collections.unmodifiableMap(aMap);

        aMap = new HashMap<String, Integer>();

        aMap.put("01", R.drawable.day_1);
        aMap.put("02", R.drawable.day_2);
        aMap.put("03", R.drawable.day_3);
        aMap.put("04", R.drawable.day_4);
        aMap.put("05", R.drawable.day_5);

        aMap.put("06", R.drawable.day_6);
        aMap.put("07", R.drawable.day_7);
        aMap.put("08", R.drawable.day_8);
        aMap.put("09", R.drawable.day_9);
        aMap.put("10", R.drawable.day_10);

        aMap.put("11", R.drawable.day_11);
        aMap.put("12", R.drawable.day_12);
        aMap.put("13", R.drawable.day_13);
        aMap.put("14", R.drawable.day_14);
        aMap.put("15", R.drawable.day_15);

        aMap.put("16", R.drawable.day_16);
        aMap.put("17", R.drawable.day_17);
        aMap.put("18", R.drawable.day_18);
        aMap.put("19", R.drawable.day_19);
        aMap.put("20", R.drawable.day_20);

        aMap.put("21", R.drawable.day_21);
        aMap.put("22", R.drawable.day_22);
        aMap.put("23", R.drawable.day_23);
        aMap.put("24", R.drawable.day_24);
        aMap.put("25", R.drawable.day_25);

        aMap.put("26", R.drawable.day_26);
        aMap.put("27", R.drawable.day_27);
        aMap.put("28", R.drawable.day_28);
        aMap.put("29", R.drawable.day_29);
        aMap.put("30", R.drawable.day_30);

        aMap.put("31", R.drawable.day_31);

        CONVERT_DAY_MAP = Collections.unmodifiableMap(aMap);      
    }
    
    /**
     * The field is static, so one reference is shared by the whole process; it stays null until
     * some other code assigns it.
     */
    public static SearchActivity searchActivity_ = null;
    
    // セッションIDからURIを作成します。
    public static Uri makeUri(int sessionId) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("scheme://").append("hostname/").append(Integer.toString(sessionId));
        return Uri.parse(buffer.toString());
    }

    public static void showDialog(final Activity activity, String title, String text) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(title);
        ad.setMessage(text);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Pressing OK only records RESULT_OK on the activity. The dialog closes through
                // the builder's default button handling, and the activity itself stays open.
                activity.setResult(RESULT_OK);
            }
        });

        ad.create();
        ad.show();
    }

    public static void showDialogAndFinish(final Activity activity, String title, String text) {
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        ad.setTitle(title);
        ad.setMessage(text);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The activity finishes only through the OK button. Dismissing the dialog any
                // other way, such as with the back key while it is cancelable, leaves the activity
                // running.
                activity.finish();
            }
        });

        ad.create();
        ad.show();
    }

    
    /**
     * アイコン画像のサイズを調整する
     * @param context コンテキスト
     * @param imageView イメージビュー
     */
    public static void adjustIcon(Context context, ImageView imageView) {
        // Icon size tracks the current font size scaled by density. With fontSize_ 16 and density
        // 2.0, the width and height are (int)(32 + 0.5) = 32, the top margin is (int)(((16 - 12) /
        // 2 + 1) * 2 + 0.5) = 6, and the right margin is (int)((16 - 12 + 1) * 2 + 5) = 15.
        float dendity = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams((int) (MyFontSize.fontSize_ * dendity + 0.5f), (int) (MyFontSize.fontSize_ * dendity + 0.5f));
        iconLayoutParams.topMargin = (int) (((MyFontSize.fontSize_ - 12) / 2 + 1) * dendity + 0.5f);
        iconLayoutParams.rightMargin = (int) ((MyFontSize.fontSize_ - 12 + 1) * dendity + 5f);
        imageView.setLayoutParams(iconLayoutParams);    
    }

    /**
     * しおりアイコン画像のサイズを調整する
     * @param context コンテキスト
     * @param imageView イメージビュー
     */
    public static void adjustBookMarkIconForNitteiList(Context context, ImageView imageView) {
        float dendity = context.getResources().getDisplayMetrics().density;
        // The bookmark icon is larger than the plain icon by fixed pixel offsets that are not
        // scaled by density. With fontSize_ 16 and density 2.0, it is 57 wide and 52 high. The -9
        // top margin is also raw pixels, so it pulls the icon upward by the same amount on every
        // screen density.
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams((int) (MyFontSize.fontSize_ * dendity + 25.5f), (int) (MyFontSize.fontSize_ * dendity + 20.5f));
        iconLayoutParams.rightMargin = (int) ((MyFontSize.fontSize_ - 12 + 1) * dendity + 5f);
        iconLayoutParams.topMargin = -9;

        imageView.setLayoutParams(iconLayoutParams);    
    }

    /**
     * しおりアイコン画像のサイズを調整する
     * @param context コンテキスト
     * @param imageView イメージビュー
     */
    public static void adjustBookMarkIcon(Context context, ImageView imageView) {
        float dendity = context.getResources().getDisplayMetrics().density;
        // This is the same as the schedule-list variant but 5 pixels smaller on each side; with
        // fontSize_ 16 and density 2.0, it gives 52 by 47.
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams((int) (MyFontSize.fontSize_ * dendity + 20.5f), (int) (MyFontSize.fontSize_ * dendity + 15.5f));
        iconLayoutParams.rightMargin = (int) ((MyFontSize.fontSize_ - 12 + 1) * dendity + 5f);
        iconLayoutParams.topMargin = -9;

        imageView.setLayoutParams(iconLayoutParams);    
    }

    
    /**
     * HTMLタグとエスケープ文字を除去します。
     * @param htmlString タグ付き文字列
     * @return 平文
     */
    public static String toPlainText(String htmlString) {
        // The order matters. Entities become □ first, then an exact <br> in any letter case
        // becomes a newline, and only then are the remaining tags removed; if tags were stripped
        // first, the line breaks would be lost. For example, "A&amp;B<br>C<b>D</b>" becomes
        // "A□B\nCD". A self-closing <br/> is not turned into a newline and is removed like any
        // other tag.
        return htmlString.replaceAll("&.*?;", "□").replaceAll("<(b|B)(r|R)>", "\n").replaceAll("<[a-zA-Z/].*?>", "");
    }

    /**
     * 対象Stringから正規表現にマッチする最初の1つを返します.
     * 
     * @param regex 正規表現
     * @param target 対象String
     * @return マッチ後の文字列
     */
    public static String extractMatchString(String regex, String target) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(target);

        // Returns capturing group 1 of the first match, so the regex must contain at least one
        // group. Returns null when nothing matches.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * 日時文字列からCalendarを生成します。
     * @param string 日時文字列
     * @return 日時
     */
    public static Calendar stringToCalendar(String string) {
        Calendar calendar = Calendar.getInstance();
        // Single-letter fields accept one or two digits, so both "2014/8/3 9:05" and "2014/08/03
        // 09:05" parse, using the default time zone. If parsing fails, the stack trace is printed
        // and the calendar keeps the current time rather than signalling the error.
        DateFormat parser = new SimpleDateFormat("yyyy/M/d H:mm");
        try {
            calendar.setTime(parser.parse(string));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return calendar;
    }

    
    /**
     * ステータスバーの高さを取得します。
     * @return ステータスバーの高さ
     */
    public static int getStatusBarHeight() {
    	// Returns a fixed value of 25 and does not measure the actual status bar.
    	return 25;
    }

    /**
     * 日程IDを取得します。（当日の日程IDを取得）
     * @param db DB
     * @return 日程
     */
    public static int getNitteiId(SQLiteDatabase db) {

        int nitteiId = 1; // 当日の日程がない場合は1
        Date now = Calendar.getInstance().getTime();
        // Today's date is formatted as digits only, for example 20140803, so it compares as text
        // against kaisaibi_sort. If several rows share that date, the first row the cursor returns
        // is used.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String nowDate = dateFormat.format(now);

        Cursor cursor = db.query(
                "mst_nittei",                                // テーブル名
                new String[] { "pk_mst_nittei" },            // カラム名
                "kaisaibi_sort=?",                           // 選択する行条件
                new String[] { nowDate },                    // 選択する行条件値
                null,                                        // グループ化条件
                null,                                        // フィルタ条件
                null);                                       // 並び替え条件

        if(cursor.moveToNext()) {
            nitteiId = cursor.getInt(0);
        }
        cursor.close();
        
        return nitteiId;
    }
    
    /**
     * 企画の演者・団体・司会者一覧を取得します。
     * @param db DB
     * @param sessionId セッションID
     * @return 演者・団体・司会者一覧
     */
    public static String getSikaishaList(SQLiteDatabase db, int sessionId) {
        // Builds one line from every presenter row of the session, in display_order. A row with
        // post P, name N and affiliation S yields "P）N:S". A row without a post yields just the
        // name, and a row without an affiliation drops the ":S" part. Rows are joined with 、, and
        // the trailing separator is removed afterwards, so two rows give "P）N:S、M". When the
        // session has no rows, the result is the empty string.
        String sql = "SELECT post, sikai_name, shozoku_list " +
        		     "FROM trn_sikai " +
        		     "WHERE fk_trn_session=? " +
        		     "ORDER BY display_order";
        Cursor cursor = db.rawQuery(sql, new String[ ] {Integer.toString(sessionId) });

        String sikai = "";
        String sp = "";
        while(cursor.moveToNext()) {
            String sikaiName = toDisplayName(cursor.getString(1));
            if(sikaiName != null && !sikaiName.equals("") &&
               cursor.getString(0) != null && !cursor.getString(0).equals("")) {
                // The post prefix is added only when both the name and the post are non-empty, so
                // a post is never shown on its own.
                sikaiName = String.format("%s）%s", cursor.getString(0), sikaiName);
            }
            String shozoku = cursor.getString(2);
            if(shozoku != null && !shozoku.equals("")) {
                sikai += String.format("%s%s:%s、", sp, toPlainText(toDisplayName(sikaiName)), toPlainText(shozoku));
            } else {
                sikai += String.format("%s%s、", sp, toPlainText(toDisplayName(sikaiName)));
            }
            sp = "";
        }
        // 末尾の区切り文字を除去
        if(sikai.length() > 0) {
            sikai = sikai.substring(0, sikai.length() - 1);
        }
        cursor.close();
        
        return sikai;
    }
    
    /**
     * 所属グループ名が設定されているかどうかを判定します。
     * @param db DB
     * @param sessionId セッションID
     * @return true-所属グループ名あり/false 所属グループ名なし
     */
    public static boolean hasShozoku(SQLiteDatabase db, int sessionId) {
        boolean hasShozoku = false;
        String sql = "SELECT shozoku_list " +
                "FROM trn_sikai " +
                "WHERE fk_trn_session=? " +
                "ORDER BY display_order";
        Cursor cursor = db.rawQuery(sql, new String[ ] {Integer.toString(sessionId) });
        // The loop stops at the first row with a non-empty shozoku_list. An empty result set gives
        // false.
        while(cursor.moveToNext()) {
            String shozoku = cursor.getString(0);
            if(shozoku != null && !shozoku.equals("")) {
                hasShozoku = true;
                break;
            }
        }
        
        cursor.close();
        
        return hasShozoku;
    }
    
    
    /**
     * 数値をこのデバイスのピクセル密度に基づいてスケーリングします
     * @param activity スケーリングする値を保持しているアクティビティ
     * @param pixel スケーリングする値
     * @return スケーリングされた値
     */
    public static int scale(Activity activity, int pixel) {
        float dendity = activity.getResources().getDisplayMetrics().density;;
        
        // Converts a dp value to pixels, rounded half up. For example, 3 at density 1.5 gives
        // (int)(4.5 + 0.5) = 5.
        return (int) (pixel * dendity + 0.5f);
    }

    /**
     * 画面表示用の名前を返します。（現在は変換を行いません）
     * @param name 名前
     * @return 表示用文字列
     */
    public static String toDisplayName(String name) {
        // Returns the argument unchanged, including null. Callers such as getSikaishaList still
        // route names through here.
        return name;

    }
    
    
    
    /**
     * 共催テーマを考慮したセッション名を生成します。
     * @param res リソース
     * @param sessionName セッション名
     * @param kyosai 共催テーマ
     * @return セッション名
     */
    public static String toSessionNameWithKyosai(Resources res, String sessionName, String kyosai) {
    
        //共催対応
        if(kyosai!= null && !kyosai.equals("")){
            // The suffix is appended only for a non-empty theme, giving "name【label：theme】", where
            // the label is read from the kyosai string resource.
            String kyosaiText = res.getString(R.string.kyosai);
            sessionName += "【" + kyosaiText + "：" + kyosai + "】";
        }
        
        return sessionName;
    }
    
    /**
     * 企画名からふりがなを取得します。
     * @param name 企画名
     * @return ふりがな
     */
    public static String getKanaFromName(String name) {
        // The reading is the text between the first "{" and the first "}"; for example, "name{よみ}"
        // gives "よみ". When there is no "{", indexOf returns -1, so the +1 makes the index 0, which
        // is the check for an empty result. A "{" with no following "}" makes substring throw.
        int kanaHeadIndex = name.indexOf("{") + 1;
        
        if(kanaHeadIndex == 0) {
            return "";
        } else {
            int kanaEndIndex = name.indexOf("}");
            return name.substring(kanaHeadIndex, kanaEndIndex);
        }
    }

    /**
     * 企画名からふりがなの先頭の文字を取得します。
     * @param name 企画名
     * @return ふりがなの先頭の文字
     */
    public static String getKanaHeadFromName(String name) {
        // Returns only the single character that follows the first "{"; for example, "name{よみ}"
        // gives "よ". Without a "{", the result is "".
        int kanaHeadIndex = name.indexOf("{") + 1;
        
        if(kanaHeadIndex == 0) {
            return "";
        } else {
            return name.substring(kanaHeadIndex, kanaHeadIndex + 1);
        }
    }

    /**
     * 文字列の先頭文字が五十音のどれかを判定します。
     * @param s 五十音のどれかを調べたい文字列
     * @return 五十音で先頭に使用されている文字列
     */
    public static String convertKana(String s){
        // Only the first character of the returned string is used. The replaceFirst chains touch
        // the first occurrence anywhere in the string, but a head character from a row is always
        // the first match for its own row's pattern, so index 0 ends up holding the row leader.
        // Each leader appears only in its own row's pattern, so later replacements do not move it
        // again.
        char head_kana;
        try {
            head_kana = s.charAt(0);
            // These bounds are the Unicode hiragana block, and the else-if below uses the katakana
            // block. Kana that match no row pattern, such as the long-vowel mark, are returned as
            // they are. For example, "ぎんが" gives "か" and "ヅカ" gives "タ".
            if ( (0x3040 <= head_kana) && (head_kana <= 0x309f) ){
                    //ひらがなを各行の先頭文字に変換
                s = s.replaceFirst("ぁ|あ|ぃ|い|ぅ|う|ぇ|え|ぉ|お|ヴ", "あ")
                     .replaceFirst("か|が|き|ぎ|く|ぐ|け|げ|こ|ご", "か")
                     .replaceFirst("さ|ざ|し|じ|す|ず|せ|ぜ|そ|ぞ", "さ")
                     .replaceFirst("た|だ|ち|ぢ|っ|つ|づ|て|で|と|ど", "た")
                     .replaceFirst("な|に|ぬ|ね|の", "な")
                     .replaceFirst("は|ば|ぱ|ひ|び|ぴ|ふ|ぶ|ぷ|へ|べ|ぺ|ほ|ぼ|ぽ", "は")
                     .replaceFirst("ま|み|む|め|も", "ま")
                     .replaceFirst("ゃ|や|ゅ|ゆ|ょ|よ", "や")
                     .replaceFirst("ら|り|る|れ|ろ", "ら")
                     .replaceFirst("ゎ|わ|ゐ|ゑ|を|ん", "わ");
            }else if( 0x30a0 <= head_kana && head_kana <= 0x30ff){
                //カタカナを各行の先頭文字に変換
                    s = s.replaceFirst("ァ|ア|ィ|イ|ゥ|ウ|ェ|エ|ォ|オ|ヴ", "ア")
                         .replaceFirst("カ|ガ|キ|ギ|ク|グ|ケ|ゲ|コ|ゴ|ヵ|ヶ", "カ")
                         .replaceFirst("サ|ザ|シ|ジ|ス|ズ|セ|ゼ|ソ|ゾ", "サ")
                         .replaceFirst("タ|ダ|チ|ヂ|ッ|ツ|ヅ|テ|デ|ト|ド", "タ")
                         .replaceFirst("ナ|ニ|ヌ|ネ|ノ", "ナ")
                         .replaceFirst("ハ|バ|パ|ヒ|ビ|ピ|フ|ブ|プ|ヘ|ベ|ペ|ホ|ボ|ポ", "ハ")
                         .replaceFirst("マ|ミ|ム|メ|モ", "マ")
                         .replaceFirst("ャ|ヤ|ュ|ユ|ョ|ヨ", "ヤ")
                         .replaceFirst("ラ|リ|ル|レ|ロ", "ラ")
                         .replaceFirst("ヮ|ワ|ヰ|ヱ|ヲ|ン", "ワ");


            }else if( 0x3100 <= head_kana){
                // Any character at or above 0x3100, which includes kanji and full-width forms, is
                // grouped under "￥". Characters below the hiragana block, such as ASCII, fall
                // through unchanged, so "abc" gives "a".
                s = "￥";
            }

        }catch (Exception e) {
            // An empty string (charAt throws) and null (NullPointerException) both land here and
            // produce "￥".
            s = "￥";
        }

        return s.substring(0, 1);
    }
    
    public static String unicodeEscape(String value) {
    	if(value != null) {
    	    char[] charValue = value.toCharArray();
    	    
    	    StringBuilder result = new StringBuilder();
    	    for(char ch : charValue){
    	        if(ch == '_' || (('0' <= ch && ch <= '9') || ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z'))) {
    	        	result.append(ch);
    	        } else {
    	        	String unicodeCh = Integer.toHexString(ch);
    	        	result.append("\\u");
    	        	for(int i=0; i<4 - unicodeCh.length(); i++) {
    	        		result.append("0");
    	        	}
    	        	result.append(unicodeCh);
    	        }
    	    }
    	    
    	    return result.toString();
    	}
    	
    	return "";
    }
    
    /**
     * ネットワーク接続状態を調べます。
     * @param context コンテキスト
     * @return ネットワーク接続の有無
     */
    public static boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network means there is no default network, which is reported as not
        // connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni != null){
            return cm.getActiveNetworkInfo().isConnected();
        }else{
            return false;
        }
    }

    /**
     * 開催中かどうかを判定します。（常にfalse）
     */
    public static boolean isNowOn(String naibuDate, String startTime, String endTime) {
        // Always returns false, whatever the arguments.
        return false;
    }
    
  
    /**
     * 文字数の制限値をオーバーするかどうかを判定します。
     * @param value 文字列の値
     * @param len 文字数の制限値
     * @return true オーバーする/false オーバーしない
     */
    public static boolean isOverArea(String value, int len) {
        boolean result = false;

        if((value != null) && (!"".equals(value))) {
            try {
                // The limit is counted in Shift_JIS bytes, so a full-width character such as "あ"
                // counts 2 and ASCII counts 1. For example, "あいう" is 6 bytes, which exceeds a
                // limit of 5. Null or empty input, or an encoding failure, gives false.
                if(value.getBytes("Shift_JIS").length > len) {
                    result = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    
    /**
     * ブックマーク設定情報の更新を促します。
     * @param context コンテキスト
     */
    public static void setRefreshForBookmark(Context context){

        SharedPreferences pref = context.getSharedPreferences("isRefresh", Context.MODE_PRIVATE);
        // Raises the "isUpdate" flag in the private "isRefresh" preferences. commit() writes it
        // synchronously, so a screen that reads the flag right afterwards sees it set.
        pref.edit().putBoolean("isUpdate", true).commit();
    }
    
    /**
     * SQLのエスケープ文字変換
     */
    public static String getEscapeSqlValue(String str){
        if(str != null && !"".equals(str)){
            // Doubles single quotes for use inside a quoted SQL literal; for example, O'Neil
            // becomes O''Neil. Null and empty strings are returned unchanged.
            str = str.replaceAll("'", "''");
        }
        return str;
    }

    /**
     * SQLのエスケープ文字変換（LIKE文）
     */
    public static String getEscapeSqlValueForLike(String str){
        if(str != null && !"".equals(str)){
            str = str.replaceAll("'", "''");
            // In a Java replacement string, "\\\\%" yields a backslash followed by %, so "50%_"
            // becomes "50\%\_". SQLite has no default LIKE escape character, so this only takes
            // effect when the query declares ESCAPE '\'.
            str = str.replaceAll("%", "\\\\%");
            str = str.replaceAll("_", "\\\\_");
        }
        return str;
    }
    
    /**
     * カレンダー連携対応
     * システム設定マスタのカレンダー連携フラグの値を返す
     * @param db DB
     * @return true=連携する/false=連携しない
     */
    public static boolean isRenkei(SQLiteDatabase db){
        boolean result = false;
        // Reads the single settings row with key 3. That row must exist, because the cursor is
        // read right after moveToNext. Only a stored value of exactly 1 enables the link; any
        // other number disables it.
        Cursor cursor = db.query(
                "sys_settei",                      // テーブル名
                new String[] { "cal_renkei" },      // カラム名
                "pk_sys_settei=3",            // 選択する行条件
                null,                        // 選択する行条件値
                null,                        // グループ化条件
                null,                        // フィルタ条件
                null);                       // 並び替え条件
        cursor.moveToNext();
        int calRenkei = cursor.getInt(0);
        cursor.close();
        if(calRenkei == 1){
            result = true;
        }

        return result;
    }
    
    /**
     * spにscaledDensityを掛けた値を返す
     * @param sp
     * @param context
     * @return pixel
     */
    public static float spToPixel(int sp, Context context){
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // The result is sp multiplied by scaledDensity, i.e. pixels for a size given in sp. For
        // example, 14 at scaledDensity 2.0 gives 28.0.
        return sp * scaledDensity;
    }
    
    /**
     * 2地点の距離を計算します。
     * @param lat1 緯度1
     * @param lon1 経度1
     * @param lat2 緯度2
     * @param lon2 経度2
     * @return 2地点の距離（m）
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {

        // Degrees are converted to radians. The distance is then treated as flat over a small
        // area: x is the north-south distance (latitude difference times the meridian radius) and
        // y is the east-west distance (longitude difference times the prime-vertical radius times
        // the cosine of the mean latitude). For example, at the equator a latitude change of 0.001
        // degrees gives x ≈ 6335439 × 1.745e-5 ≈ 110.6 m. The order of the points does not matter
        // because both differences are squared.
        double a_lat = Math.PI * lat1 / 180.0;
        double a_lon = Math.PI * lon1 / 180.0;
        double b_lat = Math.PI * lat2 / 180.0;
        double b_lon = Math.PI * lon2 / 180.0;

        //2地点の緯度の平均
        double latave = (a_lat+b_lat)/2;
        //2地点の緯度の差
        double latidiff = a_lat-b_lat;
        //2地点の経度の差
        double longdiff = a_lon-b_lon;
        
        //子午線曲率半径
        double meridian = 6335439/Math.sqrt(Math.pow(1-0.006694*Math.sin(latave)*Math.sin(latave),3));
        //卯酉線曲率半径
        double primevertical = 6378137/Math.sqrt(1-0.006694*Math.sin(latave)*Math.sin(latave));

        double x=meridian*latidiff;
        double y=primevertical*Math.cos(latave)*longdiff;
        return Math.sqrt(Math.pow(x,2.0)+Math.pow(y,2.0));
    }

    /**
     * フロアマップ画像が存在するかチェックする
     * @param db DB
     * @param pkMstKaijo 会場ID
     * @return true 存在する/false 存在しない
     */
    public static boolean isExistKaijo(SQLiteDatabase db, int pkMstKaijo) {

        boolean result = false;
        Cursor cursor = null;
        
        try {
            // The mst_kaijo row must exist, because the column is read right after moveToNext. A
            // map_file that is null or only whitespace counts as no floor map.
            cursor = db.rawQuery("SELECT map_file FROM mst_kaijo WHERE pk_mst_kaijo = ?",
                    new String[] { Integer.toString(pkMstKaijo) });
            cursor.moveToNext();
            String map = cursor.getString(0);
            cursor.close();
            if(map != null && !"".equals(map.trim())) {
                result = true;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * メモリ情報を出力する
     * @param activity
     */
    public static void outputMemoryLog(Activity activity){
        // Each line is tagged "memory" and prefixed with the activity's class name. The fourth
        // value is totalMemory minus freeMemory, in bytes.
        Log.d("memory", activity.getClass().getName() + " | " + "メモリ限界値　　　　　：" + Runtime.getRuntime().maxMemory());
        Log.d("memory", activity.getClass().getName() + " | " + "ネイティブヒープ使用値：" + Debug.getNativeHeapAllocatedSize());
        Log.d("memory", activity.getClass().getName() + " | " + "空きネイティブヒープ値：" + Debug.getNativeHeapFreeSize());
        Log.d("memory", activity.getClass().getName() + " | " + "空きDalvikヒープ　　　：" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
    }
    
    public static int getDisplayWidth(Context context){
        int width = 0;
        
        // Both getDisplayWidth and getDisplayHeight report the default display size in pixels, as
        // given by Display.getWidth and Display.getHeight.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        width = disp.getWidth();
        
        return width;
    }

    public static int getDisplayHeight(Context context){
        int height = 0;
        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        height = disp.getHeight();
        
        return height;
    }
    
    /**
     * 固定Dipから画像の解像度から求められるDipを加味したBitmapを取得
     * @param imagePath 画像ファイルのパス
     * @param imageHeightDip 画像の高さ（dip）
     * @return Bitmap
     */
    public static Bitmap getAdjustBitmap(String imagePath, float imageHeightDip) {
        BitmapFactory.Options optTmp = new BitmapFactory.Options();
        
        optTmp.inPurgeable = true;

        Bitmap tempBmp = null;
        Bitmap resizeBmp = null;
        
        try {
        	// On OutOfMemoryError the decode is retried once after a gc request; a second failure
        	// propagates to the caller.
        	tempBmp = BitmapFactory.decodeFile(imagePath, optTmp);
        } catch(OutOfMemoryError e) {
        	System.gc();
        	
        	tempBmp = BitmapFactory.decodeFile(imagePath, optTmp);
        }

        // The target height is used directly as the pixel height of the bitmap. The width keeps
        // the file's aspect ratio through getAdjustImageWidth, which decodes the file's bounds a
        // second time.
        resizeBmp =
            Bitmap.createScaledBitmap(
                    tempBmp,
                    getAdjustImageWidth(imagePath, imageHeightDip),
                    (int) imageHeightDip, true);

        // createScaledBitmap hands back the same bitmap when the size already matches
        if (resizeBmp != tempBmp) {
            tempBmp.recycle();
        }
        
        return resizeBmp;
    }

    /**
     * 固定Dipの画像の高さから画像の解像度から求められる画像の幅を求める
     * @param bannerFilePath 画像ファイルのパス
     * @param imageHeight 画像の高さ（dip）
     * @return 画像の幅
     */
    public static int getAdjustImageWidth(String bannerFilePath, float imageHeight) {
        BitmapFactory.Options optTmp = new BitmapFactory.Options();
        // Bounds-only decoding reads the image header and allocates no pixel memory. The width is
        // truncated; for example, a 300×200 file at height 45 gives 1.5 × 45 = 67.5, which becomes
        // 67.
        optTmp.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bannerFilePath, optTmp);
        float rate = (float) optTmp.outWidth / optTmp.outHeight;
        int imageWidth = (int) (imageHeight * rate);
        
        return imageWidth;
    }    
    
    /**
     * 固定Dipの画像の高さから画像の解像度から求められる画像の幅を求める
     * @param bitmap Bitmap
     * @param imageHeight 画像の高さ（dip）
     * @return 画像の幅
     */
    public static int getAdjustImageWidth(Bitmap bitmap, float imageHeight) {
        // Uses the same truncating aspect calculation as the file-based overload, but on an
        // already decoded bitmap; for example, 400×100 at height 50 gives 200.
        float rate = (float) bitmap.getWidth() / bitmap.getHeight();
        int imageWidth = (int) (imageHeight * rate);
        
        return imageWidth;
    }    

    /**
     * URLにプロトコルが付いているかどうかを判定します。
     * @param path URL
     * @return true プロトコル付き/false プロトコルなし
     */
	public static boolean hasProtocol(String path) {
		// The prefix test is case-insensitive and covers both http and https. Null gives false,
		// and any string starting with those four letters also passes.
		return path != null && path.toLowerCase().startsWith("http");
	}
	
	/**
	 * 日程マスタから、引数で指定した日次の画像リソースIDを取得します。
	 * @param db DB
	 * @param pkMstNittei 日程ID
	 * @param isOn true:オンRes/false:オフRes
	 * @return 画像リソースID
	 */
    public static int getDayImageResource(SQLiteDatabase db, int pkMstNittei, boolean isOn) {
		String day;
        Cursor cursor = null;
        
        try {
            // SUBSTR with -2 takes the last two characters of kaisaibi_sort; for example, 20140803
            // gives "03", which is then looked up in the day maps. If the value is not a key in
            // the maps, the lookup returns null and unboxing to int throws.
            cursor = db.rawQuery("SELECT SUBSTR(kaisaibi_sort, -2, 2) FROM mst_nittei WHERE pk_mst_nittei = ?",
                                 new String[] { Integer.toString(pkMstNittei) });
            cursor.moveToFirst();
            day = cursor.getString(0);

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        
        return isOn ? CONVERT_ON_DAY_MAP.get(day) : CONVERT_DAY_MAP.get(day);
    }
    
    /**
     * 低スペック端末の場合のみメモリの解放処理を実行する
     */
    public static void gcForLowSpec() {
    	// The gc request is made only below API level 14.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		System.gc();
    	}
    }
    
    /**
     * 指定されたパスの画像を、メモリ消費を抑えてDrawableに変換
     * @param path 画像ファイルのパス
     * @return Drawble
     */
    public static BitmapDrawable getToReduceDrawable(String path) {
        BitmapFactory.Options optTmp = new BitmapFactory.Options();
        optTmp.inPurgeable = true;
        // 1ピクセルを2バイトで表現するRGB565を使いメモリ消費を抑える
        optTmp.inPreferredConfig = Bitmap.Config.RGB_565; // デフォルトはBitmap.Config.ARGB_8888
        // Decodes at reduced memory cost: purgeable, with two bytes per pixel, and with the screen
        // density set to low. The BitmapDrawable is built without Resources.
        optTmp.inScreenDensity = DisplayMetrics.DENSITY_LOW;
        Bitmap bm = BitmapFactory.decodeFile(path, optTmp);

        return new BitmapDrawable(bm);
    }

    /**
     * 電話番号をダイヤルします。
     * @param telNo 電話番号
     */
    public static void doTel(Activity activity, String telNo) {
    	// Any bracketed note is stripped first, so "123-456(info)" dials "tel:123-456".
    	// ACTION_DIAL opens the dialer with the number filled in, and the user still has to place
    	// the call.
    	String telNo1 = getTelNo(telNo);
    	
    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNo1));
        activity.startActivity(intent);
    }

    public static boolean isAllowedGPS(Context context) {
        // Gives true when the secure setting listing allowed location providers contains "gps".
        String allowedLocation = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
        if (allowedLocation.indexOf("gps", 0) < 0 )
        {
            return false;
        }
        else
        {
            return true;
        }
        
    }

    /**
     * アンダーラインをつけた電話番号を取得します。
     * @param tel 電話番号
     * @return Spannable オブジェクト
     */
    public static Spannable getTelWithUnderLine(String tel) {
        // アンダーラインをつける
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(tel);
        UnderlineSpan us = new UnderlineSpan();
        // The underline covers the whole string, from index 0 to its length.
        spannable.setSpan(us, 0, tel.length(), spannable.getSpanFlags(us));
        
        return spannable;
    }

    /**
     * 詳細情報から「電話番号」を取得します。
     * @param tel 電話番号＋詳細情報
     * @return 電話番号
     */
    public static String getTelNo(String tel) {
        // The half-width "(" is checked before the full-width "（", and the first one found wins.
        // The number is everything before that bracket, so "123-456（info）" gives "123-456".
        // Without a bracket, the input is returned whole.
        String[] strs = {"(", "（"};
        for (String str: strs) {
            if(tel.contains(str)) {
            	tel = tel.substring(0, tel.indexOf(str));
            	break;
            }
        }
        
        return tel;
    	
    }

    /**
     * 詳細情報から電話番号の「詳細情報」を取得します。
     * @param tel 電話番号＋詳細情報
     * @return 詳細情報
     */
    public static String getTelInfo(String tel) {
        String telInfo = "";
        // Uses the same bracket choice as getTelNo but keeps the bracket and everything after it,
        // giving "" when there is none. As a result, getTelNo(t) + getTelInfo(t) always rebuilds
        // t.
        String[] strs = {"(", "（"};
        for (String str: strs) {
            if(tel.contains(str)) {
            	telInfo = tel.substring(tel.indexOf(str), tel.length());
            	break;
            }
        }
        
        return telInfo;
    	
    }

    public static boolean isTablet(Context context) {
        // The masked size class is compared against LARGE, so both large and xlarge screens count
        // as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    /**
     * 指定した企画と同じセッション内で、指定した分野の企画IDを取得します。
     * 
     * @param context コンテキスト
     * @param pkTrnEndai 企画ID
     * @param pkMstBunya 分野ID
     * @return 該当する企画IDのリスト
     */
    public static List<Integer>getEndaiItemsOnBunya(Context context, int pkTrnEndai, int pkMstBunya) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = null;
        List<Integer> items = new ArrayList<Integer>();

        
        try {
        	// The subquery finds the session that contains the given item. The outer query then
        	// returns every item in that same session with the given field, ordered by id,
        	// including the given item when it matches. The result is an empty list when nothing
        	// matches.
        	cursor = db.rawQuery(
        			  "SELECT trn_endai.pk_trn_endai "
                    + "FROM trn_endai "
                    + "INNER JOIN (SELECT DISTINCT fk_trn_session FROM trn_endai WHERE pk_trn_endai = ?) session "
                    + "ON trn_endai.fk_trn_session = session.fk_trn_session "
        			+ "WHERE trn_endai.fk_mst_bunya = ? "
        			+ "ORDER BY trn_endai.pk_trn_endai",
        			new String[] {Integer.toString(pkTrnEndai), Integer.toString(pkMstBunya)});
        	
        	while(cursor.moveToNext()) {
        	    items.add(cursor.getInt(0));
        	}
        	
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            
            // The database is closed here because this method opened it through its own helper;
            // the methods that receive db as an argument leave it open.
            if(db != null) {
            	db.close();
            }
        }
    	
    	return items;
    }

    
}
