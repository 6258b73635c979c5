package com.elbefen.share.qqsharesdk;

import org.json.JSONObject;

/**
 * Answers of a QQ login started by {@link QQLogin}.
 */
public interface qqlogininterface {

    /** The login answer (openid, access_token, expires_in). */
    void getlogindata(JSONObject login);

    /** The login answer and the user's profile (nickname, gender, figureurl_qq_2). */
    void getldetaildata(JSONObject login, JSONObject userInfo);
}
