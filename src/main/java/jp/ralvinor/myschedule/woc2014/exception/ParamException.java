package jp.ralvinor.myschedule.woc2014.exception;

/**
 * パラメータ受け渡しに関する例外です。
 *
 */
public class ParamException extends RuntimeException {
	// 処理なし
}
