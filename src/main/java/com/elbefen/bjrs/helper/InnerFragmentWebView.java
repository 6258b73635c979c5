/*
 * Wraps a WebView supplied by the caller. The constructor applies fixed settings and installs a
 * page client, a chrome client, a download handler and a JavaScript bridge named listner; callers
 * then load pages through loadUrl or loadDataWithBaseURL. loadUrl records the address in url and
 * writes the user's login cookies for it before loading, and the bridge's closePage reuses that
 * recorded address to reload the page. MyWebViewClient routes link clicks: tel: links are dropped,
 * other hosts go to an outside app through the download handler, and only the app's own host stays
 * in the view. The optional LoadFinish callback, set with setInterFace, tells the caller when a
 * page has finished.
 */
package com.elbefen.bjrs.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileLoader;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.File;

/**
 * 内嵌网页
 */
public class InnerFragmentWebView {

    /**
     * Needed to start outside activities, create the pre-Lollipop cookie sync manager, build alert
     * dialogs and post bridge work to the UI thread.
     */
    Activity activity;
    // 要加载的URL地址
    String url = "";
    public WebView webView;
    int skipCount = 0;
    boolean isLoadFinish = false;
    // 回调函数
    LoadFinish loadFinish = null;

    // 构造器
    public InnerFragmentWebView(Activity activity, WebView webview) {
        this.activity = activity;

        webView = webview;
        // Runs once, before the caller can load anything, so every page sees the same settings,
        // clients and bridge.
        init();
    }

    // 初始化
    private void init() {
        WebSettings webSettings = webView.getSettings();
        // 保留密码
        webSettings.setSavePassword(false);
        // 存储表单数据(可用于登录前录入
        webSettings.setSaveFormData(false);
        // 支持Javascript
        webSettings.setJavaScriptEnabled(true);
        // 网页适应手机屏幕(有缩放功能
        webSettings.setLoadWithOverviewMode(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie acceptance is set per WebView and only exists from Lollipop on;
            // older versions keep their default.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true); // 开启DOM
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webView.requestFocus();
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        // 移除jsi
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        // Page scripts reach the bridge as window.listner, for example listner.getImg(src).
        webView.addJavascriptInterface(new JavascriptInterface(activity), "listner");

    }

    // 同步Cookie
    public void syncCookie(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        // The cookies are written for the exact URL about to load, so the server receives uid,
        // scode and clienttype with the first request.
        cookieManager.setCookie(url, "uid=" + UserHelper.userId);
        cookieManager.setCookie(url, "scode=" + UserHelper.token);
        cookieManager.setCookie(url, "clienttype=1");
        cookieManager.getCookie(url);
        // Before Lollipop, cookies are pushed to storage explicitly through CookieSyncManager;
        // newer versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
            cookieSyncManager.sync();
        }
    }

    // 跳转到指定网址
    public void loadUrl(String url) {
        // Kept so that closePage can reload the same address later.
        this.url = url;
        // Cookies are written before the load starts; reversing these two calls would send the
        // first request without them.
        syncCookie(url);
        webView.loadUrl(url);
    }

    public void setInterFace(LoadFinish loadFinish) {
        this.loadFinish = loadFinish;
    }

    public void loadDataWithBaseURL(String url, String webdata) {
        // Loads inline HTML; relative links resolve against url, and the null history URL is
        // passed straight through.
        webView.loadDataWithBaseURL(url, webdata, "text/html", "UTF-8", null);
    }

    public void loadDataWithBaseURL(String url, String webdata, String encode) {
        webView.loadDataWithBaseURL(url, webdata, "text/html", encode, null);
    }

    //接口
    public interface LoadFinish {
        public void loadFinish();
    }

