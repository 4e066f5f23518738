/*
 * Robolectric tests that drive the user page, the settings screen and the lock-pattern screen
 * against the test Server. Each test starts from `setUp`, which starts the server, clears shared
 * singletons through `Statics.reset` and takes a fresh username. `login` registers that name,
 * which also logs it in online, and then loads its profile. Each test then opens an activity,
 * clicks its views or preferences, and checks the resulting toasts, dialogs, started intents and
 * stored preferences. Work that runs on background threads is awaited with `Server.waitFor`
 * polling a condition, and dialog clicks are followed by idling the main looper.
 */
package com.belbevik.paike.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.paike.PaikeTestRunner;
import com.belbevik.paike.Server;
import com.belbevik.paike.Statics;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.view.MyListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(PaikeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UserSettingsJobsTest.NoSandboxActivities.class)
public class UserSettingsJobsTest {

	/** The host's check for SDK-sandbox activities, which ActivityGroup's embedded start reaches. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandboxActivities {
		/**
		 * Returns false for every intent, so each intent is handled as an ordinary activity
		 * intent.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * The application context; it is also used to read string resources by id and the stored
	 * preferences.
	 */
	Application app;
	UserManager users;
	/**
	 * Unique per run, so that `register` is not refused because the username already exists on the
	 * server.
	 */
	String name;

	@Before
	public void setUp() {
		Server.start();
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		// Marks external storage as mounted before any activity is built in the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		users = UserManager.getInstance(app);
		// An "i" followed by at most eight digits, because of the modulo 100000000.
		name = "i" + System.nanoTime() % 100000000;
	}

	/**
	 * `register` leaves the user logged in online, and `getUserInfo` then fills in the current
	 * user's profile from the server.
	 */
	private void login() {
		users.register(name, "secret1", name + "@example.com");
		users.getUserInfo();
	}

