/*
 * Pages a ViewPager over a list of items whose page objects are themselves Views: isViewFromObject
 * compares identity and destroyItem removes the object from the pager. getItemPosition always
 * answers POSITION_NONE, so each notifyDataSetChanged rebuilds every page. add, remove and clear
 * don't notify, so callers must.
 */
package com.syrinor;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ListPagerAdapter<T> extends PagerAdapter {
	private List<T> mList;

	public ListPagerAdapter() {
		this(new ArrayList<T>());
	}

	public ListPagerAdapter(List<T> list) {
		mList = list;
	}
	
	public void add(T object) {
		mList.add(object);
	}
	
	public void clear() {
		mList.clear();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return mList.size();
	}
	
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
	public int indexOf(T item) {
		return mList.indexOf(item);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}
	
	public void remove(int position) {
		mList.remove(position);
	}
}
