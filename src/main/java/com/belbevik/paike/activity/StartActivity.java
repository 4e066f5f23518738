/*
 * Splash screen: on each resume it reads the app name from the bundled config.xml, stores the
 * screen size in Globle and starts background work. After one second it opens the guide, the login
 * screen or MainActivity. A background thread first fills in the device number and app key; when
 * it completes, it starts a thread that posts both to Globle.URL_INSTALL_COUNT and keeps the
 * server's reply in a marker file. The UserManager login status is read by every step: a local
 * login may change it, a key login runs when it is STATUS_LOGEDIN_LOCAL, and the delayed runnable
 * reads it to pick the next screen.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.utils.TextFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StartActivity extends BaseActivity{
	private static final String TAG="Start";
	private Context context;
	private UserManager userManager;
	/**
	 * Used only by InstallationCountThread for the install report.
	 */
	private MyHttpClient httpClient=new MyHttpClient();
	/**
	 * Holds the delayed navigation runnable so that onPause can remove it.
	 */
	private Handler handler=new Handler();

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		context=this;
	}
	
	@Override protected void onResume(){
		super.onResume();
		// Re-read on every resume. It is "" when config.xml cannot be read or has no appname
		// entry, and the login screen compares it by value.
		Globle.APPNAME=getAppConfig();
		Globle.initImageLoader(getApplicationContext());
		
		// The screen size is written to globals on each resume, so other screens see the current
		// size, for example after a rotation.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Globle.SCREEN_WIDTH = dm.widthPixels;
		Globle.SCREEN_HEIGHT=dm.heightPixels;
		
		Log.i("w_h", Globle.SCREEN_WIDTH+"--"+Globle.SCREEN_HEIGHT+"--"+dm.density);
		
		// The shared list is emptied, not replaced, whenever the splash resumes and the list
		// already exists.
		if(Globle.LIST_LAST!=null)
			Globle.LIST_LAST.clear();
		// Runs alongside the login checks below; nothing here waits for it.
		new GetAppKeyAndDeviceNumberThread().start();
		
		//用户登录
		userManager = UserManager.getInstance(this);
		// STATUS_NOT_LOGEDIN tries a local login first. The status is read again at each later check, so
		// whatever loginLocal leaves behind decides both the key login below and the screen chosen
		// after the delay.
		if(userManager.getLoginStatus()==UserManager.STATUS_NOT_LOGEDIN){
			// The result code is only logged; the new status is what counts.
			int result = userManager.loginLocal();
			Log.i("start", "login local: "+result);
		}
		
		
		// The key login is not awaited. It sleeps 500 ms first, and the navigation may fire before
		// or after it ends.
		if(userManager.getLoginStatus()==UserManager.STATUS_LOGEDIN_LOCAL)
			new UserLoginThread().start();
		
		// After 1000 ms: a first launch goes to the guide with FROM=start, so the guide forwards
		// on afterwards. Otherwise STATUS_NOT_LOGEDIN goes to the login screen and anything else goes to
		// MainActivity. Every branch finishes the splash. A pause drops it; the next resume posts
		// it again.
		handler.postDelayed(new Runnable(){
			@Override public void run() {
				if(isFirstTime()){
					Intent intent=new Intent(StartActivity.this,UserGuideActivity.class);
					intent.putExtra("FROM", "start");
					startActivity(intent);
					finish();
				}else{
					if(userManager.getLoginStatus()==UserManager.STATUS_NOT_LOGEDIN){
						//登录窗口
						Intent intent=new Intent(context,UserLoginActivity.class);
						intent.putExtra("targetClass", MainActivity.class);
						startActivity(intent);
						finish();
					}else{
						Intent intent=new Intent(context,MainActivity.class);
						startActivity(intent);
						finish();
					}
				}
			}
		}, 1000);
	}
	
	@Override protected void onPause(){
		super.onPause();
		// Passing null removes every pending callback on this handler, which here is only the
		// navigation runnable.
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * 是否第一次进入
	 */
	private boolean isFirstTime(){
		// The first call returns the stored value, which defaults to true, and always writes
		// false. Every later call returns false. For example, a fresh install returns true once;
		// the next launch returns false and skips the guide.
		String key="app_first_time";
        SharedPreferences settings = getSharedPreferences(Globle.PREFS, Context.MODE_PRIVATE);  
        boolean bFirst = settings.getBoolean(key, true);
        SharedPreferences.Editor edit=settings.edit();//获取编辑器  
        edit.putBoolean(key, false);  
        edit.commit();//应用 
        return bFirst;
	}
	
	/**
	 * Parses assets/config.xml. For each <xml> element it takes the "value" attribute of each
	 * <appname> inside it. If there are several, the last one read wins: two appname entries with
	 * values "a" then "b" give "b". Any parse or I/O error is printed and "" is returned.
	 */
	private String getAppConfig(){
		DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
		DocumentBuilder db=null;
	    Document doc = null;
		String appname="";
		try {
			db = dbf.newDocumentBuilder();
			InputStream inStream = this.getAssets().open("config.xml");
			 doc = db.parse(inStream);
			 inStream.close();
			 NodeList n_app=doc.getElementsByTagName("xml");
			 for(int i=0;i<n_app.getLength();i++){
				 Element el=(Element)n_app.item(i);
				 NodeList nl_item=el.getElementsByTagName("appname");
				 
				 for(int j=0;j<nl_item.getLength();j++){
					 Element el_item=(Element)nl_item.item(j);
					 Node node=el_item.getAttributeNode("value");
					 appname =node.getNodeValue();
				 }
			 }
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return appname;
	}
	
	// ------------------------------------------------------------------------------------------
	
	class UserLoginThread extends MyThread{

		@Override public void prepare() {}

		/*
		 * 校验登录，成功后获取用户信息
		 */
		@Override public Object run() {
			// Waits 500 ms, then logs in with the stored app key. User info is fetched only after
			// that login succeeds.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int result=userManager.loginByAppKey();
			// A failed key login returns its own code, so complete logs either the login code or
			// the getUserInfo code.
			if(result!=UserManager.RESULT_SUCCESS)
				return result;
			return userManager.getUserInfo();
		}

		@Override public void complete(Object obj) {
			// The cast assumes run returns an int code, which both of its paths do.
			int result=(Integer)obj;
			Log.i(TAG, String.format("login result: %s",result));
		}
	}
	
	class GetAppKeyAndDeviceNumberThread extends MyThread{

		@Override public void prepare() {}

		@Override public Object run() {
			// Each value is fetched only when it is still empty, so a later resume reuses values
			// already in Globle.
			if(TextUtils.isEmpty(Globle.DEVICE_NUMBER)){
				Globle.getDeviceNumber(context);
			}
			if(TextUtils.isEmpty(Globle.APP_KEY))
				Globle.getAppKey(context);
			return null;
		}

		@Override public void complete(Object obj) {
			// Chaining here makes the install report start only after the device number and app
			// key have been fetched.
			new InstallationCountThread().start();
		}
		
	}
	
	/**
	 * Reports this install at most until the server echoes the app key back. That echo is stored
	 * in a file in internal storage and checked on later launches.
	 */
	class InstallationCountThread extends Thread{
		@Override public void run() {
			String tmpFile=context.getFilesDir().getPath()+File.separator+Globle.TMP_FILE_INSTATLL_STAT;
			String installStat=TextFile.read(tmpFile);
			
			// If the marker file already holds the current app key (trimmed), the report was
			// accepted before and nothing is sent.
			if(installStat!=null && installStat.trim().length()>0 && installStat.trim().equals(Globle.APP_KEY))return;
			
			// Nothing is sent while either the device number or the app key is still the empty
			// string.
			if(!"".equals(Globle.DEVICE_NUMBER) && !"".equals(Globle.APP_KEY))
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("token", Globle.DEVICE_NUMBER));
					params.add(new BasicNameValuePair("uid", Globle.APP_KEY));
					params.add(new BasicNameValuePair("os", "android"));
					String result = httpClient.request(Globle.URL_INSTALL_COUNT, params);
					result=result.trim();
					// The reply is stored only when it equals APP_KEY, so any other reply leaves
					// the file unchanged and the report is retried on the next launch.
					if(result!=null && !"".equals(result) && result.equals(Globle.APP_KEY))
					TextFile.write(tmpFile, result);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
	}

}
