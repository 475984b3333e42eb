/*
 * Marker interface the text-signing screen implements; it declares no callbacks.
 */
package cn.com.brivotia.mobilecert.sign.digsign;

public interface DigSignView {
}
