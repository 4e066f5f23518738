/*
 * Covers the entry flow: where the splash screen forwards, the user guide pager, and the login and
 * register forms with their checks. setUp starts the test server, resets statics, mounts external
 * storage and makes a per-test user name, but registers nobody, so each test decides whether a
 * logged-in user exists. splash() builds StartActivity, runs one second of main-looper time and
 * returns the intent it started; calling it several times in one test shows how the target changes
 * with first run and login. The form tests fill the fields, press submit and then read the toast
 * or the started activity.
 */
package com.belbevik.paike.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belbevik.paike.PaikeTestRunner;
import com.belbevik.paike.Server;
import com.belbevik.paike.Statics;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.TextFile;
import com.belbevik.paike.view.MyGallery;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(PaikeTestRunner.class)
public class StartJobsTest {
	Application app;
	String name;

	@Before
	public void setUp() throws Exception {
		Server.start();
		Statics.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// The s prefix plus up to eight digits of nanoTime gives each test its own user name.
		name = "s" + System.nanoTime() % 100000000;
	}

	private Intent splash() {
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// StartActivity must have finished within one second of looper time; its started intent is
		// read only after that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void splashForwardsByFirstRunAndLoginAndReportsTheInstallOnce() throws Exception {
		// The first run goes to the guide, marked FROM start.
		Intent first = splash();
		assertEquals(UserGuideActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("start", first.getStringExtra("FROM"));
		// The install report writes the app key into a file under the files folder; waiting for it
		// shows the first-run report is done.
		String stat = app.getFilesDir() + File.separator + Globle.TMP_FILE_INSTATLL_STAT;
		Server.waitFor(() -> Globle.APP_KEY.equals(TextFile.read(stat)));
		// A later launch is no longer a first run, and with nobody logged in it goes to login with
		// MainActivity as the target.
		Intent second = splash();
		assertEquals(UserLoginActivity.class.getName(), second.getComponent().getClassName());
		assertEquals(MainActivity.class, second.getSerializableExtra("targetClass"));

		// After registering and a reset of statics, the third launch goes straight to
		// MainActivity.
		UserManager.getInstance(app).register(name, "secret1", name + "@example.com");
		Statics.reset();
		assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());

		Thread.sleep(300);
		// Three launches, yet only one install is counted for this app key.
		assertEquals("{\"code\":1,\"value\":1}", Server.admin("installs?uid=" + Globle.APP_KEY));
	}

