/*
 * Fills a ListView with pages of articles for one typeid, using the paging and pull-to-refresh
 * rules of LoadMoreDataTask. Each startLoad runs a new LoadPageRunnable on its own thread. The
 * runnable fetches one page, decodes it to a JSONArray, updates the end flag and lastid, and posts
 * a message code to handler. On the main thread, page 0 replaces the adapter's data and sets
 * emptyview's visibility, later pages are appended, and a failure only ends the loading state.
 * Tapping a row opens an article web view built from that row's id and title.
 */
package com.elbefen.bjrs.newslist;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.bjrs.helper.CheckData;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.mynciclib.helper.IntentDispose;
import com.elbefen.mynciclib.lib.DLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadListDataTask extends LoadMoreDataTask {
    public Handler handler;

    public New_NewList_Adapter adapter = null;
    /**
     * Runnable of the most recent load; stopLoad reaches only this one, because each startLoad
     * replaces it.
     */
    LoadPageRunnable loadRunnable = null;

    Context context;

    /**
     * Message codes shared by the worker threads and handler; they must stay distinct.
     */
    public final int UPLOAD_SHOW_TOAST = 2;
    public final int UPLOAD_LOAD_FAIL = 3;
    public final int UPLOAD_LOAD_SUCCESS = 4;
    public final int UPLOAD_RELOAD = 5;


    ListView listView;
    String typeid;
    /**
     * Written by the worker just before it sends UPLOAD_SHOW_TOAST, and read by handler when it
     * shows the toast.
     */
    private String toastStr = "";
    JSONArray loadArray;
    View emptyview;

    public LoadListDataTask(Context contxt, SwipeRefreshLayout mSwipeRefresh, ListView tlistView, View emptyview, String typeid) {
        super(contxt, mSwipeRefresh, tlistView);
        context = contxt;
        this.emptyview = emptyview;
        listView = tlistView;
        this.typeid = typeid;
        adapter = new New_NewList_Adapter(contxt);
        listView.setAdapter(adapter);

        // The no-argument Handler binds to the looper of the constructing thread, so build this on
        // the main thread. The worker only posts message codes, with its page on success, and the
        // handler keeps that page in loadArray.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPLOAD_SHOW_TOAST:
                        Toast.makeText(LoadListDataTask.this.context, toastStr, Toast.LENGTH_SHORT).show();
                        break;
                    case UPLOAD_LOAD_FAIL:
                        loadFinish(false);

                        break;
                    case UPLOAD_LOAD_SUCCESS:
                        // loadFinish runs before the rows are added, so isLoading is cleared and
                        // the refresh spinner stops in the same message.
                        loadArray = (JSONArray) msg.obj;
                        loadFinish(true);
                        adapter.addListData(loadArray);
                        break;
                    // Sent only for loadid 0. For example, a first page with 0 rows shows
                    // emptyview, and one with 12 rows hides it and replaces the whole list.
                    case UPLOAD_RELOAD:
                        loadArray = (JSONArray) msg.obj;
                        if (emptyview != null) {
                            if (loadArray.length() == 0) {
                                emptyview.setVisibility(View.VISIBLE);
                            } else {
                                emptyview.setVisibility(View.GONE);
                            }
                        }
                        loadFinish(true);
                        adapter.setListData(loadArray);
                        break;
                }
            }
        };


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                // position indexes the adapter's list data directly, so row n opens the n-th
                // object's id under the address in ApplicationApp.ipAdd.
                b.putString("url", "http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=" + adapter.getListData().optJSONObject(position).optString("id"));
                b.putString("title", adapter.getListData().optJSONObject(position).optString("title"));
                IntentDispose.startActivity(context, Activity_ShareWebView.class, b);

            }
        });

        // Done last, so scroll and refresh events can start a load only after adapter and handler
        // exist.
        addLoadListener();

    }


    @Override
    protected void startLoad(int loadid) {
        // A fresh runnable and thread for each load, so a stop flag set on an earlier load does
        // not carry over to this one.
        loadRunnable = new LoadPageRunnable(loadid);
        new Thread(loadRunnable).start();
    }

    @Override
    protected void stopLoad() {
        if (loadRunnable != null)
            loadRunnable.stopLoad();
    }

    public class LoadPageRunnable implements Runnable {

        private int loadid = 0;

        private volatile boolean stopLoad = false;


        LoadPageRunnable(int loadid) {
            this.loadid = loadid;
        }

        public void stopLoad() {
            stopLoad = true;
        }

        @Override
        public void run() {
            // This load's own page, handed to the handler in its message: a load that ends at the
            // same time cannot put its page in place of this one.
            JSONArray loadArray;
            try {

                // loadid goes to the request as text: "0" for the first page, otherwise the id of
                // the last row already shown. The search argument is always empty here.
                String result = NetDataLayer.http_get_articles(typeid, loadid + "", "");

                // Checked once the blocking request returns. A stopped load exits without sending
                // any message, so its page is dropped and loadFinish is left to the load that
                // replaced it.
                if (stopLoad)
                    return;


                JSONObject jo = new JSONObject(result);

                // A result of 0 is the only success path; any other value falls through to the
                // failure messages below.
                if (CheckData.checkData(context, jo) == 0) {

                    String data = CheckData.parseData(jo);
                    if (stopLoad)
                        return;
                    // An empty data string counts as an empty page rather than a parse error.
                    if (data.length() == 0) {
                        loadArray = new JSONArray();
                    } else {
                        loadArray = new JSONArray(data);
                    }


                    // An empty page sets the end flag, so onScroll starts no more loads until a
                    // refresh clears it.
                    if (loadArray.length() == 0) {
                        setIsEnd(true);
                    } else {
                        setIsEnd(false);
                    }

                    if (loadArray == null)
                        loadArray = new JSONArray();

                    // The last row's id becomes the key for the next load-more. For example, a
                    // page ending with id 57 makes the next request use loadid "57".
                    if (loadArray.length() > 0)
                        lastid = loadArray.optJSONObject(loadArray.length() - 1).optInt("id");
                    // loadid 0 marks a reload, which replaces the list; any other id appends to
                    // it.
                    if (loadid == 0)
                        handler.obtainMessage(UPLOAD_RELOAD, loadArray).sendToTarget();
                    else
                        handler.obtainMessage(UPLOAD_LOAD_SUCCESS, loadArray).sendToTarget();
                    // Returning here skips the failure messages below.
                    return;
                }


            } catch (Exception e) {
                // Network and JSON errors end up on the same failure path as a non-zero check
                // result.
                e.printStackTrace();

            }
            // Only a failed first-page load shows a toast. A failed load-more just ends the
            // loading state, so the next scroll near the bottom tries again.
            if (loadid == 0) {
                toastStr = "更新数据失败，请检查网络配置！";
                DLog.e("PPGroupListDataTask", toastStr);
                handler.sendEmptyMessage(UPLOAD_SHOW_TOAST);

            }

            // Sent on every failure so that loadFinish clears isLoading and stops the spinner.
            handler.sendEmptyMessage(UPLOAD_LOAD_FAIL);


        }

    }
}
