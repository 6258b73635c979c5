/*
 * Runs an Alipay payment for one order. It shows a progress dialog, calls PayTask on a new thread,
 * then returns to the main thread to dismiss the dialog and broadcast the result. Nothing is
 * returned to the caller: a receiver registered for the action given to the constructor gets the
 * outcome.
 */
package com.elbefen.zhifu.zhifubao;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.elbefen.mynciclib.lib.BaseDialog;

import org.json.JSONObject;

import java.util.Map;

/**
 * Alipay payment. The order JSON carries the server-signed order string in "orderinfo". The
 * answer goes out as a broadcast with the caller's action and the extras "resultStatus"
 * ("9000" = paid) and "memo".
 */
public class ZhiFuBao {

    private Activity activity;
    private int dialogStyle;
    private String resultAction;

    public ZhiFuBao(Activity activity, int dialogStyle, String resultBroadcastAction) {
        this.activity = activity;
        this.dialogStyle = dialogStyle;
        this.resultAction = resultBroadcastAction;
    }

    public void zhifubaopay(JSONObject order) {
        // A missing field yields an empty order string, which is still passed to PayTask.
        final String orderInfo = order.optString("orderinfo");
        // The dialog is created and shown on the calling thread, so zhifubaopay has to be called
        // from the main thread.
        final BaseDialog dialog = new BaseDialog(activity, "progressbar", dialogStyle, null);
        dialog.setProgressText("正在支付...");
        dialog.show();
        // PayTask blocks until the payment ends, so it must not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                // The dialog and the broadcast are touched only on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Intent intent = new Intent(resultAction);
                        // setPackage keeps the broadcast inside this app, so only its own
                        // receivers get the payment result.
                        intent.setPackage(activity.getPackageName());
                        intent.putExtra("resultStatus", result.get("resultStatus"));
                        intent.putExtra("memo", result.get("memo"));
                        activity.sendBroadcast(intent);
                    }
                });
            }
        }).start();
    }
}
