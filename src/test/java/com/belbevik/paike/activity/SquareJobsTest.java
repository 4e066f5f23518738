/*
 * Runs the square screens against the test Server: MainActivity's category grid, notice banner and
 * version check, plus SquareDetailsActivity, SquarePreviewActivity and CommentsActivity. setUp
 * starts the server, resets statics, registers a new user whose name comes from the clock and
 * stores an ignoredVersionCode of 99. publish() creates content through the same MyHttpClient
 * calls and Globle URLs the app uses, then sends an admin review request with status 3, and the
 * tests then find those manuscripts in the square. Asynchronous loads are awaited with
 * Server.waitFor, and pending main-thread work is run with idle().
 */
package com.belbevik.paike.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.paike.PaikeTestRunner;
import com.belbevik.paike.Server;
import com.belbevik.paike.Statics;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.CommentUtil;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.view.MyGallery;
import com.belbevik.paike.view.MyGridView;
import com.belbevik.paike.view.MyImageView;
import com.belbevik.paike.view.MyListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(PaikeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SquareJobsTest {
	/**
	 * Set again in setUp; name is the user registered for this test and is reused by publish calls
	 * made while that user is logged in.
	 */
	Application app;
	String name;

	@Before
	public void setUp() {
		Server.start();
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		// The q prefix plus up to eight digits of nanoTime gives each test its own user name, so
		// registration does not hit a name left by an earlier test.
		name = "q" + System.nanoTime() % 100000000;
		UserManager.getInstance(app).register(name, "secret1", name + "@example.com");
		// An ignored code of 99 is above the code 2 the server offers in
		// newerVersionAsksToUpdateUnlessIgnored, so the update dialog does not appear; that test
		// deletes this pref first.
		Globle.setPref(app, "ignoredVersionCode", 99);
	}

	/** A manuscript submitted with the given files and recommended to the square; returns its rid. */
	static int publish(String title, int typeid, File... files) throws Exception {
		// annex collects the uploaded file ids as a comma-separated list, for example ids 5 and 6
		// give 5,6; with no files it stays empty.
		String annex = "";
		for (File f : files) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// The type comes from the file name: a name ending in .mp4 is a video, anything else a
			// photo.
			pairs.add(new BasicNameValuePair("type", f.getName().endsWith(".mp4") ? Globle.MATERIAL_TYPE_VIDEO : Globle.MATERIAL_TYPE_PHOTO));
			pairs.add(new BasicNameValuePair("description", "说明" + f.getName()));
			pairs.add(new BasicNameValuePair("creat_time", "1700000000"));
			annex += (annex.length() > 0 ? "," : "") + new MyHttpClient().upload(Globle.URL_UPLOAD, pairs, "userfile",
					f.getPath()).getJSONObject("value").getInt("id");
		}
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("title", title));
		pairs.add(new BasicNameValuePair("content", "正文" + title));
		pairs.add(new BasicNameValuePair("annex", annex));
		pairs.add(new BasicNameValuePair("typeid", "" + typeid));
		pairs.add(new BasicNameValuePair("city", "济南市"));
		pairs.add(new BasicNameValuePair("town", "历下区"));
		// The submit reply carries the new manuscript id in value.id, which is both the review
		// target and the return value.
		int rid = new MyHttpClient().requestJson(Globle.URL_SUBMITS, pairs).getJSONObject("value").getInt("id");
		Server.admin("review?id=" + rid + "&status=3");
		return rid;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String next(android.app.Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Gives the class name for an explicit intent, the data string for one without a component
		// such as a link to open, and null when nothing was started.
		return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	@Test
	public void categoryGridRefreshesLoadsMoreAndGoesBack() throws Exception {
		// Twenty-one manuscripts in type 15 and one in type 14: one more than the page of 20, so
		// type 15 needs a second page.
		for (int i = 0; i < 21; i++) {
			publish("人物" + i, 15);
		}
		publish("奇趣", 14);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyGridView grid = main.findViewById(R.id.mygridview);
		// img_prw opens type 15; the grid replaces the type panel and a back button appears.
		main.findViewById(R.id.img_prw).performClick();
		Server.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20);
		assertEquals(View.GONE, main.findViewById(R.id.typepanel).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.square_back).getVisibility());

		grid.setSelection(19);
		idle();
		// Moving to the last item and reporting an idle scroll loads the next page, whose single
		// item is the oldest one, 人物0, at position 20.
		grid.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Server.waitFor(() -> grid.getAdapter().getCount() == 21);
		assertEquals("人物0", ((TextView) grid.getAdapter().getView(20, null, grid).findViewById(R.id.txt_description)).getText());

		publish("人物新", 15);
		grid.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 800 while at the top pulls to refresh; the new manuscript comes
		// first and the grid goes back to one page of 20.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 800, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 800, 0));
		Server.waitFor(() -> "人物新".equals(((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txt_description)).getText().toString()));
		assertEquals(20, grid.getAdapter().getCount());

		// Back steps out: to the type panel, then, after opening type 14 with its one item, back
		// to the panel again, then the exit tip, and the next press finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.typepanel).getVisibility());
		assertEquals(View.GONE, grid.getVisibility());
		main.findViewById(R.id.img_pqq).performClick();
		Server.waitFor(() -> grid.getAdapter().getCount() == 1);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(app.getString(R.string.app_exit_tip), ShadowToast.getTextOfLatestToast());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void squareButtonsOpenTheirScreensAndAnItemItsDetails() throws Exception {
		publish("美食", 13);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The two arrays are paired by index, so they must keep the same length and order.
		int[] buttons = { R.id.btn_touser, R.id.btn_square_publish, R.id.img_toupload, R.id.img_tocamera, R.id.img_tofolder, R.id.img_tosetting };
		Class<?>[] screens = { UserInfoActivity.class, EditActivity.class, UploadActivity.class, MyCameraActivity.class, MaterialsActivity.class, SettingsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), next(main));
		}
		MyGridView grid = main.findViewById(R.id.mygridview);
		main.findViewById(R.id.img_pms).performClick();
		Server.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// The item click below uses a laid-out child, so idle() first lets the grid lay out.
		idle();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SquareDetailsActivity.class.getName(), details.getComponent().getClassName());
		// A result of code 1 with comment_num 7 updates the count text of the tapped item.
		shadowOf(main).receiveResult(details, 1, new Intent().putExtra("comment_num", 7));
		assertEquals("7", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.txt_counts)).getText());
	}

	@Test
	public void noticeSlidesInOpensAndStaysClosed() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View notice = main.findViewById(R.id.notice_view);
		// The notice becomes visible once it is loaded, and its image view then holds a bitmap.
		Server.waitFor(() -> notice.getVisibility() == View.VISIBLE);
		assertTrue(((BitmapDrawable) ((android.widget.ImageView) main.findViewById(R.id.img_notice)).getDrawable()).getBitmap() != null);
		main.findViewById(R.id.img_notice).performClick();
		// Tapping the image opens the notice link as an intent with a data string.
		assertEquals(Server.URL + "/notice/3", next(main));
		main.findViewById(R.id.btn_close_notice).performClick();
		idle();
		assertEquals(View.GONE, notice.getVisibility());

		// A new MainActivity, given two seconds, still keeps the notice hidden, so the close is
		// remembered beyond the activity that was closed.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		Thread.sleep(2000);
		idle();
		assertEquals(View.GONE, again.findViewById(R.id.notice_view).getVisibility());
	}

	@Test
	public void newerVersionAsksToUpdateUnlessIgnored() {
		// With the ignore pref removed and APPNAME set, the check finds version 1.1 on the server.
		Globle.delPref(app, "ignoredVersionCode");
		Globle.APPNAME = "ipai";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Server.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本1.1，请更新！", shadowOf(dialog).getMessage());
		// The positive button opens the download URL with the app name appended.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Globle.URL_DOWNLOAD + "&appname=ipai", next(main));
		((CheckBox) dialog.findViewById(R.id.chk_ignore)).setChecked(true);
		// With the ignore box checked, the negative button stores the offered code 2.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, Globle.getPref(app, "ignoredVersionCode", 0));

		ShadowDialog.reset();
		// A new MainActivity runs the check again; after a short wait and idle(), no dialog has
		// appeared, because the offered code is the ignored one.
		Robolectric.buildActivity(MainActivity.class).setup();
		Server.waitFor(() -> Globle.getPref(app, "ignoredVersionCode", 0) == 2);
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void detailsShowTheManuscriptCommentsAndPublish() throws Exception {
		File video = new File(app.getCacheDir(), "clip.mp4");
		new FileOutputStream(video).close();
		// One picture and one empty video give the details list two material rows.
		int rid = publish("详情", 12, MaterialsJobsTest.picture(app.getCacheDir(), "d.jpg", 200, 150), video);
		CommentUtil comments = new CommentUtil();
		// Twelve comments; the first page shows ten, newest first, so row 4 holds 评论11.
		for (int i = 0; i < 12; i++) {
			comments.submit(rid, "评论" + i);
		}
		SquareDetailsActivity details = Robolectric.buildActivity(SquareDetailsActivity.class,
				new Intent(app, SquareDetailsActivity.class).putExtra("id", rid)).setup().get();
		ListView list = details.findViewById(R.id.list_square_materials);
		// header, two materials, the count row and ten comments
		Server.waitFor(() -> list.getCount() == 14);
		assertEquals("详情", ((TextView) details.findViewById(R.id.tv_head_title)).getText());
		assertEquals("济南市 历下区", ((TextView) details.findViewById(R.id.tv_head_location)).getText().toString());
		assertEquals("评论11", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.tv_comment_coment)).getText());

		list.setSelection(13);
		idle();
		// Scrolling to the end and reporting idle loads the remaining two comments: 14 rows become
		// 16.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Server.waitFor(() -> list.getCount() == 16);

		// With the comment field empty, publishing only shows the tip toast.
		details.findViewById(R.id.btn_detail_publish).performClick();
		assertEquals(app.getString(R.string.edit_comment_tip), ShadowToast.getTextOfLatestToast());
		((EditText) details.findViewById(R.id.edt_detail_comment)).setText("新评论");
		// The new comment is shown at row 4, the first comment row, and the list grows to 17.
		details.findViewById(R.id.btn_detail_publish).performClick();
		Server.waitFor(() -> list.getCount() == 17);
		assertEquals(app.getString(R.string.comment_success), ShadowToast.getTextOfLatestToast());
		assertEquals("新评论", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.tv_comment_coment)).getText());

		// After the reset the stored app key is replaced with expired, and the next publish ends
		// with the session-expired toast.
		Statics.reset();
		UserManager.getInstance(app);
		Globle.setPref(app, UserManager.PREF_KEY_LOGGEDAPPKEY, "expired");
		((EditText) details.findViewById(R.id.edt_detail_comment)).setText("无会话");
		details.findViewById(R.id.btn_detail_publish).performClick();
		Server.waitFor(() -> app.getString(R.string.comment_failure_session_expire).equals(ShadowToast.getTextOfLatestToast()));

		// Row 2 is the second material; the preview opens at material index 1, the row index minus
		// the header row.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent preview = shadowOf(details).getNextStartedActivity();
		assertEquals(1, preview.getIntExtra("position", -1));
		details.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Back returns comment_num 13: the 12 seeded comments plus the one published; the expired
		// attempt is not counted.
		assertEquals(13, shadowOf(details).getResultIntent().getIntExtra("comment_num", 0));
	}

	@Test
	public void previewPagesThroughAttachments() throws Exception {
		ArrayList<FileBean> list = new ArrayList<FileBean>();
		FileBean photo = new FileBean();
		photo.setmType(Globle.MATERIAL_TYPE_PHOTO);
		// The photo is loaded from the server by URL; the video file is never fetched, since only
		// the player intent is checked.
		photo.setmUrl(Server.URL + "/files/notice.png");
		photo.setmDescription("横幅");
		photo.setmAddress("济南市历下区");
		photo.setmCreateTime(1700000000000L);
		FileBean video = new FileBean();
		video.setmType(Globle.MATERIAL_TYPE_VIDEO);
		video.setmUrl(Server.URL + "/files/v.mp4");
		list.add(photo);
		list.add(video);
		SquarePreviewActivity preview = Robolectric.buildActivity(SquarePreviewActivity.class,
				new Intent(app, SquarePreviewActivity.class).putExtra("list", list).putExtra("position", 0)).setup().get();
		MyGallery gallery = preview.findViewById(R.id.mygallery);
		idle();
		// Page, location and description all come from item 0.
		assertEquals("1/2", ((TextView) preview.findViewById(R.id.txt_page)).getText().toString());
		assertEquals("济南市历下区", ((TextView) preview.findViewById(R.id.txt_location)).getText().toString());
		assertEquals("横幅", ((TextView) preview.findViewById(R.id.txt_desc)).getText().toString());
		// The view for item 0 must become a MyImageView holding the downloaded bitmap.
		Server.waitFor(() -> {
			View v = gallery.getAdapter().getView(0, null, gallery);
			return v instanceof MyImageView && ((MyImageView) v).getDrawable() instanceof BitmapDrawable;
		});
		gallery.setSelection(1);
		idle();
		assertEquals("2/2", ((TextView) preview.findViewById(R.id.txt_page)).getText().toString());
		gallery.getAdapter().getView(1, null, gallery).performClick();
		Intent play = shadowOf(preview).getNextStartedActivity();
		assertEquals("video/*", play.getType());
	}

	@Test
	public void previewPutsEachPictureInItsOwnItem() throws Exception {
		ArrayList<FileBean> list = new ArrayList<FileBean>();
		// Two widths, 200 and 120, so each item can be recognised by the bitmap it receives.
		for (int width : new int[] { 200, 120 }) {
			File f = MaterialsJobsTest.picture(app.getCacheDir(), "p" + width + ".jpg", width, 90);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("type", Globle.MATERIAL_TYPE_PHOTO));
			int id = new MyHttpClient().upload(Globle.URL_UPLOAD, pairs, "userfile", f.getPath()).getJSONObject("value").getInt("id");
			FileBean photo = new FileBean();
			photo.setmType(Globle.MATERIAL_TYPE_PHOTO);
			photo.setmUrl(Server.URL + "/files/" + id + ".jpg");
			list.add(photo);
		}
		SquarePreviewActivity preview = Robolectric.buildActivity(SquarePreviewActivity.class,
				new Intent(app, SquarePreviewActivity.class).putExtra("list", list)).create().get();
		// both items are made before either picture arrives
		MyGallery gallery = preview.findViewById(R.id.mygallery);
		MyImageView first = (MyImageView) gallery.getAdapter().getView(0, null, gallery);
		MyImageView second = (MyImageView) gallery.getAdapter().getView(1, null, gallery);
		// Each view must end up with its own download: the first 200 wide, the second 120 wide.
		Server.waitFor(() -> ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth() == 200
				&& ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth() == 120);
	}

	@Test
	public void olderCommentsLoadAfterAFailedRefresh() throws Exception {
		int rid = publish("刷新失败", 11);
		CommentUtil util = new CommentUtil();
		for (int i = 0; i < 12; i++) {
			util.submit(rid, "第" + i + "条");
		}
		org.robolectric.android.controller.ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class,
				new Intent(app, CommentsActivity.class).putExtra("tid", rid)).setup();
		MyListView list = controller.get().findViewById(R.id.list_comments);
		// Eleven rows: the ten comments of the first page and one more row.
		Server.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		// The admin call makes the comment list request busy, so the refresh on resume fails and
		// the empty tip shows.
		Server.admin("busy?api=comment/list");
		controller.pause().resume();
		Server.waitFor(() -> controller.get().findViewById(R.id.txt_null_tip).getVisibility() == View.VISIBLE);
		list.setSelection(10);
		idle();
		// Loading older comments still works after that failed refresh, and 第0条 appears at row 2.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Server.waitFor(() -> "第0条".equals(((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tv_comment_coment)).getText().toString()));
	}

	@Test
	public void commentsScreenLoadsOlderAndPublishes() throws Exception {
		int rid = publish("评论页", 11);
		CommentUtil util = new CommentUtil();
		for (int i = 0; i < 12; i++) {
			util.submit(rid, "第" + i + "条");
		}
		CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
				new Intent(app, CommentsActivity.class).putExtra("tid", rid)).setup().get();
		MyListView list = comments.findViewById(R.id.list_comments);
		Server.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
		list.setSelection(10);
		idle();
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The two oldest of the twelve load: 11 rows become 13.
		Server.waitFor(() -> list.getAdapter().getCount() == 13);

		((EditText) comments.findViewById(R.id.edt_comment)).setText("新的一条");
		// A published comment appears at row 1, and the list reaches 14.
		comments.findViewById(R.id.btn_publish).performClick();
		Server.waitFor(() -> list.getAdapter().getCount() == 14);
		assertEquals("新的一条", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_comment_coment)).getText());
		comments.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Back returns comments_count as the string 13: 12 seeded plus the new one.
		assertEquals("13", shadowOf(comments).getResultIntent().getStringExtra("comments_count"));
	}
}
