/*
 * Shows exhibitor categories with the number of exhibitors in each, read from the local SQLite
 * database, and returns the chosen category to the screen that opened it. onCreate sets up the
 * bookmark toggle and attaches an adapter to the shared objects_ list. onResume and every toggle
 * call loadData, which refills that list in place from the query getSql builds, and then notify
 * the adapter. The bookmarkOnly_ flag drives the query filter, the toggle image and the result
 * intent, so all three follow the current toggle state.
 */
package jp.ralvinor.myschedule.woc2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TenjiCategoryActivity extends ListActivity {

	private CustomAdapter customAdapater_;
	private List<Category> objects_;
	private boolean bookmarkOnly_ = false;
	private ImageView bookmarkBtn_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tenji_category);

		// The activity must be started with extras; getExtras() returns null when there are none,
		// and this line would then throw.
		bookmarkOnly_ = this.getIntent().getExtras().getBoolean("bookmarkOnly");

		bookmarkBtn_ = (ImageView)findViewById(R.id.bookmarkBtn);
		bookmarkBtn_.setClickable(true);
		if (bookmarkOnly_) {
			bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_on);
		} else {
			bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_off);
		}
		// Shows the tap image on press and restores the normal image on any other action.
		// Returning false leaves the event unconsumed, so the click listener below still runs.
		bookmarkBtn_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (bookmarkOnly_) {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_on_tap);
					} else {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_off_tap);
					}
					break;
				default:
					if (bookmarkOnly_) {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_on);
					} else {
						bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_off);
					}
					break;
				}
				return false;
			}
		});
		bookmarkBtn_.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (bookmarkOnly_) {
					bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_off);
					bookmarkOnly_ = false;
				} else {
					bookmarkBtn_.setImageResource(R.drawable.bookmark_tenji_on);
					bookmarkOnly_ = true;
				}

				// The adapter wraps the same objects_ list, so refilling it and then notifying is
				// enough to redraw the rows.
				loadData();
				customAdapater_.notifyDataSetChanged();
			}
		});

		// The adapter keeps a reference to this exact list, so loadData must clear and refill it
		// rather than assign a new one.
		objects_ = new ArrayList<Category>();
		customAdapater_ = new CustomAdapter(
				this, 0, objects_);
		this.getListView().setAdapter(customAdapater_);
	}

	@Override
	public void onResume() {
		super.onResume();

		loadData();
		customAdapater_.notifyDataSetChanged();
	}

	/**
	 * データ取得
	 */
	private void loadData() {
		// Clearing first keeps a reload from appending a second copy of every category.
		objects_.clear();

		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(this.getApplicationContext());
		// MySQLiteOpenHelperを利用してDBを取得
		SQLiteDatabase mDB = helper.getWritableDatabase();
		Cursor cursor = null;
		try {
			// プロセスの再開でこの画面から始まった場合は MyFontSize が未読込（0）
			if (MyFontSize.fontSize_ == 0) {
				cursor = mDB.rawQuery("SELECT font_size FROM sys_settei WHERE pk_sys_settei = ?", new String[] {"3"});
				cursor.moveToFirst();
				MyFontSize.fontSize_ = cursor.getInt(0);
				// Closed here because the same variable is reused for the category query, and the
				// finally block closes only the last cursor.
				cursor.close();
			}
			cursor = mDB.rawQuery(getSql(), null);

			while (cursor.moveToNext()) {

				// The column order matches getSql's SELECT list: id, name, then the count.
				Category category = new Category(cursor.getInt(0),
						cursor.getString(1), cursor.getInt(2));
				objects_.add(category);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (mDB != null) {
				mDB.close();
			}
		}
	}

	private class Category {
		int id = 0;
		String name = "";
		int count = 0;

		public Category(int id, String name, int count) {
			this.id = id;
			this.name = name;
			this.count = count;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/**
	 * The inner joins drop categories that have no exhibitor in result_exhibitor, so those are
	 * missing from the list instead of showing a zero. With bookmarkOnly_ set, the subquery keeps
	 * only exhibitors that have a trn_bookmark_other row of type 1. A category with 5 exhibitors,
	 * 2 of them bookmarked, therefore shows 5 normally and 2 in bookmark mode. Rows are sorted by
	 * display_order.
	 */
	private String getSql() {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT mst_exhibitor_category.pk_mst_exhibitor_category, ");
		sql.append("mst_exhibitor_category.category_name, ");
		sql.append("COUNT (result_exhibitor.pk_trn_exhibitor) ");
		sql.append("FROM mst_exhibitor_category ");
		sql.append("INNER JOIN trn_exhibitor_category ");
		sql.append("ON mst_exhibitor_category.pk_mst_exhibitor_category = trn_exhibitor_category.fk_mst_exhibitor_category ");
		sql.append("INNER JOIN (");
		sql.append("SELECT pk_trn_exhibitor FROM trn_exhibitor");

		if (bookmarkOnly_) {
			sql.append(" INNER JOIN trn_bookmark_other ON trn_exhibitor.pk_trn_exhibitor = trn_bookmark_other.id");
			// WHERE 1 is always true, so only the type = 1 condition filters rows.
			sql.append(" WHERE 1 AND trn_bookmark_other.type = 1");
		}

		sql.append(") AS result_exhibitor ");
		sql.append("ON trn_exhibitor_category.fk_trn_exhibitor = result_exhibitor.pk_trn_exhibitor ");
		sql.append("GROUP BY mst_exhibitor_category.pk_mst_exhibitor_category, mst_exhibitor_category.category_name ");
		sql.append("ORDER BY mst_exhibitor_category.display_order");

		return sql.toString();
	}

	/**
	 * リストアダプタ
	 *
	 */
	class CustomAdapter extends ArrayAdapter<Category> {
		private LayoutInflater layoutInflater_;

		private CustomAdapter(Context context, int textViewResourceId,
				List<Category> objects) {
			super(context, textViewResourceId, objects);

			layoutInflater_ = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rebuilds every row from scratch. A recycled view has its children removed, and then the
		 * name, count and arrow views are added again. The root of the row layout is cast to
		 * LinearLayout, and its tag holds the category id that the click listener reads.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Category category = getItem(position);
			if (null == convertView) {
				convertView = layoutInflater_.inflate(R.layout.tenji_category_row,
						null);
			} else {
				((LinearLayout) convertView).removeAllViews();
			}

			((LinearLayout) convertView).setTag(category.getId());
			((LinearLayout) convertView).setGravity(Gravity.CENTER_VERTICAL);
			((LinearLayout) convertView).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns the current bookmark flag and the row's category id to the caller
					// with RESULT_OK, then closes this screen.
					Intent intent = new Intent();
					intent.putExtra("bookmarkOnly", bookmarkOnly_);
					intent.putExtra("category", (Integer) v.getTag());
					setResult(RESULT_OK, intent);
					finish();
				}
			});

			TextView name = new TextView(getContext());
			name.setText(category.getName());
			// Uses the MyFontSize value, which loadData fills from sys_settei when it is still 0.
			name.setTextSize(MyFontSize.fontSize_);
			name.setTextColor(Color.BLACK);
			name.setSingleLine();
			name.setEllipsize(TextUtils.TruncateAt.END);
			// A weight of 1 lets the name take all leftover width, which keeps the count and arrow
			// at the right edge. Long names are cut to one line with a trailing ellipsis.
			LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			nameParams.leftMargin = (int) Common.spToPixel(5, getContext());
			name.setLayoutParams(nameParams);

			TextView count = new TextView(getContext());
			count.setText(Integer.toString(category.getCount()));
			count.setTextSize(MyFontSize.fontSize_);
			count.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			countParams.rightMargin = (int) Common.spToPixel(10, getContext());
			count.setLayoutParams(countParams);

			ImageView arrow = new ImageView(getContext());
			// The arrow bitmap is decoded from the image directory each time a row is built.
			arrow.setImageBitmap(BitmapFactory.decodeFile(new File(MyResources.getImgPath(), "arrow03.png").getPath()));
			LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT); //width,height
			arrow.setLayoutParams(arrowParams);

			((LinearLayout) convertView).addView(name);
			((LinearLayout) convertView).addView(count);
			((LinearLayout) convertView).addView(arrow);

			return convertView;
		}
	}
}
