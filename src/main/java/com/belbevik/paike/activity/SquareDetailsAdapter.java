/*
 * Renders a list that mixes three kinds of rows, chosen per position by the runtime class of the
 * object each DetailInfo wraps. An Integer becomes a comment-count header built in code, a
 * FileBean becomes a media row from a_square_material, and anything else is treated as a
 * CommentBean and shown with a_comment. Media thumbnails are fetched on LoadBitmapThread, which
 * stores each finished bitmap in the static HM_SQUAREDETAIL map keyed by list position. Later
 * getView calls for that position take the bitmap from the map instead of starting another load.
 * setData must run before the list asks for its count, since data starts out null.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbevik.paike.bean.CommentBean;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.utils.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SquareDetailsAdapter extends BaseAdapter {


	Bitmap cacheImage;
	/**
	 * Shared by every instance and keyed by row position rather than by url; filled only by
	 * LoadBitmapThread.complete and read in getView for FileBean rows.
	 */
	public static HashMap<Integer, Bitmap> HM_SQUAREDETAIL = new HashMap<Integer, Bitmap>();
	// 注册对应的布局
	private int mResourceDetail = R.layout.a_square_material;
	private int mResourceComment = R.layout.a_comment;
	/**
	 * Null until setData runs; setData turns a null argument into an empty list, so getCount then
	 * returns 0 instead of throwing.
	 */
	private ArrayList<DetailInfo> data;
	// 渲染视图
	private LayoutInflater layoutInflater;
	int thumbWidth = 0;
	/**
	 * Read once from Globle.getNetworkType in the constructor; getView compares it with 1 to
	 * decide whether a photo loads its full-size url.
	 */
	int networkType = 0;
	Context mContext = null;
	/**
	 * One formatter for all comment rows, holding the pattern that turns each comment's time into
	 * the date text.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	ImageUtil mImageUtil = null; 
	ImageLoader imageLoader;
	DisplayImageOptions displayImageOptions;
    
	public SquareDetailsAdapter(Context context) {
		this.mContext = context;
		mImageUtil = new ImageUtil(context);
		imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		networkType = Globle.getNetworkType(context);
		this.layoutInflater = LayoutInflater.from(context);
        displayImageOptions = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.NONE)
		.showStubImage(R.drawable.pic_square_pic_item_watermark)
		.showImageForEmptyUri(R.drawable.pic_square_pic_item_watermark)
		.showImageOnFail(R.drawable.pic_square_pic_item_watermark).cacheInMemory()
		.build();
	}
	
	
	public void setData(ArrayList<DetailInfo> data) {
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<DetailInfo>();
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


	/**
	 * Builds a fresh view on every call and never reuses convertView, so each holder is filled and
	 * used only within this call. The tag is the bean for material and comment rows and null for
	 * the header row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		// The object must be non-null, because getClass is called on it. Anything that is neither
		// an Integer nor a FileBean is cast to CommentBean.
		Object object = data.get(position).object;
		if(object.getClass().equals(Integer.class)) {

			// For example, an Integer of 3 gives the text "(3条评论)".
			String count = "("+(Integer) object+"条评论)";
			RelativeLayout relative = new RelativeLayout(mContext);
			AbsListView.LayoutParams listview_lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			relative.setLayoutParams(listview_lp);
			relative.setGravity(Gravity.CENTER_VERTICAL); 
			relative.setBackgroundResource(R.drawable.pic_comment_comment_bg);
			
			RelativeLayout.LayoutParams lp_img = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			lp_img.leftMargin = 15;
			ImageView image = new ImageView(mContext);
			// The same id is the anchor for RIGHT_OF below. Changing one without the other leaves
			// the count text no longer placed to the right of the icon.
			image.setId(12345);
			image.setLayoutParams(lp_img);
			image.setImageResource(R.drawable.pic_comment_comment_big);
			relative.addView(image);
			
			RelativeLayout.LayoutParams lp_count = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp_count.addRule(RelativeLayout.RIGHT_OF,12345);
			lp_count.leftMargin = 10;
			TextView tv_count = new TextView(mContext);
			tv_count.setLayoutParams(lp_count);
			tv_count.setText(count);
			tv_count.setTextColor(mContext.getResources().getColor(R.color.grey));
			relative.addView(tv_count);
			relative.setTag(null);
			view = relative;
		}
		else if(object.getClass().equals(FileBean.class)){ //material
			
			FileBean material = (FileBean) object;
			view = layoutInflater.inflate(mResourceDetail,null);
			ViewHolderFileBean holder = new ViewHolderFileBean();
			
			holder.relative_thumb = (RelativeLayout)view.findViewById(R.id.relative_thumb);
			holder.img_thumb = (ImageView) view.findViewById(R.id.img_thumb);
			holder.img_play = (ImageView) view.findViewById(R.id.img_play);
			holder.txt_desc = (TextView) view.findViewById(R.id.txt_desc);

			String url = material.getmThumbUrl();
			// A photo on networkType 1 loads its full url instead of the thumbnail, while a video
			// always uses its thumbnail url.
			if(networkType == 1 && Globle.MATERIAL_TYPE_PHOTO.equals(material.getmType()))
			{
				url = material.getmUrl();
			}
			
			if(Globle.MATERIAL_TYPE_VIDEO.equals(material.getmType())) 
            {
            	holder.img_play.setVisibility(View.VISIBLE);
            }
			else
			{
				holder.img_play.setVisibility(View.GONE);
			}
			
			// 加载缩略图
			if(url != null && !"".equals(url)) {
			
				// On a hit in the position-keyed map, the container is reset to wrap_content so it
				// takes the cached bitmap's size. On a miss, the watermark shows now and
				// LoadBitmapThread replaces it and sizes the container when it finishes.
				cacheImage = HM_SQUAREDETAIL.get(position);
				if(cacheImage !=null) {
					RelativeLayout.LayoutParams lp_ = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					holder.relative_thumb.setLayoutParams(lp_);
					holder.img_thumb.setImageBitmap(cacheImage);
				}
				else {
					new LoadBitmapThread(position, holder.relative_thumb, holder.img_thumb, url, mImageUtil).start();
					holder.img_thumb.setImageResource(R.drawable.pic_square_pic_item_watermark);
				}
			}
			else
				holder.img_thumb.setImageResource(R.drawable.pic_square_pic_item_watermark);
			
			// 描述
			if(!TextUtils.isEmpty(material.getmDescription())) {
				holder.txt_desc.setText(material.getmDescription());
				holder.txt_desc.setVisibility(View.VISIBLE);
			}
			else
				holder.txt_desc.setVisibility(View.GONE);
			
			view.setTag(material);

		}
		else {
			
			CommentBean comment = (CommentBean) object;
			ViewHolderComment holder = new ViewHolderComment();
			view = layoutInflater.inflate(mResourceComment,null);

			// comment
			holder.img_avatar = (ImageView) view.findViewById(R.id.img_avatar);
			holder.tv_comment_author = (TextView) view.findViewById(R.id.tv_comment_author);
			holder.tv_comment_datetime = (TextView) view.findViewById(R.id.tv_comment_datetime);
			holder.tv_comment_site = (TextView) view.findViewById(R.id.tv_comment_site);
			holder.tv_comment_coment = (TextView) view.findViewById(R.id.tv_comment_coment);

			holder.tv_comment_author.setText(comment.getFromUsername());
			// getTime is treated as seconds and scaled to the milliseconds Date expects, so 90
			// becomes 90000.
			long l = comment.getTime() * 1000L;
			String datetime = sdf.format(new Date(l));	 
			holder.tv_comment_datetime.setText(datetime);
			holder.tv_comment_site.setText("");	 
			holder.tv_comment_coment.setText(comment.getContent());	 
			view.setTag(comment);

		}

		return view;
	}

	class ViewHolderFileBean
	{
		RelativeLayout relative_thumb;
		ImageView img_thumb;
		ImageView img_play;
		TextView txt_desc;
	}
	
	class ViewHolderComment
	{
		ImageView img_avatar = null;
		TextView tv_comment_author = null;
		TextView tv_comment_datetime = null;
		TextView tv_comment_site = null;
		TextView tv_comment_coment = null;
	}

	/**
	 * Wraps one row's object; its class alone decides which of the three row layouts getView
	 * builds.
	 */
	public static class DetailInfo {
		Object object;
		public DetailInfo(Object object) {
			this.object = object;
		}
	}

	/**
	 * Keeps the row's container, image view and position, so the finished bitmap lands in the
	 * views from the getView call that started it and is cached under that row.
	 */
	class LoadBitmapThread extends MyThread
	{
		RelativeLayout relative = null;
		ImageView image = null;
		String url;
		
		ImageUtil imageutil = null;
		int position = 0;
		public LoadBitmapThread(int position, RelativeLayout relative, ImageView image, String url, ImageUtil imageutil) {
			super();
			this.relative = relative;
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
			
			// Loads with the screen width as the size argument, then passes the result to
			// getScaleImg with 10 less than the screen width.
			Bitmap b = imageutil.getBitmapFromUrl(url, Globle.SCREEN_WIDTH);
			return imageutil.getScaleImg(b, Globle.SCREEN_WIDTH - 10);
			
		}

		@Override
		public void complete(Object obj) {
			
			Bitmap bitmap = (Bitmap) obj;
			if (bitmap != null && url != null && url.length() > 0)
		    {
				// The container is sized to the bitmap exactly: a 710×400 result gives a 710×400
				// thumbnail area. Only a non-null result with a non-empty url is shown and cached.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()); 
				relative.setLayoutParams(lp);
				image.setImageBitmap(bitmap);
				HM_SQUAREDETAIL.put(position, bitmap);
		    }
		}
	}


}
