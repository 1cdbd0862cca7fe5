/*
 * Runs the search tab. onCreate fills five spinners from the master tables and wires the
 * listeners. Name search runs searchNames on every edit, and it builds clickable rows that open a
 * person or affiliation screen with the raw name. The search button collects the spinner IDs and
 * text fields and starts either the session list or the title list. The back key is handled so
 * that, inside the tab host, the user returns to the first tab.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 検索画面（タブ2）：名前検索と詳細検索
 * 名前検索は入力に合わせて座長・演者と所属を一覧にし、行から個人・所属の画面を開く。
 * 詳細検索は演題の条件があれば演題一覧、セッションの条件だけならセッション一覧を開く。
 */
public class SearchActivity extends Activity {

    /** ListBox のマスタ種別 */
    private static final int TYPE_GAKKAI = 0;
    /**
     * These type values are passed to ListBox to choose which master table a spinner reads.
     */
    private static final int TYPE_KEISIKI = 1;
    private static final int TYPE_NITTEI = 2;
    private static final int TYPE_KAIJO = 3;
    private static final int TYPE_BUNYA = 4;

    private ListBox gakkai_;
    private ListBox bunya_;
    private ListBox keisiki_;
    private ListBox nittei_;
    private ListBox kaijo_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        // マスタからスピナーを作成
        SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
        // All five spinners are built on the one connection, which is closed right after these
        // calls.
        gakkai_ = createListBox(TYPE_GAKKAI, R.id.SpinnerGakkai, mDB);
        bunya_ = createListBox(TYPE_BUNYA, R.id.SpinnerBunya, mDB);
        keisiki_ = createListBox(TYPE_KEISIKI, R.id.Spinner01, mDB);
        nittei_ = createListBox(TYPE_NITTEI, R.id.Spinner02, mDB);
        kaijo_ = createListBox(TYPE_KAIJO, R.id.Spinner03, mDB);
        mDB.close();

