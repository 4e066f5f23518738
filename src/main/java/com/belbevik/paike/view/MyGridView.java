package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbevik.paike.activity.R;
import com.belbevik.paike.utils.DateTime;

/**
 * 下拉刷新、滚到底部加载更多的网格。下拉头部由getView()交给界面放在网格上方
 */
public class MyGridView extends GridView implements AbsListView.OnScrollListener {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	private static final int RATIO = 2;

	private View headView;
	private ImageView arrowImageView;
	private ProgressBar headProgressBar;
	private TextView tipsTextView, lastUpdatedTextView;
	private int headHeight;
	private int state = DONE;
	private float startY = -1;

	private OnRefreshListener refreshListener;
	private LoadMoreListener loadMoreListener;

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.gridview_head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		setOnScrollListener(this);
	}

	/**
	 * 下拉头部
	 */
	public View getView() {
		return headView;
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setonLoadMoreListener(LoadMoreListener listener) {
		loadMoreListener = listener;
	}

	public void onRefreshComplete() {
		lastUpdatedTextView.setText("最近更新：" + DateTime.getDateFormated("MM-dd HH:mm"));
		setState(DONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1 && loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && atTop()) {
				startY = ev.getY();
			}
			if (startY >= 0 && state != REFRESHING) {
				int offset = (int) ((ev.getY() - startY) / RATIO);
				if (offset > 0) {
					setState(offset >= headHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					headView.setPadding(0, offset - headHeight, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int state) {
		this.state = state;
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		headProgressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == RELEASE_TO_REFRESH) {
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
		} else if (state == REFRESHING) {
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			headView.setPadding(0, 0, 0, 0);
		} else {
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			if (state == DONE) {
				headView.setPadding(0, -headHeight, 0, 0);
			}
		}
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface LoadMoreListener {
		void onLoadMore();
	}
}
