/*
 * Opens schedule1.sqlite at version 1 and does nothing in onCreate or onUpgrade, so every caller
 * uses the tables already in the file. Each new instance opens its own connection, and the caller
 * closes it.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * スケジュールDB (databases/schedule1.sqlite) を開くヘルパー
 *
 * The file is made by PasswordCheckActivity from the bundled parts, so no table is created here.
 * Each instance holds its own connection; the caller closes it.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    /** DBファイル名 (PasswordCheckActivity が databases/ に作るファイル) */
    private static final String DB_NAME = "schedule1.sqlite";

    /** The shipped file already has user_version 1 (schedule1.sql), so onCreate/onUpgrade never run on it. */
    private static final int DB_VERSION = 1;

    public MySQLiteOpenHelper(Context context) {
        // The null factory gives the default Cursor type.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 何もしない (テーブルは配布ファイルにある)
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 何もしない
    }
}
