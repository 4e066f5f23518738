/*
 * A GridView that drives a PullHeader from its own touch events and asks listeners to refresh or
 * to load more. The header view is never added to the grid, so the screen must place
 * getHeaderView() above it. onTouchEvent reports a completed pull to the refresh listener, and the
 * screen then calls onRefreshComplete to hide the header again.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;

import com.belbevik.paike.activity.R;

/**
 * 下拉刷新、滚到底部加载更多的网格。下拉头部由getHeaderView()交给界面放在网格上方
 */
public class MyGridView extends GridView implements AbsListView.OnScrollListener {
	private PullHeader header;
	private OnRefreshListener refreshListener;
	private LoadMoreListener loadMoreListener;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new PullHeader(context, R.layout.gridview_head);
		// The grid listens to its own scrolling; a later setOnScrollListener call would replace
		// this and stop load-more.
		setOnScrollListener(this);
	}

	/**
	 * 下拉头部
	 */
	public View getHeaderView() {
		return header.view;
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setonLoadMoreListener(LoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void onRefreshComplete() {
		header.complete();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires every time scrolling comes to rest with the last item visible; an empty grid never
		// fires.
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1 && loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// At top means the first item is shown and its top edge is not above the top padding, or
		// the grid has no children at all.
		boolean atTop = getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
		if (header.onTouch(ev, atTop) && refreshListener != null) {
			refreshListener.onRefresh();
		}
		return super.onTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface LoadMoreListener {
		void onLoadMore();
	}
}
