/*
 * A single shared object that tracks the app's signed-in user: it registers and logs in against
 * remote JSON endpoints, restores a session from stored preferences, and fetches or updates the
 * current user's profile, messages and avatar. The network and login operations report their
 * outcome as an int result code instead of throwing, and they map network failures to codes
 * specific to each operation. Each successful online login goes through loggedIn, which fills
 * currentUser, stores the user id and app key, marks the status online and records the time.
 * Profile and message calls need currentUser set first by login, loginByAppKey or loginLocal, and
 * logout clears memory and preferences together.
 */
package com.belbevik.paike.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belbevik.paike.bean.MsgBean;
import com.belbevik.paike.bean.UserBean;
import com.belbevik.paike.utils.MD5Util;
import com.belbevik.paike.utils.MyHttpClient;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录用户操作类
 */
public class UserManager {
	/**
	 * Zero and one are shared by all operations, while each operation family uses its own negative
	 * range: -1x register, -2x login, -3x app-key login, -4x and -5x get and set user info, -6x
	 * local login. A caller can therefore tell from a code which call produced it.
	 */
	public static final int RESULT_UNKNOWN = 0;
	public static final int RESULT_SUCCESS = 1;

	public static final int RESULT_REGISTER_FAILURE = -11;
	public static final int RESULT_REGISTER_USERNAME_EXISTS = -12;
	public static final int RESULT_REGISTER_EMAIL_FORMAT_ERROR = -13;
	public static final int RESULT_REGISTER_EMAIL_EXISTS = -14;
	public static final int RESULT_REGISTER_UNKNOWNHOST = -15;
	public static final int RESULT_REGISTER_CONNECTTIMEOUT = -16;
	public static final int RESULT_REGISTER_SOCKETTIMEOUT = -17;
	public static final int RESULT_REGISTER_EXCEPTION = -18;

	public static final int RESULT_LOGIN_FAILURE = -21;
	public static final int RESULT_LOGIN_UNKNOWNUSER = -22;
	public static final int RESULT_LOGIN_PASSWORDINCORRECT = -23;
	public static final int RESULT_LOGIN_UNKNOWNHOST = -24;
	public static final int RESULT_LOGIN_CONNECTTIMEOUT = -25;
	public static final int RESULT_LOGIN_SOCKETTIMEOUT = -26;
	public static final int RESULT_LOGIN_EXCEPTION = -27;

	public static final int RESULT_LOGINBYKEY_APPKEY_FAILURE = -31;
	public static final int RESULT_LOGINBYKEY_APPKEY_EXPIRE = -32;
	public static final int RESULT_LOGINBYKEY_UNKNOWNHOST = -33;
	public static final int RESULT_LOGINBYKEY_CONNECTTIMEOUT = -34;
	public static final int RESULT_LOGINBYKEY_SOCKETTIMEOUT = -35;
	public static final int RESULT_LOGINBYKEY_EXCEPTION = -36;
	public static final int RESULT_LOGINBYKEY_APPKEY_NOTFOUND = -37;

	public static final int RESULT_LOGINLOCAL_FAILURE = -61;

	public static final int RESULT_GETUSERINFO_NOTLOGGEDIN = -41;
	public static final int RESULT_GETUSERINFO_UNKNOWNHOST = -42;
	public static final int RESULT_GETUSERINFO_CONNECTTIMEOUT = -43;
	public static final int RESULT_GETUSERINFO_SOCKETTIMEOUT = -44;
	public static final int RESULT_GETUSERINFO_EXCEPTION = -45;

	public static final int RESULT_SETUSERINFO_NOTLOGGEDIN = -51;
	public static final int RESULT_SETUSERINFO_UNKNOWNHOST = -52;
	public static final int RESULT_SETUSERINFO_CONNECTTIMEOUT = -53;
	public static final int RESULT_SETUSERINFO_SOCKETTIMEOUT = -54;
	public static final int RESULT_SETUSERINFO_EXCEPTION = -55;

