/*
 * Declares no methods; it only types the views passed to the unlock-code presenter.
 */
package cn.com.brivotia.mobilecert.user.unlockcode;

interface UnLockCodeCallback {

}
