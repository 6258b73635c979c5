/*
 * Fetches the user's message list from the server, stores each entry through insertNews, then
 * raises a notification and a refresh broadcast. The network call blocks, so getMsgData must run
 * off the main thread. It returns true only when the response passed CheckData.
 */
package com.elbefen.bjrs.helper;

import android.content.Context;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.mynciclib.helper.IntentDispose;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgHelper {


    public static boolean getMsgData(Context context) {

        boolean result = false;

        // With no user logged in, no request is made and the result is false.
        if (UserHelper.userId.isEmpty()) {
            return result;
        }

        try {
            String resultStr = MsgNetDataLayer.http_get_msg_list("0");
            JSONObject resultJO = new JSONObject(resultStr);
            if (CheckData.checkData(context, resultJO) == 0) {
                final JSONArray msgListArray = new JSONArray(CheckData.parseData(resultJO));
                for (int i = 0; i < msgListArray.length(); i++) {
                    // Each item has its own try, so one bad entry does not stop the rest.
                    // Duplicates return -2, so re-fetching the list is harmless.
                    try {
                        ApplicationApp.bjrsDB.insertNews(msgListArray.getJSONObject(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The notification fires whenever the list is non-empty, even if every entry was a
                // duplicate.
                if (msgListArray.length() > 0)
                    ApplicationApp.appnotification.addMsgNotificaction();


                // The refresh broadcast goes out on every accepted response, including an empty
                // list.
                IntentDispose.sendBroadcast(context,context.getPackageName()+".refreshmsg");
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


}
