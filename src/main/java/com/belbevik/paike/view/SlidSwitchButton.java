/*
 * A two-position slide switch: a button dragged along a background track follows the finger and
 * snaps to the left or right end when released. The side it snaps to picks which of two optional
 * callbacks fires, OnLeftSlidListener or OnRightSlidListener.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbevik.paike.activity.R;

/**
 * 左右滑动Button
 * 
 * * 2. 定义改变时候调用监听器接口
 * * 3. 在监听器接口里面添加一个监听事件
 */
public class SlidSwitchButton extends RelativeLayout{
	Context mContext=null;
	View view=null;

	RelativeLayout relative_base=null;
	ImageView image_switch_bg=null;
	Button btn_slid=null;

	// * 1. 定义变量
	private OnLeftSlidListener leftslidlistener; // 左侧滑改变时候监听器
	/**
	 * One listener of each kind is kept; setting again replaces it, and null turns that callback
	 * off.
	 */
	private OnRightSlidListener rightslidlistener; // 右侧滑改变时候监听器
	 
	public SlidSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context; 
		init();
	}
	// * 2. set时候使用的监听器
	public void setOnLeftSlidListener(OnLeftSlidListener leftslidlistener)
	{
		this.leftslidlistener = leftslidlistener;
	}
	public void setOnRightSlidListener(OnRightSlidListener rightslidlistener)
	{
		this.rightslidlistener = rightslidlistener;
	}
	// * 3. 在左侧变化的时候调用
	private void onLeftSlid() 
	{
		if (leftslidlistener != null) {
			leftslidlistener.leftSlid();
		}
	}
	
	// * 3. 在右侧变化的时候调用
		private void onRightSlid() 
		{
			if (rightslidlistener != null) {
				rightslidlistener.rightSlid();
			}
		}
	
	// * 4.自定义监听器接口
	public interface OnLeftSlidListener
	{
		void leftSlid();
	} 
	public interface OnRightSlidListener
	{
		void rightSlid();
	} 
	
	
	/**
	 * Inflates the switch layout, wires the drag handler to the slide button and adds the inflated
	 * tree to this layout.
	 */
	private void init(){
		view=LayoutInflater.from(mContext).inflate(R.layout.switchbutton,null);
	
		relative_base=(RelativeLayout)view.findViewById(R.id.relative_base);
		image_switch_bg=(ImageView)view.findViewById(R.id.image_switch_bg);
		btn_slid=(Button)view.findViewById(R.id.btn_slid);
	 
		
		btn_slid.setOnTouchListener(new OnTouchListener() {
		    // Kept from ACTION_DOWN, so on ACTION_MOVE dis is how far the finger has moved.
		    int begin_x=0;
		    int end_x=0;
 
		    @Override  
		    public boolean onTouch(View v, MotionEvent event) {  
		    	
		    	// The button is moved by changing its left margin inside the layout.
		    	LayoutParams lp=(LayoutParams) btn_slid.getLayoutParams();
		    	
		    	int viewWidth=image_switch_bg.getWidth();
		    	int btnWidth=btn_slid.getWidth();
		        int action= event.getAction();  
		        switch (action) {  
		        	  case MotionEvent.ACTION_DOWN:
		        		  	begin_x=(int)(event.getRawX()); 
			                break;
		            case MotionEvent.ACTION_MOVE:  
		            	end_x=(int)(event.getRawX()); 
		            	// The distance moved since ACTION_DOWN becomes the margin directly; with
		            	// track left 0, track width 200 and button width 60, distances 1 to 140
		            	// are applied and any other distance leaves the button where it is.
		            	int dis=end_x-begin_x;
		            	int bglLeft=image_switch_bg.getLeft();
		          
		            	if(dis>bglLeft&&dis<=bglLeft+viewWidth-btnWidth){ 
		            		lp.leftMargin=dis;
		            		btn_slid.setLayoutParams(lp);
		            	}
		                break;  
		            case MotionEvent.ACTION_UP:  
		            	// the release point in the switch's own coordinates, like the track's
		            	end_x=(int)(event.getX())+btn_slid.getLeft();  
		            	LayoutParams lp2=(LayoutParams) btn_slid.getLayoutParams();
		            	
		            	// Midpoint test: with the track at 0 and width 200, a release at x below
		            	// 100 snaps to margin 0 and calls the left listener; otherwise the margin
		            	// becomes 140 and the right listener is called.
		            	if(end_x<image_switch_bg.getLeft()+image_switch_bg.getWidth()/2){ 
		            		
		            		//左侧滑动距离不足一半，回到左侧 
		            		lp2.leftMargin=0;
		            		btn_slid.setLayoutParams(lp2);
		            		onLeftSlid(); 
		            	}else{
		            		
		            	 	//右侧滑动距离大于一半，停在右侧
		            		lp2.leftMargin=image_switch_bg.getWidth()-btn_slid.getWidth();
		            		btn_slid.setLayoutParams(lp2);
		            		onRightSlid(); //在右侧变化的时候 调用
		            	}
		            	
		                break;  
		            default:  
		                break;  
		        }  
		        // Returning false leaves the event to the button's own touch handling as well.
		        return false;  
		    }  
		});  
		
		this.addView(view);
	}
 
	
}
