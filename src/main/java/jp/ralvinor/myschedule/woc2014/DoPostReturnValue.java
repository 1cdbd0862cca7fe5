package jp.ralvinor.myschedule.woc2014;

/**
 * POSTの返値（エラー有無・エラーメッセージに加え、受信した文字列を保持する）
 */
public class DoPostReturnValue extends ReturnValue {

	/** 受信したレスポンスの本文（UTF-8）。エラー時は null */
	public String jsonString_ = null;

}
