/*
 * A top bar that inflates frame_top_back into itself and forwards taps on either the back button
 * or the back icon to one optional OnClickLeftTopListener. Both views share this class's onClick,
 * so the listener cannot tell which of the two was tapped. If no listener is set, the tap does
 * nothing. setSkin changes only the button background, and it relies on initView having already
 * run in the constructor.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbevik.paike.activity.R;

/**
 * 有返回按钮的顶部条
 */
public class FrameTopBack extends RelativeLayout implements OnClickListener{

	Context mContext = null;
	View mView = null;
	RelativeLayout mRelativeLeftTop = null;
	Button mBtnBack = null;
	ImageView mImageBackIcon = null;

	private OnClickLeftTopListener onClickLeftTopListener;

	public FrameTopBack(Context context,  AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		// initView must run here because setSkin and onClick use the views that it looks up.
		initView();
	}

	/**
	 * 左上角方法
	 * @param onClickLeftTopListener
	 */
	public void setOnClickLeftTop(OnClickLeftTopListener onClickLeftTopListener){
		this.onClickLeftTopListener = onClickLeftTopListener;
	}

	private void clickLeftTop(){
		if(onClickLeftTopListener != null){
			onClickLeftTopListener.clickLeftTop();
		}
	}

	private void initView(){
		mView = LayoutInflater.from(mContext).inflate(R.layout.frame_top_back, null);
		mRelativeLeftTop = (RelativeLayout)mView.findViewById(R.id.relative_left_top);
		mBtnBack = (Button) mView.findViewById(R.id.btn_back);
		mImageBackIcon = (ImageView) mView.findViewById(R.id.img_back_icon);
		mBtnBack.setOnClickListener(this);
		// The icon and the button call the same handler, which makes the whole left corner one
		// touch target.
		mImageBackIcon.setOnClickListener(this);
		this.addView(mView);
	}

	public void setSkin(int backId){
		mBtnBack.setBackgroundResource(backId);
	}
	public interface OnClickLeftTopListener {
		void clickLeftTop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			clickLeftTop();
			break;
		case R.id.img_back_icon:
			clickLeftTop();
			break;
		default:
			break;
		}
	}
}
