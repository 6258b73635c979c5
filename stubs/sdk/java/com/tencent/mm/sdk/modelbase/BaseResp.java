// Stand-in for the WeChat SDK: common type of WeChat's answers, handed to
// IWXAPIEventHandler.onResp.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public static final int ERR_OK = 0;

    public int errCode;
}
