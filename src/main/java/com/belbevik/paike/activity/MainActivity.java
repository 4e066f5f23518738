/*
 * Runs the square screen: a pull-to-refresh grid of posts fetched page by page from the server, a
 * type panel that picks which category the grid shows, a bottom navigation bar, a notice banner
 * and an update check. Pages come from loadData, which parses the server's JSON into ThumbBean
 * objects and records the last item's id in mLastId. The load threads then copy those beans into
 * SquareMainAdapter.ItemInfo rows for the grid. The flag mIsLoadingFinish is cleared before each
 * load starts and set again in complete, so refresh, load-more and type clicks never start a
 * second load while one runs. Choosing a type swaps the panel for the grid, and squareBack or the
 * back key swaps them back and resets paging to "0".
 */
package com.belbevik.paike.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.AppVersionInfo;
import com.belbevik.paike.bean.ThumbBean;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.DateTime;
import com.belbevik.paike.utils.ExitApplication;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.view.FrameTopBack;
import com.belbevik.paike.view.MyGridView;
import com.belbevik.paike.view.NoticeView;
import com.belbevik.paike.view.TypePanelView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout head;
	private Context context;
	/**
	 * 回到顶部按钮
	 */
	Button btn_square_top = null;
	ProgressBar progressBar = null;
	TextView tv_reloading = null;
	Button btn_touser = null;
	Button btn_square_publish = null;

	MyGridView mGridView = null;
	TypePanelView mTypePanelView = null;
	/**
	 * 底部导航
	 */
	ImageView img_tosquare = null;
	ImageView img_toupload = null;
	ImageView img_tocamera = null;
	ImageView img_tofolder = null;
	ImageView img_tosetting = null;
	/**
	 * 最新通知
	 */
	NoticeView mNoticeView = null;
	LinearLayout mLinearSquareBottom = null;

	/**
	 * 广场顶部返回
	 */
	FrameTopBack mSquareBack = null;

	ArrayList<String> al = new ArrayList<String>();
	String after_id = "0";
	/**
	 * Category id sent with every page request; it is "0" until a type is picked on the panel, and
	 * squareBack leaves it as it was.
	 */
	String mTypeID = "0";
	boolean ispublicdiscover = false;
	private ProgressDialog progressDialog;
	/**
	 * Id of the last post of the most recent non-empty page, written inside loadData; load-more
	 * sends it as the page's starting id, and squareBack resets it to "0".
	 */
	String mLastId = "0";

	UserManager userManager;
	SquareMainAdapter.ItemInfo mItemInfo = null;
	SquareMainAdapter mSquareAdapter = null;
	TextView txt_nav_title;
	/**
	 * Beans behind the grid, in display order; positions from item clicks index into it, so it has
	 * to stay aligned with the adapter's rows.
	 */
	private ArrayList<ThumbBean> mThumbList = new ArrayList<ThumbBean>();
	/**
	 * False from the moment a load thread is created until its complete runs; refresh, load-more
	 * and type clicks only act while it is true.
	 */
	public boolean mIsLoadingFinish = true;
	/**
	 * Static, so it is shared by every instance; it stays true for 2000 ms after the first back
	 * press on the panel.
	 */
	private static Boolean isExit = false;
	TranslateAnimation mTranslateAnimation = null;
	/**
	 * Grid position of the last clicked post, read back in onActivityResult to know which row's
	 * comment count to replace.
	 */
	int mPosition = 0;

	/**
	 * Message 0 carries a list of ItemInfo rows that replaces the adapter's list; other codes are
	 * ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 用传入的列表刷新广场
				ArrayList<SquareMainAdapter.ItemInfo> al_info = (ArrayList<SquareMainAdapter.ItemInfo>) msg.obj;
				mSquareAdapter.setList(al_info);
				mSquareAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ExitApplication.getInstance().addActivity(this);
		context = this;
		userManager = UserManager.getInstance(context);
		txt_nav_title = (TextView) findViewById(R.id.txt_nav_title);
		btn_square_top = (Button) findViewById(R.id.btn_square_top);
		tv_reloading = (TextView) findViewById(R.id.tv_reloading);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		btn_touser = (Button) findViewById(R.id.btn_touser);
		btn_square_publish = (Button) findViewById(R.id.btn_square_publish);
		mGridView = (MyGridView) findViewById(R.id.mygridview);
		mTypePanelView = (TypePanelView) findViewById(R.id.typepanel);
		mSquareAdapter = new SquareMainAdapter(context);
		head = (LinearLayout) findViewById(R.id.head);
		img_tosquare = (ImageView) findViewById(R.id.img_tosquare);
		img_toupload = (ImageView) findViewById(R.id.img_toupload);
		img_tocamera = (ImageView) findViewById(R.id.img_tocamera);
		img_tofolder = (ImageView) findViewById(R.id.img_tofolder);
		img_tosetting = (ImageView) findViewById(R.id.img_tosetting);
		mNoticeView = (NoticeView) findViewById(R.id.notice_view);
		mLinearSquareBottom = (LinearLayout) findViewById(R.id.linear_square_bottom);
		mSquareBack = (FrameTopBack) findViewById(R.id.square_back);
		btn_touser.setOnClickListener(this);
		btn_square_publish.setOnClickListener(this);
		btn_square_top.setOnClickListener(this);
		tv_reloading.setOnClickListener(this);
		img_tosquare.setOnClickListener(this);
		img_toupload.setOnClickListener(this);
		img_tocamera.setOnClickListener(this);
		img_tofolder.setOnClickListener(this);
		img_tosetting.setOnClickListener(this);
		btn_square_top.setVisibility(android.view.View.GONE);

		// Only these two app names change the title; any other name keeps the layout's text.
		if ("qlbbs".equals(Globle.APPNAME)) {
			txt_nav_title.setText(R.string.square_nav_title_qlbbs);
		} else if ("ipai".equals(Globle.APPNAME)) {
			txt_nav_title.setText(R.string.square_nav_title_ipai);
		}

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		head.addView(mGridView.getHeaderView(), p);
		// Pull-to-refresh always restarts from id "0" with the current type, and is ignored while
		// another load runs.
		mGridView.setonRefreshListener(new MyGridView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (mIsLoadingFinish) {
					mIsLoadingFinish = false;
					new LoadDataThread("0", mTypeID).start();
				}
			}
		});
		mGridView.setonLoadMoreListener(new MyGridView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				if (mIsLoadingFinish) {
					mIsLoadingFinish = false;
					// Load-more continues from mLastId, so it depends on the previous page having
					// set it.
					new LoadMoreDataThread(mLastId, mTypeID).start();
				}
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mPosition = position;
				Intent intent = new Intent(MainActivity.this,
						SquareDetailsActivity.class);
				// The bean's id string must be numeric, or parseInt throws; request code 1 is what
				// onActivityResult checks to pick up the new comment count.
				intent.putExtra("id",
						Integer.parseInt((mThumbList.get(position).getId())));
				startActivityForResult(intent, 1);
			}
		});
		mTypePanelView
				.setButtonClickListener(new TypePanelView.ButtonClickListener() {
					@Override
					public void click(String typeid) {
						// mTypeID is stored even when a load is already running, but then the
						// panel stays visible and nothing is fetched until the next click.
						mTypeID = typeid;
						if (mIsLoadingFinish) {
							mIsLoadingFinish = false;
							// After squareBack mLastId is "0", so a newly picked type starts from
							// its first page.
							new LoadDataThread(mLastId, mTypeID).start();
							mTypePanelView.setVisibility(android.view.View.GONE);
							head.setVisibility(android.view.View.VISIBLE);
							mGridView.setVisibility(android.view.View.VISIBLE);
							mSquareBack.setVisibility(android.view.View.VISIBLE);
							btn_touser.setVisibility(android.view.View.GONE);
							btn_square_publish
									.setVisibility(android.view.View.GONE);
						}
					}
				});
		mSquareBack.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {
			@Override
			public void clickLeftTop() {
				squareBack();
			}
		});

		// Both background jobs start once per creation of the activity, not on each resume.
		new CheckVersionThread().start();
		new GetLastNoticeThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tested twice: once before the local login attempt and once after it.
		if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN) {
			// 尝试本地登录
			userManager.loginLocal();
		}
		if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN) {
			// 仍未登录，跳转登录页
			Intent intent = new Intent(context, UserLoginActivity.class);
			// The login screen receives this activity's class as targetClass, and finish removes
			// this instance from the stack.
			intent.putExtra("targetClass", context.getClass());
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the detail screen, started with request code 1, are handled; a null
		// intent leaves the grid unchanged and the count defaults to 0.
		if (requestCode == 1) {
			if (data != null) {
				Integer num = data.getIntExtra("comment_num", 0);
				if (mThumbList!= null) {
					if (mThumbList.size() > 0) {
						ArrayList<SquareMainAdapter.ItemInfo> al = new ArrayList<SquareMainAdapter.ItemInfo>();
						for (int i = 0; i < mThumbList.size(); i++) {
							// The row at mPosition gets the returned count; e.g. with mPosition 2
							// and comment_num 5, row 2 shows "5" and every other row keeps its
							// bean's count. Only the adapter rows change: mThumbList keeps the old
							// count, so a later rebuild from it shows the earlier value.
							if (i == mPosition) {
								mItemInfo = new SquareMainAdapter.ItemInfo(
										mThumbList.get(i).getUrl(), mThumbList
												.get(i).getDescription(),
										mThumbList.get(i).getDatetime(),
										mThumbList.get(i).getUsername(),
										String.valueOf(num));
							} else {
								mItemInfo = new SquareMainAdapter.ItemInfo(
										mThumbList.get(i).getUrl(), mThumbList
												.get(i).getDescription(),
										mThumbList.get(i).getDatetime(),
										mThumbList.get(i).getUsername(),
										mThumbList.get(i).getCount());
							}
							al.add(mItemInfo);
						}
						mSquareAdapter.setList(al);
						mSquareAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reverses a type selection: shows the panel and its two buttons, hides the grid, header and
	 * back bar, resets paging to "0" and clears the adapter so the old category's rows are
	 * dropped.
	 */
	private void squareBack() {
		mTypePanelView.setVisibility(android.view.View.VISIBLE);
		head.setVisibility(android.view.View.GONE);
		mGridView.setVisibility(android.view.View.GONE);
		mSquareBack.setVisibility(android.view.View.GONE);
		btn_touser.setVisibility(android.view.View.VISIBLE);
		btn_square_publish.setVisibility(android.view.View.VISIBLE);
		mLastId = "0";
		if (mSquareAdapter != null) {
			mSquareAdapter.clearList();
		}
	}

	/**
	 * Loads a page that replaces the grid's whole contents; pull-to-refresh and type selection use
	 * it.
	 */
	class LoadDataThread extends MyThread {
		String last_id = "";
		String type_id = "0";

		public LoadDataThread(String last_id, String type_id) {
			super();
			this.last_id = last_id;
			this.type_id = type_id;
		}

		@Override
		public void prepare() {
			try {
				// The dialog can be cancelled by the user or by a touch outside, which only hides
				// it while the load keeps going; exceptions from showing it are caught so the load
				// still starts.
				progressDialog = ProgressDialog.show(context, "",
						getResources().getString(R.string.loading), true, true);
				progressDialog.setCanceledOnTouchOutside(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public Object run() {
			return loadData(last_id, type_id);
		}

		@Override
		public void complete(Object obj) {
			try {
				// progressDialog is null here if showing it failed in prepare and no earlier load
				// set it; the catch lets complete carry on.
				progressDialog.cancel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// loadData returns null both for a failed request or parse and for an empty page, so
			// both cases reach the bad network toast and keep the current rows.
			if (obj != null) {
				// The adapter's static cache is emptied only when a new page arrives, just before
				// the list is replaced.
				if (SquareMainAdapter.HASHMAP_CACHE != null) {
					SquareMainAdapter.HASHMAP_CACHE.clear();
				}
				
				mThumbList = (ArrayList<ThumbBean>) obj;
				if (mThumbList != null) {
					if (mThumbList.size() > 0) {
						ArrayList<SquareMainAdapter.ItemInfo> al = new ArrayList<SquareMainAdapter.ItemInfo>();
						for (int i = 0; i < mThumbList.size(); i++) {
							mItemInfo = new SquareMainAdapter.ItemInfo(
									mThumbList.get(i).getUrl(),
									mThumbList.get(i).getDescription(),
									mThumbList.get(i).getDatetime(),
									mThumbList.get(i).getUsername(),
									mThumbList.get(i).getCount());
							al.add(mItemInfo);
						}
						mSquareAdapter.setList(al);
						mGridView.setAdapter(mSquareAdapter);
						mGridView.onRefreshComplete();
					}
				}
				mIsLoadingFinish = true;
			} else {
				Toast.makeText(MainActivity.this,
						getResources().getString(R.string.bad_network),
						Toast.LENGTH_SHORT).show();
				mIsLoadingFinish = true;
				//获取数据失败，下拉刷新，执行恢复操作
				mGridView.onRefreshComplete();
			}
		}
	}

	/**
	 * Appends the page after mLastId to the grid.
	 */
	class LoadMoreDataThread extends MyThread {
		String last_id;
		String type_id = "0";

		public LoadMoreDataThread(String last_id, String type_id) {
			super();
			this.last_id = last_id;
			this.type_id = type_id;
		}

		@Override
		public void prepare() {
			progressDialog = ProgressDialog.show(context, "",
					getResources().getString(R.string.loading), true, true);
			progressDialog.setCanceledOnTouchOutside(true);
		}

		@Override
		public Object run() {
			return loadData(last_id, type_id);
		}

		@Override
		public void complete(Object obj) {
			progressDialog.cancel();
			ArrayList<ThumbBean> al = (ArrayList<ThumbBean>) obj;
			// When the grid holds no beans yet, the new page becomes its whole content and the
			// adapter is attached again; otherwise a non-empty page is appended and the adapter
			// notified. A null page on a non-empty grid changes nothing, and since loadData leaves
			// mLastId alone then, the next load-more asks for the same id again.
			if (mThumbList == null || mThumbList.size() <= 0) {
				if (al != null) {
					mThumbList.addAll(al);
				}
				ArrayList<SquareMainAdapter.ItemInfo> al_info = new ArrayList<SquareMainAdapter.ItemInfo>();
				for (int i = 0; i < mThumbList.size(); i++) {
					mItemInfo = new SquareMainAdapter.ItemInfo(
							mThumbList.get(i).getUrl(), mThumbList.get(i)
									.getDescription(),
							mThumbList.get(i).getDatetime(), mThumbList
									.get(i).getUsername(), mThumbList
									.get(i).getCount());
					al_info.add(mItemInfo);
				}
				mSquareAdapter.setList(al_info);
				mGridView.setAdapter(mSquareAdapter);
				mGridView.onRefreshComplete();
			} else if (al != null && al.size() > 0) {
				mThumbList.addAll(al);
				ArrayList<SquareMainAdapter.ItemInfo> al_info = new ArrayList<SquareMainAdapter.ItemInfo>();
				for (int i = 0; i < mThumbList.size(); i++) {
					mItemInfo = new SquareMainAdapter.ItemInfo(
							mThumbList.get(i).getUrl(), mThumbList
									.get(i).getDescription(),
							mThumbList.get(i).getDatetime(),
							mThumbList.get(i).getUsername(),
							mThumbList.get(i).getCount());
					al_info.add(mItemInfo);
				}
				mSquareAdapter.setList(al_info);
				mSquareAdapter.notifyDataSetChanged();
			}
			mIsLoadingFinish = true;
		}
	}

	/**
	 * 定义数据加载方法
	 * 
	 * @return
	 */
	private ArrayList<ThumbBean> loadData(String id, String typeid) {
		// Builds the request URL by concatenation: the after id, the app name, the Globle
		// page-size and type parts, then typeid. Returns null for an empty content array or any
		// exception, so callers cannot tell failure from an empty page.
		ArrayList<ThumbBean> arrayList = null;
		try {
			ThumbBean thumb;
			arrayList = new ArrayList<ThumbBean>();
			MyHttpClient httpClient = new MyHttpClient();
			String jsonStr = httpClient.request(Globle.URL_SQUARE + id
					+ "&appname=" + Globle.APPNAME + Globle.SQUARE_NUM
					+ Globle.SQUARE_TYPE + typeid);

			JSONObject json = new JSONObject(jsonStr);
			JSONObject value = json.getJSONObject("value");
			JSONArray content = value.getJSONArray("content");

			float width = 0;
			float height = 0;
			int size = content.length();
			if (size != 0) {
				for (int i = 0; i < size; i++) {
					JSONObject item = content.getJSONObject(i);

					thumb = new ThumbBean();
					thumb.setId(item.getString("id"));
					thumb.setDescription(item.getString("title"));
					thumb.setUsername(item.getString("username"));
					// adddate is read as seconds and scaled to milliseconds before formatting as
					// month-day hour:minute; e.g. "120" becomes 120000.
					long l = Long.parseLong(item.getString("adddate")) * 1000;
					thumb.setDatetime(DateTime.getDateFormated("MM-dd HH:mm", l));
					thumb.setUrl(item.getString("imgsrc"));
					thumb.setCount(item.getString("comments"));
					// Width and height arrive as strings and are stored as floats on the bean; a
					// non-numeric value throws, and the whole page becomes null.
					width = Float.parseFloat(item.getString("width"));
					height = Float.parseFloat(item.getString("height"));
					thumb.setItemHeight(height);
					thumb.setItemWidth(width);
					// mLastId is updated here as a side effect, and only when every item of the
					// page parsed; a page that fails partway leaves it unchanged.
					if (i == size - 1) {
						mLastId = item.getString("id");
					}
					arrayList.add(thumb);
				}
			} else {
				arrayList = null;
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			arrayList = null;
		} catch (Exception e) {
			e.printStackTrace();
			arrayList = null;
		}
		return arrayList;
	}

	@Override
	public void onClick(View v) {
		// btn_square_top scrolls the grid back to its first row; each navigation image opens its
		// own screen on top of this one.
		switch (v.getId()) {
		case R.id.btn_touser:
			Intent intent = new Intent(context, UserInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_square_publish:
			intent = new Intent(MainActivity.this, EditActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_square_top:
			mGridView.setSelection(0);
			break;
			
			
		case R.id.img_toupload:
			intent = new Intent(context, UploadActivity.class);
			startActivity(intent);
			break;
		case R.id.img_tocamera:
			intent = new Intent(MainActivity.this, MyCameraActivity.class);
			startActivity(intent);
			break;
		case R.id.img_tofolder:
			intent = new Intent(context, MaterialsActivity.class);
			startActivity(intent);
			break;
		case R.id.img_tosetting:
			intent = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While the grid shows, the panel is hidden, so back returns to the panel instead of
			// leaving; on the panel it goes to the double-press exit.
			if (mTypePanelView.getVisibility() ==  View.GONE) {
				squareBack();
			} else {
				exitAPP();
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * A second back press within 2000 ms of the first closes all activities through
	 * ExitApplication; e.g. presses at 0 s and 1.5 s exit, while a press at 2.5 s only shows the
	 * tip again.
	 */
	private void exitAPP() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, getResources().getString(R.string.app_exit_tip), Toast.LENGTH_SHORT).show();
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			};
			timer.schedule(timerTask, 2000);
		} else {
			ExitApplication.getInstance().exit();
		}
	}

	Timer mTimer = null;
	TimerTask mTimerTask = null;

	/**
	 * Compares the installed version code with the server's and offers an update, unless the user
	 * chose to ignore that server version.
	 */
	class CheckVersionThread extends MyThread {
		AppVersionInfo localVersionInfo;
		AppVersionInfo serverVersionInfo;

		@Override
		public void prepare() {

		}

		@Override
		public Object run() {
			localVersionInfo = Globle.getAppVersion(context);
			serverVersionInfo = Globle.checkVersion();
			return null;
		}

		@Override
		public void complete(Object obj) {
			// If either lookup returned null, no dialog appears.
			if (localVersionInfo != null && serverVersionInfo != null) {
				boolean isupdate = (serverVersionInfo.getVersionCode() > localVersionInfo
						.getVersionCode());
				int ignoredVersionCode = Globle.getPref(context,
						"ignoredVersionCode", 0);
				// Both checks must pass: e.g. local 5, server 7 and ignored 7 show nothing, while
				// ignored 6 shows the dialog. The ignored code defaults to 0.
				if (serverVersionInfo.getVersionCode() > ignoredVersionCode
						&& isupdate) {
					View view = LayoutInflater.from(context).inflate(
							R.layout.view_dialog_update, null);

					TextView txt_change_log = (TextView) view
							.findViewById(R.id.txt_change_log);

					final CheckBox chk_ignore = (CheckBox) view
							.findViewById(R.id.chk_ignore);

					if (!TextUtils.isEmpty(serverVersionInfo.getUpdateNotes())) {
						txt_change_log.setText("更新日志：\n"
								+ serverVersionInfo.getUpdateNotes());
					} else {
						txt_change_log.setVisibility(View.GONE);
					}

					AlertDialog dialog = new AlertDialog.Builder(context)
							.setTitle("版本更新")
							.setMessage(
									"发现新版本" + serverVersionInfo.getVersionName()
											+ "，请更新！")
							.setView(view)
							.setPositiveButton("更新版本",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The download link is the Globle download URL with
											// the app name appended; it opens in whatever app
											// handles ACTION_VIEW.
											Uri uri = Uri
													.parse(Globle.URL_DOWNLOAD
															+ "&appname=" + Globle.APPNAME);
											Intent intent = new Intent(
													android.content.Intent.ACTION_VIEW,
													uri);
											context.startActivity(intent);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Ticking the box before cancelling stores this server
											// version code, so the check above hides the dialog
											// until a higher code appears.
											boolean ignoreThisVersion = chk_ignore
													.isChecked();
											if (ignoreThisVersion) {
												Globle.setPref(
														context,
														"ignoredVersionCode",
														serverVersionInfo
																.getVersionCode());
											}
										}
									}).create();
					dialog.setCanceledOnTouchOutside(false);
					// The check can finish after the user has left; a dialog is not shown on a
					// finishing activity.
					if (!isFinishing()) {
						dialog.show();
					}
				}
			}
		}
	}

	/**
	 * Fetches the latest notice and, if getLastNotice reports one, shows the notice view with a
	 * slide animation.
	 */
	class GetLastNoticeThread extends MyThread {

		@Override
		public void prepare() {

		}

		@Override
		public Object run() {
			try {
				// The pause gives the layout time to measure mLinearSquareBottom; before the first
				// layout pass a view's height reads 0.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// That height goes to initAnimation, and the animation is kept in a field so complete
			// can start it.
			float y = mLinearSquareBottom.getHeight();
			mTranslateAnimation = mNoticeView
					.initAnimation(true, 0, 0, y, 0);
			return mNoticeView.getLastNotice();
		}

		@Override
		public void complete(Object obj) {
			// obj is the Boolean from getLastNotice; false hides the notice view.
			boolean b = (Boolean) obj;
			if (b) {
				mNoticeView.setImage();
				mNoticeView.setVisibility(android.view.View.VISIBLE);
				mNoticeView.startAnimation(mTranslateAnimation);
			} else {
				mNoticeView.setVisibility(android.view.View.GONE);
			}
		}
	}

}
