/*
 * Holds one news item read from a single JSON object of the array that News downloads. The
 * constructor is package-private so only News builds items, and every field is fixed once it has
 * been read.
 */
package jp.ralvinor.myschedule.woc2014;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせ1件（News の要素）。文字列は null にならない（無い項目は ""）。
 */
public class New {

	private int id_;
	private boolean important_;
	private String update_;
	private String detailUrl_;
	private String imageUrl_;
	/** 日時 "yyyy/MM/dd HH:mm" */
	private String date_;
	private String publisher_;
	private String title_;

	New(JSONObject json) throws JSONException {
		// id is required: if it is missing, getInt throws JSONException, and the whole News load
		// fails with it.
		id_ = json.getInt("id");
		// optBoolean gives false when the key is missing, so such an item counts as not important.
		important_ = json.optBoolean("important");
		update_ = getString(json, "update");
		detailUrl_ = getString(json, "detail_url");
		imageUrl_ = getString(json, "image_url");
		date_ = getString(json, "date");
		publisher_ = getString(json, "publisher");
		title_ = getString(json, "title");
	}

	private static String getString(JSONObject json, String name) throws JSONException {
		// isNull is true for a missing key and for JSON null, and both become "" here.
		return json.isNull(name) ? "" : json.getString(name);
	}

	public int getId() {
		return id_;
	}

	public boolean isImportant() {
		return important_;
	}

	public String getUpdate() {
		return update_;
	}

	public String getDetailUrl() {
		return detailUrl_;
	}

	public String getImageUrl() {
		return imageUrl_;
	}

	public String getDate() {
		return date_;
	}

	public String getPublisher() {
		return publisher_;
	}

	public String getTitle() {
		return title_;
	}
}
