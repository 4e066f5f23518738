/*
 * Runs the registration screen: the user fills in a username, a password, its confirmation and an
 * email, and each field is checked when it loses focus, with a short toast for the first problem
 * found. Pressing submit starts a RegisterThread whose prepare step runs all four checks again in
 * a fixed order. Each check stores the text it read in the shared String fields, and run sends
 * exactly those stored values to userManager.register. The integer result code then either opens
 * MainActivity or shows a matching error toast, while Back leads to the login screen.
 */
package com.belbevik.paike.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.ExitApplication;
import com.belbevik.paike.view.FrameTopBack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//用户注册界面
public class UserRegisterActivity extends BaseActivity {
	private EditText txt_username;
	private EditText txt_password;
	private EditText txt_password_confirm;
	private EditText txt_email;

	private ImageView img_username_icon;
	private ImageView img_password_icon;
	private ImageView img_passwordconfirm_icon;

	private Context context;
	private Button btn_register_submit;
	private FrameTopBack register_back;

	private ProgressDialog progressDialog;

	UserManager userManager;

	/**
	 * Last text read by the check methods. RegisterThread.run sends these values, so they are only
	 * current after prepare has run every check.
	 */
	String username;
	String password;
	String password_confirm;
	String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userregister);

		ExitApplication.getInstance().addActivity(this);
		context = this;

		userManager = UserManager.getInstance(context);

		txt_username = (EditText) findViewById(R.id.txt_username);
		txt_password = (EditText) findViewById(R.id.txt_password);
		txt_password_confirm = (EditText) findViewById(R.id.txt_password_confirm);
		txt_email = (EditText) findViewById(R.id.txt_email);

		img_username_icon = (ImageView) findViewById(R.id.img_username_icon);
		img_password_icon = (ImageView) findViewById(R.id.img_password_icon);
		img_passwordconfirm_icon = (ImageView) findViewById(R.id.img_passwordconfirm_icon);

		btn_register_submit = (Button) findViewById(R.id.btn_register_submit);
		register_back = (FrameTopBack) findViewById(R.id.register_back);

		// A new RegisterThread is made on every click, and its prepare step re-reads and re-checks
		// every field, including ones never focused.
		btn_register_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RegisterThread().start();
			}
		});

		register_back.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {
			@Override
			public void clickLeftTop() {
				goBack();
			}
		});
		// Each password-style field switches its icon to the _a drawable while focused and back to
		// _b on blur, then validates the text the user just left.
		txt_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					img_username_icon
							.setBackgroundResource(R.drawable.pic_login_text_name_a);
				} else {
					img_username_icon
							.setBackgroundResource(R.drawable.pic_login_text_name_b);
					checkUserName();
				}
			}
		});
		txt_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					img_password_icon
							.setBackgroundResource(R.drawable.pic_login_text_password_a);
				} else {
					img_password_icon
							.setBackgroundResource(R.drawable.pic_login_text_password_b);
					checkPassWord();
				}
			}
		});
		txt_password_confirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					img_passwordconfirm_icon
							.setBackgroundResource(R.drawable.pic_login_text_password_a);
				} else {
					img_passwordconfirm_icon
							.setBackgroundResource(R.drawable.pic_login_text_password_b);
					checkPassWordConfirm();
				}
			}
		});
		// The email field has no icon and is only validated when it loses focus.
		txt_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					checkEmail();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Back is routed to goBack so it behaves like the top bar's back button. Returning true
	 * consumes the key, so the system does not also close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Opens the login screen and finishes this activity so it does not stay in the back stack.
	 */
	private void goBack() {
		Intent intent = new Intent(context, UserLoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Checks run in the order empty, then length, then format, and stop at the first failure, so
	 * each call shows at most one toast. For example, "ab" is rejected for length and never
	 * reaches the format check.
	 */
	private boolean checkUserName() {
		boolean result = false;
		username = txt_username.getText().toString();
		if (username == null || "".equals(username)) {
			showToast("用户名不能为空！");
		} else {
			boolean b = this.checkUsernameLength(username);
			if (!b) {
				showToast("用户名长度范围是3~15个字符，请重新输入！");
			} else {
				b = this.checkUsernameFormat(username);
				if (!b) {
					showToast("用户名格式不合法，请重新输入！");
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean checkPassWord() {
		boolean result = false;
		password = txt_password.getText().toString();
		if (password == null || "".equals(password)) {
			showToast("密码不能为空");
		} else {
			if (password.length() < 6) {
				showToast("密码长度至少为6位");
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Compares against the password field as last stored by checkPassWord, so that check must run
	 * first. prepare keeps this order, which makes a stale or unset password read as a mismatch.
	 */
	private boolean checkPassWordConfirm() {
		boolean result = false;
		password_confirm = txt_password_confirm.getText().toString();
		if (password_confirm == null || "".equals(password_confirm)) {
			showToast("请再次输入密码");
		} else {
			if (!password_confirm.equals(password)) {
				showToast("两次输入密码不一致");
			} else {
				result = true;
			}
		}
		return result;
	}

	private boolean checkEmail() {
		boolean result = false;
		email = txt_email.getText().toString();
		if (email == null || "".equals(email)) {
			showToast("邮箱不能为空！");
		} else {
			boolean b = this.emailFormat(email);
			if (!b) {
				showToast("邮箱格式不正确，请重新输入！");
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Counts UTF-16 chars, with a valid range of 3 to 15 inclusive. For example, "abc" passes and
	 * a 16-char name fails.
	 */
	public static boolean checkUsernameLength(String username) {
		char[] char_arry = username.toCharArray();
		int length = char_arry.length;
		return length >= 3 && length <= 15;
	}

	/**
	 * Allows only word characters (letters, digits, underscore) and the CJK ideograph range U+4E00
	 * to U+9FA5. For example, "张三_1" passes, while "a b" fails because of the space.
	 */
	public static boolean checkUsernameFormat(String username) {
		String regex = "[\\w\u4e00-\u9fa5]+";
		return startCheck(regex, username);
	}

	/**
	 * matches() requires the whole string to fit the pattern, not just a part of it. The pattern
	 * is compiled again on every call.
	 */
	public static boolean startCheck(String reg, String string) {
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(string);
		return matcher.matches();
	}

	/**
	 * Needs word runs on both sides of "@" and at least one dot-separated part after the domain.
	 * For example, "a.b@x-y.com" matches, while "a@b" fails because there is no ".part" after "b".
	 */
	public static boolean emailFormat(String email) {
		boolean valid = true;
		final String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher mat = pattern.matcher(email);
		if (!mat.matches()) {
			valid = false;
		}
		return valid;
	}

	void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * prepare runs the four checks in order and calls cancel() at the first one that fails, so
	 * only that field's toast appears.
	 */
	class RegisterThread extends MyThread {
		@Override
		public void prepare() {
			if (!checkUserName()) {
				cancel();
			} else if (!checkPassWord()) {
				cancel();
			} else if (!checkPassWordConfirm()) {
				cancel();
			} else if (!checkEmail()) {
				cancel();
			} else {
				// The dialog is shown only when all four checks pass. The two true flags make it
				// indeterminate and cancelable.
				progressDialog = ProgressDialog.show(context, "", "正在注册...",
						true, true);
			}
		}

		@Override
		public Object run() {
			// Sends the field values stored by prepare's checks, then logs the integer code and
			// returns it boxed. complete casts it back to Integer.
			int result = userManager.register(username, password, email);
			Globle.log("Register", "result: " + result);
			return result;
		}

		@Override
		public void complete(Object obj) {
			// Maps the code returned by register(). Success moves on to the main screen;
			// each listed negative code has its own toast; any other value gets a generic failure
			// toast.
			progressDialog.cancel();
			int result = (Integer) obj;
			if (result == UserManager.RESULT_SUCCESS) {
				showToast("注册成功");
				// On success the activity finishes after starting MainActivity, so Back does not
				// return to the filled form.
				startActivity(new Intent(context, MainActivity.class));
				finish();
			} else if (result == UserManager.RESULT_REGISTER_USERNAME_EXISTS) {
				showToast("用户名已存在");
			} else if (result == UserManager.RESULT_REGISTER_EMAIL_FORMAT_ERROR) {
				showToast("邮箱格式不正确");
			} else if (result == UserManager.RESULT_REGISTER_EMAIL_EXISTS) {
				showToast("邮箱已存在");
			} else if (result == UserManager.RESULT_REGISTER_UNKNOWNHOST) {
				showToast("无法连接服务器，请检查网络");
			} else if (result == UserManager.RESULT_REGISTER_CONNECTTIMEOUT
					|| result == UserManager.RESULT_REGISTER_SOCKETTIMEOUT) {
				showToast("连接超时，请检查网络");
			} else {
				showToast("注册失败");
			}
		}
	}

}
