/*
 * Result value carrying an error flag and its message.
 */
package jp.ralvinor.myschedule.woc2014;

/**
 * エラー有無とエラーメッセージを保持する返値
 */
public class ReturnValue {

	public boolean error_ = false;
	public String errorMessage_ = null;
	
}