	@Test
	public void guidePagesToItsStartButton() {
		Intent intent = new Intent(app, UserGuideActivity.class).putExtra("FROM", "start");
		UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
		MyGallery gallery = guide.findViewById(R.id.mygallery);
		Button start = guide.findViewById(R.id.btn_start);
		// Four pages; start is hidden on index 2 and shown on index 3, the last.
		assertEquals(4, gallery.getCount());
		gallery.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, start.getVisibility());
		gallery.setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// Opened from settings, start finishes the guide without opening login.
		intent.putExtra("FROM", "settings");
		guide = Robolectric.buildActivity(UserGuideActivity.class, intent).setup().get();
		guide.findViewById(R.id.btn_start).performClick();
		assertTrue(guide.isFinishing());
		assertNull(shadowOf(guide).getNextStartedActivity());
	}

	private UserLoginActivity login(String user, String password, Intent intent) {
		// A new activity per attempt, so fields and state from the previous attempt do not carry
		// over.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.txt_username)).setText(user);
		((EditText) login.findViewById(R.id.txt_password)).setText(password);
		login.findViewById(R.id.btn_login_submit).performClick();
		return login;
	}

	private void toast(String text) {
		// Waits instead of asserting, because this toast follows a server reply.
		Server.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginChecksItsFieldsAndOpensTheTarget() throws Exception {
		UserManager.getInstance(app).register(name, "secret1", name + "@example.com");
		Statics.reset();
		Intent toMain = new Intent(app, UserLoginActivity.class).putExtra("targetClass", MainActivity.class);
		// Empty name or password is caught before any request, so the toast is checked at once.
		login("", "x", toMain);
		assertEquals("请填写用户名", ShadowToast.getTextOfLatestToast());
		login(name, "", toMain);
		assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
		// Unknown user and wrong password are reported after a server reply, so those toasts are
		// waited for.
		login("nobody" + name, "secret1", toMain);
		toast("用户不存在");
		login(name, "wrong1", toMain);
		toast("用户名或密码错误");

		// Success opens the target, sets the current user and saves the city list in the external
		// cache.
		UserLoginActivity ok = login(name, "secret1", toMain);
		toast("登录成功");
		Intent next = shadowOf(ok).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(name, UserManager.getInstance(app).getCurrentUser().getUsername());
		File cities = new File(app.getExternalCacheDir(), Globle.TMP_FILE_CITIES);
		Server.waitFor(() -> cities.exists());
		assertTrue(TextFile.read(cities.getPath()).contains("济南市"));

		// Without a target class, a successful login finishes with result code 1.
		UserLoginActivity back = login(name, "secret1", new Intent(app, UserLoginActivity.class));
		Server.waitFor(() -> back.isFinishing());
		assertEquals(1, shadowOf(back).getResultCode());
	}

	@Test
	public void loginShowsPasswordAndLinksToRegister() {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		EditText password = login.findViewById(R.id.txt_password);
		((CheckBox) login.findViewById(R.id.chk_showpass)).setChecked(true);
		// Checking the box switches the field to a visible password; unchecking it restores the
		// password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		((CheckBox) login.findViewById(R.id.chk_showpass)).setChecked(false);
		assertTrue((password.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
		((TextView) login.findViewById(R.id.txt_register)).performClick();
		assertEquals(UserRegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	private UserRegisterActivity register(String user, String password, String confirm, String email) {
		// A new activity per attempt, with all four fields set before submit.
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		((EditText) register.findViewById(R.id.txt_username)).setText(user);
		((EditText) register.findViewById(R.id.txt_password)).setText(password);
		((EditText) register.findViewById(R.id.txt_password_confirm)).setText(confirm);
		((EditText) register.findViewById(R.id.txt_email)).setText(email);
		register.findViewById(R.id.btn_register_submit).performClick();
		return register;
	}

	@Test
	public void registerChecksEachRuleThenLogsIn() {
		String email = name + "@example.com";
		// Each call breaks one rule in turn: two characters is under the 3 to 15 range, a space is
		// not allowed, five characters is under the six-character minimum, the two passwords
		// differ, and mail is not an email address.
		register("ab", "secret1", "secret1", email);
		assertEquals("用户名长度范围是3~15个字符，请重新输入！", ShadowToast.getTextOfLatestToast());
		register("a b", "secret1", "secret1", email);
		assertEquals("用户名格式不合法，请重新输入！", ShadowToast.getTextOfLatestToast());
		register(name, "12345", "12345", email);
		assertEquals("密码长度至少为6位", ShadowToast.getTextOfLatestToast());
		register(name, "secret1", "secret2", email);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		register(name, "secret1", "secret1", "mail");
		assertEquals("邮箱格式不正确，请重新输入！", ShadowToast.getTextOfLatestToast());

		// A valid form registers, logs in online and opens MainActivity.
		UserRegisterActivity ok = register(name, "secret1", "secret1", email);
		toast("注册成功");
		assertEquals(MainActivity.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
		assertEquals(UserManager.STATUS_LOGEDIN_ONLINE, UserManager.getInstance(app).getLoginStatus());
		// The same name is refused even with a different email, and the app key stored by the
		// first registration stays set.
		register(name, "secret1", "secret1", "x" + email);
		toast("用户名已存在");
		assertFalse(Globle.getPref(app, UserManager.PREF_KEY_LOGGEDAPPKEY, "").isEmpty());
	}
}
