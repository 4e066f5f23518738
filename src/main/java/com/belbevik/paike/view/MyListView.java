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
import com.belbevik.paike.utils.DateTime;

/**
 * 下拉刷新、滚到底部或点底部加载更多的列表。头部一个，底部一个
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与头部下拉距离之比
	private static final int RATIO = 2;

	private View headView, footView;
	private ImageView arrowImageView, moreImageView;
	private ProgressBar headProgressBar, loadingBar;
	private TextView tipsTextView, lastUpdatedTextView, finishedTextView;
	private View footerMore, footerFinished;
	private int headHeight;
	private int state = DONE;
	private float startY = -1;
	private boolean loadingMore = false;
	private boolean finished = false;

	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadMoreListener;
	private OnClickFooterListener clickFooterListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.listviewheader, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		headProgressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		addHeaderView(headView, null, false);

		footView = inflater.inflate(R.layout.listviewfooter, null);
		footerMore = footView.findViewById(R.id.relative_footer_more);
		moreImageView = (ImageView) footView.findViewById(R.id.img_more);
		loadingBar = (ProgressBar) footView.findViewById(R.id.loading);
		footerFinished = footView.findViewById(R.id.relative_footer_finished);
		finishedTextView = (TextView) footView.findViewById(R.id.txt_finished);
		addFooterView(footView);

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
		tipsTextView.setTextColor(textColor);
		lastUpdatedTextView.setTextColor(textColor);
		finishedTextView.setTextColor(textColor);
		arrowImageView.setImageResource(arrowRes);
		moreImageView.setImageResource(moreRes);
	}

	/**
	 * 新的数据从头显示，底部回到“更多”
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		finished = false;
		loadingMore = false;
		showFooter();
		super.setAdapter(adapter);
	}

	public void onRefreshComplete() {
		lastUpdatedTextView.setText("最近更新：" + DateTime.getDateFormated("MM-dd HH:mm"));
		setState(DONE);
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
		footerMore.setVisibility(finished ? View.GONE : View.VISIBLE);
		footerFinished.setVisibility(finished ? View.VISIBLE : View.GONE);
		loadingBar.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
		moreImageView.setVisibility(loadingMore ? View.GONE : View.VISIBLE);
	}

	private void loadMore(boolean byFooter) {
		if (loadingMore || finished) {
			return;
		}
		if (byFooter ? clickFooterListener == null : loadMoreListener == null) {
			return;
		}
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
		if (view == footView) {
			loadMore(true);
		}
		return super.performItemClick(view, position, id);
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
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) {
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

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public interface OnClickFooterListener {
		void onClickFooter();
	}
}
