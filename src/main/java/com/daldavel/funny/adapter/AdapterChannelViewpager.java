/*
 * Builds a swipeable pager with one content page per channel. Each tab map supplies the channel
 * key, which is passed to the page in a Bundle, and the name shown as the tab title.
 */
package com.daldavel.funny.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.daldavel.funny.common.data.WebTags;
import com.daldavel.funny.fragment.ContentFg;

import java.util.ArrayList;
import java.util.Map;

public class AdapterChannelViewpager extends FragmentStatePagerAdapter {
	/**
	 * Each map holds one channel's "channel" key and "cname" display name; the list is used as
	 * passed, not copied.
	 */
	private ArrayList<Map<String, String>> tabs;

	public AdapterChannelViewpager(FragmentManager fm,
			ArrayList<Map<String, String>> list) {
		super(fm);
		tabs = list;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle b = new Bundle();
		// A fresh page is created whenever the pager asks for one, and it receives only the
		// channel key.
		b.putString(WebTags.Key_channel, tabs.get(position).get(WebTags.Key_channel));
		ContentFg page = ContentFg.newInstance(b);
		return page;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo wraps the position into the list, so with 3 tabs position 4 reads entry 1.
		return tabs.get(position % tabs.size()).get(WebTags.Key_cname);
	}
}
