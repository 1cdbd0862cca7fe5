/*
 * Shows the venue menu and opens the screen for the tapped row: an access HTML page, or a facility
 * screen for one of three facility ids.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/** 会場・施設 */
public class VenueActivity extends MenuEnhanceActivity {
    
  /**
   * ICON and text_ are assigned before super.onCreate, so they are already set while the
   * superclass's onCreate runs.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 画像・表示名の配列を定義
    ICON = new int[] {R.drawable.venue_access, R.drawable.venue_map, R.drawable.venue_map, R.drawable.venue_map};
    text_ = getResources().getStringArray(R.array.venueNames);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.session_list_view);
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    startSecondActivity(position);
  }

  protected void startSecondActivity(int position) {
    Intent intent;

    // List rows 0 to 3 map to cases 1 to 4; any other position returns without starting anything.
    switch(position + 1) {
    case 1: // アクセス
      intent = new Intent(this, WebViewActivity.class);
      intent.putExtra("title", text_[0]);
      intent.putExtra("file", getString(R.string.accessHtml));
      break;

    case 2: // 東京国際フォーラム
      intent = new Intent(this, ShisetuBookmarkActivity.class);
      // The id resource must hold a decimal integer, or Integer.parseInt throws
      // NumberFormatException.
      intent.putExtra("id", Integer.parseInt(getString(R.string.tokyoInternationalForumID)));
      break;

    case 3: // 帝国ホテル
      intent = new Intent(this, ShisetuBookmarkActivity.class);
      intent.putExtra("id", Integer.parseInt(getString(R.string.imperialHotelID)));
      break;

    case 4: // 東京ビッグサイト
      intent = new Intent(this, ShisetuBookmarkActivity.class);
      intent.putExtra("id", Integer.parseInt(getString(R.string.tokyoBigSightID)));
      break;

    default:
      return;
    }
    
    startActivity(intent);
  }

}
