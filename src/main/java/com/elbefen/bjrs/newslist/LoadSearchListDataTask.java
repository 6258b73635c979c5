/*
 * Same paging list as the plain article loader, but every request also carries the current search
 * word. A blank word never reaches the network: setSearchWord clears the list itself, and
 * startLoad only stops the spinner. When a first page arrives, the query and the row count choose
 * between emptyview, no_search_img or neither. Later pages are appended, and a tap on a row opens
 * that article in a web view.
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

public class LoadSearchListDataTask extends LoadMoreDataTask {
    public Handler handler;
    String typeid;
    public New_NewList_Adapter adapter = null;
    LoadPageRunnable loadRunnable = null;

    Context context;

    public final int UPLOAD_SHOW_TOAST = 2;
    public final int UPLOAD_LOAD_FAIL = 3;
    public final int UPLOAD_LOAD_SUCCESS = 4;
    public final int UPLOAD_RELOAD = 5;


    ListView listView;

    private String toastStr = "";
    JSONArray loadArray;
    View emptyview, no_search_img;
    /**
     * Read by the worker when it sends its request and by handler when page 0 arrives, so a word
     * changed in between affects only which placeholder shows.
     */
    String searchStr = "";

    /**
     * emptyview and no_search_img must be non-null here. A blank query stops the running load and
     * clears the list without any request; any other query reloads from the first page.
     */
    public void setSearchWord(String searchStr) {
        this.searchStr = searchStr;
        if(searchStr.trim().isEmpty()){
            stopLoad();
            // The stopped load will post nothing, so the loading state and spinner are cleared
            // here instead.
            loadFinish(false);
            emptyview.setVisibility(View.VISIBLE);
            no_search_img.setVisibility(View.GONE);
            // An empty array replaces the list, so the old results go away even though no load
            // finished.
            adapter.setListData(new JSONArray());
        }else{
            reload();
        }

    }

    public LoadSearchListDataTask(Context contxt, SwipeRefreshLayout mSwipeRefresh, ListView tlistView, View emptyview, View no_search, String typeid) {
        super(contxt, mSwipeRefresh, tlistView);
        context = contxt;
        this.emptyview = emptyview;
        this.no_search_img = no_search;
        listView = tlistView;
        this.typeid = typeid;
        adapter = new New_NewList_Adapter(contxt);
        listView.setAdapter(adapter);

        // Built with the no-argument Handler, so the constructor must run on the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case UPLOAD_SHOW_TOAST:
                        Toast.makeText(LoadSearchListDataTask.this.context, toastStr, Toast.LENGTH_SHORT).show();
                        break;
                    case UPLOAD_LOAD_FAIL:
                        loadFinish(false);

                        break;
                    case UPLOAD_LOAD_SUCCESS:
                        loadArray = (JSONArray) msg.obj;
                        loadFinish(true);
                        adapter.addListData(loadArray);
                        break;
                    case UPLOAD_RELOAD:
                        loadArray = (JSONArray) msg.obj;
                        // Only emptyview is null-checked, yet no_search_img is used in each branch
                        // too.
                        if (emptyview != null) {
                            // For an empty page: no query shows emptyview, a query such as "abc"
                            // shows no_search_img. For a non-empty page, both are hidden.
                            if (loadArray.length() == 0&&searchStr.isEmpty()) {
                                emptyview.setVisibility(View.VISIBLE);
                                no_search_img.setVisibility(View.GONE);
                            }else if(loadArray.length() == 0&&!searchStr.isEmpty()){
                                emptyview.setVisibility(View.GONE);
                                no_search_img.setVisibility(View.VISIBLE);
                            }else{
                                emptyview.setVisibility(View.GONE);
                                no_search_img.setVisibility(View.GONE);
                            }
                        }
                        loadFinish(true);
                        adapter.setListData(loadArray);
                        break;
                }
            }
        };


        // position indexes the adapter's list data directly, so row n opens the n-th article's id
        // and title.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                b.putString("url", "http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=" + adapter.getListData().optJSONObject(position).optString("id"));
                b.putString("title", adapter.getListData().optJSONObject(position).optString("title"));
                IntentDispose.startActivity(context, Activity_ShareWebView.class, b);

            }
        });

        // Hooks up scrolling and refresh only once adapter and handler are ready.
        addLoadListener();

    }


    @Override
    protected void startLoad(int loadid) {
        // With a blank word no thread starts, and isLoading, set by the caller, stays true until
        // loadFinish runs. Until then, scrolling starts no load.
        if(searchStr.trim().isEmpty()){
           mSwipeRefresh.setRefreshing(false);
        }else {
            // A new runnable per load replaces the old one, so stopLoad reaches only the newest.
            loadRunnable = new LoadPageRunnable(loadid);
            new Thread(loadRunnable).start();
        }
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

                // searchStr is read here when the request is made, and loadid is "0" for a first
                // page or the last shown row's id.
                String result = NetDataLayer.http_get_articles(typeid, loadid + "", searchStr);

                // A load stopped during the request returns without any message and leaves
                // loadFinish to the load that replaced it.
                if (stopLoad)
                    return;


                JSONObject jo = new JSONObject(result);

                // Only a check result of 0 counts as success; anything else goes to the failure
                // messages below.
                if (CheckData.checkData(context, jo) == 0) {

                    String data = CheckData.parseData(jo);
                    if (stopLoad)
                        return;
                    // An empty data string gives an empty page instead of a parse error.
                    if (data.length() == 0) {
                        loadArray = new JSONArray();
                    } else {
                        loadArray = new JSONArray(data);
                    }


                    // An empty page sets the end flag, and onScroll then starts no more loads
                    // until a refresh or a new word.
                    if (loadArray.length() == 0) {
                        setIsEnd(true);
                    } else {
                        setIsEnd(false);
                    }

                    if (loadArray == null)
                        loadArray = new JSONArray();

                    // The last row's id becomes the next load-more key. For example, a page ending
                    // with id 120 makes the next request use "120".
                    if (loadArray.length() > 0)
                        lastid = loadArray.optJSONObject(loadArray.length() - 1).optInt("id");
                    // A page loaded from id 0 replaces the list and sets the placeholders; any
                    // later page is appended.
                    if (loadid == 0)
                        handler.obtainMessage(UPLOAD_RELOAD, loadArray).sendToTarget();
                    else
                        handler.obtainMessage(UPLOAD_LOAD_SUCCESS, loadArray).sendToTarget();
                    // Skips the failure messages below.
                    return;
                }


            } catch (Exception e) {
                e.printStackTrace();

            }
            // A failed first page shows a toast. A failed load-more only ends the loading state,
            // so the next scroll retries it.
            if (loadid == 0) {
                toastStr = "更新数据失败，请检查网络配置！";
                DLog.e("PPGroupListDataTask", toastStr);
                handler.sendEmptyMessage(UPLOAD_SHOW_TOAST);

            }

            // Sent on every failure so the loading state clears and the spinner stops.
            handler.sendEmptyMessage(UPLOAD_LOAD_FAIL);


        }

    }
}
