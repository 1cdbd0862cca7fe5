/*
 * Scrolls a single large child both horizontally and vertically by dragging, and keeps two sibling
 * views in step with it. The child is measured without size limits, so it can be larger than the
 * frame. Touch handling runs in two stages: onInterceptTouchEvent lets taps reach the child until
 * the finger moves past the touch slop, and then onTouchEvent scrolls by each move's delta. Every
 * scroll passes through the clamped scrollTo, and onScrollChanged forwards the new x to the header
 * and the new y to the column beside it.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/* ----------------------------------------------------------------------------------
 * 機能  ：日程表本体（R.id.scene_scroller）の縦横スクロール
 *         本体の位置に合わせて、同じ親にある時間ヘッダー（R.id.horizontalScrollView）を横に、
 *         会場列（R.id.scrollView）を縦にスクロールさせる。タップは子（セッションラベル）に渡す。
 * ---------------------------------------------------------------------------------- */
public class TwoWayScrollView extends FrameLayout {

	/**
	 * Distance in pixels, scaled for screen density, that a finger must move before the gesture
	 * counts as a drag.
	 */
	private int   touchSlop_;
	/**
	 * Last finger position; set on ACTION_DOWN and advanced in onTouchEvent only by the whole
	 * pixels actually scrolled.
	 */
	private float lastX_;
	private float lastY_;
	/**
	 * Set on the first move past the slop and cleared only on the next ACTION_DOWN, so the rest of
	 * the gesture stays intercepted.
	 */
	private boolean dragging_;

	public TwoWayScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop_ = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		// 子は縦横とも枠に縛られない大きさで測る
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// With UNSPECIFIED specs the child keeps its own size; if it were held to the frame's size
		// there would be nothing to scroll.
		child.measure(getChildMeasureSpec(unspecified, 0, child.getLayoutParams().width),
				getChildMeasureSpec(unspecified, 0, child.getLayoutParams().height));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX_ = ev.getX();
			lastY_ = ev.getY();
			dragging_ = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a move past the touch slop is a drag; a tap stays with the label.
			if (Math.abs(ev.getX() - lastX_) > touchSlop_ || Math.abs(ev.getY() - lastY_) > touchSlop_) {
				dragging_ = true;
			}
			break;
		}
		// Returning true takes the gesture away from the child, and later events then arrive at
		// onTouchEvent.
		return dragging_;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Finger moving left gives a positive dx, so the content scrolls right; for example,
			// lastX_ 100 and x 90 give dx 10.
			int dx = (int) (lastX_ - ev.getX());
			int dy = (int) (lastY_ - ev.getY());
			scrollBy(dx, dy);
			// Only the truncated amount is subtracted, so a fraction carries over: lastX_ 100 and
			// x 89.6 give dx 10 and lastX_ 90, which keeps the 0.4.
			lastX_ -= dx;
			lastY_ -= dy;
		}
		// Always consumes the event so the view keeps getting the rest of the gesture.
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		// 子の端を越えないように丸める
		View child = getChildAt(0);
		// Limits x to 0 through (child width − view width); a 1200-wide child in a 400-wide view
		// allows 0..800, and a child narrower than the view pins x at 0.
		x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
		y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		View parent = (View) getParent();
		// Header follows only x and the column follows only y, so each moves along its own axis.
		parent.findViewById(R.id.horizontalScrollView).scrollTo(x, 0);
		parent.findViewById(R.id.scrollView).scrollTo(0, y);
	}
}
