/*
 * Shows one manuscript fetched from Globle.URL_MANUSCRIPT, with its materials and comments in a
 * single ListView, and lets the user post or reply to comments. onCreate reads the "id" extra and
 * starts GetManuscriptThread, which fills the shared manuscript bean, puts one row per material in
 * mListAllInfos and then starts getCommentsList, which appends one count row and the first page of
 * comments. ReadRecentCommentList runs after a successful post and inserts newer comments under
 * the count row; readOlderCommentThread runs when the list is scrolled to its end and appends
 * older ones. Each worker extends MyThread with prepare, run and complete, and complete casts its
 * argument to the type run returns. Leaving the screen hands the comment count back to the caller.
 */
package com.belbevik.paike.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.CommentBean;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.bean.ManuscriptBean;
import com.belbevik.paike.data.AsyncBitmapLoader;
import com.belbevik.paike.data.CommentUtil;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.DateTime;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.view.ExpendBar;
import com.belbevik.paike.view.FrameTopBack;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

public class SquareDetailsActivity extends BaseActivity implements
		View.OnClickListener {
	private Context context;
	private ExpendBar expendBar;

	private TextView txt_title;
	private TextView txt_reporter;
	private TextView txt_location;
	private TextView txt_time;
	private TextView txt_content;
	private ListView list_materials;
	/**
	 * One client is shared by every fetch made through getManuscript.
	 */
	private MyHttpClient httpClient = new MyHttpClient();
	/**
	 * Each worker's prepare replaces this reference with a new dialog, and its complete cancels
	 * whatever dialog the field holds at that moment.
	 */
	private ProgressDialog progressDialog;
	private RelativeLayout relative_gallery;
	private TextView txt_nav_title;// nav条标题
	private View mHeadView = null;// 列表头部视图

	private EditText edt_detail_comment = null;// 评论文本框
	private Button btn_detail_publish = null;// 发布按钮

	private FrameTopBack squaredetail_back;

	private CommentUtil mCommentUtil = null;

	/**
	 * Set from the "id" extra in onCreate; a value of 0 or less ends the screen before any request
	 * is made.
	 */
	private int mTid = 0;// 稿件ID
	/**
	 * Id of the first comment loaded. ReadRecentCommentList passes it to getRecentList and then
	 * moves it to the first comment of the batch it receives.
	 */
	private int mFirstId = 0;
	/**
	 * Id of the last comment loaded. readOlderCommentThread passes it to getOlderList and then
	 * moves it to the last comment of each page it receives.
	 */
	private int mLastId = 0;
	/**
	 * Set by replyComment and read by onClick. A value of 0 makes PublicCommentThread post against
	 * the manuscript itself.
	 */
	int mToUid = 0;// 被评论人的id

	private ManuscriptBean manuscript = new ManuscriptBean();
	AsyncBitmapLoader asyncImageLoader;
	SquareDetailsAdapter materialAdapter = null;
	/**
	 * Rows behind the adapter, in this order: one row per material, one Integer count row, then
	 * the comments. Index arithmetic in ReadRecentCommentList depends on this order.
	 */
	ArrayList<SquareDetailsAdapter.DetailInfo> mListAllInfos = new ArrayList<SquareDetailsAdapter.DetailInfo>();
	ArrayList<FileBean> mListFileBean = new ArrayList<FileBean>();
	ArrayList<CommentBean> mListComment = new ArrayList<CommentBean>();

	private UserManager userManager;

	private int mSubmitResult = 0;

	/**
	 * A second CommentUtil. This one posts comments and pages older ones, while mCommentUtil loads
	 * the first list, the count and newer comments.
	 */
	CommentUtil mComment = null;

	/**
	 * Until getCommentsList replaces it, no list size can be smaller than this value, so the
	 * scroll listener never starts readOlderCommentThread before the count has been loaded.
	 */
	private int mCommentNum = -2147483647;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_details);

		context = this;

		materialAdapter = new SquareDetailsAdapter(context);
		userManager = UserManager.getInstance(context);

		mCommentUtil = new CommentUtil();
		mComment = new CommentUtil();

		asyncImageLoader = new AsyncBitmapLoader();

		// A null parent means the header view is not attached until addHeaderView below.
		mHeadView = LayoutInflater.from(context).inflate(R.layout.a_headview,
				null);// 加载列表头部布局

		txt_nav_title = (TextView) findViewById(R.id.txt_nav_title);
		squaredetail_back = (FrameTopBack) findViewById(R.id.squaredetail_back);
		txt_title = (TextView) mHeadView.findViewById(R.id.tv_head_title);
		txt_reporter = (TextView) mHeadView.findViewById(R.id.tv_head_author);
		txt_time = (TextView) mHeadView.findViewById(R.id.tv_head_time);
		txt_location = (TextView) mHeadView.findViewById(R.id.tv_head_location);
		txt_content = (TextView) mHeadView.findViewById(R.id.tv_head_content);
		expendBar = (ExpendBar) mHeadView.findViewById(R.id.expend_bar);
		edt_detail_comment = (EditText) findViewById(R.id.edt_detail_comment);// 找到评论框
		btn_detail_publish = (Button) findViewById(R.id.btn_detail_publish);// 找到发布按钮

		list_materials = (ListView) findViewById(R.id.list_square_materials);
		// The header is added before any setAdapter call, which older ListView versions require.
		// It takes list position 0, which the item click handler relies on.
		list_materials.addHeaderView(mHeadView);
		relative_gallery = (RelativeLayout) findViewById(R.id.relative_gallery);

		if ("qlbbs".equals(Globle.APPNAME)) {
			txt_nav_title.setText(R.string.square_nav_title_qlbbs);
		} else if ("ipai".equals(Globle.APPNAME)) {
			txt_nav_title.setText(R.string.square_nav_title_ipai);
		}

		// The listener is registered before open() so that any status the bar reports shows or
		// hides the body text.
		expendBar.setOnStatusChanged(new ExpendBar.OnStatusChangeListenter() {

			@Override
			public void statusChanged(boolean expended) {
				if (expended) {
					txt_content.setVisibility(View.VISIBLE);
				} else {
					txt_content.setVisibility(View.GONE);
				}
			}
		});
		expendBar.open();
		list_materials.setClickable(true);

		btn_detail_publish.setOnClickListener(this);// 发布按钮的监听事件

		// The top-left button and the back key both go through activityTransData before finish, so
		// the caller gets the count either way.
		squaredetail_back.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {

			@Override
			public void clickLeftTop() {
				activityTransData();
				finish();
			}
		});

		// 监听列表里的每一项
		list_materials.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Position 0 is the header. Material rows start at position 1, so position - 1 is
				// the material's index: tapping position 3 opens material 2.
				if (position == 0) {
					return;
				}
				// Each row's tag holds its bean. A FileBean tag opens the preview, a CommentBean
				// tag starts a reply, and any other tag is ignored.
				if (view.getTag() != null) {
					if (view.getTag().getClass().equals(FileBean.class)) {

						Intent intent = new Intent(SquareDetailsActivity.this,
								SquarePreviewActivity.class);
						intent.putExtra("list", manuscript.getMaterials());
						intent.putExtra("position", position - 1);
						startActivity(intent);

					} else if (view.getTag().getClass()
							.equals(CommentBean.class)) {

						CommentBean comment = (CommentBean) view.getTag();

						replyComment(comment);
					}

				}
			}
		});

		list_materials.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 当不滚动时
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					// 判断是否滚动到底部
					if (view.getLastVisiblePosition() == view.getCount() - 1) {

						// 加载更多功能的代码
						if (mListComment != null
								&& mListComment.size() < mCommentNum) {
							new readOlderCommentThread().start();
						}
					}

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});

		mTid = getIntent().getIntExtra("id", 0);
		if (mTid > 0) {
			new GetManuscriptThread(mTid).start();
		} else {
			Toast.makeText(context, getString(R.string.not_found_manuscript),
					Toast.LENGTH_SHORT).show();
			finish();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// HM_SQUAREDETAIL is static, so it outlives this instance unless it is cleared here.
		SquareDetailsAdapter.HM_SQUAREDETAIL.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// If the gallery overlay is open, back only closes it and keeps the screen. The key is
			// consumed in both branches.
			if (relative_gallery.getVisibility() == View.VISIBLE) {
				relative_gallery.setVisibility(View.GONE);
			} else {
				activityTransData();
				finish();
			}
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	// 返回值: 1 成功, 0 失败, -1 无法解析主机, -2 连接超时, -3 读取超时, -4 其他异常
	private int getManuscript(int id) {

		// Ids of 0 or less return 0 without any network call.
		if (id <= 0) {
			return 0;
		}
		try {

			JSONObject joRoot = httpClient.requestJson(Globle.URL_MANUSCRIPT
					+ id);
			if (joRoot != null) {
				// A null reply or a code other than 1 falls through to return 0. A missing "value"
				// object throws and is counted as -4 by the catch-all.
				if (joRoot.getInt("code") == 1) {
					JSONObject joManuscript = joRoot.optJSONObject("value")
							.optJSONObject("content");
					manuscript.setId(joManuscript.optInt("id"));
					manuscript.setReporter(joManuscript.optString("username")); // 用户
					manuscript.setTitle(joManuscript.optString("title")); // 标题
					manuscript.setCity(joManuscript.optString("cityname")); // 城市名称
					manuscript.setDistrict(joManuscript.optString("townname")); // 县/区划名称
					manuscript.setContent(joManuscript.optString("content")); // 正文
					// adddate is multiplied by 1000, so it is read as seconds and stored in
					// milliseconds; 1700000000 becomes 1700000000000.
					manuscript.setTime(joManuscript.getLong("adddate") * 1000); // 发布时间
					manuscript.setCommtents(joManuscript.getString("comments")); // 稿件评论数
					manuscript.setmDescription(joManuscript.optString("")); // 稿件描述

					ArrayList<FileBean> materials = new ArrayList<FileBean>();

					JSONArray jaMaterials = joRoot.optJSONObject("value")
							.getJSONArray("attach");
					for (int materialIndex = 0; materialIndex < jaMaterials
							.length(); materialIndex++) {

						JSONObject joMaterial = jaMaterials
								.optJSONObject(materialIndex);

						FileBean material = new FileBean();
						material.setmType(joMaterial.optString("type"));// 素材类别
						material.setmUrl(joMaterial.optString("filesrc"));// 素材原url
						material.setmThumbUrl(joMaterial.optString("thumb"));// 素材缩略图url
						String des = joMaterial.optString("description");
						// The literal text "null" is turned into an empty description, so that
						// word is never shown.
						if ("null".equals(des)) {
							des = "";
						}
						material.setmDescription(des);// 素材描述
						String address = joMaterial.optString("address");
						if ("null".equals(address)) {
							address = "";
						}
						material.setmAddress(address);// 素材地址
						// creat_time is scaled from seconds to milliseconds like adddate. A
						// material without it throws, and the whole fetch returns -4.
						material.setmCreateTime(joMaterial
								.getLong("creat_time") * 1000);// 素材创建时间

						materials.add(material);
					}

					manuscript.setMaterials(materials);

					return 1;
				}
			}
		} catch (UnknownHostException e) {
			return -1;
		} catch (ConnectTimeoutException e) {
			return -2;
		} catch (SocketTimeoutException e) {
			return -3;
		} catch (Exception e) {
			e.printStackTrace();
			return -4;
		}

		return 0;
	}

	// 发布评论的方法
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_detail_publish:

			String coment = edt_detail_comment.getText().toString().trim();// 评论框的文本内容赋值给coment

			// The text is trimmed first, so input made only of spaces counts as empty and gets the
			// tip.
			if (coment == null || "".equals(coment)) {
				Toast.makeText(this, getString(R.string.edit_comment_tip),
						Toast.LENGTH_SHORT).show();
			} else {
				closeInputMethod(v);// 收起输入法键盘

				// The untrimmed text is checked for the reply marker that replyComment writes. If
				// the marker is absent, the reply target is reset and the comment goes to the
				// manuscript.
				if (edt_detail_comment.getText().toString().contains("//@")) {// 如果文本框包含回复标记
					new PublicCommentThread(coment, mToUid).start();// 启动发布评论的线程

				} else {
					mToUid = 0;
					new PublicCommentThread(coment, mToUid).start();// 启动发布评论的线程
				}

			}
			break;

		}

	}

	private void replyComment(CommentBean comment) {
		// Prefills "//@name:text" and puts the cursor at index 0, so the user types in front of
		// the quoted comment. The author's id becomes the reply target.
		edt_detail_comment.setFocusable(true);
		edt_detail_comment.setText("//@" + comment.getFromUsername() + ":"
				+ comment.getContent());
		mToUid = comment.getFromUid();
		edt_detail_comment.setSelection(0);
		openInputMethod();
	}

	// 获取稿件的线程
	class GetManuscriptThread extends MyThread {

		private int id = 0;

		public GetManuscriptThread(int id) {
			this.id = id;
		}

		@Override
		public void prepare() {
			progressDialog = ProgressDialog.show(context, "",
					getString(R.string.loading), true, true);
		}

		@Override
		public Object run() {
			return getManuscript(id);
		}

		@Override
		public void complete(Object obj) {

			int result = (Integer) obj;
			// getManuscript's other return codes all go to the delayed failure branch below.
			if (result == 1) {
				// 赋值
				txt_title.setText(manuscript.getTitle());
				txt_reporter.setText(manuscript.getReporter());
				txt_time.setText(DateTime.getDateFormated("yyyy-MM-dd HH:mm",
						manuscript.getTime()));
				txt_location.setText(manuscript.getCity() + " "
						+ manuscript.getDistrict());
				txt_content.setText(manuscript.getContent());
				// 判断稿件是否为空

				if (txt_content.length() <= 0) {
					txt_content.setVisibility(View.GONE);
					expendBar.setVisibility(View.GONE);
				}

				mListFileBean = manuscript.getMaterials();

				// With no materials, the body text is forced visible and the bar hidden. This also
				// makes empty text visible again when there are no materials either.
				if (mListFileBean == null || mListFileBean.size() == 0) {
					txt_content.setVisibility(View.VISIBLE);
					expendBar.setVisibility(View.GONE);
				}
				for (int i = 0; i < mListFileBean.size(); i++) {
					FileBean object = mListFileBean.get(i);
					SquareDetailsAdapter.DetailInfo detailInfo = new SquareDetailsAdapter.DetailInfo(object);
					mListAllInfos.add(detailInfo);
				}

				materialAdapter.setData(mListAllInfos);
				list_materials.setAdapter(materialAdapter);

				progressDialog.cancel();

				// Comments are fetched only after the material rows are in place, so the count row
				// lands right after them.
				new getCommentsList().start();
			} else {

				// The toast, cancel and finish run 1000 ms later, while the loading dialog is
				// still on screen.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(context,
								getString(R.string.read_manuscript_failure),
								Toast.LENGTH_SHORT).show();
						progressDialog.cancel();

						finish();
					}
				}, 1000);

			}
		}
	}

	class PublicCommentThread extends MyThread {

		String content = "";
		int toUid = 0;

		public PublicCommentThread(String coment, int toUid) {
			content = coment;
			this.toUid = toUid;
		}

		@Override
		public void prepare() {
			progressDialog = ProgressDialog.show(
					context,
					"",
					getResources().getString(R.string.publishing), true, true);
		}

		@Override
		public Object run() {
			int result;
			// An app-key login runs before every submit.
			userManager.loginByAppKey();
			if (toUid == 0) {// 直接回复稿件才用这个
				// Without a target the post uses the loaded manuscript's id; a reply uses mTid
				// together with the target user's id.
				result = mComment.submit(manuscript.getId(), content);
			} else {
				result = mComment.submit(mTid, toUid, content);
			}
			return result;
		}

		@Override
		public void complete(Object obj) {
			// The dialog is cancelled before the result is checked, so it closes whatever the
			// outcome.
			progressDialog.cancel();
			mSubmitResult = (Integer) obj;
			// A positive result is success. A not-logged-in result maps to an expired session, and
			// unknown host or a timeout maps to network failures. Every other value gets the
			// generic failure message.
			if (mSubmitResult > 0) {
				edt_detail_comment.setText("");// 发送成功，则把评论框里的内容清空
				Toast.makeText(context, getString(R.string.comment_success),
						Toast.LENGTH_LONG).show();

				// 评论成功后刷新评论列表
				new ReadRecentCommentList().start();

			} else if (mSubmitResult == CommentUtil.RESULT_SUBMIT_NOTLOGEDIN) {
				Toast.makeText(context,
						getString(R.string.comment_failure_session_expire),
						Toast.LENGTH_LONG).show();
			} else if (mSubmitResult == CommentUtil.RESULT_SUBMIT_UNKNOWNHOST
					|| mSubmitResult == CommentUtil.RESULT_SUBMIT_CONNECTTIMEOUT
					|| mSubmitResult == CommentUtil.RESULT_SUBMIT_SOCKETTIMEOUT) {
				Toast.makeText(context,
						getString(R.string.comment_failure_network_problem),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, getString(R.string.comment_failure),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	// 读取最新评论列表的线程
	class ReadRecentCommentList extends MyThread {

		@Override
		public void prepare() {

		}

		@Override
		public Object run() {
			return mCommentUtil.getRecentList(mTid, mFirstId);
		}

		@Override
		public void complete(Object obj) {
			ArrayList<CommentBean> list = (ArrayList<CommentBean>) obj;
			if (list != null && list.size() > 0) {

				// Newer comments are put at the front of mListComment, so its size keeps matching
				// the comments in the adapter rows.
				mListComment.addAll(0, list);

				for (int i = 0; i < list.size(); i++) {
					mFirstId = list.get(0).getCommentID();

					CommentBean object = list.get(i);
					SquareDetailsAdapter.DetailInfo detailInfo = new SquareDetailsAdapter.DetailInfo(object);
					// The slots after the header are the materials and then the single count row.
					// Index materials + 1 puts new comments just below the count row, newest first.
					// With 3 materials, the count row is at 3 and new comments go in from 4.
					mListAllInfos.add(mListFileBean.size() + 1 + i, detailInfo);
				}
			}
			// The batch size is added to the count held in the single Integer row. For example, 12
			// plus a batch of 1 gives 13. A null list leaves the count as it is.
			for (int i = 0; i < mListAllInfos.size(); i++) {
				if (list != null && mListAllInfos.get(i).object.getClass().equals(
						Integer.class)) {
					mCommentNum = mCommentNum + list.size();
					mListAllInfos.get(i).object = mCommentNum;
				}
			}
			materialAdapter.setData(mListAllInfos);
			materialAdapter.notifyDataSetChanged();
		}
	}

	private void activityTransData() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Passes mCommentNum under "comment_num" with result code 1. If the count never loaded,
		// this is still the initial field value.
		bundle.putInt("comment_num", mCommentNum);
		intent.putExtras(bundle);
		this.setResult(1, intent);// 回传评论数
	}

	// 获取评论列表的线程
	class getCommentsList extends MyThread {

		@Override
		public void prepare() {
		}

		@Override
		public Object run() {

			// Both calls run inside run and write the shared fields directly.
			mListComment = mCommentUtil.getList(mTid);
			mCommentNum = mCommentUtil.getCount(mTid);
			// The count row is added before any comment. It must stay directly after the
			// materials, because ReadRecentCommentList inserts at materials + 1. The rows go into
			// the adapter's list in complete, on the UI thread.
			ArrayList<SquareDetailsAdapter.DetailInfo> rows = new ArrayList<SquareDetailsAdapter.DetailInfo>();
			SquareDetailsAdapter.DetailInfo countRow = new SquareDetailsAdapter.DetailInfo(mCommentNum);// 跟评论的总数显示在一条列表上
			rows.add(countRow);

			if (mListComment != null && mListComment.size() > 0) {
				for (int i = 0; i < mListComment.size(); i++) {
					// mFirstId and mLastId come from the first and last comment of this page; they
					// are the reference ids for the recent and older fetches.
					mFirstId = mListComment.get(0).getCommentID();
					mLastId = mListComment.get(mListComment.size() - 1)
							.getCommentID();
					CommentBean object = mListComment.get(i);
					SquareDetailsAdapter.DetailInfo detailInfo = new SquareDetailsAdapter.DetailInfo(object);
					rows.add(detailInfo);
				}
			} else {
				// An empty or null result is replaced by an empty list, so later addAll calls and
				// the scroll size check have a list to work on. The count row is still returned.
				mListComment = new ArrayList<CommentBean>();
				return rows;
			}

			return rows;
		}

		@Override
		public void complete(Object obj) {
			// The returned rows (count row, then comments) are appended after the material rows
			// already in place.
			mListAllInfos.addAll((ArrayList<SquareDetailsAdapter.DetailInfo>) obj);
			materialAdapter.setData(mListAllInfos);
			materialAdapter.notifyDataSetChanged();
		}
	}

	// 拉取旧评论列表的线程
	class readOlderCommentThread extends MyThread {

		@Override
		public void prepare() {

			progressDialog = ProgressDialog.show(context, "",
					getResources()
							.getString(R.string.read_more_comments), true, true);
		}

		@Override
		public Object run() {
			// Pages back from mLastId, the last comment currently loaded.
			return mComment.getOlderList(mTid, mLastId);
		}

		@Override
		public void complete(Object obj) {
			ArrayList<CommentBean> list = (ArrayList<CommentBean>) obj;
			if (list != null && list.size() > 0) {

				// Older comments go to the end of both lists, matching their place at the bottom
				// of the ListView.
				mListComment.addAll(list);

				for (int i = 0; i < list.size(); i++) {
					// mLastId becomes the last comment of this page, so the next scroll continues
					// from there. An empty page leaves it unchanged.
					mLastId = list.get(list.size() - 1).getCommentID();

					SquareDetailsAdapter.DetailInfo detailInfo = new SquareDetailsAdapter.DetailInfo(list.get(i));
					mListAllInfos.add(detailInfo);
				}
			}

			// The dialog is cancelled even when nothing came back, so an empty page does not leave
			// it open.
			progressDialog.cancel();
			materialAdapter.setData(mListAllInfos);
			materialAdapter.notifyDataSetChanged();
		}
	}

	private void openInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown, so it
		// opens the keyboard only when it is currently closed.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	// 隐藏输入法的方法
	private void closeInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The window token of the clicked view is enough to dismiss the keyboard that belongs to
		// its window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏键盘

	}

}
