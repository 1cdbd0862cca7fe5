/*
 * Linear layout that infers the soft keyboard's visibility from its own height changes and reports
 * it to one listener.
 */
package jp.ralvinor.myschedule.woc2014;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/* ----------------------------------------------------------------------------------
 * 機能  ：ソフトキーボードの表示/非表示を自身の高さの変化から判断して知らせるレイアウト
 *         （画面がキーボード分縮む adjustResize の時に働く）
 * ---------------------------------------------------------------------------------- */
public class DetectableSoftKeyLayout extends LinearLayout {

	/**
	 * ソフトキーボードの表示状態の通知先
	 */
	public interface OnSoftKeyShownListener {
		/**
		 * @param isShown true : 表示状態 false : 非表示状態
		 */
		void onSoftKeyShown(boolean isShown);
	}

	private OnSoftKeyShownListener listener_ = null;

	public DetectableSoftKeyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener is kept; a later call replaces it, and null stops reporting.
	 */
	public void setListener(OnSoftKeyShownListener listener) {
		listener_ = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// For example, 1200 to 700 reports true (shown), and 700 to 1200 reports false; a
		// width-only change reports nothing.
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (oldh 0) is no change. A lower height means the keyboard took the
		// space; a taller one means it went away.
		if (listener_ != null && oldh > 0 && h != oldh) {
			listener_.onSoftKeyShown(h < oldh);
		}
	}
}
