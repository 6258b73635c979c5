/*
 * Shows one web page inside a pull-to-refresh layout. newInstance stores the URL in the arguments,
 * onCreate reads it back, and onCreateView wraps the WebView in InnerFragmentWebView and loads it.
 * A refresh reloads the same URL, and the wrapper's load-finish callback stops the spinner. setUrl
 * and reLoad load a page only once the view exists.
 */
package com.elbefen.bjrs.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elbefen.bjrs.R;
import com.elbefen.bjrs.helper.InnerFragmentWebView;
import com.elbefen.mynciclib.helper.DataDispose;

public class Fragment_Web extends Fragment {
    private static final String TAG = "错误碎片页面";
    private Activity activity;
    private View mview;
    SwipeRefreshLayout swiperefresh;
    public InnerFragmentWebView innerWebView;
    WebView webView;
    private String url = "";

    /**
     * Keeping the URL in the arguments lets it come back when the framework recreates the
     * fragment.
     */
    public static final Fragment_Web newInstance(String url) {
        Fragment_Web web = new Fragment_Web();
        Bundle b = new Bundle();
        b.putString("url", url);
        web.setArguments(b);
        return web;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null unless the fragment was created through newInstance or given
        // arguments some other way. A URL passed to setUrl before this point is replaced here.
        url = getArguments().getString("url");
    }

    /**
     * Before the view exists this only stores the URL, and onCreateView loads it later.
     */
    public void setUrl(String url) {
        this.url = url;
        if (webView != null) {
            innerWebView.loadUrl(url);
        }
    }

    /**
     * Reloads the current URL and then calls syncCookie with it; does nothing before the view
     * exists.
     */
    public void reLoad() {
        if (webView != null) {
            innerWebView.loadUrl(url);
            innerWebView.syncCookie(url);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        mview = inflater.inflate(R.layout.fragment_web, container, false);
        swiperefresh = (SwipeRefreshLayout) mview.findViewById(R.id.swiperefresh);
        webView = (WebView) mview.findViewById(R.id.web_view);
        innerWebView = new InnerFragmentWebView(getActivity(), webView);
        innerWebView.loadUrl(url);
        swiperefresh.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        swiperefresh.setProgressBackgroundColor(R.color.swipe_background_color);
        // Places the spinner 24 dp from the top, converted to pixels by DataDispose.dip2px.
        swiperefresh
                .setProgressViewOffset(false, 0, DataDispose.dip2px(getActivity(), 24));
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 执行加载新数据的方法，并且通过innerWebView的接口，关闭指示器
                innerWebView.loadUrl(url);
            }
        });

        // 加载完成后关闭刷新指示器
        innerWebView.setInterFace(new InnerFragmentWebView.LoadFinish() {

            @Override
            public void loadFinish() {
                swiperefresh.setRefreshing(false);
            }
        });
        return mview;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the WebView when the fragment is destroyed; there is none if no view was made.
        if (webView != null) {
            webView.destroy();
        }
    }
}
