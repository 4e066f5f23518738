/*
 * Robolectric tests of MyCameraActivity against a shadowed camera, JPEG encoder and media
 * recorder. PictureCamera hands back a JPEG made in setUp and records the focus areas,
 * EncodingYuvImage turns preview frames into grey JPEGs, and StoppingRecorder can be made to fail
 * on stop. setUp resets statics, prepares storage, permissions and a camera, builds the activity,
 * fires the preview's surface callbacks by hand and waits for the camera to be ready. Each test
 * then clicks or touches views and waits on the main looper for the strip, Globle.LIST_LAST, the
 * database or the started intents to change.
 */
package com.belbevik.paike.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.belbevik.paike.PaikeTestRunner;
import com.belbevik.paike.Server;
import com.belbevik.paike.Statics;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.view.CameraPreview;
import com.belbevik.paike.view.LockView;
import com.belbevik.paike.view.MyPreviewItemView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * PaikeTestRunner keeps the app's own Apache HttpClient classes; the three shadows below replace
 * the platform's Camera, YuvImage and MediaRecorder for every test here.
 */
@RunWith(PaikeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { CameraJobsTest.PictureCamera.class, CameraJobsTest.EncodingYuvImage.class, CameraJobsTest.StoppingRecorder.class })
public class CameraJobsTest {

