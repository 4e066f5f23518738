/*
 * Runs the screen where a logged-in user writes a manuscript: title, content, time, city and
 * district, category, an anonymous flag and a grid of attached media files. The selected media are
 * kept in static fields, so other screens can add, remove or describe entries through the static
 * helpers while this screen is hidden, and onResume binds the grid to them again. Saving writes
 * the manuscript row and its media links through DBHelper. Publishing then queues the saved id
 * with the upload task manager. City and category lists are read from a cache file or the network
 * on background threads, and the place comes from the Baidu map SDK through reverse geocoding.
 */
package com.belbevik.paike.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKGeocoderAddressComponent;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.bean.ManuscriptBean;
import com.belbevik.paike.data.Const;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UploadTask;
import com.belbevik.paike.data.UploadTaskManger;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.utils.DateTime;
import com.belbevik.paike.utils.MyHttpClient;
import com.belbevik.paike.utils.TextFile;
import com.belbevik.paike.view.FrameTopBack;
import com.belbevik.paike.view.MyGridView;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own grid listener. A tap on the add tile opens the media picker and a tap on
 * a media cell opens the preview, each for a result that onActivityResult handles.
 */
public class EditActivity extends BaseActivity implements
		OnItemClickListener, OnItemLongClickListener {

	private static final String TAG = "Edit";
	/**
	 * This selection is shared by every instance and by other screens through the static helpers
	 * below. Loading a manuscript or a passed media list puts a new object here, so the adapter
	 * has to be given the current object again in onResume.
	 */
	private static MaterialList materials = new MaterialList();
	/**
	 * Set by the static add and remove helpers and by a media list passed in on start, and reset
	 * at each onCreate. Together with manuscriptModified it decides whether going back asks to
	 * save.
	 */
	private static boolean materialsModified = false;
	/**
	 * Thumbnail cache keyed by file path and filled by getBitmapFromPath. A path whose decode
	 * returned null is stored with a null value, so that file is not decoded again.
	 */
	public static Map<String, Bitmap> bitmapTemp = new HashMap<String, Bitmap>(); 

	private DBHelper db;
	private UserManager userManager;
	private UploadTaskManger uploadTaskManger;
	
	private Context context;
	/**
	 * Compared against "new", "edit" and "view". "edit" updates the draft row editingId, "new"
	 * inserts a fresh row, and "view" makes going back skip the save prompt.
	 */
	private String editStatus = "new";
	/**
	 * Set through onModified, which the text watchers, the category and place choices and media
	 * removal call.
	 */
	private boolean manuscriptModified = false;
	private ManuscriptBean manuscriptToDisplay;
	private MyHttpClient httpClient = new MyHttpClient();
	/**
	 * Row id of the manuscript being saved. It is taken from a loaded manuscript and from the id
	 * an insert returns, and saveAndPublish uses it to queue the upload.
	 */
	private int editingId;

	private TextView tv_name, tv_shenfen, tv_time, tv_area, tv_type;
	private LinearLayout ll_city;
	private EditText txt_title, txt_content;
	private RelativeLayout rl_type;
	private Button btn_save;
	private MyGridView grid_material;
	private CheckBox chk_niming;
	private FrameTopBack edit_back;
	
	private ProgressDialog progressDialog;

	/**
	 * Created by getLocation and released in onPause.
	 */
	BMapManager mapManager;
	MKSearch mapSearch;
	Location mLocation;
	/**
	 * Position in millionths of a degree, as written by the location listener. The no-location
	 * choice sets both back to 0.
	 */
	int latitude, longitude;
	/**
	 * 0 means automatic location and 1 means a manually chosen city. Only in mode 0 does a
	 * location fix start a reverse geocode, and only in mode 0 does a failed geocode show the
	 * failure text.
	 */
	private int locateMethod = 0;
	private String city;
	private String district;
	/**
	 * City names in list order, filled by getCities. areas maps each city name to its district
	 * names, so a repeated city name keeps only the last district list.
	 */
	private String[] cities;
	private Map<String, String[]> areas = new HashMap<String, String[]>();
	/**
	 * Manuscript time in milliseconds. It stays 0 until a manuscript is loaded or the screen first
	 * resumes.
	 */
	private long time;
	private int typeid;
	/**
	 * Index into cities of the last manual pick, read by selectArea.
	 */
	int selectedCityIndex;
	/**
	 * Kept so onResume can tell whether the cities were loaded. The fetch is started again while
	 * it is null or empty.
	 */
	private JSONArray citiesJson;
	/**
	 * Raw type entries that getTypeName searches to map an id to its name.
	 */
	JSONArray subTypes;
	/**
	 * Parallel to subTypeIds. The category dialog shows the name at index i and stores the id at
	 * the same index.
	 */
	private String[] subTypeNames;
	private int[] subTypeIds;
	
	private MaterialsGridAdapter materialAdapter;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		context = this;
		db = DBHelper.getInstance(context);
		userManager = UserManager.getInstance(context);
		uploadTaskManger = UploadTaskManger.getInstance(context);
		
		// Reset for each new screen, since the flag is static and would otherwise carry over from
		// an earlier edit.
		materialsModified = false;

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_shenfen = (TextView) findViewById(R.id.tv_shenfen);
		ll_city = (LinearLayout) findViewById(R.id.linear_city);
		txt_title = (EditText) findViewById(R.id.txt_title);
		txt_content = (EditText) findViewById(R.id.txt_content);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_area = (TextView) findViewById(R.id.tv_area);
		rl_type = (RelativeLayout) findViewById(R.id.relative_typename);
		tv_type = (TextView) findViewById(R.id.txt_typename);
		grid_material = (MyGridView) findViewById(R.id.grid_material);
		chk_niming = (CheckBox) findViewById(R.id.chk_niming);
		edit_back = (FrameTopBack) findViewById(R.id.edit_back);
		btn_save = (Button) findViewById(R.id.btn_save);
		// //////////////////////////////////////////////////////////////////////////////

		if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN) { // 第一次需要去登录
			userManager.loginLocal(); // 先尝试登录
		}

		// Status is checked again after loginLocal. Not logged in still means the login screen is
		// needed, and a local login starts the appkey login in the background.
		if (userManager.getLoginStatus() == UserManager.STATUS_NOT_LOGEDIN) { // 第一次需要去登录
			Intent intent = new Intent(context, UserLoginActivity.class);
			intent.putExtra("targetClass", context.getClass());
			startActivity(intent);
			finish();
			return;
		} else if (userManager.getLoginStatus() == UserManager.STATUS_LOGEDIN_LOCAL) {
			new LoginThread().start();
		}
		// Runs only after the login checks above have let the screen stay open, because it reads
		// the current user.
		displayUserInfo();

		manuscriptToDisplay = (ManuscriptBean) getIntent()
				.getSerializableExtra("manuscriptToDisplay");
		// 从多媒体获取过来的数组
		ArrayList<FileBean> last_media = (ArrayList<FileBean>) getIntent()
				.getSerializableExtra("LAST_MEDIA");

		// Only a stored manuscript (id > 0) is loaded. A draft is edited in place. Any other
		// status is saved as a new row, so the stored one is left unchanged.
		if (manuscriptToDisplay != null && manuscriptToDisplay.getId() > 0) {
			if (manuscriptToDisplay.getStatus() == Const.MANU_STATUS_DRAFT) {
				editStatus = "edit";
			} else {
				editStatus = "new";
			}
			// The fields are filled with setText before the text watchers are added further down,
			// so loading a manuscript does not mark it modified.
			initFromBean(manuscriptToDisplay);
		}

		// A media list passed by the caller replaces any list loaded from the manuscript above,
		// and it counts as a change. A list longer than Globle.MAX_FILES is cut to its first
		// entries.
		if (last_media != null && last_media.size() > 0) {
			if (last_media.size() > Globle.MAX_FILES) {
				last_media = new ArrayList<FileBean>(last_media.subList(0,
						Globle.MAX_FILES - 1));
			}
			materials = new MaterialList(last_media);
			materialsModified = true;
		}

		ll_city.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectLocateMethod();
			}
		});
		rl_type.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectSubType();
			}
		});
		edit_back.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {
			public void clickLeftTop() {
				goBack();
			}
		});
		// 保存的时候
		btn_save.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (checkForm()) {
					if (Globle.getNetworkType(context) == 2){
						AlertDialog dialog = new AlertDialog.Builder(context).setMessage("您现在使用的是3G或GPRS网络，是否现在发布？")
								.setPositiveButton("发布", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										saveAndPublish();
									}})
								.setNegativeButton("仅保存", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										save();
									}})
								.create();
						dialog.show();
					}else if (Globle.getNetworkType(context) == 1){
						saveAndPublish();
					}else{
						save();
					}
				}
			}
		});

		// Any edit to the title or the content marks the manuscript as modified.
		txt_title.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				onModified();
			}
		});
		txt_content.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				onModified();
			}
		});

		
		// The adapter is built only after the list has been settled from the manuscript and the
		// passed media, and it holds that same object.
		materialAdapter = new MaterialsGridAdapter(context, materials);
		grid_material.setAdapter(materialAdapter);
		grid_material.setClickable(true);
		grid_material.setOnItemClickListener(this);
		grid_material.setOnItemLongClickListener(this);

		// Starts location updates. A reverse geocode follows once a position is known.
		getLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// time is 0 only for a manuscript that was not loaded, so a new manuscript gets the moment
		// the screen first resumes, while a loaded one keeps its stored time.
		if (time == 0L) {
			time = System.currentTimeMillis();
			tv_time.setText(DateTime.getDateFormated("yyyy-MM-dd ", time)
					+ DateTime.getDateFormated("HH:mm", time));
		}
		// The lists are fetched again only while they are still missing, for example after an
		// earlier request failed.
		if (citiesJson == null || citiesJson.length() == 0) {
			new GetCitiesThread().start();// 获取城市列表
		}
		if (subTypeIds == null || subTypeIds.length == 0) {
			new GetTypesThread().start();// 获取分类列表
		}
		
		// Rebinds to whatever object the static field holds now and redraws, because other screens
		// may have changed the selection while this one was paused.
		materialAdapter.setData(materials);
		materialAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the media picker started by addMaterials, and result code 1 replaces the
		// whole selection with the returned list. Request 2 is the preview started by a grid tap.
		// Its returned list is merged in, or refused with a tip when it holds more than
		// Globle.MAX_FILES entries.
		switch (requestCode) {
		case 1:
			if (resultCode == 1) {
				ArrayList<FileBean> materialsSelected = (ArrayList<FileBean>) data
						.getSerializableExtra("materialsSelected");
				for (int i = 0; i < materialsSelected.size(); i++) {
					Log.e("materialsSelected", materialsSelected.get(i) + "--"
							+ materialsSelected.get(i).getmFilePath());
				}
				// Clearing first makes the returned list the new selection. addSelectedMaterials
				// then skips duplicates and sets materialsModified for each entry it adds.
				clearSelectedMaterials();
				addSelectedMaterials(materialsSelected);
			}
			break;
		case 2:
			data.getIntExtra("position", 0);
			ArrayList<FileBean> al = (ArrayList<FileBean>) data
					.getSerializableExtra("materials");

			if (al.size() > Globle.MAX_FILES) {
				Toast.makeText(this, getString(R.string.edit_material_tip), Toast.LENGTH_SHORT).show(); 
			} else {
				addSelectedMaterials(al);
			}

			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates and frees the map manager and the search while the screen is
		// hidden. getLocation creates both again whenever it runs and finds them null.
		if (mapManager != null) {
			mapManager.getLocationManager().removeUpdates(mLocationListener);
			mapManager.stop();
			mapManager.destroy();
			mapManager = null;
		}
		if (mapSearch != null) {
			mapSearch = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Empties the static selection so that a later edit screen does not start with these
		// files, and calls FileBean.clear.
		super.onDestroy();
		materials.clear();
		FileBean.clear();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is consumed and sent to goBack, so unsaved changes are offered for saving
		// before the screen is left.
		case KeyEvent.KEYCODE_BACK:
			// 在这里做返回键点击时候所要实现的功能
			goBack();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/*****************************************************************************/
	// 显示用户信息
	private void displayUserInfo() {
		// Shows the display name, or the username when the name is null or empty.
		String name = userManager.getCurrentUser().getName();
		if (name == null || name.length() <= 0) {
			name = userManager.getCurrentUser().getUsername();
		}

		tv_name.setText(name);
		tv_shenfen.setText(userManager.getCurrentUser().getShenfen());
	}

	// 是否首次进入编辑页面
	private boolean isFirstTime() {
		// Returns true only on the first call for this preference file. Every call writes false
		// for the key before returning the value read before it, which defaults to true when the
		// key is absent.
		String prefs_name = Globle.PREFS;
		String key = "edit_guide_first_time";
		SharedPreferences settings = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
		boolean first_time = settings.getBoolean(key, true);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, false);
		editor.commit();

		return first_time;
	}

	/*****************************************************************************/
	private boolean isModified() {
		return manuscriptModified || materialsModified;
	}

	private void onModified() {
		manuscriptModified = true;
	}

	// 返回
	private void goBack() {
		// In view mode the screen is left at once. Otherwise, if anything changed, a dialog offers
		// to save. Save runs checkForm first, and when the form fails the user stays on the screen
		// with checkForm's message. Not saving drops the changes. jump runs before finish on every
		// exit path.
		if ("view".equals(editStatus)) {
			jump();
			finish();
		} else {
			if (isModified()) {
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setMessage("是否保存稿件？")
						.setPositiveButton("保存",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										if (checkForm()) {
											boolean result = saveManuscript();
											if (result){
												Toast.makeText(context,"保存成功", Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(context,"保存失败", Toast.LENGTH_SHORT).show();
											}
											dialog.dismiss();
											jump();
											finish();
										}
									}
								})
						.setNegativeButton("不保存",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										dialog.dismiss();
										jump();
										finish();
									}
								}).create();
				dialog.show();
			} else {
				jump();
				finish();
			}

		}
	}
	
	/**
	 * Opens the camera screen again when the starting intent carried from set to
	 * "MyCameraActivity". With no extras or any other value, nothing is started.
	 */
	private void jump(){
		String from = "";
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			from = bundle.getString("from");
		}
		if("MyCameraActivity".equals(from)){
			Intent intent = new Intent(context, MyCameraActivity.class);
			startActivity(intent);
		}
	}

	// 保存稿件信息
	private void save() {
		// The result only chooses the toast. In both cases the upload list screen is opened with
		// CLEAR_TOP and this screen finishes.
		boolean result = saveManuscript();
		if (result){
			Toast.makeText(context,"保存成功", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context,"保存失败", Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent(context, UploadActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	// 保存并发布
	private void saveAndPublish() {
		// editingId is queued only after a successful save, because that save sets the id for a
		// new row. The returned task is reset before the manager starts its next queued task.
		boolean result = saveManuscript();
		if (result) {
			UploadTask uploadTask = uploadTaskManger.addTask(editingId);
			uploadTask.reset();
			uploadTaskManger.startNextTask();
		} else {
			Toast.makeText(context,"保存失败", Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent(context, UploadActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Counts through getEntityCount. checkForm uses this count to require at least one media file.
	 */
	protected static int selectedMaterialsCount() {
		int count = 0;
		if (materials != null) {
			count = materials.getEntityCount();
		}
		return count;
	}
	
	private static boolean existsMaterial(FileBean material) {
		return materials == null ? false : materials.contains(material);
	}
	
	/**
	 * Only a non-null file that is not already in the list is added, so a duplicate is ignored and
	 * leaves the modified flag unchanged.
	 */
	protected static void addSelectedMaterial(FileBean material) {
		if (material != null && !existsMaterial(material)) {
			materials.add(material);
			materialsModified = true;
		}
	}
	
	/**
	 * Only a non-null file that is already in the list is removed. Anything else changes nothing
	 * and leaves the flag unchanged.
	 */
	protected static void removeSelectedMaterial(FileBean material) {
		if (material != null && existsMaterial(material)) {
			materials.remove(material);
			materialsModified = true;
		}
	}

	private static void addSelectedMaterials(ArrayList<FileBean> materials) {
		if (materials != null && !materials.isEmpty()) {
			for (FileBean material : materials) {
				addSelectedMaterial(material);
			}
		}
	}

	private static void removeSelectedMaterials(LinkedHashSet<FileBean> materials) {
		if (materials != null && !materials.isEmpty()) {
			for (FileBean material : materials) {
				removeSelectedMaterial(material);
			}
		}
	}

	private static void clearSelectedMaterials() {
		if (materials != null) {
			materials.clear();
		}
	}
	
	/**
	 * Sets the description on every selected entry whose path equals the given path. A null or
	 * empty path changes nothing.
	 */
	protected static void modifyMaterialDescription(String path, String description) {
		if (path != null && path.length() > 0) {
			for (FileBean tmp : materials.getEntityList()) {
				if (path.equals(tmp.getmFilePath())) {
					tmp.setmDescription(description);
				}
			}
		}
	}

	/**
	 * Copies the stored manuscript into the fields and puts its materials in the static selection.
	 * The category label is looked up by id and may be null or empty while the types are not
	 * loaded. GetCitiesThread looks it up again when it completes.
	 */
	private void initFromBean(ManuscriptBean manuscript) {
		editingId = manuscript.getId();

		time = manuscript.getTime();
		tv_time.setText(DateTime.getDateFormated("yyyy-MM-dd ", manuscript.getTime()) + DateTime.getDateFormated("HH:mm", manuscript.getTime()));
		city = manuscript.getCity();
		district = manuscript.getDistrict();
		tv_area.setText((city == null ? "" : city) + " " + (district == null ? "" : district));
		txt_title.setText(manuscript.getTitle());
		txt_content.setText(manuscript.getContent());
		typeid = manuscript.getTypeid();
		tv_type.setText(getTypeName(typeid));
		// The flag is stored as 1 or 0, the same values the save paths write.
		chk_niming.setChecked(manuscript.getAnonymous() == 1);
		materials = new MaterialList(manuscript.getMaterials());
		Globle.log(TAG, "initFromBean, materials:" + materials);
	}

	/*****************************************************************************/
	// 检测表单
	private boolean checkForm() {
		// Checks run in order: first a non-empty title, then at least one media file. Only the
		// first failing check shows its message, and an empty title also gets the focus.
		boolean flag = false;
		String title = txt_title.getText().toString();
		if (title == null || title.length() <= 0) {
			Toast.makeText(context, "请输入标题", Toast.LENGTH_SHORT).show();
			txt_title.requestFocus();
		} else {
			if (selectedMaterialsCount() == 0) {
				Toast.makeText(context, "您还没有添加素材", Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}
		}
		return flag;
	}

	// 保存稿件
	private boolean saveManuscript() {
		// Dispatches on editStatus. "edit" updates the draft, "new" inserts a fresh row, and any
		// other status saves nothing and returns false. A new row always starts as a draft stamped
		// with the current time.
		boolean result = false;

		if ("edit".equals(editStatus)) {
			result = updateManuscript();
		} else if ("new".equals(editStatus)) {
			progressDialog = ProgressDialog.show(context, "", "正在保存", true, true);

			ContentValues values = new ContentValues();
			values.put("uid", userManager.getCurrentUser().getId());
			values.put("reporter", tv_name.getText().toString());
			values.put("title", txt_title.getText().toString());
			values.put("content", txt_content.getText().toString());
			values.put("time", System.currentTimeMillis());
			values.put("city", city);
			values.put("district", district);
			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("typeid", typeid);
			values.put("status", Const.MANU_STATUS_DRAFT);
			values.put("anonymous", chk_niming.isChecked() ? 1 : 0);

			long pid = db.addManuscript(values); // 保存稿件信息

			// A positive id from addManuscript counts as success. Only then are the media links
			// written and editingId taken over, so that publishing queues the new row.
			if (pid > 0) {
				saveMaterialsInfo(pid, materials.getEntityList());
				editingId = (int) pid;
				result = true;
			}
			progressDialog.cancel();
		}

		return result;
	}

	// 修改
	private boolean updateManuscript() {
		boolean result = false;

		// A missing row and an already uploaded one (status not draft) return false. An unchanged
		// draft needs no save and stands as it is, so it returns true and can still be published.
		if ("edit".equals(editStatus)) {
			// 如果未做任何修改，则无需保存
			if (!isModified()) {
				Toast.makeText(context, "未做任何修改", Toast.LENGTH_SHORT).show();
				return true;
			} else {
				// The row is read back to check that it still exists and is still a draft before
				// it is overwritten.
				ManuscriptBean manuscript = db.findManuscript(editingId);
				if (editingId > 0 && manuscript != null && manuscript.getId() == editingId) {
					if (manuscript.getStatus() != Const.MANU_STATUS_DRAFT) {
						Toast.makeText(context, "已上传过的稿件不能修改", Toast.LENGTH_SHORT).show();
						return result;
					} else {
						progressDialog = ProgressDialog.show(context, "", "正在保存",
								true, true);
						ContentValues values = new ContentValues();
						values.put("uid", userManager.getCurrentUser().getId());
						values.put("reporter", tv_name.getText().toString());
						values.put("title", txt_title.getText().toString());
						values.put("content", txt_content.getText().toString());
						values.put("time", System.currentTimeMillis());
						values.put("city", city);
						values.put("district", district);
						values.put("latitude", latitude);
						values.put("longitude", longitude);
						values.put("typeid", typeid);
						values.put("status", Const.MANU_STATUS_DRAFT);
						values.put("anonymous", chk_niming.isChecked() ? 1 : 0);

						// time is written as the current moment, so the stored time moves to the
						// moment of this update.
						db.updateManuscript(editingId, values); // 保存稿件信息
						saveMaterialsInfo(editingId, materials.getEntityList());

						progressDialog.cancel();
						result = true;
					}
				} else {
					Toast.makeText(context, "未找到该稿件", Toast.LENGTH_SHORT).show();
					return result;
				}
			}
		}

		return result;
	}

	/**
	 * Rewrites the links of manuscript pid. All old links are deleted, then each media file gets
	 * one new link that carries its description. Entries whose file name is blank are skipped. A
	 * non-positive id or an empty list changes nothing. The save paths reach this method only
	 * after checkForm has required at least one file.
	 */
	private void saveMaterialsInfo(long pid, ArrayList<FileBean> materials) {
		if (pid > 0 && materials != null && !materials.isEmpty()) {
			db.deleteMaterialsByPid(pid); // 将该pid的所有相关记录删除
			
			for (FileBean material : materials) {
				if (material != null && material.getmFileName().trim().length() > 0) {
					
					// Lookup by path keeps one raw row per file, even when that file is linked to
					// several manuscripts. A file not found is added as a new draft raw row.
					long fid = db.getRawIdByPath(material.getmFilePath()); // 从raw中查找该素材是否已经添加过
					
					if (fid <= 0) {
						ContentValues values1 = new ContentValues();
						values1.put("name", material.getmFileName());
						values1.put("path", material.getmFilePath());
						values1.put("thumb_path", material.getmThumbPath());
						values1.put("size", material.getmSize());
						values1.put("creat_time", material.getmCreateTime());
						values1.put("latitude", material.getmLatitude());
						values1.put("longitude", material.getmLongitude());
						values1.put("raw_description", material.getmDescription());
						values1.put("type", material.getmType());
						values1.put("status", Const.FILE_STATUS_DRAFT);
		
						fid = db.addRaw(values1); // 返回值为id
					}
					
					ContentValues values2 = new ContentValues();
					values2.put("pid", pid);
					values2.put("fid", fid);
					values2.put("material_description", material.getmDescription());
					db.addMaterial(values2); // 添加素材与稿件的关联记录，保存素材描述信息
				}
			}
		}
	}
	
	/**
	 * The map manager is created with the key and the general listener, and registered for
	 * location updates, only when none exists. The search bound to it is created the same way. A
	 * reverse geocode starts here only when both stored coordinates are positive. Otherwise it
	 * waits for the location listener.
	 */
	private void getLocation() {
		if (mapManager == null) {
			mapManager = new BMapManager(context);
			mapManager.init(Globle.BAIDU_MAP_KEY, mGeneralListener);
			mapManager.getLocationManager().requestLocationUpdates(mLocationListener);
			mapManager.start();
			
		}
		if (mapSearch == null) {
			mapSearch = new MKSearch();
			mapSearch.init(mapManager, mSearchListener);
		}
		if(latitude > 0 && longitude > 0) {
			try {
				mapSearch.reverseGeocode(new GeoPoint(latitude, longitude));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only logs the network and permission states the SDK reports. Code 300 is logged as a key
	 * error.
	 */
	MKGeneralListener mGeneralListener = new MKGeneralListener() {
		public void onGetNetworkState(int iError) {
			Log.d(TAG, "onGetNetworkState error is " + iError);
		}

		public void onGetPermissionState(int iError) {
			Log.d(TAG, "onGetPermissionState error: " + iError);
			if (iError == 300) {
				Log.d(TAG, "map key error");
			}
		}
	};
	
	/**
	 * Converts each fix to millionths of a degree, so for example 31.23 becomes 31230000. In
	 * automatic mode a reverse geocode is requested only while no city is set, so a found city is
	 * not looked up again on every fix.
	 */
	LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {// 更新当前所在位置
			if (location != null) {
				latitude = (int) (location.getLatitude() * 1000000);
				longitude = (int) (location.getLongitude() * 1000000);
				Globle.log(TAG, String.format("纬度: %d, 经度: %d", latitude, longitude));
			}

			if (locateMethod == 0) {
				if (city == null || city.length() <= 0) {
					mapSearch.reverseGeocode(new GeoPoint(latitude, longitude));
				}
			}
		}
	};
	
	MKSearchListener mSearchListener = new MKSearchListener() {
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
		}
		// On success the found city and district replace the current ones, and onCityChanged
		// clears the category. On failure the text changes only in automatic mode, so a manually
		// chosen city stays on screen.
		public void onGetAddrResult(MKAddrInfo res, int error) {
			if (error == 0) {
				MKGeocoderAddressComponent address = res.addressComponents;
				city = address.city;
				district = address.district;
				tv_area.setText(city + " " + district);
				onCityChanged();
				Globle.log(
						TAG,
						"当前位置: " + address.province + ", " + address.city + ", "
								+ address.district + ", " + address.street + ", "
								+ address.streetNumber);

			} else {
				if (locateMethod == 0) {
					tv_area.setText("无法定位");
				}
				Globle.log(TAG, "onGetAddrResult error: " + error);
			}
		}

		// The remaining callbacks belong to the listener interface and are left empty.
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
		}
		public void onGetPoiDetailSearchResult(int type, int error) {
		}
		public void onGetRGCShareUrlResult(String url, int error) {
		}
	};
	
	/**
	 * Choice 0 clears the place, shows the searching hint and restarts location. Choice 1 opens
	 * the city list. Choice 2 drops the position and the place. Choices 0 and 2 clear the category
	 * and mark the manuscript modified, and choice 2 does so only when a position or place was set
	 * before.
	 */
	private void selectLocateMethod() {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle("选择定位方式").setItems(new String[] { "使用自动定位", "手动选择城市", "不使用定位" }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							locateMethod = 0;
							city = "";
							district = "";
							tv_area.setText(context.getString(R.string.edit_hint_searchingLocation));
							getLocation();
							onCityChanged();
							onModified();
							break;
						case 1:
							locateMethod = 1;
							selectCity();
							break;
						case 2:
							if (latitude != 0 || longitude != 0 || !TextUtils.isEmpty(city) || !TextUtils.isEmpty(district)) {
								onCityChanged();
								onModified();
							}
							
							// With zero coordinates, getLocation starts no geocode until a new fix
							// arrives.
							latitude = 0;
							longitude = 0;
							city = "";
							district = "";
							
							tv_area.setText(context.getString(R.string.edit_hint_nolacation));
							break;
						default:
							break;
						}
					}
				}).create();
		dialog.show();
	}
	
	/**
	 * Needs the city list from getCities, and when that list is missing only a toast is shown.
	 * Picking a city clears the category, marks the change and opens the district list for that
	 * city.
	 */
	private void selectCity() {
		if (cities != null && cities.length > 0) {
			AlertDialog dialog_city = new AlertDialog.Builder(context).setTitle("选择城市").setItems(cities, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// selectedCityIndex is the index into cities used by selectArea. The old
					// district is shown until a new one is picked.
					city = cities[which];
					selectedCityIndex = which;
					tv_area.setText(city + " " + district);
					onCityChanged();
					onModified();
					
					selectArea();			
				}
			}).create();
			dialog_city.show();
		} else {
			Toast.makeText(context, "无法获取城市列表", Toast.LENGTH_SHORT).show();
		}
	}
	private void selectArea() {
		if (areas != null && areas.get(cities[selectedCityIndex]).length > 0) {
			AlertDialog dialog_area = new AlertDialog.Builder(context)
	    		       .setTitle("选择县区").setItems(areas.get(cities[selectedCityIndex]), 
	    		    		   new DialogInterface.OnClickListener() {
		    		            public void onClick(DialogInterface dialog, int which) {
		    		            	// The district is read from the same city's array, using the
		    		            	// index set in selectCity.
		    		            	district = areas.get(cities[selectedCityIndex])[which];
		    		            	tv_area.setText(city + " " + district);
		    		            }
		    		        }).create();
    		   dialog_area.show();
        }	
	}
	/**
	 * Sets the category back to 0 and shows the pick hint, so a category must be chosen again
	 * after the place changes.
	 */
	private void onCityChanged() {
		typeid = 0;
		tv_type.setText(getString(R.string.edit_hint_typename_select));
	}
	
	private void selectSubType() {
		// Users whose shenfen text contains 校园 get no category dialog. Others pick from
		// subTypeNames, and the id at the same index is stored.
		if (!userManager.getCurrentUser().getShenfen().contains("校园")) {
            if (subTypeNames != null && subTypeNames.length > 0) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("请选择分类")
                .setItems(subTypeNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        typeid = subTypeIds[which];
                        tv_type.setText(getTypeName(typeid));
                        onModified();
                    }
                }).create();
                dialog.show();
            } else {
                Toast.makeText(context, "未找到分类信息", Toast.LENGTH_SHORT).show();
            }
		}
	}
	
	/**
	 * Returns null while the types are not loaded, the matching name once they are, and an empty
	 * string when no entry has that id. For example, typeid 0 after a place change gives an empty
	 * label unless some type has id 0. An entry without an id reads as 0 through optInt.
	 */
	private String getTypeName(int typeId) {
		String type_name = null;

		if (subTypes != null) {
			type_name = "";
			try {
				for (int i = 0; i < subTypes.length(); i++) {
					JSONObject jo_type = subTypes.optJSONObject(i);
					int id = jo_type.optInt("id");
					String name = jo_type.optString("name");
					if (typeId == id) {
						type_name = name;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return type_name;
	}
	
	/**
	 * 获取城市和区县列表
	 */
	private synchronized int getCities() {
		// Returns 1 on success, 0 when the list is empty, and -1 to -4 for unknown host, connect
		// timeout, socket timeout and bad JSON. The cache file is read first. The network is used
		// only when the cache is empty, and the cache is written only when the sdcard is present
		// and the whole list has been read.
		int resultCode = -1;
		try {
			String tmpFile = context.getExternalCacheDir() + File.separator + Globle.TMP_FILE_CITIES;
			
			String jsonString = TextFile.read(tmpFile);
			if (jsonString != null && jsonString.trim().length() > 0) {
				Globle.log(TAG, "getCities from file...");
			} else {
				Globle.log(TAG, "getCities from http...");
				jsonString = httpClient.request(Globle.URL_CITIES);
			}
			
			// The array key is "cites". A missing key or bad JSON throws JSONException, which ends
			// in the -4 result.
			JSONObject jo = new JSONObject(jsonString);	
			if (jo == null || jo.getJSONArray("cites").length() <= 0) {
				resultCode = 0; return resultCode;
			}

			JSONArray ja = jo.getJSONArray("cites");
			citiesJson = ja;
			cities = new String[ja.length()];
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo_city = ja.optJSONObject(i);
				String city_id = jo_city.optString("id");
				String city_name = jo_city.optString("name");

				// Every city needs a "towns" array, or the parse stops with -4 before the cache is
				// written.
				JSONArray ja_area = jo_city.getJSONArray("towns");
				String[] tmp_area = new String[ja_area.length()];

				for (int j = 0; j < ja_area.length(); j++) {
					JSONObject jo_area = ja_area.optJSONObject(j);
					String area_id = jo_area.optString("id");
					String area_name = jo_area.optString("name");
					tmp_area[j] = area_name;
				}
				cities[i] = city_name;
				areas.put(city_name, tmp_area);
			}
			if (Globle.isSdcardInsert()) {
				TextFile.write(tmpFile, jsonString);
			}

			resultCode = 1;
		} catch (UnknownHostException e) {
			resultCode = -1;
		} catch (ConnectTimeoutException e) {
			resultCode = -2;
		} catch (SocketTimeoutException e) {
			resultCode = -3;
		} catch (JSONException e) {
			resultCode = -4;
		}

		return resultCode;
	}
	
	/**
	 * Uses the same cache-then-network scheme and result codes as getCities. The reply needs code
	 * 1 and a non-empty "value" array, or the result is 0 and nothing is cached. Both methods are
	 * synchronized on the activity, so the two fetch threads never parse at the same time.
	 */
	private synchronized int getTypes() {
		int resultCode = -1;
		try {
			String tmpFile = context.getExternalCacheDir() + File.separator + Globle.TMP_FILE_TYPES;
			
			String jsonString = TextFile.read(tmpFile);
			if (jsonString != null && jsonString.trim().length() > 0) {
				Globle.log(TAG, "getTypes from file...");
			} else {
				Globle.log(TAG, "getTypes from http...");
				jsonString = httpClient.request(Globle.URL_TYPES);
			}
			
			JSONObject jo = new JSONObject(jsonString);	
			int code = jo.optInt("code");
			
			if (jo == null || code != 1 || jo.optJSONArray("value").length() <= 0) {
				resultCode = 0; 
				return resultCode;
			}
			
			JSONArray ja = jo.getJSONArray("value");
			subTypes = ja;
			subTypeIds = new int[ja.length()];
			subTypeNames = new String[ja.length()];
			// The ids and names fill the parallel arrays in reply order for the category dialog.
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo_type = ja.optJSONObject(i);
				int type_id = jo_type.optInt("id");
				String type_name = jo_type.optString("name");
				subTypeIds[i] = type_id;
				subTypeNames[i] = type_name;
			}
			// Only a good reply is cached, so a bad one is fetched again next time
			if (Globle.isSdcardInsert()) {
				TextFile.write(tmpFile, jsonString);
			}
			resultCode = 1;
		} catch (UnknownHostException e) {
			resultCode = -1;
		} catch (ConnectTimeoutException e) {
			resultCode = -2;
		} catch (SocketTimeoutException e) {
			resultCode = -3;
		} catch (JSONException e) {
			resultCode = -4;
		}
		return resultCode;
	}
	
	/**
	 * Decodes a file once and serves it from bitmapTemp afterwards. A null or empty path returns
	 * null without touching the cache.
	 */
	public static Bitmap getBitmapFromPath(String path) {
		Bitmap bitmap = null;
		if (path != null && path.length() > 0) {
			if (bitmapTemp.containsKey(path)) {
				bitmap = bitmapTemp.get(path);
			} else {
				bitmap = BitmapFactory.decodeFile(path);
				bitmapTemp.put(path, bitmap);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Asks before removing the entry at this grid position. Confirming removes it, marks the
	 * manuscript modified and redraws the grid. Cancel does nothing.
	 */
	private void removeMaterial(int position) {
		final int pos = position;
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage("确定删除此素材？")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								materials.remove(pos);
								onModified();
								materialAdapter.notifyDataSetChanged();

								Toast.makeText(context, "已删除",Toast.LENGTH_SHORT).show();
							}
						})
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
							}
						}).create();
		dialog.show();
	}
	
	/**
	 * Passes the current entity list under materialsSelected. The picker's answer comes back as
	 * request 1 in onActivityResult.
	 */
	private void addMaterials() {
		Intent intent = new Intent(EditActivity.this, MaterialsActivity.class);
		intent.putExtra("action", "select");
		intent.putExtra("materialsSelected", materials.getEntityList());
		startActivityForResult(intent, 1);
	}

	/*****************************************************************************/
	// 登录线程
	class LoginThread extends MyThread {
		/**
		 * Runs the appkey login and, on success, fetches the user info. run returns the login
		 * result as an Integer, which complete unboxes.
		 */
		public void prepare() {

		}

		public Object run() {
			int result = userManager.loginByAppKey(); // 使用appkey登录
			if (result == UserManager.RESULT_SUCCESS) // 登录成功后获取用户信息
				userManager.getUserInfo();
			return result;
		}

		public void complete(Object obj) {
			int result = (Integer) obj;
			Log.v(TAG, String.format("login result: %s", result));
			// On success the lists are fetched again and the user info is refreshed. A missing or
			// expired appkey sends the user to the login screen. Any other result leaves the screen
			// as it is.
			if (result == UserManager.RESULT_SUCCESS) { // 登录成功
				new GetCitiesThread().start(); // 获取cities和types
				new GetTypesThread().start();
				displayUserInfo();
			} else if (result == UserManager.RESULT_LOGINBYKEY_APPKEY_NOTFOUND || result == UserManager.RESULT_LOGINBYKEY_APPKEY_EXPIRE) { // 登录错误，需要重新登录
				Toast.makeText(context, "会话已过期，请重新登录", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(context, UserLoginActivity.class);
				intent.putExtra("targetClass", context.getClass());
				startActivity(intent); // 跳转到登录页面
				finish();
			}
		}
	}

	/**
	 * Fetches the city lists. On completion the category label is looked up again, because the
	 * types may have arrived in the meantime.
	 */
	class GetCitiesThread extends MyThread {
		public void prepare() {

		}

		public Object run() {
			return getCities();
		}

		public void complete(Object obj) {
			tv_type.setText(getTypeName(typeid));
		}
	}
	
	/**
	 * Fetches the category list. Nothing is done on completion.
	 */
	class GetTypesThread extends MyThread {

		@Override
		public void prepare() {

		}

		@Override
		public Object run() {
			return getTypes();
		}

		@Override
		public void complete(Object obj) {

		}
	}

	/*****************************************************************************/
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The add tile is recognized by its type, not by its position. Any other cell opens the
		// preview at that position as request 2.
		if (grid_material.getItemAtPosition(position) instanceof MaterialList.AddButtonFiller) { // 最后一个
			addMaterials();
		} else {
			Intent intent = new Intent(context, PreviewActivity.class);
			intent.putExtra("from", "EditStep");
			intent.putExtra("materials", materials.getEntityList());
			intent.putExtra("position", position);
		
			startActivityForResult(intent, 2);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Long presses are consumed and do nothing else, so they do not also count as a click.
		return true;
	}

	/*****************************************************************************/
	class MaterialsGridAdapter extends BaseAdapter {

		private Context context;
		private MaterialList data;
		private LayoutInflater layoutInflater;
		
		private int resource = R.layout.a_editstep_material;
		private int resource_add_button = R.layout.a_editstep_addbutton;
		/**
		 * Width of the first cell that reported a measured width. Every later cell is then made
		 * square at that size, so for example 160 gives 160 by 160. The value stays 0, and is
		 * measured again, while views are not yet laid out.
		 */
		int itemWidth = 0;
		
		class ViewHolder {
			RelativeLayout relative_item;
			ImageView img_thumb;
			ImageView img_play;
			TextView txt_desc;
			Button btn_remove;
			TextView txt_status;
		}
		
		class ViewHolderAddButton {
			RelativeLayout relative_item;
			ImageView img_add;
		}
		
		/**
		 * A null list is replaced by an empty one, as setData also does, so getCount never meets
		 * null.
		 */
		public MaterialsGridAdapter(Context context, MaterialList materials) {
			this.context = context;
			if (materials != null) {
				this.data = materials;
			} else {
				this.data = new MaterialList();
			}	
			layoutInflater = LayoutInflater.from(context);
		}
		
		public void setData(MaterialList materials) {
			if (materials != null) {
				this.data = materials;
			} else {
				this.data = new MaterialList();
			}
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (data.get(position) instanceof MaterialList.AddButtonFiller) { // 最后一个
				
				ViewHolderAddButton holder;
				// A recycled view is reused only when its holder matches this kind of cell,
				// because the add tile and the media cells share one pool of views.
				if (convertView != null && convertView.getTag() instanceof ViewHolderAddButton) {
					holder = (ViewHolderAddButton) convertView.getTag();
				} else {
					convertView = layoutInflater.inflate(resource_add_button, null);
					
					holder = new ViewHolderAddButton();
					holder.relative_item = (RelativeLayout) convertView.findViewById(R.id.relative_item);
					holder.img_add = (ImageView) convertView.findViewById(R.id.img_add);
					
					convertView.setTag(holder);
				}
				
				if (itemWidth == 0) {
					itemWidth = holder.relative_item.getMeasuredWidth();
				}
				
				if (itemWidth > 0) {
					holder.relative_item.setLayoutParams(new LayoutParams(itemWidth,
							itemWidth));
				}
			} else {
				ViewHolder holder;
				if (convertView != null && convertView.getTag() instanceof ViewHolder) {
					holder = (ViewHolder)convertView.getTag();
				} else {
					convertView = layoutInflater.inflate(resource, null);
					
					holder = new ViewHolder();
					holder.relative_item = (RelativeLayout) convertView.findViewById(R.id.relative_item);
					holder.img_thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
					holder.img_play = (ImageView) convertView.findViewById(R.id.img_play);
					holder.txt_desc = (TextView) convertView.findViewById(R.id.txt_description);
					holder.btn_remove = (Button) convertView.findViewById(R.id.btn_remove);
					holder.txt_status = (TextView) convertView.findViewById(R.id.tv_status);
					
					convertView.setTag(holder);
				}
				
				if (itemWidth == 0) {
					itemWidth = holder.relative_item.getMeasuredWidth();
				}
				if (itemWidth > 0) {
					holder.relative_item.setLayoutParams(new LayoutParams(itemWidth,
							itemWidth));
				}
				
				// pos is kept so the remove button acts on this cell's position.
				final int pos = position;
				FileBean material = data.get(position);
				
				// Thumbnails come from the shared cache. When none is decoded, the old bitmap is
				// cleared so a recycled cell does not keep it, and a placeholder background is set
				// for photos and videos.
				Bitmap bitmap = getBitmapFromPath(material.getmThumbPath());
				
				if (bitmap != null) {
					holder.img_thumb.setImageBitmap(bitmap);
				} else {
					holder.img_thumb.setImageBitmap(null);
					if(Globle.MATERIAL_TYPE_PHOTO.equals(material.getmType())){
						holder.img_thumb.setBackgroundResource(R.drawable.pic_edit_item_pic);
					}else if(Globle.MATERIAL_TYPE_VIDEO.equals(material.getmType())){
						holder.img_thumb.setBackgroundResource(R.drawable.pic_edit_item_vedio);
					}					
				}
				
				if (Globle.MATERIAL_TYPE_VIDEO.equals(material.getmType())) {
					holder.img_play.setVisibility(View.VISIBLE);
				} else {
					holder.img_play.setVisibility(View.GONE);
				}
				
				// The description line is hidden when it is null or empty.
				String desc = material.getmDescription();
				holder.txt_desc.setText(desc);
				if(desc != null && desc.length() > 0) {
					holder.txt_desc.setVisibility(View.VISIBLE);
				} else {
					holder.txt_desc.setVisibility(View.GONE);
				}
				
				holder.btn_remove.setVisibility(View.VISIBLE);
				holder.btn_remove.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						removeMaterial(pos);
					}}
				);
				// The upload status label is shown only for manuscripts that are not drafts.
				if (manuscriptToDisplay == null || manuscriptToDisplay.getStatus() == Const.MANU_STATUS_DRAFT) {
					holder.txt_status.setVisibility(View.GONE);
				} else {
					holder.txt_status.setVisibility(View.VISIBLE);
					holder.txt_status.setText(Const.FILE_STATUS.get(material.getmFileState()));
				}
			}

			return convertView;
		}

	}
}
