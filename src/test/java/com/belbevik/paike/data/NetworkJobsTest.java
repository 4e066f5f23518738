/*
 * Tests of the network side of the data layer against the test Server: account registration and
 * the three kinds of login, profile and message paging, avatar upload, comments, the upload task
 * and the version check. `setUp` starts the server, clears singletons and picks a unique username,
 * and most tests register it first so that requests carry a logged-in session. Two helpers build
 * test data: `manuscript` writes a local manuscript with its file rows to `DBHelper`, and
 * `publish` submits one to the server and returns its id. Background work is awaited with
 * `Server.waitFor` before its results are checked.
 */
package com.belbevik.paike.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.belbevik.paike.PaikeTestRunner;
import com.belbevik.paike.Server;
import com.belbevik.paike.Statics;
import com.belbevik.paike.activity.MaterialsJobsTest;
import com.belbevik.paike.bean.CommentBean;
import com.belbevik.paike.bean.MsgBean;
import com.belbevik.paike.utils.MyHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(PaikeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkJobsTest {
	Application app;
	UserManager users;
	String name;

	@Before
	public void setUp() {
		Server.start();
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		users = UserManager.getInstance(app);
		// A "u" and up to eight digits, so each run registers a name the server has not seen.
		name = "u" + System.nanoTime() % 100000000;
	}

	@Test
	public void registerAndLogin() {
		assertEquals(UserManager.RESULT_SUCCESS, users.register(name, "secret1", name + "@example.com"));
		assertEquals(UserManager.STATUS_LOGEDIN_ONLINE, users.getLoginStatus());
		assertEquals(name, users.getCurrentUser().getUsername());
		// A taken username is refused even with a different password and email.
		assertEquals(UserManager.RESULT_REGISTER_USERNAME_EXISTS, users.register(name, "x12345", "o" + name + "@example.com"));

		assertEquals(UserManager.RESULT_LOGIN_UNKNOWNUSER, users.login("nobody" + name, "secret1", UserManager.AccountType.DEFAULT));
		assertEquals(UserManager.RESULT_LOGIN_PASSWORDINCORRECT, users.login(name, "wrong", UserManager.AccountType.DEFAULT));
		assertEquals(UserManager.RESULT_SUCCESS, users.login(name, "secret1", UserManager.AccountType.DEFAULT));
		// Each successful login stores a new app key. After `loginByAppKey` has replaced the key,
		// putting the earlier one back is refused as expired.
		String key = Globle.getPref(app, UserManager.PREF_KEY_LOGGEDAPPKEY, "");
		assertEquals(UserManager.RESULT_SUCCESS, users.loginByAppKey());
		// each login hands out a fresh key; the old one has expired
		String fresh = Globle.getPref(app, UserManager.PREF_KEY_LOGGEDAPPKEY, "");
		assertTrue(!fresh.equals(key));
		Globle.setPref(app, UserManager.PREF_KEY_LOGGEDAPPKEY, key);
		assertEquals(UserManager.RESULT_LOGINBYKEY_APPKEY_EXPIRE, users.loginByAppKey());

		// a Chinese name logs in under that name after registering
		assertEquals(UserManager.RESULT_SUCCESS, users.register("记者" + name, "secret1", "c" + name + "@example.com"));
		assertEquals("记者" + name, users.getCurrentUser().getUsername());
	}

	@Test
	public void userInfoMessagesAndAvatar() throws Exception {
		users.register(name, "secret1", name + "@example.com");
		assertEquals(UserManager.RESULT_SUCCESS, users.setUserInfo("张三", "12345", "13800138000", "爱拍照 & 写稿"));
		// Clearing the local qq makes the next assertion prove it was read back from the server.
		// The "&" in the description checks that it survives the round trip.
		users.getCurrentUser().setQq("");
		assertEquals(UserManager.RESULT_SUCCESS, users.getUserInfo());
		assertEquals("张三", users.getCurrentUser().getName());
		assertEquals("12345", users.getCurrentUser().getQq());
		assertEquals("爱拍照 & 写稿", users.getCurrentUser().getDesc());

		for (int i = 0; i < 12; i++) {
			Server.admin("message?username=" + name + "&text=m" + i);
		}
		// An argument of 0 loads the newest page of ten, newest first, so the first entry is `m11`
		// of the twelve.
		assertEquals(UserManager.RESULT_SUCCESS, users.getUserMsg(0));
		ArrayList<MsgBean> first = users.getCurrentUser().getMsgs();
		assertEquals(10, first.size());
		assertEquals("m11", first.get(0).getContent());
		// Passing the id of the last loaded message loads older ones and adds them to the same
		// list. Asking again past the last one returns -2.
		assertEquals(UserManager.RESULT_SUCCESS, users.getUserMsg(first.get(9).getId()));
		assertEquals(13, users.getCurrentUser().getMsgs().size());
		assertEquals(-2, users.getUserMsg(users.getCurrentUser().getMsgs().get(12).getId()));

		// With no photo on the server yet, the result is `RESULT_UNKNOWN`.
		assertEquals(UserManager.RESULT_UNKNOWN, users.getUserPhoto());
		File photo = MaterialsJobsTest.picture(app.getCacheDir(), "avatar.jpg", 200, 200);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("type", Globle.MATERIAL_TYPE_PHOTO));
		// The file is posted in the "userfile" part, and the server answers with code 1. A second
		// fetch then returns the 200-pixel-wide picture.
		assertEquals(1, new MyHttpClient().upload(Globle.URL_USER_PHOTO, pairs, "userfile", photo.getPath()).getInt("code"));
		assertEquals(UserManager.RESULT_SUCCESS, users.getUserPhoto());
		assertEquals(200, users.getCurrentUser().getAvatar().getWidth());
	}

	@Test
	public void commentsArePostedCountedAndPaged() {
		users.register(name, "secret1", name + "@example.com");
		int tid = publish("评论测试");
		CommentUtil comments = new CommentUtil();
		int[] ids = new int[12];
		for (int i = 0; i < 12; i++) {
			ids[i] = comments.submit(tid, "第" + i + "条");
			assertTrue(ids[i] > 0);
		}
		assertEquals(12, comments.getCount(tid));
		ArrayList<CommentBean> newest = comments.getList(tid);
		assertEquals(10, newest.size());
		assertEquals("第11条", newest.get(0).getContent());
		assertEquals(name, newest.get(0).getFromUsername());
		// Asking for comments older than the tenth newest returns the remaining two. Asking for
		// comments newer than `ids[10]` returns only `ids[11]`, and asking past the newest returns
		// null.
		assertEquals(2, comments.getOlderList(tid, newest.get(9).getCommentID()).size());
		assertEquals("第11条", comments.getRecentList(tid, ids[10]).get(0).getContent());
		assertNull(comments.getRecentList(tid, ids[11]));

		// Dropping the session makes the next submit fail with `RESULT_SUBMIT_NOTLOGEDIN`.
		Statics.reset();
		assertEquals(CommentUtil.RESULT_SUBMIT_NOTLOGEDIN, new CommentUtil().submit(tid, "无会话"));
	}

	@Test
	public void uploadTaskSendsFilesThenTheManuscript() throws Exception {
		users.register(name, "secret1", name + "@example.com");
		File photo = MaterialsJobsTest.picture(app.getCacheDir(), "a.jpg", 320, 240);
		// One path exists and one does not. The task still succeeds, and the missing file is
		// counted as failed.
		long id = manuscript("上传测试", photo.getPath(), "/sdcard/missing.jpg");
		UploadTask task = UploadTaskManger.getInstance(app).addTask((int) id);
		UploadTaskManger.getInstance(app).startNextTask();
		Server.waitFor(() -> task.getStatus() == UploadTask.STATUS_SUCCEED || task.getStatus() == UploadTask.STATUS_FAILED);
		assertEquals(UploadTask.STATUS_SUCCEED, task.getStatus());

		DBHelper db = DBHelper.getInstance(app);
		// After the upload, the manuscript and its stored file row both carry the server's rid,
		// and the manuscript's status is 1.
		int rid = db.findManuscript(id).getRid();
		assertTrue(rid > 0);
		assertEquals(1, db.findManuscript(id).getStatus());
		assertTrue(db.findRawByPath(photo.getPath()).getAsInteger("rid") > 0);
		Intent last = null;
		boolean fullProgress = false;
		// Progress is broadcast as intents. One intent must show the whole file sent, and the last
		// one carries the count of failed files.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getLongExtra("amountSize", -1) == photo.length()
					&& intent.getLongExtra("amountTransferred", 0) >= photo.length()) {
				fullProgress = true;
			}
			last = intent;
		}
		assertTrue(fullProgress);
		assertEquals(1, last.getIntExtra("failedFilesCount", 0));
		String detail = new MyHttpClient().request(Globle.URL_MANUSCRIPT + rid);
		assertTrue(detail, detail.contains("上传测试") && detail.contains("creat_time"));
		// a manuscript without text sends none
		assertTrue(detail, detail.contains("\"content\":\"\""));
	}

	@Test
	public void uploadTaskWithALostSessionFails() throws Exception {
		users.register(name, "secret1", name + "@example.com");
		long id = manuscript("会话测试", MaterialsJobsTest.picture(app.getCacheDir(), "b.jpg", 32, 32).getPath());
		// After the reset, a new `UserManager` is loaded with an app key of "expired", so the
		// task's request is refused. The failure toast names the title and the lost session.
		Statics.reset();
		UserManager.getInstance(app);
		Globle.setPref(app, UserManager.PREF_KEY_LOGGEDAPPKEY, "expired");
		UploadTask task = UploadTaskManger.getInstance(app).addTask((int) id);
		task.start();
		Server.waitFor(() -> task.getStatus() == UploadTask.STATUS_FAILED);
		assertEquals("“会话测试”发布失败（会话失效）", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkVersionReadsTheServersVersion() {
		// `checkVersion` returns the code and name currently set on the server. The test then
		// restores the version 2 / 1.1 used elsewhere.
		Server.admin("version?code=7&name=1.7&notes=new");
		assertEquals(7, Globle.checkVersion().getVersionCode());
		assertEquals("1.7", Globle.checkVersion().getVersionName());
		Server.admin("version?code=2&name=1.1&notes=");
	}

	/** A local manuscript with one material per path. */
	private long manuscript(String title, String... paths) {
		// `addRaw` returns -1 for a path already stored, so each path must be distinct to get its
		// own file row.
		DBHelper db = DBHelper.getInstance(app);
		ContentValues m = new ContentValues();
		m.put("uid", users.getCurrentUser().getId());
		m.put("title", title);
		m.put("time", System.currentTimeMillis());
		// The manuscript is written with `typeid` 10 and status 0.
		m.put("typeid", 10);
		m.put("status", 0);
		long pid = db.addManuscript(m);
		for (String path : paths) {
			ContentValues raw = new ContentValues();
			raw.put("name", new File(path).getName());
			raw.put("path", path);
			raw.put("type", Globle.MATERIAL_TYPE_PHOTO);
			raw.put("status", 0);
			ContentValues link = new ContentValues();
			link.put("pid", pid);
			link.put("fid", db.addRaw(raw));
			db.addMaterial(link);
		}
		return pid;
	}

	/** A manuscript submitted to the server; returns its rid. */
	private int publish(String title) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("title", title));
		pairs.add(new BasicNameValuePair("content", "正文"));
		pairs.add(new BasicNameValuePair("annex", ""));
		try {
			// The new manuscript's id is read from `value.id` in the JSON reply. Any failure is
			// rethrown unchecked so the calling test stops.
			return new MyHttpClient().requestJson(Globle.URL_SUBMITS, pairs).getJSONObject("value").getInt("id");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
