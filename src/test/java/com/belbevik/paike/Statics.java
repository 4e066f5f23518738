/*
 * Resets the app's static state by reflection before each test: singleton instances go back to
 * null, the shared lists and the HTTP cookie store are emptied, and some Globle strings are set to
 * empty. Fields are looked up by name, so a renamed or removed field makes reset throw, which
 * fails the test.
 */
package com.belbevik.paike;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric keeps one class loader for many tests, so the app's singletons are cleared before
 * each test, as a fresh start of the app would find them.
 */
public class Statics {

	public static void reset() {
		try {
			set("com.belbevik.paike.data.DBHelper", "mInstance", null);
			set("com.belbevik.paike.data.UserManager", "userManager", null);
			set("com.belbevik.paike.data.UploadTaskManger", "mInstance", null);
			((Map<?, ?>) get("com.belbevik.paike.data.UploadTaskManger", "tasks")).clear();
			((org.apache.http.client.CookieStore) get("com.belbevik.paike.utils.MyHttpClient",
					"cookieStore")).clear();
			((java.util.List<?>) get("com.belbevik.paike.activity.EditActivity", "materials")).clear();
			Class<?> globle = Class.forName("com.belbevik.paike.data.Globle");
			globle.getField("APP_KEY").set(null, "");
			globle.getField("APPNAME").set(null, "");
			globle.getField("DEVICE_NUMBER").set(null, "");
			globle.getField("NOTICE_DETAIL_URL").set(null, "");
			((java.util.List<?>) globle.getField("LIST_LAST").get(null)).clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getDeclaredField sees only the fields declared in that class, private ones included but not
	 * inherited ones; setAccessible lets them be read and written.
	 */
	private static Field field(String cls, String name) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * The null receiver means only static fields can be read or written here.
	 */
	private static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	private static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}
}
