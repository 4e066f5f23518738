/*
 * Shows a swipeable gallery of media items passed in through the intent, with a page counter and a
 * description. Depending on the caller, it also offers actions to edit, publish, describe or
 * delete the selected item. The selection index current_index is shared by the gallery callbacks,
 * the button handlers and the delete worker, so each action works on the last selected item. Items
 * edited in PicEditActivity come back through onActivityResult, are inserted into the shown list
 * and collected in al_editor_path. That list goes back to the caller as the result when the screen
 * is left by the back key or the top-left button.
 */
package com.belbevik.paike.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.Const;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.view.FrameTopBack;
import com.belbevik.paike.view.MyGallery;

import java.util.ArrayList;

public class PreviewActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener {

	Context context;
	private DBHelper db;
	private ProgressDialog progressDialog;
	RelativeLayout relative_preview_panel = null;
	RelativeLayout relative_preview_topbar = null;
	RelativeLayout relative_bottom = null;
	LinearLayout linear_bottom_opt = null;
	FrameTopBack preview_back = null;
	Button btn_preview_edit = null;
	TextView tv_description = null;
	TextView tv_page = null;
	Button btn_publish = null;
	Button btn_delete = null;
	/**
	 * Items the gallery shows; the adapter keeps its own copy, so every change here is followed by
	 * setList and notifyDataSetChanged.
	 */
	ArrayList<FileBean> al_path = new ArrayList<FileBean>();
	/**
	 * Every item returned from the image editor while this screen is open, accumulated across
	 * edits and handed back to the caller by activityTransData.
	 */
	ArrayList<FileBean> al_editor_path = new ArrayList<FileBean>();
	PreviewAdapter pa = null;
	MyGallery mygallery = null;
	String from = "";
	private ArrayList<FileBean> materials = new ArrayList<FileBean>();
	/**
	 * Index of the selected gallery item, set from the intent's position extra and by
	 * onItemSelected; the edit, publish, description and delete actions all read it.
	 */
	int current_index = 0;
	/**
	 * Whether the overlay panel is shown; each tap on a gallery item flips it.
	 */
	private boolean flag_show = true;
	EditText et_description = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		context = this;
		pa = new PreviewAdapter(PreviewActivity.this);
		initView();
		db=DBHelper.getInstance(PreviewActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	void initView() {
		relative_preview_panel = (RelativeLayout) findViewById(R.id.relative_preview_panel);
		relative_preview_topbar = (RelativeLayout) findViewById(R.id.relative_preview_topbar);
		relative_bottom = (RelativeLayout) findViewById(R.id.relative_bottom);
		linear_bottom_opt = (LinearLayout) findViewById(R.id.relative_bottom_opt);
		preview_back = (FrameTopBack) findViewById(R.id.preview_back);
		btn_preview_edit = (Button) findViewById(R.id.bt_preview_edit);
		tv_description = (TextView) findViewById(R.id.txt_description);
		tv_page = (TextView) findViewById(R.id.tv_page);
		btn_publish = (Button) findViewById(R.id.btn_publish);
		btn_delete = (Button) findViewById(R.id.btn_delete);

		relative_bottom.setOnClickListener(this);
		linear_bottom_opt.setOnClickListener(this);
		preview_back.setOnClickLeftTop(new FrameTopBack.OnClickLeftTopListener() {

			@Override
			public void clickLeftTop() {
				activityTransData();
				finish();
			}
		});
		btn_preview_edit.setOnClickListener(this);
		tv_description.setOnClickListener(this);
		btn_publish.setOnClickListener(this);
		btn_delete.setOnClickListener(this);

		mygallery = (MyGallery) findViewById(R.id.preview_gallery);
		mygallery.setOnItemSelectedListener(this);
		mygallery.setVerticalFadingEdgeEnabled(false);
		mygallery.setHorizontalFadingEdgeEnabled(false);
		mygallery.setOnItemClickListener(this);
		mygallery.setSpacing(10);
		// Ten empty placeholders fill the gallery until the intent's list replaces them; with no
		// materials extra, or an empty one, the placeholders stay.
		for (int idx = 0; idx < 10; idx++) {
			FileBean filebean = new FileBean();
			al_path.add(filebean);
		}
		pa.setList(al_path);
		mygallery.setAdapter(pa);

		Intent intent = getIntent();
		materials = (ArrayList<FileBean>) intent
				.getSerializableExtra("materials");
		current_index = intent.getIntExtra("position", 0);
		if ((materials != null) && (materials.size() > 0)) {
			al_path.clear();
			for (int idx = 0; idx < materials.size(); idx++)
				al_path.add(materials.get(idx));
		}
		pa.setList(al_path);
		pa.notifyDataSetChanged();
		mygallery.setSelection(current_index);
		// A missing from extra gives null, which equals neither caller name, so both the bottom
		// options and the description stay hidden.
		from = intent.getStringExtra("from");
		linear_bottom_opt.setVisibility("MaterialAlbum".equals(from) ? View.VISIBLE
				: View.GONE);
		tv_description
				.setVisibility("EditStep".equals(from) ? View.VISIBLE
						: View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 is the one the edit button uses to start PicEditActivity.
		case 1:
			int index=data.getIntExtra("position", 0);
			ArrayList<FileBean> al_temp=(ArrayList<FileBean>)data.getSerializableExtra("materials_editor");//传过来的已编辑过的数据
			if(al_temp!=null&&al_temp.size()>0){
				// Each edited item is inserted at the same index, so later ones push earlier ones
				// right: inserting a then b at 3 leaves b at 3, a at 4, and the item that was at 3
				// after them.
				for(int i=0;i<al_temp.size();i++){
					al_editor_path.add(al_temp.get(i));//添加到总的editor数据
					al_path.add(index,al_temp.get(i));//加入到列表中
				}
				MaterialsActivity.FORCE_REFRESH=true;
			}
			pa.setList(al_path);
			pa.notifyDataSetChanged();
			mygallery.setSelection(current_index);
			setCurrentInfo(current_index);
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		pa.setList(al_path);
		pa.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (position < al_path.size()) {
			// The guard keeps position-2 and position+2 inside the list: with 5 items only
			// position 2 passes, and with 4 or fewer items none does.
			if (position >= 2 && position < al_path.size() - 2) {
				// Both calls pass the selected item and its direct neighbours, with the item two
				// to the left in the first call and two to the right in the second.
				Globle.releaseBitmapByPath(
						al_path.get(position).getmFilePath(), al_path.get(
								position - 1).getmFilePath(), al_path.get(
								position + 1).getmFilePath(), al_path.get(
								position - 2).getmFilePath());
				Globle.releaseBitmapByPath(
						al_path.get(position).getmFilePath(), al_path.get(
								position - 1).getmFilePath(), al_path.get(
								position + 1).getmFilePath(), al_path.get(
								position + 2).getmFilePath());
			}
			current_index=position;
			setCurrentInfo(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on any item toggles the whole overlay panel, hiding or showing the top bar and
		// bottom controls together.
		flag_show = !flag_show;
		relative_preview_panel.setVisibility(!flag_show ? View.INVISIBLE
				: View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Fetched once for the publish and delete actions; the description dialog looks the item
		// up again when confirmed.
		final FileBean material=(FileBean) mygallery.getItemAtPosition(current_index);
		switch (v.getId()) {
		case R.id.txt_description:
			String str = tv_description.getText().toString();
			et_description = new EditText(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(320, LinearLayout.LayoutParams.WRAP_CONTENT);
			et_description.setText(str);
			et_description.setLayoutParams(lp);
			et_description.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			et_description.setSingleLine(false);
			et_description.requestFocus();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.add_description));
			builder.setIcon(android.R.drawable.ic_input_add);
			builder.setView(et_description);
			builder.setPositiveButton(getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Read again from current_index at confirm time rather than taken from
							// the outer material.
							FileBean material=(FileBean) mygallery.getItemAtPosition(current_index);
							String content = et_description.getText()
									.toString();
							// The new text goes to the shared description store, to
							// EditActivity.modifyMaterialDescription and to the material row by id
							// before the raw row is handled.
							FileBean.setSharedDescription(material.getmFilePath(), content);
							EditActivity.modifyMaterialDescription(material.getmFilePath(),
									content);
							db.updateMaterialDescription(material.getId(),content);
							
							
							// When no raw row exists for this path, one is created as a draft
							// carrying the item's old description; the update by path right after
							// then writes the new text.
							if(db.findRawByPath(material.getmFilePath())==null){
								ContentValues values=new ContentValues();
								values.put("name", material.getmFileName());
								values.put("path", material.getmFilePath());
								values.put("thumb_path", material.getmThumbPath());
								values.put("size", material.getmSize());
								values.put("creat_time", material.getmCreateTime());
								values.put("latitude", material.getmLatitude());
								values.put("longitude", material.getmLongitude());
								values.put("raw_description", material.getmDescription());
								values.put("type", material.getmType());
								values.put("status", Const.FILE_STATUS_DRAFT);
								db.addRaw(values);
							}
							
							db.updateRawDescriptionByPath(material.getmFilePath(), content);
							tv_description.setText(content);
							Toast.makeText(PreviewActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
						}
					});
			builder.setNegativeButton(getString(R.string.cancel), null);
			builder.show();
			break;
		case R.id.btn_publish:
			// The selected item goes to EditActivity as a one-element list, and this screen closes
			// without setting a result.
			ArrayList<FileBean> list=new ArrayList<FileBean>();
			list.add(material);
			Intent intent=new Intent(context, EditActivity.class);
			intent.putExtra("LAST_MEDIA", list);
			startActivity(intent);
			finish();
			break;
		case R.id.bt_preview_edit:
			Intent intent1 = new Intent(this, PicEditActivity.class);
			// onActivityResult reads a position back from the editor's result and inserts the
			// edited items there.
			intent1.putExtra("path", al_path.get(current_index).getmFilePath());
			intent1.putExtra("position", current_index);
			startActivityForResult(intent1, 1);
			break;
		case R.id.btn_delete:
			AlertDialog alertDialog = new AlertDialog.Builder(context)
					.setMessage("确定删除此素材？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Deletion runs in DeleteMaterialsThread with the item captured when
							// the delete button was pressed.
							new DeleteMaterialsThread(material).start();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).create();
			alertDialog.show();
			break;
		}
	}
	
	
	/**
	 * Deletes one item through MaterialsActivity and, on success, its raw database row, then drops
	 * it from the gallery; prepare shows the progress dialog that complete closes.
	 */
	class DeleteMaterialsThread extends MyThread{
		
		FileBean toDelete = null;
		public DeleteMaterialsThread(FileBean toDelete){
			this.toDelete=toDelete;
		}
		
		@Override
		public void prepare() {
			// The dialog is indeterminate and cannot be cancelled by the user, so it stays up
			// until complete runs.
			progressDialog = ProgressDialog.show(context,
					"", "正在删除...", true, false);
		}

		@Override
		public Object run() {
			// Stays 0 for a null item or a failed delete; 1 means deleteMaterial succeeded and
			// deleteRaw was then called.
			int result = 0;

			if (toDelete != null) {
				if (MaterialsActivity.deleteMaterial(toDelete)){
					db.deleteRaw(toDelete.getmFilePath());
					result = 1;
				}else {
					result = 0;
				}
			}
			return result;
		}

		@Override
		public void complete(Object obj) {
			int result;
			result = (Integer) obj;
			progressDialog.cancel();
			if (result == 1) {
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				// The entry is removed by current_index, not by the captured item.
				al_path.remove(current_index);
				// Once the last item is gone the screen closes.
				if (al_path.size() == 0) {
					finish();
				} else {
					// Deleting the last entry moves the selection back one: with 3 items and index
					// 2, the list shrinks to 2 and the index becomes 1.
					if (current_index > al_path.size() - 1)
						current_index = al_path.size() - 1;
					pa.setList(al_path);
					pa.notifyDataSetChanged();
					setCurrentInfo(current_index);
					MaterialsActivity.FORCE_REFRESH = true;
				}
			} else {
				Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Shows the description of the gallery item at index and a one-based counter over the gallery
	 * count, so index 0 of 5 gives 1/5; a null item leaves both views unchanged.
	 */
	void setCurrentInfo(int index) {
		FileBean filebean= (FileBean) mygallery.getItemAtPosition(index);
		if(filebean!=null){
			tv_description.setText(filebean.getmDescription());
			tv_page.setText(new StringBuilder(String.valueOf(index + 1)).append(
					"/").append(mygallery.getCount()));	
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Bitmaps are released on a separate thread after teardown, passing each shown item's path
		// with three empty paths.
		new Thread() {
			public void run() {
				if (al_path != null) {
					for (int idx = 0; idx < al_path.size(); idx++) {
						Globle.releaseBitmapByPath("", "", "", al_path.get(idx)
								.getmFilePath());
					}
				}
			};
		}.start();

	}
	
	/**
	 * Sets result code 1 with the selected position and every edited item; both exit paths call it
	 * before finish.
	 */
	private void activityTransData(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("position", current_index);
		bundle.putSerializable("materials", al_editor_path);
		intent.putExtras(bundle);
		setResult(1, intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		// Back is consumed here so the result is set before closing; other keys get the default
		// handling.
		case KeyEvent.KEYCODE_BACK:
			activityTransData();
			finish();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;
	}

	class CreateBitmap extends MyThread {
		int position = 0;

		public CreateBitmap(int position) {
			this.position = position;
		}

		@Override
		public void prepare() {

		}

		@Override
		public Object run() {
			if (position == 0) {
				FileBean filebean = al_path.get(position);
				al_path.remove(position);
				al_path.add(position, filebean);
			} else {
				if (position > 0 && position < al_path.size() - 1) {
					FileBean filebean = al_path.get(position + 1);
					al_path.remove(position + 1);
					al_path.add(position + 1, filebean);
				}
			}
			return null;
		}

		@Override
		public void complete(Object obj) {
			pa.setList(al_path);
			pa.notifyDataSetChanged();
		}

	}

}
