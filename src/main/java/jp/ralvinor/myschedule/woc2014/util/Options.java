/*
 * Compile-time feature switches for optional screen elements; all four are set to true and, as
 * static final constants, are inlined where used.
 */
package jp.ralvinor.myschedule.woc2014.util;

public class Options {
	/**
	 * 抄録評価のオプション
	 * 日程表のスライドタグに抄録検索・抄録評価
	 */
	public static final boolean IS_SESSION_SHOROKU_EVALUATE = true;
	
	/**
	 * 「バナーあり」
	 */
	public static final boolean IS_BANNER = true;
	
	/**
	 * 日程表ギャラリーwidget
	 */
	public static final boolean IS_NITTEIHYO_GAKKAI_SLIDER = true;
	
	/**
	 * 日程表のスライドタグに分野表示
	 */
	public static final boolean IS_NITTEIHYO_BUNYA = true;
}
