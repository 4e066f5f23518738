/*
 * Runs a capture screen with three modes: camera, video and audio. The current mode, flash, record
 * and anfang flags live in mCameraSettingBean, which CameraPreview also receives, and the preview
 * reports back through myinterface. Buttons route through onClick, which starts or stops
 * recording, switches modes or leaves the screen. A one-second Timer posts messages to mHandler,
 * which alternates the shutter image while mTimer_lock is false. Captured, copied and picked media
 * are kept in Globle.LIST_LAST and shown as thumbnails in linear_preview, and the list is handed
 * to EditActivity or, when no user is logged in, to UserLoginActivity.
 */
package com.belbevik.paike.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.belbevik.paike.bean.CameraSettingBean;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.BaiduGeocodeInfo;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyInterface;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.ImageUtil;
import com.belbevik.paike.view.CameraPreview;
import com.belbevik.paike.view.LockView;
import com.belbevik.paike.view.MyPreviewItemView;
import com.belbevik.paike.view.MySeekBar;
import com.belbevik.paike.view.SlidSwitchButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for its buttons and as the pinch touch listener used in anfang mode.
 * The touch role applies to mImg_anfang_cover, and to the preview only while myIntoAnfang has
 * swapped it in.
 */
@SuppressLint("HandlerLeak")
public class MyCameraActivity extends BaseActivity implements OnClickListener, OnTouchListener {

	/**
	 * Request code handled in onActivityResult: items from the "materials" extra are appended
	 * without clearing the strip.
	 */
	public final static int gPreviewCode = 3;
	/**
	 * Mode strings are compared against mCameraSettingBean.getmCurrentMode(); onClick and the
	 * slide listeners lowercase the stored mode first.
	 */
	public final static String mCameraMode = "camera";
	public final static String mVideoMode = "video";
	final static String mAudioMode = "audio";
	/**
	 * Static, so its value outlives this activity instance. toCamera and toVideo act only while it
	 * is true, and clear it when they do.
	 */
	public static boolean flag_switch = true;
	CameraSettingBean mCameraSettingBean = new CameraSettingBean();
	private CameraPreview mCameraPreview;
	BMapManager mapManager;
	RelativeLayout mRelativeTop = null;
	RelativeLayout mRelativeMainCamera = null;
	RelativeLayout mRelativePreview = null;
	/**
	 * Thumbnail strip; addPreviewItem inserts at index 0, so the newest item is leftmost.
	 */
	public static LinearLayout linear_preview = null;
	RelativeLayout mRelativeMainBottom = null;
	HorizontalScrollView mScrollview = null;
	LinearLayout mLinearTimer = null;
	Chronometer mChronometer = null;

	MySeekBar mSeekZoom = null;
	Button btn_shutter = null;
	Button btn_flash = null;
	SlidSwitchButton btn_slidswitch = null;
	Button btn_cameraid = null;
	Button btn_anfang = null;
	Button btn_quit = null;
	Button btn_next = null;
	Button btn_question = null;
	ImageView mImg_preview_add = null;
	ImageView mImg_cover = null;
	ImageView mImg_anfang_cover = null;
	ImageView mImg_focus = null;
	ArrayList<String> mPreviewList = new ArrayList<String>();
	GridView mGridView = null;

	/**
	 * The true argument makes the timer thread a daemon. It is scheduled in onCreate and cancelled
	 * in onDestroy.
	 */
	Timer mTimer = new Timer(true);
	/**
	 * True means no blinking. Starting a recording sets it false; every stop path sets it back to
	 * true.
	 */
	boolean mTimer_lock = true;
	/**
	 * Records which blink image the last tick posted, so the next tick posts the other one.
	 */
	boolean mPic_switch = false;

	private int zoom;
	RelativeLayout.LayoutParams mPreviewLayoutParams = null;

	SharedPreferences mSharepDefault = null;
	public static BaiduGeocodeInfo baidu = new BaiduGeocodeInfo();
	/**
	 * Code 1 is the system video-capture fallback started from cameraBreakDown; code 2 is the
	 * materials picker opened by img_preview_add.
	 */
	@SuppressWarnings("unused")
	private final int mSystemCameraCode = 1, mMaterialsCode = 2;

	private UserManager mUserManager;
	SharedPreferences u_SharedPreferences = null;
	SharedPreferences.Editor u_Edit = null;
	/**
	 * Persisted in the "takepic" prefs under the same key. It decides whether btn_question shows
	 * on entering anfang mode.
	 */
	boolean mIsAnfangTip = true;
	GestureDetector mGestureDetector = null;
	Toast toast = null;
	Intent geocode_intent = null;
	DBHelper mDao = null;
	MyPreviewItemView preview_item = null;
	LockView mLockView = null;
	/**
	 * Sets the window's own brightness override, where 1 is full and 0.5f is half. Only this
	 * window is affected.
	 */
	private void setBrightness(float f) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = f;
		getWindow().setAttributes(lp);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A blank Toast kept for showToast, which gives it a new custom view on each call;
		// onDestroy cancels it.
		toast = new Toast(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  
		setContentView(R.layout.maincamera);
		mDao = DBHelper.getInstance(this);
		setBrightness(1);
		// First tick after 1 s, then every 1 s. The task runs on the timer thread, so it only
		// posts messages and never touches views.
		mTimer.schedule(mTask, 1000, 1000);
		mUserManager = UserManager.getInstance(this);
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mSharepDefault == null) {
			mSharepDefault = PreferenceManager.getDefaultSharedPreferences(this);
		}
		// Re-read on every resume so values saved elsewhere take effect. They default to 4 and 250
		// when nothing has been stored.
		u_SharedPreferences = getSharedPreferences("takepic", Context.MODE_PRIVATE);
		u_Edit = u_SharedPreferences.edit();
		Globle.TAKEPIC_COUNT = u_SharedPreferences.getInt("count", 4);
		Globle.TAKEPIC_DURATION = u_SharedPreferences.getInt("duration", 250);
		mIsAnfangTip = u_SharedPreferences.getBoolean("mIsAnfangTip", true);

