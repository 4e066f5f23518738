/*
 * Feeds CommentBean rows to a list view using the a_comment layout. setList copies the given
 * comments into the adapter's own list, so later changes to the caller's list show only after
 * another setList. getView reuses recycled rows through a ViewHolder kept in the view's tag and
 * fills in avatar, author, formatted time and content.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.paike.bean.CommentBean;
import com.belbevik.paike.data.AsyncBitmapLoader;
import com.belbevik.paike.utils.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentsAdapter extends BaseAdapter{
	
	Context mContext;
	ArrayList<CommentBean> mCommentList=new ArrayList<CommentBean>();
	AsyncBitmapLoader asyncImageLoader=null;
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
	ImageUtil mImageUtil=null;
	ViewHolder holder=null;
	
	public CommentsAdapter(Context context) {
		this.mContext=context;
		mImageUtil=new ImageUtil(mContext);
		asyncImageLoader = new AsyncBitmapLoader();
	}
	
	/**
	 * Clears the old rows and copies all of the given ones; the caller must still notify or reset
	 * the adapter.
	 */
	public void setList(ArrayList<CommentBean> list){
		if(mCommentList!=null){
			mCommentList.clear();
		}
		mCommentList.addAll(list);
	}
	@Override
	public int getCount() {
		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_comment, null);
			holder.img_avatar=(ImageView)convertView.findViewById(R.id.img_avatar);
			holder.tv_comment_author=(TextView)convertView.findViewById(R.id.tv_comment_author);
			holder.tv_comment_datetime=(TextView)convertView.findViewById(R.id.tv_comment_datetime);
			holder.tv_comment_site=(TextView)convertView.findViewById(R.id.tv_comment_site);
			holder.tv_comment_coment=(TextView)convertView.findViewById(R.id.tv_comment_coment);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		final String avatar_url=mCommentList.get(position).getFromAvatar();
		// Looks up the avatar bitmap through ImageUtil.
		Bitmap bitmap = mImageUtil.getBitmapFromUrl(avatar_url,0);
		if (bitmap != null) {
			holder.img_avatar.setImageBitmap(bitmap);
		} else {
			// no picture from the row's last author
			holder.img_avatar.setImageDrawable(null);
		}
		holder.tv_comment_author.setText(mCommentList.get(position).getFromUsername());
		// Comment time is in seconds; for example, 60 becomes 60000 ms before formatting as
		// "yyyy-MM-dd HH:mm".
		long timeMillis=mCommentList.get(position).getTime()*1000L;
		holder.tv_comment_datetime.setText(sdf.format(new Date(timeMillis)));
		String site="";
		// The site line is always set to an empty string.
		holder.tv_comment_site.setText(site);
		String content=mCommentList.get(position).getContent();
		holder.tv_comment_coment.setText(content);
		return convertView;
	}
	
	/**
	 * Colors characters 0 to 5 orange when the text contains "//@" anywhere, not only at the
	 * start.
	 */
	private SpannableString formatContent(String content){
		SpannableString ss=new SpannableString(content);
		if(content.contains("//@")){
			ss.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.orange)),0,5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ss;
	}
	
	
	class ViewHolder{
		ImageView img_avatar=null;
		TextView tv_comment_author=null,tv_comment_datetime=null,tv_comment_site=null,tv_comment_coment=null;
	}

}
