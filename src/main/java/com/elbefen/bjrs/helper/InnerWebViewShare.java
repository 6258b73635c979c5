/*
 * Sets up a caller's WebView to show the app's own pages and collects share data from each page it
 * shows. The constructor applies the settings, installs the clients and registers the "listner"
 * bridge, and loadUrl writes the user's cookies before each load. When a page finishes, injected
 * script reads its description and img meta tags and sends them back through the bridge into
 * shareText, shareImgUrl and shareBitmap. A later share() call from the page hands these values to
 * the app's share dialog. Links to other hosts and all downloads leave the WebView for an external
 * viewer, and login.php links open the login screen.
 */
package com.elbefen.bjrs.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.activity.Activity_Login;
import com.elbefen.bjrs.view.BjrsProgressDialog;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileLoader;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.File;

public class InnerWebViewShare {
    Activity activity;
    public WebView webView;
    public BjrsProgressDialog loadingDialog;

    /**
     * These fields are filled by the bridge after each page finishes, so they hold the previous
     * page's values until the new calls arrive. shareBitmap stays null until an http image
     * downloads successfully.
     */
    public String shareText = "";
    public String shareImgUrl = "";
    public Bitmap shareBitmap = null;

    /**
     * init runs at once, so webView must be non-null, and the bridge is in place before the first
     * load.
     */
    public InnerWebViewShare( Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        init();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings webSettings = webView.getSettings();
        // 不保存密码
        webSettings.setSavePassword(false);
        // 不保存表单数据
        webSettings.setSaveFormData(false);
        // 开启JS支持
        webSettings.setJavaScriptEnabled(true);

        // 不以概览模式加载页面
        webSettings.setLoadWithOverviewMode(false);
        // setAcceptThirdPartyCookies exists only from API 21, so older devices keep their default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // 标记允许弹出窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 开启本地DOM存储
        webSettings.setDomStorageEnabled(true);
        // 使用缓存策略
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 允许webview访问文件
        webSettings.setAllowFileAccess(true);
        // 使用开启缓存机制
        webSettings.setAppCacheEnabled(true);
        // 是否支持缩放
        webSettings.setSupportZoom(false);
        // 是否使用内置缩放机制
        webSettings.setBuiltInZoomControls(false);

        webView.requestFocus();
        // 滚动条风格
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // 设置WebViewClient
        webView.setWebViewClient(new MyWebViewClient());
        // 设置chromeClient;
        webView.setWebChromeClient(new WebChromeClient());

        // Downloads are never handled inside the WebView; they are passed to the system through
        // ACTION_VIEW.
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        // "listner" must match the window.listner name used by the script in onPageFinished, or
        // the share fields are never filled.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.addJavascriptInterface(new JavascriptInterface(activity), "listner");
    }