	/**
	 * The device's camera: its pictures arrive on the main thread, as JPEG bytes the test makes; it
	 * notes the focus areas that each autofocus starts with.
	 */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Static so that setUp can fill it before the activity exists; every picture taken returns
		 * these same bytes.
		 */
		static byte[] jpeg;
		/**
		 * Copied at the moment autofocus starts, so a test sees the areas set before focusing and
		 * not whatever is set later.
		 */
		static List<Camera.Area> areasAtFocus;
		@RealObject
		Camera camera;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			areasAtFocus = getParameters().getFocusAreas();
			super.autoFocus(callback);
		}

		/**
		 * The callbacks are posted to the main looper, so they run only when the test idles it, as
		 * Server.waitFor does. shutter is called before the JPEG callback, raw is never called,
		 * and shutter and callback must both be non-null.
		 */
		@Implementation
		protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				final Camera.PictureCallback callback) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					shutter.onShutter();
					callback.onPictureTaken(jpeg, camera);
				}
			});
		}
	}

	/** The device's JPEG encoder for preview frames (here the luma of the frame, in grey). */
	@Implements(YuvImage.class)
	public static class EncodingYuvImage {
		@RealObject
		YuvImage image;

		@Implementation
		protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
			// Only the first width times height bytes, the luma plane of an NV21 frame, are read,
			// and each becomes an opaque grey pixel, so luma 0x80 gives 0xff808080; the rect is
			// not used, and the whole frame is encoded.
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			for (int i = 0; i < pixels.length; i++) {
				int y = image.getYuvData()[i] & 0xff;
				pixels[i] = 0xff000000 | y << 16 | y << 8 | y;
			}
			return Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, quality, stream);
		}
	}

	/** The device's recorder, which can fail to stop, as when a recording is stopped too soon. */
	@Implements(MediaRecorder.class)
	public static class StoppingRecorder extends ShadowMediaRecorder {
		/**
		 * Static so a test can switch it on partway through a recording; setUp turns it off again.
		 */
		static boolean stopFails;

		@Implementation
		protected void stop() {
			if (stopFails) {
				throw new RuntimeException("stop failed");
			}
			super.stop();
		}
	}

	Application app;
	MyCameraActivity camera;
	CameraPreview preview;
	LinearLayout strip;

	@Before
	public void setUp() {
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		// Registers camera 0 so that the activity has a camera to open.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// A plain 320x240 picture compressed once; its bytes become the JPEG of every shot.
		Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff2e7d32);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		PictureCamera.jpeg = out.toByteArray();
		// Written before the activity is built so that it reads them; a count of 2 is the burst
		// size the first test expects.
		app.getSharedPreferences("takepic", 0).edit().putInt("count", 2).putInt("duration", 100).commit();
		// Cleared so that the wait at the end passes only once this activity sets it again.
		MyCameraActivity.flag_switch = false;
		StoppingRecorder.stopFails = false;
		camera = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
		preview = camera.findViewById(R.id.camera_preview);
		strip = camera.findViewById(R.id.linear_preview);
		// Each callback registered on the fake holder is told by hand that the surface exists, so
		// the preview can open the camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// Each test starts only after this wait passes.
		Server.waitFor(() -> MyCameraActivity.flag_switch);
	}

	private File media(String suffix) {
		File[] files = new File(Globle.getPath(app), Globle.FILE).listFiles();
		// listFiles gives null when the folder is missing, which counts as no files; the first
		// match is returned, or null if there is none.
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().endsWith(suffix)) {
				return f;
			}
		}
		return null;
	}

	private void click(int id) {
		camera.findViewById(id).performClick();
	}

	private Camera device() throws Exception {
		// Reads the preview's private camera field by reflection; it is null until the preview
		// holds a camera, which the wait in the stop-failure test checks.
		java.lang.reflect.Field field = CameraPreview.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		return (Camera) field.get(preview);
	}

	private void slideToVideo() {
		// A recording profile for camera 0 lets the recorder be set up; without one, as in
		// aCameraThatBreaksOffersTheSystemCamera, starting fails.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11));
		View slid = camera.findViewById(R.id.btn_slid);
		long t = SystemClock.uptimeMillis();
		// A drag from x 5 to x 5000, far past the track's end, flips the switch to video.
		slid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		slid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5000, 5, 0));
	}

	@Test
	public void shutterTakesTheBurstIntoFilesRowsAndTheStrip() {
		// The settings cover starts visible and hides on a tap.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.img_setting_cover).getVisibility());
		click(R.id.img_setting_cover);
		assertEquals(View.GONE, camera.findViewById(R.id.img_setting_cover).getVisibility());
		click(R.id.btn_shutter);
		// Two shots from the stored burst count plus the add button make three children.
		Server.waitFor(() -> strip.getChildCount() == 3);
		assertEquals(2, Globle.LIST_LAST.size());
		for (FileBean shot : Globle.LIST_LAST) {
			assertTrue(new File(shot.getmFilePath()).length() > 0);
			assertTrue(shot.getmThumbPath().contains(".thumb") && new File(shot.getmThumbPath()).exists());
			// Each shot has a non-empty file, a thumbnail whose path contains .thumb, and a
			// database row of photo type.
			assertEquals(Globle.MATERIAL_TYPE_PHOTO, DBHelper.getInstance(app).findRawByPath(shot.getmFilePath()).getAsString("type"));
		}
		// the newest first, the add button last
		assertEquals(R.id.img_preview_add, strip.getChildAt(2).getId());
		((MyPreviewItemView) strip.getChildAt(0)).mImg_preview_del.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirm posted before the counts are checked: one shot and the add button
		// remain.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, strip.getChildCount());
		assertEquals(1, Globle.LIST_LAST.size());
	}

	@Test
	public void aTapOnTheStripPreviewsThatShotAfterADelete() {
		// Three shots plus the add button make four children.
		camera.mCameraSettingBean.setmPicCount(3);
		click(R.id.btn_shutter);
		Server.waitFor(() -> strip.getChildCount() == 4);
		// the strip shows the newest first: its last picture is the first shot
		((MyPreviewItemView) strip.getChildAt(2)).mImg_preview_del.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MyPreviewItemView second = (MyPreviewItemView) strip.getChildAt(1);
		second.mImg_preview_bg.performClick();
		// The position extra must point at the same bean that the tapped item's delete button
		// carries, so positions still match the list after the delete.
		Intent open = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(PreviewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(second.mImg_preview_del.getTag(), Globle.LIST_LAST.get(open.getIntExtra("position", -1)));
	}

	@Test
	public void aShotThatCannotBeSavedLetsTheNextOneThrough() throws Exception {
		camera.mCameraSettingBean.setmPicCount(1);
		// the app's folder is taken by a plain file, so the shot cannot be written
		File dir = new File(Globle.getPath(app), Globle.FILE);
		// dir.delete removes only an empty folder, so its files go first; the parent is then made
		// so that createNewFile can put a plain file in the folder's place.
		for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		dir.getParentFile().mkdirs();
		dir.createNewFile();
		click(R.id.btn_shutter);
		// Waits until the preview's taking flag is down again after the failed save.
		Server.waitFor(() -> !CameraPreview.mIsTakePic);
		// With the plain file gone the next shot can be written, and one shot plus the add button
		// make two children.
		dir.delete();
		click(R.id.btn_shutter);
		Server.waitFor(() -> strip.getChildCount() == 2);
	}

	@Test
	public void theModeSwitchFollowsTheFingerWhereverItSits() {
		String mode = camera.mCameraSettingBean.getmCurrentMode();
		click(R.id.img_setting_cover);
		View slid = camera.findViewById(R.id.btn_slid);
		int[] at = new int[2];
		slid.getLocationInWindow(at);
		View window = camera.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Events go through the decor view at the switch's window position, the way a finger would
		// reach it.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, at[0] + 25, at[1] + 5, 0));
		// The finger moved from at[0]+5 to at[0]+25, so the switch's left margin follows it by 20.
		assertEquals(20, ((android.widget.RelativeLayout.LayoutParams) slid.getLayoutParams()).leftMargin);
		// let go short of the track's middle: the switch goes back and the mode stays
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + 25, at[1] + 5, 0));
		assertEquals(0, ((android.widget.RelativeLayout.LayoutParams) slid.getLayoutParams()).leftMargin);
		assertEquals(mode, camera.mCameraSettingBean.getmCurrentMode());
	}

	@Test
	public void aRecorderThatFailsToStopGivesTheCameraBack() throws Exception {
		slideToVideo();
		// The first press starts recording; the second, with stop made to throw, must still end
		// with the camera back in preview.
		click(R.id.btn_shutter);
		StoppingRecorder.stopFails = true;
		click(R.id.btn_shutter);
		Server.waitFor(() -> device() != null && shadowOf(device()).isPreviewing());
	}

	@Test
	public void videoIsRecordedIntoFileRowAndStrip() throws Exception {
		slideToVideo();
		// The mode toast uses a custom view whose first child holds the text.
		assertEquals(app.getString(R.string.luxiang), ((android.widget.TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText());
		// a device whose preview sizes are all larger than a recording's
		Camera.Parameters sizes = device().getParameters();
		// initSupportedPreviewSizes empties the list, so 1280x720 becomes the only size offered.
		shadowOf(sizes).initSupportedPreviewSizes();
		shadowOf(sizes).addSupportedPreviewSize(1280, 720);

		click(R.id.btn_shutter);
		// The timer row shows while recording, and the recording file already exists in the media
		// folder.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.linear_timer).getVisibility());
		File video = media(".mp4");
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		// the retriever's default frame time is 1
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, frame);
		// stopping does not hold up the screen
		long start = System.currentTimeMillis();
		click(R.id.btn_shutter);
		assertTrue(System.currentTimeMillis() - start < 1000);
		// The strip then gains the video, the timer hides, and the file path, video type,
		// thumbnail and database row all match the recording.
		Server.waitFor(() -> strip.getChildCount() == 2);
		assertEquals(View.GONE, camera.findViewById(R.id.linear_timer).getVisibility());
		FileBean shot = Globle.LIST_LAST.get(0);
		assertEquals(video.getPath(), shot.getmFilePath());
		assertEquals(Globle.MATERIAL_TYPE_VIDEO, shot.getmType());
		assertTrue(new File(shot.getmThumbPath()).exists());
		assertEquals(Globle.MATERIAL_TYPE_VIDEO, DBHelper.getInstance(app).findRawByPath(video.getPath()).getAsString("type"));
	}

	@Test
	public void aCameraThatBreaksOffersTheSystemCamera() {
		// A lone UP at x 5000 flips the switch to video without adding a recording profile.
		camera.findViewById(R.id.btn_slid).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5000, 5, 0));
		// no recording profile: the recorder cannot start
		click(R.id.btn_shutter);
		Server.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.failure), shadowOf(dialog).getMessage());
		// Confirming the failure dialog starts the system's video capture for a result.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(camera).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void nextOpensEditWithTheShotsOrLoginFirst() {
		FileBean shot = new FileBean();
		shot.setmFilePath("/sd/a.jpg");
		Globle.LIST_LAST.add(shot);
		click(R.id.btn_next);
		// With no user logged in, next goes to the login screen, carrying EditActivity as the
		// target and the one shot.
		Intent login = shadowOf(camera).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(EditActivity.class, login.getSerializableExtra("targetClass"));
		assertEquals(1, ((ArrayList<?>) login.getSerializableExtra("LAST_MEDIA")).size());

		// register needs the test server; the name and e-mail come from nanoTime, so reruns
		// against a server already running on the port do not clash.
		Server.start();
		UserManager.getInstance(app).register("c" + System.nanoTime() % 100000000, "secret1", System.nanoTime() + "@example.com");
		Globle.LIST_LAST.add(shot);
		// A fresh activity is built after the register, and from here the test relies on a
		// logged-in user.
		MyCameraActivity again = Robolectric.buildActivity(MyCameraActivity.class).setup().get();
		again.findViewById(R.id.btn_next).performClick();
		Intent edit = shadowOf(again).getNextStartedActivity();
		assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("MyCameraActivity", edit.getStringExtra("from"));
		assertTrue(edit.hasExtra("LAST_MEDIA"));
		// Going to edit empties LIST_LAST and finishes the camera screen.
		assertTrue(Globle.LIST_LAST.isEmpty());
		assertTrue(again.isFinishing());
	}

	@Test
	public void pickedMaterialsReplaceTheStrip() {
		// The add button asks for materials with the action select.
		click(R.id.img_preview_add);
		Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals("select", pick.getStringExtra("action"));
		ArrayList<FileBean> picked = new ArrayList<FileBean>();
		for (String path : new String[] { "/sd/x.jpg", "/sd/y.jpg" }) {
			FileBean bean = new FileBean();
			bean.setmFilePath(path);
			picked.add(bean);
		}
		// The two picked beans replace the strip: two items plus the add button, with LIST_LAST
		// holding exactly them.
		shadowOf(camera).receiveResult(pick, 1, new Intent().putExtra("materialsSelected", picked));
		assertEquals(3, strip.getChildCount());
		assertEquals(2, Globle.LIST_LAST.size());
	}

	@Test
	public void flashZoomAndFocusControls() throws Exception {
		// The first tap sets the flash to on and the second sets it to auto.
		click(R.id.btn_flash);
		assertEquals("on", camera.mCameraSettingBean.getmFlashStatus());
		click(R.id.btn_flash);
		assertEquals("auto", camera.mCameraSettingBean.getmFlashStatus());
		camera.mSeekZoom.setMax(10);
		// Progress 3 gives zoom 4 in both the settings bean and the camera's parameters.
		camera.mSeekZoom.setProgress(3);
		assertEquals(4, camera.mCameraSettingBean.getmCurrentZoom());
		Camera device = device();
		assertEquals(4, device.getParameters().getZoom());
		// Switching cameras shows the front-camera toast.
		click(R.id.btn_cameraid);
		assertEquals(app.getString(R.string.front_camera), ShadowToast.getTextOfLatestToast());

		// Autofocus and one focus area must both be reported for a tap to start focusing.
		shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		shadowOf(device.getParameters()).setMaxNumFocusAreas(1);
		preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		View focus = camera.findViewById(R.id.img_focus);
		assertEquals(View.VISIBLE, focus.getVisibility());
		// the focus starts on the tapped area
		assertEquals(1, PictureCamera.areasAtFocus.size());
		// A successful focus hides the focus mark within 700 ms of looper time.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
		assertEquals(View.INVISIBLE, focus.getVisibility());

		// frames still reach the preview after the focus: a screen save takes the next one
		Camera.Size size = device.getParameters().getPreviewSize();
		preview.closeThread(false);
		// An NV21 frame needs width times height times 3/2 bytes; for example 640x480 gives
		// 460800.
		shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		preview.screenSave();
		Server.waitFor(() -> strip.getChildCount() == 2);

		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		// Registering camera 1 first lets switchCamera open it.
		preview.switchCamera(1);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void anfangHidesTheCameraBehindALockScreen() throws Exception {
		click(R.id.btn_anfang);
		assertEquals(app.getString(R.string.into_anfang_tip), ShadowToast.getTextOfLatestToast());
		LockView lock = camera.findViewById(R.id.lockview);
		// The lock screen does not show at once, so the test waits for it.
		Server.waitFor(() -> lock.getVisibility() == View.VISIBLE);
		click(R.id.btn_question);
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) tip.findViewById(R.id.cb_next_tip)).setChecked(true);
		assertTrue(!app.getSharedPreferences("takepic", 0).getBoolean("mIsAnfangTip", true));

		// the camera keeps working: a tap on the lock screen saves the current frame
		byte[] nv21 = new byte[1920 * 1080 * 3 / 2];
		// A 1920x1080 NV21 frame of 3110400 bytes is handed straight to the preview's frame
		// callback, with no camera.
		preview.onPreviewFrame(nv21, null);
		Thread.sleep(300);
		View screen = lock.getChildAt(0);
		// A down and an up at the same spot on the lock screen's first child make the tap that
		// saves the frame.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 300, 0));
		Server.waitFor(() -> strip.getChildCount() == 2);
		assertTrue(new File(Globle.LIST_LAST.get(0).getmFilePath()).length() > 0);
		// the save is felt once, not over and over
		assertEquals(-1, shadowOf(CameraPreview.vibrator).getRepeat());

		View block = camera.findViewById(R.id.btn_block);
		// The block is dragged from x 10 to 2000 and let go there, which unlocks; the looper is
		// idled before the UP so that what the move posted runs first.
		block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		block.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2000, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		block.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 2000, 10, 0));
		assertEquals(View.INVISIBLE, lock.getVisibility());
		assertEquals(app.getString(R.string.quit_anfang_tip), ShadowToast.getTextOfLatestToast());
	}
}
