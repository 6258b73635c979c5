/*
 * Binds a JSONArray of article objects to list rows, using one row layout. setListData replaces
 * the array and addListData appends to it, and both refresh the list. getView reads title,
 * createtime, visit, id and img from the object at the row's position. It greys titles marked in
 * ApplicationApp.clickLink and loads the picture through ImageLoader.
 */
package com.elbefen.bjrs.newslist;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.bjrs.R;
import com.elbefen.mynciclib.helper.ImageLoader;

import org.json.JSONArray;

public class New_NewList_Adapter extends BaseAdapter
{
	private Context context;
	/**
	 * Not null after construction, but setListData can store null, which getCount reports as 0
	 * rows.
	 */
	JSONArray listData = new JSONArray();

	public New_NewList_Adapter(Context context)
	{
		super();
		this.context = context;
		this.listData = new JSONArray();
	}

	public void setListData(JSONArray datalist)
	{
		// Keeps the caller's array itself, so a later addListData appends into that same array.
		listData = datalist;
		notifyDataSetChanged();
	}

	public void addListData(JSONArray datalist)
	{
		try
		{
			// A non-object element throws at getJSONObject; earlier elements stay appended, but no
			// refresh is sent.
			for (int i = 0; i < datalist.length(); i++)
				listData.put(datalist.getJSONObject(i));
			notifyDataSetChanged();
		} catch (Exception e)
		{
			e.printStackTrace();
		} // 将新加载的数据添加在原数据后面
	}

	public JSONArray getListData()
	{
		return listData;
	}

	@Override
	public int getCount()
	{
		if (listData == null || listData.length() < 1)
			return 0;
		return listData.length();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position, not the JSON object; callers read row data through getListData.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder_normal holder_normal;

		// Inflates only when no recycled row is given; the holder cached in the tag avoids
		// repeated findViewById calls on reuse.
		if (convertView == null)
		{
			holder_normal = new ViewHolder_normal();
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.newslist_item_normal_imgl_textr, null);
			holder_normal.newslist_item_normal = (LinearLayout) convertView.findViewById(R.id.newslist_item_normal);
			holder_normal.item_normal_content = (TextView) convertView.findViewById(R.id.item_normal_content);
			holder_normal.item_normal_date = (TextView) convertView.findViewById(R.id.item_normal_date);
			holder_normal.item_normal_img = (ImageView) convertView.findViewById(R.id.item_normal_img);
			holder_normal.item_normal_click = (TextView) convertView.findViewById(R.id.item_normal_click);
			convertView.setTag(holder_normal);
		} else
		{
			holder_normal = (ViewHolder_normal) convertView.getTag();
		}

		try
		{
			// A missing title, createtime or visit throws to the outer catch, so the rest of the
			// row keeps its recycled values.
			holder_normal.item_normal_content.setText(listData.getJSONObject(position)
					.getString("title"));
			holder_normal.item_normal_date.setText(listData.getJSONObject(position)
					.getString("createtime"));
			holder_normal.item_normal_click.setText(listData.getJSONObject(position)
					.getString("visit"));
			try
			{
				// An id mapped to "1" greys the title; a missing entry or any lookup error uses
				// the default dark color.
				if (ApplicationApp.clickLink.getString(listData.getJSONObject(position)
						.getString("id"))
						.equals("1"))
				{
					holder_normal.item_normal_content.setTextColor(Color.parseColor("#a5a5a5"));
				} else
				{
					holder_normal.item_normal_content.setTextColor(Color.parseColor("#333333"));
				}
			} catch (Exception e)
			{
				holder_normal.item_normal_content.setTextColor(Color.parseColor("#333333"));
			}
			// The placeholder is set first so a recycled row does not show the previous item's
			// image.
			holder_normal.item_normal_img.setImageResource(R.drawable.error_image_big);
			// optString gives an empty string for a missing img key, so rows without a picture
			// hide the image view.
			if (listData.getJSONObject(position)
					.optString("img")
					.isEmpty())
			{
				holder_normal.item_normal_img.setVisibility(View.GONE);

			} else
			{
				holder_normal.item_normal_img.setVisibility(View.VISIBLE);
				ImageLoader.setImageView(listData.getJSONObject(position)
						.optString("img"), holder_normal.item_normal_img, ApplicationApp.savePath);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder_normal
	{
		LinearLayout newslist_item_normal;

		TextView item_normal_content;

		TextView item_normal_date;

		ImageView item_normal_img;

		TextView item_normal_click;
	}

}
