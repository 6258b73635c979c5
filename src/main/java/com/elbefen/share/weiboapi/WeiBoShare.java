/*
 * Shares through the Weibo app by sending a plain-text ACTION_SEND limited to its package. Both
 * sendMessage overloads use only the message's mediaObject, and only its title and actionUrl. The
 * share is started for a result, so that onActivityResult can report the outcome with a toast.
 */
package com.elbefen.share.weiboapi;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.elbefen.mynciclib.helper.DataDispose;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

/**
 * Weibo share: hands the message's title and link to the installed Weibo client. The activity
 * that shares must forward its results to {@link #onActivityResult}.
 */
public class WeiBoShare {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    /**
     * This request code ties a returned result to this share.
     */
    private static final int REQUEST_SHARE = 32973;

    private Activity activity;

    public WeiBoShare(Activity activity) {
        this.activity = activity;
    }

    /** True when a Weibo client is installed to take the message. */
    public boolean canSendMulMessage() {
        return DataDispose.isApplicationInstalled(activity, WEIBO_PACKAGE);
    }

    public void sendMessage(WeiboMultiMessage message) {
        send(message.mediaObject);
    }

    public void sendMessage(WeiboMessage message) {
        send(message.mediaObject);
    }

    private void send(BaseMediaObject media) {
        // Checked again here, because callers may send without first calling canSendMulMessage.
        if (!DataDispose.isApplicationInstalled(activity, WEIBO_PACKAGE)) {
            Toast.makeText(activity, "请检查您的手机是否安装了微博！或者升级微博版本！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(WEIBO_PACKAGE);
        // The title and link are joined with one space; for example, title "Spring" and link "u"
        // give "Spring u".
        intent.putExtra(Intent.EXTRA_TEXT, media.title + " " + media.actionUrl);
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SHARE) {
            // Any result other than RESULT_OK counts as a cancel.
            Toast.makeText(activity, resultCode == Activity.RESULT_OK ? "分享成功" : "分享取消", Toast.LENGTH_SHORT).show();
        }
    }
}
