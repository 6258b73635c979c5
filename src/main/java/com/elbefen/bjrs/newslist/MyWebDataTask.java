/*
 * Fetches a URL in the background, then on the UI thread parses and caches the response by
 * category. doInBackground calls getCookieHtmlData, which POSTs to the URL, decodes the body with
 * the charset named in the Content-Type header and stores the result in the webData field. The
 * returned list is null on every path, so onPostExecute reads webData instead. Category 1 treats
 * the body as navigation data, writes it to a file and broadcasts loadtrue or loadfalse; category
 * 2 caches a news object per module; category 3 parses a list.
 */
package com.elbefen.bjrs.newslist;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.lib.DLog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWebDataTask extends AsyncTask<Void, Void, List<String>>
{
	/**
	 * Kept in a field so the finally block in getCookieHtmlData can disconnect it.
	 */
	HttpURLConnection httpConn;
	Context context;
	
	String loadUrl;
	JSONObject updata;
	JSONObject data;
	JSONArray dataweblist;
	JSONArray datatitle;
	JSONArray datalist;
	/**
	 * Written by doInBackground and read by onPostExecute; null when the URL is empty or the fetch
	 * fails.
	 */
	private WebDataContent webData;
	
	boolean isupdate;
	/**
	 * Selects the branch in onPostExecute: 1, 2 or 3; any other value does nothing with the data.
	 */
	int category = 0;
	String moduleName = "";
	public MyWebDataTask(Context context, String loadurl, Boolean update, int category, String moduleName)
	{
		this.context = context;
		this.loadUrl = loadurl;
		this.isupdate = update;
		this.category = category;
		this.moduleName = moduleName;
	}
	@Override
	protected List<String> doInBackground(Void... params)
	{
		 try
		{
			Log.e("tag", "WebDataTask doInBackground");
			// A null or empty URL skips the request and leaves webData null.
			if (loadUrl != null && loadUrl.length() > 0)
		 {
		    webData = this.getCookieHtmlData(loadUrl);
		 }
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		 
		return null;
	}

	@Override
	protected void onPostExecute(List<String> result)
	{
		try
		{
			if (webData != null)
			{
				if (category == 1)
				{
					// 导航栏数据在此处理
					try
					{
						// The body must be a JSON array; otherwise parsing throws and the catch
						// below sends loadfalse.
						datatitle = new JSONArray(webData.data);
						DLog.e("down", "导航栏下载成功");
						// The file is written only for more than 3 entries. With 3 or fewer, or
						// when the file cannot be written, the catch below sends loadfalse.
						if (datatitle.length() > 3)
						{
							// 保存数据文件要在高于3的时候才保存
							if (FileDispose.writeObjectToAppFile(context, "arraydata.obj", webData.data))
							{
								// 通知界面修改数据
								Intent send_intent = new Intent();
								send_intent.setAction("android.intent.action.downloaddata");
								send_intent.putExtra("action", "loadtrue");
								context.sendBroadcast(send_intent);
								DLog.e("down", "导航栏保存本地成功！");
							} else
							{
								DLog.e("down", "导航栏保存失败！");
								throw new Exception("导航栏保存失败");
							}
						} else
						{
							DLog.e("down", "导航栏下载成功但是没有内容");
							throw new Exception("导航栏没有内容");
						}
					} catch (Exception e)
					{
						// 通知界面加载dialog消失
						Intent send_intent = new Intent();
						send_intent.setAction("android.intent.action.downloaddata");
						send_intent.putExtra("action", "loadfalse");
						context.sendBroadcast(send_intent);
						DLog.e("down", " 保存导航栏异常！");
					}
				} else if (category == 2)
				{
					// 网络新闻数据在此处理
					data = new JSONObject(webData.data);
					// Both the data and list arrays must be present; a missing one throws to the
					// outer catch and nothing is cached.
					datalist = data.getJSONArray("data");
					dataweblist = data.getJSONArray("list");
					if (data != null)
					{
						// Hashing moduleName gives each module its own cache file name.
						FileDispose.writeObjectToAppFile(context, "mainwebdata" + DataDispose.getStringMD5(moduleName) + ".obj", webData.data);
					}
				} else if (category == 3)
				{
					// 网络视频数据在此处理
					updata = new JSONObject(webData.data);
					// A body without a list array throws to the outer catch.
					dataweblist = updata.getJSONArray("list");

					if (dataweblist.length() > 1)
					{

					}
				}
			} else
			{
				// Without data, only category 1 notifies the UI; categories 2 and 3 end silently.
				if (category == 1)
				{
					// 通知界面加载dialog消失
					Intent send_intent = new Intent();
					send_intent.setAction("android.intent.action.downloaddata");
					send_intent.putExtra("action", "loadfalse");
					context.sendBroadcast(send_intent);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	private WebDataContent getCookieHtmlData(String urladdress)
	{
		WebDataContent result = null;
		if (urladdress == null)
			return null;
		try
		{
			URL url = new URL(urladdress);
			this.httpConn = (HttpURLConnection) url.openConnection();
			this.httpConn.setDoOutput(true);
			this.httpConn.setDoInput(true);
			this.httpConn.setUseCaches(true);
			this.httpConn.setRequestMethod("POST");
			String contenttype = "gb2312";
			try
			{
				// getContentType returns null when the header is absent; toLowerCase then throws
				// and the catch picks gb2312.
				contenttype = this.httpConn.getContentType()
						.toLowerCase();
				if (contenttype.length() == 0)
				{
					contenttype = "gb2312";
				} else
				{
					// For "text/html; charset=utf-8" this keeps "utf-8"; a type with no charset
					// parameter falls back to gb2312.
					int pos = contenttype.indexOf("charset=");
					if (pos != -1)
					{
						contenttype = contenttype.substring(pos + "charset=".length());
					} else
					{
						contenttype = "gb2312";
					}
				}
			} catch (Exception ex)
			{
				contenttype = "gb2312";
			}
			int responseCode = this.httpConn.getResponseCode();
			String httpUrl = this.httpConn.getURL()
					.toString()
					.toLowerCase();
			// Any status other than 200 leaves result null, so the caller sees the same null as
			// for a network failure.
			if (HttpURLConnection.HTTP_OK == responseCode)
			{
				StringBuffer sb = new StringBuffer();
				InputStream ins = this.httpConn.getInputStream();
				// An unknown charset name makes this constructor throw; the catch then returns
				// null.
				InputStreamReader insr = new InputStreamReader(ins, contenttype);
				BufferedReader responseReader = new BufferedReader(insr);
				String readLine = null;
				// readLine drops line endings, so each line is ended again with a newline; a CRLF
				// body comes back with LF only, plus a trailing newline.
				while ((readLine = responseReader.readLine()) != null)
				{
					sb.append(readLine)
							.append("\n");
				}
				responseReader.close();
				result = new WebDataContent(httpUrl, sb.toString(), contenttype);
			}
		} catch (Exception ex)
		{

			ex.printStackTrace();
		} finally
		{
			// Also closes the body's stream when reading it failed.
			if (this.httpConn != null)
				this.httpConn.disconnect();
		}
		return result;
	}
}
