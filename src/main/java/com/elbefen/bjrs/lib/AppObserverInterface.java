/*
 * Callback contract that tells listeners a user has logged in or out.
 */
package com.elbefen.bjrs.lib;

public interface AppObserverInterface {
    void onUserLogout(String msg);                           //登陆取消
    void onUserLogin();                           //登陆成功
}
