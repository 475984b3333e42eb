/*
 * Empty view contract; the confirm model keeps a reference to it.
 */
package cn.com.brivotia.mobilecert.sign.signconfirm;

public interface SignConfirmView {
	
	
}
