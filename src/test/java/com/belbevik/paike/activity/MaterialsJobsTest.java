/*
 * Drives the materials screens under Robolectric with real JPEGs written to disk: the picker in
 * select mode, the editor mode that deletes files and hands them to EditActivity, the preview
 * pager and the picture editor. setUp marks external storage as mounted and creates the app folder
 * and the device picture folder. Each test fills those folders through picture() before it builds
 * an activity, so the scans the activity starts find the files. bean() wraps a file the way these
 * tests pass files in intent extras, and click() taps a grid cell by position. Outcomes are read
 * back through the shadow activity: result code, result extras and the next started activity.
 */
package com.belbevik.paike.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.paike.PaikeTestRunner;
import com.belbevik.paike.Server;
import com.belbevik.paike.Statics;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.view.MyGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(PaikeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MaterialsJobsTest {
	/**
	 * Set again in setUp for every test; appDir is the app's own material folder and systemDir the
	 * device picture folder, both built from Globle paths.
	 */
	Application app;
	File appDir, systemDir;

	@Before
	public void setUp() {
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		// The state is set before Globle.getPath and getSDPath are called, so both folders are
		// computed with storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		appDir = new File(Globle.getPath(app), Globle.FILE);
		systemDir = new File(Globle.getSDPath(app), Globle.SYSTEM_PIC_DIR);
		// mkdirs returns false without throwing when the folder already exists, so a folder left
		// over from an earlier test does not stop setUp.
		appDir.mkdirs();
		systemDir.mkdirs();
	}

	/** A JPEG the test makes, as a camera would. */
	public static File picture(File dir, String name, int w, int h) throws Exception {
		// An existing file of the same name is overwritten; the bitmap is one flat colour, so the
		// JPEG decodes to exactly w by h pixels, which the width checks in the editor tests rely
		// on, and SquareJobsTest reuses this helper.
		File f = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff1e6fb8);
		FileOutputStream out = new FileOutputStream(f);
		// Quality is 90 out of 100, written straight to the target file so the next folder scan
		// sees it.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/**
	 * Only name, path and type are filled; the thumbnail path and every other field keep
	 * FileBean's defaults.
	 */
	private FileBean bean(File f, String type) {
		FileBean bean = new FileBean();
		bean.setmFileName(f.getName());
		bean.setmFilePath(f.getPath());
		bean.setmType(type);
		return bean;
	}

	private void click(GridView grid, int position) {
		// The cell is built from the adapter instead of taken from the laid-out children, and
		// position serves as both position and id, so any index can be tapped whether or not the
		// grid has laid it out.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	@Test
	public void selectModeCountsPicksAgainstTheLimitAndReturnsThem() throws Exception {
		// Sixteen app pictures, one more than the limit of 15 that the confirm button shows.
		for (int i = 0; i < 16; i++) {
			picture(appDir, 100 + i + ".jpg", 40, 30);
		}
		File camera = picture(systemDir, "IMG_1.jpg", 40, 30);
		ArrayList<FileBean> chosen = new ArrayList<FileBean>();
		// One system picture is handed in as already selected, so the count starts at 1/15 before
		// any tap.
		chosen.add(bean(camera, Globle.MATERIAL_TYPE_PHOTO));
		MaterialsActivity materials = Robolectric.buildActivity(MaterialsActivity.class,
				new Intent(app, MaterialsActivity.class).putExtra("action", "select").putExtra("materialsSelected", chosen))
				.setup().get();
		Button confirm = materials.findViewById(R.id.btn_material_confirm);
		GridView grid = materials.findViewById(R.id.gridview_app);
		// The adapter is filled asynchronously; waiting for all 16 items keeps the clicks below
		// from reaching an empty grid.
		Server.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 16);
		assertEquals("1/15", confirm.getText().toString());
		// Trace: 1 preselected plus 15 taps would be 16, so the tap on position 14 is refused and
		// the button reads 15/15.
		for (int i = 0; i < 15; i++) {
			click(grid, i);
		}
		assertEquals("15/15", confirm.getText().toString());
		// Tapping a selected picture unselects it: 15 drops to 14.
		click(grid, 3);
		assertEquals("14/15", confirm.getText().toString());
		// Position 15 brings the count back to 15, so the second tap on position 3 is refused and
		// the count stays at 15/15.
		click(grid, 15);
		click(grid, 3);
		assertEquals("15/15", confirm.getText().toString());

		// The system tab runs its own scan into a separate grid, which here shows the single
		// camera picture.
		materials.findViewById(R.id.btn_materials_system).performClick();
		GridView system = materials.findViewById(R.id.gridview_system);
		Server.waitFor(() -> system.getAdapter() != null && system.getAdapter().getCount() == 1);
		// thumbnails are made after the list shows
		Server.waitFor(() -> ((FileBean) materials.mArrayListSelected.get(1)).getmThumbPath().length() > 0);
		// Result code 1 comes from confirm; the list handed back holds 15 beans, the preselected
		// camera picture plus the 14 app picks.
		confirm.performClick();
		assertEquals(1, shadowOf(materials).getResultCode());
		assertEquals(15, ((ArrayList<?>) shadowOf(materials).getResultIntent().getSerializableExtra("materialsSelected")).size());
	}

	@Test
	public void editorModeDeletesAndUploadsAndATapPreviews() throws Exception {
		File a = picture(appDir, "1.jpg", 40, 30);
		File b = picture(appDir, "2.jpg", 40, 30);
		picture(appDir, "3.jpg", 40, 30);
		ContentValues row = new ContentValues();
		row.put("path", a.getPath());
		// A database row for 1.jpg lets the test check later that deleting the file also removes
		// its row.
		DBHelper.getInstance(app).addRaw(row);
		MaterialsActivity materials = Robolectric.buildActivity(MaterialsActivity.class).setup().get();
		GridView grid = materials.findViewById(R.id.gridview_app);
		Server.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// The thumbnail of 1.jpg must exist first, otherwise the later check that the delete
		// removed it would prove nothing.
		Server.waitFor(() -> new File(Globle.getPath(app), ".thumb/1.jpg").exists());

		// Outside editor mode a tap opens the preview for result, marked as coming from the album
		// and carrying the tapped position.
		click(grid, 0);
		Intent preview = shadowOf(materials).getNextStartedActivityForResult().intent;
		assertEquals("MaterialAlbum", preview.getStringExtra("from"));
		assertEquals(0, preview.getIntExtra("position", -1));

		// Editor mode turns taps into selection; two taps give the count text for two pictures.
		materials.findViewById(R.id.btn_material_editor).performClick();
		click(grid, 0);
		click(grid, 1);
		assertEquals("已选中2张图片", ((TextView) materials.findViewById(R.id.tv_material_select_number)).getText().toString());
		materials.findViewById(R.id.btn_material_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the dialog deletes both files, the thumbnail of 1.jpg and its database row,
		// and the grid drops from 3 items to 1.
		Server.waitFor(() -> grid.getAdapter().getCount() == 1);
		assertFalse(a.exists() || b.exists());
		assertFalse(new File(Globle.getPath(app), ".thumb/1.jpg").exists());
		assertNull(DBHelper.getInstance(app).findRawByPath(a.getPath()));

		// The one remaining picture is selected, and upload sends it to EditActivity as a single
		// LAST_MEDIA entry.
		click(grid, 0);
		materials.findViewById(R.id.btn_material_upload).performClick();
		Intent edit = shadowOf(materials).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, ((ArrayList<?>) edit.getSerializableExtra("LAST_MEDIA")).size());
	}

	@Test
	public void tapsDuringAScanReachTheShownTab() throws Exception {
		File mine = picture(appDir, "app.jpg", 40, 30);
		picture(systemDir, "IMG_2.jpg", 40, 30);
		// Only create() runs, not setup(), so start and resume have not happened yet when the
		// buttons below are pressed.
		MaterialsActivity materials = Robolectric.buildActivity(MaterialsActivity.class).create().get();
		// the editor's buttons before the first scan has finished
		materials.findViewById(R.id.btn_material_editor).performClick();
		materials.findViewById(R.id.btn_bulk_cancel).performClick();
		GridView grid = materials.findViewById(R.id.gridview_app);
		// The app scan still finishes with its one picture although editor mode was entered and
		// left while it ran.
		Server.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		// back on the app tab before the system tab's scan has finished
		materials.findViewById(R.id.btn_materials_system).performClick();
		// The switch back happens before the system scan returns; waiting for the system adapter
		// then lets that late result arrive before the app grid is tapped.
		materials.findViewById(R.id.btn_materials_app).performClick();
		GridView system = materials.findViewById(R.id.gridview_system);
		Server.waitFor(() -> system.getAdapter() != null);
		click(grid, 0);
		Intent preview = shadowOf(materials).getNextStartedActivityForResult().intent;
		// The preview's list must come from the app tab, so the tapped item is app.jpg and not
		// IMG_2.jpg.
		assertEquals(mine.getPath(), ((FileBean) ((ArrayList<?>) preview.getSerializableExtra("materials")).get(0)).getmFilePath());
	}

	@Test
	public void anEditedCopyAfterADeleteOnTheSystemTabRescansTheAppTab() throws Exception {
		picture(appDir, "a.jpg", 40, 30);
		picture(systemDir, "IMG_3.jpg", 40, 30);
		picture(systemDir, "IMG_4.jpg", 40, 30);
		MaterialsActivity materials = Robolectric.buildActivity(MaterialsActivity.class).setup().get();
		GridView grid = materials.findViewById(R.id.gridview_app);
		Server.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		materials.findViewById(R.id.btn_materials_system).performClick();
		GridView system = materials.findViewById(R.id.gridview_system);
		Server.waitFor(() -> system.getAdapter() != null && system.getAdapter().getCount() == 2);
		materials.findViewById(R.id.btn_material_editor).performClick();
		// Whichever system picture is first is deleted, leaving one item on the system tab.
		click(system, 0);
		materials.findViewById(R.id.btn_material_del).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Server.waitFor(() -> system.getAdapter().getCount() == 1);
		// Leaving editor mode makes the next tap preview instead of select.
		materials.findViewById(R.id.btn_bulk_cancel).performClick();

		click(system, 0);
		Intent preview = shadowOf(materials).getNextStartedActivityForResult().intent;
		ArrayList<FileBean> edited = new ArrayList<FileBean>();
		edited.add(bean(picture(appDir, "copy.jpg", 40, 30), Globle.MATERIAL_TYPE_PHOTO));
		// The preview returns code 1 with an edited copy saved in the app folder; the app tab must
		// rescan and show two pictures, a.jpg and copy.jpg, although the delete happened on the
		// system tab.
		shadowOf(materials).receiveResult(preview, 1, new Intent().putExtra("materials", edited).putExtra("position", 0));
		Server.waitFor(() -> grid.getAdapter().getCount() == 2);
	}

	@Test
	public void previewPagesEditsDescriptionDeletesAndPublishes() throws Exception {
		ArrayList<FileBean> list = new ArrayList<FileBean>();
		list.add(bean(picture(appDir, "p1.jpg", 60, 40), Globle.MATERIAL_TYPE_PHOTO));
		list.add(bean(picture(appDir, "p2.jpg", 60, 40), Globle.MATERIAL_TYPE_PHOTO));
		// An empty mp4 is enough, since only its play button and the viewer type are checked.
		File video = new File(appDir, "v.mp4");
		new FileOutputStream(video).close();
		list.add(bean(video, Globle.MATERIAL_TYPE_VIDEO));
		// Starting at index 1 of three items makes the page text 2/3.
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)
				.putExtra("materials", list).putExtra("position", 1).putExtra("from", "MaterialAlbum")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2/3", ((TextView) preview.findViewById(R.id.tv_page)).getText().toString());

		preview.findViewById(R.id.txt_description).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("海边");
		// Confirming shows the text under the picture and stores it as raw_description in the
		// database row keyed by the path of item 1.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("海边", ((TextView) preview.findViewById(R.id.txt_description)).getText().toString());
		assertEquals("海边", DBHelper.getInstance(app).findRawByPath(list.get(1).getmFilePath()).getAsString("raw_description"));

		// Edit opens for result with the path of the shown file, p2.jpg.
		preview.findViewById(R.id.bt_preview_edit).performClick();
		Intent edit = shadowOf(preview).getNextStartedActivityForResult().intent;
		assertEquals(list.get(1).getmFilePath(), edit.getStringExtra("path"));

		MyGallery gallery = preview.findViewById(R.id.preview_gallery);
		// Item 2 is the video; its img_play view starts a viewer with the type video/mp4.
		gallery.getAdapter().getView(2, null, gallery).findViewById(R.id.img_play).performClick();
		assertEquals("video/mp4", shadowOf(preview).getNextStartedActivity().getType());

		// Deleting removes the current file, p2.jpg, from disk, and the gallery goes from 3 items
		// to 2.
		preview.findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Server.waitFor(() -> gallery.getCount() == 2);
		assertFalse(new File(list.get(1).getmFilePath()).exists());

		preview.findViewById(R.id.btn_publish).performClick();
		// Publish opens EditActivity with a single LAST_MEDIA entry.
		Intent publish = shadowOf(preview).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals(1, ((ArrayList<?>) publish.getSerializableExtra("LAST_MEDIA")).size());
	}

	@Test
	public void aCopyThatCannotBeWrittenIsNotReturned() throws Exception {
		// The source sits in the cache folder, so it stays readable while the app folder is
		// unusable.
		File source = picture(app.getCacheDir(), "unsaved.jpg", 200, 100);
		// the app's folder is taken by a plain file, so nothing can be written there
		appDir.delete();
		// A plain file now stands at the folder's path, so no file can be created under it.
		appDir.createNewFile();
		PicEditActivity edit = Robolectric.buildActivity(PicEditActivity.class, new Intent(app, PicEditActivity.class)
				.putExtra("path", source.getPath())).setup().get();
		ImageView image = edit.findViewById(R.id.img_picedit);
		// Save is pressed only after the picture has been decoded and shown.
		Server.waitFor(() -> width(image) > 0);
		edit.findViewById(R.id.btn_edit_save).performClick();
		Server.waitFor(() -> edit.isFinishing());
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		// The editor still finishes and sets a result, but its materials_editor list is empty and
		// the failure toast is shown.
		assertTrue(((ArrayList<?>) shadowOf(edit).getResultIntent().getSerializableExtra("materials_editor")).isEmpty());
		// Removing the plain file lets setUp create the folder again for the next test.
		appDir.delete();
	}

	private static int width(ImageView image) {
		// Returns 0 until the view holds a BitmapDrawable, so it can be polled while decoding
		// runs.
		Bitmap bitmap = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Test
	public void picEditRotatesCropsAndSavesACopy() throws Exception {
		File source = picture(appDir, "edit.jpg", 200, 100);
		PicEditActivity edit = Robolectric.buildActivity(PicEditActivity.class, new Intent(app, PicEditActivity.class)
				.putExtra("path", source.getPath()).putExtra("position", 2)).setup().get();
		ImageView image = edit.findViewById(R.id.img_picedit);
		Server.waitFor(() -> width(image) > 0);
		// decoded at half size
		assertEquals(100, width(image));
		// Rotating right swaps the sides, 100 by 50 becomes 50 by 100, so the width is 50.
		edit.findViewById(R.id.btn_rotate_right).performClick();
		Server.waitFor(() -> width(image) == 50);
		// btn_quality halves the picture again: 50 by 100 becomes 25 by 50.
		edit.findViewById(R.id.btn_quality).performClick();
		Server.waitFor(() -> width(image) == 25);

		edit.findViewById(R.id.btn_cut).performClick();
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		// Cut starts the system crop action for result; the answer with code -1 (RESULT_OK) and a
		// 20 by 20 bitmap under data replaces the shown image.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		shadowOf(edit).receiveResult(crop, -1, new Intent().putExtra("data", cropped));
		assertEquals(20, width(image));

		edit.findViewById(R.id.btn_edit_save).performClick();
		Server.waitFor(() -> edit.isFinishing());
		// Save finishes with code 1, echoes position 2 and returns one bean whose file is new, not
		// empty and not the source, and whose thumbnail exists.
		assertEquals(1, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals(2, result.getIntExtra("position", 0));
		FileBean copy = (FileBean) ((ArrayList<?>) result.getSerializableExtra("materials_editor")).get(0);
		assertTrue(new File(copy.getmFilePath()).length() > 0 && !copy.getmFilePath().equals(source.getPath()));
		assertTrue(new File(copy.getmThumbPath()).exists());
	}
}
