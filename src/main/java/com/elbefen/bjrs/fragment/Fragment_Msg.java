/*
 * Shows the current user's stored notices from the local bjrsMsg table in a list, reading them
 * thirty rows at a time in descending newsid order and loading further pages when the list is
 * scrolled to its top. Tapping a row marks it read in memory and in the database, then opens its
 * url in a web view or shows its text in a dialog. A long press offers deleting one notice or all
 * of them, and a pull-down refresh fetches new data in the background through MsgHelper. The
 * adapter, listData and the paging counters curPos and curChoosePos are shared by the query, tap
 * and long-press handlers.
 */
package com.elbefen.bjrs.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.bjrs.adapter.NewsContent;
import com.elbefen.bjrs.adapter.msgListViewAdapter;
import com.elbefen.bjrs.helper.MsgHelper;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogChooseListener;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The scroll callback both gates the pull-to-refresh gesture and triggers loading the next page.
 */
public class Fragment_Msg extends Fragment implements AbsListView.OnScrollListener {


    public static final Fragment_Msg newInstance() {
        return new Fragment_Msg();
    }

    private Activity activity;
    private View mview;

    SwipeRefreshLayout swiperefresh;
    private ListView msg_listview = null;
    private View error_view;
    private msgListViewAdapter adapter = null;
    /**
     * Row offset for the next query's LIMIT; it grows by 30 per query and drops by one per single
     * deletion.
     */
    private int curPos = 0;//下拉刷新页码
    List<NewsContent> listData = null;
    /**
     * Set while qureySQL runs, so that a nested call, such as one from a scroll callback during
     * the reload, returns at once.
     */
    private boolean isloadsql = false;
    /**
     * Count of rows from the first visible one to the end of listData, taken before a page is
     * appended so the same row can be reselected afterwards.
     */
    private int curChoosePos = 0;
    /**
     * Order matters: the long-press handler treats choice 0 as delete one, 1 as delete all and 2
     * as cancel.
     */
    String[] mItems = new String[]{"删除通知", "清除所有通知", "取消"};
    BaseDialog choosedialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity is kept in a field because the refresh worker and the dialogs use
        // it.
        activity = getActivity();
        mview = inflater.inflate(R.layout.fragment_msg, container, false);
        Init();
        addListener();
        return mview;
    }

    /**
     * 添加监听事件
     */
    private void addListener() {
        //点击打开通知
        msg_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The long-press handler returns false, so the same press can still arrive here as
                // a click; while the choice dialog is up that click is ignored.
                if (choosedialog != null && choosedialog.isShowing()) {
                    return;
                }
                // List positions count from the end of the data, so the index is mirrored; with 5
                // items, position 0 selects index 4 and position 4 selects index 0.
                pos = adapter.getListData().size() - pos - 1;
                NewsContent newsitem = adapter.getListData().get(pos);
                JSONObject newsObj = newsitem.contentJO;
                String url = newsObj.optString("url");
                String title = newsObj.optString("title");
                // Marks the notice read both in memory, so the row redraws at once, and in the
                // database by its newsid, so it stays read after a reload.
                adapter.getListData().get(pos).isread=1;
                adapter.notifyDataSetChanged();
                ApplicationApp.bjrsDB.updateIsRead(adapter.getListData().get(pos).newsid);
                // A non-blank url wins over any content text; blank or whitespace-only urls fall
                // through to the text dialog.
                if (url != null && url.trim().length() > 0) {
                    Intent intent = new Intent(activity, Activity_ShareWebView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", title);
                    bundle.putString("url", url);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    // With neither url nor content the tap only marks the notice read.
                    if (newsObj.optString("content").length() > 0) {
                        // The listener just closes the dialog; the title is hidden and only the
                        // first button gets a label.
                        BaseDialog showDialog = new BaseDialog(activity, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                            @Override
                            public void OnClick(Dialog dialog, View view, String editTextStr) {
                                dialog.dismiss();
                            }
                        });
                        showDialog.dialogtitle.setVisibility(View.GONE);
                        showDialog.setButtonText("关闭", "");
                        showDialog.setContentText(newsObj.optString("content"));
                        showDialog.show();
                    }
                }
            }
        });
        //长按选中
        msg_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // Uses the same mirroring as a tap, held as final so the dialog callback acts on
                // the row that was pressed.
                final int position = listData.size() - pos - 1;
                choosedialog = new BaseDialog(activity, "list_choose", ApplicationApp.DIALOG_STYLE, null);
                choosedialog.setCancelable(true);
                choosedialog.setCanceledOnTouchOutside(true);
                // 为列表设置监听器
                choosedialog.setTitleText("选择操作");
                choosedialog.setChooseItem(mItems, 16, new BaseDialogChooseListener() {
                    @Override
                    public void OnItemClick(Dialog dialog, View view, int itemid) {
                        dialog.dismiss();
                        if (itemid == 0) {
                            // Removes the row from the table by its id and from listData, so the
                            // stored rows and the list stay in step.
                            ApplicationApp.bjrsDB.execSQL("delete from bjrsMsg where newsid="+ adapter.getListData().get(position).newsid);
                            listData.remove(position);
                            // One row fewer is stored, so the next page starts one row earlier.
                            curPos--;
                            adapter.notifyDataSetChanged();
                            if (listData.size() == 0 && error_view != null) {
                                error_view.setVisibility(View.VISIBLE);
                            }
                        } else if (itemid == 1) {
                            // Deletes every stored notice of the current user, not just the pages
                            // loaded so far.
                            ApplicationApp.bjrsDB.execSQL("delete from bjrsMsg where uid=?", new Object[]{UserHelper.userId});
                            listData.clear();
                            adapter.notifyDataSetChanged();
                            if (error_view != null) {
                                error_view.setVisibility(View.VISIBLE);
                            }
                        } else if (itemid == 2) {
                            choosedialog.dismiss();
                        }
                    }
                });
                choosedialog.show();
                // Returning false leaves the press unconsumed; the click handler's dialog check
                // deals with the click that may follow.
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 初始化
     */
    private void Init() {
        activity = getActivity();
        swiperefresh = (SwipeRefreshLayout) mview.findViewById(R.id.swiperefresh);
        msg_listview = (ListView) mview.findViewById(R.id.msg_listview);
        // error_view is the empty-state view, shown whenever listData has no rows.
        error_view = mview.findViewById(R.id.error_view);
        // 初始化新闻列表数据
        listData = new ArrayList<NewsContent>();
        // 新建适配器
        adapter = new msgListViewAdapter(activity, listData);
        // 新闻列表添加适配器
        msg_listview.setAdapter(adapter);
        //添加滚动监听
        msg_listview.setOnScrollListener(this);
        //设置下拉刷新样式
        swiperefresh.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        swiperefresh.setProgressBackgroundColor(R.color.swipe_background_color);

        //设置下拉刷新的位置
        swiperefresh.setProgressViewOffset(false, 0, DataDispose.dip2px(getActivity(), 24.0F));

        //添加下拉刷新监听
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The fetch runs off the UI thread. Only the spinner and the failure toast go back
                // to the UI thread; the list itself is not re-queried here. It uses the activity
                // field, as getActivity() is null once the screen has gone.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The call blocks this worker thread and reports success as a boolean;
                        // both outcomes stop the spinner, and only failure also shows a toast.
                        final boolean ret = MsgHelper.getMsgData(activity);
                        if (ret) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    swiperefresh.setRefreshing(false);
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    swiperefresh.setRefreshing(false);
                                    Toast.makeText(activity, "数据获取失败!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        //加载数据
        qureySQL();
    }

    /**
     * 查询消息
     */
    private void qureySQL() {
        if (isloadsql) {
            return;
        }

        isloadsql = true;

        // Remembers the distance from the first visible row to the end before appending; for
        // example, 30 rows with row 0 visible gives 30.
        curChoosePos = listData.size() - msg_listview.getFirstVisiblePosition();
        //查询排序
        String sql = "select * from bjrsMsg where uid='" + UserHelper.userId + "' "
                + " order by newsid" +" desc"+ " limit +" + curPos + ",30";
        // Reads up to 30 of the user's rows in descending newsid order, skipping the first curPos;
        // the first call after Init or reLoad uses offset 0.
        Cursor c = ApplicationApp.bjrsDB.querySQL(sql);
        if (c.moveToFirst()) {
            do {
                try {
                    // Each row's content column holds a JSON object; a row whose JSON fails to
                    // parse is logged and skipped, so a page can add fewer than 30 items.
                    JSONObject dataJO = new JSONObject(c.getString(c.getColumnIndex("content")));
                    listData.add(new NewsContent(
                            c.getLong(c.getColumnIndex("newsid")),
                            dataJO,
                            c.getInt(c.getColumnIndex("isread")),
                            c.getInt(c.getColumnIndex("type")),
                            c.getString(c.getColumnIndex("other"))
                    ));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (c.moveToNext());
        }
        c.close();
        // Advances by the page size, not by the rows read, so the gap between curPos and
        // listData.size() grows whenever a page comes back short.
        curPos += 30;

        adapter.notifyDataSetChanged();
        if (listData.size() > 0) {
            error_view.setVisibility(View.GONE);
        } else {
            error_view.setVisibility(View.VISIBLE);
        }
        isloadsql = false;
        // Puts the view back on the row that was first visible: continuing the example, 60 rows
        // minus 30 selects position 30, which is that same row now that the 30 appended rows show
        // above it.
        msg_listview.setSelection(listData.size() - curChoosePos);
        if (listData.size() == 0) {
            error_view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pull-to-refresh is allowed only when the list is empty or scrolled exactly to its top,
        // so a downward drag inside the list scrolls it instead of refreshing.
        if (msg_listview == null || msg_listview.getChildCount() <= 0) {
            swiperefresh.setEnabled(true);
        } else {
            boolean firstItemVisible = (msg_listview.getFirstVisiblePosition() == 0);
            boolean topOfFirstItemVisible = (msg_listview.getChildAt(0).getTop() == 0);
            boolean enable = (firstItemVisible && topOfFirstItemVisible);
            swiperefresh.setEnabled(enable);
        }
        //实现下拉加载
        if (firstVisibleItem == 0 && listData.size() != 0 && curPos - listData.size() <= 30) {
            // Reaching the top loads the next page while the gap between curPos and
            // listData.size() is at most 30. For full pages the gap stays 0; if the second page
            // returns 10 rows, curPos 60 against 40 rows gives 20, so one more query runs, after
            // which the gap is 50 and loading stops.
            qureySQL();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 刷新页面
     */
    public void reLoad() {
        // Starts paging again from offset 0 with an empty list, then queries the first page as on
        // creation.
        curPos = 0;
        curChoosePos = 0;
        listData.clear();
        adapter.notifyDataSetChanged();
        qureySQL();
    }
}
