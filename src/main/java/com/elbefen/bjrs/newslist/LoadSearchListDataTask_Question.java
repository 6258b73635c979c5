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

/**
 * Article search list for questions. Pages load on a worker thread, and the results reach the list
 * through handler on the UI thread.
 */
public class LoadSearchListDataTask_Question extends LoadMoreDataTask
{
	public final int UPLOAD_SHOW_TOAST = 2;// 通知UI线程 程序状态消息
	public final int UPLOAD_LOAD_FAIL = 3;// 通知UI线程 加载错误
	public final int UPLOAD_LOAD_SUCCESS = 4;// 通知UI线程 加载成功 添加数据
	public final int UPLOAD_RELOAD = 5;// 通知UI线程 加载成功 重新设置数据

	Context context;
	View emptyview;
	View no_search_img;
	public New_NewList_Adapter adapter = null;
	JSONArray loadArray;
	ListView listView;
	LoadPageRunnable loadRunnable = null;
	private String toastStr = "";
	String searchStr = "";

	public LoadSearchListDataTask_Question(Context contxt, SwipeRefreshLayout mSwipeRefresh, ListView tlistView, View emptyview, View no_search_img)
	{
		super(contxt, mSwipeRefresh, tlistView);
		this.context = contxt;
		this.emptyview = emptyview;
		this.no_search_img = no_search_img;
		this.listView = tlistView;
		adapter = new New_NewList_Adapter(contxt);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Bundle b = new Bundle();
				// position indexes the adapter's array directly, so the list must have no header
				// rows.
				b.putString("url", "http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=" + adapter.getListData()
						.optJSONObject(position)
						.optString("id"));
				b.putString("title", adapter.getListData()
						.optJSONObject(position)
						.optString("title"));
				IntentDispose.startActivity(context, Activity_ShareWebView.class, b);
			}
		});
		addLoadListener();
	}

	public void setSearchWord(String searchStr)
	{
		this.searchStr = searchStr;
		// A blank or whitespace-only search stops the running load, clears the list and shows
		// emptyview without any request.
		if (searchStr.trim()
				.isEmpty())
		{
			stopLoad();
			loadFinish(false);
			emptyview.setVisibility(View.VISIBLE);
			no_search_img.setVisibility(View.GONE);
			adapter.setListData(new JSONArray());
		} else
		{
			reload();
		}
	}

	@Override
	protected void startLoad(int loadid)
	{
		// 开始加载数据
		if (searchStr.trim()
				.isEmpty())
		{
			// A blank search starts no thread, so only the refresh spinner has to be stopped.
			mSwipeRefresh.setRefreshing(false);
		} else
		{
			loadRunnable = new LoadPageRunnable(loadid);
			new Thread(loadRunnable).start();
		}
	}

	@Override
	protected void stopLoad()
	{
		// 取消加载
		if (loadRunnable != null)
			loadRunnable.stopLoad();
	}

	public Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UPLOAD_SHOW_TOAST:
					// 消息弹出布局
					Toast.makeText(context, toastStr, Toast.LENGTH_SHORT)
							.show();
					break;
				case UPLOAD_LOAD_FAIL:
					loadFinish(false); // 错误关闭加载框
					break;
				case UPLOAD_LOAD_SUCCESS:
					// 加载新数据
					loadArray = (JSONArray) msg.obj;
					loadFinish(true); // 完成关闭加载框
					adapter.addListData(loadArray);
					break;
				// A first-page result replaces the adapter data with this same array, so later
				// pages are appended into it.
				case UPLOAD_RELOAD:
					// 重新设置了数据。
					loadArray = (JSONArray) msg.obj;
					if (emptyview != null)
					{
						if (loadArray.length() == 0 && searchStr.isEmpty())
						{
							emptyview.setVisibility(View.VISIBLE);
							no_search_img.setVisibility(View.GONE);
						} else if (loadArray.length() == 0 && !searchStr.isEmpty())
						{
							emptyview.setVisibility(View.GONE);
							no_search_img.setVisibility(View.VISIBLE);
						} else
						{
							emptyview.setVisibility(View.GONE);
							no_search_img.setVisibility(View.GONE);
						}
					}
					loadFinish(true); // 完成关闭加载框
					adapter.setListData(loadArray);
					break;
			}
		}
	};

	/**
	 * A loadid of 0 means the first page and replaces the list. Any other value appends to it.
	 */
	public class LoadPageRunnable implements Runnable
	{
		private volatile boolean stopLoad = false;
		private int loadid = 0;

		LoadPageRunnable(int loadid)
		{
			this.loadid = loadid;
		}

		public void stopLoad()
		{
			// 取消更新数据
			stopLoad = true;
		}

		public void run()
		{
			// This load's own page, handed to the handler in its message: a load that ends at the
			// same time cannot put its page in place of this one.
			JSONArray loadArray;
			try
			{
				String result = NetDataLayer.http_get_articles_question("1", "" + loadid, searchStr);
				// Checked after the network call and again after parsing, so a cancelled load
				// posts nothing.
				if (stopLoad)
					return;
				JSONObject jo = new JSONObject(result);
				if (CheckData.checkData(context, jo) == 0)
				{
					String data = CheckData.parseData(jo);
					if (stopLoad)
						return;
					// 更新数据集
					if (data.length() == 0)
					{
						loadArray = new JSONArray();
					} else
					{
						loadArray = new JSONArray(data);
					}
					// 判断是否已到结尾
					if (loadArray.length() == 0)
						setIsEnd(true);
					else
						setIsEnd(false);
					if (loadArray == null)
						loadArray = new JSONArray();
					if (loadArray.length() > 0)
					{
						// Stores the last item's id as the next paging cursor before the list
						// hears of the page. If the last item has id 57, the next page is
						// requested with 57.
						lastid = loadArray.optJSONObject(loadArray.length() - 1)
								.optInt("id");
					}
					if (loadid == 0)
					{
						handler.obtainMessage(UPLOAD_RELOAD, loadArray).sendToTarget();
					} else
					{
						handler.obtainMessage(UPLOAD_LOAD_SUCCESS, loadArray).sendToTarget();
					}
					return;
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Reached on any exception or when checkData is nonzero. The toast shows only for a
			// first-page load, but FAIL is always sent.
			if (loadid == 0)
			{
				toastStr = "更新数据失败，请检查网络配置！";
				DLog.e("PPGroupListDataTask", toastStr);
				handler.sendEmptyMessage(UPLOAD_SHOW_TOAST);
			}
			handler.sendEmptyMessage(UPLOAD_LOAD_FAIL);
		}
	}
}
