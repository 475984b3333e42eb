/*
 * Contract between the text-signing screen and its logic: read and store the sign mode, sign text
 * three ways, and release held references.
 */
package cn.com.brivotia.mobilecert.sign.digsign;

import cn.com.brivotia.mobilecert.mvp.Releasable;

public interface DigSignPresenter extends Releasable {

    int getSignMode();

    String signData(String pwd, String plainText, String certId);

    void setSignMode(int signMode);

    String signDetached(String pwd, String plainText, String certId);

    String signAttached(String pwd, String plainText, String certId);

    @Override
    void release();

}
