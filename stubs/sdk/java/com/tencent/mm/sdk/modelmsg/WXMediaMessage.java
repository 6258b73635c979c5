// Stand-in for the WeChat SDK: a shared message with its title, description and thumbnail.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {

    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    private Bitmap thumb;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Keeps the Bitmap; WeChat's SDK compresses it into thumbData instead.
     */
    public void setThumbImage(Bitmap bitmap) {
        thumb = bitmap;
    }
}
