/*
 * Marker interface the file-signing screen implements; it declares no callbacks.
 */
package cn.com.brivotia.mobilecert.sign.filesign;

public interface FileSignView {
}
