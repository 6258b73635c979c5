/*
 * Builds the form body from the user's id and token and posts it to get_msg_list on the app host.
 * It returns the raw response text for the caller to parse.
 */
package com.elbefen.bjrs.helper;

import android.util.Log;

import com.elbefen.bjrs.ApplicationApp;

public class MsgNetDataLayer {

    public static String http_get_msg_list(String lastid) {

        Log.e("tag", "http_get_msg_list");

      // isread is always 0 here, and only lastid comes from the caller.
      String write_data = "clienttype=1&uid="+UserHelper.userId
              +"&scode="+UserHelper.token
              +"&isread=0&lastid="+lastid;

        return NetDataLayer.get_Http_Post(
                "http://" + ApplicationApp.ipAdd
                        + "/api.php?action=get_msg_list", write_data);
    }

}
