/*
 * Copies the bundled html/ and img/ assets into the app's files folder once per installed version,
 * and can later overwrite them from a zip named by sys_settei.update_url. copy() and update() both
 * hand their work to runWithProgress, which shows a spinner that cannot be cancelled, runs the
 * work on a new thread, and then calls the Activity back on the UI thread. The static activity_
 * and context_ are shared by every method, so setActivity must come before copy() or update(). The
 * copied version is kept in SharedPreferences, and the applied Last-Modified value is kept in
 * settings row pk_sys_settei=3.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * HTML・画像ファイルの置き場所と、そのコピー・更新
 *
 * assets の html/ と img/ を &lt;filesDir&gt;/html, &lt;filesDir&gt;/img にコピーし、
 * sys_settei.update_url の zip でそれらを差し替える。
 */
public class MyResources {

	/** 最後に setActivity された画面（ダイアログと完了通知の相手） */
	private static Activity activity_;
	/** アプリケーションのContext（どの画面からでもパスを求められるように保持する） */
	private static Context context_;

	/** コピー済みのバージョンを保持する SharedPreferences */
	private static final String PREF_NAME = "MyResources";
	/**
	 * Holds the versionCode of the last copy that finished; when nothing is stored it reads as -1,
	 * which never equals an installed version.
	 */
	private static final String PREF_VERSION_CODE = "versionCode";

	private static final int BUFFER_SIZE = 1024 * 4;

	public static void setActivity(Activity activity) {
		activity_ = activity;
		// The application context is kept so that the paths and assets still resolve after this
		// Activity is gone.
		context_ = activity.getApplicationContext();
	}

	/**
	 * HTMLフォルダ（末尾に区切り文字なし）
	 */
	public static File getHtmlPath() {
		return new File(getContext().getFilesDir(), "html");
	}

	/**
	 * 画像フォルダ（末尾に区切り文字なし）
	 */
	public static File getImgPath() {
		return new File(getContext().getFilesDir(), "img");
	}

	/**
	 * setActivity 前（プロセスが途中の画面から再開された場合など）は
	 * プロセスのアプリケーションを使う
	 */
	private static Context getContext() {
		// A process restarted on a later screen has never called setActivity, so the running
		// Application is fetched by reflection; any failure there becomes an
		// IllegalStateException.
		if (context_ == null) {
			try {
				context_ = (Context) Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
			} catch (Exception e) {
				throw new IllegalStateException("MyResources.setActivity has not been called", e);
			}
		}
		return context_;
	}

	/**
	 * 初回起動時・バージョンアップ時に assets の html/, img/ をコピーし、endOfCopy() を呼ぶ
	 */
	public static void copy() {
		// Captured once, so the callback reaches the Activity that was current when the copy
		// started, even if setActivity is called again later.
		final Activity activity = activity_;
		final SharedPreferences pref = context_.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		final int versionCode = getVersionCode();
		// For example, a stored 5 with installed 5 skips the copy; after an upgrade to 6 the
		// assets are copied again over files with the same names.
		if (pref.getInt(PREF_VERSION_CODE, -1) == versionCode) {
			// コピー済み
			endOfCopy(activity);
			return;
		}

		runWithProgress(activity, R.string.startPreparingTitle, R.string.startPreparingDetail,
				R.string.failToStartPreparing, new Task() {
					public void run() throws Exception {
						AssetManager assets = context_.getAssets();
						copyAssets(assets, "html", getHtmlPath());
						copyAssets(assets, "img", getImgPath());
						// Stored only after a complete copy, so a failed copy is retried at the next start.
						pref.edit().putInt(PREF_VERSION_CODE, versionCode).commit();
					}
				}, new Runnable() {
					public void run() {
						endOfCopy(activity);
					}
				});
	}

	/** ワーカースレッドで行う処理 */
	private interface Task {
		void run() throws Exception;
	}

	/**
	 * 進捗ダイアログを出してワーカースレッドで task を実行し、UIスレッドで失敗時のダイアログと end を実行する
	 */
	private static void runWithProgress(final Activity activity, int titleId, int detailId,
			final int failTitleId, final Task task, final Runnable end) {
		// Not cancelable, so the user cannot leave the screen before end has run.
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(titleId));
		progressDialog.setMessage(activity.getString(detailId));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();

