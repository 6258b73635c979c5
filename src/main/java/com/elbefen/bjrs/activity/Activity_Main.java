/*
 * Main screen with three tabs whose fragments share main_container. Choosing a tab shows its
 * fragment and hides the others, so each tab keeps its state. The screen also starts message
 * polling for a logged-in user, reloads the web tab after a login or logout made in a web page,
 * and passes activity results on to the my-info tab.
 */
package com.elbefen.bjrs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.fragment.Fragment_Home;
import com.elbefen.bjrs.fragment.Fragment_MyInfo;
import com.elbefen.bjrs.fragment.Fragment_Web;
import com.elbefen.bjrs.helper.UserHelper;
import com.elbefen.bjrs.server.MsgService;

/**
 * Main screen: the home, web and my-info tabs behind a bottom tab bar, and the article search
 * behind the title bar's search icon.
 */
public class Activity_Main extends Activity_FragmentBase {
    /**
     * The titles, fragments and tabs arrays are indexed together by tab number, so all three must
     * keep the same length and order.
     */
    private final String[] titles = {"首页", "网页", "我的"};
    private Fragment[] fragments;
    private TextView[] tabs;
    private Fragment_Web fragmentWeb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // INVISIBLE hides the back button but keeps its space in the title bar; this screen has
        // nothing to go back to.
        leftView.setVisibility(View.INVISIBLE);
        setRightViewIcon(R.drawable.search_icon, 20, 20);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Activity_Main.this, Activity_Search.class));
            }
        });

        // The host comes from ipAdd, which ApplicationApp reads from the server_address setting.
        // The web tab is kept in a field so that onResume can reload it.
        fragmentWeb = Fragment_Web.newInstance("http://" + ApplicationApp.ipAdd + "/cms/m/web.php");
        fragments = new Fragment[]{new Fragment_Home(), fragmentWeb, new Fragment_MyInfo()};
        tabs = new TextView[]{(TextView) findViewById(R.id.tab_home), (TextView) findViewById(R.id.tab_web), (TextView) findViewById(R.id.tab_my)};
        for (int i = 0; i < tabs.length; i++) {
            // Copied into a final local, so each listener keeps its own tab number.
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
        }
        showTab(0);

        // Polling starts only when a user is logged in. MsgService stops itself once userId
        // becomes empty.
        if (!UserHelper.userId.isEmpty()) {
            startService(new Intent(this, MsgService.class));
        }
    }

    /** Adds a tab's fragment the first time it is chosen, then only shows and hides. */
    public void showTab(int index) {
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fragment is added only the first time its tab is chosen, so a tab that is never opened
        // never creates its view. Example: after showTab(0), showTab(2) adds Fragment_MyInfo and
        // hides home, and leaves the web tab alone.
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                if (!fragments[i].isAdded()) {
                    ft.add(R.id.main_container, fragments[i]);
                }
                ft.show(fragments[i]);
            } else if (fragments[i].isAdded()) {
                ft.hide(fragments[i]);
            }
            tabs[i].setSelected(i == index);
        }
        // commitNow applies the transaction at once, so isAdded is already true on the next call
        // and a fragment is never added twice.
        ft.commitNow();
        titletext.setText(titles[index]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A web page that ran a login or logout asks the web tab to reload with the new cookies.
        if (Activity_NoShareWebView.reloadFragmentweb) {
            Activity_NoShareWebView.reloadFragmentweb = false;
            fragmentWeb.reLoad();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The update check's unknown-sources setting answers here; the my-info tab's manager installs.
        Fragment_MyInfo myInfo = (Fragment_MyInfo) fragments[2];
        if (myInfo.update != null) {
            myInfo.update.onActivityResult(requestCode, resultCode, data);
        }
    }
}