	/**
	 * Reads the text of the `TextView` with the given id in the given activity.
	 */
	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the positive button of the newest dialog. Idling the main looper afterwards runs
	 * whatever the click posted before the caller makes its assertions.
	 */
	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void userPageShowsProfileAndMessagesAndSavesEdits() {
		login();
		// Eleven messages are more than one page of ten, so the list needs a footer click to load
		// the rest.
		for (int i = 0; i < 11; i++) {
			Server.admin("message?username=" + name + "&text=m" + i);
		}
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals(name, text(info, R.id.txt_name));
		assertEquals("保密", text(info, R.id.txt_gender));
		assertEquals("拍客", text(info, R.id.txt_shenfen));
		assertEquals("新手", text(info, R.id.txt_jibie));
		MyListView list = info.findViewById(R.id.list_msglist);
		// the header, ten messages and the footer
		Server.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		// Position 1 is the first message after the header, and it is the newest one, `m10`.
		assertEquals("m10", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt_content)).getText().toString());
		// Clicking the footer asks for the next page. The new count is awaited because the load
		// finishes on another thread.
		list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
		Server.waitFor(() -> list.getAdapter().getCount() == 14);
		// A second footer click finds no more messages, so the page shows the "finished" footer.
		list.performItemClick(list.getAdapter().getView(13, null, list), 13, 13);
		Server.waitFor(() -> list.findViewById(R.id.relative_footer_finished).getVisibility() == android.view.View.VISIBLE);

		// With the edit tab open, each save validates the qq field before the mobile field. A
		// four-digit qq is refused, and with a five-digit qq a three-digit mobile is refused.
		info.findViewById(R.id.btn_tab_editinfo).performClick();
		((EditText) info.findViewById(R.id.txt_qq)).setText("1234");
		info.findViewById(R.id.btn_save).performClick();
		assertEquals("QQ格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) info.findViewById(R.id.txt_qq)).setText("12345");
		((EditText) info.findViewById(R.id.txt_mobile)).setText("123");
		info.findViewById(R.id.btn_save).performClick();
		assertEquals("手机格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) info.findViewById(R.id.txt_mobile)).setText("13800138000");
		((EditText) info.findViewById(R.id.txt_realname)).setText("李四");
		info.findViewById(R.id.btn_save).performClick();
		// Only after a save that passes validation does the page send the edits and show the saved
		// toast.
		Server.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the local qq first means the assertions below can only pass if `getUserInfo`
		// read the saved values back from the server.
		users.getCurrentUser().setQq("");
		users.getUserInfo();
		assertEquals("12345", users.getCurrentUser().getQq());
		assertEquals("李四", users.getCurrentUser().getName());

		// Logout asks for confirmation. Confirming opens the login page, sets the status to not
		// logged in and stores an empty app key.
		info.findViewById(R.id.btn_logout).performClick();
		confirm();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertEquals(UserManager.STATUS_NOT_LOGEDIN, users.getLoginStatus());
		assertEquals("", Globle.getPref(app, UserManager.PREF_KEY_LOGGEDAPPKEY, ""));
	}

	@Test
	public void avatarFromTheGalleryIsCroppedUploadedAndFetchedAgain() throws Exception {
		login();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		// The photo row opens a chooser dialog. Item 1 starts the gallery with
		// `ACTION_GET_CONTENT`, and item 0 starts the camera.
		info.findViewById(R.id.relative_3).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A picked image URI is not uploaded directly; the page first sends it to a crop activity.
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xffc62828);
		// The crop result carries a 200×200 bitmap in the "data" extra. It is uploaded and saved
		// as `<Globle.getPath>/<USER_INFO>/<user id>.jpg`.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Server.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(Globle.getPath(app) + "/" + Globle.USER_INFO + "/" + users.getCurrentUser().getId() + ".jpg").exists());

		// Dropping the cached avatar makes the new page fetch the picture from the server. The
		// width of 200 shows it is the one just uploaded.
		users.getCurrentUser().setAvatar(null);
		UserInfoActivity again = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		ImageView photo = again.findViewById(R.id.img_user_photo);
		Server.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(200, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// the camera's shot goes to the file the app names, then to the crop
		again.findViewById(R.id.relative_3).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent camera = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes its shot to `<Globle.getPath>/camera.jpg`. The test places an 80×60
		// picture there itself, and the result intent is null.
		assertEquals(Globle.getPath(app) + "/camera.jpg", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		MaterialsJobsTest.picture(new File(Globle.getPath(app)), "camera.jpg", 80, 60);
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		Intent cropShot = shadowOf(again).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", cropShot.getAction());
		// Once the shot has been handed to the crop activity, `camera.jpg` is deleted.
		assertTrue(!new File(Globle.getPath(app), "camera.jpg").exists());
		// a crop app that hands back no picture leaves the page as it is
		shadowOf(again).receiveResult(cropShot, Activity.RESULT_OK, new Intent().putExtra("return-data", false));
		assertTrue(!again.isFinishing());
	}

	/**
	 * Waits until the newest dialog is an `AlertDialog` showing exactly this message, then
	 * dismisses it before the next check.
	 */
	private void dialogSays(String message) {
		Server.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& message.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
		ShadowDialog.getLatestDialog().dismiss();
	}

	/**
	 * `SettingsActivity` hosts `Settings` as an embedded activity registered under the id
	 * "settings".
	 */
	private Settings settings(SettingsActivity host) {
		return (Settings) host.getLocalActivityManager().getActivity("settings");
	}

	/**
	 * Calls the click handler directly with the preference whose key is the given string resource.
	 */
	private void click(Settings settings, int key) {
		Preference pref = settings.findPreference(app.getString(key));
		settings.onPreferenceClick(pref);
	}

	@Test
	public void settingsEntriesDoTheirJobs() throws Exception {
		SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Settings settings = settings(host);
		// Before anyone has logged in, the login entry shows `user_login_title`. Clicking it
		// starts `UserLoginActivity`, and the start is recorded on the application, not on the
		// host activity.
		assertEquals(app.getString(R.string.user_login_title), settings.findPreference(app.getString(R.string.user_login_key)).getTitle());
		click(settings, R.string.user_login_key);
		assertEquals(UserLoginActivity.class.getName(), shadowOf(host.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// Before `NOTICE_DETAIL_URL` is assigned here, the notice entry only shows the
		// `notice_error` toast. Afterwards it starts an activity whose data is that URL.
		click(settings, R.string.last_notice_key);
		assertEquals(app.getString(R.string.notice_error), ShadowToast.getTextOfLatestToast());
		Globle.NOTICE_DETAIL_URL = Server.URL + "/notice/3";
		click(settings, R.string.last_notice_key);
		assertEquals(Globle.NOTICE_DETAIL_URL, shadowOf(host.getApplication()).getNextStartedActivity().getDataString());

		click(settings, R.string.guide_key);
		// The guide is started with the extra `FROM` set to "settings".
		assertEquals("settings", shadowOf(host.getApplication()).getNextStartedActivity().getStringExtra("FROM"));
		click(settings, R.string.aboutus_key);
		Intent about = shadowOf(host.getApplication()).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), about.getComponent().getClassName());
		// Building the about page from the recorded intent checks that it sets up with that
		// intent.
		Robolectric.buildActivity(AboutUsActivity.class, about).setup();

		// A server version code of 2 is reported as a new version by its name, a code of 1 as
		// already up to date, and a code of 0 with an empty name as an error toast.
		Server.admin("version?code=2&name=1.1&notes=");
		click(settings, R.string.version_key);
		dialogSays("发现新版本1.1，请更新！");
		Server.admin("version?code=1&name=1.0&notes=");
		click(settings, R.string.version_key);
		dialogSays("当前已是最新版本!");
		Server.admin("version?code=0&name=&notes=");
		click(settings, R.string.version_key);
		Server.waitFor(() -> "检查版本出错".equals(ShadowToast.getTextOfLatestToast()));
		// Restores the version 2 / 1.1 that `NetworkJobsTest` also leaves on the server.
		Server.admin("version?code=2&name=1.1&notes=");

		// A 40×40 picture in `.thumb` gives the cache a nonzero size. A new settings screen
		// computes that size into the clean entry's summary on another thread.
		File thumbs = new File(Globle.getPath(app), ".thumb");
		thumbs.mkdirs();
		MaterialsJobsTest.picture(thumbs, "t.jpg", 40, 40);
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Settings settings2 = settings(again);
		Preference clean = settings2.findPreference(app.getString(R.string.clean_key));
		Server.waitFor(() -> String.valueOf(clean.getSummary()).contains("当前缓存大小") && !String.valueOf(clean.getSummary()).endsWith("0B"));
		// Cleaning after confirmation deletes the `.thumb` folder and shows a size of 0B.
		click(settings2, R.string.clean_key);
		confirm();
		Server.waitFor(() -> String.valueOf(clean.getSummary()).endsWith("当前缓存大小0B"));
		assertTrue(!thumbs.exists());

		// Registering logs the user in, and `onResume` then switches the login entry to
		// `user_login_title2`. Clicking it now opens the user page instead of the login page.
		users.register(name, "secret1", name + "@example.com");
		settings2.onResume();
		assertEquals(app.getString(R.string.user_login_title2), settings2.findPreference(app.getString(R.string.user_login_key)).getTitle());
		click(settings2, R.string.user_login_key);
		assertEquals(UserInfoActivity.class.getName(), shadowOf(again.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lockPatternShowsItsPrompts() {
		// The "action" extra chooses the prompt: "set" asks for a new pattern, and "check" asks
		// for the old one.
		LockPatternActivity set = Robolectric.buildActivity(LockPatternActivity.class,
				new Intent(app, LockPatternActivity.class).putExtra("action", "set")).setup().get();
		assertEquals("绘制解锁图案", text(set, R.id.txt_msg));
		LockPatternActivity check = Robolectric.buildActivity(LockPatternActivity.class,
				new Intent(app, LockPatternActivity.class).putExtra("action", "check")).setup().get();
		assertEquals("请输入旧图案", text(check, R.id.txt_msg));
	}
}
