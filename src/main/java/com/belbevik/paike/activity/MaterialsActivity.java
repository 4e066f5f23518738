/*
 * Shows the user's media files in a two-tab grid: tab 0 holds the app's own folder and tab 1 the
 * system picture folder. Picking a tab reuses that tab's cached list or scans the folder on
 * GetMaterialsThread. ThumbThread then builds thumbnails and posts one message per file to
 * mHandler, which redraws the grid. Taps either open PreviewActivity or, in editor mode, toggle
 * selection, which is kept in both gHashMapSelect and mArrayListSelected. Selected files can then
 * be deleted on DeleteMaterialThread, sent to EditActivity, or, when started with action "select",
 * returned to the caller.
 */
package com.belbevik.paike.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.utils.ImageUtil;
import com.belbevik.paike.utils.ScanFiles;
import com.belbevik.paike.view.FrameTopBack;
import com.belbevik.paike.view.MaterialsTopMenuView;
import com.belbevik.paike.view.MyPreviewItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * mCurrentIndex and mCurrentList describe the tab last chosen in the top menu, and onItemClick
 * reads both of them.
 */
public class MaterialsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		FrameTopBack.OnClickLeftTopListener {
	public static boolean FORCE_REFRESH = true;
	/**
	 * The outer key is a tab index. onCreate puts fresh empty maps under 0, 1 and 2, so entries
	 * left by an earlier instance are dropped. The map for tab 0 is emptied when a preview returns
	 * materials, and every map is emptied after a delete.
	 */
	public static HashMap<Integer, HashMap<Integer, Bitmap>> gHashMapBitmap = new HashMap<Integer, HashMap<Integer, Bitmap>>();
	/**
	 * True while grid taps select instead of preview. onCreate resets it, selectModeSwitch sets it
	 * and editorModeSwitch toggles it.
	 */
	public static boolean gEditorModeFlag = false;
	/**
	 * Maps a file path to its selected flag. Deselecting stores false rather than removing the
	 * key, so only true values count as selected. Because the key is the path, a file is counted
	 * once across both tabs.
	 */
	public static HashMap<String, Boolean> gHashMapSelect = new HashMap<String, Boolean>();
	MaterialsTopMenuView mRelativeMaterialsTopmenu = null;
	RelativeLayout mRelativeTop = null;
	TextView mTvMaterialNumber = null;
	FrameTopBack mFrameTopBack = null;
	Button mBtnMaterialEditor, mBtnMaterialConfirm, mBtnMaterialDel,
			mBtnMaterialUpload, mBtnBulkCancel;
	LinearLayout mLinearMaterialPreview = null;
	ImageView mImageMaterialPreview = null;
	MaterialsAdapter mAdapterApp, mAdapterSystem;
	/**
	 * Adapters indexed by tab. Both slots start null. showListView fills a slot the first time
	 * that tab is shown and reuses it after that.
	 */
	MaterialsAdapter[] mMaterAdapter = { mAdapterApp, mAdapterSystem };
	MyPreviewItemView preview_item = null;
	/**
	 * Caches for tab 0 and tab 1. A null or empty cache makes clickButton scan the folder again.
	 */
	private ArrayList<FileBean> mAppList = new ArrayList<FileBean>();
	private ArrayList<FileBean> mSystemList = new ArrayList<FileBean>();
	private ArrayList<FileBean> mCurrentList = new ArrayList<FileBean>();
	private int mCurrentIndex = 0;
	private ProgressDialog progressDialog;
	/**
	 * "select" means the caller wants the picked materials back. A missing or empty extra becomes
	 * "view".
	 */
	private String action = "view";
	Context mContext;
	private DBHelper db;
	String rootPath = "";
	ImageUtil mImageUtil = null;
	/**
	 * Set only by releaseThumbnails. ThumbThread checks it before each file.
	 */
	boolean closeThumbThread = false;
	/**
	 * The chosen FileBeans, kept in step with the true entries of gHashMapSelect.
	 */
	public ArrayList<FileBean> mArrayListSelected = new ArrayList<FileBean>();
	Animation animation = null;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.materials);
		mContext = this;

		// The shake plays on the confirm button when a tap would go past MAX_FILES selections.
		animation = AnimationUtils.loadAnimation(this, R.anim.shake);
		db = DBHelper.getInstance(mContext);
		rootPath = Globle.getSDPath(mContext);
		mImageUtil = new ImageUtil(mContext);
		gEditorModeFlag = false;

		for (int i = 0; i < 3; i++) {
			HashMap<Integer, Bitmap> hashMap = new HashMap<Integer, Bitmap>();
			gHashMapBitmap.put(i, hashMap);
		}

		// Views must exist before selectModeSwitch and updateSelectNumber below change them.
		initView();

		action = getIntent().getStringExtra("action");
		if (action == null || action.length() <= 0) {
			action = "view";
		}
		if ("select".equalsIgnoreCase(action)) {
			selectModeSwitch();
		}
		// Files the caller had already picked. Each path is marked true so that updateSelectNumber
		// counts them from the start.
		mArrayListSelected = (ArrayList<FileBean>) getIntent()
				.getSerializableExtra("materialsSelected");

		// The map is static, so it is cleared of any selection kept from an earlier instance
		// before the caller's picks are added.
		if (gHashMapSelect != null) {
			gHashMapSelect.clear();
		}
		if (mArrayListSelected != null) {
			for (int i = 0; i < mArrayListSelected.size(); i++) {
				gHashMapSelect
						.put(mArrayListSelected.get(i).getmFilePath(), true);
			}
			updateSelectNumber();
		} else {
			// An empty list replaces null so that later size, add and clear calls work.
			mArrayListSelected = new ArrayList<FileBean>();
		}

	}

	private void initView() {
		mRelativeMaterialsTopmenu = (MaterialsTopMenuView) findViewById(R.id.relative_materials_topmenu);
		mRelativeTop = (RelativeLayout) findViewById(R.id.relative_top);
		mTvMaterialNumber = (TextView) findViewById(R.id.tv_material_select_number);
		mBtnMaterialConfirm = (Button) findViewById(R.id.btn_material_confirm);

		mFrameTopBack = (FrameTopBack) findViewById(R.id.material_back);
		mBtnMaterialEditor = (Button) findViewById(R.id.btn_material_editor);
		mBtnMaterialDel = (Button) findViewById(R.id.btn_material_del);
		mBtnMaterialUpload = (Button) findViewById(R.id.btn_material_upload);

		mBtnBulkCancel = (Button) findViewById(R.id.btn_bulk_cancel);

		mLinearMaterialPreview = (LinearLayout) findViewById(R.id.linear_material_preview);
		mImageMaterialPreview = (ImageView) findViewById(R.id.img_material_preview);

		mFrameTopBack.setOnClickLeftTop(this);

		mBtnMaterialConfirm.setOnClickListener(this);
		mBtnMaterialEditor.setOnClickListener(this);
		mBtnMaterialDel.setOnClickListener(this);
		mBtnMaterialUpload.setOnClickListener(this);
		mBtnBulkCancel.setOnClickListener(this);

		mRelativeMaterialsTopmenu
				.setOnClickButtonListener(new MaterialsTopMenuView.OnClickButtonListener() {

					@Override
					public void clickButton(int index, GridView gridView) {
						// The path is rebuilt from the SD root on every tap. Without the reset, a
						// second tap on tab 0 would append ROOT and FILE a second time.
						rootPath = Globle.getSDPath(mContext);
						gridView.setOnItemClickListener(MaterialsActivity.this);

						ArrayList<FileBean> list = new ArrayList<FileBean>();
						if (index == 0) {
							// app
							rootPath += File.separator + Globle.ROOT
									+ File.separator + Globle.FILE;

							list = getmAppList();

						} else if (index == 1) {
							// system

							rootPath += File.separator + Globle.SYSTEM_PIC_DIR;

							list = getmSystemList();
						}
						// Set before the scan starts, so that GetMaterialsThread.complete can tell
						// whether this tab is still the one shown.
						mCurrentIndex = index;
						// A null or empty cache leads to a folder scan in the background.
						// Otherwise the cached list is shown at once with no rescan.
						if (list == null || list.size() == 0) {
							new GetMaterialsThread(rootPath, index, gridView)
									.start();
						} else {
							mCurrentList = list;
							showListView(list, index, gridView);
						}
					}
				});
		if (mAdapterSystem != null) {
			mAdapterSystem.notifyDataSetChanged();
		}

		mRelativeMaterialsTopmenu.initData(0);
		preview_item = new MyPreviewItemView(this, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the preview started from onItemClick. Returned materials are put in front
		// of the app list, which shifts every position. That is why the app tab's bitmap cache is
		// cleared and tab 0 is reloaded. A null app list is scanned again, new files included.
		if (requestCode == 1) {
			if (data == null)
				return;
			// The materials that the preview hands back.
			ArrayList<FileBean> al_temp = (ArrayList<FileBean>) data
					.getExtras().getSerializable("materials");
			data.getExtras().getInt("position");
			if (al_temp != null && al_temp.size() > 0) {
				ArrayList<FileBean> temp = getmAppList();
				if (temp != null) {
					temp.addAll(0, al_temp);
					setmAppList(temp);
				}
				gHashMapBitmap.get(0).clear();
				mRelativeMaterialsTopmenu.initData(0);
			}
		}
		// Runs for every request code, including the early return skipped above only when data is
		// null.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The first call for a tab creates its adapter and attaches it to gridView. Later calls only
	 * swap the list and redraw, and the gridView argument is not used. The index must be 0 or 1,
	 * the length of mMaterAdapter.
	 */
	void showListView(ArrayList<FileBean> temp, int index, GridView gridView) {
		if (mMaterAdapter[index] != null) {
			mMaterAdapter[index].setList(temp);
			mMaterAdapter[index].notifyDataSetChanged();
		} else {
			mMaterAdapter[index] = new MaterialsAdapter(this, temp, index);
			gridView.setAdapter(mMaterAdapter[index]);
		}
	}

	/**
	 * Used for action "select". Editor mode is on, but only the confirm button is visible, so the
	 * selection can only leave through backMaterial.
	 */
	private void selectModeSwitch() {
		gEditorModeFlag = true;
		mBtnMaterialEditor.setVisibility(View.GONE);
		mBtnMaterialConfirm.setVisibility(View.VISIBLE);
		// 15 is the selection limit that onItemClick enforces and updateSelectNumber shows.
		mBtnMaterialConfirm.setText("0/15");
		mFrameTopBack.setSkin(R.drawable.bt_editmode_back);
		mTvMaterialNumber.setVisibility(View.GONE);
		mBtnBulkCancel.setVisibility(View.GONE);
		mBtnMaterialDel.setVisibility(View.GONE);
		mBtnMaterialUpload.setVisibility(View.GONE);
		mRelativeTop.setBackgroundResource(R.drawable.pic_bartop_edit);
	}

	/**
	 * Each call flips the mode. Leaving editor mode clears the path map, the selected list and the
	 * preview strip, so no selection outlives the mode.
	 */
	private void editorModeSwitch() {
		gEditorModeFlag = !gEditorModeFlag;
		if (gEditorModeFlag) {
			mBtnMaterialEditor.setVisibility(View.GONE);
			updateSelectNumber();
			mFrameTopBack.setSkin(R.drawable.bt_editmode_back);
			mTvMaterialNumber.setVisibility(View.VISIBLE);
			mBtnBulkCancel.setVisibility(View.VISIBLE);
			mBtnMaterialDel.setVisibility(View.VISIBLE);
			mBtnMaterialUpload.setVisibility(View.VISIBLE);
			mRelativeTop.setBackgroundResource(R.drawable.pic_bartop_edit);
		} else {
			if (gHashMapSelect != null) {
				gHashMapSelect.clear();
			}
			if (mArrayListSelected != null) {
				mArrayListSelected.clear();
			}
			mLinearMaterialPreview.removeAllViews();
			mFrameTopBack.setSkin(R.drawable.bt_back_arrow);
			mBtnMaterialEditor.setVisibility(View.VISIBLE);
			mTvMaterialNumber.setVisibility(View.GONE);
			mBtnBulkCancel.setVisibility(View.GONE);
			mBtnMaterialDel.setVisibility(View.GONE);
			mBtnMaterialUpload.setVisibility(View.GONE);
			mRelativeTop.setBackgroundResource(R.drawable.pic_bartop);
		}
		// The current tab's adapter exists once showListView first showed that tab's list; before
		// that there is nothing to redraw.
		if (mMaterAdapter[mCurrentIndex] != null) {
			mMaterAdapter[mCurrentIndex].notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_material_editor:
			editorModeSwitch();
			break;
		case R.id.btn_material_del:
			// Nothing is deleted until the dialog's positive button is tapped. The file work then
			// runs on DeleteMaterialThread.
			if (mArrayListSelected != null && mArrayListSelected.size() > 0) {
				AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setMessage("确定删除此素材？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new DeleteMaterialThread().start();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				dialog.show();
			} else {
				Toast.makeText(mContext, "尚未选择素材", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_material_upload:
			if (mArrayListSelected != null && mArrayListSelected.size() > 0) {

				Intent intent = new Intent(this, EditActivity.class);
				// The selection goes under LAST_MEDIA. finish then removes this screen from the
				// back stack.
				intent.putExtra("LAST_MEDIA", mArrayListSelected);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(mContext, "尚未选择素材", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_bulk_cancel:
			editorModeSwitch();
			break;
		case R.id.btn_material_confirm:
			backMaterial();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MaterialsAdapter.ViewHolder viewHolder = null;
		// The tapped cell's holder, so its selection tag can be shown or hidden directly without
		// redrawing the grid.
		viewHolder = (MaterialsAdapter.ViewHolder) v.getTag();
		// The position indexes mCurrentList, so that list must match the one the visible tab's
		// adapter shows.
		FileBean fileBean = mCurrentList.get(position);
		String filePath = fileBean.getmFilePath();

		if (gEditorModeFlag) {
			// Three cases: a true entry deselects, a false entry selects again, and a missing
			// entry selects for the first time. The last two are refused once mArrayListSelected
			// already holds MAX_FILES items.
			if (gHashMapSelect.get(filePath) != null) {
				boolean b = gHashMapSelect.get(filePath);
				if (b) {
					gHashMapSelect.put(filePath, false);
					mArrayListSelected.remove(fileBean);
					viewHolder.img_select_tag.setVisibility(View.GONE);

				} else {
					// At MAX_FILES selected, the tap is refused and the confirm button shakes instead.
					if (mArrayListSelected.size() >= Globle.MAX_FILES) {
						mBtnMaterialConfirm.startAnimation(animation);
						return;
					}
					gHashMapSelect.put(filePath, true);
					mArrayListSelected.add(fileBean);
					viewHolder.img_select_tag.setVisibility(View.VISIBLE);
				}
			} else {
				if (mArrayListSelected.size() >= Globle.MAX_FILES) {
					mBtnMaterialConfirm.startAnimation(animation);
					return;
				}
				gHashMapSelect.put(filePath, true);
				mArrayListSelected.add(fileBean);
				viewHolder.img_select_tag.setVisibility(View.VISIBLE);
			}
			updateSelectNumber();
		} else {
			// Preview mode hands the whole current list and the tapped position to
			// PreviewActivity, under request code 1, which onActivityResult handles.
			if (mCurrentList != null && mCurrentList.size() > 0) {
				Intent intent = new Intent(mContext, PreviewActivity.class);
				intent.putExtra("from", "MaterialAlbum");
				intent.putExtra("materials", mCurrentList);
				intent.putExtra("position", position);
				startActivityForResult(intent, 1);
			}
		}
	}

	@Override
	public void clickLeftTop() {
		finish();
	}

	/**
	 * Counts only true values. For example, {a: true, b: false, c: true} shows "2/15" and
	 * "已选中2张图片".
	 */
	private void updateSelectNumber() {
		int count = 0;
		Iterator<Map.Entry<String, Boolean>> iter = gHashMapSelect.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Boolean> entry = iter.next();
			boolean b = entry.getValue();
			if (b) {
				count++;
			}
		}
		mBtnMaterialConfirm.setText(count + "/15");
		mTvMaterialNumber.setText("已选中" + count + "张图片");
	}

	/**
	 * Takes the last four characters of the lowercased path. Only an existing .jpg, .mp4 or .amr
	 * file is deleted. The result is true only when deleting that file succeeds. The thumbnail is
	 * removed afterwards, and whether that second delete succeeds does not change the result.
	 */
	public static boolean deleteMaterial(FileBean material) {
		boolean result = false;
		String path = material.getmFilePath();

		if (path != null && path.length() > 0) {
			File file = new File(path);
			String ext = path.toLowerCase().substring(path.length() - 4);
			if ((".jpg".equalsIgnoreCase(ext) || ".mp4".equals(ext) || ".amr"
					.equals(ext)) && file.exists() && file.delete()) {
				// 缩略图随之删除
				if (material.getmThumbPath() != null) {
					new File(material.getmThumbPath()).delete();
				}
				result = true;
			}
		}

		return result;
	}

	/**
	 * Scans dirPath for media, loads saved descriptions, then caches and shows the list for its
	 * tab.
	 */
	class GetMaterialsThread extends MyThread {
		private String dirPath = null;
		private int index = 0;
		private GridView gridView = null;

		public GetMaterialsThread(String dirPath, int index, GridView gridView) {
			this.dirPath = dirPath;
			this.index = index;
			this.gridView = gridView;
		}

		@Override
		public void prepare() {
			// The last argument makes the dialog cancelable.
			progressDialog = ProgressDialog.show(MaterialsActivity.this, "",
					"正在读取素材", true, true);

		}

		@Override
		public Object run() {
			ScanFiles scanFiles = new ScanFiles(MaterialsActivity.this);
			ArrayList<FileBean> tempList = new ArrayList<FileBean>();
			String type = ".JPG|.jpg|.mp4|.MP4";
			File file = new File(dirPath);
			scanFiles.getFileList(file, tempList, type);

			// Every saved row with a non-empty raw_description is copied to FileBean's shared
			// descriptions, keyed by path. Rows with an empty description are skipped.
			ArrayList<ContentValues> arrayList = db.findAllRaw();
			if (arrayList != null && !arrayList.isEmpty()) {
				Iterator<ContentValues> iter = arrayList.iterator();
				while (iter.hasNext()) {
					ContentValues values = iter.next();
					String tmp_path = values.getAsString("path");
					String tmp_desc = values.getAsString("raw_description");
					if (tmp_desc != null && tmp_desc.length() > 0) {
						FileBean.setSharedDescription(tmp_path, tmp_desc);
					}
				}
			}
			// complete caches the scanned list under the tab index.
			return tempList;
		}

		@Override
		public void complete(Object obj) {

			ArrayList<FileBean> temp = (ArrayList<FileBean>) obj;
			if (index == 0) {
				// Caches the scan under its tab, so a later tap on the same tab skips scanning.
				setmAppList(temp);

			} else if (index == 1) {
				setmSystemList(temp);
			}
			// The scanned list becomes the one onItemClick indexes into, unless another tab was
			// opened meanwhile.
			if (index == mCurrentIndex) {
				mCurrentList = temp;
			}

			showListView(temp, index, gridView);
			progressDialog.cancel();
			// Thumbnails are built on the same list the grid now shows, so each FileBean gets its
			// thumbnail path in place.
			new ThumbThread(temp, index, gridView).start();
		}

	}

	/**
	 * Deletes the selected files off the UI thread, then updates the lists and the grid in
	 * complete.
	 */
	class DeleteMaterialThread extends MyThread {

		@Override
		public void prepare() {
			// Not cancelable, so the screen cannot be left halfway through a delete.
			progressDialog = ProgressDialog.show(mContext, "", "正在删除...",
					true, false);
		}

		@Override
		public Object run() {
			// Only entries whose files were deleted leave the list, in complete; the others stay.
			ArrayList<FileBean> deleted = new ArrayList<FileBean>();
			for (int i = 0; i < mArrayListSelected.size(); i++) {
				if (deleteMaterial(mArrayListSelected.get(i))) {
					deleted.add(mArrayListSelected.get(i));
					// The database row is dropped only when its file was really deleted.
					db.deleteRaw(mArrayListSelected.get(i).getmFilePath());
				}
			}
			// Removing items shifts positions, so every tab's bitmap cache is cleared.
			if (gHashMapBitmap != null) {
				for (int i = 0; i < gHashMapBitmap.size(); i++) {
					if (gHashMapBitmap.get(i) != null) {
						gHashMapBitmap.get(i).clear();
					}
				}
			}
			return deleted;
		}

		@Override
		public void complete(Object obj) {
			progressDialog.cancel();
			// The grid's list changes here, on the UI thread.
			mCurrentList.removeAll((ArrayList<FileBean>) obj);
			mArrayListSelected.clear();

			// The other tab's cache becomes null, so opening that tab next time rescans its
			// folder. A deleted file may have been listed there too.
			if (mCurrentIndex == 0) {
				setmAppList(mCurrentList);
				setmSystemList(null);
			} else if (mCurrentIndex == 1) {
				setmSystemList(mCurrentList);
				setmAppList(null);
			}
			if (gHashMapSelect != null) {
				gHashMapSelect.clear();
			}
			updateSelectNumber();
			// Relies on the current tab's adapter already existing, which holds once that tab's
			// list has been shown.
			mMaterAdapter[mCurrentIndex].setList(mCurrentList);
			mMaterAdapter[mCurrentIndex].notifyDataSetChanged();
		}
	}

	public ArrayList<FileBean> getmSystemList() {
		return mSystemList;
	}

	public void setmSystemList(ArrayList<FileBean> mSystemList) {
		this.mSystemList = mSystemList;
	}

	public ArrayList<FileBean> getmAppList() {
		return mAppList;
	}

	public void setmAppList(ArrayList<FileBean> mAppList) {
		this.mAppList = mAppList;
	}

	/**
	 * Back always finishes the activity, even in editor mode. For every key the method returns
	 * false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If back button pressed,then call finish method to jump back parent
		// activity or exit this activity.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}

		return false;
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the thumbnail loop and recycles the cached bitmaps.
		releaseThumbnails();

	}

	/**
	 * For each file in turn, ImageUtil builds a thumbnail and its path is stored on the FileBean.
	 * A message then goes to mHandler so the grid redraws. The fields are reused for every file.
	 */
	class ThumbThread extends Thread {
		int index = 0;
		ArrayList<FileBean> list = null;
		String filePath = "";
		File file = null;
		String name = "";
		String fileType = "";
		String thumbPath = "";

		GridView gridView;

		public ThumbThread(ArrayList<FileBean> list, int index,
				GridView gridView) {
			this.list = list;
			this.index = index;
			this.gridView = gridView;
		}

		@Override
		public void run() {

			for (int i = 0; i < list.size(); i++) {
				// Set by releaseThumbnails in onDestroy. The loop stops before the next file, not in
				// the middle of one.
				if (closeThumbThread) {
					break;
				}

				filePath = list.get(i).getmFilePath();
				file = new File(filePath);
				name = Globle.formatFileName(file.getName());
				fileType = list.get(i).getmType();
				thumbPath = mImageUtil.getPicThumbnail(filePath, name, fileType,
						false);
				list.get(i).setmThumbPath(thumbPath);

				Bundle b = new Bundle();
				b.putSerializable("list", list);
				Message mess = new Message();
				mess.what = 0;
				mess.obj = gridView;
				mess.arg1 = index;
				mess.setData(b);
				// One message, and so one grid redraw, is sent per file, and the grid fills in as
				// thumbnails finish.
				mHandler.sendMessage(mess);
			}

		}

	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				ArrayList<FileBean> list = (ArrayList<FileBean>) msg.getData()
						.getSerializable("list");

				// An empty or missing list is not shown.
				if (list != null && list.size() > 0) {
					showListView(list, msg.arg1, (GridView) msg.obj);
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Stops ThumbThread at its next file. Then the top menu recycles the bitmaps of tabs 0 and 1.
	 */
	private void releaseThumbnails() {
		closeThumbThread = true;
		for (int i = 0; i < 2; i++) {
			mRelativeMaterialsTopmenu.recycleAllBitmap(i);
		}

	}

	/**
	 * In plain editor mode, confirm only leaves the mode. With action "select", the selection is
	 * returned with result code 1 and the activity finishes. In any other case the activity just
	 * finishes.
	 */
	private void backMaterial() {
		if (gEditorModeFlag && !"select".equalsIgnoreCase(action)) {
			editorModeSwitch();
		} else {
			if ("select".equalsIgnoreCase(action) && mArrayListSelected != null) {
				Intent intent = new Intent();
				intent.putExtra("materialsSelected", mArrayListSelected);
				setResult(1, intent);
			}
			finish();
		}
	}

}
