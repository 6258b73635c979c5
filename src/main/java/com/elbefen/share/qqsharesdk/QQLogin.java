/*
 * Runs QQ login in two steps. qqlogin starts the SDK login with scope "all", and the SDK's answer
 * reaches loginListener, which passes the login JSON to the caller and then requests the user
 * profile with its access_token and openid. The profile comes back through the same interface
 * together with the login JSON, so a caller always receives getlogindata before getldetaildata.
 * Errors and cancels only show a toast and never reach the interface.
 */
package com.elbefen.share.qqsharesdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elbefen.share.ALLKEY;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ login: signs in through the QQ SDK, then fetches the user's profile and hands both to
 * the caller's {@link qqlogininterface}. The calling activity must forward its results for
 * request codes 11101/10102 to {@code Tencent.onActivityResultData(..., loginListener)}.
 */
public class QQLogin {

    private Context context;
    private qqlogininterface loginInterface;
    private Tencent mTencent;

    /** Receives the QQ SDK's login answer. */
    public IUiListener loginListener = new IUiListener() {

        @Override
        public void onComplete(Object response) {
            // A successful answer is cast straight to JSONObject, the form from which getUserInfo
            // reads its token fields.
            JSONObject login = (JSONObject) response;
            loginInterface.getlogindata(login);
            getUserInfo(login);
        }

        @Override
        public void onError(UiError error) {
            Toast.makeText(context, "QQ登录失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, "QQ登录取消", Toast.LENGTH_SHORT).show();
        }
    };

    public QQLogin(Context context, qqlogininterface loginInterface) {
        this.context = context;
        this.loginInterface = loginInterface;
        mTencent = Tencent.createInstance(ALLKEY.QQ_APPID, context);
    }

    /** Starts the QQ login; context must be an Activity. */
    public void qqlogin() {
        mTencent.login((Activity) context, "all", loginListener);
    }

    private void getUserInfo(final JSONObject login) {
        // optString gives an empty value for a missing field, so the request is still sent and the
        // server's ret value decides the outcome.
        String url = Uri.parse(ALLKEY.QQ_USERINFO_URL).buildUpon()
                .appendQueryParameter("access_token", login.optString("access_token"))
                .appendQueryParameter("oauth_consumer_key", ALLKEY.QQ_APPID)
                .appendQueryParameter("openid", login.optString("openid"))
                .build().toString();
        // A null body makes Volley send a GET, and its listeners run on the main thread, where the
        // toasts can be shown.
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject userInfo) {
                        // ret 0 means the profile came back.
                        if (userInfo.optInt("ret", -1) == 0) {
                            loginInterface.getldetaildata(login, userInfo);
                        } else {
                            Toast.makeText(context, "获取QQ用户信息失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "获取QQ用户信息失败", Toast.LENGTH_SHORT).show();
                    }
                });
        // Each profile request creates its own request queue from the stored context.
        Volley.newRequestQueue(context).add(request);
    }
}
