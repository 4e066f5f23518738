/*
 * Feeds a list of square posts from ItemInfo entries, each row showing a cover image with
 * description, date, author and count text. getView inflates a new a_square_item row every time
 * and looks the cover up by url in the static HASHMAP_CACHE. On a miss, it shows the default
 * picture while a LoadBitmapThread fetches the bitmap at half the screen width and puts it into
 * that row and the cache. setList copies entries into the adapter's own list, so later changes to
 * the caller's list are not seen until setList runs again.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbevik.paike.data.AsyncBitmapLoader;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.utils.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

public class SquareMainAdapter extends BaseAdapter {

	Context mContext = null;
	ArrayList<ItemInfo> mThumbList = new ArrayList<ItemInfo>();
	ImageUtil mImageUtil = null; 
	int mItemWidth = 0;
    /**
     * One LayoutParams is shared by every cover and sized once in the constructor from
     * SCREEN_WIDTH at that moment. With 720 it is 340 wide and 352 high, with 5-pixel margins
     * added in getView.
     */
    LinearLayout.LayoutParams lp = null;
    
	AsyncBitmapLoader asyncBitmapLoader;
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayImageOptions;
	Bitmap cacheImage;
	/**
	 * Covers are cached by their url and shared by every instance, so a row shows its own item's
	 * cover whatever list setList or clearList put in.
	 */
	public static HashMap<String, Bitmap> HASHMAP_CACHE = new HashMap<String, Bitmap>();
	
	public SquareMainAdapter(Context context) {
		mContext = context;
		mImageUtil = new ImageUtil(mContext);
		asyncBitmapLoader = new AsyncBitmapLoader();
		lp = new LinearLayout.LayoutParams(Globle.SCREEN_WIDTH / 2 - 20,Globle.SCREEN_WIDTH / 2 - 8);
        displayImageOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.showStubImage(R.drawable.pic_square_default)
		.showImageForEmptyUri(R.drawable.pic_square_default)
		.showImageOnFail(R.drawable.pic_square_default).cacheInMemory()
		.build();

	}

	/**
	 * list must be non-null, since addAll is called on it. Its items are copied into mThumbList
	 * rather than the list itself being kept.
	 */
	public void setList(ArrayList<ItemInfo> list) {
		if(mThumbList != null) {
		  mThumbList.clear();
		}
		mThumbList.addAll(list);
	}
	
	public void clearList() {
		
		if(mThumbList != null) {
			
		  mThumbList.clear();
		}

	}

	@Override
	public int getCount() {
		return mThumbList.size();
	}

	/**
	 * getItem returns null and getItemId returns 0 for every position, so row data can only be
	 * read from mThumbList.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
			// A new row is inflated on every call and the incoming convertView is overwritten, so
			// the tag set below holds only this row's holder.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_square_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.linear_item = (LinearLayout) convertView.findViewById(R.id.linear_item);
			
			viewHolder.img_cover = (ImageView) convertView.findViewById(R.id.img_cover);
			viewHolder.txt_description = (TextView) convertView.findViewById(R.id.txt_description);
			viewHolder.txt_datetime = (TextView) convertView.findViewById(R.id.txt_datetime);
			viewHolder.txt_author = (TextView) convertView.findViewById(R.id.txt_author);
			viewHolder.txt_counts = (TextView) convertView.findViewById(R.id.txt_counts);
			convertView.setTag(viewHolder);
		
		viewHolder.img_cover.setScaleType(ImageView.ScaleType.CENTER_CROP); 
		// The margins go on the shared params object on each call, and every cover is given that
		// same object.
		lp.setMargins(5, 5, 5, 5);
		viewHolder.img_cover.setLayoutParams(lp);
	    // A position at or past the list size returns the inflated row with no data bound.
	    if(position < mThumbList.size()) {
	    	
		  String url = mThumbList.get(position).imageurl;
		  // A null url passes the first test, since "".equals(null) is false, and is then caught
		  // by the url != null check. Both null and empty urls fall through to the default
		  // picture.
		  if(!"".equals(url) && url != null) {
		    cacheImage = HASHMAP_CACHE.get(url);
		    if(cacheImage !=null) {
		      viewHolder.img_cover.setImageBitmap(cacheImage);	
		    }
		    else {
		      new LoadBitmapThread(position, viewHolder.img_cover, url, mImageUtil).start();
		  	  viewHolder.img_cover.setImageResource(R.drawable.pic_square_default); // 用默认图片

		    }	    
		  }
		  else
			viewHolder.img_cover.setImageResource(R.drawable.pic_square_default); // 用默认图片

		 
		  viewHolder.txt_description.setText(mThumbList.get(position).description);
		  viewHolder.txt_datetime.setText(mThumbList.get(position).datetime);
		  viewHolder.txt_author.setText(mThumbList.get(position).username);
		  // counts is already a String, so setText shows it as given rather than reading it as a
		  // resource id.
		  viewHolder.txt_counts.setText(mThumbList.get(position).counts);
	    }
		return convertView;
	}
	
	class ViewHolder
	{
		LinearLayout linear_item = null;
		ImageView img_cover = null;
		TextView txt_description = null;
		TextView txt_datetime = null;
		TextView txt_author = null;
		TextView txt_counts = null;
	}
	
	/**
	 * Holds ready-made strings that getView shows as they are; datetime and counts get no
	 * formatting here.
	 */
	public static class ItemInfo {
		String imageurl; 
		String description; 
		String datetime; 
		String username; 
		String counts;

		public ItemInfo(String imageurl, String description, String datetime, String username, String counts) {
			this.imageurl = imageurl;
			this.description = description;
			this.datetime = datetime;
			this.username = username;
			this.counts = counts;
		}
	}

	
	/**
	 * Keeps the target ImageView and url, so the loaded cover goes into the row that asked for it
	 * and is cached under that url.
	 */
	class LoadBitmapThread extends MyThread
	{
		int position = 0;
		ImageView image = null;
		String url;
		ImageUtil imageutil = null;
		public LoadBitmapThread(int position, ImageView image, String url, ImageUtil imageutil) {
			super();
			this.image = image;
			this.url = url;
			this.imageutil = imageutil;
			this.position = position;
		}

		@Override
		public void prepare() {
		}

		@Override
		public Object run() {
			// Passes half the screen width as the size argument and returns that result as it is,
			// with no further scaling step.
			return imageutil.getBitmapFromUrl(url, Globle.SCREEN_WIDTH / 2);
		}

		@Override
		public void complete(Object obj) {
			Bitmap bitmap = (Bitmap) obj;
			// Only successful loads are shown and cached. A failed cover retries the next time it
			// is drawn.
			if (bitmap != null && url != null && url.length() > 0)
		    {
				image.setImageBitmap(bitmap);
				HASHMAP_CACHE.put(url, bitmap);
		    }
		}
	}



}
