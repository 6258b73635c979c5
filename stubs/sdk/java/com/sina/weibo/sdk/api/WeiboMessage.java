// Stand-in for the Weibo SDK: a message with one media object.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

    public BaseMediaObject mediaObject;
}
