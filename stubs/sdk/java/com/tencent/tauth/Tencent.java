// Stand-in for the QQ SDK: there is no QQ client on this device, so login and share answer
// with an error at once. onActivityResultData hands on a login answer carried in the result
// Intent's extra "response" (a JSON string: openid, access_token, expires_in), the way a test
// plays the QQ client's part; a result without it counts as cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(-1, "未安装QQ"));
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(-1, "未安装QQ"));
    }

    /**
     * requestCode is ignored, so any result reaches listener; QQ's SDK acts only on its own
     * request codes.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        String response = data == null ? null : data.getStringExtra("response");
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
        return true;
    }
}
