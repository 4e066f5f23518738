/*
 * Gathers the app's static constants and helpers: server URLs, preferences, device and version
 * identity, file sizes and copies, image scaling, camera size choice and recording newly captured
 * media. All members are static. DEVICE_NUMBER and APP_KEY are filled by getDeviceNumber and
 * getAppKey, saveLastMedia appends to LIST_LAST, and releaseBitmapByPath evicts from IMAGE_MAP, so
 * these fields are state shared by the whole process. Every preference helper uses the one private
 * file named by PREFS.
 */
package com.belbevik.paike.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.belbevik.paike.activity.BuildConfig;
import com.belbevik.paike.activity.MyCameraActivity;
import com.belbevik.paike.bean.AppVersionInfo;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.utils.MD5Util;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.utils.ScanFiles;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 全局变量、常量与公共方法
 */
public class Globle {

	private static final String TAG = "Globle";

	/**
	 * 服务器地址：所有接口都建在它上面，指向本机
	 */
	public static final String SERVER = "http://127.0.0.1:8090";
	/**
	 * Base of every URL_ constant below except URL_DOWNLOAD, which hangs straight off SERVER.
	 */
	private static final String API = SERVER + "/api/";

	public static final String URL_REGISTER = API + "register/";
	public static final String URL_LOGIN = API + "login";
	public static final String URL_USER_INFO = API + "userinfo";
	public static final String URL_UPDATE_USER_INFO = API + "userinfo/update";
	public static final String URL_MESSAGES = API + "messages";
	public static final String URL_GETUSER_PHOTO = API + "avatar";
	public static final String URL_USER_PHOTO = API + "avatar/upload";
	public static final String URL_COMMENT_SUBMIT = API + "comment/submit";
	public static final String URL_COMMNET_COUNT = API + "comment/count";
	public static final String URL_COMMNET_LIST = API + "comment/list";
	/**
	 * Expects the last seen id appended, then SQUARE_NUM and SQUARE_TYPE followed by a type id;
	 * with id 0 and type 3 the path ends square?after_id=0&num=20&typeid=3.
	 */
	public static final String URL_SQUARE = API + "square?after_id=";
	public static final String URL_MANUSCRIPT = API + "manuscript?id=";
	public static final String URL_UPLOAD = API + "upload";
	public static final String URL_SUBMITS = API + "submit";
	public static final String URL_STATES = API + "states";
	public static final String URL_DELETE_MANUSCRIPT = API + "manuscript/delete";
	public static final String URL_CITIES = API + "cities";
	public static final String URL_TYPES = API + "types";
	public static final String URL_NOTICE = API + "notice";
	public static final String URL_INSTALL_COUNT = API + "install";
	public static final String URL_VERSION = API + "version";
	public static final String URL_DOWNLOAD = SERVER + "/download?os=android";

	/**
	 * Both start with &, so they only make sense after a URL that has already opened its query,
	 * such as URL_SQUARE.
	 */
	public static final String SQUARE_NUM = "&num=20";
	public static final String SQUARE_TYPE = "&typeid=";
	public static final String DEF_COMMENT_COUNT = "10";

	public static final String PREFS = "paike";
	public static final String ENCODE_STRING = "belbevik_paike";
	public static final String BAIDU_MAP_KEY = "";
	public static final String BAIDU_STAT_EVENT_ID_MANUSCRIPT_LIST = "manuscript_list";

	// 素材类型，即服务器的type值
	public static final String MATERIAL_TYPE_PHOTO = ".jpg";
	public static final String MATERIAL_TYPE_VIDEO = ".mp4";
	public static final String MATERIAL_TYPE_AUDIO = ".amr";
	// 上传素材上限
	public static final int MAX_FILES = 15;

