/*
 * Shows a swipeable gallery of the FileBean list passed in the starting intent under "list",
 * opening at the index given as "position". It also fills the text fields below the gallery for
 * whichever item is selected. Photos load from their full url and other non-video types from their
 * thumbnail url through AsyncBitmapLoader. Videos get a play icon whose click hands the video url
 * to another app with ACTION_VIEW. onItemSelected drives refreshView, which writes the page
 * counter, time, optional location and description.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.AsyncBitmapLoader;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.utils.DateTime;
import com.belbevik.paike.view.MyGallery;
import com.belbevik.paike.view.MyImageView;

import java.util.ArrayList;

public class SquarePreviewActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
	
	private static final String TAG = "SquarePreview";
	MyGallery mGallery = null;
	GalleryAdapter adapter = null; 
	/**
	 * Index taken from the "position" extra, 0 when absent, and used only for the gallery's first
	 * selection.
	 */
	private int mCurrentPosition = 0;
	ArrayList<FileBean> mList = new ArrayList<FileBean>();
	
	ImageView img_location_icon = null;
	private TextView txt_page;
	private TextView txt_time;
	private TextView txt_location;
	private TextView txt_desc;
	AsyncBitmapLoader asyncImageLoader;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.squarepreview);
		
		asyncImageLoader = new AsyncBitmapLoader();
		adapter = new GalleryAdapter(this);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {

		img_location_icon = (ImageView)findViewById(R.id.img_location_icon);
		txt_page = (TextView)findViewById(R.id.txt_page);
		txt_time = (TextView)findViewById(R.id.txt_time);
		txt_location = (TextView)findViewById(R.id.txt_location);
		txt_desc = (TextView)findViewById(R.id.txt_desc);

		mGallery = (MyGallery) findViewById(R.id.mygallery);
		// The cast needs the extra to be an ArrayList of FileBean. When the extra is absent, mList
		// becomes null, the adapter keeps its empty list, and onItemSelected's null check skips
		// refreshView.
		mList = (ArrayList<FileBean>) getIntent().getSerializableExtra("list");
		mCurrentPosition = getIntent().getIntExtra("position", 0);
		adapter.setData(mList);
		mGallery.setAdapter(adapter);
		mGallery.setSelection(mCurrentPosition);
		mGallery.setOnItemSelectedListener(this);
	}

	// position : 0,1,2,3,4
	private void refreshView(int position, FileBean filebean) {
		
		txt_time.setText(DateTime.getDateFormated("yyyy-MM-dd HH:mm", filebean.getmCreateTime()));
		// A null or empty address hides both the icon and the text; any other value shows them
		// together with the address.
		if(filebean.getmAddress()== null || "".equals(filebean.getmAddress())) {

			img_location_icon.setVisibility(View.GONE);
			txt_location.setVisibility(View.GONE);
		}
		else {
			img_location_icon.setVisibility(View.VISIBLE);
			txt_location.setVisibility(View.VISIBLE);
			txt_location.setText(filebean.getmAddress());
			}
		// The counter is one-based: position 0 in a list of 5 shows "1/5".
		txt_page.setText(String.valueOf(position + 1) + "/" + mList.size());
		txt_desc.setText(filebean.getmDescription());
	
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Checks for a null or empty list and for a position past its end before reading from it.
		if(mList != null && mList.size() > 0 && position < mList.size()) {
			refreshView(position, mList.get(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	private void playVideo(FileBean material) { 
		
		if(material!= null && material.getmUrl() != null && material.getmUrl().length() > 0){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(material.getmUrl());
			intent.setDataAndType(uri, "video/*");
			startActivity(intent);
			}
		else
			Toast.makeText(SquarePreviewActivity.this, "未找到视频", Toast.LENGTH_SHORT).show();
	
	}
	
	class GalleryAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<FileBean> data = new ArrayList<FileBean>();
		
		public GalleryAdapter(Context context) {
			this.context = context;
		}

		/**
		 * A null argument leaves the current list in place, which is empty at first. Any other
		 * list is kept by reference, so the adapter reads the activity's mList itself.
		 */
		public void setData(ArrayList<FileBean> data) {
			if (data != null) {
				this.data = data;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
	
			
			String url;
		    
			FileBean material = data.get(position);
			// Photos use the full url and every other type uses the thumbnail url.
			if(Globle.MATERIAL_TYPE_PHOTO.equals(material.getmType()))
				url = material.getmUrl();
			else
			    url = material.getmThumbUrl();
			
			// Each item keeps its own view, so a late bitmap goes into the item that asked for it.
			final MyImageView view = new MyImageView(context, null);
			view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			Bitmap cacheImage = null;
			
			// Only non-video items ask the loader. A bitmap returned right away is shown at once,
			// while the callback fills the view and makes it full-parent in both directions when
			// the image arrives later.
			if(!Globle.MATERIAL_TYPE_VIDEO.equals(data.get(position).getmType())) {
				
			  cacheImage = asyncImageLoader.loadBitmap(url, new AsyncBitmapLoader.ImageCallback() {
	
							@Override
							public void imageLoaded(Bitmap bitmap) {
								if (bitmap != null) {
									view.setData(bitmap.getWidth(), bitmap.getHeight());
									view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
									view.setImageBitmap(bitmap);
									// notifyDataSetChanged makes the gallery ask for its views
									// again, so the layout follows the new bitmap's size.
									notifyDataSetChanged();
									Globle.log(TAG, String.format("bitmap.getWidth():%s", bitmap.getWidth()));
								}
							}
						});
					}
					if (cacheImage != null) { // 加载缓存数据
						// The bitmap's width and height go to setData before the image is set, in
						// the same order as in the callback.
						view.setData(cacheImage.getWidth(),cacheImage.getHeight());
						Gallery.LayoutParams lp_ = new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
						view.setLayoutParams(lp_);
						view.setImageBitmap(cacheImage);
						return  view;
						}	
                    
					else if(Globle.MATERIAL_TYPE_VIDEO.equals(data.get(position).getmType())) {  
					    
						// Videos get a plain ImageView with the play icon in place of the
						// MyImageView built above.
						ImageView imageview = new ImageView(context);
						imageview.setImageResource(R.drawable.pic_edit_item_play);
						imageview.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
						
						imageview.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {							
								playVideo(data.get(position));
							}
						});							
						return imageview;

					}
				    else {
						
						// A non-video whose bitmap is not ready yet shows the watermark until the
						// callback replaces it in this same view.
						view.setImageResource(R.drawable.pic_square_pic_item_watermark_2); 
						return view;
					}
			}

	}
}
