/*
 * Edits one photo taken from the launching intent's "path": it loads a half-size copy, then lets
 * the user rotate it, toggle a low-quality JPEG re-encode, crop it through the system crop
 * activity, or save it as a new file. Each step runs as a MyThread subclass whose prepare shows a
 * progress dialog, whose run replaces the shared mBitmap and whose complete puts it back on
 * screen. Saving writes a timestamped JPEG, builds a FileBean with a thumbnail and adds it to
 * materials_editor. On save, back button or back key the list and the incoming position are set as
 * result code 1, the bitmap is recycled and the activity finishes.
 */
package com.belbevik.paike.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.Const;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.utils.ImageUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PicEditActivity extends BaseActivity implements View.OnClickListener {

	Button btn_picedit_back = null;

	Button btn_quality = null;
	Button btn_rotate_left = null;
	Button btn_rotate_right = null;
	Button btn_cut = null;
	Button btn_edit_save = null;
	ImageView img_picedit = null;

	String mCurrentPicPath = null;

	/**
	 * The working image; the load, compress, restore, rotate, crop and save steps all read or
	 * replace it.
	 */
	Bitmap mBitmap = null;

	private ProgressDialog progressDialog;

	ImageUtil mImageUtil = null;
	/**
	 * Gets one FileBean per successful save and is returned to the caller; it stays empty when the
	 * user leaves without saving.
	 */
	ArrayList<FileBean> materials_editor = new ArrayList<FileBean>();
	private FileBean mFileBean = new FileBean();
	private int current_index = 0;
	/**
	 * 0 means the image is at load quality, 1 means it has been re-encoded; each quality press
	 * flips the value and starts the matching thread.
	 */
	private int mPicQualityType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picedit);

		mImageUtil = new ImageUtil(this);
		if (materials_editor != null) {
			materials_editor.clear();
		}
		initView();

		// Read before the load thread starts, because that thread decodes whatever path
		// mCurrentPicPath holds.
		mCurrentPicPath = getIntent().getStringExtra("path");

		new EditPicThread().start();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	void initView() {
		btn_picedit_back = (Button) findViewById(R.id.btn_picedit_back);
		btn_quality = (Button) findViewById(R.id.btn_quality);
		btn_rotate_left = (Button) findViewById(R.id.btn_rotate_left);
		btn_rotate_right = (Button) findViewById(R.id.btn_rotate_right);
		btn_cut = (Button) findViewById(R.id.btn_cut);
		btn_edit_save = (Button) findViewById(R.id.btn_edit_save);
		img_picedit = (ImageView) findViewById(R.id.img_picedit);

		btn_picedit_back.setOnClickListener(this);
		btn_quality.setOnClickListener(this);
		btn_rotate_left.setOnClickListener(this);
		btn_rotate_right.setOnClickListener(this);
		btn_cut.setOnClickListener(this);
		btn_edit_save.setOnClickListener(this);

		// Passed back unchanged in the result under "position".
		current_index = getIntent().getIntExtra("position", 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1 is the crop started by startPhotoZoom; the cropped bitmap comes back in the
		// "data" extra and replaces mBitmap, while a null intent leaves the image as it was.
		if (requestCode == 1) {
			if (data == null)
				return;
			Bundle extras = data.getExtras();
			if (extras != null) {
				img_picedit.setVisibility(View.GONE);
				img_picedit.setImageBitmap(null);
				mBitmap = (Bitmap) extras.getParcelable("data");
				img_picedit.setVisibility(View.VISIBLE);
				img_picedit.setImageBitmap(mBitmap);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_picedit_back:
			activityTransData();
			recycleBitmap();
			finish();
			break;
		case R.id.btn_quality:
			if (mPicQualityType == 0) {
				mPicQualityType = 1;
				btn_quality.setBackgroundResource(R.drawable.bt_toolbar_switch_a);
				new CompressBitmapThread().start();
			} else if (mPicQualityType == 1) {
				mPicQualityType = 0;
				btn_quality
						.setBackgroundResource(R.drawable.bt_toolbar_switch_b);
				new RestoreBitmapThread().start();
			}
			break;
		case R.id.btn_rotate_left:
			// Negative degrees turn left and positive turn right; ImageUtil.getRotateBitmap
			// produces the turned bitmap that replaces mBitmap.
			new RotatePicThread(-90).start();
			break;
		case R.id.btn_rotate_right:
			new RotatePicThread(90).start();
			break;
		case R.id.btn_cut:
			// The crop starts from the file at mCurrentPicPath, not from mBitmap, so rotation or
			// compression done on screen is not part of its input.
			startPhotoZoom(Uri.fromFile(new File(mCurrentPicPath)));
			break;
		case R.id.btn_edit_save:
			new SavePicThread().start();
			break;
		default:
			break;
		}
	}

	/**
	 * Decodes at half width and height in RGB_565 (2 bytes a pixel): a 3264x2448 photo becomes
	 * 1632x1224, about 4 MB instead of about 32 MB at full size in ARGB_8888.
	 */
	private void pathConvertBitmap() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inSampleSize = 2;
		opts.inPurgeable = true;
		opts.inInputShareable = true;

		// The previous bitmap is recycled first so two large bitmaps are not held at once.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
		}

		mBitmap = BitmapFactory.decodeFile(mCurrentPicPath, opts);

	}

	/**
	 * Writes the bytes from ImageUtil.bitmapToByte to a new file named by the current time in
	 * milliseconds and points mCurrentPicPath at it, so later reloads read the saved copy. Returns
	 * false when opening or writing fails; only on success is mFileBean filled in with name, path,
	 * time, thumbnail and photo type.
	 */
	private boolean savePic() {
		byte[] data = mImageUtil.bitmapToByte(mBitmap);
		mCurrentPicPath = Globle.getPath(this) + File.separator + Globle.FILE;
		File f = new File(mCurrentPicPath);
		// mkdirs here creates the directory; the file itself is made below.
		if (!f.exists()) {
			f.mkdirs();
		}

		mCurrentPicPath = mCurrentPicPath + File.separator
				+ System.currentTimeMillis() + ".jpg";
		f = new File(mCurrentPicPath);
		// A failed createNewFile is only logged; the FileOutputStream that follows then throws and
		// the method returns false.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fstream = new FileOutputStream(f);
			BufferedOutputStream stream = new BufferedOutputStream(fstream);
			try {
				stream.write(data);
				stream.flush();
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		mFileBean.setmFileName(f.getName());
		mFileBean.setmFilePath(mCurrentPicPath);
		mFileBean.setmCreateTime(f.lastModified());

		String name = Globle.formatFileName(f.getName());
		// The type runs from the last dot to the end, so a name ending in .jpg gives ".jpg".
		int index = mCurrentPicPath.lastIndexOf(".");
		String filetype = mCurrentPicPath.substring(index,
				mCurrentPicPath.length());
		String thumb_path = mImageUtil.getPicThumbnail(mCurrentPicPath, name,
				filetype, false);

		mFileBean.setmType(Globle.MATERIAL_TYPE_PHOTO);
		mFileBean.setmThumbPath(thumb_path);
		mFileBean.setmFileState(Const.FILE_STATUS_DRAFT);// 新添加的文件默认未上传
		return true;
	}

	/**
	 * Asks the crop activity for a 1:1 area scaled to 200x200 and, with return-data set, for the
	 * result as a bitmap in the returned extras rather than a file.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", true);
		// 设置宽高比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 设置裁剪图片宽高
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		startActivityForResult(intent, 1);
	}

	private void recycleBitmap() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			// The view is hidden and detached before recycling so it never draws a recycled
			// bitmap.
			img_picedit.setVisibility(View.GONE);
			img_picedit.setImageBitmap(null);
			mBitmap.recycle();
		}
	}

	/**
	 * Result code 1 carries the incoming position and the list of saved copies.
	 */
	private void activityTransData() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("position", current_index);
		bundle.putSerializable("materials_editor", materials_editor);
		intent.putExtras(bundle);
		setResult(1, intent);
	}

	class EditPicThread extends MyThread {

		@Override
		public void prepare() {
		};

		@Override
		public Object run() {
			pathConvertBitmap();
			return null;
		}

		@Override
		public void complete(Object obj) {
			img_picedit.setImageBitmap(mBitmap);
		}

	}

	class SavePicThread extends MyThread {

		@Override
		public void prepare() {
			img_picedit.setVisibility(View.GONE);
			img_picedit.setImageBitmap(null);
			progressDialog = ProgressDialog.show(PicEditActivity.this, "",
					PicEditActivity.this.getString(R.string.save_pic_waitting),
					true, false);
		}

		@Override
		public Object run() {
			// A copy that could not be written is not returned.
			if (!savePic()) {
				return false;
			}
			// Reloads from the saved file, so the bitmap on screen matches what was written.
			pathConvertBitmap();
			materials_editor.add(mFileBean);
			return true;
		}

		@Override
		public void complete(Object obj) {
			// Whether the save succeeded or not, the toast shows the outcome and then the activity
			// returns its result and finishes.
			img_picedit.setImageBitmap(mBitmap);
			img_picedit.setVisibility(View.VISIBLE);
			Toast.makeText(PicEditActivity.this,
					(Boolean) obj ? PicEditActivity.this.getString(R.string.save_pic_success) : "保存失败",
					Toast.LENGTH_SHORT).show();
			progressDialog.cancel();
			activityTransData();
			recycleBitmap();
			finish();
		}
	}

	class CompressBitmapThread extends MyThread {

		@Override
		public void prepare() {
			img_picedit.setVisibility(View.GONE);
			img_picedit.setImageBitmap(null);
			progressDialog = ProgressDialog.show(PicEditActivity.this, "",
					PicEditActivity.this.getString(R.string.save_pic_waitting),
					true, false);
		}

		@Override
		public Object run() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Quality 30 of 100, then decoded again at half size: a 1632x1224 bitmap comes back as
			// 816x612.
			options.inSampleSize = 2;
			options.inPurgeable = true;
			options.inInputShareable = true;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
			ByteArrayInputStream bis = new ByteArrayInputStream(
					baos.toByteArray());
			mBitmap = BitmapFactory.decodeStream(bis, null, options);
			return null;
		}

		@Override
		public void complete(Object obj) {
			progressDialog.cancel();
			img_picedit.setVisibility(View.VISIBLE);
			img_picedit.setImageBitmap(mBitmap);
		}
	}

	class RotatePicThread extends MyThread {

		int degree;

		public RotatePicThread(int degree) {
			this.degree = degree;
		};

		@Override
		public void prepare() {
			progressDialog = ProgressDialog.show(PicEditActivity.this, "",
					PicEditActivity.this.getString(R.string.save_pic_waitting),
					true, false);
		}

		@Override
		public Object run() {
			mBitmap = mImageUtil.getRotateBitmap(mBitmap, degree);
			return null;
		}

		@Override
		public void complete(Object obj) {
			progressDialog.cancel();
			img_picedit.setImageBitmap(mBitmap);
		}

	}

	class RestoreBitmapThread extends MyThread {

		@Override
		public void prepare() {
			img_picedit.setVisibility(View.GONE);
			img_picedit.setImageBitmap(null);
			progressDialog = ProgressDialog.show(PicEditActivity.this, "",
					PicEditActivity.this.getString(R.string.save_pic_waitting),
					true, false);
		}

		@Override
		public Object run() {
			// Reloading from mCurrentPicPath at load quality also drops any rotation or crop made
			// on screen since the last load.
			pathConvertBitmap();
			return null;
		}

		@Override
		public void complete(Object obj) {
			progressDialog.cancel();
			img_picedit.setVisibility(View.VISIBLE);
			img_picedit.setImageBitmap(mBitmap);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Behaves like the back button: sets the result and recycles the bitmap before finishing,
		// then passes the key on to the superclass.
		case KeyEvent.KEYCODE_BACK:
			activityTransData();
			recycleBitmap();
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