	// 目录与文件名
	public static final String ROOT = ScanFiles.ROOT;
	public static final String FILE = "file";
	public static final String SYSTEM_PIC_DIR = "DCIM" + File.separator + "Camera";
	public static final String USER_INFO = "userinfo";
	public static final String NOTICE_FILENAME = "notice.dat";
	public static final String TMP_FILE_CITIES = "cities.json";
	public static final String TMP_FILE_TYPES = "types.json";
	public static final String TMP_FILE_INSTATLL_STAT = "install_stat.txt";
	// 通知显示秒数
	public static final int NOTICE_DURATION = 5;

	public static String APPNAME = "";
	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;
	public static int TAKEPIC_COUNT = 4;
	public static int TAKEPIC_DURATION = 250;
	public static String NOTICE_DETAIL_URL = "";
	/**
	 * APP_KEY and DEVICE_NUMBER stay empty until getAppKey and getDeviceNumber run in this
	 * process.
	 */
	public static String APP_KEY = "";
	public static String DEVICE_NUMBER = "";
	// 最近拍摄的素材
	public static ArrayList<FileBean> LIST_LAST = new ArrayList<FileBean>();
	// 预览图片缓存，按路径
	public static Map<String, Bitmap> IMAGE_MAP = new HashMap<String, Bitmap>();

