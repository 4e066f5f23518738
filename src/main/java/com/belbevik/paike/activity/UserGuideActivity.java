/*
 * Guide screen that pages through four images in a MyGallery and shows the start button only on
 * the last page. Pressing start always finishes the guide. When it was opened from the splash
 * (FROM is "start"), it first routes by login status to the login screen or MainActivity, the same
 * way the splash does.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.ExitApplication;
import com.belbevik.paike.view.MyGallery;

public class UserGuideActivity extends BaseActivity implements AdapterView.OnItemSelectedListener{
	Context context;
	private UserManager userManager;
	private Button btn_start;
	MyGallery mygallery = null;
	UserGuideAdapter guideadapter = null;
	private String from="";
	
	/**
	 * The order here is the page order. The last index, 3, is the page that reveals the start
	 * button.
	 */
	private Integer[] imageIds={R.drawable.pic_guide_1,R.drawable.pic_guide_2,R.drawable.pic_guide_3,R.drawable.pic_guide_4};
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userguide);
		
		ExitApplication.getInstance().addActivity(this);
		context=this;

		userManager = UserManager.getInstance(context);

		btn_start=(Button)findViewById(R.id.btn_start);
		mygallery=(MyGallery)findViewById(R.id.mygallery);
		
		mygallery.setOnItemSelectedListener(this);
		mygallery.setUnselectedAlpha(1.0f);
		mygallery.setFadingEdgeLength(0);
		guideadapter=new UserGuideAdapter(this);
		guideadapter.setList(imageIds);
		mygallery.setAdapter(guideadapter);
		
		btn_start.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				start();
			}
		});
		
		// When the extra is absent this becomes null, and start() then just finishes.
		from=getIntent().getStringExtra("FROM");
	}
	
	@Override protected void onResume(){
		super.onResume();
	}
	
	@Override protected void onPause(){
		super.onPause();
	}
	
	private void start(){
		// equalsIgnoreCase returns false for null, so a guide opened without FROM only closes and
		// returns to the screen that opened it.
		if("start".equalsIgnoreCase(from)){
			if(userManager.getLoginStatus()==UserManager.STATUS_NOT_LOGEDIN){
				//登录窗口
				Intent intent=new Intent(context,UserLoginActivity.class);
				intent.putExtra("targetClass", MainActivity.class);
				startActivity(intent);
			}else{
				Intent intent=new Intent(context,MainActivity.class);
				startActivity(intent);
			}
		}
		
		finish();
	}

	@Override public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// With four images, only position 3 shows the button; moving back to an earlier page hides
		// it again.
		if(position==imageIds.length-1)
			btn_start.setVisibility(View.VISIBLE);
		else
			btn_start.setVisibility(View.GONE);
	}

	@Override public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
