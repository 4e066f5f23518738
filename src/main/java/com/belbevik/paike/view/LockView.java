/*
 * A lock-screen view that inflates lockview, shows the time, date, weekday and carrier name, and
 * turns touches into callbacks. Dragging btn_block widens its parent relative_block by the
 * finger's horizontal movement. On release, the width snaps back to image_width, and openlock
 * fires if relative_block's left margin has passed a threshold. Touches on the rest of the view
 * are sorted on release into a left swipe, a right swipe or a click by a 30-pixel distance. A
 * Timer posts message 0 to mHandler every second to refresh the clock texts, and the timer is
 * cancelled on detach.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbevik.paike.activity.R;
import com.belbevik.paike.utils.DateTime;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 自定义解锁view
 */
public class LockView extends RelativeLayout
{
	View view;
	// 顶部时间
	TextView tv_topbar_time = null;
	// moveBtn的父容器
	public RelativeLayout relative_block = null;
	// 锁屏时间
	TextView tv_lock_time = null;
	// 锁屏日期
	TextView tv_lock_date = null;
	// 运营商
	TextView tv_mcc = null;
	// moveBtn
	Button btn_block = null;
	// 上下文对象
	Context mContext = null;
	// 松手后滑块恢复的宽度
	int image_width = 0;
	// 获取本地手机信息
	TelephonyManager telManager = null;
	// 定时器
	Timer mTimer = new Timer(true);

