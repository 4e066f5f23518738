/*
 * Login screen. It pre-fills the last user name and remembers the chosen account type in
 * preferences. Submitting runs LoginThread, which checks the fields, calls UserManager.login and
 * maps the result code to a message. On success it starts GetUserInfoThread, which shares the same
 * progress dialog, and GetCitiesThread, which caches the city list. Once the user info step ends,
 * the screen forwards to the Activity class passed as "targetClass", or sets result 1 and
 * finishes. Both back paths go through ExitApplication.exit().
 */
package com.belbevik.paike.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.ExitApplication;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.utils.TextFile;
import com.belbevik.paike.view.FrameTopBack;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity{
	private static final String TAG="UserLogin";
	Context context;
	private EditText txt_username;
	private EditText txt_password;
	private CheckBox chk_showpass;
	private Button btn_login_submit;
	private RadioGroup rg_account_type;
	private FrameTopBack userlogin_back;
	private TextView txt_register;
	private TextView txt_forgetpass;
	private UserManager userManager;
	/**
	 * Shared by LoginThread and GetUserInfoThread: it is created in LoginThread.prepare and closed
	 * by whichever step ends the login.
	 */
	private ProgressDialog progressDialog;
	private RelativeLayout relative_username;
	private ScrollView scrollview;
	private ImageView img_username_icon;
	private ImageView img_password_icon;
	
	private MyHttpClient httpClient=new MyHttpClient();
    
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		
		ExitApplication.getInstance().addActivity(this);
		context=this;
		
		userManager=UserManager.getInstance(context);
		
		scrollview=(ScrollView)findViewById(R.id.scrollview);
		relative_username=(RelativeLayout)findViewById(R.id.relative_username);
		txt_username=(EditText)findViewById(R.id.txt_username);
		txt_password=(EditText)findViewById(R.id.txt_password);
		chk_showpass=(CheckBox)findViewById(R.id.chk_showpass);
		rg_account_type=(RadioGroup)findViewById(R.id.rg_account_type);
		btn_login_submit=(Button)findViewById(R.id.btn_login_submit);
		
		userlogin_back=(FrameTopBack)findViewById(R.id.userlogin_back);
		txt_register=(TextView)findViewById(R.id.txt_register);
		//ipai 不能注册
		if("ipai".equalsIgnoreCase(Globle.APPNAME))txt_register.setVisibility(View.GONE);
		
		txt_forgetpass=(TextView)findViewById(R.id.txt_forgetpass);
		img_username_icon=(ImageView)findViewById(R.id.img_username_icon);
		img_password_icon=(ImageView)findViewById(R.id.img_password_icon);
		
		txt_register.setText(Html.fromHtml("<u>"+getResources().getString(R.string.register_label)+"</u>"));
		txt_forgetpass.setText(Html.fromHtml("<u>"+getResources().getString(R.string.forget_password)+"</u>"));
		
		// Pre-fills the name saved under "recentUser"; it is empty when nothing has been saved.
		txt_username.setText(Globle.getPref(context, "recentUser", ""));
		txt_username.requestFocus(View.FOCUS_RIGHT);
		
		//监听焦点，改变图标
		txt_username.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override public void onFocusChange(View v, boolean hasFocus) {
				Globle.log(TAG, String.format("onFocusChange,%s,%s",v,hasFocus));
				if(hasFocus)
					img_username_icon.setBackgroundResource(R.drawable.pic_login_text_name_a);
				else
					img_username_icon.setBackgroundResource(R.drawable.pic_login_text_name_b);
			}
		});
		txt_password.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override public void onFocusChange(View v, boolean hasFocus) {
				Globle.log(TAG, String.format("onFocusChange,%s,%s",v,hasFocus));
				if(hasFocus)
					img_password_icon.setBackgroundResource(R.drawable.pic_login_text_password_a);
				else
					img_password_icon.setBackgroundResource(R.drawable.pic_login_text_password_b);
			}
		});
		
		chk_showpass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){//显示
					// Toggling between the visible and masked password variations changes only how
					// the text is shown, not its content.
					txt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}else{//隐藏
					txt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				Editable etext = txt_password.getEditableText();
				// Puts the cursor back at the end of the password after the input type changes.
				Selection.setSelection(etext, etext.length());
			}
		});
		
		rg_account_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This preference only records the choice. LoginThread reads the radio group
				// itself when it picks the account type.
				if(checkedId==R.id.rb_acount_bbs)
					Globle.setPref(context, "accountType", "bbs");
				else
					Globle.setPref(context, "accountType", "default");
			}
		});
		
		btn_login_submit.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				// The DEFAULT passed here is overwritten in prepare by the radio group's current
				// choice.
				new LoginThread(UserManager.AccountType.DEFAULT).start();
			}
		});
		
		userlogin_back.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener(){
			@Override public void clickLeftTop() {
				goBack();
			}
		});
		
		txt_register.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				startActivity(new Intent(context, UserRegisterActivity.class));
				// The login screen closes when the register screen opens.
				finish();
			}
		});
		
		txt_forgetpass.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				AlertDialog alertDialog = new AlertDialog.Builder(context)
			       .setMessage(R.string.forget_password_guid)
			       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			               return;
			           }
			        }).create();
				alertDialog.show();
			}
		});
		
		Globle.log(TAG, "onCreate");
	}
	
	@Override protected void onResume(){
		Globle.log(TAG, "onResume");
		super.onResume();
	}
	
	@Override protected void onPause(){
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		switch (keyCode) {
			// The back key is consumed, so it returns true, and it leads to the same exit as the
			// top-left back button.
			case KeyEvent.KEYCODE_BACK:
				goBack();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	private void goBack(){
		// Back navigation is handed to ExitApplication instead of just finishing this screen.
		ExitApplication.getInstance().exit();
	}
	
	
	private int getCities(){
		// Returns 1 whenever the request and JSON check finish without throwing, even if nothing
		// was cached. For example, with no SD card, or with a reply that lacks "cites", the result
		// is still 1. Any exception yields 0.
		int result_status=0;//0失败，1成功
		try {
			// The cache goes in the external cache directory, which is why writing also requires
			// Globle.isSdcardInsert().
			String tmpFile=context.getExternalCacheDir() + File.separator + Globle.TMP_FILE_CITIES;
			Globle.log(TAG, "getCities from http...");
			String jsonString=httpClient.request(Globle.URL_CITIES);
			
			// An error reply is not cached: it has no city list
			if(Globle.isSdcardInsert() && jsonString!=null && jsonString.length()>0 && new JSONObject(jsonString).has("cites")){
				TextFile.write(tmpFile, jsonString);
			}
			result_status=1;
		} catch (Exception e) {}
		return result_status;
	}
	
	// --------------------------------------------------------
	
	class LoginThread extends MyThread{
		/**
		 * Read from the form in prepare and then used by run.
		 */
		String username;
		String password;
		UserManager.AccountType accountType=UserManager.AccountType.DEFAULT;
		
		public LoginThread(UserManager.AccountType accountType){
			this.accountType=accountType;
		}
		
		@Override public void prepare() {
			
			// For example, an empty user name shows the name prompt and calls cancel(); an empty
			// password does the same with the password prompt. Only when both are filled is the
			// progress dialog created.
			username=txt_username.getText().toString();
			password=txt_password.getText().toString();
			
			if(rg_account_type.getCheckedRadioButtonId()==R.id.rb_acount_bbs)
				accountType=UserManager.AccountType.BBS;
			else
				accountType=UserManager.AccountType.DEFAULT;
			
			if(username==null || username.length()<=0){
				Toast.makeText(context, "请填写用户名", Toast.LENGTH_SHORT).show();
				cancel();
			}else{
				if(password==null || password.length()<=0){
					Toast.makeText(context, "请填写密码", Toast.LENGTH_SHORT).show();
					cancel();
				}else{
					progressDialog=ProgressDialog.show(context, "", "登录中", true, true);
				}
			}
		}

		@Override public Object run() {
			// Returns UserManager's int code, which complete checks against the RESULT_ constants.
			return userManager.login(username,password,accountType);
		}

		@Override public void complete(Object obj) {
			int result=(Integer)obj;
			Globle.log(TAG, String.format("login result: %s",result));
			
			// On success the dialog stays open for GetUserInfoThread, which closes it. The city
			// list is fetched alongside and its result is ignored.
			if(result==UserManager.RESULT_SUCCESS){
				progressDialog.setMessage(getString(R.string.getting_info));
				new GetUserInfoThread().start();
				//获得城市列表
				new GetCitiesThread().start();
			}else if(result==UserManager.RESULT_LOGIN_UNKNOWNHOST){
				// Every failure branch closes the dialog itself, because no later thread runs to
				// close it.
				progressDialog.cancel();
				Toast.makeText(context, "无法连接服务器", Toast.LENGTH_SHORT).show();
			}else if(result==UserManager.RESULT_LOGIN_CONNECTTIMEOUT || result==UserManager.RESULT_LOGIN_SOCKETTIMEOUT){
				progressDialog.cancel();
				Toast.makeText(context, "登录超时", Toast.LENGTH_SHORT).show();
			}else if(result==UserManager.RESULT_LOGIN_UNKNOWNUSER){
				progressDialog.cancel();
				Toast.makeText(context, "用户不存在", Toast.LENGTH_SHORT).show();
			}else if(result==UserManager.RESULT_LOGIN_PASSWORDINCORRECT){
				progressDialog.cancel();
				Toast.makeText(context, "用户名或密码错误", Toast.LENGTH_SHORT).show();
			}else{
				progressDialog.cancel();
				Toast.makeText(context, "登录失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class GetCitiesThread extends MyThread{
		/**
		 * The result of getCities is not used, so a failed download never affects the login.
		 */
		@Override public void prepare() {}

		@Override public Object run() {
			
			return getCities();
		}

		@Override public void complete(Object obj) {}	
	}
	
	class GetUserInfoThread extends MyThread{

		@Override public void prepare() {
			// Replaces the message LoginThread.complete has just set.
			progressDialog.setMessage("正在获取用户信息");
		}

		@Override public Object run() {
			return userManager.getUserInfo();
		}

		@Override public void complete(Object obj) {
			int result=(Integer)obj;
			Globle.log(TAG, String.format("getUserInfo result: %s",result));
			
			// The dialog closes and the screen moves on whether or not user info was fetched; only
			// the success toast depends on the result.
			progressDialog.cancel();
			if(result==UserManager.RESULT_SUCCESS){
				Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
			}
			
			Serializable targetClass=null;
			String from=null;
			// The extras come from the Intent that opened this screen. The splash and the guide
			// put MainActivity.class under "targetClass".
			Bundle bundle=getIntent().getExtras();
			if(bundle!=null){
				targetClass=bundle.getSerializable("targetClass");
				from=bundle.getString("from");
			}
			//如果需要指定跳转
			if(targetClass!=null && targetClass instanceof Class && Activity.class.isAssignableFrom((Class)targetClass)){
				Intent intent=new Intent(context,(Class)targetClass);
				// NEW_TASK together with CLEAR_TOP brings an existing instance of the target to
				// the front and clears the screens above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// Only when this screen was opened with from "MyCameraActivity" are the LAST_MEDIA
				// list and the from value passed on, so the target can pick up where the camera
				// left off.
				if("MyCameraActivity".equals(from)){
					@SuppressWarnings("unchecked")
					ArrayList<FileBean> last_media=(ArrayList<FileBean>)getIntent().getSerializableExtra("LAST_MEDIA");
					if(last_media!=null){
						intent.putExtra("LAST_MEDIA", last_media);
					}
					intent.putExtra("from", from);
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				finish();
			}else{
				// Reports code 1 to whatever started this screen for a result, then closes.
				setResult(1);
				finish();
			}
		}
	}
}
