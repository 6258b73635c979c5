/*
 * Base for list loaders that adds pull-to-refresh and load-more-on-scroll to a ListView.
 * Subclasses supply startLoad and stopLoad, and this class keeps isLoading, isEnd and lastid. A
 * lastid of 0 asks for the first page, and any other value asks for the page after that id.
 * addLoadListener must be called to hook up scrolling and refresh. loadFinish must be called when
 * each load ends, or no further load-more will start.
 */
package com.elbefen.bjrs.newslist;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.ListView;

public abstract class LoadMoreDataTask implements AbsListView.OnScrollListener {

    public SwipeRefreshLayout mSwipeRefresh;
    protected Context context;
    private ListView listView;
    /**
     * Load-more starts once fewer than this many rows remain below the visible ones.
     */
    private int forLoadCount = 10;
    public int lastid = 0;
    private boolean isEnd = false;
    /**
     * Keeps scrolling from starting a second load while one is running; cleared only by
     * loadFinish.
     */
    private boolean isLoading = false;

    public LoadMoreDataTask(Context contxt,SwipeRefreshLayout mSwipeRefresh, ListView listView) {
        this.context = contxt;
        this.mSwipeRefresh = mSwipeRefresh;
        this.listView = listView;

    }

    protected abstract void startLoad(int loadid);

    protected abstract void stopLoad();


    public void addLoadListener() {
        listView.setOnScrollListener(this);

        if (mSwipeRefresh != null)
            mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {


                @Override
                public void onRefresh() {
                    // A pull-to-refresh clears the end flag, stops the running load and restarts
                    // from lastid 0.
                    isEnd = false;
                    stopLoad();
                    lastid =  0;
                    isLoading = true;
                    startLoad(lastid);
                }

            });

    }

    public void setForLoadCount(int count) {
        forLoadCount = count;
    }

    public void setIsEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }

    /**
     * Unlike the refresh listener, this dereferences mSwipeRefresh without a null check, so it
     * needs a non-null layout.
     */
    public void reload() {
        mSwipeRefresh.setRefreshing(true);
        stopLoad();
        lastid =  0;
        isLoading = true;
        startLoad(lastid);
    }

    public void loadFinish(boolean isSuccess) {
        // Cleared on success and failure alike, so the next scroll can start another load.
        isLoading = false;
        if (mSwipeRefresh != null)
        mSwipeRefresh.setRefreshing(false);



    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // 列表滚动到顶部时才允许下拉刷新
        if (listView == null || listView.getChildCount() <= 0) {
            mSwipeRefresh.setEnabled(true);
        } else {
            boolean enable = listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0;
            mSwipeRefresh.setEnabled(enable);
        }

        // 距离底部不足forLoadCount项时加载更多
        if (!isLoading && !isLoading && forLoadCount > totalItemCount - visibleItemCount - firstVisibleItem && !isEnd) {

            isLoading = true;
            startLoad(lastid);
        }
    }
}
