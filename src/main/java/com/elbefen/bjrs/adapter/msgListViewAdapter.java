/*
 * Lists NewsContent messages in reverse list order, inflating msg_newitem rows and reusing them
 * through a ViewHolder kept in the tag. Each row shows the content's "title" and "createtime" and
 * shows the prize icon when "prize" is "1". The title is blue for unread messages (isread 0) and
 * gray otherwise.
 */
package com.elbefen.bjrs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.bjrs.R;

import java.util.List;

public class msgListViewAdapter extends BaseAdapter {
	private List<NewsContent> listData = null;
	private Context context;

	public msgListViewAdapter(Context context, List<NewsContent> list) {
		this.context = context;
		this.listData = list;
	}

	public List<NewsContent> getListData() {
		return listData;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		int size = 0;
		try {
			size = listData.size();
		} catch (Exception e) {
		}
		return size;
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int pos, View v, ViewGroup vg) {

		// Row pos shows list index nsize - pos - 1; for example, with 5 messages row 0 shows index
		// 4 and row 4 shows index 0.
		int nsize = listData.size();
		ViewHolder holder = null;
		try {
			// 倒序显示
			int position = nsize - pos - 1;
			if (v == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(context).inflate(R.layout.msg_newitem,
						null);
				holder.msg_content_tv = (TextView) v
						.findViewById(R.id.msg_content_tv);
				//中奖图标
				holder.prize_img = (ImageView) v.findViewById(R.id.prize_img);
				//时间
				holder.item_content_date_tv = (TextView) v.findViewById(R.id.item_content_date_tv);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// getString throws if "prize" is absent, which skips the rest of the binding, so a
			// recycled row keeps the previous message's title, date and colour.
			if(listData.get(position).contentJO.getString("prize").equals("1")){ //是否中奖图标
				holder.prize_img.setVisibility(View.VISIBLE);
			}else{
				holder.prize_img.setVisibility(View.GONE);
			}
			
			//设置标题
			holder.msg_content_tv.setText(listData.get(position).contentJO
					.getString("title")); 
			
			//设置时间
			holder.item_content_date_tv.setText(listData.get(position).contentJO.getString("createtime"));   
			
			// Any isread value other than 0 is drawn as read.
			if (listData.get(position).isread == 0) { //未读
				holder.msg_content_tv.setTextColor(Color.parseColor("#097CD9"));
			} else { //已读
				holder.msg_content_tv.setTextColor(Color.parseColor("#777777"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	class ViewHolder {
		RelativeLayout msg_item_ll;
		TextView msg_content_tv;
		TextView item_content_date_tv;
		ImageView prize_img;
	}
}
