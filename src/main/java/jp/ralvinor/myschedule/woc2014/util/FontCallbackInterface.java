/*
 * Callback that FontUtil requires its host activity to implement, invoked once after each font
 * size change.
 */
package jp.ralvinor.myschedule.woc2014.util;

public interface FontCallbackInterface {

	/** フォント変更後に1回呼ばれるメソッド */
	public void doToModifyFont();
}
