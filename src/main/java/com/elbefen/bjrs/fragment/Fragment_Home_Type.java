/*
 * Lays out the type entries in rows of four, each row an item_type view filled by a TypeView. Like
 * the question page, it stores the array so that onCreateView can build the rows if the data
 * arrived first.
 */
package com.elbefen.bjrs.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elbefen.bjrs.R;
import com.elbefen.bjrs.bjrs.TypeView;

import org.json.JSONArray;

public class Fragment_Home_Type extends Fragment{
    LinearLayout main_content_ll;
    JSONArray dataArray;
    public static final Fragment_Home_Type newInstance()
    {
        return new Fragment_Home_Type();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Reuses the question page layout, which supplies the main_content_ll container.
        View view = inflater.inflate(R.layout.fragment_home_question, container,false);
        main_content_ll = (LinearLayout) view.findViewById(R.id.main_content_ll);
        if (dataArray!=null){
            setViewData(dataArray);
        }
        return view;
    }

    public void setViewData(JSONArray dataArray){
        this.dataArray = dataArray;
        if (main_content_ll != null){
            main_content_ll.removeAllViews();
            // Steps four entries per row. With 6 entries, rows start at 0 and 4, and the second
            // row gets null for indexes 6 and 7 because optJSONObject returns null past the end.
            for (int i=0;i<dataArray.length();i+=4) {
                ViewGroup itemView = (ViewGroup) getLayoutInflater().inflate(R.layout.item_type,null);
                // A failure while building a row skips only that row, and the loop continues with
                // the next group.
                try {
                    TypeView typeView = new TypeView(getActivity(),itemView);
                    typeView.setData(dataArray.optJSONObject(i),dataArray.optJSONObject(i+1),dataArray.optJSONObject(i+2),dataArray.optJSONObject(i+3));
                    main_content_ll.addView(itemView);
                }catch (Exception e){}
            }
        }
    }
}
