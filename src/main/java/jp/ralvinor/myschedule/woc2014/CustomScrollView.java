/*
 * Horizontal scroll view that forwards each scroll change to a ScrollViewListener set after
 * construction.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/* ----------------------------------------------------------------------------------
 * 機能  ：スクロール位置の変化をScrollViewListenerに知らせる横スクロールビュー
 * ---------------------------------------------------------------------------------- */
public class CustomScrollView extends HorizontalScrollView {

	private ScrollViewListener scrollViewListener_ = null;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		scrollViewListener_ = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		// The superclass runs first, and nothing is forwarded while no listener is set.
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollViewListener_ != null) {
			// Passes itself along with the new and old offsets, so one listener can tell several
			// views apart.
			scrollViewListener_.onScrollChanged(this, x, y, oldX, oldY);
		}
	}
}
