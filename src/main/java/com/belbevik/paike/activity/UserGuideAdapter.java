/*
 * Adapter that turns an array of drawable ids into full-size ImageViews for the guide gallery, one
 * view per page, reusing recycled views where possible.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class UserGuideAdapter extends BaseAdapter {

	String url1;
	String url2;
	private Context context=null;
	private Integer[] imageIds=null;
	
	public UserGuideAdapter(Context context){
		this.context=context;
	}
	
	/**
	 * Must be called before getItem or getView; until then getCount reports 0.
	 */
	public void setList(Integer[] imageIds){
		this.imageIds=imageIds;
	}

	@Override
	public int getCount() {
		return imageIds!=null?imageIds.length:0;
	}

	@Override
	public Object getItem(int position) {
		return imageIds[position];
	}

	@Override public long getItemId(int position) {
		// Positions stay within the array, so this returns the position itself: position 2 of 4
		// gives 2.
		return position % imageIds.length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView img;
		View v = convertView;
		if (v == null) {
			img = new ImageView(context);
			v = img;
			// The tag points to the view itself, so a recycled convertView is cast back to its
			// ImageView.
			v.setTag(img);
		} else {
			img = (ImageView) v.getTag();
		}
		Gallery.LayoutParams lp = new Gallery.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		img.setLayoutParams(lp);
		// Reset on each call, so a reused view always shows the image for its current position.
		img.setBackgroundDrawable(context.getResources().getDrawable(imageIds[position]));
		return v;

	}
}