		mCameraSettingBean.setmPicCount(Globle.TAKEPIC_COUNT);
		mCameraSettingBean.setmPicDuration(Globle.TAKEPIC_DURATION);
		// Looked up here, not in initView. Both the focus listener and the handler's what=1 case
		// use it.
		mImg_focus = (ImageView) this.findViewById(R.id.img_focus);
		baidu.initLocation(MyCameraActivity.this);
		// The dialog cannot be cancelled, so its only button is the way out. That button closes
		// the camera and location, then finishes.
		if (!Globle.isSdcardInsert()) {
			showNoSdcardTip();
		}
	}
	private void showNoSdcardTip() {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.nosdcard_title)).setMessage(getResources().getString(R.string.nosdcard_message))
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mCameraPreview.closeCamera();
					baidu.closeLocation();
					finish();
					if (Globle.LIST_LAST != null)
						Globle.LIST_LAST.clear();
				}
			}).setCancelable(false).show();
	}
	/**
	 * Reads the flag, which defaults to true, and then writes false at once. It therefore returns
	 * true only on the first call after the prefs are created, and commit writes synchronously so
	 * a second call already sees false.
	 */
	private boolean isFirstTime() {  
		String key="first_main";
		SharedPreferences prefs= getSharedPreferences(Globle.PREFS, MODE_PRIVATE); 
		boolean firstTime=prefs.getBoolean(key,true);//默认为true，即第一次
		SharedPreferences.Editor edit=prefs.edit();
		edit.putBoolean(key, false);
		edit.commit();
		return firstTime;
	}  
	public void initView() {
		mRelativeTop = (RelativeLayout) findViewById(R.id.relative_top);
		mRelativeMainCamera = (RelativeLayout) findViewById(R.id.relative_main_camera);
		mLinearTimer = (LinearLayout) findViewById(R.id.linear_timer);
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mChronometer.setFormat("%s");
		// Set to now so the chronometer would read zero. Each recording start resets the base
		// again.
		mChronometer.setBase(SystemClock.elapsedRealtime());

		mCameraPreview = (CameraPreview) findViewById(R.id.camera_preview);
		// Hands the preview the callback object and the same settings bean, so mode, flash and
		// zoom limits are shared both ways.
		mCameraPreview.setData(myinterface, mCameraSettingBean);
		mSeekZoom = (MySeekBar) findViewById(R.id.seek_jiaojv);
		mSeekZoom.setOnSeekBarChangeListener(jiaojvChangeListener);

		btn_shutter = (Button) findViewById(R.id.btn_shutter);
		btn_flash = (Button) findViewById(R.id.btn_flash);
		btn_slidswitch = (SlidSwitchButton) findViewById(R.id.btn_slidswitch);
		btn_cameraid = (Button) findViewById(R.id.btn_cameraid);
		btn_anfang = (Button) findViewById(R.id.btn_anfang);
		btn_quit = (Button) findViewById(R.id.btn_quit);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_question = (Button) findViewById(R.id.btn_question);
		mImg_preview_add = (ImageView) findViewById(R.id.img_preview_add);

		mImg_cover = (ImageView) findViewById(R.id.img_setting_cover);
		mImg_anfang_cover = (ImageView) findViewById(R.id.img_anfang_cover);
		mRelativePreview = (RelativeLayout) findViewById(R.id.relative_preview);
		mRelativeMainBottom = (RelativeLayout) findViewById(R.id.relative_main_bottom);
		mScrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
		linear_preview = (LinearLayout) findViewById(R.id.linear_preview);
		mLockView = (LockView) findViewById(R.id.lockview);

		btn_shutter.setOnClickListener(this);
		btn_flash.setOnClickListener(this);
		btn_cameraid.setOnClickListener(this);
		btn_anfang.setOnClickListener(this);
		btn_quit.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_question.setOnClickListener(this);
		mImg_preview_add.setOnClickListener(this);
		mImg_cover.setOnClickListener(this);
		// Only the anfang cover gets the pinch handler here. Pinching on it shows or hides the
		// cover and changes brightness.
		mImg_anfang_cover.setOnTouchListener(this);
		// 第一次打开相机时显示说明遮罩，点击后隐藏
		if (isFirstTime()) {
			mImg_cover.setVisibility(View.VISIBLE);
		}

		// The second setOnTouchListener below replaces this one. Outside anfang mode the preview
		// therefore uses mOnThouchListener for tap-to-focus.
		mCameraPreview.setOnTouchListener(this);
		mCameraPreview.closeThread(true);
		mCameraPreview.setOnTouchListener(mOnThouchListener);

		// Opening the lock is one way out of anfang mode; the others are the shutter button, a
		// double tap and the back-key dialog.
		mLockView.setOnOpenLockListener(new LockView.OnOpenLockListener() {
			@Override
			public void openlock() {
				exitAnfang();
			}
		});
		mLockView.setOnLeftScrollListener(new LockView.OnLeftScrollListener() {

			@Override
			public void leftscroll() {
			}
		});
		mLockView.setOnRightScrollListener(new LockView.OnRightScrollListener() {

			@Override
			public void rightscroll() {

			}
		});
		// A click on the lock saves the screen only while in anfang mode and in camera mode.
		mLockView.setLockClickListener(new LockView.OnLockClickListener() {

			@Override
			public void clicklistener() {
				if (mCameraSettingBean.ismAnfang()) {
					String c_mode = mCameraSettingBean.getmCurrentMode();
					if (mCameraMode.equals(c_mode)) {
						mCameraPreview.screenSave();
					}
				}
			}
		});

		btn_slidswitch.setOnLeftSlidListener(new SlidSwitchButton.OnLeftSlidListener() {
			@Override
			public void leftSlid() {
				// toCamera does nothing when the lowercased mode already equals "camera".
				String c_mode = mCameraSettingBean.getmCurrentMode().toLowerCase();
				toCamera(c_mode);
			}
		});
		btn_slidswitch.setOnRightSlidListener(new SlidSwitchButton.OnRightSlidListener() {
			@Override
			public void rightSlid() {
				String c_mode = mCameraSettingBean.getmCurrentMode().toLowerCase();
				toVideo(c_mode);
			}
		});
	}

	/**
	 * Tags the background with a running index and the delete view with the FileBean. The item's
	 * size is taken from the bt_camera_pic_bg bitmap, which is decoded on every call.
	 */
	private void addPreviewItem(FileBean filebean) {
		preview_item = new MyPreviewItemView(this, null);
		preview_item.mImg_preview_bg.setTag(index++);
		preview_item.mImg_preview_del.setTag(filebean);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = 8;
		preview_item.setLayoutParams(lp);
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.bt_camera_pic_bg);
		int height = b.getHeight();
		int width = b.getWidth();
		preview_item.setThumb(filebean, width, height, preview_item, linear_preview);
		// Index 0 puts the new item in front of everything, including the add button.
		linear_preview.addView(preview_item, 0);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == mSystemCameraCode) {
			if (data != null && data.getData() != null) {
				String path = data.getData().toString();
				Uri uri = Uri.parse(path);
				// The returned content URI is turned into a file path. A null path skips the copy
				// silently.
				path = Globle.uriToFilePath(this, uri);
				if (path != null) {
					File oldFile = new File(path);
					// The copy goes into the app's Globle.FILE folder under the same file name. It
					// runs on CopyFileThread, whose complete step adds the thumbnail.
					String newPath = Globle.getPath(this) + File.separator + Globle.FILE + File.separator + oldFile.getName();
					File newFile = new File(newPath);
					new CopyFileThread(newFile, oldFile).start();
				}
			}
		} else if (requestCode == mMaterialsCode) {
			if (data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<FileBean> list = (ArrayList<FileBean>) data.getSerializableExtra("materialsSelected");
				// The strip and Globle.LIST_LAST are rebuilt from the picker result, and the add
				// button is re-added first. Because addPreviewItem inserts at 0, the result
				// [A,B,C] shows as C, B, A, add, while LIST_LAST keeps the order A, B, C.
				linear_preview.removeAllViews();
				Globle.LIST_LAST.clear();
				linear_preview.addView(mImg_preview_add);
				if (list.size() != 0) {
					for (int i = 0; i < list.size(); i++) {
						addPreviewItem(list.get(i));
						Globle.LIST_LAST.add(list.get(i));
					}
				}
			}
		} else if (requestCode == gPreviewCode) {
			if (data != null) {
				@SuppressWarnings("unchecked")
				ArrayList<FileBean> al = (ArrayList<FileBean>) data.getSerializableExtra("materials");
				// A null or empty list leaves both the strip and LIST_LAST unchanged.
				if (al != null && al.size() > 0) {
					for (int i = 0; i < al.size(); i++) {
						addPreviewItem(al.get(i));
						Globle.LIST_LAST.add(al.get(i));
					}
				}
			}
		}
	}
	/**
	 * true hides the top bar, the next, anfang and quit buttons and the thumbnail strip for
	 * recording or anfang mode. false shows them again, except that the strip stays hidden in
	 * audio mode.
	 */
	public void refreshRecordView(boolean record) {
		if (record) {
			mRelativeTop.setVisibility(View.GONE);
			btn_next.setVisibility(View.GONE);
			btn_anfang.setVisibility(View.GONE);
			btn_quit.setVisibility(View.GONE);
			mRelativePreview.setVisibility(View.GONE);
		} else {
			mRelativeTop.setVisibility(View.VISIBLE);
			btn_next.setVisibility(View.VISIBLE);
			btn_anfang.setVisibility(View.VISIBLE);
			btn_quit.setVisibility(View.VISIBLE);

			if (mAudioMode.equals(mCameraSettingBean.getmCurrentMode())) {
				mRelativePreview.setVisibility(View.GONE);
			} else {
				mRelativePreview.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Increases on each addPreviewItem call and is not reset in this class.
	 */
	int index = 0;
	@Override
	public void onClick(View v) {
		String c_mode = mCameraSettingBean.getmCurrentMode().toLowerCase();
		int id = v.getId();
		switch (id) {
		case R.id.btn_flash:
			String flash_status = mCameraSettingBean.getmFlashStatus();
			// Passes the current status; setFlash moves it to the next state for the mode.
			setFlash(flash_status);
			break;
		case R.id.btn_cameraid:
			// This button only shows a message; no camera switch happens here.
			Toast.makeText(this, getString(R.string.front_camera), Toast.LENGTH_SHORT).show();
			break;
		case R.id.img_preview_add:
			Intent intent = new Intent(this, MaterialsActivity.class);
			intent.putExtra("action", "select");
			// Sends the current list so the picker can show what is already selected.
			intent.putExtra("materialsSelected", Globle.LIST_LAST);
			startActivityForResult(intent, mMaterialsCode);
			break;
		case R.id.btn_next:
			ArrayList<FileBean> al_temp = new ArrayList<FileBean>();
			// Over 15 items, only indices 14 down to 0 are sent, in reverse. With 20 items the
			// receiver gets items 14, 13, …, 0. Fifteen or fewer sends the same list object.
			if (Globle.LIST_LAST.size() > 15) {
				for (int i = 14; i >= 0; i--) {
					al_temp.add(Globle.LIST_LAST.get(i));
				}
			} else
				al_temp = Globle.LIST_LAST;

			// Without a logged-in user the login screen gets the media and a target class. Only
			// the logged-in branch clears LIST_LAST.
			if (mUserManager.getCurrentUser() == null) {
				Intent intent1 = new Intent(this, UserLoginActivity.class);
				intent1.putExtra("LAST_MEDIA", al_temp);
				intent1.putExtra("from", "MyCameraActivity");
				intent1.putExtra("targetClass", EditActivity.class);
				startActivity(intent1);
			} else {
				Intent intent2 = new Intent(this, EditActivity.class);
				intent2.putExtra("LAST_MEDIA", al_temp);
				intent2.putExtra("from", "MyCameraActivity");
				startActivity(intent2);
				if (Globle.LIST_LAST != null)
					Globle.LIST_LAST.clear();
			}
			// Both branches end this screen.
			baidu.closeLocation();
			finish();
			break;
		case R.id.btn_anfang:
			// The anfang flag is set before the mode-specific step, so later callbacks see it. In
			// camera mode the preview is switched and closeThread(false) is called; myIntoAnfang
			// is reached through the myinterface intoAnfang callback. Video mode enters it
			// directly.
			mCameraSettingBean.setmAnfang(true);
			Toast.makeText(this, getResources().getString(R.string.into_anfang_tip), Toast.LENGTH_SHORT).show();
			if (c_mode.equals(mCameraMode)) {
				mCameraPreview.switchCameraMode();
				mCameraPreview.closeThread(false);
			} else if (c_mode.equals(mVideoMode)) {
				myIntoAnfang();
			}
			break;
		case R.id.btn_quit:
			mCameraPreview.closeCamera();
			baidu.closeLocation();
			finish();
			break;
		case R.id.btn_shutter:
			if (mCameraMode.equals(c_mode)) {
				// In anfang mode the shutter undoes anfang: the preview is switched back, then
				// exitAnfang restores the UI.
				if(mCameraSettingBean.ismAnfang()){
					mCameraPreview.switchCameraMode();
					exitAnfang();
				}else{
					mCameraPreview.takePicture(mCameraSettingBean.getmFlashStatus());
				}
			} else if (mVideoMode.equals(c_mode)) {
				if (mCameraSettingBean.ismAnfang()) {
					exitAnfang();
				} else {
					// The same button starts and stops recording. The record flag decides which;
					// stopping goes through stopRecordVideo.
					if (!mCameraSettingBean.ismRecord()) {
						mCameraSettingBean.setmRecord(true);
						mLinearTimer.setVisibility(View.VISIBLE);
						mChronometer.setBase(SystemClock.elapsedRealtime());
						mChronometer.start();
						refreshRecordView(true);
						// Unlocking the timer makes the next tick start alternating the shutter
						// image.
						mTimer_lock = false;
						mCameraPreview.startRecord();
					} else
						stopRecordVideo();
				}
			} else if (mAudioMode.equals(c_mode)) {
				// In audio mode the shutter toggles the record flag, chronometer, blink timer and
				// layout.
				if (!mCameraSettingBean.ismRecord()){
					mLinearTimer.setVisibility(View.VISIBLE);
					mCameraSettingBean.setmRecord(true);
					mChronometer.setBase(SystemClock.elapsedRealtime());
					mChronometer.start();
					refreshRecordView(true);
					mTimer_lock = false;
				} else
					stopRecordAudio();
			}
			break;
		case R.id.img_setting_cover:
			mImg_cover.setVisibility(View.GONE);
			break;
		case R.id.btn_question:
			showDialog(c_mode);
			break;
		default:
			break;
		}
	}

	/**
	 * Only leaves another mode for camera mode, and only while flag_switch is true. Flash is
	 * forced off in both the bean and the preview, zoom is reset to 0, and the shutter gets the
	 * camera image.
	 */
	void toCamera(String c_mode) {
		if(!c_mode.equals(mCameraMode)){
			if (flag_switch) {
				flag_switch = false;
				showToast(getString(R.string.paizhao));
				btn_flash.setBackgroundResource(R.drawable.bt_flash_off);
				mCameraSettingBean.setmFlashStatus("off");
				mCameraPreview.openFlash(Camera.Parameters.FLASH_MODE_OFF);
				mCameraSettingBean.setmCurrentMode(mCameraMode);
				btn_shutter.setBackgroundResource(R.drawable.bt_shutter);
				mCameraPreview.setVisibility(View.GONE);
				mCameraPreview.setVisibility(View.VISIBLE);
				mSeekZoom.setProgress(0);
				mRelativePreview.setVisibility(View.VISIBLE);
				btn_anfang.setVisibility(View.VISIBLE);
				mLinearTimer.setVisibility(View.GONE);
				mSeekZoom.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Mirrors toCamera for video mode, with the record image on the shutter.
	 */
	void toVideo(String c_mode) {
		if (!c_mode.equals(mVideoMode)) {
			if (flag_switch) {
				flag_switch = false;
				showToast(getString(R.string.luxiang));
				btn_flash.setBackgroundResource(R.drawable.bt_flash_off);
				mCameraSettingBean.setmFlashStatus("off");
				mCameraPreview.openFlash(Camera.Parameters.FLASH_MODE_OFF);
				mCameraSettingBean.setmCurrentMode(mVideoMode);
				btn_shutter.setBackgroundResource(R.drawable.bt_record);
				mCameraPreview.setVisibility(View.GONE);
				mCameraPreview.setVisibility(View.VISIBLE);
				mRelativePreview.setVisibility(View.VISIBLE);
				mSeekZoom.setProgress(0);
				btn_anfang.setVisibility(View.VISIBLE);
				mLinearTimer.setVisibility(View.GONE);
				mSeekZoom.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * null shows an error. Camera mode cycles off, on, auto, off, changing only the icon and bean,
	 * because the status is passed to takePicture. Video mode toggles off and on and applies torch
	 * or off to the preview at once; "auto" there matches neither branch and changes nothing.
	 * Other modes do nothing.
	 */
	void setFlash(String flash_status){
		String c_mode = mCameraSettingBean.getmCurrentMode();
		if (flash_status == null) {
			Toast.makeText(this, getString(R.string.flash_error), Toast.LENGTH_SHORT).show();
		} else if (c_mode.equals(mCameraMode)) {
			if ("off".equals(flash_status)) {
				btn_flash.setBackgroundResource(R.drawable.bt_flash_on);
				mCameraSettingBean.setmFlashStatus("on");
			} else if ("on".equals(flash_status)) {
				btn_flash.setBackgroundResource(R.drawable.bt_flash_auto);
				mCameraSettingBean.setmFlashStatus("auto");
			} else if ("auto".equals(flash_status)) {
				btn_flash.setBackgroundResource(R.drawable.bt_flash_off);
				mCameraSettingBean.setmFlashStatus("off");
			}
		} else if (c_mode.equals(mVideoMode)) {
			if ("off".equals(flash_status)) {
				btn_flash.setBackgroundResource(R.drawable.bt_flash_on);
				mCameraSettingBean.setmFlashStatus("on");
				mCameraPreview.openFlash(Camera.Parameters.FLASH_MODE_TORCH);
			} else if ("on".equals(flash_status)) {
				btn_flash.setBackgroundResource(R.drawable.bt_flash_off);
				mCameraSettingBean.setmFlashStatus("off");
				mCameraPreview.openFlash(Camera.Parameters.FLASH_MODE_OFF);
			}
		}
	}
	/**
	 * Swaps the preview's touch listener for this activity's pinch and gesture handling, and shows
	 * the lock. Camera mode only hides controls. Any other mode starts a recording with the
	 * chronometer and blink timer.
	 */
	void myIntoAnfang() {
		String c_mode = mCameraSettingBean.getmCurrentMode().toLowerCase();
		mCameraPreview.setOnTouchListener(this);
		mLockView.setVisibility(View.VISIBLE);
		// getWidth returns 0 if relative_block has not been laid out yet.
		mLockView.setImage_width(mLockView.relative_block.getWidth());
		if (mIsAnfangTip) {
			btn_question.setVisibility(View.VISIBLE);
		} else {
			btn_question.setVisibility(View.GONE);
		}
		btn_quit.setVisibility(View.GONE);
		if (c_mode.equals(mCameraMode)) {
			refreshRecordView(true);
		} else {
			mLinearTimer.setVisibility(View.VISIBLE);
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.start();
			mTimer_lock = false;
			mCameraSettingBean.setmRecord(true);
			mCameraPreview.startRecord();
			refreshRecordView(true);
		}
	}
	/**
	 * Does nothing unless the anfang flag is set. It restores tap-to-focus, hides the lock and
	 * help button, then either restores the camera UI (camera mode) or stops the recording (any
	 * other mode). The flag is cleared last, so stopRecordVideo still runs while it is set.
	 */
	void exitAnfang() {
		if (mCameraSettingBean.ismAnfang()) {
			mCameraPreview.setOnTouchListener(mOnThouchListener);
			btn_quit.setVisibility(View.VISIBLE);
			String c_mode = mCameraSettingBean.getmCurrentMode();
			Toast.makeText(this, getString(R.string.quit_anfang_tip), Toast.LENGTH_SHORT).show();
			mLockView.setVisibility(View.INVISIBLE);
			btn_question.setVisibility(View.GONE);
			if (mCameraMode.equals(c_mode)){
				btn_anfang.setVisibility(View.VISIBLE);
				mCameraPreview.closeThread(true);
				refreshRecordView(false);
			}else{
				stopRecordVideo();
			}
			mCameraSettingBean.setmAnfang(false);
		}
	}
	/**
	 * Ends a video recording: resets the flag, stops the preview's recording and the chronometer,
	 * and restores the layout.
	 */
	void stopRecordVideo() {
		mImg_anfang_cover.setVisibility(View.GONE);
		btn_question.setVisibility(View.GONE);
		mCameraSettingBean.setmRecord(false);
		mCameraPreview.stopRecord();
		mChronometer.stop();
		mLinearTimer.setVisibility(View.GONE);
		refreshRecordView(false);
		// The lock must be set before the delayed message below. After that, ticks stop queuing
		// blink messages, and any blink message still queued is turned back into bt_record_a by
		// the handler.
		mTimer_lock = true;
		// The idle shutter image comes back a second later, without holding up the UI thread.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0, R.drawable.bt_record_a, 0), 1000);
	}
	void stopRecordAudio() {
		mCameraSettingBean.setmRecord(false);
		refreshRecordView(false);
		// Hidden again after refreshRecordView(false) has made it visible.
		btn_anfang.setVisibility(View.GONE);
		mChronometer.stop();
		mLinearTimer.setVisibility(View.GONE);
		mTimer_lock = true;
		
		// The idle shutter image comes back a second later, without holding up the UI thread.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0, R.drawable.bt_record_a, 0), 1000);
	}
	/**
	 * Same as stopRecordVideo, except that it calls the preview's recoedBreak instead of
	 * stopRecord; cameraBreakDown uses it.
	 */
	void recordBreak() {
		mImg_anfang_cover.setVisibility(View.GONE);
		btn_question.setVisibility(View.GONE);
		mCameraSettingBean.setmRecord(false);
		mCameraPreview.recoedBreak();
		mChronometer.stop();
		mLinearTimer.setVisibility(View.GONE);
		refreshRecordView(false);
		mTimer_lock = true;
		// The idle shutter image comes back a second later, without holding up the UI thread.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(0, R.drawable.bt_record_a, 0), 1000);
	}
	/**
	 * Help dialog for anfang mode. The checkbox writes the inverse of mIsAnfangTip at once, so
	 * checking it hides btn_question the next time anfang mode starts.
	 */
	public void showDialog(String c_mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(MyCameraActivity.this);
		builder.setTitle(getString(R.string.friendship_prompt));
		View view = LayoutInflater.from(MyCameraActivity.this).inflate(R.layout.anfang_tip, null);
		CheckBox cb_next_tip = (CheckBox) view.findViewById(R.id.cb_next_tip);
		cb_next_tip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
				if (isCheck) {
					mIsAnfangTip = false;
					// u_Edit is created in onResume, so this relies on onResume having run first.
					u_Edit.putBoolean("mIsAnfangTip", false);
					u_Edit.commit();
				} else {
					mIsAnfangTip = true;
					u_Edit.putBoolean("mIsAnfangTip", true);
					u_Edit.commit();
				}
			}
		});
		builder.setView(view);
		builder.setPositiveButton(getString(R.string.anfang_tip_close), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}
	/**
	 * Each unlocked tick sends what=0 with the other shutter image, starting with bt_record_b when
	 * mPic_switch is false: b, a, b, … If the lock flips between the two checks, arg1 stays 0 and
	 * the handler's lock check puts bt_record_a back.
	 */
	TimerTask mTask = new TimerTask() {
		@Override
		public void run() {
			if (!mTimer_lock) {
				Message mess = new Message();
				mess.what = 0;
				if (mPic_switch) {
					mess.arg1 = R.drawable.bt_record_a;
					mPic_switch = false;
				} else if (!mTimer_lock) {
					mess.arg1 = R.drawable.bt_record_b;
					mPic_switch = true;
				}
				mHandler.sendMessage(mess);
			}
		}
	};

	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper
	 * and may touch views. what=0 sets the shutter image; what=1 hides the focus marker.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int res = msg.arg1;
			switch (msg.what) {
			case 0:
				btn_shutter.setBackgroundResource(res);
				// While locked, any image, including a late blink message, is replaced by
				// bt_record_a.
				if (mTimer_lock)
					btn_shutter.setBackgroundResource(R.drawable.bt_record_a);
				break;
			case 1:
				mImg_focus.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int pointCount = event.getPointerCount();
		// Each event also goes to the gesture detector, so single and double taps still work while
		// this listener is active.
		mGestureDetector.onTouchEvent(event);
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// POINTER_DOWN means at least two fingers are down, so spacing can read pointer index
			// 1.
			oldDis = spacing(event);
			if (pointCount == 2) {
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == ZOOM) {
				float newDis = spacing(event);
				// oldDis is set only when a finger goes down, so each move is compared with that
				// start distance. With oldDis 100, newDis 120 spreads and 90 pinches; a change of
				// 5 or less, or a distance of 10 or less, is ignored.
				if (oldDis != 0 && newDis != 0 && newDis > 10) {
					if (Math.abs(newDis - oldDis) > 5 && mCameraSettingBean.ismAnfang() == true) {
						if (newDis > oldDis) {
							mImg_anfang_cover.setVisibility(View.GONE);
							setBrightness(1);
						} else if (newDis < oldDis) {
							mImg_anfang_cover.setVisibility(View.VISIBLE);
							setBrightness(0.5f);
						}
					}
				}
			}
			break;
		}
		return true;
	}
	// 获取两点的距离
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	/**
	 * Single tap confirmed saves the screen in anfang camera mode. A double tap switches the
	 * preview back only in anfang camera mode, then calls exitAnfang.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (mCameraSettingBean.ismAnfang()) {
				String c_mode = mCameraSettingBean.getmCurrentMode();
				if (mCameraMode.equals(c_mode)) {
					mCameraPreview.screenSave();
				}				
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			// onDoubleTapEvent can fire for each event of the second tap. After the first call
			// exitAnfang clears the flag, so both this switch and exitAnfang do nothing on
			// repeats.
			if (mCameraMode.equals(mCameraSettingBean.getmCurrentMode())&&mCameraSettingBean.ismAnfang()) {
				mCameraPreview.switchCameraMode();
			} 
			exitAnfang();
			return super.onDoubleTapEvent(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

	}
	/**
	 * Touch state for onTouch: NONE after a finger lifts, DRAG after the first finger, ZOOM once
	 * exactly two are down.
	 */
	int mode;
	final int NONE = 0;
	final int DRAG = 1;
	final int ZOOM = 2;
	float oldDis = 0;
	@Override
	protected void onDestroy() {
		// Cancelling mTimer stops the ticks, so no blink messages are posted after destruction.
		super.onDestroy();
		if (toast != null) {
			toast.cancel();
		}
		mCameraPreview.closeCamera();
		mRelativePreview.removeAllViews();
		mTimer.cancel();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops any vibration the shared static vibrator is running when the screen loses focus.
		CameraPreview.vibrator.cancel();

	}
	MySeekBar.OnSeekBarChangeListener jiaojvChangeListener = new MySeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(MySeekBar seekBar) {

		}
		@Override
		public void onStartTrackingTouch(MySeekBar seekBar) {

		}
		@Override
		public void onProgressChanged(MySeekBar seekBar, int progress, boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seek_jiaojv:
				zoom = mSeekZoom.getProgress() + 1;
				mCameraPreview.setCameraZoom(zoom);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String c_mode = mCameraSettingBean.getmCurrentMode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mCameraSettingBean.ismAnfang() && mCameraMode.equals(mCameraSettingBean.getmCurrentMode())) {
				postDialog(R.string.is_anfang);
			} else if (mCameraSettingBean.ismRecord() && mVideoMode.equals(mCameraSettingBean.getmCurrentMode())) {
				postDialog(R.string.is_recordvideo);
			}else if(mCameraSettingBean.ismRecord() && mAudioMode.equals(mCameraSettingBean.getmCurrentMode())){
				postDialog(R.string.is_recordaudio);
			} else {
				Globle.LIST_LAST.clear();
				mCameraPreview.closeCamera();
				baidu.closeLocation();
				finish();
			}
			return super.onKeyDown(keyCode, event);
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (c_mode == mCameraMode) {
				int temp_1 = mSeekZoom.getProgress();
				// Clamped to the seek bar max: progress 4 with max 5 gives zoom 5, and so does any
				// step past the max.
				temp_1++;
				if (temp_1 >= mSeekZoom.getMax())
					zoom = mSeekZoom.getMax();
				else
					zoom = temp_1;
				mCameraPreview.setCameraZoom(zoom);
				mSeekZoom.setProgress(zoom);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (c_mode == mCameraMode) {
				int temp_2 = mSeekZoom.getProgress();
				temp_2--;
				// Clamped at 0: progress 1 steps down to 0, and 0 stays at 0.
				if (temp_2 <= 0)
					zoom = 0;
				else
					zoom = temp_2;
				mCameraPreview.setCameraZoom(zoom);
				mSeekZoom.setProgress(zoom);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Reuses the single Toast and rebuilds a centred white 20-sp label on the toast background on
	 * each call.
	 */
	public void showToast(String toastTxt) {
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		RelativeLayout relative = new RelativeLayout(this);
		relative.setBackgroundDrawable(getResources().getDrawable(R.drawable.pic_toast_tip_bg));
		TextView textView = new TextView(this);
		textView.setText(toastTxt);
		textView.setTextSize(20);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		relative.addView(textView, lp);
		toast.setView(relative);
		toast.show();
	}

	/**
	 * Cancel just closes the dialog. Confirm ends anfang or the recording by mode, then closes the
	 * camera and location, finishes and clears LIST_LAST.
	 */
	public void postDialog(int id) {
		new AlertDialog.Builder(this).setMessage(getResources().getString(id)).setNegativeButton(getResources().getString(R.string.cancel), null)
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mCameraMode.equals(mCameraSettingBean.getmCurrentMode())) {
					exitAnfang();
				} else if (mVideoMode.equals(mCameraSettingBean.getmCurrentMode())) {
					stopRecordVideo();
				}else if(mAudioMode.equals(mCameraSettingBean.getmCurrentMode())){
					stopRecordAudio();
				}
				mCameraPreview.closeCamera();
				baidu.closeLocation();
				finish();
				if (Globle.LIST_LAST != null)
					Globle.LIST_LAST.clear();
			}
		}).show();
	}

	/**
	 * Copies a captured file into the app folder. run creates the target and copies the bytes;
	 * complete builds a thumbnail, saves the record through Globle.saveLastMedia and adds it to
	 * the strip.
	 */
	class CopyFileThread extends MyThread{
		File newFile ,oldFile = null;
		ImageUtil imageUtil = new ImageUtil(MyCameraActivity.this);
		public CopyFileThread(File newFile, File oldFile){
			this.newFile = newFile;
			this.oldFile = oldFile;
		}
		@Override
		public void prepare() {

		}
		@Override
		public Object run() {
			if (!newFile.exists()) {
				try {
					// A failed createNewFile is only printed; the copy is still attempted.
					newFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Globle.copyFile(oldFile, newFile);
			return null;
		}
		@Override
		public void complete(Object obj) {
			// The copy is always handled as MATERIAL_TYPE_VIDEO, which matches the video-capture
			// request that produces it.
			String thumb_path = imageUtil.getPicThumbnail(newFile.getAbsolutePath(), newFile.getName(), Globle.MATERIAL_TYPE_VIDEO, false);		
			FileBean filebean = Globle.saveLastMedia(mDao, MyCameraActivity.this, newFile.getAbsolutePath(), thumb_path, Globle.MATERIAL_TYPE_VIDEO, 0);
			addPreviewItem(filebean);
		}			
	}
	/**
	 * Tap-to-focus used outside anfang mode. On ACTION_DOWN, if the device reports autofocus and
	 * the SDK is FROYO or newer, it places the marker near the touch and focuses there. All events
	 * are consumed.
	 */
	OnTouchListener mOnThouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (Globle.getAndroidSDKVersion() >= Build.VERSION_CODES.FROYO && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
					int click_x = (int) event.getRawX();
					int click_y = (int) event.getRawY();
					mImg_focus.setBackgroundResource(R.drawable.pic_focus_begin);
					mImg_focus.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) mImg_focus.getLayoutParams();
					// The marker's margins come from raw screen coordinates: a tap at (300,500)
					// with a 100×100 marker gives left 235 and top 435.
					lp.leftMargin = click_x - mImg_focus.getWidth() + 35;
					lp.topMargin = click_y - mImg_focus.getHeight() + 35;
					mImg_focus.setLayoutParams(lp);
					mCameraPreview.manualFocus(click_x, click_y);
				}
				break;
			}
			return true;
		}
	};
	/**
	 * Callbacks CameraPreview uses to resize the view, enter anfang mode, add thumbnails, report
	 * focus results and report failures.
	 */
	MyInterface myinterface = new MyInterface() {

		@Override
		public void reInitView(Camera.Size size_preview) {
			int supportPreviewWidth = size_preview.width;
			int supportPreviewHeight = size_preview.height;
			int screenWidth = Globle.getScreenWH(MyCameraActivity.this).widthPixels;
			int screenHeight = Globle.getScreenWH(MyCameraActivity.this).heightPixels;
			int width = Math.min(screenWidth, screenHeight);
			int height = width * supportPreviewWidth / supportPreviewHeight;
			mPreviewLayoutParams = new RelativeLayout.LayoutParams(width, height);
			mPreviewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			mCameraPreview.setLayoutParams(mPreviewLayoutParams);
			mSeekZoom.setMax(mCameraSettingBean.getmMaxZoom());
		}

		@Override
		public void intoAnfang() {
			myIntoAnfang();
		}

		@Override
		public void setPreview(FileBean filebean) {
			addPreviewItem(filebean);
		}

		@Override
		public void cameraBreakDown() {
			recordBreak();
			new AlertDialog.Builder(MyCameraActivity.this).setMessage(getResources().getString(R.string.failure)).setNegativeButton(getResources().getString(R.string.cancel), null)
			.setPositiveButton(getResources().getString(R.string.other_camera), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					startActivityForResult(intent, mSystemCameraCode);
				}
			}).show();

		}

		@Override
		public void focusFinish() {
			mImg_focus.setBackgroundResource(R.drawable.pic_focus_success);
			// The marker is hidden 500 ms later through the handler (what=1), with no thread of
			// its own.
			mHandler.sendEmptyMessageDelayed(1, 500);
		}

		@Override
		public void focusFailure() {
			mImg_focus.setBackgroundResource(R.drawable.pic_focus_failure);
			// Same 500 ms hide as focusFinish, but after showing the failure image.
			mHandler.sendEmptyMessageDelayed(1, 500);
		}

		@Override
		public void stopRecord() {
			stopRecordVideo();
		}

	};
}
