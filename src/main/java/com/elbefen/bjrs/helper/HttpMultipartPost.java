/*
 * Uploads one local file as a multipart POST on a background thread, while a cancellable dialog
 * shows the percentage sent. All dialog and toast work goes through the handler. onPreExecute
 * queues creation of the dialog, byte counts from CustomMultipartEntity feed onProgressUpdate, and
 * onPostExecute queues the dialog's closing. Once the reply parses as JSON, it is broadcast to the
 * page with action loadjs. This happens even when its state is not SUCCESS, in which case a
 * failure toast is queued as well.
 */
package com.elbefen.bjrs.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 上传文件并显示进度，完成后通过广播通知页面js(loadjs)处理
 * 
 * Usage:		HttpMultipartPost postTask = new HttpMultipartPost(context, filePath,upfileurl);
				postTask.execute("");
 */
public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	private Context context;
	
	private final int UP_UPDATE = 1;
	private final int UP_OVER = 2;
	private final int UP_ABORT = 3;
	private final int UP_ERROR = 4;
	private final int UP_PROGRESS = 5;
	private final int closeDialog = 6;
	

	private String filePath;
	private String upfileurl = "";
	private HttpPost httpPost = null;
	public String serverResponse = "";
	/**
	 * Length of the whole multipart body, which the progress listener divides the bytes sent by.
	 */
	private long totalSize;
	private Dialog uploadDialog;
	/**
	 * Built on the handler's thread by UP_PROGRESS. While it is null, progress updates are
	 * ignored.
	 */
	BaseDialog progressDialog;

	public HttpMultipartPost(Context context, String filePath,String upfileurl) {
		this.context = context;
		this.filePath = filePath;
		this.upfileurl = upfileurl;
	}

	@Override
	protected void onPreExecute() {
		// A zero-delay message queues dialog creation on the handler's thread, so it runs after
		// onPreExecute returns.
		handler.sendEmptyMessageDelayed(UP_PROGRESS, 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected String doInBackground(String... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		httpPost = new HttpPost(upfileurl);
		try {
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE,null,Charset.forName("UTF-8"),new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Converts bytes written so far into a percentage; for example, 51200
							// of 204800 gives 0.25 * 100 = 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			 
			// 我们一会要上传的文件
			File file = new File(filePath);
			Log.e("filename", "filename="+file.getName());
			FileBody fileBody = new FileBody(file);
			multipartContent.addPart("upfile", fileBody);
			// The file name is also sent in its own field, URL-encoded as UTF-8, so a name such as
			// "a b.jpg" arrives as "a+b.jpg".
			multipartContent.addPart("mobile_file_post_name",new StringBody(URLEncoder.encode(file.getName(), "UTF-8")));
			// Measured only after both parts are added, so the percentage covers the whole body.
			totalSize = multipartContent.getContentLength();
			httpPost.setEntity(multipartContent);
			Thread.sleep(300);
			HttpResponse response = httpClient.execute(httpPost, httpContext);

			// Server response
			serverResponse = EntityUtils.toString(response.getEntity());
			// A reply that is not a JSON object throws here, so no broadcast is sent and the error
			// toast appears instead.
			JSONObject jObject = new JSONObject(serverResponse);
			
			serverResponse = jObject.toString();
			
			
			Log.e("mams", "serverResponse="+serverResponse);
			
					
			if(!jObject.getString("state").equals("SUCCESS")){
				handler.sendEmptyMessageDelayed(UP_ERROR, 0);
			}
			//通知js处理
			Intent intent = new Intent();
			// Receivers must register for the package name plus ".webboardcast". The fileid extra
			// carries the whole JSON reply, not just an id.
			intent.setAction(context.getPackageName() + ".webboardcast");
			intent.putExtra("action", "loadjs");
			intent.putExtra("fileid", serverResponse);
			intent.putExtra("filename", file.getName());
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessageDelayed(UP_ERROR, 0);
		} finally {
			// Shutting the connection manager down in finally frees the connection after success,
			// failure or abort alike.
			httpClient.getConnectionManager().shutdown();
		}

		// Stays "" when no reply was read; otherwise it holds the re-serialised JSON.
		return serverResponse;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (progressDialog != null)
		{
			progressDialog.setProgressValue(progress[0]);
		}

	}

	@Override
	protected void onPostExecute(String result) {
		try {
			System.out.println("result: " + result);
			// Closing is routed through the handler, like every other dialog operation.
			handler.sendEmptyMessageDelayed(closeDialog, 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCancelled() {
		System.out.println("cancle");
	}
	
	
	private Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
                switch (msg.what) { 
                case UP_OVER: 
                	try
					{
                		if(uploadDialog != null)uploadDialog.dismiss();
                    	Toast.makeText(context, "上传完成!", Toast.LENGTH_SHORT).show();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
                	break; 
                case UP_ABORT:
                	try
					{
                		if(uploadDialog != null)uploadDialog.dismiss();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
                	
                	break; 
                case UP_ERROR:
                	Toast.makeText(context, "上传失败!", Toast.LENGTH_SHORT).show();
                	break; 
                case UP_PROGRESS: 
                	try
                	{
                		progressDialog = new BaseDialog(context, "progressbar", ApplicationApp.DIALOG_STYLE, new BaseDialogListener()
                		{
                			@Override
                			public void OnClick(Dialog dialog, View dialogContent, String dialogEditText)
                			{
                				// Every click dismisses the dialog first; only R.id.dialogcancel
                				// also aborts the upload.
                				dialog.dismiss();
                				switch (dialogContent.getId())
                				{
                				case R.id.dialogcancel:

                					try
                					{
                						// httpPost is null until doInBackground starts, so a
                						// cancel that early only closes the dialog and queues
                						// UP_ABORT.
                						if (httpPost != null)
                							httpPost.abort();
                						handler.sendEmptyMessageDelayed(UP_ABORT, 0);
                					} catch (Exception e)
                					{
                						e.printStackTrace();
                					}
                					
                					break;
                				}
                			}
                		});
                		// Back press and outside touches do not close the dialog, so its cancel
                		// button is the only way to stop the upload from it.
                		progressDialog.setCancelable(false);
                		progressDialog.setTitleText("正在上传数据中...");
                		progressDialog.setButtonText("", "取消");
                		progressDialog.show();
                	} catch (Exception e)
                	{
                		e.printStackTrace();
                	}
                    break; 
                case closeDialog: 
                	try
					{
                		// progressDialog is null if building it failed. The resulting exception is
                		// caught and only logged.
                		progressDialog.dismiss();
					} catch (Exception e)
					{
						e.printStackTrace();
					}
                    break;
                } 
        } 
}; 
	
	
}
