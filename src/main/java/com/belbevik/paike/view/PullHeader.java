/*
 * Holds the pull-to-refresh header view and its state machine, shared by MyListView and
 * MyGridView. The owning list passes each touch event to onTouch together with whether it is at
 * its top. onTouch turns finger movement into header padding and state, and returns true when a
 * full pull is released. The list then calls its refresh listener, and complete() hides the header
 * once the refresh ends. setState is the one place that updates the arrow, the spinner, the tip
 * text and, for two of the states, the padding.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbevik.paike.activity.R;
import com.belbevik.paike.utils.DateTime;

/**
 * 下拉刷新的头部：下拉距离、状态与提示文字，MyListView和MyGridView共用
 */
class PullHeader {
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与头部下拉距离之比
	private static final int RATIO = 2;

	final View view;
	final ImageView arrowImageView;
	final ProgressBar progressBar;
	final TextView tipsTextView, lastUpdatedTextView;
	private int height;
	private int state = DONE;
	/**
	 * -1 means no drag is being tracked.
	 */
	private float startY = -1;

	PullHeader(Context context, int layout) {
		view = LayoutInflater.from(context).inflate(layout, null);
		arrowImageView = (ImageView) view.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) view.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) view.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) view.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with no constraint to learn the header's natural height; a negative top padding
		// of that height then hides it above the list.
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		height = view.getMeasuredHeight();
		view.setPadding(0, -height, 0, 0);
	}

	/**
	 * 跟随手指下拉头部
	 * 
	 * @param atTop 列表是否在顶部
	 * @return 松手时已拉够距离，应当刷新
	 */
	boolean onTouch(MotionEvent ev, boolean atTop) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = atTop ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower down starts being tracked once the list reaches its top
			// partway through the gesture.
			if (startY < 0 && atTop) {
				startY = ev.getY();
			}
			// While refreshing, moves change nothing until complete() is called.
			if (startY >= 0 && state != REFRESHING) {
				// Example: with RATIO 2 and a height of 60, a finger 150 px below startY gives an
				// offset of 75, which is past 60, so the state becomes RELEASE_TO_REFRESH and the
				// top padding 15.
				int offset = (int) ((ev.getY() - startY) / RATIO);
				if (offset > 0) {
					setState(offset >= height ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
					view.setPadding(0, offset - height, 0, 0);
				} else if (state != DONE) {
					setState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			// CANCEL is handled like UP: only a release past the full height refreshes, and a
			// short pull snaps back.
			if (state == RELEASE_TO_REFRESH) {
				setState(REFRESHING);
				return true;
			} else if (state == PULL_TO_REFRESH) {
				setState(DONE);
			}
			break;
		}
		return false;
	}

	void complete() {
		lastUpdatedTextView.setText("最近更新：" + DateTime.getDateFormated("MM-dd HH:mm"));
		setState(DONE);
	}

	private void setState(int state) {
		this.state = state;
		arrowImageView.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == RELEASE_TO_REFRESH) {
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
		} else if (state == REFRESHING) {
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			// While refreshing, the header is shown in full.
			view.setPadding(0, 0, 0, 0);
		} else {
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			if (state == DONE) {
				view.setPadding(0, -height, 0, 0);
			}
		}
	}
}
