/*
 * Supplies the preview gallery's pages from its own copy of a FileBean list. Each page gets its
 * bitmap from pathConvertBitmap, which caches decoded bitmaps in Globle.IMAGE_MAP by path. A video
 * item shows its thumbnail in the inflated row, with a play button that opens the video through an
 * ACTION_VIEW intent. An image item that loads is returned as a standalone MyImageView sized to
 * the bitmap.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.AsyncBitmapLoader;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.utils.ImageUtil;
import com.belbevik.paike.view.MyImageView;

import java.io.File;
import java.util.ArrayList;

public class PreviewAdapter extends BaseAdapter {

	Context context = null;
	String videoMimeType = "video/mp4";
	ImageUtil mImageUtil = null;
	BitmapFactory.Options opts = null;
	ArrayList<FileBean> al_path = new ArrayList<FileBean>();
	Bitmap bitmap = null;
	String path = "";
	String video_path = "";
	ViewHolder holder = null;
	AsyncBitmapLoader asyncBitmapLoader;

	public PreviewAdapter(Context context) {
		this.context = context;
		asyncBitmapLoader = new AsyncBitmapLoader();
		mImageUtil = new ImageUtil(context);
		opts = new BitmapFactory.Options();
		opts.inSampleSize = 8;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
	}

	/**
	 * Replaces the contents of the adapter's own list with the given items; callers still call
	 * notifyDataSetChanged to redraw.
	 */
	public void setList(ArrayList<FileBean> al_path) {
		if (this.al_path != null)
			this.al_path.clear();
		this.al_path.addAll(al_path);
	}

	@Override
	public int getCount() {
		return al_path.size();
	}

	@Override
	public Object getItem(int position) {
		return al_path.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position % al_path.size();
	}

	class ViewHolder{
		MyImageView img_preview = null;
		ImageView img_play = null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new row is inflated only when no inflated row is recycled. Recycled rows bring their
		// holder back through the tag; a bare image view has none.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.preview_item, null);
			holder.img_preview = (MyImageView) convertView
					.findViewById(R.id.img_preview);
			holder.img_play = (ImageView) convertView
					.findViewById(R.id.img_play);
			holder.img_play.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// each play button carries the path of its own video
					Uri play = Uri.fromFile(new File((String) v.getTag()));
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(play, videoMimeType);
					context.startActivity(intent);
				}
			});
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		FileBean filebean = al_path.get(position);
		// Videos show their thumbnail file, and the play button is tagged with the video's own
		// path for its click handler.
		if (Globle.MATERIAL_TYPE_VIDEO.equals(filebean.getmType())) {
			path = filebean.getmThumbPath();
			video_path = filebean.getmFilePath();
			holder.img_play.setTag(video_path);
			Bitmap bitmap = pathConvertBitmap(path, filebean.getmType());
			holder.img_play.setVisibility(View.VISIBLE);
			if (bitmap != null) {
				holder.img_preview.setImageBitmap(bitmap);
				holder.img_preview.setVisibility(View.VISIBLE);
			} else {
				holder.img_preview.setVisibility(View.INVISIBLE);
			}
		} else {
			path = filebean.getmFilePath();
			Bitmap bitmap = pathConvertBitmap(path, filebean.getmType());
			holder.img_play.setVisibility(View.GONE);
			if (bitmap != null) {
				// A loaded image replaces the inflated row with a fresh view sized to the bitmap
				// and filling the gallery cell, so the row's holder is not used for it.
				convertView = new MyImageView(context, bitmap.getWidth(), bitmap.getHeight());
				convertView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT,Gallery.LayoutParams.FILL_PARENT));
				((MyImageView)convertView).setImageBitmap(bitmap);
			} else {
				// no thumbnail left from the row's last item
				holder.img_preview.setImageDrawable(null);
			}
		}
		return convertView;
	}

	/**
	 * Returns null for a null or empty path, or for an uncached file that does not exist. Video
	 * thumbnails are decoded at full size and other images are scaled to screen width. Only a
	 * successful decode is cached, so a failed file is tried again on the next call.
	 */
	private Bitmap pathConvertBitmap(String path,String type) {
		Bitmap bitmap=null;
		if(path==null||"".equals(path))
			return bitmap;
		bitmap=Globle.IMAGE_MAP.get(path);
		if (bitmap == null&&new File(path).exists()) {
			if (type.equals(Globle.MATERIAL_TYPE_VIDEO)) {
				bitmap = BitmapFactory.decodeFile(path);
			}else {
				bitmap = Globle.getScaleImgByWidth(path,
						Globle.SCREEN_WIDTH);
			}
			if(bitmap!=null){
				Globle.IMAGE_MAP.put(path, bitmap);
			}
		}
		return bitmap;
	}
}
