// Stand-in for the Weibo SDK: the message form of newer Weibo clients.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public BaseMediaObject mediaObject;
}
