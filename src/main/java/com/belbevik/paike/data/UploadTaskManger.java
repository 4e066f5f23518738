/*
 * Keeps one UploadTask per manuscript id in a static map, held by a lazily created singleton. It
 * starts waiting tasks only while fewer than MAX_TASKS of them report RUNNING. Callers add tasks
 * with addTask and trigger them with startNextTask. Cancel and clear work on the same map.
 */
package com.belbevik.paike.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class UploadTaskManger {

	private static final String TAG = "UploadTaskManger";
	private static UploadTaskManger mInstance;
	private static Map<Integer, UploadTask> tasks = new HashMap<Integer, UploadTask>();
	private static final int MAX_TASKS = 1;
	private Context context;
	private DBHelper db;

	private UploadTaskManger(Context ct) {
		this.context = ct;
		db = DBHelper.getInstance(context);
	}

	/**
	 * Only the context from the first call is kept. Later calls ignore their argument.
	 */
	public static UploadTaskManger getInstance(Context ct) {
		if (mInstance == null) {
			mInstance = new UploadTaskManger(ct);
		}
		return mInstance;
	}

	/**
	 * 添加一个任务
	 */
	public UploadTask addTask(int id) {
		// Returns null for an id of 0 or below. A known id returns its existing task, so no second
		// task or WAITING broadcast is made.
		UploadTask task = null;
		if (id > 0) {
			if (!tasks.containsKey(id)) {
				task = new UploadTask(context, id);
				tasks.put(id, task);
			} else {
				task = tasks.get(id);
			}
		}
		return task;
	}

	public boolean containsTask(int id) {
		return tasks.containsKey(id);
	}

	public UploadTask getTask(int id) {
		return tasks.get(id);
	}

	public int getTasksCount() {
		return tasks.size();
	}

	/**
	 * 自然状态（刚添加）的任务
	 */
	public int getWaitingTasksCount() {
		int count = 0;
		for (int taskId : tasks.keySet()) {
			UploadTask task = tasks.get(taskId);
			if (task.getStatus() == UploadTask.STATUS_WAITING) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 运行态任务
	 */
	public int getActiveTasksCount() {
		int count = 0;
		for (int taskId : tasks.keySet()) {
			UploadTask task = tasks.get(taskId);
			if (task.getStatus() == UploadTask.STATUS_RUNNING) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 成功状态的任务
	 */
	public int getSucceedTasksCount() {
		int count = 0;
		for (int taskId : tasks.keySet()) {
			UploadTask task = tasks.get(taskId);
			if (task.getStatus() == UploadTask.STATUS_SUCCEED) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 启动任务
	 */
	public void startNextTask() {
		Globle.log(TAG, "startNextTask");
		// 调用后，有空闲任务可启动的话，就启动一个自然状态的任务
		for (int taskId : tasks.keySet()) {
			UploadTask task = tasks.get(taskId);
			// The running count is read again on every pass. HashMap iteration order is not
			// insertion order, so the task that starts is not chosen by the order in which tasks
			// were added.
			if (getActiveTasksCount() < MAX_TASKS && task.getStatus() == UploadTask.STATUS_WAITING) {
				task.start();
			}
		}
	}

	/**
	 * 取消任务
	 */
	public void cancelTask(int taskid) {
		UploadTask task = getTask(taskid);
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * 取消所有任务
	 */
	public void cancelAllTasks() {
		for (int taskId : tasks.keySet()) {
			UploadTask task = tasks.get(taskId);
			// cancel itself ignores tasks that are not waiting or running.
			task.cancel();
		}
	}

	/**
	 * 清空所有任务
	 */
	public void clearAllTasks() {
		// Cancels first so that running workers see the flag. The tasks are then dropped from the
		// map.
		cancelAllTasks();
		tasks.clear();
	}
}
