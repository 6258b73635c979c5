/*
 * Invisible activity that WeChat opens with its reply. It hands the intent to the WeChat API,
 * which reports back through onResp, and then closes.
 */
package com.elbefen.bjrs.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.elbefen.share.ALLKEY;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat comes back here with its answer. A granted login is passed on to Activity_Login as the
 * "<package>.wxlogin" local broadcast (it never leaves the app), whose "url" extra fetches the
 * access token.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish follows at once, so this activity never stays on screen.
        WXAPIFactory.createWXAPI(this, ALLKEY.WX_APP_ID, false).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful login reply is passed on. Share replies, cancels and errors end here
        // with nothing sent.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ERR_OK) {
            // The token request is built from the app id, the app secret and the one-time code in
            // the reply.
            String url = ALLKEY.WX_TOKEN_URL + "?appid=" + ALLKEY.WX_APP_ID + "&secret=" + ALLKEY.WX_APP_SECRET
                    + "&code=" + ((SendAuth.Resp) resp).code + "&grant_type=authorization_code";
            Intent intent = new Intent(getPackageName() + ".wxlogin");
            intent.putExtra("action", "wxlogin");
            intent.putExtra("url", url);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
