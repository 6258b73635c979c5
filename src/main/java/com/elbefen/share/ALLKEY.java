package com.elbefen.share;

/**
 * Keys and addresses of the outside share, login and payment services. The values are
 * placeholders: put the project's registered keys here.
 */
public class ALLKEY {

    /** WeChat open platform app id (share and login). */
    public static String WX_APP_ID = "wx0000000000000000";
    /** WeChat app secret, sent with the login code to fetch the access token. */
    public static String WX_APP_SECRET = "00000000000000000000000000000000";
    /** WeChat address that trades the login code for an access token. */
    public static String WX_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token";

    /** QQ connect app id (share and login). */
    public static String QQ_APPID = "100000000";
    /** QQ address that answers the signed-in user's profile. */
    public static String QQ_USERINFO_URL = "https://graph.qq.com/user/get_user_info";
}
