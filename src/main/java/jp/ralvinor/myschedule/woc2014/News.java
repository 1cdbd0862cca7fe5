/*
 * Fetches a JSON array from a URL inside the constructor and turns each element into a New. The
 * network read runs on the calling thread and is blocking. Any HTTP, I/O or JSON failure is thrown
 * from the constructor, so a News object only exists once the whole list has been read.
 */
package jp.ralvinor.myschedule.woc2014;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * お知らせ一覧。URL から JSON 配列（1要素が1件）を取得して解析する。
 * 取得・解析に失敗した場合は例外を投げる。
 */
public class News {

	private List<New> list_ = new ArrayList<New>();

	public News(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		String text;
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Only 200 is accepted; a redirect or error status throws with the code in the
			// message.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024 * 4];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The body is fully buffered before it is decoded as UTF-8, so a multi-byte character
			// split across two reads is still decoded correctly.
			text = out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}

		// The top level must be an array; one bad element fails the whole list.
		JSONArray array = new JSONArray(text);
		for (int i = 0; i < array.length(); i++) {
			list_.add(new New(array.getJSONObject(i)));
		}
	}

	/**
	 * Returns the list this object holds, not a copy.
	 */
	public List<New> getList() {
		return list_;
	}

	/** 重要なお知らせがあるか */
	public boolean hasImportant() {
		// With an empty list both checks return false.
		for (New item : list_) {
			if (item.isImportant()) {
				return true;
			}
		}
		return false;
	}

	/** 重要でないお知らせがあるか */
	public boolean hasNotImportant() {
		for (New item : list_) {
			if (!item.isImportant()) {
				return true;
			}
		}
		return false;
	}
}
