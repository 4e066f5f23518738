/*
 * Runs the publish job for one manuscript through an UploadThread. The job loads the manuscript by
 * taskId and uploads each attached material that has no server id yet. It joins the server ids
 * into a comma list, then posts the manuscript with that list. The constructor, cancel, resume,
 * reset and complete broadcast status changes, and the progress listener broadcasts throttled
 * progress. Each broadcast uses BROADCAST_ACTION_FILTER and carries taskId and action (the
 * status), so UI code can follow a task without holding it. The worker sets status to RUNNING in
 * prepare and to a final value in complete, and it reads the volatile beCanceled flag before each
 * network request.
 */
package com.belbevik.paike.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belbevik.paike.bean.AppVersionInfo;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.bean.ManuscriptBean;
import com.belbevik.paike.utils.CustomMultipartEntity;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.view.SingleToast;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadTask {

	/**
	 * 广播action
	 */
	public static final String BROADCAST_ACTION_FILTER = "com.belbevik.paike.activity.upload";
	
	/*
	 * 任务状态
	 */
	public static final int STATUS_WAITING = 1; // 尚未开始
	public static final int STATUS_RUNNING = 2; // 运行中
	public static final int STATUS_CANCELING = 3; // 正在取消
	public static final int STATUS_CANCELED = 4; // 取消后
	public static final int STATUS_FAILED = 5; // 失败后
	public static final int STATUS_SUCCEED = 6; // 完成后

	/*
	 * 文件上传结果
	 */
	private static final int RESULT_FILE_SUCCESS = 1; // 成功
	/**
	 * File-phase codes are -1xx and task-phase codes are -2xx, so complete can tell which phase
	 * failed. Both success codes equal 1.
	 */
	private static final int RESULT_FILE_FAILURE = -101; // 失败
	private static final int RESULT_FILE_CANCELED = -102; // 被取消
	private static final int RESULT_FILE_NOTLOGGEDIN = -103; // 会话过期或无效，需登录
	private static final int RESULT_FILE_UNKNOWNHOST = -111; // 网络中断，无法连接
	private static final int RESULT_FILE_CONNECTTIMEOUT = -112; // 连接超时
	private static final int RESULT_FILE_SOCKETTIMEOUT = -113; // 连接超时
	private static final int RESULT_FILE_JSONEXCEPTION = -121; // 出错
	private static final int RESULT_FILE_EXCEPTION = -122; // 出错

	/*
	 * 稿件发布结果
	 */
	private static final int RESULT_TASK_SUCCESS = 1; // 成功
	private static final int RESULT_TASK_FAILURE = -201; // 失败
	private static final int RESULT_TASK_CANCELED = -202; // 被取消
	private static final int RESULT_TASK_NOTLOGGEDIN = -203; // 会话过期或无效，需登录
	private static final int RESULT_TASK_INCOMPLETE = -204; // 信息不完整
	private static final int RESULT_TASK_UNKNOWNHOST = -211; // 网络中断，无法连接
	private static final int RESULT_TASK_CONNECTTIMEOUT = -212; // 连接超时
	private static final int RESULT_TASK_SOCKETTIMEOUT = -213; // 连接超时
	private static final int RESULT_TASK_JSONEXCEPTION = -221; // 出错
	private static final int RESULT_TASK_EXCEPTION = -222; // 出错

	/**
	 * Minimum milliseconds between progress broadcasts. A callback that reaches amountSize
	 * broadcasts regardless.
	 */
	private static final long NOTIFY_INTERVAL = 200;
	private static final String TAG = "UploadTask";

	private int taskId;
	private int status;
	private DBHelper db;
	private UserManager userManager;
	private UploadThread uploadThread;

	private ManuscriptBean manuscript;
	private ArrayList<FileBean> files;

	private MyHttpClient httpClient;
	/**
	 * Volatile so that a write from cancel, resume or reset is seen by the worker that reads it
	 * before each request.
	 */
	private volatile boolean beCanceled = false;

	/**
	 * The server ids of the attachments, joined with commas by uploadFiles and sent by submit as
	 * "annex". It stays null when no id was collected.
	 */
	private String fileRids;
	/**
	 * amountSize is the sum of the local file lengths. amountUploaded is the bytes credited for
	 * files already processed. amountTransferred is amountUploaded plus the bytes sent so far of
	 * the current file.
	 */
	public long amountSize = 0;
	public long amountUploaded = 0;
	public long amountTransferred = 0;
	private long lastNotifyTime = 0;
	/**
	 * The number of materials not marked handled. This covers missing local files and the file
	 * whose upload ended in an error.
	 */
	public int failedFilesCount = 0;
	
	Context context;

	/**
	 * Broadcasts WAITING at once, so listeners learn of the new task before it is started.
	 */
	public UploadTask(Context ct, int id) {
		this.context = ct;
		this.taskId = id;
		db = DBHelper.getInstance(context);
		userManager = UserManager.getInstance(context);
		httpClient = new MyHttpClient();
		httpClient.setConnectionTimeout(30);
		httpClient.setSoTimeout(30);

		uploadThread = new UploadThread();

		status = STATUS_WAITING;

		Intent intent = new Intent(BROADCAST_ACTION_FILTER);
		intent.putExtra("taskId", taskId);
		intent.putExtra("action", status);
		context.sendBroadcast(intent);
	}

	/**
	 * 开始任务
	 */
	public void start() {
		// A start while the thread reports it is running does nothing.
		if (!uploadThread.isRunning) {
			uploadThread.start();
		}
	}

	/**
	 * 取消任务
	 */
	public void cancel() {
		// A waiting task has done no work, so it becomes CANCELED at once. A running task becomes
		// CANCELING and ends as CANCELED only when the worker sees the flag before its next
		// request and returns a canceled code to complete.
		if (status == STATUS_WAITING || status == STATUS_RUNNING) {
			beCanceled = true;
			if (status == STATUS_WAITING) {
				status = STATUS_CANCELED;
			} else if (status == STATUS_RUNNING) {
				status = STATUS_CANCELING;
			}

			Intent intent = new Intent(BROADCAST_ACTION_FILTER);
			intent.putExtra("taskId", taskId);
			intent.putExtra("action", status);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Undoes a cancel that the worker has not yet acted on. It only works while the status is
	 * still CANCELING.
	 */
	public void resume() {
		if (status == STATUS_CANCELING) {
			beCanceled = false;
			status = STATUS_RUNNING;

			Intent intent = new Intent(BROADCAST_ACTION_FILTER);
			intent.putExtra("taskId", taskId);
			intent.putExtra("action", status);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Puts a canceled or failed task back to WAITING, so startNextTask can choose it again.
	 */
	public void reset() {
		if (status == STATUS_CANCELED || status == STATUS_FAILED) {
			beCanceled = false;
			status = STATUS_WAITING;

			Intent intent = new Intent(BROADCAST_ACTION_FILTER);
			intent.putExtra("taskId", taskId);
			intent.putExtra("action", status);
			context.sendBroadcast(intent);
		}
	}

	public int getStatus() {
		return status;
	}

	/**
	 * 上传稿件的附件。具体流程是：在数据库中查找稿件对应的多个素材，开始执行上传操作，并从服务器返回附件编号
	 * 如果没有素材，直接返回成功；
	 * 如果有素材，遍历素材，根据各自状态信息，如果已上传成功，直接获取rid；否则执行上传操作
	 */
	private int uploadFiles() {
		// Starts as success, so a list made only of already-uploaded or missing files still leads
		// on to submit.
		int resultCode = RESULT_FILE_SUCCESS;

		// The counters are zeroed so that each run measures its own progress.
		failedFilesCount = 0;
		amountSize = 0;
		amountUploaded = 0;
		amountTransferred = 0;
		// A LinkedHashSet drops repeated ids and keeps the file order. For example, ids 12, 34, 12
		// end up as "12,34".
		LinkedHashSet<String> rids = new LinkedHashSet<String>();
		files = db.findMaterialsByPid(taskId);
		if (files != null && !files.isEmpty()) {

			// 计算上传的总大小
			for (FileBean fileBean : files) {
				String filepath = fileBean.getmFilePath();
				File file = new File(filepath);
				// File.length gives 0 for a file that is gone, so a missing file adds nothing to
				// the total.
				amountSize += file.length();
			}

			// 定义上传进度监听器
			CustomMultipartEntity.ProgressListener pgListener = new CustomMultipartEntity.ProgressListener() {
				public void transferred(long num) {
					// For example, with files of 3 MB and 2 MB, 1 MB into the second file gives 3
					// + 1 = 4 MB transferred.
					amountTransferred = amountUploaded + num;

					// lastNotifyTime starts at 0, so the first callback always broadcasts. After
					// that a broadcast goes out at most every 200 ms, except the one that reaches
					// the full size.
					if (System.currentTimeMillis() - lastNotifyTime >= NOTIFY_INTERVAL || amountTransferred >= amountSize) {
						Intent intent = new Intent(BROADCAST_ACTION_FILTER);
						intent.putExtra("taskId", taskId);
						intent.putExtra("action", status);
						intent.putExtra("amountTransferred", amountTransferred);
						intent.putExtra("amountSize", amountSize);
						context.sendBroadcast(intent);

						lastNotifyTime = System.currentTimeMillis();
					}
				}
			};
			httpClient.setUploadProgressListener(pgListener);

			// 开始上传
			for (FileBean fileBean : files) {
				// This amount is added to amountUploaded in finally, whether the file was sent,
				// skipped or failed.
				long filesize = 0;
				// 未置为true的素材计入失败数
				boolean handled = false;
				try {
					String filepath = fileBean.getmFilePath();
					File f = new File(filepath);

					// Looks up the stored record for this path. A rid above 0 means the server
					// already has the file, so it is not sent again.
					ContentValues values = db.findRawByPath(filepath);
					int rid = 0;
					if(values != null && values.getAsInteger("rid") != null){
						rid = values.getAsInteger("rid");
					}
					if(values != null && values.getAsLong("size") != null){
						filesize = values.getAsLong("size");
					}

					if (rid > 0) {
						// 已上传
						rids.add(rid + "");
						handled = true;

					} else if (f.exists()) {
						// 未上传过，检查文件是否尚在
						
						// 取数据库记录与本地文件中较大的大小
						long size = f.length();
						// Credits the larger of the recorded size and the current size. For
						// example, a record of 900 bytes and a file of 1000 bytes credit 1000.
						if(size > filesize){
							filesize = size;
						}
						
						// 文件在，则上传
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						pairs.add(new BasicNameValuePair("type", fileBean.getmType()));
						// Converts milliseconds to seconds by integer division. For example, 1500
						// ms is sent as "1".
						pairs.add(new BasicNameValuePair("creat_time", "" + fileBean.getmCreateTime() / 1000l));
						pairs.add(new BasicNameValuePair("latitude", "" + fileBean.getmLatitude()));
						pairs.add(new BasicNameValuePair("longitude", "" + fileBean.getmLongitude()));
						pairs.add(new BasicNameValuePair("description", fileBean.getmDescription()));
						pairs.add(new BasicNameValuePair("angle", "" + fileBean.getmAngle()));
						pairs.add(new BasicNameValuePair("os", "android"));
						
						// The cancel check happens right before the request. handled is set, so a
						// canceled file is not counted as failed.
						if(beCanceled){
							handled = true;
							return RESULT_FILE_CANCELED;
						}
						
						// Logs in again by app key if the session is not online, before each
						// request.
						if(userManager.getLoginStatus() != UserManager.STATUS_LOGEDIN_ONLINE){
							userManager.loginByAppKey();
						}

						JSONObject result = httpClient.upload(Globle.URL_UPLOAD, pairs, "userfile", filepath);
						Log.i(TAG, String.format("upload file, params: %s. result: %s.", pairs, result));
						// The server code 1 means success. 0 means failure, with a message in
						// "value", and -1 means a login is needed. Any other code is treated as
						// failure.
						resultCode = result.getInt("code");
						
						if (resultCode == 1) {
							// 上传成功
							JSONObject value = result.getJSONObject("value");
							rid = value.getInt("id");

							// 素材ID和服务器附件ID之间的关系保存到数据库中
							ContentValues cv = new ContentValues();
							cv.put("rid", rid);
							cv.put("status", Const.FILE_STATUS_WAITING_PUSH);
							// Stores the server id and a waiting-to-push status against the
							// material's id.
							db.updateRawByMateId(fileBean.getId(), cv);

							rids.add(rid + "");

							// Resets resultCode from the raw server value to this method's own
							// success constant.
							resultCode = RESULT_FILE_SUCCESS;
							handled = true;

							Log.v(TAG, String.format("上传附件成功：id:%s, rid:%s, filepath:%s", fileBean.getId(), rid,
									fileBean.getmFilePath()));

						} else {
							if (resultCode == 0) {
								// 上传附件失败
								String value = result.getString("value");
								Log.v(TAG, "上传附件失败：" + resultCode + ", value:" + value);
								return RESULT_FILE_FAILURE;
							} else if (resultCode == -1) {
								// 需登录
								return RESULT_FILE_NOTLOGGEDIN;
							} else {
								return RESULT_FILE_FAILURE;
							}
						}
					} else {
						// 本地文件已丢失，则放过（计入失败数）
						continue;
					}

				} catch (UnknownHostException e) {
					// 网络中断
					return RESULT_FILE_UNKNOWNHOST;
				} catch (ConnectTimeoutException e) {
					// 网络连接超时
					return RESULT_FILE_CONNECTTIMEOUT;
				} catch (SocketTimeoutException e) {
					// 网络连接超时
					return RESULT_FILE_SOCKETTIMEOUT;
				} catch (Exception e) {
					e.printStackTrace();
					return RESULT_FILE_EXCEPTION;
				}finally{
					// Runs on every exit from the try, including the continue for a missing file,
					// the early returns and the exceptions. Any path that did not set handled
					// counts as one failure, and its size is still credited to amountUploaded.
					if(!handled){
						failedFilesCount++;
					}
					amountUploaded += filesize;
				}
			}

			fileRids = null;
			// Joins the ids with commas. The first id seeds the string and each later one is
			// appended after a comma.
			for (String rid : rids) {
				if (fileRids != null && fileRids.length() > 0) {
					fileRids += "," + rid;
				} else {
					fileRids = rid;
				}
			}
		}
		// The loop ends normally only when every file was skipped, already uploaded or uploaded
		// now, so this is then the success code.
		return resultCode;
	}

	/*
	 * 提交稿件，根据稿件ID取出稿件内容，然后待素材ID中，提交到服务器
	 */
	private int submit() {

		int result = RESULT_TASK_FAILURE;

		Log.v(TAG, String.format("附件：%s, result:%s", files, fileRids));

		// With no manuscript loaded, this method reports plain failure.
		if (manuscript == null) {
			result = RESULT_TASK_FAILURE;
		} else {
			String content = manuscript.getContent();

			// Needs either text content or at least one attachment id. Without both it returns
			// INCOMPLETE, which complete reports as "no materials".
			if ((content != null && content.length() > 0) || (fileRids != null && fileRids.length() > 0)) {

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("title", manuscript.getTitle()));
				// Null content is sent as an empty string.
				pairs.add(new BasicNameValuePair("content", content == null ? "" : content));
				pairs.add(new BasicNameValuePair("annex", fileRids));
				String city = manuscript.getCity();
				if (city != null && city.length() > 0) {
					pairs.add(new BasicNameValuePair("city", "" + city));
				}
				String town = manuscript.getDistrict();
				if (town != null && town.length() > 0) {
					pairs.add(new BasicNameValuePair("town", "" + town));
				}
				pairs.add(new BasicNameValuePair("latitude", "" + manuscript.getLatitude()));
				pairs.add(new BasicNameValuePair("longitude", "" + manuscript.getLongitude()));
				pairs.add(new BasicNameValuePair("typeid", "" + manuscript.getTypeid()));
				// Sends the manuscript time in seconds, cut down from milliseconds.
				pairs.add(new BasicNameValuePair("date", "" + manuscript.getTime() / 1000l));
				pairs.add(new BasicNameValuePair("anonymous", "" + manuscript.getAnonymous()));
				pairs.add(new BasicNameValuePair("os", "android"));
				// If the version info is unavailable, an empty string is sent.
				String appVer = "";
				AppVersionInfo ver = Globle.getAppVersion(context);
				if(ver != null){
					appVer = ver.getVersionName();
				}
				pairs.add(new BasicNameValuePair("appVersion", appVer));

				try {
					
					// A cancel seen here skips the request and lets complete mark the task
					// CANCELED.
					if(beCanceled){
						result = RESULT_TASK_CANCELED;
					}else{
						
						if(userManager.getLoginStatus() != UserManager.STATUS_LOGEDIN_ONLINE){
							userManager.loginByAppKey();
						}
						
						JSONObject response = httpClient.requestJson(Globle.URL_SUBMITS, pairs);
						Log.v(TAG, "params: " + pairs.toString());
						if (response != null) {
							// The code arrives as a string. A non-numeric value throws, the
							// generic catch takes it, and the result becomes
							// RESULT_TASK_EXCEPTION.
							int code = Integer.parseInt(response.getString("code"));
							if (code == 1) { // 发布成功
								JSONObject value = response.getJSONObject("value");
								int rid = Integer.parseInt(value.getString("id"));

								ContentValues cv = new ContentValues();
								cv.put("rid", rid);
								cv.put("status", Const.MANU_STATUS_AUDITING);
								// Stores the manuscript's server id and marks it as under audit.
								db.updateManuscript(manuscript.getId(), cv);

								result = RESULT_TASK_SUCCESS;

								Log.v(TAG,
										String.format("上传稿件成功：id:%s, rid:%s, title:%s", manuscript.getId(),
												rid, manuscript.getTitle()));

							} else if (code == 0) {
								result = RESULT_TASK_FAILURE;
							} else if (code == -1) { // 需登录
								result = RESULT_TASK_NOTLOGGEDIN;
							} else {
								result = RESULT_TASK_FAILURE;
							}

						} else {
							// A null response is treated as plain failure.
							result = RESULT_TASK_FAILURE;
						}
					}

				} catch (UnknownHostException e) {
					// 网络中断
					result = RESULT_TASK_UNKNOWNHOST;
				} catch (ConnectTimeoutException e) {
					// 网络连接超时
					result = RESULT_TASK_CONNECTTIMEOUT;

				} catch (SocketTimeoutException e) {
					// 网络连接超时
					result = RESULT_TASK_SOCKETTIMEOUT;
				} catch (Exception e) {
					e.printStackTrace();
					result = RESULT_TASK_EXCEPTION;
				}
			} else {
				result = RESULT_TASK_INCOMPLETE;
			}
		}

		return result;
	}

	/**
	 * These are the worker's hooks. prepare sets RUNNING, run does the upload and submit and
	 * returns an int code, and complete turns that code into a final status, a toast and a
	 * broadcast.
	 */
	class UploadThread extends MyThread {

		@Override
		public void prepare() {
			status = STATUS_RUNNING;
		}

		@Override
		public Object run() {

			int result = 0;

			try {
				// Logs in by app key before any database or network work.
				userManager.loginByAppKey();
				manuscript = db.findManuscript(taskId);

				// If the manuscript is not found, or an exception escapes, result stays 0. Code 0
				// matches no named code, so complete reports a generic failure.
				if (manuscript != null) {
					result = uploadFiles();
					// Attachments must all succeed before the manuscript is posted.
					if (result == RESULT_FILE_SUCCESS) { // 附件上传完成
						result = submit();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		public void complete(Object obj) {
			// run only ever returns a boxed int, so this cast holds.
			int result = (Integer) obj;
			Globle.log(TAG, String.format("upload task id: %s, result: %s", taskId, result));

			String title = "";
			if (manuscript != null) {
				title = manuscript.getTitle();
			}

			// Both success codes are 1. A 1 from uploadFiles always leads into submit, so any 1
			// that arrives here came from submit.
			if (result == RESULT_TASK_SUCCESS) { // 上传成功
				status = STATUS_SUCCEED;
				SingleToast.show(context, "“" + title + "”发布成功");
			} else if (result == RESULT_TASK_CANCELED || result == RESULT_FILE_CANCELED) { // 被取消
				status = STATUS_CANCELED;
				
			}else if (result == RESULT_TASK_INCOMPLETE) { // 信息不完整
				status = STATUS_FAILED;
				SingleToast.show(context, "“" + title + "”发布失败（尚未添加素材或素材已被删除）");
			} else if (result == RESULT_TASK_NOTLOGGEDIN || result == RESULT_FILE_NOTLOGGEDIN) { // 会话过期，需登录
				status = STATUS_FAILED;
				SingleToast.show(context, "“" + title + "”发布失败（会话失效）");
				Globle.log(TAG, "login status: " + UserManager.getInstance(context).getLoginStatus());
				
			} else if (result == RESULT_TASK_UNKNOWNHOST
					|| result == RESULT_FILE_UNKNOWNHOST) { // 网络中断，无法连接
				status = STATUS_FAILED;
				SingleToast.show(context, "“" + title + "”发布失败（无法连接网络）");
			
			} else if (result == RESULT_TASK_CONNECTTIMEOUT || result == RESULT_TASK_SOCKETTIMEOUT
					|| result == RESULT_FILE_CONNECTTIMEOUT || result == RESULT_FILE_SOCKETTIMEOUT) { // 网络连接超时
				status = STATUS_FAILED;
				SingleToast.show(context, "“" + title + "”发布失败（连接超时）");
			
			} else if (result == RESULT_FILE_FAILURE || result == RESULT_FILE_EXCEPTION
					|| result == RESULT_FILE_JSONEXCEPTION) { // 上传稿件附件失败
				status = STATUS_FAILED;
				SingleToast.show(context, "“" + title + "”发布失败（上传素材出错）");
			
			} else { // 失败
				status = STATUS_FAILED;
				SingleToast.show(context, "“" + title + "”发布失败");
			}

			// 广播状态
			Intent intent = new Intent(BROADCAST_ACTION_FILTER);
			intent.putExtra("taskId", taskId);
			intent.putExtra("title", title);
			intent.putExtra("action", status);
			intent.putExtra("failedFilesCount", failedFilesCount);
			context.sendBroadcast(intent);

		}
	}
}
