/*
 * Callbacks the verify model uses to report progress and results.
 */
package cn.com.brivotia.mobilecert.sign.verify;

public interface VerifyView {

	public void showProgress();

	public void showError(String error);

	public void onVerifySuccess();

}