    /**
     * Hands any download URL to the system as ACTION_VIEW, so a browser or other app handles it
     * instead of the WebView.
     */
    public class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                // A failure to start an activity, such as when no app can open the URI, is printed
                // and ignored.
                e.printStackTrace();
            }

        }
    }

    // 继承WebViewClient
    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //---tel: 链接不在网页中加载-------------------------------
            if (url.startsWith("tel:")) {
                // Returning true tells the WebView the link is handled, so tel: links neither load
                // nor dial.
                return true;
            }
            // Another site opens in the browser, so only the app's own pages get the listner bridge.
            if (!ApplicationApp.ipAdd.equalsIgnoreCase(Uri.parse(url).getAuthority())) {
                // The authority includes any port, so for a link to host:8080/page, ipAdd must
                // equal host:8080 for the page to stay in the view.
                new MyWebViewDownLoadListener().onDownloadStart(url, null, null, null, 0);
                return true;
            }

            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * 在页面加载结束时调用。
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // 加载完成
            if (loadFinish != null) {
                // Runs for every finished page, including redirects and the javascript: URL
                // injected in onPageStarted.
                loadFinish.loadFinish();
            }

        }

        // 页面加载开始时调用。
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            // js添加标记参数 clienttype ------------
            String order = "javascript:(function(){" + "window.clienttype=1;" + "})();";
            // Sets window.clienttype=1 for page scripts, in addition to the clienttype cookie
            // written by syncCookie.
            webView.loadUrl(order);

        }

        /*
         * 在页面加载时调用出错时回调。
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

    }

    public class WebChromeClient extends android.webkit.WebChromeClient {

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        /**
         * Replaces the WebView's own alert box with the app's BaseDialog and shows the alert text
         * under a fixed title.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            try {

                BaseDialog dialog = new BaseDialog(activity, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                    public void OnClick(Dialog dialog, View v, String editTextStr) {
                        dialog.dismiss();
                        if (v.getId() == R.id.dialogsure) {

                        }

                    }
                });

                dialog.setTitleText("提示");
                dialog.setContentText(message);
                dialog.setCancelable(true);
                dialog.setButtonText("确定", "");
                dialog.show();

                // Confirming at once lets the page's script continue without waiting for the
                // dialog to close.
                result.confirm();

                super.onJsAlert(view, url, message, result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always returns true, even when building the dialog throws, so the WebView never
            // shows its default alert.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            super.onReceivedTitle(view, title);

        }
    }

    /**
     * Bridge calls arrive on a WebView thread, not the UI thread, so each method hands its work to
     * another thread.
     */
    public class JavascriptInterface {
        private Activity activity;

        public JavascriptInterface(Activity activity) {
            this.activity = activity;
        }

        /**
         * 刷新当前页
         */
        @android.webkit.JavascriptInterface
        public void closePage() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rewrites the cookies and reloads the address last given to loadUrl; before
                    // any loadUrl call this is the empty string.
                    InnerFragmentWebView.this.syncCookie(url);
                    webView.loadUrl(url);
                }
            });
        }


        @android.webkit.JavascriptInterface
        public void getImg(final String imgUrl) {

            // Downloads on a new thread, so the network call never blocks the bridge thread or the
            // UI.
            Thread thread =new Thread(new Runnable() {
                @Override
                public void run() {

                    File sdCard = Environment.getExternalStorageDirectory();
                    File directory_GetImg = new File(sdCard, "image");
                    // The file name is the MD5 of the image URL, so the same URL always maps to
                    // one file under image on external storage.
                    final String savepath = directory_GetImg + "/" + DataDispose.getStringMD5(imgUrl) + ".jpg";
                    File f = new File(savepath);
                    // A file that exists and is not empty is treated as already saved and is not
                    // downloaded again.
                    if (!f.exists() || f.length() == 0) {

                        FileLoader fl = new FileLoader();
                        if (fl.loadNetFile(imgUrl, savepath)) {
                            // Asks the media scanner to index the new file so it appears in
                            // gallery apps.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f));
                            activity.sendBroadcast(intent);
                        }

                    }


                }
            });
            thread.start();



        }
    }
}
