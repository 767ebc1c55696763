/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.exception;

/** 读卡器未连接或没有应答 */
public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
