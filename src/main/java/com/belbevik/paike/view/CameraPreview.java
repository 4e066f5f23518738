/*
 * Shows a live camera preview on a SurfaceView and handles photo capture, burst shots,
 * preview-frame snapshots and MP4 recording, reporting each result through the MyInterface given
 * in setData. Creating the surface starts an initSurfaceView thread. That thread opens the camera
 * through initCamera, which picks the preview and picture sizes, and then starts the preview.
 * Photos come back to the jpeg callback, which saves them on SavePicThread. Snapshots use the
 * Bitmap that onPreviewFrame decodes from each NV21 frame. Recording unlocks the camera for a
 * MediaRecorder. Stopping or breaking it closes the camera, and mHandler reopens it. Shared state
 * includes mCamera, mParameters, mBitmap and the flags mIsTakePic, mIsSavePic and thread_exit.
 */
package com.belbevik.paike.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.widget.Toast;

import com.belbevik.paike.activity.MyCameraActivity;
import com.belbevik.paike.activity.R;
import com.belbevik.paike.bean.CameraSettingBean;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.MyInterface;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CameraPreview extends SurfaceView implements Callback,
		PreviewCallback {
	Context mContext = null;

	/**
	 * Static, so it is shared by every instance; each constructor reassigns it. mHandler uses it
	 * to vibrate when a screen save finishes.
	 */
	public static Vibrator vibrator;

	/** 摄像头 */
	private Camera mCamera;
	/**
	 * Cached parameter set. It is replaced on each initCamera, then edited and pushed back with
	 * setParameters by the zoom, flash, focus and capture code.
	 */
	Parameters mParameters = null;

	private int mZoom;
	CameraSettingBean mCameraSettingBean = null;

	/**
	 * Rotation in degrees, written by the orientation listener. It is the recording orientation
	 * hint and is stored with each saved video.
	 */
	int angulation = 90;

	OrientationEventListener mOrientationEventListener = null;
	MyInterface myinterface = null;

	ProgressDialog MyDialog;

	String path_source = "";

	public static boolean mIsTakePic = false;

	/**
	 * Latest preview frame decoded by onPreviewFrame while thread_exit is false; screenSave reads
	 * it.
	 */
	Bitmap mBitmap = null;

	private MediaRecorder mediaRecorder = null;
	/**
	 * 200,000,000 bytes, passed to setMaxFileSize; the onInfo listener stops recording when this
	 * size is reached.
	 */
	private final int maxFileSizeInBytes = 200000000;

	/**
	 * While true, onPreviewFrame threads skip decoding. It starts true, so no frame is decoded
	 * until closeThread(false) is called.
	 */
	boolean thread_exit = true;

	/**
	 * Lets only one screenSave proceed at a time. It is cleared by MSG_TAKEPIC_FINISH, or at once
	 * when the compressed data is empty.
	 */
	boolean mIsSavePic = false;

	/**
	 * Must run before the surface is created. If the bean is still null, initCamera throws inside
	 * its try block and returns null, and no view setup follows.
	 */
	public void setData(MyInterface myinterface,
			CameraSettingBean camera_setting) {
		this.myinterface = myinterface;
		this.mCameraSettingBean = camera_setting;
	}

	DBHelper mDao = null;

	String mVideoPath = "";

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mImageUtil = new ImageUtil(mContext);

		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);// 震动

		mDao = DBHelper.getInstance(context);

		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		getOrientationInfo();

		MyDialog = ProgressDialog.show(context, "",
				context.getResources().getString(R.string.loading_save_pic),
				true, false);
		MyDialog.cancel();

		// Success with an open camera registers the preview callback again and reports
		// focusFinish. A failure, or a camera already closed, reports focusFailure.
		mAutoFocusCallback = new AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					if (mCamera == null) {
						focusFailure(myinterface);
					} else {
						// frames keep coming to onPreviewFrame after a focus
						mCamera.setPreviewCallback(CameraPreview.this);
						focusFinish(myinterface);
					}
				} else {
					focusFailure(myinterface);
				}
			}
		};

	}

	/**
	 * Reopens the current mCameraId on a background thread, the same path surfaceCreated takes.
	 */
	public void switchCameraMode() {

		new initSurfaceView().start();

	}

	/**
	 * Closes any open camera first, so calling it twice does not leave two cameras open. When the
	 * best size is null, getOtherSize is used instead. Any exception closes the camera and returns
	 * null. The preview is not started here; callers do that.
	 */
	public Size initCamera(int cameraid, SurfaceHolder holder) {

		Size size_preview = null;

		try {
			closeCamera();

			mCameraId = cameraid;
			mCamera = Camera.open(cameraid);

			mCamera.setPreviewCallback(this);
			mCamera.setPreviewDisplay(holder);

			mParameters = mCamera.getParameters();
			mParameters.setPreviewFormat(ImageFormat.NV21);

			size_preview = Globle.getBestPreviewSize(mCamera, mContext,
					mParameters, mCameraSettingBean.getmCurrentMode());
			if (size_preview == null) {
				size_preview = Globle.getOtherSize(mCamera, mContext,
						mParameters, mCameraSettingBean.getmCurrentMode());
			}

			mParameters.setPreviewSize(size_preview.width, size_preview.height);

			// 拍照图片格式设置
			Size size_picture = Globle.getBestPictureSize(mCamera, mContext,
					mParameters);
			if (size_picture == null) {
				size_picture = Globle.getOtherSize(mCamera, mContext, mParameters,
						mCameraSettingBean.getmCurrentMode());
			}
			mParameters.setPictureSize(size_picture.width,
					size_picture.height);

			// A null flash mode means the camera reports no flash setting; the bean's null flash
			// status carries that to the rest of the app.
			if (mParameters.getFlashMode() == null) {
				mCameraSettingBean.setmFlashStatus(null);
			}

			// Gives the zoom control its range, from 0 to this maximum.
			mCameraSettingBean.setmMaxZoom(mParameters.getMaxZoom());

			// 设置竖屏角度
			mCamera.setDisplayOrientation(90);
			mCamera.setParameters(mParameters);

		} catch (Exception e) {
			e.printStackTrace();
			closeCamera();
			size_preview = null;
		}

		return size_preview;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		new initSurfaceView().start();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

	}

	/**
	 * The preview callback is cleared before release so that no frame reaches onPreviewFrame
	 * afterwards. The catch path releases the camera without stopPreview. With no camera open,
	 * nothing happens.
	 */
	public void closeCamera() {
		if (mCamera != null) {
			try {
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			} catch (Exception e) {
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
				e.printStackTrace();
			}
		}

	}

	/**
	 * Each of these helpers forwards one event to the interface given in setData.
	 */
	private void initView(MyInterface myinterface, Size size_preview) {
		myinterface.reInitView(size_preview);
	}

	private void intoAnfang(MyInterface myinterface) {
		myinterface.intoAnfang();
	}

	private void setPreview(MyInterface myinterface, FileBean filebean) {
		myinterface.setPreview(filebean);
	}

	private void cameraBreakDown(MyInterface myinterface) {
		myinterface.cameraBreakDown();
	}

	private void focusFinish(MyInterface myinterface) {
		myinterface.focusFinish();
	}

	private void focusFailure(MyInterface myinterface) {
		myinterface.focusFailure();
	}

	private void stopRecord(MyInterface myinterface) {
		myinterface.stopRecord();
	}

	private AutoFocusCallback mAutoFocusCallback = null;

	@SuppressLint("NewApi")
	public void manualFocus(final int x1, final int y1) {

		if (mCamera != null) {
			if (Globle.getAndroidSDKVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					final int MAX_FOCUS_AREAS = mParameters
							.getMaxNumFocusAreas();
					if (MAX_FOCUS_AREAS > 0) {
						ArrayList<Area> al = new ArrayList<Area>();
						Area area = new Area(new Rect(x1 - 20, y1 - 20,
								x1 + 20, y1 + 20), 1000);
						al.add(area);
						try {
							mParameters.setFocusAreas(al);
							mCamera.setParameters(mParameters);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Focus runs once the tapped area is set.
			mCamera.autoFocus(mAutoFocusCallback);
		}

	}

	/**
	 * mZoom and the bean are updated before setParameters, so both hold the value even if the
	 * camera rejects it.
	 */
	public void setCameraZoom(int value) {
		try {
			if (mParameters != null) {
				mZoom = value;
				mCameraSettingBean.setmCurrentZoom(mZoom);
				mParameters.setZoom(value);
				mCamera.setParameters(mParameters);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing until a camera is open and its parameters are cached.
	 */
	public void openFlash(String flashstatus) {
		if (mCamera != null && mParameters != null) {
			mParameters.setFlashMode(flashstatus);
			mCamera.setParameters(mParameters);
		}
	}

	/**
	 * Runs on the caller's thread, unlike switchCameraMode. The returned size is discarded, and
	 * the preview is not started here.
	 */
	public void switchCamera(int cameraid) {
		initCamera(cameraid, mHolder);
	}

	/**
	 * mIsTakePic is static and blocks a second capture until SavePicThread has run. A repeated
	 * call only re-sets the flag.
	 */
	public void takePicture(final String flashstatus) {

		if (mCamera != null) {
			// Works off the caller's thread. The flash mode is applied first. mShots is reset to 1
			// so that the jpeg callback counts the burst from this shot.
			new Thread() {
				public void run() {
					if (flashstatus != null) {
						mParameters.setFlashMode(flashstatus);
						mCamera.setParameters(mParameters);
					}

					if (!mIsTakePic) {
						mIsTakePic = true;
						mShots = 1;
						mCamera.takePicture(shutter, null, jpeg);
					} else {
						mIsTakePic = true;
					}
				};
			}.start();
		}

	}

	// 启动录像
	@SuppressLint("NewApi")
	public void startRecord() {

		// 创建文件夹
		String dir = Globle.getPath(mContext) + File.separator + Globle.FILE;
		// Makes the media folder if it is missing; the file name is the current time in
		// milliseconds plus .mp4.
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		File file = new File(dir + File.separator + System.currentTimeMillis()
				+ ".mp4");

		try {
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			mVideoPath = file.getAbsolutePath();

			mediaRecorder = new MediaRecorder();
			mediaRecorder.reset();

			mediaRecorder.setPreviewDisplay(mHolder.getSurface());
			// The camera must be unlocked before MediaRecorder can use it; stopRecord and
			// recoedBreak lock it again before closing it.
			mCamera.unlock();
			mediaRecorder.setCamera(mCamera);

			// This must be set before other parameters.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			mediaRecorder.setMaxFileSize(maxFileSizeInBytes);

			mediaRecorder.setOnInfoListener(new OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// At the max file size, recording is stopped through the interface.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
						Toast.makeText(
								mContext,
								getResources().getString(R.string.max_limit),
								Toast.LENGTH_SHORT).show();
						stopRecord(myinterface);
					}
				}
			});

			// Uses the same size choice as the preview, so the video frames match the preview
			// size.
			Size size = Globle.getBestPreviewSize(mCamera, mContext,
					mParameters, mCameraSettingBean.getmCurrentMode());
			if (size == null) {
				size = Globle.getOtherSize(mCamera, mContext,
						mParameters, mCameraSettingBean.getmCurrentMode());
			}

			// Starts from the high-quality profile, then replaces its codec, bitrate, rate and
			// frame-size fields with the fixed values below.
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

			// 录制声音是否压缩
			if (Globle.getAndroidSDKVersion() >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
			} else {
				profile.audioCodec = MediaRecorder.AudioEncoder.AMR_NB;
			}
			profile.audioBitRate = 70000;
			profile.audioSampleRate = 8000;

			profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			profile.videoCodec = MediaRecorder.VideoEncoder.H264;
			profile.videoBitRate = 480000;
			profile.videoFrameRate = 30;
			profile.videoFrameWidth = size.width;
			profile.videoFrameHeight = size.height;
			mediaRecorder.setProfile(profile);

			getOrientationInfo();
			// The hint stores the current angulation in the file, so that players rotate the video
			// to match.
			mediaRecorder.setOrientationHint(angulation);

			mediaRecorder.setOutputFile(mVideoPath);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();

			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}

			if (file != null && file.exists()) {
				file.delete();
			}

			closeCamera();
			cameraBreakDown(myinterface);

		}
	}

	// 录像中断
	public void recoedBreak() {
		// Stops and releases the recorder, locks and closes the camera, then posts
		// MSG_RECORD_BREAK so that mHandler reopens it. The video file stays on disk, but no
		// database entry or preview is made.
		new Thread() {
			@Override
			public void run() {
				try {
					if (mediaRecorder != null) {
						mediaRecorder.stop();
						mediaRecorder.release();
						mediaRecorder = null;
					}

					if (mCamera != null) {
						mCamera.lock();
					}

					closeCamera();

					Message mess = new Message();
					mess.what = MSG_RECORD_BREAK;
					mHandler.sendMessage(mess);
				} catch (Exception e) {
					e.printStackTrace();

					if (mediaRecorder != null) {
						mediaRecorder.release();
						mediaRecorder = null;
					}

					if (mCamera != null) {
						mCamera.lock();
					}

					closeCamera();
					// the camera is opened again, as after a clean break
					Message mess = new Message();
					mess.what = MSG_RECORD_BREAK;
					mHandler.sendMessage(mess);
				}
			};
		}.start();
	}

	// 录像结束
	public void stopRecord() {
		// After stopping, builds a thumbnail and saves the video with the current angulation
		// through saveLastMedia. MSG_RECORD_FINISH then carries the FileBean to mHandler. Any
		// failure sends MSG_RECORD_BREAK instead, so the camera is reopened either way.
		new Thread() {
			public void run() {
				try {
					if (mediaRecorder != null) {
						mediaRecorder.stop();
						mediaRecorder.release();
						mediaRecorder = null;
					}

					if (mCamera != null) {
						mCamera.lock();
					}

					closeCamera();

					File file = new File(mVideoPath);

					String name = Globle.formatFileName(file.getName());
					String thumbPath = mImageUtil.getPicThumbnail(mVideoPath,
							name, Globle.MATERIAL_TYPE_VIDEO, false);

					FileBean filebean = Globle.saveLastMedia(mDao, mContext,
							file.getAbsolutePath(), thumbPath,
							Globle.MATERIAL_TYPE_VIDEO, angulation);
					Message mess = new Message();
					mess.what = MSG_RECORD_FINISH;
					mess.obj = filebean;
					mHandler.sendMessage(mess);
				} catch (Exception e) {
					e.printStackTrace();
					if (mediaRecorder != null) {
						mediaRecorder.release();
						mediaRecorder = null;
					}

					if (mCamera != null) {
						mCamera.lock();
					}

					closeCamera();
					// the camera is opened again, as after a break
					Message mess = new Message();
					mess.what = MSG_RECORD_BREAK;
					mHandler.sendMessage(mess);
				}
			};
		}.start();
	}

	/**
	 * true stops frame decoding in onPreviewFrame; false resumes it.
	 */
	public void closeThread(boolean flag) {
		thread_exit = flag;
	}

	@Override
	public void onPreviewFrame(final byte[] data, final Camera camera) {
		// Starts a new thread for each frame. It reads the preview size, wraps the NV21 bytes,
		// compresses them to JPEG at quality 100 and decodes the result into mBitmap. A 640x480
		// frame uses Rect(0, 0, 640, 480). If the camera is closed, the size lookup throws and the
		// thread returns.
		new Thread() {
			public void run() {
				if (!thread_exit) {
					Size size;

					try {
						size = mCamera.getParameters().getPreviewSize();
						if (size == null)
							return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					try {
						YuvImage image = new YuvImage(data, ImageFormat.NV21,
								size.width, size.height, null);
						if (image != null) {

							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							BitmapFactory.Options op = new BitmapFactory.Options();

							image.compressToJpeg(new Rect(0, 0, size.width,
									size.height), 100, stream);

							mBitmap = BitmapFactory.decodeByteArray(
									stream.toByteArray(), 0, stream.size(), op);
							stream.close();
						}
					} catch (OutOfMemoryError ex) {
						ex.printStackTrace();

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

			};
		}.start();

	}

	/**
	 * While no frame has been decoded, it calls itself, starting a new thread each time. Once a
	 * Bitmap exists, it stops decoding and compresses the Bitmap to JPEG at quality 80. It then
	 * recycles the Bitmap, saves the file and a thumbnail, and posts MSG_TAKEPIC_FINISH. Empty
	 * data resets both flags so that a later call can try again.
	 */
	public void screenSave() {
		new Thread() {
			public void run() {
				if (!mIsSavePic) {

					if (mBitmap == null) {
						screenSave();
					} else {

						mIsSavePic = true;
						closeThread(true);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						if (mBitmap == null || !mBitmap.isRecycled()) {
							mBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
									baos);
						}

						if (!mBitmap.isRecycled()) {
							mBitmap.recycle();
						}

						byte[] data = baos.toByteArray();

						if (data.length > 0) {
							String picPath = mImageUtil.savePic(data);
							String filename = new File(picPath).getName();
							filename = Globle.formatFileName(filename);
							String str_thumb = mImageUtil.getPicThumbnail(
									picPath, filename, Globle.MATERIAL_TYPE_PHOTO, false);

							FileBean filebean = Globle.saveLastMedia(mDao,
									mContext, picPath, str_thumb,
									Globle.MATERIAL_TYPE_PHOTO, 0);
							Message mess = new Message();
							mess.what = MSG_TAKEPIC_FINISH;
							mess.obj = filebean;
							mHandler.sendMessage(mess);
						} else {
							closeThread(false);
							mIsSavePic = false;
						}
					}
				}
			};
		}.start();
	}

	private final int MSG_TAKEPIC_FINISH = 0;
	private final int MSG_RECORD_FINISH = 1;
	private final int MSG_RECORD_BREAK = 2;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this view, so camera
	 * reopening and the interface callbacks run there, not on the worker threads.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_TAKEPIC_FINISH:
				// -1: the pattern plays once
				vibrator.vibrate(pattern, -1);

				FileBean filebean = (FileBean) msg.obj;

				setPreview(myinterface, filebean);

				// Frame decoding resumes only after the saved snapshot has been shown.
				closeThread(false);
				mIsSavePic = false;

				break;
			case MSG_RECORD_FINISH:
				FileBean sharedItem = (FileBean) msg.obj;
				setPreview(myinterface, sharedItem);

				// The recording paths released the camera, so it is opened again with the same id.
				// The preview is then stopped and started again.
				initCamera(mCameraId, mHolder);
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.startPreview();
				}

				break;
			case MSG_RECORD_BREAK:

				initCamera(mCameraId, mHolder);
				if (mCamera != null) {
					mCamera.stopPreview();
					mCamera.startPreview();
				}

				break;
			default:
				break;
			}
		}

	};

	/**
	 * With repeat set to -1, the motor waits 100 ms, runs once for 100 ms and stops.
	 */
	long[] pattern = { 100, 100 }; // 停止 开启

	ImageUtil mImageUtil = null;

	private ShutterCallback shutter = new ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	/**
	 * Stops the preview and hands the bytes to SavePicThread. It then sleeps 1200 ms on the
	 * callback thread before restarting the preview. While mShots is below the set count, the next
	 * shot is posted after getmPicDuration ms. With a count of 3, mShots goes 1, 2, 3, and then no
	 * more shots are posted. Burst shots do not check mIsTakePic.
	 */
	private PictureCallback jpeg = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			mCamera.stopPreview();
			new SavePicThread(data).start();

			try {
				Thread.sleep(1200);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			mCamera.startPreview();

			// 连拍：按设置的张数和间隔拍下一张
			if (mShots < mCameraSettingBean.getmPicCount()) {
				mShots++;
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (mCamera != null) {
							mCamera.takePicture(shutter, null, jpeg);
						}
					}
				}, mCameraSettingBean.getmPicDuration());
			}
		}
	};

	/**
	 * 本次连拍已拍的张数
	 */
	int mShots = 0;

	/**
	 * run opens the camera and returns the preview size, or null on failure; with null, complete
	 * does nothing. Otherwise, complete resizes the view and resets zoom to 0, then starts the
	 * preview. In Anfang mode it waits 2000 ms before intoAnfang. It sets
	 * MyCameraActivity.flag_switch only after this succeeds.
	 */
	class initSurfaceView extends MyThread {

		@Override
		public void prepare() {
		}

		@Override
		public Object run() {
			Size size_preview = initCamera(mCameraId, mHolder);

			return size_preview;
		}

		@Override
		public void complete(Object obj) {
			if (obj != null) {

				Size size_preview = (Size) obj;

				initView(myinterface, size_preview);
				setCameraZoom(0);

				if (mCameraSettingBean.ismAnfang()) {
					mCamera.startPreview();
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					intoAnfang(myinterface);
				} else {
					if (mCamera == null) {
						return;
					} else {
						mCamera.stopPreview();
					}
					mCamera.startPreview();
				}

				MyCameraActivity.flag_switch = true;
			}
		}
	}

	SurfaceHolder mHolder;

	/**
	 * Id that every reopen path uses; initCamera updates it, and it starts at 0.
	 */
	int mCameraId = 0;

	int multiple = 1;

	/**
	 * Maps sensor degrees to angulation: 45–134 to 180, 135–224 to 270, 225–314 to 0, and 0–44 or
	 * 315–359 to 90. For example, 100 gives 180. An unknown orientation (-1) matches no range and
	 * keeps the previous value.
	 */
	private void getOrientationInfo() {
		// the listener of an earlier call stops listening
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}
		mOrientationEventListener = new OrientationEventListener(mContext,
				SensorManager.SENSOR_DELAY_UI) {

			@Override
			public void onOrientationChanged(int orientation) {

				if (orientation >= 45 && orientation < 135) {
					angulation = 180;
				} else if (orientation >= 135 && orientation < 225) {
					angulation = 270;
				} else if (orientation >= 225 && orientation < 315) {
					angulation = 0;
				} else if ((orientation >= 0 && orientation < 45)
						|| (orientation >= 315 && orientation < 360)) {
					angulation = 90;
				}
			}
		};
		mOrientationEventListener.enable();
	}

	/**
	 * mIsTakePic is cleared once savePic has run, whether or not it saved, so the next capture can
	 * start. With no thumbnail, no database entry is made.
	 */
	class SavePicThread extends MyThread {

		byte[] data = null;

		public SavePicThread(byte[] data) {
			this.data = data;
		}

		@Override
		public void prepare() {
		}

		@Override
		public Object run() {

			// path_source is a field, so complete reads the path written here.
			path_source = mImageUtil.savePic(data);
			mIsTakePic = false;

			String str_thumb = null;
			if (path_source != null && !"".equals(path_source)) {
				// make thumbnail
				File file = new File(path_source);

				String name = Globle.formatFileName(file.getName());
				str_thumb = mImageUtil.getPicThumbnail(path_source, name, Globle.MATERIAL_TYPE_PHOTO, false);
			}
			return str_thumb;
		}

		@Override
		public void complete(Object obj) {

			String str_thumb = (String) obj;

			// The photo is recorded with orientation 0, and the preview is shown only when a
			// thumbnail path came back.
			if (obj != null) {
				FileBean filebean = Globle.saveLastMedia(mDao, mContext,
						path_source, str_thumb, Globle.MATERIAL_TYPE_PHOTO, 0);
				setPreview(myinterface, filebean);
			}
		}
	}
}
