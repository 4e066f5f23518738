/*
 * Shows a prompt chosen by the "action" intent extra. "set" asks the user to draw an unlock
 * pattern and "check" asks for the old pattern. Any other value, or no extra, leaves the message
 * text as the layout defines it.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.widget.LockPatternView;

public class LockPatternActivity extends BaseActivity{

	private static final String TAG="LockPattern";
	
	private LockPatternView lockPatternView;
	private Button cancel;
	private Button confirm;
	private TextView txt_msg=null;
	private Context context;
	private String action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockpattern);
		context=this;
		txt_msg=(TextView)findViewById(R.id.txt_msg);
		action=getIntent().getStringExtra("action");
		if("set".equals(action)){
			setMessage("绘制解锁图案");
		}else if("check".equals(action)){
			setMessage("请输入旧图案");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void setMessage(String msg){
		txt_msg.setText(msg);
	}
}
