/*
 * Adapter that shows each object of a JSONArray as one full-width TextView built in code, in the
 * app text colour, with its text taken from the object's "title". Rows are reused through a
 * ViewHolder kept in the view's tag.
 */
package com.elbefen.bjrs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elbefen.bjrs.R;

import org.json.JSONArray;

public class homeQuestionAdapter extends BaseAdapter {
	private JSONArray listData = null;
	private Context context;

	public homeQuestionAdapter(Context context, JSONArray list) {
		this.context = context;
		this.listData = list;
	}

	public JSONArray getListData() {
		return listData;
	}

	@Override
	public int getCount() {
		// A null array makes length() throw, and the catch turns that into zero rows.
		int size = 0;
		try {
			size = listData.length();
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
		// getItem always returns null, so the row position is the only handle this adapter gives.
		return i;
	}

	@Override
	public View getView(int pos, View v, ViewGroup vg) {

		ViewHolder holder = null;
		try {
			if (v == null) {
				holder = new ViewHolder();
				v = new TextView(context);
				holder.msg_content_tv = (TextView) v;
				holder.msg_content_tv.setTextColor(context.getResources()
						.getColor(R.color.app_textcolor));
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				holder.msg_content_tv.setLayoutParams(lp);
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			// If the object has no "title", the exception skips setText, and a recycled view keeps
			// the previous row's text.
			holder.msg_content_tv.setText(listData.getJSONObject(pos).getString("title"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}

	class ViewHolder {		
		TextView msg_content_tv;
	}
}
