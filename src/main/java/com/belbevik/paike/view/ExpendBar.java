/*
 * Compound view that inflates a layout holding one button. Each click flips an expanded flag,
 * swaps the button's background between the on and off drawables and passes the new state to the
 * listener, if one is set. open and close set the state directly and notify the listener even when
 * the state does not change.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belbevik.paike.activity.R;

public class ExpendBar extends RelativeLayout  {
	
	private Context context;
	
	Button btn_expend;
	
	/**
	 * Wrap-content size used when the inflated layout is added as this view's child.
	 */
	LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	public ExpendBar(Context context){
		super(context);	
		
		this.context = context;
		
		init();
	}
	
	public ExpendBar(Context context, AttributeSet attrs){
		super(context, attrs);	
		
		this.context = context;
		
		init();
	}
	
	/**
	 * Starts false; init sets no background, so the layout's own drawable shows until the first
	 * change.
	 */
	boolean expended = false; 
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(context);

		View view =  inflater.inflate(R.layout.view_expend_square_details, null);
		
		btn_expend = (Button) view.findViewById(R.id.btn_expend);
		
		btn_expend.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		
		this.addView(view, params);
	}
	
	public void open(){
		btn_expend.setBackgroundResource(R.drawable.bt_expend_on);
		
		expended = true;
		
		if(listener != null){
			listener.statusChanged(expended);
		}
	}
	
	public void close(){
		btn_expend.setBackgroundResource(R.drawable.bt_expend_off);
		
		expended = false;
		
		if(listener != null){
			listener.statusChanged(expended);
		}
	}
	
	
	/**
	 * Flips the current state, so two clicks return the button to where it started.
	 */
	private void toggle() {
		
		if(!expended){
			btn_expend.setBackgroundResource(R.drawable.bt_expend_on);
			expended = true;
		}else{
			btn_expend.setBackgroundResource(R.drawable.bt_expend_off);
			expended = false;
		}
		
		if(listener != null){
			listener.statusChanged(expended);
		}
		
	}

	/**
	 * Only one listener is held; setOnStatusChanged replaces it, and null turns notification off.
	 */
	private OnStatusChangeListenter listener;
	
	public interface OnStatusChangeListenter{
		public void statusChanged(boolean expended);
	}
	
	public void setOnStatusChanged(OnStatusChangeListenter listener){
		this.listener = listener;
	}

}
