/*
 * Holds one static text size shared across screens, zero until set.
 */
package jp.ralvinor.myschedule.woc2014;

public class MyFontSize {

	public static int fontSize_ = 0 ;

	public MyFontSize() {}
}
