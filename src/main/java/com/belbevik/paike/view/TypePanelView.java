/*
 * A panel of type icons in which a click on any icon becomes a type id string passed to the
 * registered ButtonClickListener. Nine icons map to ids "10" through "18", while img_qb and any
 * unmatched view give "0".
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbevik.paike.activity.R;

public class TypePanelView extends RelativeLayout implements View.OnClickListener {
 
	ImageView mImagePQQ,mImagePMJ,mImagePMN,mImagePXC,mImagePXX,mImagePXY,mImagePMS,mImagePRW,mImageSYP;
	Context mContext=null;
	ImageView mImageQB=null;
	View view;
	public TypePanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context; 
		initView();
	} 
	private void initView() {  
		
		// Fill-parent params make the inflated panel take the whole size of this layout.
		LayoutParams lp_main=new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);		
		view= LayoutInflater.from(mContext).inflate(R.layout.typepanelview, null); 				
		this.addView(view,lp_main);
 
		mImagePXC=(ImageView)view.findViewById(R.id.img_pxc);
		mImagePXX=(ImageView)view.findViewById(R.id.img_pxx);
		mImagePMS=(ImageView)view.findViewById(R.id.img_pms);
		mImagePMN=(ImageView)view.findViewById(R.id.img_pmn);
		mImagePRW=(ImageView)view.findViewById(R.id.img_prw);
		mImagePQQ=(ImageView)view.findViewById(R.id.img_pqq);
		mImagePMJ=(ImageView)view.findViewById(R.id.img_pmj);
		mImageSYP=(ImageView)view.findViewById(R.id.img_syp);
		mImagePXY=(ImageView)view.findViewById(R.id.img_pxy);
		mImageQB=(ImageView)view.findViewById(R.id.img_qb);

		// Every icon shares this view as its listener, so onClick tells them apart by view id.
		mImagePXC.setOnClickListener(this);
		mImagePXX.setOnClickListener(this);
		mImagePMS.setOnClickListener(this);
		mImagePMN.setOnClickListener(this);
		mImagePRW.setOnClickListener(this);
		mImagePQQ.setOnClickListener(this);
		mImagePMJ.setOnClickListener(this);
		mImageSYP.setOnClickListener(this);
		mImagePXY.setOnClickListener(this);
		mImageQB.setOnClickListener(this);
	}
 
	//创建自定义事件
	private ButtonClickListener buttonClickListener;
	/**
	 * One listener is kept; a new one replaces the old, and null stops delivery.
	 */
	public void setButtonClickListener(ButtonClickListener listener)
	{
		buttonClickListener=listener;
	}
	private void buttonClick(String typeid){				
		if (buttonClickListener != null){
			buttonClickListener.click(typeid); //自定点击事件
		}  
	}
	//定义按钮点击接口
	public interface  ButtonClickListener
	{
		//点任意一个按钮时，传出枚举值
		void click(String typeId); 
	}
	
	@Override
	public void onClick(View v) {
		// "0" is the fallback, so an unmatched view id sends the same value as img_qb.
		String typeid="0";
		switch (v.getId()) {
		// The ids do not follow field order: img_pxc gives "10", img_pmn "11", img_pmj "12", and
		// so on up to img_pxy "18".
		case R.id.img_pxc:
			typeid="10";
			break;
		case R.id.img_pms:
			typeid="13";
			break;
		case R.id.img_prw:
			typeid="15";
			break;
		case R.id.img_pmj:
			typeid="12";
			break;
		case R.id.img_pxy:
			typeid="18";
			break;
		case R.id.img_pxx:
			typeid="16";
			break;
		case R.id.img_pmn:
			typeid="11";
			break;
		case R.id.img_pqq:
			typeid="14";
			break;
		case R.id.img_syp:
			typeid="17";
			break;
		case R.id.img_qb: 
			typeid="0"; //0表示无类型
			break;
		default:
			break;
		}
		buttonClick(typeid);
	}
}
