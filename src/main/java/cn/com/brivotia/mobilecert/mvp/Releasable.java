/*
 * Lets an owner drop the resources an object holds when it ends.
 */
package cn.com.brivotia.mobilecert.mvp;

public interface Releasable {
    /**
     * 释放持有的资源
     */
    void release();
}