		new Thread(new Runnable() {
			public void run() {
				boolean error = false;
				String errorMessage = null;
				try {
					task.run();
				} catch (Exception e) {
					e.printStackTrace();
					error = true;
					// The message may be null; it is passed on as the body of the failure dialog.
					errorMessage = e.getMessage();
				}
				final boolean failed = error;
				final String message = errorMessage;
				// Dismissal and end run on the UI thread whether the task failed or not, so the
				// caller's flow always continues.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (failed) {
							Common.showDialog(activity, activity.getString(failTitleId), message);
						}
						end.run();
					}
				});
			}
		}).start();
	}

	/**
	 * assets のフォルダを再帰的にコピーする（list が空のものはファイル）
	 */
	private static void copyAssets(AssetManager assets, String assetPath, File dest) throws IOException {
		// Creates dest and any missing parents, so a nested folder can be written at any depth.
		dest.mkdirs();
		for (String name : assets.list(assetPath)) {
			String childPath = assetPath + "/" + name;
			// AssetManager.list returns an empty array for a file, which is how a file is told
			// apart from a folder here.
			String[] children = assets.list(childPath);
			if (children != null && children.length > 0) {
				copyAssets(assets, childPath, new File(dest, name));
			} else {
				InputStream in = assets.open(childPath);
				try {
					writeFile(in, new File(dest, name));
				} finally {
					in.close();
				}
			}
		}
	}

	/**
	 * Only the output is closed here; the caller owns in, which lets doUpdate pass the open zip
	 * stream once for each entry.
	 */
	private static void writeFile(InputStream in, File dest) throws IOException {
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	private static int getVersionCode() {
		try {
			return context_.getPackageManager().getPackageInfo(context_.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// A lookup failure gives 0, which is then stored and compared like any other version.
			return 0;
		}
	}

	private static void endOfCopy(Activity activity) {
		// An Activity that does not implement the interface gets no callback.
		if (activity instanceof MyResourceCopyInterface) {
			((MyResourceCopyInterface) activity).endOfCopy();
		}
	}

	/**
	 * 更新データ（zip）があれば html/, img/ を差し替え、endOfUpdate() を呼ぶ。オフライン時は何もしない。
	 */
	public static void update() {
		final Activity activity = activity_;
		// When offline nothing is shown and the callback runs at once.
		if (!Common.isConnected(activity)) {
			endOfUpdate(activity);
			return;
		}

		runWithProgress(activity, R.string.updatingDataTitle, R.string.updatingDataDetail,
				R.string.canNotUpadteData, new Task() {
					public void run() throws Exception {
						doUpdate();
					}
				}, new Runnable() {
					public void run() {
						endOfUpdate(activity);
					}
				});
	}

	/**
	 * update_url を If-Modified-Since 付きで取得し、200 なら zip を展開して Last-Modified を保存する
	 */
	private static void doUpdate() throws Exception {
		// Reads the URL and the stored Last-Modified from the single settings row; this connection
		// is closed before any network access starts.
		SQLiteDatabase mDB = new MySQLiteOpenHelper(context_).getReadableDatabase();
		String updateUrl;
		String lastModified;
		try {
			Cursor cursor = mDB.query("sys_settei",
					new String[] { "update_url", "update_last_modified" },
					"pk_sys_settei=3", null, null, null, null);
			cursor.moveToNext();
			updateUrl = cursor.getString(0);
			lastModified = cursor.getString(1);
			cursor.close();
		} finally {
			mDB.close();
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(updateUrl).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// With nothing stored the request has no condition, so the server always sends the
			// full zip.
			if (lastModified != null && !"".equals(lastModified)) {
				connection.setRequestProperty("If-Modified-Since", lastModified);
			}
			int status = connection.getResponseCode();
			// A 304 leaves the files and the stored value as they are. Any status other than 200
			// throws, so runWithProgress shows the failure dialog.
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				// 更新なし
				return;
			}
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + status);
			}

			File filesDir = context_.getFilesDir();
			ZipInputStream zip = new ZipInputStream(connection.getInputStream());
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					String name = entry.getName();
					// html/ と img/ の下のファイルだけを差し替える
					if (entry.isDirectory() || name.contains("..")
							|| !(name.startsWith("html/") || name.startsWith("img/"))) {
						continue;
					}
					File dest = new File(filesDir, name);
					// The zip may hold no entries for parent folders, so they are created here.
					dest.getParentFile().mkdirs();
					// writeFile reads until this entry ends and leaves the zip open for the next
					// one. If a failure happens partway, the earlier files are already replaced
					// and Last-Modified is not saved, so the next run downloads the whole zip
					// again.
					writeFile(zip, dest);
				}
			} finally {
				zip.close();
			}

			// 適用したパッケージの Last-Modified を保存する
			ContentValues values = new ContentValues();
			// Stores the header from this response as the next If-Modified-Since value; if the
			// header is missing, null is stored and the next request has no condition.
			values.put("update_last_modified", connection.getHeaderField("Last-Modified"));
			mDB = new MySQLiteOpenHelper(context_).getReadableDatabase();
			try {
				mDB.update("sys_settei", values, "pk_sys_settei=?", new String[] { "3" });
			} finally {
				mDB.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static void endOfUpdate(Activity activity) {
		if (activity instanceof MyResourceUpdateInterface) {
			((MyResourceUpdateInterface) activity).endOfUpdate();
		}
	}
}
