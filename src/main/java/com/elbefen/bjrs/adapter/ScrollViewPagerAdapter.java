/*
 * Maps pager positions onto a short list of views. A view that is asked for again is moved out of
 * its old parent. destroyItem never detaches anything, so each view stays in a container once it
 * has been added.
 */
package com.elbefen.bjrs.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Endless carousel over a list of views: position p shows view p % size, so the pager can start
 * in the middle (ScrollImgView sets item 100) and move on forever. A single view is one plain page.
 */
public class ScrollViewPagerAdapter extends PagerAdapter {
	private ArrayList<View> viewList;

	public ScrollViewPagerAdapter(ArrayList<View> viewList) {
		this.viewList = viewList;
	}

	/**
	 * 0 for an empty list; a single view is not repeated, since its neighbours would be the same
	 * view laid out at another position.
	 */
	@Override
	public int getCount() {
		// Example: 3 views give Integer.MAX_VALUE, 1 view gives 1, and an empty list gives 0. With
		// 0 the pager never calls instantiateItem, so the modulo by zero below cannot be reached.
		return viewList.size() > 1 ? Integer.MAX_VALUE : viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * With few views the same view is asked for at two positions, so it leaves its old place first.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Example with 3 views: position 100 shows view 1 (100 % 3), 101 shows view 2, and 102
		// shows view 0.
		View view = viewList.get(position % viewList.size());
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		container.addView(view);
		return view;
	}

	/**
	 * Views are not removed here: the view of a dropped position may already be back at a new one.
	 * At most size views stay in the pager.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}
}
