/*
 * Fills a Spinner from one of five master tables chosen by an integer type and records the key of
 * the row the user picks. The constructor queries key and label columns ordered by key and first
 * adds a no-selection entry with key 0. It also keeps a Vector of keys whose indexes match adapter
 * positions. The selection listener copies the key at the chosen position into the public
 * recordId, which stays null until the spinner reports a selection.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Vector;

import jp.ralvinor.myschedule.woc2014.util.DataRetrieveUtil;

/**
* マスタからリストボックスを作成するクラス
*/
public class ListBox {
    /** ID セット */
    public Integer recordId;
    /** スピナーの位置ごとのID */
    private Vector<Integer> recordIds;

    /**
     * ListBox
     *
     *
     * @param context
     * @param type マスタ種別
     * @param db データベースハンドル
     * @param spinner スピナー
     * @param adapter ArrayAdapter
     */
    public ListBox(Context context,
            int type,
            SQLiteDatabase db,
            Spinner spinner,
            ArrayAdapter<String> adapter) {
        Cursor cursor = null;

        // Types 1 to 4 pick their own tables, and any other value, including 0 or a negative one,
        // falls through to mst_gakkai.
        switch (type) {
        case 1:
            cursor = db.query("mst_keisiki",
                    new String[] { "pk_mst_keisiki", "keisiki_name", },
                    (String)null,
                    (String[])null,
                    (String)null,
                    (String)null,
                    "pk_mst_keisiki");
            break;
        case 2:
            // One schedule row, whose key is the DataRetrieveUtil constant, is left out; the key
            // is formatted straight into the WHERE text.
            cursor = db.query("mst_nittei",
                    new String[] { "pk_mst_nittei", "kaisaibi", },
                    String.format("pk_mst_nittei <> %s", Integer.toString(DataRetrieveUtil.NITTEI_E_POSTER_E_VIDEO)),
                    (String[])null,
                    (String)null,
                    (String)null,
                    "pk_mst_nittei");
            break;
        case 3:
            cursor = db.query("mst_kaijo",
                    new String[] { "pk_mst_kaijo", "kaijo_name", },
                    (String)null,
                    (String[])null,
                    (String)null,
                    (String)null,
                    "pk_mst_kaijo");
            break;
        case 4:
            // Rows whose name is a half-width or full-width hyphen are left out of the choices.
            cursor = db.query("mst_bunya",
                    new String[] { "pk_mst_bunya", "bunya_name", },
                    "bunya_name<>'-' AND bunya_name<>'－'",
                    (String[])null,
                    (String)null,
                    (String)null,
                    "pk_mst_bunya");
            break;
        default:
            cursor = db.query("mst_gakkai",
                    new String[] { "pk_mst_gakkai", "gakkai_name", },
                    "gakkai_name<>'-' AND gakkai_name<>'－'",
                    (String[])null,
                    (String)null,
                    (String)null,
                    "pk_mst_gakkai");
            break;
        }

        // 会場・分野は専用のドロップダウンレイアウトを使用
        if (type == 3 || type == 4) {
            // Venue and field lists use the app's own drop-down row; the others use the platform
            // default.
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        } else {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        // Keys and labels are appended in step, so position i in the adapter maps to
        // recordIds.get(i). For rows (5, "A") and (7, "B"), keys are [0, 5, 7], and choosing
        // position 2 gives 7. This holds only if the adapter passed in starts empty.
        recordIds = new Vector<Integer>();
        recordIds.add(0);
        adapter.add(context.getString(R.string.noSelect));

        while (cursor.moveToNext()) {
            recordIds.add(cursor.getInt(0));
            adapter.add(cursor.getString(1));
        }
        // Only the cursor is closed; the database handle belongs to the caller and stays open.
        cursor.close();

        spinner.setAdapter(adapter);
        // The listener reads recordIds on each selection, so the Vector must stay aligned with the
        // adapter for as long as the spinner lives.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                                View view,
                                                int position, long id) {
                // 指定した順番の要素を取得
                recordId = recordIds.get(position);
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }
}
