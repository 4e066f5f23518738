/*
 * Shows the app's settings screen and holds static helpers for saved settings and the lock
 * pattern. onCreate loads the preference layout, finds each entry by a key read from resources,
 * and sends every click to onPreferenceClick. Clicks either start another activity or run a
 * MyThread subclass whose prepare, run and complete steps show a progress dialog, do the work and
 * update the screen. The static helpers share the context and preferences set by initSp, so
 * onCreate (or initSp) must run before getSetting, setLockPattern or checkLockPattern can reach
 * storage. The cached-files folder is the ".thumb" directory under Globle.getPath; its size is
 * shown on creation and again after each cleaning.
 */
package com.belbevik.paike.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.AppVersionInfo;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.MD5Util;

import java.io.File;
import java.util.List;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private static final String TAG = "Settings";
	/**
	 * Static and replaced on every initSp call, so the static helpers and the worker threads
	 * always use the most recently passed context.
	 */
	static Context context;
	
	/**
	 * Each key is read from string resources in onCreate and compared with Preference.getKey() in
	 * onPreferenceClick to tell which entry was tapped.
	 */
	String userLoginKey;
	PreferenceScreen userLoginPref;
	String guideKey;
	PreferenceScreen guidePref;
	String aboutusKey;
	PreferenceScreen aboutusPref;
	String versionKey;
	PreferenceScreen versionPref;
	String cleanKey;
	PreferenceScreen cleanPref;
	String lastNoticeKey;
	PreferenceScreen lastNoticePref;
	String sinaShareKey;
	PreferenceScreen sinaSharePref;
	String tencentShareKey;
	PreferenceScreen tencentSharePref;
	
	/**
	 * Shared by CleanCacheThread and CheckVersionThread: each prepare replaces it with a new
	 * dialog, and each complete cancels whatever it holds at that moment.
	 */
	private ProgressDialog progressDialog;
	UserManager userManager;

    public static final int REQUEST_CODE_SET_PASS = 1;
    public static final int REQUEST_CODE_CHECK_PASS = 2;
    /**
     * Created lazily, only once per process; later initSp calls keep the instance from the first
     * context.
     */
    public static SharedPreferences sharepDefault = null;
    /**
     * Cached across saveSetting calls so one editor is reused for every write.
     */
    private static SharedPreferences.Editor edit = null;
    /**
     * Put in front of the pattern before hashing, so the stored value is the MD5 of MIX followed
     * by the pattern, not of the pattern alone.
     */
    private final static String MIX = "fhjohj";
    /**
     * Preference key under which the pattern hash is stored through Globle.setPref.
     */
    static String anfangPattern = "anfangPattern";
    

    public static void initSp(Context con) {
        context = con;
        if(sharepDefault == null) {
            sharepDefault = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		// Must come before the findPreference calls below, which find nothing until the XML is
		// loaded.
		addPreferencesFromResource(R.xml.settings);
		
		initSp(this);
        userManager = UserManager.getInstance(context);

        userLoginKey = getResources().getString(R.string.user_login_key);
        lastNoticeKey = getResources().getString(R.string.last_notice_key);

		// The cast requires that the settings XML declares this key as a PreferenceScreen entry;
		// the same holds for each findPreference cast below.
		userLoginPref = (PreferenceScreen) findPreference(userLoginKey);
        userLoginPref.setOnPreferenceClickListener(this);
        userLoginPref.setOnPreferenceChangeListener(this);
        
        lastNoticePref = (PreferenceScreen) findPreference(lastNoticeKey);
        lastNoticePref.setOnPreferenceClickListener(this);

		guideKey = getResources().getString(R.string.guide_key);		
		guidePref = (PreferenceScreen) findPreference(guideKey);
		
		versionKey = getResources().getString(R.string.version_key);
		versionPref = (PreferenceScreen) findPreference(versionKey);
		
		guidePref.setOnPreferenceClickListener(this);
		versionPref.setOnPreferenceClickListener(this);
		// Summary is the current_version text followed by the installed version name, for example
		// that label plus "1.2.0".
		versionPref.setSummary(getResources().getString(R.string.current_version) + Globle.getAppVersion(context).getVersionName());
		
		cleanKey = getResources().getString(R.string.clean_key);
		cleanPref = (PreferenceScreen) findPreference(cleanKey);
		cleanPref.setOnPreferenceClickListener(this);
        cleanPref.setOnPreferenceChangeListener(this);

		aboutusKey = getResources().getString(R.string.aboutus_key);
		aboutusPref = (PreferenceScreen) findPreference(aboutusKey);
		aboutusPref.setOnPreferenceClickListener(this);
        aboutusPref.setOnPreferenceChangeListener(this);

        Globle.log("Settings onCreate", "login status: " + userManager.getLoginStatus());
		
		(new GetCacheSizeThread()).start();
	}

    /**
     * The login title is set again on every resume, so coming back from the login or user-info
     * screen shows the label for the current login state.
     */
    protected void onResume(){
        super.onResume();
        Globle.log("Settings onResume", "login status: " + userManager.getLoginStatus());
        if(userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN){
            userLoginPref.setTitle(getResources().getString(R.string.user_login_title));
        }else{
            userLoginPref.setTitle(getResources().getString(R.string.user_login_title2));
        }
        if(Globle.DEVICE_NUMBER.length()<=0){
            Globle.getDeviceNumber(context);
        }
        // The app key is fetched on a background thread only while Globle.APP_KEY is still empty.
        if(Globle.APP_KEY.length()<=0){
            (new GetAppKeyThread()).start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
	
	/**
	 * Routes the click by key; it returns true for every preference, marking each click as
	 * handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
        if(preference.getKey().equals(userLoginKey)){
            // When not logged in, the login screen is opened with UserInfoActivity as its
            // "targetClass" extra, so it can go on to the user page afterwards.
            if(userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN){
                Intent intent = new Intent(context,UserLoginActivity.class);
                intent.putExtra("targetClass", UserInfoActivity.class);
                startActivity(intent);
            }else{
                Intent intent = new Intent(context, UserInfoActivity.class);
                startActivity(intent);
            }

        } else if(preference.getKey().equals(lastNoticeKey)){
            // With no notice URL the browser is not opened and a notice_error toast is shown
            // instead.
            if (!"".equals(Globle.NOTICE_DETAIL_URL)) {                          
                Intent intent= new Intent();                           
                intent.setAction("android.intent.action.VIEW");                           
                Uri content_url = Uri.parse(Globle.NOTICE_DETAIL_URL);                           
                intent.setData(content_url);                           
                context.startActivity(intent); 
            }else{
                Toast.makeText(context, getResources().getString(R.string.notice_error), Toast.LENGTH_SHORT).show();
            }
            
        }else if(preference.getKey().equals(versionKey)){
			(new CheckVersionThread()).start();
		}else if(preference.getKey().equals(cleanKey)){
			// Cleaning starts only from the positive button; the negative button just closes the
			// dialog.
			AlertDialog dialog = new AlertDialog.Builder(context).
	 		setMessage("确定删除缓存文件？").
	 		setPositiveButton("确定", new DialogInterface.OnClickListener(){
	 						 
	 		  public void onClick(DialogInterface dialog, int which) {
	          	(new CleanCacheThread()).start();
	          }
	 		}).
	 		setNegativeButton("取消", new DialogInterface.OnClickListener(){
	 						 
					  @Override
					  public void onClick(DialogInterface dialog, int which) {
					 
					  }
	         }).create();
			dialog.show();

		}else if(preference.getKey().equals(guideKey)){
            Intent intent_guide = new Intent(this, UserGuideActivity.class);
            // The "FROM" extra set to "settings" tells the guide screen where it was opened from.
            intent_guide.putExtra("FROM", "settings");
            startActivity(intent_guide);
        }
        else if(preference.getKey().equals(aboutusKey)){
            Intent intent1 = new Intent(this, AboutUsActivity.class);
            startActivity(intent1);
        }
		return true;
	}

	/**
	 * Accepts every change unchanged.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
	
	/**
	 * With no preferences loaded and a null con, it returns without writing. A null value writes
	 * nothing but still commits, so saveSetting(ctx, "k", null) leaves "k" as it was.
	 */
	public static void saveSetting(Context con, String key, String value){
		if(sharepDefault == null){
			if(con == null){
				return;
			}else{
                initSp(con);
			}
		}
		if(edit == null){
			edit = sharepDefault.edit();
		}
		if(value != null){
			edit.putString(key, value);
		}	
		edit.commit();
	}

	/**
	 * If neither the preferences nor the static context exist yet, it returns "" whatever default
	 * was passed; otherwise it creates the preferences from the static context and reads the
	 * string under key.
	 */
	public static String getSetting(String key, String defValue){
		if(sharepDefault == null){
			if(context == null){
				defValue = "";
				return defValue;
			}
			sharepDefault = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if("" == defValue || defValue == null || defValue.getClass() == String.class){
			defValue = sharepDefault.getString(key, defValue);
		}
		return defValue;
	}
	
	//获取缓存文件大小线程
	class GetCacheSizeThread extends MyThread{

		@Override
		public void prepare() {
		}

		@Override
		public Object run() {
			
			// Same directory that CleanCacheThread deletes, so the two stay in step.
			File tmpDir = new File(Globle.getPath(context) + File.separator + ".thumb");
			long lSize = Globle.getFileSize(tmpDir);
			
			// The byte count is turned into a display string here; complete casts the object it
			// receives back to String.
			return Globle.FormetFileSize(lSize);
		}

		@Override
		public void complete(Object obj) {
			String size = (String)obj;
			cleanPref.setSummary(getResources().getString(R.string.clean_summary) + "，当前缓存大小" + size);
		}
	}
	
	class CleanCacheThread extends MyThread{

		@Override
		public void prepare() {
			// Indeterminate and cancelable, so the user can close it with back while the deletion
			// keeps running.
			progressDialog = ProgressDialog.show(Settings.this, "", "正在清理...", true, true);			
		}

		@Override
		public Object run() {

	   	 	File tmpDir = new File(Globle.getPath(context) + File.separator + ".thumb");
	        // Deletes only when the folder exists; a missing folder still leads to the "done"
	        // toast in complete.
	        if (tmpDir.exists()) {
				//循环删除所有文件
	            Globle.deleteDir(tmpDir);
	        }
			return null;
		}

		@Override
		public void complete(Object obj) {
			if(progressDialog != null){
				progressDialog.cancel();
			}
			Toast.makeText(context, "清理完成", Toast.LENGTH_SHORT).show();
			
			(new GetCacheSizeThread()).start();		}
	}

    class GetAppKeyThread extends MyThread{
        @Override
        public void prepare() {
        }

        @Override
        public Object run() {
            // Checks the key again in the thread, because it may have been filled since onResume
            // started this thread.
            if(Globle.APP_KEY == null || Globle.APP_KEY.length() <= 0){
                Globle.getAppKey(context);
            }
            return null;
        }

        @Override
        public void complete(Object obj) {
        }
    }
	
	//检查版本更新线程
	class CheckVersionThread extends MyThread{
		
		/**
		 * Set in run and read in complete; either one left null sends complete to the error toast.
		 */
		AppVersionInfo localVersionInfo;
		AppVersionInfo serverVersionInfo;

		@Override
		public void prepare() {
			progressDialog = ProgressDialog.show(Settings.this, "", getResources().getString(R.string.checking_version), true, true);			
		}

		@Override
		public Object run() {
			localVersionInfo = Globle.getAppVersion(context);
            serverVersionInfo = Globle.checkVersion();
			return null;
		}

		@Override
		public void complete(Object obj) {
			if(progressDialog != null){
				progressDialog.cancel();
			}
			boolean isupdate = false;

			if(localVersionInfo != null &&
					serverVersionInfo != null){
				
				// An update is offered only when the server code is strictly higher: server 12
				// with local 11 shows the update dialog, while 11 with 11 (or a lower server code)
				// shows the "latest version" dialog.
				if(serverVersionInfo.getVersionCode() > localVersionInfo.getVersionCode()){
					isupdate = true;
				}
				if(isupdate){

				   View view = LayoutInflater.from(context).inflate(R.layout.view_dialog_update, null);
				   TextView txt_change_log = (TextView) view.findViewById(R.id.txt_change_log);
				   final CheckBox chk_ignore = (CheckBox) view.findViewById(R.id.chk_ignore);
				   // Release notes are shown only when the server gave any; otherwise the text
				   // view is hidden.
				   if( !TextUtils.isEmpty(serverVersionInfo.getUpdateNotes())){
				    txt_change_log.setText("更新日志：\n" + serverVersionInfo.getUpdateNotes());
				   }else{
				    txt_change_log.setVisibility(View.GONE);
				   }

				   // The ignore box is hidden, so the user cannot tick it in this dialog; the
				   // cancel handler stores ignoredVersionCode only when the box is checked.
				   chk_ignore.setVisibility(View.GONE);
					AlertDialog dialog = new AlertDialog.Builder(context).
					 setTitle("版本更新").
							   setMessage("发现新版本" + serverVersionInfo.getVersionName() + "，请更新！").
							   setView(view).
					 setPositiveButton("更新版本", new DialogInterface.OnClickListener(){
										 
					  public void onClick(DialogInterface dialog, int which) {
						  
					   // The download link is Globle.URL_DOWNLOAD followed by "&appname=" and
					   // Globle.APPNAME, opened with ACTION_VIEW.
					   Uri uri = Uri.parse(Globle.URL_DOWNLOAD + "&appname=" + Globle.APPNAME);
					      Intent it = new Intent(Intent.ACTION_VIEW,uri);
					      context.startActivity(it);
					  }
					 }).
					 setNegativeButton("取消", new DialogInterface.OnClickListener(){
										 
								  @Override
								  public void onClick(DialogInterface dialog, int whichButton) {
									  
									  final boolean ignoreThisVersion = chk_ignore.isChecked();
									  if (ignoreThisVersion) {
										  Globle.setPref(context, "ignoredVersionCode",
												  serverVersionInfo.getVersionCode());
									  }
								 
								  }
					}).create();
					// A touch outside does not close the dialog; the user has to choose a button.
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

				}else{
					AlertDialog dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage(
					"当前已是最新版本!").setNeutralButton("关闭", null).create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
			}else{
				Toast.makeText(context, "检查版本出错", Toast.LENGTH_SHORT).show();
			}
		
		}
	}

            //启动齐鲁新闻客户端
    private void startQiLuNews(String packageName){
		 PackageManager packageManager = getPackageManager();
		  PackageInfo pi;  
		  try {
		    pi = packageManager.getPackageInfo(packageName, 0);
		  } catch (PackageManager.NameNotFoundException e) {
            Uri uri = Uri.parse("http://news.example/");
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			  return;
		  }  
		  Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);  
		  resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
		  resolveIntent.setPackage(pi.packageName);  
		    
		  List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);  
		    
		  ResolveInfo ri = apps.iterator().next();  
		  if (ri != null ) {    
		     packageName = ri.activityInfo.packageName;    
		     String className = ri.activityInfo.name;    
		        
		     Intent intent = new Intent(Intent.ACTION_MAIN);     
		     intent.addCategory(Intent.CATEGORY_LAUNCHER);     
		       
		     ComponentName cn = new ComponentName(packageName, className);     
		        
		     intent.setComponent(cn);     
		     startActivity(intent);  
		  }
	}

    /**
     * A null or empty pattern is ignored and leaves any stored hash in place; otherwise the MD5 of
     * MIX plus the pattern replaces the stored value.
     */
    public static void setLockPattern(String pattern) {
        if (pattern != null && pattern.length() != 0) {
            Globle.setPref(context, anfangPattern, MD5Util.MD5(MIX + pattern));
        }
    }

    /**
     * Hashes the candidate the same way as setLockPattern and compares it with the stored hash,
     * read with "" as the default; a null or empty pattern always gives false.
     */
    public static boolean checkLockPattern(String pattern) {
        if (pattern != null && pattern.length() != 0) {
            String storedPatternHash = Globle.getPref(context, anfangPattern, "");
            if (storedPatternHash.equals(MD5Util.MD5(MIX + pattern))) {
                return true;
            }
        }
        return false;
    }
}
