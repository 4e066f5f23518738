package com.belbevik.paike.data;

import android.os.Handler;
import android.os.Message;

/**
 * 自定义线程基础类, 包含一个完整的  线程任务。<br/>
 * 线程拥有 多态属性, 即 继承此类的  多个线程类  均能重写此类 的所有函数 进行 逻辑处理  <p><p/>
 * {@link #prepare()} 为线程开始前的准备工作， 切勿忽略，在此一定要完成子类多态中  所有初始化工作<br/>
 * {@link #run()} 为线程的主要处理方法， 无间断的处理任务，至到空闲下来<br/>
 * {@link #onStatusChanged(Object)} 为线程中间 向主线程 发出的消息 主方法,子类可根据需要 进行重写<br/>
 * {@link #notifyStatusChanged()} 为线程中间 向主线程 发出的消息 的发送函数<br/>
 * {@link #notifyStatusChanged(Object)} 为线程中间 向主线程 发出的消息 的发送函数,带参数传递<br/>
 * {@link #complete(Object)} 为线程完成后  在主线程执行的函数,子类必须实现此方法<p><p/>
 * 
 *主要泛型全部使用Object,使用时候可以根据自己方法进行强转<p/>
 * 
 */
public abstract class MyThread {

	/**
	 * 为线程开始前的准备工作，<br/>
	 * 切勿忽略，在此一定要完成子类多态中  所有初始化工作
	 * 准备工作 初始化 或者 测试等等
	 */
	public abstract void prepare();

	/**入口*/
	public void start() {
		// prepare runs on the caller's thread; calling cancel() inside it stops the worker from
		// being started.
		prepare();
		if (beCancelled) {
			return;
		}
		InnerThread t = new InnerThread();
		t.start();
	}
	/**取消线程, 之后调用start()不再启动任务线程*/
	protected void cancel() {
		// Checked only in start(); a worker already running is not stopped.
		beCancelled = true;
	}

	/**
	 *  为线程的主要处理方法
	 *  @return 此线程处理后 获得的 结果
	 **/
	public abstract Object run();

	/**线程间实现实时通讯, onStatusChanged()在主线程执行<p>
	 *   notifyStatusChanged()被任务线程运行调用
	 */
	public void onStatusChanged(Object arg) {// 通常在主线程执行
	}

	/**线程中间 向主线程 发出的消息, 不带参数<p>
	 * 主线程建议在onStatusChanged()中实现</br>
	 * 任务线程 中间调用 notifyStatusChanged,可以请求主线程<b>实时</b>交互
	 */
	public final void notifyStatusChanged() {
		Message msg = new Message();
		msg.what = MSG_STATUS_CHANGED;
		handler.sendMessage(msg);
	}
	/**线程中间 向主线程 发出的消息, 带参数
	 * 
	 * 主线程的onStatusChanged()由此发出的消息触发*/
	public final void notifyStatusChanged(Object arg) {
		Message msg = new Message();
		msg.what = MSG_STATUS_CHANGED;
		msg.obj = arg;
		handler.sendMessage(msg);
	}

	/**线程完成后  在主线程执行, 参数为run()的返回值*/
	public abstract void complete(Object arg);

	/**
	 * Held because inside InnerThread a plain run() call would resolve to the thread's own run and
	 * recurse.
	 */
	private MyThread thisThread;

	public boolean isRunning = false;

	private boolean beCancelled = false;

	public MyThread() {
		thisThread = this;

	}

	private static final int MSG_STATUS_CHANGED = 0;

	private static final int MSG_COMPLETE = 1;

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs this object.
	 * onStatusChanged and complete run there, and that thread must have a Looper.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Object returnObject = msg.obj;
			switch (msg.what) {
			case MSG_STATUS_CHANGED:
				onStatusChanged(returnObject);
				break;
			case MSG_COMPLETE:
				complete(returnObject);
				isRunning = false;
				break;
			default:
				break;
			}
		}
	};

	class InnerThread extends Thread {
		public InnerThread() {
			super();
		}

		public void run() {
			// isRunning becomes true only once the worker runs, and false only after complete()
			// returns.
			isRunning = true;
			Object returnObject = thisThread.run();
			Message msg = new Message();
			msg.what = MSG_COMPLETE;
			msg.obj = returnObject;
			handler.sendMessage(msg);
		}
	}
}
