/*
 * Declares the callback that receives the raw answer of a version check.
 */
package com.elbefen.mynciclib.helper;

/**
 * 版本检查结果回调: HttpUpdateManager 在工作线程中传入服务器返回的原始 JSON, 失败时传入 ""
 */
public interface UpdateInterface {
    void getUpdateContent(String content);
}
