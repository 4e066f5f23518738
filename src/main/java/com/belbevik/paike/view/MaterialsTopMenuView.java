/*
 * A two-tab header in which the app and system buttons are paired by index with their GridViews
 * through the parallel arrays mButtonId and mGridViewId. Choosing a tab, by tap or through
 * initData, highlights its button, moves the img_materials_top_block indicator under it, shows its
 * grid and hides the other. The index and grid are then reported to OnClickButtonListener. While a
 * grid scrolls, cached bitmaps in MaterialsActivity's static gHashMapBitmap for that tab that lie
 * well outside the visible items are recycled and removed. The constructor calls onInitView before
 * any listener can exist, so the initView callback first fires when setOnInitViewListener is
 * called.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbevik.paike.activity.MaterialsActivity;
import com.belbevik.paike.activity.R;
import com.belbevik.paike.data.Globle;

import java.util.HashMap;

public class MaterialsTopMenuView extends RelativeLayout implements
		OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener{
	View view = null;
	Context mContext = null;
	RelativeLayout mRelativeMaterialMain = null;
	Button btn_materials_app,btn_materials_system = null;
	ImageView img_materials_top_block = null;
	//存储按钮ID，用于判断点击的是哪个按钮
	int[] mButtonId = {
		R.id.btn_materials_app,
		R.id.btn_materials_system,
		};
	GridView gridview_app,gridview_system = null;
	//存储gridview ID
	int[] mGridViewId = {
			R.id.gridview_app,
			R.id.gridview_system,
			};
	public MaterialsTopMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		view = LayoutInflater.from(mContext).inflate(	R.layout.materials_top_menu, null);
		mRelativeMaterialMain = (RelativeLayout) view.findViewById(R.id.relative_material_main);
		btn_materials_system = (Button) view.findViewById(R.id.btn_materials_system);
		btn_materials_app = (Button) view.findViewById(R.id.btn_materials_app);
		img_materials_top_block = (ImageView) view.findViewById(R.id.img_materials_top_block);
		gridview_system= (GridView) view.findViewById(R.id.gridview_system);
		gridview_app= (GridView) view.findViewById(R.id.gridview_app);
		//设置监听
		btn_materials_system.setOnClickListener(this);
		btn_materials_app.setOnClickListener(this);
		gridview_system.setOnScrollListener(this);
		gridview_app.setOnScrollListener(this);
		
		// The inflated layout must be attached before switchButton and initData, which look views
		// up through this view's findViewById.
		this.addView(view);
		//贴值，初始化
		onInitView();
	}
	//初始化界面展示，目前有app图标，系统图标
	public interface OnInitViewListener {
		void initView();
	}
	private OnInitViewListener initViewListener = null;
	/**
	 * A later call replaces the earlier listener and fires the initView callback again.
	 */
	public void setOnInitViewListener(OnInitViewListener initViewListener) {
		this.initViewListener = initViewListener;
		// The view was built in the constructor, so a listener set now is told at once.
		onInitView();
	}
	//Activity接口实现的回调方法
	public interface OnClickButtonListener {
		void clickButton(int gridIndex,GridView gridView);//索引和gridview
	}
	private OnClickButtonListener clickButtonListener = null;
	public void setOnClickButtonListener(OnClickButtonListener clickButtonListener) {
		this.clickButtonListener = clickButtonListener;
	}
	//初始化view
	private void onInitView(){
		if(initViewListener != null){
			initViewListener.initView();
		}
	}
	// 贴值
	private void onClickButton(int index,GridView gridView){
		if(clickButtonListener != null){
			clickButtonListener.clickButton(index,gridView);
		}
	}
	/**
	 * The body is empty, so calling this has no effect.
	 */
	public void setTabInfo(){
	}
	//上方按钮点击时候，开启相应的view
	public void initData(int index){
		// Any index above 1 falls back to 0, the app tab. For example, initData(2) shows the app
		// grid.
		if(index>1){
			index = 0;
		}
		switchButton(mButtonId[index]);
		// The grid is looked up through the same index in mGridViewId, so the two arrays must stay
		// in the same order.
		onClickButton(index,(GridView)findViewById(mGridViewId[index]));
	}
	//切换编辑
	public void switchEditoer(boolean isShowBatch){
		if(isShowBatch){
			mRelativeMaterialMain.setVisibility(View.GONE);
		}else{
			mRelativeMaterialMain.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 切换按钮 
	 * @param id
	 */
	private void switchButton(int id){
		// An id that is in neither array greys every button and hides both grids, because only a
		// matching entry takes the first branch.
		for (int i = 0; i < mButtonId.length; i++) {
			if(mButtonId[i]==id){
				//当前选中的按钮
				Button btn = (Button) findViewById(id);
				btn.setTextColor(getResources().getColor(R.color.black));
				//贴图
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				// getLeft and getTop are relative to the button's parent, so the indicator lines
				// up only if it shares that parent's coordinate space.
				lp.leftMargin = btn.getLeft();
				lp.topMargin = btn.getTop();
				lp.width = btn.getWidth();
				//按钮宽度尚未测量时，用屏幕宽/2代替
				if(lp.width == 0){
					lp.width = Globle.SCREEN_WIDTH/2;
				}
				img_materials_top_block.setLayoutParams(lp);
				GridView gridView = (GridView) findViewById(mGridViewId[i]);
				gridView.setVisibility(View.VISIBLE);
			}else {
				//其它按钮置灰,另外通过id获取view布局
				Button btn = (Button) findViewById(mButtonId[i]);
				btn.setTextColor(getResources().getColor(R.color.grey2));
				GridView gridView = (GridView) findViewById(mGridViewId[i]);
				gridView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// The tab is switched before the listener is told, so the callback already sees the chosen
		// grid as visible.
		switchButton(v.getId());
		switch (v.getId()) {
		case R.id.btn_materials_app:
			onClickButton(0,(GridView)findViewById(mGridViewId[0]));
			break;
		case R.id.btn_materials_system:
			onClickButton(1,(GridView)findViewById(mGridViewId[1]));
			break;
		}
	}
	//点击每一项
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
	}
	//滚动事件，回收可见区域以外的图片
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// A grid with any other id is treated as index 0.
		int index = 0;
		switch (view.getId()) {
		case R.id.gridview_app:
			index = 0;
			break;
		case R.id.gridview_system:
			index = 1;
			break;
		}
		// Nothing is recycled until the tab holds more than 15 cached bitmaps.
		if(MaterialsActivity.gHashMapBitmap.get(index) != null && MaterialsActivity.gHashMapBitmap.get(index).size() >15 ){
			// This recycles positions 1 through firstVisibleItem - 5 and never position 0. For
			// example, firstVisibleItem 20 recycles 1..15 and keeps 16..19 as a four-item margin
			// above.
			for (int i = 1; i < firstVisibleItem -4 ; i++) {
				if(MaterialsActivity.gHashMapBitmap.get(index).get(i) != null ){
					if(!MaterialsActivity.gHashMapBitmap.get(index).get(i).isRecycled()){
						recycleBitmap(index,i);
					}
				}
			}
			// This recycles from four items past the last visible one up to the end. For example,
			// first 20 with 12 visible starts at 36 and keeps 32..35 as a margin below.
			for (int i = firstVisibleItem+visibleItemCount+4; i < totalItemCount ; i++) {
				if(MaterialsActivity.gHashMapBitmap.get(index).get(i) != null ){
					if(!MaterialsActivity.gHashMapBitmap.get(index).get(i).isRecycled()){
						recycleBitmap(index,i);
					}
				}
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	/**
	 * 回收图片
	 * @param index
	 * @param position
	 */
	private void recycleBitmap(int index,int position){
		// The bitmap is recycled first, then its entry is removed, so the map never hands out a
		// recycled bitmap. remove(position) autoboxes position and removes by key.
		MaterialsActivity.gHashMapBitmap.get(index).get(position).recycle();
		MaterialsActivity.gHashMapBitmap.get(index).remove(position);
	}
	/**
	 * This recycles every bitmap that is not already recycled in the tab's cache, then empties the
	 * map. A tab with no map is skipped.
	 */
	public void recycleAllBitmap(int index){
		if(MaterialsActivity.gHashMapBitmap.get(index) != null ){
			HashMap<Integer, Bitmap> bitmaps = MaterialsActivity.gHashMapBitmap.get(index);
			for (Bitmap bitmap : bitmaps.values()) {
				if(bitmap != null ){
					if(!bitmap.isRecycled()){
						bitmap.recycle();
					}
				}
			}
			bitmaps.clear();
		}
	}
}