	/**
	 * Local means the session was restored from preferences or an online login has gone stale.
	 * Online means the server confirmed the login within the last reLoginTimeout minutes.
	 */
	public static final int STATUS_NOT_LOGEDIN = 1;
	public static final int STATUS_LOGEDIN_LOCAL = 2;
	public static final int STATUS_LOGEDIN_ONLINE = 3;

	public enum AccountType {
		DEFAULT, BBS
	}

	/**
	 * Preference keys read and written through Globle. logout removes every one of them except
	 * PREF_KEY_RECENT_USER, so the last account name survives a logout.
	 */
	public static final String PREF_KEY_USERNAME = "username";
	public static final String PREF_KEY_RECENT_USER = "recentUser";
	public static final String PREF_KEY_USERID = "userid";
	public static final String PREF_KEY_CREDENTIAL = "credential";
	public static final String PREF_KEY_LOGGEDAPPKEY = "loggedAppKey";

	private int loginStatus = STATUS_NOT_LOGEDIN;
	private static UserManager userManager;
	private UserBean currentUser;
	private MyHttpClient httpClient;
	private Context context;

	/**
	 * Milliseconds since the epoch, set only by loggedIn. Together with reLoginTimeout it decides
	 * when getLoginStatus drops an online status to local.
	 */
	private long lastLoginTime = 0;
	private int reLoginTimeout = 5; // 重新登陆时间间隔（分钟）

	private UserManager(Context context) {
		httpClient = new MyHttpClient();
		this.context = context;
	}

	/**
	 * Created lazily on the first call. The context passed to that first call is the one every
	 * later operation uses, and contexts passed afterwards are ignored.
	 */
	public static UserManager getInstance(Context context) {
		if (userManager == null) {
			userManager = new UserManager(context);
		}
		return userManager;
	}

	public int getLoginStatus() {
		if (loginStatus == STATUS_LOGEDIN_ONLINE) {
			// 是否应该重新登陆
			long now = System.currentTimeMillis();
			// With reLoginTimeout 5 the window is 5*60*1000 = 300000 ms. A status read 300001 ms
			// after the last online login falls to local and stays there until the next successful
			// online login.
			if ((now - lastLoginTime) > reLoginTimeout * 60 * 1000) {
				loginStatus = STATUS_LOGEDIN_LOCAL;
			}
		}
		return loginStatus;
	}

	public UserBean getCurrentUser() {
		return this.currentUser;
	}

	/**
	 * 注册
	 * 
	 * @param username
	 * @param password
	 * @param email
	 * @return
	 */
	public int register(String username, String password, String email) {
		int result = RESULT_SUCCESS;
		try {
			// Username and email become URL path segments, so they are URL-encoded as UTF-8.
			String encodedUsn = URLEncoder.encode(username, "utf-8");

			String encodedEmail = URLEncoder.encode(email, "utf-8");

			// The password goes in the form body, not in the url
			String url = Globle.URL_REGISTER + "username/" + encodedUsn + "/email/"
					+ encodedEmail + "/os/android";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appname", Globle.APPNAME));
			params.add(new BasicNameValuePair("password", password));

			JSONObject result_root = httpClient.requestJson(url, params);
			int result_code = result_root.optInt("code");
			
			// Server codes -3, -4 and -6 map to specific errors, and any code other than 1 maps to
			// the generic failure. On code 1 the method logs in at once with the BBS account type,
			// and its own result stays success whatever that login returns.
			if (result_code == -3) {
				result = RESULT_REGISTER_USERNAME_EXISTS;
			} else if (result_code == -4) {
				result = RESULT_REGISTER_EMAIL_FORMAT_ERROR;
			} else if (result_code == -6) {
				result = RESULT_REGISTER_EMAIL_EXISTS;
			} else if (result_code == 1) {
				// 注册成功，登录
				login(username, password, AccountType.BBS);
			} else {
				result = RESULT_REGISTER_FAILURE;
			}
		} catch (UnknownHostException e) {
			result = RESULT_REGISTER_UNKNOWNHOST;
		} catch (ConnectTimeoutException e) {
			result = RESULT_REGISTER_CONNECTTIMEOUT;
		} catch (SocketTimeoutException e) {
			result = RESULT_REGISTER_SOCKETTIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			result = RESULT_REGISTER_EXCEPTION;
		}
		return result;
	}

