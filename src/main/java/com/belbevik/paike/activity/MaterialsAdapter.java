/*
 * Backs a grid of media files: each FileBean in the list becomes a square cell showing its
 * thumbnail, a play mark for videos, a selection tag and an optional description. Display state is
 * shared through static fields of MaterialsActivity: the editor-mode flag picks the cell
 * background, gHashMapSelect maps file paths to selection, and gHashMapBitmap holds one
 * position-to-bitmap cache per adapter, picked by index. The adapter decodes thumbnails into that
 * cache lazily as cells are bound, and setList and clearData empty it when the positions stop
 * matching the files.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.Globle;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class MaterialsAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<FileBean> list;

	/**
	 * Key into MaterialsActivity.gHashMapBitmap; that map must already hold an entry for this key,
	 * because setList, clearData and thumbnail binding call get(index) and use the result
	 * directly.
	 */
	private int index = 0;

	private int resource = R.layout.a_material_album;

	ViewHolder holder = null;
	Context mContext = null;

	int itemWidth = 0;
	int width = 0;
	int height = 0;

	DisplayImageOptions imageOptionsPhoto = null;
	DisplayImageOptions imageOptionsVideo = null;

	public MaterialsAdapter(Context context, ArrayList<FileBean> list, int index) {
		mContext = context;
		this.list = list;
		this.index = index;

		layoutInflater = LayoutInflater.from(context);

		imageOptionsPhoto = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showStubImage(R.drawable.pic_edit_item_pic)
				.showImageForEmptyUri(R.drawable.pic_edit_item_pic)
				.showImageOnFail(R.drawable.pic_edit_item_pic)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory()
				.cacheOnDisc()
				.build();

		imageOptionsVideo = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showStubImage(R.drawable.pic_edit_item_vedio)
				.showImageForEmptyUri(R.drawable.pic_edit_item_vedio)
				.showImageOnFail(R.drawable.pic_edit_item_vedio).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.pic_edit_item_pic);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	public void setList(ArrayList<FileBean> list) {
		// Another list puts other files at the cached positions.
		if (list != this.list) {
			MaterialsActivity.gHashMapBitmap.get(index).clear();
		}
		this.list = list;
	}

	/**
	 * Clears the caller's ArrayList itself, since list is the same reference that was passed in,
	 * and drops every cached thumbnail for this adapter.
	 */
	public void clearData() {
		if (list != null) {
			list.clear();
		}
		MaterialsActivity.gHashMapBitmap.get(index).clear();
	}

	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the position as an Integer rather than the FileBean, and getItemId reports 0 for
	 * every row, so callers index the list themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent)

	{
		// A new cell is inflated once and its child views are stored in a ViewHolder tag; a
		// recycled cell gets that holder back, so every view state below must be set on each call
		// or the previous row's state would show.
		if (convertView == null) {
			convertView = layoutInflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.relative_item = (RelativeLayout) convertView
					.findViewById(R.id.relative_item);
			holder.img_thumb = (ImageView) convertView
					.findViewById(R.id.img_thumb);
			holder.img_play = (ImageView) convertView
					.findViewById(R.id.img_play);
			holder.tv_description = (TextView) convertView
					.findViewById(R.id.txt_description);
			holder.img_select_tag = (ImageView) convertView
					.findViewById(R.id.img_select_material_tag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cells are squares 8 px under a quarter of the screen width, so four fit across.
		final FileBean material = list.get(position);
		// 动态设置每个item大小
		holder.relative_item.setLayoutParams(new RelativeLayout.LayoutParams(
				Globle.SCREEN_WIDTH / 4 - 8, Globle.SCREEN_WIDTH / 4 - 8));

		// 设置选中背景状态
		if (MaterialsActivity.gEditorModeFlag) {
			holder.relative_item.setBackgroundResource(R.drawable.bg_select_material);
		} else {
			holder.relative_item.setBackgroundResource(0);
		}

		// The tag shows only when the path maps to true; a missing entry or false hides it.
		if (MaterialsActivity.gHashMapSelect.get(material.getmFilePath()) != null) {
			boolean b = MaterialsActivity.gHashMapSelect.get(material
					.getmFilePath());
			if (!b) {
				holder.img_select_tag.setVisibility(View.GONE);
			} else {
				holder.img_select_tag.setVisibility(View.VISIBLE);
			}
		} else {
			holder.img_select_tag.setVisibility(View.GONE);
		}

		// 动态设置图片大小
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				Globle.SCREEN_WIDTH / 4 - 10, Globle.SCREEN_WIDTH / 4 - 10);
		// The thumb is SCREEN_WIDTH/4 - 10, two px under the cell; a 720 px screen gives 170
		// inside 172.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// The 3 px margins on each side keep the thumbnail inside the cell's background border.
		lp.setMargins(3, 3, 3, 3);
		holder.img_thumb.setLayoutParams(lp);
		holder.img_thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);

		if (material.getmThumbPath() != null
				&& !"".equalsIgnoreCase(material.getmThumbPath())) {
			// Cache entries follow list position, not file path; setList with another list and
			// clearData empty them.
			Bitmap bitmap = MaterialsActivity.gHashMapBitmap.get(index)
					.get(position);
			// On a cache miss the thumbnail file is decoded at full size, and the result is stored
			// under this position for later binds.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(material.getmThumbPath());
				MaterialsActivity.gHashMapBitmap.get(index).put(position,
						bitmap);
			}
			holder.img_thumb.setImageBitmap(bitmap);
		} else {
			holder.img_thumb.setImageResource(R.drawable.pic_edit_item_pic);
		}
		if (Globle.MATERIAL_TYPE_VIDEO.equals(material.getmType())) {
			holder.img_play.setVisibility(View.VISIBLE);
		} else {
			holder.img_play.setVisibility(View.GONE);
		}
		String desc = FileBean.getSharedDescription(material.getmFilePath());

		// The label's background is set to alpha 180 of 255, about 70 % opaque, on every bind.
		holder.tv_description.getBackground().setAlpha(180);

		// A null or empty description hides the label, so a reused cell never shows an old text.
		if (desc != null && desc.length() > 0) {
			holder.tv_description.setText(desc);
			holder.tv_description.setVisibility(View.VISIBLE);
		} else {
			holder.tv_description.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class ViewHolder {
		public ImageView img_thumb;
		public ImageView img_play;
		public ImageView img_select_tag;
		public TextView tv_description;
		public RelativeLayout relative_item;
	}
}
