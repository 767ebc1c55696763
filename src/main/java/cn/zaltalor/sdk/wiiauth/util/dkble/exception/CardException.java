/*
 * Checked exception that carries only a message string, so callers must catch or declare it.
 */
package cn.zaltalor.sdk.wiiauth.util.dkble.exception;

/** 与卡片或云解码服务器交换数据失败 */
public class CardException extends Exception {
    public CardException(String message) {
        super(message);
    }
}
