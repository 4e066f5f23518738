/*
 * A thumbnail tile in a preview strip that shows a scaled image and a delete icon. Tapping the
 * image opens PreviewActivity for a result, passing Globle.LIST_LAST and the position of the
 * FileBean held as the delete icon's tag. Tapping delete asks for confirmation, then removes the
 * tile registered under that bean's file path from the LinearLayout passed to setThumb and drops
 * the bean from LIST_LAST. setThumb has to run, and the delete icon has to carry its FileBean tag,
 * before taps arrive, because both actions depend on them.
 */
package com.belbevik.paike.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belbevik.paike.activity.MyCameraActivity;
import com.belbevik.paike.activity.PreviewActivity;
import com.belbevik.paike.activity.R;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.utils.ImageUtil;

import java.util.HashMap;

/**
 * 精选素材 预览
 */
public class MyPreviewItemView extends RelativeLayout implements
		OnClickListener {
	Context mContext = null;
	public ImageView mImg_preview_bg = null;
	public ImageView mImg_preview_del = null;
	private LinearLayout mLinear = null;
	private final int MSG_PREVIEW = 0;
	private final int MSG_DEL = 1;

	String thumb_path = "";
	String pic_path = "";
	/**
	 * This map is static and shared by all items, keyed by file path. A later setThumb with the
	 * same path replaces the entry, and an item leaves it when it leaves the screen.
	 */
	static HashMap<String, MyPreviewItemView> HASHMAP_ITEM = new HashMap<String, MyPreviewItemView>();
	DBHelper paikedao = null;
	ImageUtil mImageUtil = null;
	/**
	 * The DBHelper comes from getInstance, and the ImageUtil is made per tile with this tile's
	 * context.
	 */
	public MyPreviewItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mImageUtil = new ImageUtil(mContext);
		paikedao = DBHelper.getInstance(context);
		initView();
	}
	public void initView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.a_preview,null);
		mImg_preview_bg = (ImageView) view.findViewById(R.id.img_preview_bg);
		mImg_preview_del = (ImageView) view.findViewById(R.id.img_preview_del);
		mImg_preview_bg.setOnClickListener(this);
		mImg_preview_del.setOnClickListener(this);
		this.addView(view);
	}

	/**
	 * A null filebean changes nothing. The given item, which need not be this view, is the one
	 * registered under the path, and a null bitmap leaves the current image in place.
	 */
	public void setThumb(FileBean filebean, final int thumb_width,
			final int thumb_height, MyPreviewItemView item, LinearLayout linear) {
		if (filebean != null) {
			mLinear = linear;
			HASHMAP_ITEM.put(filebean.getmFilePath(), item);
			thumb_path = filebean.getmThumbPath();
			Bitmap bitmap = mImageUtil.getScaleImg(thumb_path, thumb_width, thumb_height);
			if (bitmap != null) {
				mImg_preview_bg.setImageBitmap(bitmap);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_preview_bg:
			// If the tagged bean is not in LIST_LAST, indexOf passes -1 as the position.
			Intent intent_preview = new Intent(mContext, PreviewActivity.class);
			intent_preview.putExtra("materials", Globle.LIST_LAST);
			// The delete icon's FileBean gives the item's place in LIST_LAST at the time of the tap.
			intent_preview.putExtra("position", Globle.LIST_LAST.indexOf(mImg_preview_del.getTag()));
			((Activity) mContext).startActivityForResult(intent_preview, MyCameraActivity.gPreviewCode);
			break;

		case R.id.img_preview_del:
			// The bean is captured as final so the confirm callback can use it later. The cancel
			// button has no listener, so it only closes the dialog.
			final FileBean filebean = (FileBean) v.getTag();
			// 删除
			new AlertDialog.Builder(mContext)
					.setMessage(getResources().getString(R.string.delete_tip))
					.setNegativeButton(getResources().getString(R.string.cancel), null)
					.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									refreshItem(filebean);
								}
							}).show();

			break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing through values() drops only a single mapping whose value is this view.
		HASHMAP_ITEM.values().remove(this);
	}

	public void refreshItem(FileBean filebean) {
		// 刷新
		String path = filebean.getmFilePath();
		// The tile removed is the one registered for this path in HASHMAP_ITEM, taken out of the
		// layout saved by this tile's setThumb.
		mLinear.removeView(HASHMAP_ITEM.get(path));
		// The bean is found in LIST_LAST through its equals method.
		Globle.LIST_LAST.remove(filebean);
	}
}
