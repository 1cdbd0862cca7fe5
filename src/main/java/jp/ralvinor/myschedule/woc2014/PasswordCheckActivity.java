/*
 * Builds the schedule SQLite database from numbered asset pieces on first launch, then hands off
 * to MainActivity. onCreate passes the app's databases directory to combineDevidedFiles. That
 * method returns at once if the combined file already exists; otherwise it finds the highest piece
 * number and concatenates pieces 0 through that number into the file. If the build fails it
 * returns false, and onCreate then skips MainActivity. The activity finishes in every case, so it
 * never stays on screen.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 起動時にスケジュールファイルを準備し、メイン画面へ遷移するActivity
 *
 */
public class PasswordCheckActivity extends Activity {

  /**
   * スケジュールファイルの prefix
   */
  private static final String DEVIDED_FILE_PREFIX = "schedule1.sqlite";

  /** ログ用のTAG */
  private static final String TAG = "MySchedule";

  /**
   * true ユーザ名が必要
   */
  private static final boolean NEED_USERNAME = true;

  /** デフォルトバッファ長 */
  private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // getFilesDir().getParent() is the app data directory, so the file lands in databases/, the
    // directory Android's SQLite helpers open databases from.
    String destination = getFilesDir().getParent() + "/databases/";
    // スケジュールファイルを作れなかったときはメイン画面を開かない
    boolean combined = combineDevidedFiles(destination, DEVIDED_FILE_PREFIX);

    // メイン画面へ
    if (combined) {
      Intent intent = new Intent(this, MainActivity.class);
      startActivity(intent);
    }
    // この画面を終了
    finish();
  }

  /**
   * スケジュールファイルを一連のファイルにする
   * 
   * @param destination
   * @param devidedFilePrefix
   * @return false アプリ実行不可
   */
  private boolean combineDevidedFiles(String destination, String devidedFilePrefix) {

    // Any existing file counts as complete, so later launches never rebuild or replace it.
    File objFile = new File(destination + devidedFilePrefix);
    if (!objFile.exists()) {

      // Only the highest suffix is kept. The copy loop below opens every index from 0 up to it,
      // e.g. a highest suffix of 2 copies .0, .1 and .2. With no matching asset the value stays 0
      // and only .0 is opened.
      int maxSuffixNumber = 0;
      try {
        String[] assetsFiles = getAssets().list("");
        for (String assetName : assetsFiles) {
          // The group captures the digits after the final dot, e.g. "schedule1.sqlite.12" gives
          // "12"; other asset names give null and are skipped.
          String suffix = Common.extractMatchString("^schedule1\\.sqlite\\.(\\d+)$", assetName);
          if (suffix != null) {
            int suffixNumber = Integer.parseInt(suffix);
            if (suffixNumber > maxSuffixNumber) {
              // 最大値を更新
              maxSuffixNumber = suffixNumber;
            }
          }
        }
      } catch (IOException ex) {
        // アセットが読み込めないとき
        Log.e(TAG, ex.getMessage());
        // アプリ実行不可
        finish();
        return false;
      }

      // スケジュールファイル作成用のファイルを作成
      File destDir = new File(destination);
      // ディレクトリを作成する
      destDir.mkdirs();

      String combinedFilePath = destination + devidedFilePrefix;
      File combinedFile = new File(combinedFilePath);

      // スケジュールファイルを作成
      OutputStream output = null;
      InputStream input = null;
      try {
        AssetManager assetManager = getAssets();
        output = new FileOutputStream(combinedFile);
        // Pieces are appended in ascending number order, so the file is their exact byte
        // concatenation.
        for (int suffixIndex = 0; suffixIndex <= maxSuffixNumber; suffixIndex++) {
          input = assetManager.open(DEVIDED_FILE_PREFIX + "." + String.valueOf(suffixIndex), AssetManager.ACCESS_STREAMING);
          // 対象ファイルを読み込み
          byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
          for (;;) {
            int size = input.read(buf);
            // read returns -1 at end of stream; the check also stops on a 0-byte read.
            if (size <= 0) {
              break;
            }
            output.write(buf, 0, size);
          }

          input.close();
        }

        output.close();

      } catch (Exception ex) {
        // On any failure the streams are closed and the partial file is deleted. Otherwise the
        // next launch's exists() check would treat a truncated database as complete.
        try {
          if (input != null) input.close();
          if (output != null) output.close();
        } catch (IOException e) {
          // 削除するファイルなので無視
        }
        // スケジュールファイルを削除
        combinedFile.delete();
        Log.e(TAG, ex.getMessage());
        finish();
        return false;
      }

    }
    return true;
  }

}
