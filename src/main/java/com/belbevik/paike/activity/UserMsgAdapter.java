/*
 * Binds a list of MsgBean messages to rows of a caller-supplied layout, filling content, sender
 * and formatted time into three TextViews found by id. The list is held by reference and can be
 * swapped with setData. getCount treats a null list as empty, so no row positions are requested
 * for it.
 */
package com.belbevik.paike.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belbevik.paike.bean.MsgBean;
import com.belbevik.paike.utils.DateTime;

import java.util.ArrayList;

/**
 * 用户消息列表：内容、来自、时间
 */
public class UserMsgAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MsgBean> list;
	/**
	 * Layout id inflated for each new row; it must contain txt_content, txt_from and txt_time.
	 */
	private int resource;

	public UserMsgAdapter(Context context, ArrayList<MsgBean> list, int resource) {
		this.context = context;
		this.list = list;
		this.resource = resource;
	}

	/**
	 * Only replaces the reference; the attached list view shows the new data after
	 * notifyDataSetChanged is called.
	 */
	public void setData(ArrayList<MsgBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, null);
		}
		MsgBean msg = list.get(position);
		((TextView) convertView.findViewById(R.id.txt_content)).setText(msg.getContent());
		((TextView) convertView.findViewById(R.id.txt_from)).setText(msg.getFrom());
		// 时间为秒
		((TextView) convertView.findViewById(R.id.txt_time)).setText(DateTime.getDateFormated(
				"yyyy-MM-dd HH:mm", msg.getTime() * 1000));
		return convertView;
	}
}
