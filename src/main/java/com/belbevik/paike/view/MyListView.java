/*
 * A ListView with a PullHeader as its first row and a footer row that shows more, loading or
 * finished. Touches feed the header, and a completed pull calls the refresh listener. Stopping a
 * scroll at the last row, or tapping the footer, goes through loadMore, which sets loadingMore and
 * calls the load-more or footer-click listener. The screen ends each phase with onRefreshComplete,
 * onLoadMoreComplete or showFooterFinished, and setAdapter starts over. showFooter redraws the
 * footer from the two flags, so every change to them is followed by a call to it.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbevik.paike.activity.R;

/**
 * 下拉刷新、滚到底部或点底部加载更多的列表。头部一个，底部一个
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
	private PullHeader header;
	private View footView;
	private ImageView moreImageView;
	private ProgressBar loadingBar;
	private TextView finishedTextView;
	private View footerMore, footerFinished;
	private boolean loadingMore = false;
	private boolean finished = false;

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private OnClickFooterListener clickFooterListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new PullHeader(context, R.layout.listviewheader);
		// Added with isSelectable false, so the header row takes no clicks; it sits at position 0,
		// which the top check in onTouchEvent relies on.
		addHeaderView(header.view, null, false);

		footView = LayoutInflater.from(context).inflate(R.layout.listviewfooter, null);
		footerMore = footView.findViewById(R.id.relative_footer_more);
		moreImageView = (ImageView) footView.findViewById(R.id.img_more);
		loadingBar = (ProgressBar) footView.findViewById(R.id.loading);
		footerFinished = footView.findViewById(R.id.relative_footer_finished);
		finishedTextView = (TextView) footView.findViewById(R.id.txt_finished);
		// As the last row, the footer takes position getCount()-1, so the scroll check below means
		// the footer itself is in view.
		addFooterView(footView);

		// super is called directly so that the list listens to its own scrolling.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void setOnClickFooterListener(OnClickFooterListener listener) {
		clickFooterListener = listener;
	}

	/**
	 * 文字颜色，下拉箭头与底部图标
	 */
	public void setViewSkin(int textColor, int arrowRes, int moreRes) {
		header.tipsTextView.setTextColor(textColor);
		header.lastUpdatedTextView.setTextColor(textColor);
		finishedTextView.setTextColor(textColor);
		header.arrowImageView.setImageResource(arrowRes);
		moreImageView.setImageResource(moreRes);
	}

	/**
	 * 新的数据从头显示，底部回到“更多”
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Both flags are reset before the adapter is set, so a list that had reached the end can
		// load again.
		finished = false;
		loadingMore = false;
		showFooter();
		super.setAdapter(adapter);
	}

	public void onRefreshComplete() {
		header.complete();
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		showFooter();
	}

	public void removeFooter() {
		removeFooterView(footView);
	}

	/**
	 * 没有更多了
	 */
	public void showFooterFinished() {
		finished = true;
		showFooter();
	}

	private void showFooter() {
		// finished picks which footer row shows, and loadingMore swaps the more icon for the
		// spinner; for example finished false with loadingMore true shows the more row with its
		// spinner.
		footerMore.setVisibility(finished ? View.GONE : View.VISIBLE);
		footerFinished.setVisibility(finished ? View.VISIBLE : View.GONE);
		loadingBar.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
		moreImageView.setVisibility(loadingMore ? View.GONE : View.VISIBLE);
	}

	private void loadMore(boolean byFooter) {
		// Blocks a second request while one runs, and any request after the end was reached.
		if (loadingMore || finished) {
			return;
		}
		// Without the matching listener nothing is marked as loading, so the footer cannot get
		// stuck on its spinner.
		if (byFooter ? clickFooterListener == null : loadMoreListener == null) {
			return;
		}
		// Set before the listener runs, so a listener that finishes at once and calls
		// onLoadMoreComplete leaves the flag cleared.
		loadingMore = true;
		showFooter();
		if (byFooter) {
			clickFooterListener.onClickFooter();
		} else {
			loadMoreListener.onLoadMore();
		}
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// 先交给点击监听（底部在最后一行之后），再加载下一页
		boolean handled = super.performItemClick(view, position, id);
		if (view == footView) {
			loadMore(true);
		}
		return handled;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			loadMore(false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only position 0, the header row, counts as top, unlike the grid, which also checks the
		// first child's offset.
		if (header.onTouch(ev, getFirstVisiblePosition() == 0) && refreshListener != null) {
			refreshListener.onRefresh();
		}
		return super.onTouchEvent(ev);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface OnClickFooterListener {
		void onClickFooter();
	}
}
