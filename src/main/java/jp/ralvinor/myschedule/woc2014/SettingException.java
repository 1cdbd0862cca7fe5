/*
 * Checked exception that only carries a message string to Exception.
 */
package jp.ralvinor.myschedule.woc2014;

/**
 * 設定ファイルの内容に問題がある場合に発生するException
 */
class SettingException extends Exception {
	private static final long serialVersionUID = 1L;

	public SettingException(String string) {
        super(string);
    }
}