	/**
	 * 用户本地已登录状态
	 * 
	 * @return
	 */
	public synchronized int loginLocal() {
		int result = RESULT_SUCCESS;
		int userid = Globle.getPref(context, PREF_KEY_USERID, 0);
		String username = Globle
				.getPref(context, PREF_KEY_USERNAME, "");

		String credential = Globle.getPref(context, PREF_KEY_CREDENTIAL, "");

		// No network request is made. The stored credential must equal the hash recomputed from
		// the stored id and name, so editing either value alone in preferences makes this fail.
		// encodeCredential returns null for bad input, and null never equals a non-empty string.
		if (userid <= 0 || username == null || username.length() <= 0
				|| credential == null || credential.length() <= 0
				|| !credential.equals(encodeCredential(userid, username))) {
			result = RESULT_LOGINLOCAL_FAILURE;
		} else {
			// The existing bean is reused, so fields such as the avatar or messages that were
			// loaded earlier are kept.
			if (currentUser == null) {
				currentUser = new UserBean();
			}

			currentUser.setId(userid);
			currentUser.setUsername(username);
			// Only local status is set here, not online, so callers that need a server-confirmed
			// session must still log in online.
			loginStatus = STATUS_LOGEDIN_LOCAL;
		}

		return result;
	}

	/**
	 * 通过appkey登录
	 * 
	 * @return
	 */
	public synchronized int loginByAppKey() {
		// This default is returned when the server sends code 1 without a usable value, or sends
		// any code other than 1 or -1.
		int result = RESULT_LOGINBYKEY_APPKEY_FAILURE;
		String appkey = Globle.getPref(context, PREF_KEY_LOGGEDAPPKEY, "");

		if (appkey.length() <= 0) {
			result = RESULT_LOGINBYKEY_APPKEY_NOTFOUND;
		} else {

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("appkey", appkey));

				JSONObject result_root = httpClient.requestJson(
						Globle.URL_LOGIN, params);
				int result_code = result_root.optInt("code");
				if (result_code == 1) {
					JSONObject result_value = result_root
							.optJSONObject("value");
					if (result_value != null) {
						int userid = result_value.optInt("uid");
						String loggedAppKey = result_value.optString("appkey");

						// Both a positive uid and a non-empty app key must come back. Only
						// loggedIn runs after this, so the stored username and credential are not
						// refreshed on this path.
						if (userid <= 0 || loggedAppKey.length() <= 0) {
							result = RESULT_LOGINBYKEY_APPKEY_FAILURE;
						} else {
							result = loggedIn(result_value);
						}
					}
				} else if (result_code == -1) {
					result = RESULT_LOGINBYKEY_APPKEY_EXPIRE;
				}
			} catch (UnknownHostException e) {
				result = RESULT_LOGINBYKEY_UNKNOWNHOST;
			} catch (ConnectTimeoutException e) {
				result = RESULT_LOGINBYKEY_CONNECTTIMEOUT;
			} catch (SocketTimeoutException e) {
				result = RESULT_LOGINBYKEY_SOCKETTIMEOUT;
			} catch (Exception e) {
				e.printStackTrace();
				result = RESULT_LOGINBYKEY_EXCEPTION;
			}
		}
		return result;
	}

	/**
	 * 登录
	 * 
	 * @param username
	 * @param password
	 * @return
	 */
	public synchronized int login(String username, String password,
			AccountType accountType) {
		int result = RESULT_LOGIN_FAILURE;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", username));
			params.add(new BasicNameValuePair("password", password));
			// The appname parameter is sent only for BBS accounts, and a null or DEFAULT type
			// omits it.
			if (accountType != null && accountType == AccountType.BBS) {
				params.add(new BasicNameValuePair("appname", Globle.APPNAME));
			}

			httpClient.setSoTimeout(15);
			JSONObject result_root = httpClient.requestJson(
					Globle.URL_LOGIN, params);
			
			int result_code = result_root.optInt("code");
			JSONObject result_value = result_root.optJSONObject("value");

			// When the response has no value object, the result stays RESULT_LOGIN_FAILURE
			// whatever the code was.
			if (result_value != null) {
				if (result_code == 1) {
					int userid = result_value.optInt("uid");
					String account = result_value.optString("account");
					String appkey = result_value.optString("appkey");

					if (userid <= 0 || appkey.length() <= 0) {
						result = RESULT_LOGIN_FAILURE;
					} else {
						// The credential is built from the account name the server returns, not
						// from the typed username, so that loginLocal later recomputes the same
						// hash from PREF_KEY_USERNAME. These preferences are written before
						// loggedIn runs.
						Globle.setPref(context, PREF_KEY_USERNAME,
									account);

						Globle.setPref(context, PREF_KEY_RECENT_USER,
									account);

						Globle.setPref(context, PREF_KEY_CREDENTIAL,
								encodeCredential(userid, account));

						result = loggedIn(result_value);
					}
				} else if (result_code == 0) {
					// Code 0 is split by searching the message text for the two phrases. Any other
					// message leaves the generic login failure.
					String err_msg = result_value.optString("msg", "");
					if (err_msg.contains("用户不存在")) {
						result = RESULT_LOGIN_UNKNOWNUSER;
					} else if (err_msg.contains("密码错误")) {
						result = RESULT_LOGIN_PASSWORDINCORRECT;
					}
				}
			}
		} catch (UnknownHostException e) {
			result = RESULT_LOGIN_UNKNOWNHOST;
		} catch (ConnectTimeoutException e) {
			result = RESULT_LOGIN_CONNECTTIMEOUT;
		} catch (SocketTimeoutException e) {
			result = RESULT_LOGIN_SOCKETTIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			result = RESULT_LOGIN_EXCEPTION;
		}
		return result;
	}

	/**
	 * 登录成功
	 * 
	 * @param result
	 * @return
	 */
	private int loggedIn(JSONObject result) {
		// The method returns success whenever no exception occurs, even when uid is 0, and returns
		// -9 only on an exception. Setting the status online and resetting lastLoginTime restarts
		// the re-login window used by getLoginStatus.
		int ret = -1;
		try {
			int userid = result.optInt("uid");
			String account = result.optString("account");
			String appkey = result.optString("appkey");

			if (userid > 0) {
				if (currentUser == null) {
					currentUser = new UserBean();
				}
				currentUser.setId(userid);
				currentUser.setUsername(account);
			}

			// A non-positive uid or an empty app key leaves the previously stored preference
			// unchanged instead of overwriting it.
			if (userid > 0) {
				Globle.setPref(context, PREF_KEY_USERID,
						userid);
			}
			if (!TextUtils.isEmpty(appkey)) {
				Globle.setPref(context, PREF_KEY_LOGGEDAPPKEY,
						appkey);
			}
			loginStatus = STATUS_LOGEDIN_ONLINE;
			lastLoginTime = System.currentTimeMillis();
			ret = RESULT_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
			ret = -9;
		}

		return ret;
	}

	/**
	 * 退出登录
	 */
	public void logout() {
		// This method is not synchronized, unlike the login methods.
		currentUser = null;
		Globle.delPref(context, PREF_KEY_USERID);
		Globle.delPref(context, PREF_KEY_USERNAME);
		Globle.delPref(context, PREF_KEY_CREDENTIAL);
		Globle.delPref(context, PREF_KEY_LOGGEDAPPKEY);
		loginStatus = STATUS_NOT_LOGEDIN;
	}

	/**
	 * 获取用户信息
	 * 
	 * @return
	 */
	public synchronized int getUserInfo() {
		int result = RESULT_UNKNOWN;
		// The request itself carries no user parameters, so it relies on whatever session the
		// shared httpClient holds from an earlier login.
		if (currentUser == null || currentUser.getId() <= 0) {
			result = RESULT_GETUSERINFO_NOTLOGGEDIN;
		} else {
			try {
				JSONObject result_root = httpClient.requestJson(Globle.URL_USER_INFO);
				if (result_root != null && result_root.optInt("code") == 1
						&& currentUser != null) {
					JSONObject result_value = result_root
							.optJSONObject("value");
					if (result_value != null) {
						// 用户身份
						String field2 = result_value.optString("field2");
						String shenfen = "";
						// shenfen stays an empty string when field2 is missing or empty.
						if (field2 != null && field2.length() > 0) {
							shenfen = result_value.optString("field2");
						}
						String sightml = result_value.optString("sightml");
						// If decoding throws UnsupportedEncodingException, the raw undecoded value
						// is kept.
						try {
							sightml = java.net.URLDecoder.decode(sightml,
									"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						currentUser.setName(result_value
								.optString("realname"));
						// 性别
						String gender = "";
						int genderTag = result_value.optInt("gender");
						// For example, gender 2 gives "女". Values other than 0, 1 and 2 leave an
						// empty string.
						switch (genderTag) {
						case 0:
							gender = "保密";
							break;
						case 1:
							gender = "男";
							break;
						case 2:
							gender = "女";
							break;
						default:
							break;
						}
						currentUser.setGender(gender);
						currentUser.setShenfen(shenfen);
						currentUser.setJibie(result_value
								.optString("medals"));
						currentUser.setZuzhi(result_value
								.optString("company"));
						currentUser.setLanmu(result_value
								.optString("lanmu"));
						currentUser.setQq(result_value.optString("qq"));
						currentUser.setMobile(result_value
								.optString("mobile"));
						currentUser.setDesc(sightml);

						// If the code is not 1 or the value object is missing, the result stays
						// RESULT_UNKNOWN (0).
						result = RESULT_SUCCESS;
					}
				}
			} catch (UnknownHostException e) {
				result = RESULT_GETUSERINFO_UNKNOWNHOST;
			} catch (ConnectTimeoutException e) {
				result = RESULT_GETUSERINFO_CONNECTTIMEOUT;
			} catch (SocketTimeoutException e) {
				result = RESULT_GETUSERINFO_SOCKETTIMEOUT;
			} catch (Exception e) {
				e.printStackTrace();
				result = RESULT_GETUSERINFO_EXCEPTION;
			}
		}
		return result;
	}

	/**
	 * 拉取消息
	 * 
	 * @param lastId
	 *            如果为0，则是获取之前的所有消息
	 * @return
	 */
	public synchronized int getUserMsg(int lastId) {
		// This method returns raw codes rather than the named constants: -1 not logged in, -2
		// nothing received, -3 to -6 for unknown host, connect timeout, socket timeout and other
		// errors, and 0 when the response is not code 1 or lacks a value.
		int result = RESULT_UNKNOWN;

		if (currentUser == null || currentUser.getId() <= 0) {
			result = -1;
		} else {
			int n = 0;
			ArrayList<MsgBean> aryMsgs = new ArrayList<MsgBean>();
			try {
				JSONObject result_root = null;
				// A lastId of 0 or less fetches everything and replaces the bean's list. A
				// positive lastId is sent as "from" and the results are appended.
				if (lastId <= 0) {
					result_root = httpClient.requestJson(Globle.URL_MESSAGES);
				} else {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("from", String
							.valueOf(lastId)));
					result_root = httpClient.requestJson(Globle.URL_MESSAGES, params);
				}
				if (result_root != null && result_root.optInt("code") == 1) {
					JSONObject result_value = result_root
							.optJSONObject("value");
					if (result_value != null) {
						JSONArray aryMsg = result_value.optJSONArray("messages");
						if (aryMsg != null) {
							for (int i = 0; i < aryMsg.length(); i++) {
								MsgBean msg = new MsgBean();
								JSONObject item = aryMsg.optJSONObject(i);
								// Null array entries are skipped and not counted in n.
								if (item != null) {
									msg.setId(item.optInt("id"));
									msg.setContent(item.optString("message"));
									msg.setFrom(item.optString("msgfrom"));
									msg.setTime(item.optLong("dateline"));

									aryMsgs.add(msg);
									n++;
								}
							}
						}

						// A valid response with zero usable messages returns -2 and leaves the
						// existing list untouched.
						if (n > 0 && currentUser != null) {
							if (lastId <= 0) {
								currentUser.setMsgs(aryMsgs);
							} else {
								// The current list is copied and extended, so the bean receives a
								// new list object. The cast requires getMsgs to return an
								// ArrayList.
								ArrayList<MsgBean> all = (ArrayList<MsgBean>) (currentUser
										.getMsgs().clone());
								all.addAll(aryMsgs);
								currentUser.setMsgs(all);
							}

							result = RESULT_SUCCESS;
						} else {
							result = -2;
						}
					}
				}
			} catch (UnknownHostException e) {
				result = -3;
			} catch (ConnectTimeoutException e) {
				result = -4;
			} catch (SocketTimeoutException e) {
				result = -5;
			} catch (Exception e) {
				e.printStackTrace();
				result = -6;
			}
		}
		return result;
	}

	/**
	 * 获取头像
	 * 
	 * @return
	 */
	public synchronized int getUserPhoto() {
		int result = RESULT_UNKNOWN;
		Bitmap avatar = null;
		try {
			// Every exception is printed and swallowed. Any failure, or having no current user,
			// therefore returns RESULT_UNKNOWN instead of a specific code.
			avatar = ReadDataTool.getBitmap(httpClient.request(Globle.URL_GETUSER_PHOTO));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// No login check is made before the request. Only the bean update depends on currentUser
		// being non-null.
		if (avatar != null && currentUser != null) {
			currentUser.setAvatar(avatar);
			result = RESULT_SUCCESS;
		}
		return result;
	}

	/**
	 * 更改用户信息，不传性别
	 * 
	 * @param realname
	 * @param qq
	 * @param mobile
	 * @param sightml
	 * @return
	 */
	public int setUserInfo(String realname, String qq, String mobile,
			String sightml) {
		// This method is not synchronized. Gender is never sent.
		int result = RESULT_SUCCESS;

		if (currentUser == null || currentUser.getId() <= 0) {
			result = RESULT_SETUSERINFO_NOTLOGGEDIN;
		} else {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("realname", realname));
				params.add(new BasicNameValuePair("qq", qq));
				params.add(new BasicNameValuePair("mobile", mobile));
				params.add(new BasicNameValuePair("sightml", sightml));

				JSONObject result_root = httpClient.requestJson(
						Globle.URL_UPDATE_USER_INFO, params);
				// The local bean is updated only after the server answers with code 1, and any
				// other response returns RESULT_UNKNOWN.
				if (result_root != null && result_root.optInt("code") == 1) {
					currentUser.setName(realname);
					currentUser.setQq(qq);
					currentUser.setMobile(mobile);
					currentUser.setDesc(sightml);
				} else {
					result = RESULT_UNKNOWN;
				}
			} catch (UnknownHostException e) {
				result = RESULT_SETUSERINFO_UNKNOWNHOST;
			} catch (ConnectTimeoutException e) {
				result = RESULT_SETUSERINFO_CONNECTTIMEOUT;
			} catch (SocketTimeoutException e) {
				result = RESULT_SETUSERINFO_SOCKETTIMEOUT;
			}
		}

		return result;
	}

	/**
	 * 加密登录凭证
	 * 
	 * @param id
	 *            用户id
	 * @param sn
	 *            用户名
	 * @return 加密后的凭证
	 */
	private String encodeCredential(int id, String sn) {
		// Null is returned for an id of 0 or less, or for a null or empty name.
		String ret = null;
		if (id > 0 && sn != null && sn.length() > 0) {
			// For id 42 and name "ab", the hashed string is the upper-cased ENCODE_STRING followed
			// by "42AB". Names that differ only in case therefore give the same credential.
			String s = Globle.ENCODE_STRING
					.toUpperCase()
					+ id + sn.toUpperCase();

			ret = MD5Util.MD5(s);
		}
		return ret;
	}
}
