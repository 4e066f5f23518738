/*
 * Shows a dismissable notice banner whose image and link come from a server notice, and remembers
 * the last dismissed notice in a file under the app's files directory. getLastNotice loads the
 * saved NoticeInfo, fetches the current notice and reports whether its id differs, and setImage
 * then loads its thumbnail. A show animation built by initAnimation with its listener set starts a
 * one-second Timer in onAnimationEnd, which later posts HIDE_NOTICE to mHandler. The close button
 * posts the same message at once and saves the current NoticeInfo, so that notice reads as
 * unchanged next time.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbevik.paike.activity.R;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.utils.ImageUtil;
import com.belbevik.paike.utils.MyHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 
 * 通知
 *
 */
public class NoticeView extends RelativeLayout implements View.OnClickListener,Animation.AnimationListener {
	
	Context mContext=null;
	View view=null;
	Button mBtnCloseNotice=null;
	ImageView mImgNotice=null;
	/**
	 * Start and end offsets of the latest animation built by initAnimation; the hide step reuses
	 * fromY so the banner slides back to where the show animation began.
	 */
	float fromX,toX,fromY,toY=0;
	Timer mTimer=null;
	TimerTask mTimerTask=null;
	/**
	 * Timer ticks since the show animation ended, compared with Globle.NOTICE_DURATION and reset
	 * to 0 when the timer stops.
	 */
	int mCount=0;

	/**
	 * Set by the close button; while true, a running timer stops at its next tick instead of
	 * posting another hide.
	 */
	boolean mCloseAnim=false;
	
	String mNoticePath="";
	/**
	 * The notice being shown: getLastNotice replaces it with the stored copy and fills in server
	 * values, and saveNoticeState writes it out.
	 */
	NoticeInfo mNoticeInfo=new NoticeInfo();
	ImageUtil mImageUtil=null;
	 
	public NoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		mImageUtil=new ImageUtil(context);
 
		mNoticePath=mContext.getFilesDir().getAbsolutePath()+File.separator+Globle.NOTICE_FILENAME; 
		File file=new File(mNoticePath);
		// On first run the file is created and a default NoticeInfo with id "0" is written, so
		// readNoticeState finds a readable object rather than an empty file.
		if(!file.exists()){
			try {
				file.createNewFile();
				saveNoticeState();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		
		initView();
	}

	private void initView() { 
		view=LayoutInflater.from(mContext).inflate(R.layout.notice, null);
		mBtnCloseNotice=(Button)view.findViewById(R.id.btn_close_notice);
		mImgNotice=(ImageView)view.findViewById(R.id.img_notice);
		
		mBtnCloseNotice.setOnClickListener(this);
		mImgNotice.setOnClickListener(this);
	
		this.addView(view);
	}
	//初始化平移动画,参数决定是否使用插值器并监听动画结束
	public TranslateAnimation initAnimation(boolean useInterpolator,float fromX,float toX,float fromY,float toY){ 
		this.fromX=fromX;
		this.toX=toX;
		this.fromY=fromY;
		this.toY=toY;
 
		TranslateAnimation mAnim = new TranslateAnimation(fromX, toX, fromY, toY);
		// Both the show and the hide animations last 200 ms.
		mAnim.setDuration(200);
 
		// Only animations built with true get this view as listener, so only they start the hide
		// timer in onAnimationEnd; the hide animation from mHandler passes false and starts no
		// timer.
		if (useInterpolator) {
			Interpolator overshoot = 	new OvershootInterpolator();
			Interpolator accelerate = new AccelerateInterpolator(0.5f);
			mAnim.setInterpolator(accelerate);
			mAnim.setInterpolator(overshoot);
			mAnim.setAnimationListener(this);
		}
		return mAnim;
	}
	//设置显示图片
	public void setImage(){
		String url=mNoticeInfo.getmNoticeImageUrl();
		// A null or empty stored image URL skips loading and leaves the current image in place.
		if(url!=null&&!"".equals(url)){
	 	
			Bitmap bitmap=mImageUtil.getBitmapFromNet(url); 
			ImageUtil mImageUtil=new ImageUtil(mContext);
			bitmap=mImageUtil.getScaleImg(bitmap,Globle.SCREEN_WIDTH);
			mImgNotice.setImageBitmap(bitmap);  
		}
	}
	/**
	 * 调用服务器端接口，获取最新通知对象，
	 * 服务器端的通知ID和本地保存的通知ID不同时返回true
	 * 
	 * @return 通知是否有变化
	 *  
	 */
	public boolean getLastNotice(){
	 
		// Stays false on any failure, since every exception is caught below, so a failed request
		// reports no change; fields already set before the failure stay in mNoticeInfo.
		boolean isNoticeChanged=false;
		
		mNoticeInfo=readNoticeState();  
		 
		String noticeID="";
		// readNoticeState returns null when the file is missing or unreadable; the compared id is
		// then "" and any id from the server counts as new.
		if(mNoticeInfo!=null){
			noticeID=mNoticeInfo.getmNoticeID(); 
		}else{
			mNoticeInfo=new NoticeInfo();
		}
		try {
			MyHttpClient httpClient = new MyHttpClient();
			//向接口获取最新通知内容
			String jsonStr = httpClient.request(Globle.URL_NOTICE); 
			JSONObject json = new JSONObject(jsonStr); 
			
			String code = json.getString("code");
			mNoticeInfo.setmNoticeCode(code);
			JSONObject json_value = json.getJSONObject("value");
			String id=json_value.getString("id"); 
			mNoticeInfo.setmNoticeID(id);
			
			String thumb=json_value.getString("thumb");
			mNoticeInfo.setmNoticeImageUrl(thumb);
			String url=json_value.getString("url"); 
			// The detail URL is also published through Globle, so other code can read it without
			// this view.
			Globle.NOTICE_DETAIL_URL=url;
			mNoticeInfo.setmNoticeDetailUrl(url);
 		
			// Case-insensitive compare: a saved "a1" and a server "A1" count as the same notice.
			if(!noticeID.equalsIgnoreCase(id)){
				isNoticeChanged=true;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
  
		return isNoticeChanged;
	}
	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_notice:
		{
			Intent intent= new Intent(); 
			intent.setAction(Intent.ACTION_VIEW);    
			// Opens the detail URL of the current mNoticeInfo in whatever app handles ACTION_VIEW
			// for it.
			Uri content_url = Uri.parse(mNoticeInfo.getmNoticeDetailUrl());
			intent.setData(content_url);  
			mContext.startActivity(intent);
		}
			break;

		case R.id.btn_close_notice://关闭动画
		{
			//隐藏提示
			mCloseAnim=true;
			//记录下当前的通知ID
			saveNoticeState();
			// Goes through mHandler, the same path the timer uses, so both ways of hiding run the
			// same code.
			Message mess = new Message(); 
			mess.what = NoticeView.HIDE_NOTICE;
			mHandler.sendMessage(mess); 
		}
			break;

		default:
			break;
		}
	
	} 
	public static final int HIDE_NOTICE=0;
	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the view and runs
	 * hides there, while TimerTask.run posts from the Timer's own thread.
	 */
	Handler mHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) { 
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_NOTICE://通知消失
				// Slides from the current place back to the saved fromY, and the view is set GONE
				// straight after the animation is started.
				startAnimation(initAnimation(false,0,0,0,NoticeView.this.fromY));
				setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
		
	};

