/*
 * Builds the home screen from the shared JSON object ApplicationApp.mainUIDataJO. The screen has
 * an image carousel, two rows of four app shortcut slots, and a two-page pager whose pages are
 * switched by a left and a right button: the first page is a type grid and the second a question
 * list. onActivityCreated runs its steps in a fixed order: it looks up the views, then creates the
 * listeners and the slot, carousel and page objects, and only then does initUI pour the cached
 * JSON into them. getUIData then fetches the list again on a background thread. When the reply
 * differs from the cached string, it saves the reply, replaces the shared object and reruns initUI
 * on the UI thread.
 */
package com.elbefen.bjrs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.adapter.MainPagerAdapter;
import com.elbefen.bjrs.bjrs.AppFunction;
import com.elbefen.bjrs.bjrs.ScrollImgView;
import com.elbefen.bjrs.helper.NetDataLayer;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.view.NoScrollViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Home extends Fragment{
    /**
     * The inflated home layout. init looks up the shortcut slots and the carousel inside it, while
     * getViewId searches the activity instead.
     */
    private View mainView;
    private Context context;
    private Button fragment_home_child_btnl ,fragment_home_child_btnr = null;
    NoScrollViewPager fragment_home_viewpager;
    /**
     * Each list holds four slots, filled by index from the two "web" name lists in initWebData. A
     * fifth name has no slot, which is why those loops stop at four.
     */
    ArrayList<AppFunction> appFunction1 = null, appFunction2 = null;
    ScrollImgView scrollImgView;
    ArrayList<Fragment> fragmentList = null;
    Fragment_Home_Question fragmentQuestion;
    Fragment_Home_Type fragmentType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is only inflated here. Wiring waits for onActivityCreated because getViewId
        // searches the activity's view tree, which contains this view only once it is attached.
        mainView = inflater.inflate(R.layout.fragment_home, null);
        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // context is kept in a field because initUI and the background thread in getUIData still
        // use it after this method returns.
        context = getActivity();
        // Order matters. listener and init dereference the buttons and pager found here, and
        // initUI writes into the objects that init creates, so reordering these calls leads to
        // null dereferences.
        getViewId();
        listener();
        init();
        initUI();
        getUIData();
    }

    /**
     * Fills the carousel, the shortcut slots and both pager pages from mainUIDataJO, and sizes the
     * pager to fit the type grid. It runs once at startup and again whenever getUIData installs
     * new data.
     */
    private void initUI(){
        scrollImgView.setData(ApplicationApp.mainUIDataJO.optJSONArray("img"));
        initWebData();
        JSONArray typeArray = ApplicationApp.mainUIDataJO.optJSONArray("type");
        int lcount;
        // Rounds up to whole rows of four, matching the grouping in Fragment_Home_Type: 8 types
        // give 2 rows, and 9 give 3.
        if (typeArray.length()%4 == 0){
            lcount = typeArray.length()/4 ;
        }else {
            lcount = typeArray.length()/4 +1;
        }
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) fragment_home_viewpager.getLayoutParams();
        // The pager height is a 20 dp base plus 32 dp per type row, converted to pixels. For
        // example, 3 rows give 20 + 96 = 116 dp.
        llp.height = DataDispose.dip2px(context,20) + DataDispose.dip2px(context,32)*lcount;
        fragment_home_viewpager.setLayoutParams(llp);

        fragmentType.setViewData(ApplicationApp.mainUIDataJO.optJSONArray("type"));
        // The question page receives the type row count as its limit. With 3 rows it shows at most
        // 2 questions plus its "more" row.
        fragmentQuestion.setViewData(ApplicationApp.mainUIDataJO.optJSONArray("question"),lcount);
    }

    private void getViewId() {
        fragment_home_child_btnl = (Button) getActivity().findViewById(R.id.fragment_home_child_btnl);
        fragment_home_child_btnr = (Button) getActivity().findViewById(R.id.fragment_home_child_btnr);
        fragment_home_viewpager = (NoScrollViewPager) getActivity().findViewById(R.id.fragment_home_viewpager);
        // Swiping is disabled, so pages change only through the buttons calling setCurrentItem.
        fragment_home_viewpager.setNoScroll(true);
    }

    public void init() {
        // Only the right button gets its unselected text colour here. Both buttons are fully
        // styled whenever a page is selected.
        fragment_home_child_btnr.setTextColor(getResources().getColor(R.color.black));
        appFunction1 = new ArrayList<>();
        appFunction1.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon1_1)));
        appFunction1.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon1_2)));
        appFunction1.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon1_3)));
        appFunction1.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon1_4)));
        appFunction2 = new ArrayList<>();
        appFunction2.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon2_1)));
        appFunction2.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon2_2)));
        appFunction2.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon2_3)));
        appFunction2.add(new AppFunction(getActivity(), (ViewGroup) mainView.findViewById(R.id.icon2_4)));

        scrollImgView = new ScrollImgView(getActivity(), mainView.findViewById(R.id.scrollimg_rl));

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.beginTransaction();
        fragmentType = Fragment_Home_Type.newInstance();
        fragmentQuestion = Fragment_Home_Question.newInstance();
        fragmentList = new ArrayList<>();
        fragmentList.add(fragmentType);
        fragmentList.add(fragmentQuestion);
        // The child fragments go through getChildFragmentManager so they live inside this
        // fragment. The list order fixes page 0 as the type grid and page 1 as the question list,
        // matching clickLeftView and clickRightView.
        fragment_home_viewpager.setAdapter(new MainPagerAdapter(getChildFragmentManager(),fragmentList));

    }

    private void listener() {
        fragment_home_child_btnl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickLeftView();
            }
        });
        fragment_home_child_btnr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickRightView();
            }
        });
        fragment_home_viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the button styling in step with the pager. Calling setCurrentItem for the
                // page that is already current does not fire this callback again, so no loop
                // forms.
                if (position == 0) {
                    clickLeftView();
                } else {
                    clickRightView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * 点击主界面上左边的按钮时的响应事件
     */
    public void clickLeftView() {
        // The selected button gets white text on a blue background and the other gets black text
        // on white; clickRightView mirrors this for the other side.
        fragment_home_viewpager.setCurrentItem(0);

        fragment_home_child_btnl.setTextColor(getResources().getColor(R.color.white));
        fragment_home_child_btnr.setTextColor(getResources().getColor(R.color.black));

        fragment_home_child_btnl.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_left_blue_btn));
        fragment_home_child_btnr.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_right_white_btn));
    }

    /**
     * 点击主界面上右边的按钮时的响应事件
     */
    public void clickRightView() {
        fragment_home_viewpager.setCurrentItem(1);

        fragment_home_child_btnr.setTextColor(getResources().getColor(R.color.white));
        fragment_home_child_btnl.setTextColor(getResources().getColor(R.color.black));

        fragment_home_child_btnr.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_right_blue_btn));
        fragment_home_child_btnl.setBackgroundDrawable(getResources().getDrawable(R.drawable.radius_left_white_btn));
    }

    /**
     * Matches each of the first four names in web[0] and web[1] against the "name" field of every
     * object in "app". Each match is handed to the slot at the same index. A name with no match
     * leaves its slot as it was. If two app objects share a name, both are passed to setData, and
     * the later one is passed last.
     */
    public void initWebData() {

        JSONArray webArray = ApplicationApp.mainUIDataJO.optJSONArray("web");
        JSONArray webArray1 = webArray.optJSONArray(0);
        JSONArray webArray2 = webArray.optJSONArray(1);
        JSONArray appArray = ApplicationApp.mainUIDataJO.optJSONArray("app");
        String showContent;
        // Both the list length and the four slots bound i, so a shorter list leaves its trailing
        // slots untouched.
        for (int i = 0; i < webArray1.length() && i < 4; i++) {
            showContent = webArray1.optString(i);
            for (int j = 0; j < appArray.length(); j++) {
                JSONObject appJO = appArray.optJSONObject(j);
                if (appJO.optString("name").equals(showContent)) {
                    appFunction1.get(i).setData(appJO);
                }
            }
        }
        for (int i = 0; i < webArray2.length() && i < 4; i++) {
            showContent = webArray2.optString(i);
            for (int j = 0; j < appArray.length(); j++) {
                JSONObject appJO = appArray.optJSONObject(j);
                if (appJO.optString("name").equals(showContent)) {
                    appFunction2.get(i).setData(appJO);
                }
            }
        }
    }

    /**
     * Downloads the app list again on a new thread so the network call stays off the UI thread.
     * Meanwhile the cached data already on screen stays in use.
     */
    public void getUIData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://" + ApplicationApp.ipAdd + "/api.php?action=getapplist";
                    String result = NetDataLayer.get_Http_Post(url, "");
                    // An empty reply, or one equal to the cached string, changes nothing.
                    // Otherwise the text is written to the app file "mainuidata" before the shared
                    // object is replaced.
                    if (!ApplicationApp.mainUIDataStr.equals(result) && result.length() > 0) {
                        FileDispose.writeObjectToAppFile(context, "mainuidata", result);
                        ApplicationApp.mainUIDataJO = new JSONObject(result);

                        // initUI touches views, so it is posted back to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initUI();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any network, parse or file failure is only printed, and the screen keeps its
                    // previous data.
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
