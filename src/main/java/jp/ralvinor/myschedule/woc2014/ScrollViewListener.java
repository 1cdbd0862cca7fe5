/*
 * Callback receiving CustomScrollView scroll changes with new and previous offsets.
 */
package jp.ralvinor.myschedule.woc2014;

public interface ScrollViewListener {
	
	void onScrollChanged
		(CustomScrollView scrollView,
		 int x,
		 int y,
		 int oldX,
		 int oldY);
	
}
