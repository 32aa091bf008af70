/*
 * Supplies a ViewPager with four fixed help pages, each a helpitem ImageView showing help1 to
 * help4, all built once in the constructor. instantiateItem attaches the prebuilt view and returns
 * the view itself as the page key, so isViewFromObject can match by identity, and destroyItem
 * detaches it. No pager state is saved.
 */
package com.garvarel.watchdog;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends PagerAdapter {

	private List<View> mViewList = null;
	
	public MainPagerAdapter(LayoutInflater factory){
		mViewList = new ArrayList<View>();
		ImageView iv = (ImageView)factory.inflate(R.layout.helpitem, null);
		iv.setImageResource(R.drawable.help1);
		mViewList.add(iv);
		iv = (ImageView)factory.inflate(R.layout.helpitem, null);
		iv.setImageResource(R.drawable.help2);
		mViewList.add(iv);
		iv = (ImageView)factory.inflate(R.layout.helpitem, null);
		iv.setImageResource(R.drawable.help3);
		mViewList.add(iv);
		iv = (ImageView)factory.inflate(R.layout.helpitem, null);
		iv.setImageResource(R.drawable.help4);
		mViewList.add(iv);
	}
	
	/**
	 * Out-of-range positions, such as 4 or -1 with four pages, return null rather than throwing.
	 */
	public View getViewByPosition(int position){
		if(position >= mViewList.size() || position < 0){
			return null;
		}
		
		return mViewList.get(position);
	}
	
	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public void startUpdate(View container) {
		
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		((ViewPager)collection).addView(mViewList.get(position),0);
		return mViewList.get(position);
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView(mViewList.get(position));
	}
	
	@Override
	public void finishUpdate(View container) {
		
	}	
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	//用来在adapter里保存一些信息
	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}
}