	public static void log(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// Concatenating with an empty string turns a null msg into the text null, so Log.i
			// always gets a non-null message; release builds log nothing.
			Log.i(tag, "" + msg);
		}
	}

	/* ------------------------------ 配置 ------------------------------ */

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static String getPref(Context context, String key, String def) {
		String value = prefs(context).getString(key, def);
		// With a non-null def the result is never null, since any null read is replaced by def.
		return value == null ? def : value;
	}

	public static int getPref(Context context, String key, int def) {
		// Each key must keep one type: reading an int from a key written by the String setter
		// throws ClassCastException.
		return prefs(context).getInt(key, def);
	}

	public static void setPref(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk before this returns; the int setter
		// and delPref do the same.
		prefs(context).edit().putString(key, value).commit();
	}

	public static void setPref(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void delPref(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	/* ------------------------------ 设备与版本 ------------------------------ */

	public static void initImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).build());
		}
	}

	/**
	 * 设备号：系统的ANDROID_ID，没有时为本机生成并保存的编号
	 */
	public static String getDeviceNumber(Context context) {
		String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		// An empty or missing ANDROID_ID falls back to a stored id, and a fresh one is made and
		// saved only when that is also empty.
		if (id == null || id.length() <= 0) {
			id = getPref(context, "deviceNumber", "");
			if (id.length() <= 0) {
				// A random UUID is 36 characters with 4 hyphens; removing them leaves 32 hex
				// digits.
				id = UUID.randomUUID().toString().replace("-", "");
				setPref(context, "deviceNumber", id);
			}
		}
		DEVICE_NUMBER = id;
		return id;
	}

	/**
	 * 应用标识：安装后第一次生成，之后不变
	 */
	public static String getAppKey(Context context) {
		String key = getPref(context, "appKey", "");
		if (key.length() <= 0) {
			// The package name plus a random UUID is hashed once and kept in preferences, so the
			// key stays the same until the app's data is cleared.
			key = MD5Util.MD5(context.getPackageName() + UUID.randomUUID());
			setPref(context, "appKey", key);
		}
		APP_KEY = key;
		return key;
	}

	public static AppVersionInfo getAppVersion(Context context) {
		try {
			// Flags 0 asks for basic package info only; updateNotes stays empty because only the
			// server supplies it.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			AppVersionInfo version = new AppVersionInfo();
			version.setVersionCode(info.versionCode);
			version.setVersionName(info.versionName);
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 从服务器取最新版本，出错返回null
	 */
	public static AppVersionInfo checkVersion() {
		try {
			JSONObject root = new MyHttpClient().requestJson(URL_VERSION);
			JSONObject value = root == null ? null : root.optJSONObject("value");
			// The reply must carry code 1 and an object under value; otherwise no version is
			// reported.
			if (value == null || root.optInt("code") != 1) {
				return null;
			}
			AppVersionInfo version = new AppVersionInfo();
			// versionCode and versionName are required: getInt and getString throw when they are
			// missing, which the catch turns into null, while a missing updateNotes falls back to
			// empty through optString.
			version.setVersionCode(value.getInt("versionCode"));
			version.setVersionName(value.getString("versionName"));
			version.setUpdateNotes(value.optString("updateNotes"));
			return version;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 1 WiFi，2 移动网络，0 无网络
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A null manager, no active network, or one not yet connected all count as no network.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		// Any other connected type, such as Ethernet, also returns 0, the same as being offline.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 0;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static DisplayMetrics getScreenWH(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(dm);
		return dm;
	}

	/* ------------------------------ 文件 ------------------------------ */

	public static boolean isSdcardInsert() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getSDPath(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 应用目录：SD卡下的ROOT
	 */
	public static String getPath(Context context) {
		// Joins the external storage root and ScanFiles.ROOT; ImageUtil builds its .thumb and file
		// folders under this path.
		return getSDPath(context) + File.separator + ROOT;
	}

	/**
	 * 缩略图名：去掉扩展名的文件名
	 */
	public static String formatFileName(String name) {
		int index = name.lastIndexOf(".");
		// index > 0 keeps names that only start with a dot: a.b.jpg gives a.b, .thumb stays
		// .thumb, and photo stays photo.
		return index > 0 ? name.substring(0, index) : name;
	}

	public static long getFileSize(File file) {
		long size = 0;
		// Sums directories recursively; an unreadable directory, where listFiles is null, and a
		// missing file both add 0.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					size += getFileSize(f);
				}
			}
		} else if (file.exists()) {
			size = file.length();
		}
		return size;
	}

	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Thresholds are powers of 1024: 512 gives 512B, 1536 gives 1.50KB, 3145728 gives 3.00MB;
		// the decimal mark follows the default locale.
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / 1048576.0) + "MB";
		}
		return df.format(size / 1073741824.0) + "GB";
	}

	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children go first because File.delete fails on a non-empty directory; for a
				// plain file listFiles is null and the file is simply deleted.
				deleteDir(f);
			}
		}
		dir.delete();
	}

	public static void copyFile(File src, File dst) {
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of file, which ends the loop; failures are printed and not
			// thrown, so a failed copy still returns normally.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String uriToFilePath(Context context, Uri uri) {
		// A file URI carries its path directly; any other URI is looked up through the content
		// resolver's DATA column, giving null when there is no row, no value or an exception, and
		// uri itself must not be null.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/* ------------------------------ 图片 ------------------------------ */

	/**
	 * 按屏幕宽度缩放本地图片
	 */
	public static Bitmap getScaleImgByWidth(String path, int width) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || width <= 0) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		// Example: a 2000x1500 file at width 480 gets inSampleSize 4, decodes to 500x375, then
		// scales to 480x360.
		opts.inSampleSize = Math.max(1, opts.outWidth / width);
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null || bitmap.getWidth() == width) {
			return bitmap;
		}
		int height = bitmap.getHeight() * width / bitmap.getWidth();
		// Height is floored at 1 because createScaledBitmap rejects a zero dimension, which a very
		// wide image could produce.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, height), true);
		// createScaledBitmap may return the same object, so the intermediate is recycled only when
		// a new one was made.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * 回收release路径的图片，除非它是要保留的三张之一
	 */
	public static void releaseBitmapByPath(String keep1, String keep2, String keep3, String release) {
		// A null release does nothing, and a null keep never matches because equals(null) is
		// false.
		if (release == null || release.equals(keep1) || release.equals(keep2)
				|| release.equals(keep3)) {
			return;
		}
		// Removing from IMAGE_MAP before recycling stops the map from handing out a recycled
		// bitmap; a path not in the map changes nothing.
		Bitmap bitmap = IMAGE_MAP.remove(release);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/* ------------------------------ 相机 ------------------------------ */

	/**
	 * 不大于屏幕（录像不超过640）的尺寸中，比例最接近屏幕的最大一个；都太大时返回null
	 */
	public static Camera.Size getBestPreviewSize(Camera camera, Context context,
			Camera.Parameters parameters, String mode) {
		DisplayMetrics dm = getScreenWH(context);
		// Supported widths are compared with the screen's long side and the long/short ratio; on a
		// 480x800 screen these are 800 and about 1.667.
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		float ratio = (float) longSide / Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
		if ("video".equalsIgnoreCase(mode)) {
			// Video caps the long side at 640, so from 800x480, 640x480 and 1280x720, video picks
			// 640x480 while photo picks 800x480.
			longSide = Math.min(longSide, 640);
		}
		Camera.Size best = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width > longSide) {
				continue;
			}
			float diff = Math.abs((float) size.width / size.height - ratio);
			float bestDiff = best == null ? 0 : Math.abs((float) best.width / best.height - ratio);
			// A size wins if its ratio is closer by more than 0.01, or is within 0.01 of the best
			// and wider, so near-equal ratios favour resolution.
			if (best == null || diff < bestDiff - 0.01f
					|| (diff < bestDiff + 0.01f && size.width > best.width)) {
				best = size;
			}
		}
		return best;
	}

	/**
	 * 备选尺寸：不大于屏幕（录像不超过640）的最大预览尺寸，否则最小的一个
	 */
	public static Camera.Size getOtherSize(Camera camera, Context context,
			Camera.Parameters parameters, String mode) {
		DisplayMetrics dm = getScreenWH(context);
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		if ("video".equalsIgnoreCase(mode)) {
			longSide = Math.min(longSide, 640);
		}
		Camera.Size best = null;
		Camera.Size smallest = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			// Tracks the widest size that fits and the narrowest overall, so null comes back only
			// when the list is empty.
			if (size.width <= longSide && (best == null || size.width > best.width)) {
				best = size;
			}
			if (smallest == null || size.width < smallest.width) {
				smallest = size;
			}
		}
		return best != null ? best : smallest;
	}

	/**
	 * 最大的拍照尺寸，没有时返回null
	 */
	public static Camera.Size getBestPictureSize(Camera camera, Context context,
			Camera.Parameters parameters) {
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Picks by area and keeps the first on ties; 3264x2448 (7,990,272) beats 2592x1944
				// (5,038,848).
				if (best == null || size.width * size.height > best.width * best.height) {
					best = size;
				}
			}
		}
		return best;
	}

	/**
	 * 保存刚拍摄的素材：写入文件表，并加入LIST_LAST
	 */
	public static FileBean saveLastMedia(DBHelper db, Context context, String path,
			String thumb, String type, int angle) {
		File file = new File(path);
		FileBean bean = new FileBean();
		bean.setmFileName(file.getName());
		bean.setmFilePath(path);
		bean.setmThumbPath(thumb);
		bean.setmSize(file.length());
		bean.setmCreateTime(file.lastModified());
		bean.setmType(type);
		bean.setmAngle(angle);
		bean.setmFileState(Const.FILE_STATUS_DRAFT);
		// Location comes from a static field on MyCameraActivity, which must already be set when
		// this runs.
		bean.setmLatitude(MyCameraActivity.baidu.getLatitude());
		bean.setmLongitude(MyCameraActivity.baidu.getLongitude());

		ContentValues values = new ContentValues();
		// Keys must match the table's column names exactly, including the spelling creat_time.
		values.put("name", bean.getmFileName());
		values.put("path", path);
		values.put("thumb_path", thumb);
		values.put("size", bean.getmSize());
		values.put("creat_time", bean.getmCreateTime());
		values.put("latitude", bean.getmLatitude());
		values.put("longitude", bean.getmLongitude());
		values.put("angle", angle);
		values.put("type", type);
		values.put("status", Const.FILE_STATUS_DRAFT);
		db.addRaw(values);

		LIST_LAST.add(bean);
		return bean;
	}
}