	public LockView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// initView schedules mTask on mTimer, and mTask is set in time because field initializers,
		// including mTask and mHandler, run before this constructor body.
		initView();
	}

	/**
	 * image_width starts at 0, so until setImage_width is called, every release sets
	 * relative_block's width to 0.
	 */
	public int getImage_width()
	{
		return image_width;
	}

	public void setImage_width(int image_width)
	{
		this.image_width = image_width;
	}

	/* 打开解锁回调接口方法 */
	private OnOpenLockListener openlocklistener;

	public interface OnOpenLockListener
	{
		public void openlock();
	}

	public void setOnOpenLockListener(OnOpenLockListener openlocklistener)
	{
		this.openlocklistener = openlocklistener;
	}

	/* 向左滑动回调接口方法 */
	private OnLeftScrollListener leftscrolllistener;

	public interface OnLeftScrollListener
	{
		public void leftscroll();
	}

	public void setOnLeftScrollListener(OnLeftScrollListener leftscrolllistener)
	{
		this.leftscrolllistener = leftscrolllistener;
	}

	/* 向右滑动回调接口方法 */
	private OnRightScrollListener rightscrolllistener;

	public interface OnRightScrollListener
	{
		public void rightscroll();
	}

	public void setOnRightScrollListener(OnRightScrollListener rightscrolllistener)
	{
		this.rightscrolllistener = rightscrolllistener;
	}

	/* 单击回调接口方法 */
	private OnLockClickListener lockclicklistener;

	public interface OnLockClickListener
	{
		public void clicklistener();
	}

	public void setLockClickListener(OnLockClickListener cLockClickListener)
	{
		this.lockclicklistener = cLockClickListener;
	}

	void initView()
	{
		// 得到lockview.xml这个布局文件view
		view = LayoutInflater.from(mContext).inflate(R.layout.lockview, null);
		// 顶部时间
		tv_topbar_time = (TextView) view.findViewById(R.id.tv_topbar_time);
		// moveBtn的父容器
		relative_block = (RelativeLayout) view.findViewById(R.id.relative_block);
		// 锁屏时间
		tv_lock_time = (TextView) view.findViewById(R.id.tv_lock_time);
		// 锁屏日期
		tv_lock_date = (TextView) view.findViewById(R.id.tv_lock_date);
		// 运营商
		tv_mcc = (TextView) view.findViewById(R.id.tv_mcc);
		// moveBtn
		btn_block = (Button) view.findViewById(R.id.btn_block);
		// 让view在垂直方向上居中显示
		RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		// RelativeLayout.TRUE turns the vertical-centering rule on.
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// The FILL_PARENT parameters make the inflated layout cover this whole view.
		this.addView(view, lp);

		// 设置时间
		tv_topbar_time.setText(DateTime.getDateFormated("HH:mm"));
		// 用法:MCC+MNC ,MCC是Mobile Country Code，移动国家代码（中国的为460）；MNC是Mobile Network Code，移动网络号码, 中国移动为00，中国联通为01。
		tv_mcc.setText(getOperatorName());
		tv_lock_time.setText(DateTime.getDateFormated("HH:mm"));
		tv_lock_date.setText(DateTime.getDateFormated("MM月dd日") + "  " + DateTime.getWeekday());
		// moveBtn事件监听
		btn_block.setOnTouchListener(new OnTouchListener()
		{
			int begin_x;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						// Raw coordinates are screen-based, so they stay steady while the button
						// itself is resized under the finger.
						begin_x = (int) event.getRawX();
						break;
					case MotionEvent.ACTION_MOVE:
						btn_block.setBackgroundResource(R.drawable.bt_locks_a);
						// The width grows by the distance moved since the last event. For example,
						// a finger moving from x=100 to x=130 adds 30 px, and a move back to 110
						// then subtracts 20.
						int dis_x = (int) event.getRawX() - begin_x;
						RelativeLayout.LayoutParams lp = (LayoutParams) relative_block
								.getLayoutParams();
						lp.width = relative_block.getWidth() + dis_x;
						relative_block.setLayoutParams(lp);
						// Resetting begin_x makes each later move add only its new increment
						// instead of the total since ACTION_DOWN.
						begin_x = (int) event.getRawX();
						break;
					case MotionEvent.ACTION_UP:
						lp = (LayoutParams) relative_block.getLayoutParams();

						// The unlock threshold is the view width minus the block width minus a
						// quarter of the view width. With a 480 px view and a 120 px block, that
						// is 480 - 120 - 120 = 240, so a left margin of at least 240 unlocks.
						if (lp.leftMargin >= (view.getWidth() - relative_block.getWidth() - view
								.getWidth() / 4))
						{
							// 解锁
							btn_block.setBackgroundResource(R.drawable.bt_locks_b);
							lp.width = getImage_width();
							relative_block.setLayoutParams(lp);
							// Both branches restore the background and the width. Only this branch
							// calls the openlock callback.
							onOpenLock();
						}
						else
						{
							// 不解锁
							btn_block.setBackgroundResource(R.drawable.bt_locks_b);
							lp.width = getImage_width();
							relative_block.setLayoutParams(lp);
						}
						break;
				}
				// Returning true claims the gesture, so this listener keeps getting the MOVE and
				// UP events that follow the DOWN.
				return true;
			}
		});

		view.setOnTouchListener(new OnTouchListener()
		{
			// 默认值是0
			int begin_x = 0;
			int end_x = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						begin_x = (int) event.getRawX();
						break;
					case MotionEvent.ACTION_UP:
						end_x = (int) event.getRawX();
						// Swipes shorter than 30 px count as a click. A DOWN at 200 and an UP at
						// 160 differ by 40, which is a left swipe. An UP at 180 differs by 20,
						// which calls onClick.
						if (end_x < begin_x && (begin_x - end_x) >= 30)
						{
							onLeftScroll();

						}
						else if (end_x > begin_x && (end_x - begin_x) >= 30)
						{
							onRightScroll();
						}
						else
						{
							onClick();
						}
						break;
				}
				// Consuming ACTION_DOWN here is what lets the later ACTION_UP reach this listener
				// for the classification.
				return true;
			}
		});

		// 开启定时器,每隔1s调用一次该方法
		mTimer.schedule(mTask, 1000, 1000);
	}

	/**
	 * The clock's timer stops with the view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTimer.cancel();
	}

	/**
	 * 解锁
	 */
	private void onOpenLock()
	{
		if (openlocklistener != null)
		{
			openlocklistener.openlock();
		}
	}

	/**
	 * 向左滑动屏幕
	 */
	private void onLeftScroll()
	{

		if (leftscrolllistener != null)
		{
			leftscrolllistener.leftscroll();
		}
	}

	/**
	 * 向右滑动屏幕
	 */
	private void onRightScroll()
	{

		if (rightscrolllistener != null)
		{
			rightscrolllistener.rightscroll();
		}
	}

	/**
	 * 点击事件
	 */
	private void onClick()
	{

		if (lockclicklistener != null)
		{
			lockclicklistener.clicklistener();
		}
	}

	/*
	 * 获取运营商方法
	 */
	private String getOperatorName()
	{
		// The IMSI prefix is checked against four five-digit codes. A null IMSI or an unmatched
		// prefix leaves the empty string, so tv_mcc shows nothing.
		String imsi = telManager.getSubscriberId();
		String operatorName = "";
		if (imsi != null)
		{
			if (imsi.startsWith("46000") || imsi.startsWith("46002"))
			{
				operatorName = "中国移动";
			}
			else if (imsi.startsWith("46001"))
			{
				operatorName = "中国联通";
			}
			else if (imsi.startsWith("46003"))
			{
				operatorName = "中国电信";
			}
		}
		return operatorName;
	}

	// 用来处理定时器
	Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// The handler was created while this view was being built, so these setText calls run
			// on that thread's looper and not on the Timer's thread.
			super.handleMessage(msg);
			// Only what == 0 is handled, and that is the one code mTask sends.
			switch (msg.what)
			{
				case 0:
					// 设置上方的时间（显示时间到分）
					tv_topbar_time.setText(DateTime.getDateFormated("HH:mm"));
					// 设置锁屏时间
					tv_lock_time.setText(DateTime.getDateFormated("HH:mm"));
					// 设置锁屏日期（星期几）
					tv_lock_date.setText(DateTime.getDateFormated("MM月dd日") + "  "
							+ DateTime.getWeekday());
					break;
			}
		}
	};

	// 创建定时器TimerTask
	TimerTask mTask = new TimerTask()
	{
		@Override
		public void run()
		{
			// 通过handler回到主线程更新界面
			Message mess = new Message();
			mess.what = 0;
			// The Timer thread only posts a message and never touches the views directly.
			mHandler.sendMessage(mess);
		}
	};
}
