/*
 * Shows a list of question titles followed by one "more" row, all driven by the JSON array that
 * Fragment_Home passes in. setViewData can arrive before or after the view exists: it always
 * stores the array and the limit, and onCreateView replays them. Each row reacts to raw touch
 * events. A press tints the text and a release restores it. A release within 1500 ms of the press
 * opens the article in Activity_ShareWebView, while the "more" row opens Activity_NewsList.
 */
package com.elbefen.bjrs.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.bjrs.activity.Activity_NewsList;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.mynciclib.helper.IntentDispose;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Home_Question extends Fragment {
    JSONArray dataArray;
    LinearLayout main_content_ll;
    /**
     * The row limit. setViewData shows at most limitCount - 1 questions, so this default gives 2
     * until Fragment_Home supplies its own value.
     */
    int limitCount = 3;
    /**
     * One press time is shared by every row: ACTION_DOWN stores it and ACTION_UP compares against
     * it. A press held for 1500 ms or longer therefore opens nothing.
     */
    long clicktime = 0;
    public static final Fragment_Home_Question newInstance()
    {
        return new Fragment_Home_Question();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_question, container, false);
        main_content_ll = (LinearLayout) view.findViewById(R.id.main_content_ll);
        // Replays data that was delivered while no view existed.
        if (dataArray != null) {
            setViewData(dataArray, limitCount);
        }
        return view;
    }

    public void setViewData(JSONArray dataArray, int limitCount) {
        this.dataArray = dataArray;
        this.limitCount = limitCount;
        if (main_content_ll != null) {
            // Clearing first makes repeated calls, such as the refresh from Fragment_Home, replace
            // the rows instead of appending to them.
            main_content_ll.removeAllViews();
            // For example, a limit of 3 with 5 questions shows items 0 and 1. A limit of 1 shows
            // no questions but still adds the "more" row when data exists.
            for (int i = 0; i < dataArray.length() && i < limitCount-1; i++) {
                View view = getLayoutInflater().inflate(R.layout.item_question, null);
                TextView contentTv = (TextView) view.findViewById(R.id.content_tv);
                contentTv.setText(dataArray.optJSONObject(i).optString("title"));
                // The tag holds the item's JSON text. The click handling below does not read it
                // and uses the captured clickdata instead.
                view.setTag(dataArray.optJSONObject(i).toString());
                main_content_ll.addView(view);

                // Captured as final so that each row's listener keeps the object for its own row.
                final JSONObject clickdata = dataArray.optJSONObject(i);

                contentTv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        Log.e("tag", event.getAction() + " default");
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                clicktime = System.currentTimeMillis();
                                ((TextView) v).setTextColor(Color.parseColor("#2a37db"));
                                break;
                            case MotionEvent.ACTION_UP:
                                // 松开事件发生后执行代码的区域
                                ((TextView) v).setTextColor(Color.parseColor("#868686"));
                                try {

                                    // The article URL is built from the server address in
                                    // ApplicationApp.ipAdd and the item's id. The item's title
                                    // goes into the same Bundle.
                                    if (System.currentTimeMillis() - clicktime < 1500) {
                                        Bundle b = new Bundle();
                                        b.putString("url", "http://" + ApplicationApp.ipAdd + "/api.php?action=articleinfo&id=" + clickdata.optString("id"));
                                        b.putString("title", clickdata.optString("title"));
                                        IntentDispose.startActivity(getActivity(), Activity_ShareWebView.class, b);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                // 触摸被取消时恢复文字颜色
                                ((TextView) v).setTextColor(Color.parseColor("#868686"));
                                break;
                        }
                        // Returning true consumes every event, which the row needs in order to
                        // receive ACTION_UP after its ACTION_DOWN.
                        return true;
                    }
                });
            }
            // The "more" row appears whenever there is at least one question, even if the limit
            // hides them all.
            if (dataArray.length() > 0) {
                addMore();
            }
        }
    }

    /**
     * Appends the row that opens the full question list in Activity_NewsList, with type id "1" and
     * search shown. It uses the same press timing and colours as the question rows and also
     * consumes all of its touch events.
     */
    public void addMore() {
        View view = getLayoutInflater().inflate(R.layout.item_question_more, null);
        TextView contentTv = (TextView) view.findViewById(R.id.content_tv);
        main_content_ll.addView(view);
        contentTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        clicktime = System.currentTimeMillis();
                        ((TextView) v).setTextColor(Color.parseColor("#2a37db"));
                        break;
                    case MotionEvent.ACTION_UP:
                        // 松开事件发生后执行代码的区域
                        ((TextView) v).setTextColor(Color.parseColor("#868686"));
                        try {
                            if (System.currentTimeMillis() - clicktime < 1500) {
                                Intent intent = new Intent(getActivity(), Activity_NewsList.class);
                                Bundle b = new Bundle();
                                b.putString("typeid", "1");
                                b.putString("title", "常见问题");
                                b.putBoolean("showSearch", true);
                                intent.putExtras(b);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // 触摸被取消时恢复文字颜色
                        ((TextView) v).setTextColor(Color.parseColor("#868686"));
                        break;
                }
                return true;
            }
        });
    }
}