    public class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            // If no app handles the URL, startActivity throws; the exception is caught here, so
            // nothing opens and only a stack trace is printed.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            try {
                // The alert is shown in the app's own BaseDialog, and any button click simply
                // dismisses it.
                BaseDialog dialog = new BaseDialog(activity, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                    @Override
                    public void OnClick(Dialog dialog, View view, String editTextStr) {
                        dialog.dismiss();
                        switch (view.getId()) {
                            case R.id.dialogsure:
                                break;
                        }
                    }
                });
                dialog.setTitleText("提示");
                dialog.setContentText(message);
                dialog.setCancelable(true);
                dialog.setButtonText("确定", "");
                dialog.show();

                // The JS result is confirmed at once, so page script continues without waiting for
                // the user to close the dialog.
                result.confirm();

                super.onJsAlert(view, url, message, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true tells the WebView the alert is handled, so it shows no dialog of its
            // own.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The login check comes first, so a login.php link on any host opens Activity_Login.
            // Links starting with tel: are consumed and nothing dials.
            if (url.contains("login.php")) {
                Intent intent = new Intent(activity, Activity_Login.class);
                activity.startActivity(intent);
            } else if (!url.startsWith("tel:")) {
                // Another site opens in the browser, so only the app's own pages get the listner bridge.
                if (!ApplicationApp.ipAdd.equalsIgnoreCase(Uri.parse(url).getAuthority())) {
                    new MyWebViewDownLoadListener().onDownloadStart(url, null, null, null, 0);
                    return true;
                }
                // Links on the app's own host stay in this WebView.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return true;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Both javascript: parts run as one script, because the second "javascript:" parses as
            // a JS label. If the description meta tag is missing, getAttribute on null throws and
            // neither bridge call runs.
            webView.loadUrl("javascript:window.listner.getShareText(document.querySelector('meta[name=\"description\"]').getAttribute('content'));"
                    + "javascript:window.listner.getShareImg(document.querySelector('meta[name=\"img\"]').getAttribute('content'));");
            // The optional callback set through setInterFace fires right after the script is
            // queued. Bridge calls may still be pending at that point.
            if(loadFinish!=null){
                loadFinish.loadFinish();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            //向webview中注入js
            String order  = "javascript:(function(){" +
                   "window.clienttype=1;})();";
            webView.loadUrl(order);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Page script calls these methods on a WebView background thread, not the UI thread. For that
     * reason, UI work in getImg and share is posted with runOnUiThread.
     */
    public class JavascriptInterface {
        private Activity activity;

        public JavascriptInterface(Activity activity) {
            this.activity = activity;
        }

        @android.webkit.JavascriptInterface
        public void closePage() {
            activity.finish();
        }

        @android.webkit.JavascriptInterface
        public void getShareText(String shareContent) {
          shareText = shareContent;
            Log.e("tag", "shareContent="+shareContent);
        }

        @android.webkit.JavascriptInterface
        public void getShareImg(String shareImg) {
            shareImgUrl = shareImg;
            // Only http or https URLs are downloaded, cached as savePath/img/<MD5 of URL>.jpg so
            // one URL always maps to one file. Any other value replaces shareImgUrl with a fixed
            // default and leaves shareBitmap unchanged.
            if(shareImg.startsWith("http")){
                ImageLoader.loadImage(shareImg, ApplicationApp.savePath+"/img/"+ DataDispose.getStringMD5(shareImg)+".jpg", new ImageLoader.ImageCallBack() {
                    @Override
                    public void imageLoaded(boolean isSuccess, String imageUrl,Bitmap bitmap) {
                        if(isSuccess){
                            shareBitmap = bitmap;
                        }
                    }
                });
            }else{
                shareImgUrl = "http://app.example/share.png";
            }

            Log.e("tag", "shareImgUrl="+shareImgUrl);
        }

        @android.webkit.JavascriptInterface
        public void getImg(final String imgUrl) {
            // The image is saved in the external storage "image" directory, named by the MD5 of
            // its URL. An existing non-empty file means no download, only a toast.
            File sdCard = Environment.getExternalStorageDirectory();// 获取SD卡路径
            File directory_GetImg = new File(sdCard, "image");// 目录
            final String savepath = directory_GetImg + "/"
                    + DataDispose.getStringMD5(imgUrl) + ".jpg";
            File f = new File(savepath);
            if (f.exists() && f.length() != 0) {
                Toast.makeText(activity, "下载失败，图片已存在！",
                        Toast.LENGTH_SHORT).show();
            } else {

                final FileLoader fl = new FileLoader();

                // loadNetFile blocks, so it runs on its own thread rather than on the bridge
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan and the toast wait for the download and tell whether it worked.
                        final boolean saved = fl.loadNetFile(imgUrl, savepath);
                        if (saved) {
                            // The media scan makes the new file visible in the gallery.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(f));
                            activity.sendBroadcast(intent);
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, saved ? "下载成功，请前往图库查看" : "下载失败，请稍后再试！",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }).start();
            }
        }

        @android.webkit.JavascriptInterface
        public void share(final String titletextStr,final  String sharecontent, final String shareUrl,final String shareImgUrl) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // titletextStr is passed as both the title and the third argument. shareBitmap
                    // is whatever the last getShareImg download produced, or null.
                    ApplicationApp.shareSDK.setShareContent(titletextStr, sharecontent, titletextStr, shareUrl, shareImgUrl, shareBitmap, R.drawable.ic_launcher128);
                    ApplicationApp.shareSDK.adddialog_share1(activity, BaseDialog.STYLE_BOTTOM_TRAN_DARK, titletextStr);
                }
            });
        }
    }
    /**
     * Writes uid, scode and clienttype=1 as cookies for the URL. Before API 21 a CookieSyncManager
     * sync is needed to persist them; from API 21 the CookieManager keeps them without it.
     */
    public void syncCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, "uid=" + UserHelper.userId);
        cookieManager.setCookie(url, "scode=" + UserHelper.token);
        cookieManager.setCookie(url, "clienttype=1");
        cookieManager.getCookie(url);

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
            cookieSyncManager.sync();
        }
    }

    public void loadUrl(String url){
        // The cookies are written before the load so the first request already carries uid and
        // scode.
        syncCookie(url);
        webView.loadUrl(url);
    }

    public interface LoadFinish {
        public void loadFinish();
    }

    /**
     * null means no callback; onPageFinished checks for that.
     */
    InnerWebViewNoShare.LoadFinish loadFinish = null;


    public void setInterFace(InnerWebViewNoShare.LoadFinish loadFinish) {
        this.loadFinish = loadFinish;
    }

    public void loadDataWithBaseURL(String url, String webdata) {
        // Content is treated as text/html in UTF-8. Relative links resolve against url, and the
        // overload below lets the caller choose the encoding.
        webView.loadDataWithBaseURL(url,webdata,"text/html","UTF-8",null);
    }

    public void loadDataWithBaseURL(String url, String webdata,String encode) {
        webView.loadDataWithBaseURL(url,webdata,"text/html",encode,null);
    }
}
