/*
 * Hosts the Settings preference activity inside this screen's containerBody layout, under a
 * FrameTopBack header whose left button closes the screen. The screen registers with
 * ExitApplication on creation and reports resume and pause to Baidu StatService.
 */
package com.belbevik.paike.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.ExitApplication;
import com.belbevik.paike.view.FrameTopBack;

public class SettingsActivity extends ActivityGroup {
	private RelativeLayout container = null;
	FrameTopBack mFrameTopBack = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_activity);
        // Registered with ExitApplication so it can be closed together with the app's other
        // activities.
        ExitApplication.getInstance().addActivity(this);

        mFrameTopBack = (FrameTopBack)findViewById(R.id.setting_back);
		mFrameTopBack.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {
			
			@Override
			public void clickLeftTop() {
				finish();
			}
		});
		
		container = (RelativeLayout)findViewById(R.id.containerBody);
		// Cleared first so the container holds only the embedded Settings view.
		container.removeAllViews();
		  
			Intent intent = new Intent(SettingsActivity.this, Settings.class);
			// The local activity manager starts Settings under the id "settings"; its window's
			// decor view is then put into the container.
			Window w = getLocalActivityManager().startActivity("settings", intent);
			View v = w.getDecorView();
			container.addView(v);

        Globle.log("SettingsActivity onCreate", "login status: " + UserManager.getInstance(SettingsActivity.this).getLoginStatus());
	}

    protected void onResume() {
        super.onResume();
        // StatService.onResume and onPause are called in pairs so Baidu analytics can measure time
        // spent on this screen.
        StatService.onResume(this);//百度统计
        Globle.log("SettingsActivity onResume", "login status: " + UserManager.getInstance(SettingsActivity.this).getLoginStatus());
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
	
}