        findViewById(R.id.Button01).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search();
            }
        });

        // 名前検索：入力が変わるたびに検索し直す
        final EditText personKeyword = (EditText)findViewById(R.id.personKeyword);
        personKeyword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The keyword is trimmed, so input of spaces only counts as empty and hides the
                // results.
                searchNames(s.toString().trim());
            }
        });
        findViewById(R.id.cancelPersonKeyword).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                personKeyword.setText("");
            }
        });
    }

    /**
     * 名前検索：名前に入力を含む座長・演者と所属を、それぞれ1名前1行で一覧にする
     * 空白は詳細検索と同じく、座長・演者名では両側から除き、所属名ではそのまま比べる。
     */
    private void searchNames(String keyword) {
        // An empty keyword hides the whole results area and runs no query.
        findViewById(R.id.namesContent).setVisibility(keyword.equals("") ? View.GONE : View.VISIBLE);
        if (keyword.equals("")) {
            return;
        }
        String person = toLikePattern(keyword.replaceAll("　| ", ""));
        String shozoku = toLikePattern(keyword);
        SQLiteDatabase mDB = new MySQLiteOpenHelper(getApplicationContext()).getReadableDatabase();
        // UNION removes duplicates, so a name that appears as both chair and speaker gives one
        // row; ORDER BY 1 sorts on the name text.
        int count = showNames(mDB,
                "SELECT sikai_name FROM trn_sikai"
                + " WHERE replace(replace(sikai_name, ' ', ''), '　', '') LIKE ? ESCAPE '\\'"
                + " UNION SELECT chosha_name FROM trn_chosha"
                + " WHERE replace(replace(chosha_name, ' ', ''), '　', '') LIKE ? ESCAPE '\\'"
                + " ORDER BY 1",
                person, R.id.enjaHeader, R.string.resultZatyoEnjaCount, R.id.enja, ZachoEnjaActivity.class);
        count += showNames(mDB,
                "SELECT shozoku_name FROM trn_sikai_shozoku WHERE shozoku_name LIKE ? ESCAPE '\\'"
                + " UNION SELECT shozoku_name FROM trn_chosha_shozoku WHERE shozoku_name LIKE ? ESCAPE '\\'"
                + " ORDER BY 1",
                shozoku, R.id.shozokuHeader, R.string.resultShozokuCount, R.id.shozoku, ShozokuActivity.class);
        mDB.close();
        // The "no result" view shows only when both lists are empty.
        findViewById(R.id.noEnja).setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 部分一致の LIKE パターン：\、%、_ を \ でエスケープする（ESCAPE '\'）。値はバインドするので ' はそのまま。
     */
    private static String toLikePattern(String value) {
        // For example, "50%_a" becomes "%50\%\_a%"; the regex matches a backslash, % or _, and $0
        // puts the matched character back after the added backslash.
        return "%" + value.replaceAll("[\\\\%_]", "\\\\$0") + "%";
    }

    /**
     * 名前の一覧を作り、見出しに件数を出す（0件の時は見出しも隠す）。行は extra "name" で screen を開く。
     * @return 件数
     */
    private int showNames(SQLiteDatabase db, String sql, String pattern, int headerId, int countId, int listId,
            final Class<?> screen) {
        LinearLayout list = (LinearLayout)findViewById(listId);
        list.removeAllViews();
        // Both queries have two placeholders, and both are bound to the same pattern.
        Cursor cursor = db.rawQuery(sql, new String[] { pattern, pattern });
        while (cursor.moveToNext()) {
            final String name = cursor.getString(0);
            // The row is inflated against list for its layout parameters without being attached;
            // addView attaches it below.
            TextView row = (TextView)getLayoutInflater().inflate(R.layout.kani_search_enja_list_row, list, false);
            // Only the label goes through toDisplayName; the extra carries the name as stored, so
            // the opened screen can look it up.
            row.setText(Common.toDisplayName(name));
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(SearchActivity.this, screen);
                    intent.putExtra("name", name);
                    startActivity(intent);
                }
            });
            list.addView(row);
        }
        // The count is the number of rows in the cursor, which equals the number of rows just
        // added.
        int count = cursor.getCount();
        cursor.close();
        TextView header = (TextView)findViewById(headerId);
        header.setText(String.format(getString(countId), count));
        // The header's format string receives the count, and the header is hidden when the count
        // is 0.
        header.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        return count;
    }

    private ListBox createListBox(int type, int spinnerId, SQLiteDatabase db) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        return new ListBox(this, type, db, (Spinner)findViewById(spinnerId), adapter);
    }

    /**
     * 検索実行
     */
    private void search() {
        String gakkaiId = getRecordId(gakkai_);
        String bunyaId = getRecordId(bunya_);
        String sessionName = getInputText(R.id.EditText01);
        String endaiName = getInputText(R.id.EditText02);
        String endaiNo = getInputText(R.id.EditTextEndaiNo);
        // 座長・演者名は空白を除いて検索する（一覧側も列の空白を除いて比較する）
        String enjaName = getInputText(R.id.EditText03).replaceAll("　| ", "");
        String shozokuName = getInputText(R.id.EditText05);
        String shoroku = getInputText(R.id.EditText06);

        Intent intent;
        // When no title-level condition is set (society, field, title, number, person,
        // affiliation, abstract), the session list is opened. The format, date, room and session
        // name are put on both intents further down.
        if (gakkaiId.equals("0") && bunyaId.equals("0") && endaiName.equals("") && endaiNo.equals("")
                && enjaName.equals("") && shozokuName.equals("") && shoroku.equals("")) {
            // セッションの条件だけの検索
            intent = new Intent(this, SessionListActivity.class);
            // 日付を指定した場合は開始時刻順
            if (!getRecordId(nittei_).equals("0")) {
                // Passes the selected spinner text, not its ID, and only when a date has been
                // chosen.
                intent.putExtra("kaisaibi", (String)((Spinner)findViewById(R.id.Spinner02)).getSelectedItem());
            }
        } else {
            intent = new Intent(this, EndaiListActivity.class);
            intent.putExtra("gakkaiId", gakkaiId);
            intent.putExtra("bunyaId", bunyaId);
            intent.putExtra("endaiName", endaiName);
            intent.putExtra("endaiNo", endaiNo);
            intent.putExtra("enjaName", enjaName);
            intent.putExtra("shozokuName", shozokuName);
            intent.putExtra("shoroku", shoroku);
        }
        intent.putExtra("keisikiId", getRecordId(keisiki_));
        intent.putExtra("nitteiId", getRecordId(nittei_));
        intent.putExtra("kaijoId", getRecordId(kaijo_));
        intent.putExtra("sessionName", sessionName);
        startActivity(intent);
    }

    /**
     * スピナーで選んだID（未選択は "0"）
     */
    private String getRecordId(ListBox listBox) {
        // A null recordId means nothing is selected and becomes "0", which the session-only test
        // above relies on.
        if (listBox.recordId == null) {
            return "0";
        }
        return Integer.toString(listBox.recordId);
    }

    private String getInputText(int id) {
        return ((EditText)findViewById(id)).getText().toString().trim();
    }

    /**
     * 戻るキー：他のタブと同じく、タブを隠して先頭タブ（ホーム）へ
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Inside the tab host the key is consumed: the tab bar is hidden and tab 0 is selected
            // instead of finishing. On its own the Activity finishes.
            if (getParent() != null) {
                TabHost tabHost = ((TabActivity)getParent()).getTabHost();
                tabHost.getTabWidget().setVisibility(View.GONE);
                tabHost.setCurrentTab(0);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
