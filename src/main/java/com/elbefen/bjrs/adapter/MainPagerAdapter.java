/*
 * Pager adapter that serves fragments by position from a list owned by the caller. The list is
 * kept by reference, so changing its size needs a notifyDataSetChanged.
 */
package com.elbefen.bjrs.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of fragments, one per list entry.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> fragmentList;

	public MainPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList) {
		super(fm);
		this.fragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions run from 0 to size-1. FragmentPagerAdapter calls this only for a position that
		// has no fragment yet, so each list entry is handed out once per FragmentManager.
		return fragmentList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}
}
