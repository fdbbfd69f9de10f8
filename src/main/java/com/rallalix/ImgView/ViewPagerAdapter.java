package com.rallalix.ImgView;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages endlessly through the image views: page p shows view p % size.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<View> mListViews;
	private ImgViewActivity mActivity;
	private boolean loadTag = false; // whether the current page has been handed to createView
	private int mPosition = -1; // the page last handed to createView

	public ViewPagerAdapter(List<View> mListViews, ImgViewActivity activity) {
		this.mListViews = mListViews;
		this.mActivity = activity;
	}

	public void setLoadTag(boolean loadTag) {
		this.loadTag = loadTag;
	}

	@Override
	public int getCount() {
		// A page count this large lets paging run on in both directions; page p always maps back
		// to view p % size.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same views are reused for every page. A view can still be attached when the pager
		// asks for it again, and addView throws if it already has a parent.
		View view = mListViews.get(position % mListViews.size());
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Hands a page to the activity once, when it becomes the current one.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this on every layout pass, so createView runs only when the page changes
		// or after setLoadTag(false).
		if (!loadTag || position != mPosition) {
			loadTag = true;
			mPosition = position;
			mActivity.createView(position % mListViews.size());
		}
	}
}
