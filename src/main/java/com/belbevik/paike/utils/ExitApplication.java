/*
 * A lazily created singleton records activities as they register. On exit it finishes those not
 * already finishing, then forgets them all.
 */
package com.belbevik.paike.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的界面，退出时全部关闭
 */
public class ExitApplication {
	private static ExitApplication instance;
	private List<Activity> activities = new LinkedList<Activity>();

	public static synchronized ExitApplication getInstance() {
		if (instance == null) {
			instance = new ExitApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// Duplicates are kept, and each activity stays referenced until exit clears the list.
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