	@Override
	public void onAnimationEnd(Animation animation) {
		// A new Timer for each finished show animation; the first tick comes at delay 0 and then
		// one every 1000 ms, so with a duration of 5 the ticks land at 0, 1, 2, 3 and 4 s and the
		// hide is posted at about 4 s.
		mTimer=new Timer();
		mTimerTask=new TimerTask() {
			
			@Override
			public void run() {
				if(mCloseAnim){
					mCount=0;
					// Cancelling inside run stops further ticks, and mCount is reset so a later
					// show counts from 0.
					mTimer.cancel();
				}else{
					mCount++;
					if(mCount==Globle.NOTICE_DURATION){
						mCount=0; 
						Message mess = new Message(); 
						mess.what = NoticeView.HIDE_NOTICE;
						mHandler.sendMessage(mess);
						mTimer.cancel();
					}
				}
				 
			}
		};  
		mTimer.schedule(mTimerTask, 0, 1000); 
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	//存储通知信息
	public void saveNoticeState(){
		 
		FileOutputStream fos;
		try {
			// Overwrites the whole file with the serialized mNoticeInfo each time.
			fos = new FileOutputStream(mNoticePath);
			ObjectOutputStream oos=new ObjectOutputStream(fos);
			oos.writeObject(mNoticeInfo); 
			oos.flush();
			oos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
 
	//读取通知信息
	public NoticeInfo readNoticeState(){
 
		FileInputStream fis=null;
		ObjectInputStream ois=null;
		// Returns null on any failure (a missing file, an empty or damaged file, or a class
		// mismatch), and both streams are closed in finally even after the early return.
		NoticeInfo result=null;
		try {
			fis=new FileInputStream(mNoticePath);
			ois=new ObjectInputStream(fis);
			result=(NoticeInfo)ois.readObject();
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace(); 
		}finally{
			if(ois!=null){
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		return null; 
	}
	/**
	 * Written whole to the notice file; the defaults give id "0" and empty URLs, which is what the
	 * constructor stores on first run.
	 */
	static class NoticeInfo implements Serializable{
		private static final long serialVersionUID = 1L;
		//通知code（与接口中返回该字段吻合）
		String mNoticeCode="0";
		//通知编号（唯一编号代表某一条通知）
		String mNoticeID="0";
		//通知缩略图片地址
		String mNoticeImageUrl="";
		//通知地址
		String mNoticeDetailUrl="";
	 
		public String getmNoticeCode() {
			return mNoticeCode;
		}
		public void setmNoticeCode(String mNoticeCode) {
			this.mNoticeCode = mNoticeCode;
		}
		public String getmNoticeID() {
			return mNoticeID;
		}
		public void setmNoticeID(String mNoticeID) {
			this.mNoticeID = mNoticeID;
		}
		public String getmNoticeImageUrl() {
			return mNoticeImageUrl;
		}
		public void setmNoticeImageUrl(String mNoticeImageUrl) {
			this.mNoticeImageUrl = mNoticeImageUrl;
		}
		public String getmNoticeDetailUrl() {
			return mNoticeDetailUrl;
		}
		public void setmNoticeDetailUrl(String mNoticeDetailUrl) {
			this.mNoticeDetailUrl = mNoticeDetailUrl;
		}
	}
}
