/*
 * Runs the signed-in user's profile screen, which has an edit tab for profile fields and a tab
 * with a message list that can be paged. onCreate first settles the login state through
 * UserManager: it redirects to the login screen, re-logs in on a LoginThread, or calls init
 * directly. init fills the fields and starts GetUserPhotoThread, whose completion starts
 * GetMsgListThread, so the message list loads only after the avatar step ends. Changing the avatar
 * goes from a camera-or-gallery dialog through a square crop to onActivityResult, which writes the
 * cropped JPEG under the user's folder and hands it to UploadPhotoThread. Each worker overrides
 * prepare, run and complete; run returns an Integer result code that complete casts and reads, and
 * userManager, progressDialog and msgAdapter are shared across them.
 */
package com.belbevik.paike.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.UserBean;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.ExitApplication;
import com.belbevik.paike.utils.ImageUtil;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.view.FrameTopBack;
import com.belbevik.paike.view.MyListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class UserInfoActivity extends BaseActivity {
	public static final int MSG_EDIT_USER_INFO_COMPLITE = 0;
	public static final int MSG_GET_USER_PHOTO_COMPLITE = 1;
	public static final int MSG_GET_MSG_LIST_COMPLITE = 2;
	private final static String TAG = "UserInfo";
	/**
	 * Request codes for startActivityForResult that onActivityResult matches on; both crop helpers
	 * use PHOTORESOULT, so the gallery and camera paths end in the same branch.
	 */
	private static final int CAMERA_CODE = 1;
	private static final int GALLERY_CODE = 2;// 相册
	private static final int PHOTORESOULT = 3;// 结果
	
	private Context context;
	private UserManager userManager;

	private Button btn_save;
	private Button btn_tab_editinfo;
	private Button btn_tab_msglist;
	private RelativeLayout relative_msglist;
	private ScrollView scroll_editinfo;
	private MyListView list_msglist;
	private Button btn_logout;
	/**
	 * Created on the first successful message fetch and reused afterwards: later fetches hand it
	 * the list again through setData.
	 */
	UserMsgAdapter msgAdapter;

	// 修改头像
	private RelativeLayout relative_user_photo;
	private ImageView img_user_photo;
	private TextView tv_user_photo;

	// 修改信息
	private TextView txt_name;
	private TextView txt_gender;
	private TextView txt_shenfen;
	private TextView txt_jibie;
	private TextView txt_realname;
	private TextView txt_qq;
	private TextView txt_mobile;
	private TextView txt_desc;

	private FrameTopBack userinfo_back;

	// 进度条
	private ProgressDialog progressDialog;

	/**
	 * Only UploadPhotoThread uses this client; the other network calls go through userManager.
	 */
	MyHttpClient myhttpclient = new MyHttpClient();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo);
		ExitApplication.getInstance().addActivity(this);
		context = this;
		this.userManager = UserManager.getInstance(context);

		// This layout is the photo frame: clicking it opens the camera/gallery chooser, and
		// showPhoto resizes and moves it.
		relative_user_photo = (RelativeLayout) findViewById(R.id.relative_3);
		img_user_photo = (ImageView) findViewById(R.id.img_user_photo);
		tv_user_photo = (TextView) findViewById(R.id.tv_user_photo);
		// The label under the photo stays hidden until showPhoto receives a non-null bitmap.
		tv_user_photo.setVisibility(View.GONE);
		txt_name = (TextView) findViewById(R.id.txt_name);
		txt_gender = (TextView) findViewById(R.id.txt_gender);
		txt_shenfen = (TextView) findViewById(R.id.txt_shenfen);
		txt_jibie = (TextView) findViewById(R.id.txt_jibie);
		txt_realname = (TextView) findViewById(R.id.txt_realname);
		txt_qq = (TextView) findViewById(R.id.txt_qq);
		txt_mobile = (TextView) findViewById(R.id.txt_mobile);
		txt_desc = (TextView) findViewById(R.id.txt_desc);

		btn_tab_msglist = (Button) findViewById(R.id.btn_tab_msglist);
		btn_tab_editinfo = (Button) findViewById(R.id.btn_tab_editinfo);
		btn_save = (Button) findViewById(R.id.btn_save);
		userinfo_back = (FrameTopBack) findViewById(R.id.userinfo_back);
		btn_logout = (Button) findViewById(R.id.btn_logout);

		relative_msglist = (RelativeLayout) findViewById(R.id.relative_msglist);
		scroll_editinfo = (ScrollView) findViewById(R.id.scroll_editinfo);

		list_msglist = (MyListView) findViewById(R.id.list_msglist);
		list_msglist.setViewSkin(getResources().getColor(R.color.grey),
				R.drawable.bt_loading, R.drawable.bt_loading);
		list_msglist.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Pull-to-refresh fetches from id 0; load-more and a footer click both use "more", which
		// continues after the id of the last message already held.
		list_msglist.setOnRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetMsgListThread().start();
				Globle.log(TAG, "onRefresh");
			}
		});
		list_msglist.setOnLoadMoreListener(new MyListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				new GetMsgListThread("more").start();
				Globle.log(TAG, "onLoadMore");
			}
		});
		list_msglist.setOnClickFooterListener(new MyListView.OnClickFooterListener() {
			@Override
			public void onClickFooter() {
				new GetMsgListThread("more").start();
				Globle.log(TAG, "onClickFooter");
			}
		});

		btn_tab_msglist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToMsgList();
			}
		});

		btn_tab_editinfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToEditInfo();
			}
		});

		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SaveUserInfoThread().start();
			}
		});

		userinfo_back.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {
			@Override
			public void clickLeftTop() {
				goBack();
			}
		});

		btn_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming logs out and opens the login screen with CLEAR_TOP and NEW_TASK,
				// passing this activity's class under targetClass as the other login redirects do,
				// then finishes; the negative button only closes the dialog.
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setMessage("确定注销当前用户？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface, int which) {
										userManager.logout();
										Intent intent = new Intent(context,
												UserLoginActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.putExtra("targetClass",
												context.getClass());
										startActivity(intent);
										finish();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface, int which) {
									}
								}).create();
				dialog.show();
			}
		});

		relative_user_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order here fixes the indexes that onselect switches on, so reordering the
				// items means changing its cases too.
				String[] choseItems = {
						getString(R.string.system_camera),
						getString(R.string.photo_gallery) };
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle(getString(R.string.choise_photo_tip))
						.setItems(choseItems, onselect).setCancelable(true)
						.create();
				dialog.show();
			}
		});

		// STATUS_LOGEDIN_LOCAL here means an expired session. A local login is tried first, and the
		// login screen opens only if the status is still STATUS_NOT_LOGEDIN. Any status other than
		// the three STATUS_ values loads nothing.
		if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN)
			userManager.loginLocal();
		if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN) { // 未登录用户
			Intent intent = new Intent(context, UserLoginActivity.class);
			intent.putExtra("targetClass", context.getClass());
			startActivity(intent);
			finish();
		} else if (userManager.getLoginStatus() == UserManager.STATUS_LOGEDIN_LOCAL) { // 登录回话过期或过长时间未登录
			// LoginThread.complete calls init on success, so the fields are filled either right
			// here or after that re-login.
			new LoginThread().start();
		} else if (userManager.getLoginStatus() == UserManager.STATUS_LOGEDIN_ONLINE)
			init();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	DialogInterface.OnClickListener onselect = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The index follows the order of choseItems: 0 is the camera and 1 is the gallery.
			switch (which) {
			case 0:
				// 拍照
				Intent intent1 = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 保存到路径
				File cameraOutputFile = new File(Globle.getPath(UserInfoActivity.this) + File.separator + "camera.jpg");
				// The camera writes the full picture to camera.jpg in the app path, and
				// startPhotoZoomCamera later reads, rotates and deletes that same file.
				Uri outputUri = Uri.fromFile(cameraOutputFile);
				intent1.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
				startActivityForResult(intent1, CAMERA_CODE);
				break;
			case 1:
				// 从相册
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// 开启Pictures画面Type设定为image
				intent.setType("image/*");
				// 利用startActivityForResult方法开启一个子活动，返回资料时会触发onActivityResult方法
				startActivityForResult(intent, GALLERY_CODE);
			default:
				break;
			}
		}
	};

	/**
	 * Back is consumed here and routed to goBack; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	private void goBack() {
		this.finish();
	}

	/**
	 * Empty or null gender shows "保密", and empty shenfen or jibie show "暂无"; the other fields are
	 * set as they are. With no current user nothing is filled and neither the photo fetch nor the
	 * message fetch it chains to is started.
	 */
	void init() {
		UserBean user = userManager.getCurrentUser();
		if (user != null) {
			txt_name.setText(user.getUsername());
			
			String gender = user.getGender();
			if (gender == null || gender.length() <= 0)
				gender = "保密";
			txt_gender.setText(gender);
			
			String shenfen = user.getShenfen();
			if (shenfen == null || shenfen.length() <= 0)
				shenfen = "暂无";
			txt_shenfen.setText(shenfen);
			
			String jibie = user.getJibie();
			if (jibie == null || jibie.length() <= 0)
				jibie = "暂无";
			txt_jibie.setText(jibie);
			
			txt_realname.setText(user.getName());
			txt_qq.setText(user.getQq());
			txt_mobile.setText(user.getMobile());
			txt_desc.setText(user.getDesc());
			new GetUserPhotoThread().start();
		}
	}

	/**
	 * The tabs are told apart only by swapping the a/b background drawables and by making one of
	 * the two panes visible.
	 */
	private void switchToMsgList() {
		btn_tab_msglist.setBackgroundResource(R.drawable.bt_tab_news_b);
		btn_tab_editinfo.setBackgroundResource(R.drawable.bt_tab_information_a);
		relative_msglist.setVisibility(View.VISIBLE);
		scroll_editinfo.setVisibility(View.GONE);
	}

	private void switchToEditInfo() {
		btn_tab_msglist.setBackgroundResource(R.drawable.bt_tab_news_a);
		btn_tab_editinfo.setBackgroundResource(R.drawable.bt_tab_information_b);
		relative_msglist.setVisibility(View.GONE);
		scroll_editinfo.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, picker or crop returns RESULT_CANCELED, so every cancellation is
		// filtered out here; any other result code goes on.
		if (resultCode != RESULT_CANCELED) {
			// 相机拍照
			if (requestCode == CAMERA_CODE) {
				// This branch comes before the null check on data because the picture is read from
				// camera.jpg, not from the returned intent.
				startPhotoZoomCamera();
			}
			if (data != null) {
				if (requestCode == GALLERY_CODE) {
					
					// The picked image's Uri goes to the crop screen, and its result returns here
					// under PHOTORESOULT.
					startPhotoZoom(requestCode, data.getData());
					
				}
				// PHOTORESOULT is issued by both crop helpers. Because they set return-data, the
				// cropped bitmap comes back inline in the extras under "data".
				if (requestCode == PHOTORESOULT) {
					Bundle extras = data.getExtras();
					Bitmap photo = extras == null ? null : (Bitmap) extras.getParcelable("data");
					// Without an inline bitmap there is nothing to store or upload.
					if (photo != null) {
						
						// 存头像到本地用户文件夹目录下
						String userInfoDirPath = Globle.getPath(UserInfoActivity.this) + File.separator + Globle.USER_INFO;
						// The per-user folder is created on first use, before the avatar file is
						// made inside it.
						File f = new File(userInfoDirPath);
						if (!f.exists()) {
							f.mkdirs();
						}
						// The file is named by the current user's id, so each crop overwrites that
						// user's one avatar file; a current user must exist here.
						File file = new File(userInfoDirPath
								+ File.separator
								+ userManager.getCurrentUser().getId() + ".jpg");
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file.getAbsolutePath());
							// Saved as JPEG at quality 80; the upload sends this file, not the
							// bitmap.
							photo.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}finally{
							try {
								if (fos != null) {
									fos.flush();
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
						// The bitmap is recycled once written; UploadPhotoThread.complete decodes
						// the file again for display.
						if(photo!=null && !photo.isRecycled()){
							photo.recycle();
						}
						new UploadPhotoThread(file.getAbsolutePath()).start();
					}
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(int requestCode, Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		// The crop is square, 200x200, and returned inline.
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * 系统相机裁剪图片方法实现
	 */
	public void startPhotoZoomCamera() {
		// Decodes camera.jpg, rotates it and writes it back to the same path, then inserts that
		// file into MediaStore to get a content Uri for the crop screen, and finally deletes
		// camera.jpg. If decoding fails, the unrotated file is still inserted.
		ImageUtil iu = new ImageUtil(this);
		String cameraPath = Globle.getPath(this) + File.separator + "camera.jpg";
		Bitmap photo = BitmapFactory.decodeFile(cameraPath);
		if(photo!=null){
			// The picture is always turned by 90 degrees; its own orientation data is never read.
			Bitmap newphoto = iu.getRotateBitmap(photo, 90);
			FileOutputStream fos = null;
			if(newphoto!=null){
				try {
					fos = new FileOutputStream(cameraPath);
					newphoto.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}finally{
					try {
						if (fos != null) {
							fos.flush();
							fos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if(newphoto!=null && !newphoto.isRecycled()){
					newphoto.recycle();
				}
			}
		}

		Intent intent = new Intent("com.android.camera.action.CROP");
		// uri路径方案
		try {
			intent.setData(Uri.parse(MediaStore.Images.Media.insertImage(
					getContentResolver(), cameraPath, null, null)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);

		// camera.jpg is deleted right after the crop is launched; the crop works from the
		// MediaStore entry created above.
		File camera = new File(cameraPath);
		if (camera.exists())
			camera.delete();
	}

	// 上传头像
	class UploadPhotoThread extends MyThread {
		String file_path = "";

		public UploadPhotoThread(String file_path) {
			super();
			this.file_path = file_path;
		}

		@Override
		public void prepare() {
		}

		@Override
		public Object run() {
			// Stays 0 if the upload or parsing throws, and complete treats anything but 1 as
			// failure.
			int result_code = 0;
			// A new app-key login is attempted whenever the status is not STATUS_LOGEDIN_ONLINE.
			if (userManager.getLoginStatus() != UserManager.STATUS_LOGEDIN_ONLINE)
				userManager.loginByAppKey();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("type",
					Globle.MATERIAL_TYPE_PHOTO));
			try {
				// The server's JSON "code" string is parsed as an int; a non-numeric code raises
				// NumberFormatException and leaves the result at 0.
				result_code = Integer.parseInt(myhttpclient.upload(Globle.URL_USER_PHOTO, params,
						"userfile", file_path).getString("code"));
			} catch (ConnectTimeoutException e1) {
				e1.printStackTrace();
			} catch (SocketTimeoutException e1) {
				e1.printStackTrace();
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return result_code;
		}

		@Override
		public void complete(Object obj) {
			int result_code = (Integer) obj;
			if (result_code == 1) {
				Toast.makeText(context, "上传成功", 10).show();
				// The saved file is decoded again and cached as the user's avatar, so a later
				// GetUserPhotoThread finds it and skips the server.
				Bitmap photo = BitmapFactory.decodeFile(file_path);
				img_user_photo.setImageBitmap(photo);
				if (photo != null)
					userManager.getCurrentUser().setAvatar(photo);
			} else {
				Toast.makeText(context, "上传失败", 10).show();
			}
		}
	}

	class GetUserPhotoThread extends MyThread {
		@Override
		public void prepare() {
		}

		@Override
		public Object run() {
			int result_code = 0;
			// A cached avatar is reused, so the server is contacted only when none is held.
			// RESULT_SUCCESS means an avatar is available.
			if (userManager.getCurrentUser() != null
					&& userManager.getCurrentUser().getAvatar() != null)
				result_code = UserManager.RESULT_SUCCESS;
			else {
				// The app-key login is always retried here before asking for the photo, whatever
				// the current status.
				userManager.loginByAppKey();
				result_code = userManager.getUserPhoto();
			}
			return result_code;
		}

		@Override
		public void complete(Object obj) {
			// On failure photo stays null, showPhoto does nothing, and the message list is still
			// loaded.
			int result_code = (Integer) obj;
			Bitmap photo = null;
			if (result_code == UserManager.RESULT_SUCCESS)
				photo = userManager.getCurrentUser().getAvatar();
			showPhoto(photo);
			new GetMsgListThread().start();
		}

		private void showPhoto(Bitmap photo) {
			if (photo != null) {
				// The photo frame is fixed at 120x120 px and placed left and vertically centred.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						120, 120);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				layoutParams.leftMargin = 10;

				relative_user_photo.setLayoutParams(layoutParams);
				img_user_photo.setImageBitmap(photo);

				Log.e("sasa", photo.getWidth() + "--" + photo.getHeight());
				// The label is as wide as the bitmap in pixels and sits at the bottom of the photo
				// frame.
				RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
						photo.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
				labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				tv_user_photo.setLayoutParams(labelParams);
				tv_user_photo.setVisibility(View.VISIBLE);
			}
		}
	}

	class SaveUserInfoThread extends MyThread {
		/**
		 * Captured from the views in prepare so that run works only on these strings.
		 */
		String realname, qq, mobile, desc;
		@Override
		public void prepare() {
			realname = txt_realname.getText().toString();
			qq = txt_qq.getText().toString();
			mobile = txt_mobile.getText().toString();
			desc = txt_desc.getText().toString();

			// An empty QQ passes; otherwise it is rejected when CheckForm.isNum returns false or
			// it has fewer than 5 characters, so "1234" fails on length. An empty mobile passes;
			// otherwise CheckForm.isMobileNO must accept it. On a rejection cancel() is called and
			// no progress dialog is opened.
			if (qq != null && qq.length() > 0
					&& (!CheckForm.isNum(qq) || qq.length() < 5)) {
				Toast.makeText(context, "QQ格式不正确", Toast.LENGTH_LONG).show();
				cancel();
			} else if (mobile != null && mobile.length() > 0
					&& !CheckForm.isMobileNO(mobile)) {
				Toast.makeText(context, "手机格式不正确", Toast.LENGTH_LONG).show();
				cancel();
			} else
				progressDialog = ProgressDialog.show(context, "", "正在保存", true, true);
		}
		
		@Override
		public Object run() {
			if (userManager.getLoginStatus() != UserManager.STATUS_LOGEDIN_ONLINE)
				userManager.loginByAppKey();
			// The result is the code from setUserInfo, which complete checks against success and
			// the two timeout codes.
			return userManager.setUserInfo(realname, qq, mobile, desc);
		}

		@Override
		public void complete(Object obj) {
			progressDialog.cancel();

			int result_code = (Integer) obj;
			// On success only the real name is written back into the cached user; qq, mobile and
			// desc are not updated locally.
			if (result_code == UserManager.RESULT_SUCCESS) {
				Toast.makeText(context, "保存成功", Toast.LENGTH_LONG).show();
				UserBean user = userManager.getCurrentUser();
				user.setName(realname);
			} else if (result_code == UserManager.RESULT_SETUSERINFO_CONNECTTIMEOUT || result_code == UserManager.RESULT_SETUSERINFO_SOCKETTIMEOUT)
				Toast.makeText(context, "连接超时", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "保存失败", Toast.LENGTH_LONG).show();
		}
	}

	// 登录
	class LoginThread extends MyThread {
		@Override
		public void prepare() {
			// The dialog can be cancelled by the user; complete cancels it again whatever the
			// result.
			progressDialog = ProgressDialog.show(context, "", "正在登录", true, true);
		}

		@Override
		public Object run() {
			int result_code = 0;

			// 用appkey登陆后台，获取sessionkey
			result_code = userManager.loginByAppKey();
			// getUserInfo runs only after the app-key login returns RESULT_SUCCESS. Otherwise the
			// login's own error code reaches complete.
			if (result_code == UserManager.RESULT_SUCCESS)// 登陆成功
				result_code = userManager.getUserInfo();

			return result_code;
		}

		@Override
		public void complete(Object obj) {
			int result_code = (Integer) obj;
			progressDialog.cancel();
			if (result_code == UserManager.RESULT_SUCCESS)
				Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
			else if (result_code == UserManager.RESULT_LOGINBYKEY_APPKEY_NOTFOUND || result_code == UserManager.RESULT_LOGINBYKEY_APPKEY_EXPIRE)
				Toast.makeText(context, "会话已过期，请重新登录", Toast.LENGTH_LONG).show();
			else if (result_code == UserManager.RESULT_LOGINBYKEY_CONNECTTIMEOUT || result_code == UserManager.RESULT_LOGINBYKEY_SOCKETTIMEOUT)
				Toast.makeText(context, "登录超时", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "登录失败", Toast.LENGTH_LONG).show();

			// Any result other than RESULT_SUCCESS sends the user to the login screen and closes this
			// activity.
			if (result_code == UserManager.RESULT_SUCCESS)
				init();
			else {
				Log.v(TAG, String.format("login result: %s", result_code));
				Intent intent = new Intent(context, UserLoginActivity.class);
				intent.putExtra("targetClass", context.getClass());
				startActivity(intent);
				finish();
			}
		}
	}

	class GetMsgListThread extends MyThread {
		/**
		 * The action stays "refresh" unless the constructor receives exactly "more"; any other
		 * string also means refresh.
		 */
		String action = "refresh";
		int last_id = 0;

		public GetMsgListThread() {
		}

		public GetMsgListThread(String action) {
			if ("more".equals(action)) {
				this.action = action;
			}
		}

		@Override
		public void prepare() {
		}

		@Override
		public Object run() {
			int result = 0;
			Globle.log(TAG, String.format("getMsg: %s", result));
			userManager.loginByAppKey();
			// last_id is the id of the last message in the cached list, for example 57 when the
			// list ends with message 57; a refresh ignores it and asks from 0.
			if (userManager.getCurrentUser() != null
					&& userManager.getCurrentUser().getMsgs() != null
					&& !userManager.getCurrentUser().getMsgs().isEmpty()) {
				last_id = userManager.getCurrentUser().getMsgs()
						.get(userManager.getCurrentUser().getMsgs().size() - 1)
						.getId();
			}
			if ("refresh".equals(action)) {
				result = userManager.getUserMsg(0);
			} else if ("more".equals(action)) {
				result = userManager.getUserMsg(last_id);
			}

			return result;
		}

		@Override
		public void complete(Object obj) {
			int result_code = (Integer) obj;
			if (result_code == UserManager.RESULT_SUCCESS) {
				// Only a successful refresh brings the message tab forward, so the first load
				// after the photo step switches the screen to messages.
				if ("refresh".equals(action))
					switchToMsgList();
				if (msgAdapter == null) {
					// The adapter is built on the user's message list; later fetches pass that
					// list again and redraw.
					msgAdapter = new UserMsgAdapter(context,userManager.getCurrentUser().getMsgs(), R.layout.a_msg);
					list_msglist.setAdapter(msgAdapter);
					list_msglist.setDivider(null);
				} else {
					msgAdapter.setData(userManager.getCurrentUser().getMsgs());
					msgAdapter.notifyDataSetChanged();
				}
			} else if (result_code == -2) {// 无更多消息
				if ("more".equals(action)) {
					list_msglist.showFooterFinished();
				}
			} else
				Toast.makeText(context, "获取消息失败", Toast.LENGTH_SHORT).show();

			// Both completion calls run on every outcome, so whichever indicator started the
			// fetch, refresh or load-more, is stopped.
			list_msglist.onRefreshComplete();
			list_msglist.onLoadMoreComplete();
		}
	}
}
