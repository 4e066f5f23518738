/*
 * Robolectric tests that drive the manuscript editor (EditActivity) and the manuscript list
 * (UploadActivity) through their views and check toasts, dialogs, started intents, database rows
 * and upload task status. setUp starts the test Server, resets Statics, registers a fresh user,
 * creates the media directory and leaves the device with no network, so a save stays a local draft
 * unless a test turns WiFi or mobile on. Geocoder is replaced by the PlaceGeocoder shadow, so each
 * test sets the addresses a fix resolves to. Results that arrive from worker threads or the server
 * are polled with Server.waitFor rather than asserted once. The helpers make picture files, pick
 * dialog items, fetch list rows past the header and date separator, and perform the pull gesture
 * that refreshes the list.
 */
package com.belbevik.paike.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbevik.paike.PaikeTestRunner;
import com.belbevik.paike.Server;
import com.belbevik.paike.Statics;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.bean.ManuscriptBean;
import com.belbevik.paike.data.DBHelper;
import com.belbevik.paike.data.Globle;
import com.belbevik.paike.data.UploadTask;
import com.belbevik.paike.data.UploadTaskManger;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.view.MyGridView;
import com.belbevik.paike.view.MyListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode and the PlaceGeocoder shadow apply to every test here, so any Geocoder the
 * activities create answers from PlaceGeocoder.addresses.
 */
@RunWith(PaikeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditUploadJobsTest.PlaceGeocoder.class)
public class EditUploadJobsTest {

	/** The device's geocoding service: the addresses it knows for any place. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * Static so the Robolectric-created shadow and the tests share one list; setUp never
		 * resets it, so each test that depends on it assigns it first.
		 */
		static List<Address> addresses = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return addresses;
		}
	}

	/**
	 * Filled in by setUp for each test.
	 */
	Application app;
	/**
	 * Unique user name for this test, also used as the prefix of its picture files.
	 */
	String name;
	DBHelper db;
	/**
	 * Directory under the app's storage path where media() writes pictures.
	 */
	File dir;

	@Before
	public void setUp() {
		// Server is started and Statics reset before the registration below, so each test begins
		// from the same app state.
		Server.start();
		Statics.reset();
		app = RuntimeEnvironment.getApplication();
		// Storage reports as mounted for any code under test that checks it before using the media
		// path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Fine and coarse location are granted so the editor's location requests are not refused
		// by the permission checks.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The remainder keeps at most eight digits, e.g. a nanoTime of 1234567890123 gives
		// "e67890123", so each test registers under a different name.
		name = "e" + System.nanoTime() % 100000000;
		// The tests read getCurrentUser afterwards and one of them calls logout, so they rely on
		// this registration leaving the user signed in.
		UserManager.getInstance(app).register(name, "secret1", name + "@example.com");
		db = DBHelper.getInstance(app);
		dir = new File(Globle.getPath(app), Globle.FILE);
		dir.mkdirs();
		// No active network by default, so saving in the editor stores a draft and starts no
		// upload.
		network(-1);
	}

	/** The active network: ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, or -1 for none. */
	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network, otherwise a connected and available network
		// of that type with subtype 0 is reported.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Writes count pictures of 64x48 pixels named from the user name and index, e.g. media(2) for
	 * "e123" gives e1230.jpg and e1231.jpg, and wraps them as photo FileBeans, the form the editor
	 * takes from the picker result and from the LAST_MEDIA extra.
	 */
	private ArrayList<FileBean> media(int count) throws Exception {
		ArrayList<FileBean> list = new ArrayList<FileBean>();
		for (int i = 0; i < count; i++) {
			File f = MaterialsJobsTest.picture(dir, name + i + ".jpg", 64, 48);
			FileBean bean = new FileBean();
			bean.setmFileName(f.getName());
			bean.setmFilePath(f.getPath());
			bean.setmType(Globle.MATERIAL_TYPE_PHOTO);
			list.add(bean);
		}
		return list;
	}

	/**
	 * Clicks an item of the newest AlertDialog, then runs the main looper so the click handler,
	 * and any dialog it opens next, has run before the next call.
	 */
	private void choose(int item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the text of a TextView found anywhere in the activity's window.
	 */
	private String text(android.app.Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void editChecksTheFormPicksPlaceTypeAndMaterialsAndSavesADraft() throws Exception {
		PlaceGeocoder.addresses = new ArrayList<Address>();
		// setup() runs create, start and resume, so the form is shown and location updates are
		// requested.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).setup().get();
		assertEquals(name, text(edit, R.id.tv_name));
		// The title is validated before the materials, so the first save reports the title and the
		// second the missing materials.
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.txt_title)).setText("标题一");
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("您还没有添加素材", ShadowToast.getTextOfLatestToast());

		// automatic place: a fix without an address, then one with
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With PlaceGeocoder still empty, this first fix yields the cannot-locate text in the area
		// field.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(36.65);
		fix.setLongitude(117.0);
		shadowOf(lm).simulateLocation(fix);
		// The address comes back asynchronously, so the field is polled until it changes.
		Server.waitFor(() -> "无法定位".equals(text(edit, R.id.tv_area)));
		Address address = new Address(Locale.CHINA);
		address.setLocality("济南市");
		address.setSubLocality("历下区");
		// From now on any fix resolves to locality and sub-locality, shown joined by one space.
		PlaceGeocoder.addresses = Arrays.asList(address);
		// updates come at most once a second
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// A copy of the first fix with a fresh time and elapsed-realtime stamp, so after the two
		// idle seconds it counts as a new fix rather than a repeat.
		Location next = new Location(fix);
		next.setTime(System.currentTimeMillis());
		next.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(next);
		Server.waitFor(() -> "济南市 历下区".equals(text(edit, R.id.tv_area)));

		// manual place from the server's cities
		edit.findViewById(R.id.linear_city).performClick();
		// Three dialogs follow one another; which entries positions 1, 1 and 2 pick depends on the
		// city list served by Server.
		choose(1);
		choose(1);
		choose(2);
		assertEquals("青岛市 黄岛区", text(edit, R.id.tv_area));
		// The type list is loaded in the background, so the click is retried until it opens a
		// showing AlertDialog.
		Server.waitFor(() -> {
			edit.findViewById(R.id.relative_typename).performClick();
			return ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).isShowing();
		});
		// Item 3 of the served type list is saved below as typeid 13.
		choose(3);
		assertEquals("拍美食", text(edit, R.id.txt_typename));
		((CheckBox) edit.findViewById(R.id.chk_niming)).setChecked(true);

		MyGridView grid = edit.findViewById(R.id.grid_material);
		// Position 0 of the grid opens MaterialsActivity for a result.
		grid.performItemClick(null, 0, 0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MaterialsActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(edit).receiveResult(pick, 1, new Intent().putExtra("materialsSelected", media(2)));
		// Two picked media give three grid cells, so the grid holds the media plus one further
		// cell.
		assertEquals(3, grid.getAdapter().getCount());

		edit.findViewById(R.id.btn_save).performClick();
		// With no network the save only stores the draft and moves on to the list.
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(UploadActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		// Page 1 with 20 per page; the newest manuscript of this user is the one just saved.
		ManuscriptBean saved = db.findManuscripts(UserManager.getInstance(app).getCurrentUser().getId(), 1, 20).get(0);
		assertEquals("标题一", saved.getTitle());
		// The district comes from the manual pick, which replaced the geocoded one.
		assertEquals("黄岛区", saved.getDistrict());
		assertEquals(13, saved.getTypeid());
		assertEquals(1, saved.getAnonymous());
		assertEquals(2, db.findMaterialsByPid(saved.getId()).size());

		// the draft edits in place
		saved.setMaterials(db.findMaterialsByPid(saved.getId()));
		EditActivity again = Robolectric.buildActivity(EditActivity.class,
				new Intent(app, EditActivity.class).putExtra("manuscriptToDisplay", saved)).setup().get();
		again.findViewById(R.id.btn_save).performClick();
		// showedToast checks every toast shown, not only the latest.
		assertTrue(ShadowToast.showedToast("未做任何修改"));
		((EditText) again.findViewById(R.id.txt_title)).setText("标题二");
		// A changed title makes back ask whether to save; the positive button saves, and the
		// looper runs so its handler completes before the database is read.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("是否保存稿件？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("标题二", db.findManuscript(saved.getId()).getTitle());
		// Still one manuscript, so the save updated the draft in place instead of adding a row.
		assertEquals(1, db.findManuscripts(UserManager.getInstance(app).getCurrentUser().getId(), 1, 20).size());
	}

	@Test
	public void editWithNobodyLoggedInOpensLoginFirst() {
		// With nobody signed in the editor starts the login screen and finishes in onCreate, so
		// only create() is run.
		UserManager.getInstance(app).logout();
		// Android skips onStart and onResume of an activity that finishes in onCreate
		EditActivity edit = Robolectric.buildActivity(EditActivity.class).create().get();
		Intent login = shadowOf(edit).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		// targetClass names the activity the login screen was started for; UploadActivity below
		// passes its own class the same way.
		assertEquals(EditActivity.class, login.getSerializableExtra("targetClass"));
		assertTrue(edit.isFinishing());
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).create().get();
		assertEquals(UploadActivity.class, shadowOf(upload).getNextStartedActivity().getSerializableExtra("targetClass"));
	}

	@Test
	public void aReopenedDraftKeepsItsPlaceTypeAndAnonymousWhileAFixElsewhereIsKnown() throws Exception {
		// A last known fix in a different place that resolves to a different city and district
		// than the draft.
		Location elsewhere = new Location(LocationManager.GPS_PROVIDER);
		elsewhere.setLatitude(36.0);
		elsewhere.setLongitude(120.2);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, elsewhere);
		Address address = new Address(Locale.CHINA);
		address.setLocality("青岛市");
		address.setSubLocality("黄岛区");
		PlaceGeocoder.addresses = Arrays.asList(address);
		ContentValues m = new ContentValues();
		m.put("uid", UserManager.getInstance(app).getCurrentUser().getId());
		m.put("title", "草稿");
		m.put("time", System.currentTimeMillis());
		m.put("city", "济南市");
		m.put("district", "历下区");
		m.put("typeid", 13);
		m.put("anonymous", 1);
		// Status 0 marks a local draft, as in the other tests that insert manuscripts directly.
		m.put("status", 0);
		long id = db.addManuscript(m);

		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		MyListView list = upload.findViewById(R.id.list_manuscripts);
		View item = row(list, 0);
		// Position 2 is the first row after the header and date separator; clicking it shows the
		// row's menu whose edit button starts the editor.
		list.performItemClick(item, 2, 2);
		item.findViewById(R.id.btn_menu_edit).performClick();
		// The editor is built from the intent UploadActivity started, so it gets the draft exactly
		// as the list passes it.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(upload).getNextStartedActivity()).setup().get();
		// the last known fix arrives, and an address for it would come back from a worker thread
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// The sleep gives the geocoding worker time to finish, and the idle delivers its result to
		// the main thread before the area is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The draft's stored place survives the arrival of the other fix, as does its anonymous
		// flag.
		assertEquals("济南市 历下区", text(edit, R.id.tv_area));
		assertTrue(((CheckBox) edit.findViewById(R.id.chk_niming)).isChecked());
		((MyGridView) edit.findViewById(R.id.grid_material)).performItemClick(null, 0, 0);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, 1, new Intent().putExtra("materialsSelected", media(1)));
		edit.findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		ManuscriptBean saved = db.findManuscript(id);
		// Saving after adding a material keeps district, type and anonymous from the draft.
		assertEquals("历下区", saved.getDistrict());
		assertEquals(13, saved.getTypeid());
		assertEquals(1, saved.getAnonymous());
	}

	@Test
	public void anUnchangedDraftIsPublished() throws Exception {
		EditActivity edit = Robolectric.buildActivity(EditActivity.class,
				new Intent(app, EditActivity.class).putExtra("LAST_MEDIA", media(1))).setup().get();
		((EditText) edit.findViewById(R.id.txt_title)).setText("原样发布");
		// Offline, this first save only stores the draft with its one material.
		edit.findViewById(R.id.btn_save).performClick();
		ManuscriptBean draft = db.findManuscripts(UserManager.getInstance(app).getCurrentUser().getId(), 1, 20).get(0);
		draft.setMaterials(db.findMaterialsByPid(draft.getId()));
		network(ConnectivityManager.TYPE_WIFI);
		EditActivity again = Robolectric.buildActivity(EditActivity.class,
				new Intent(app, EditActivity.class).putExtra("manuscriptToDisplay", draft)).setup().get();
		// Unlike the offline case in the first test, which only shows a no-changes toast, saving
		// an unchanged draft with WiFi on publishes it, so an upload task appears and reaches
		// STATUS_SUCCEED.
		again.findViewById(R.id.btn_save).performClick();
		Server.waitFor(() -> UploadTaskManger.getInstance(app).getTask(draft.getId()) != null
				&& UploadTaskManger.getInstance(app).getTask(draft.getId()).getStatus() == UploadTask.STATUS_SUCCEED);
	}

	@Test
	public void aBusyReplyForTheTypesIsFetchedAgainOnTheNextResume() throws Exception {
		// Removing the cached type list forces the editor to fetch it from the server.
		new File(app.getExternalCacheDir(), Globle.TMP_FILE_TYPES).delete();
		// The server is told through its admin call to answer the types request as busy.
		Server.admin("busy?api=types");
		org.robolectric.android.controller.ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class).setup();
		// The sleep lets the busy reply arrive; pausing and resuming then fetches again, after
		// which the type dialog can open.
		Thread.sleep(500);
		edit.pause().resume();
		Server.waitFor(() -> {
			edit.get().findViewById(R.id.relative_typename).performClick();
			return ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).isShowing();
		});
	}

	@Test
	public void campusReportersGetNoTypeChoiceAndMediaStartTheEdit() throws Exception {
		// Sets the user's profile field on the server, and getUserInfo reloads it into the local
		// user before the editor opens.
		Server.admin("user?username=" + name + "&field2=%E6%A0%A1%E5%9B%AD%E8%AE%B0%E8%80%85");
		UserManager.getInstance(app).getUserInfo();
		EditActivity edit = Robolectric.buildActivity(EditActivity.class,
				new Intent(app, EditActivity.class).putExtra("LAST_MEDIA", media(3))).setup().get();
		assertEquals("校园记者", text(edit, R.id.tv_shenfen));
		// Three media from LAST_MEDIA give four cells, the media plus the extra cell.
		assertEquals(4, ((MyGridView) edit.findViewById(R.id.grid_material)).getAdapter().getCount());
		// Clearing the recorded dialogs means a null latest dialog proves the type click opened
		// none.
		ShadowDialog.reset();
		edit.findViewById(R.id.relative_typename).performClick();
		assertNull(ShadowDialog.getLatestDialog());

		// the mobile network asks before publishing
		network(ConnectivityManager.TYPE_MOBILE);
		((EditText) edit.findViewById(R.id.txt_title)).setText("移动网络");
		edit.findViewById(R.id.btn_save).performClick();
		// On a mobile network the save asks for confirmation before publishing instead of starting
		// the upload.
		assertEquals("您现在使用的是3G或GPRS网络，是否现在发布？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void publishingUploadsAndTheListFollowsTheReview() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class,
				new Intent(app, EditActivity.class).putExtra("LAST_MEDIA", media(1))).setup().get();
		((EditText) edit.findViewById(R.id.txt_title)).setText("发布测试");
		edit.findViewById(R.id.btn_save).performClick();
		// With WiFi on the save stores the draft, opens the list and starts the upload in the
		// background.
		assertEquals(UploadActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
		int uid = UserManager.getInstance(app).getCurrentUser().getId();
		ManuscriptBean draft = db.findManuscripts(uid, 1, 20).get(0);
		Server.waitFor(() -> UploadTaskManger.getInstance(app).getTask(draft.getId()).getStatus() == UploadTask.STATUS_SUCCEED);
		// A finished upload leaves the server's id as rid and the local status at 1, shown as
		// under review.
		int rid = db.findManuscript(draft.getId()).getRid();
		assertEquals(1, db.findManuscript(draft.getId()).getStatus());

		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		MyListView list = upload.findViewById(R.id.list_manuscripts);
		assertEquals("审核中", text(row(list, 0), R.id.txt_status));
		// The server rejects the manuscript with a message; a pull refreshes the list, the local
		// status becomes -1 and the message is stored on the material's raw row as audit_message.
		Server.admin("review?id=" + rid + "&status=-1&msg=" + java.net.URLEncoder.encode("图片不清楚", "utf-8"));
		pull(list);
		Server.waitFor(() -> db.findManuscript(draft.getId()).getStatus() == -1);
		Server.waitFor(() -> "驳回".equals(text(row(list, 0), R.id.txt_status)));
		FileBean file = db.findMaterialsByPid(draft.getId()).get(0);
		assertEquals("图片不清楚", db.findRawByPath(file.getmFilePath()).getAsString("audit_message"));

		// a passed and a recommended manuscript
		db.updateManuscriptStatus(rid, 1, null);
		Server.admin("review?id=" + rid + "&status=3");
		pull(list);
		Server.waitFor(() -> "已推荐".equals(text(row(list, 0), R.id.txt_status)));
		View item = row(list, 0);
		// Opens the row menu; its view button starts SquareDetailsActivity with the server id as
		// the id extra.
		list.performItemClick(item, 2, 2);
		item.findViewById(R.id.btn_menu_view).performClick();
		Intent view = shadowOf(upload).getNextStartedActivity();
		assertEquals(SquareDetailsActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(rid, view.getIntExtra("id", 0));
	}

	@Test
	public void theFooterLoadsTheNextPage() {
		int uid = UserManager.getInstance(app).getCurrentUser().getId();
		long time = System.currentTimeMillis();
		// All 23 share one time, so they fall under a single date separator.
		for (int i = 0; i < 23; i++) {
			ContentValues m = new ContentValues();
			m.put("uid", uid);
			m.put("title", "草稿" + i);
			m.put("time", time);
			m.put("status", 0);
			db.addManuscript(m);
		}
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		MyListView list = upload.findViewById(R.id.list_manuscripts);
		// a header, the date separator, twenty rows and the footer
		assertEquals(23, list.getCount());
		// Position 22 is the footer, after header, separator and 20 rows; clicking it loads the
		// next page, so all 23 rows show, 26 items in all.
		list.performItemClick(list.getAdapter().getView(22, null, list), 22, 22);
		assertEquals(1 + 1 + 23 + 1, list.getCount());
	}

	private View row(MyListView list, int index) {
		// a header, then the date separator, then the rows
		shadowOf(Looper.getMainLooper()).idle();
		return list.getAdapter().getView(index + 2, null, list);
	}

	private void pull(ListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		// The list is scrolled to the top, then dragged 890 pixels down within 100 ms and
		// released, the gesture the tests use to refresh the list.
		list.setSelection(0);
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 50, 900, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 50, 900, 0));
	}

	@Test
	public void uploadListSelectsUploadsAndDeletes() throws Exception {
		int uid = UserManager.getInstance(app).getCurrentUser().getId();
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++) {
			ContentValues m = new ContentValues();
			m.put("uid", uid);
			m.put("title", "草稿" + i);
			m.put("content", "正文");
			// Each draft is one second older than the previous, so ids[0] is the newest and the
			// first row.
			m.put("time", System.currentTimeMillis() - i * 1000);
			m.put("status", 0);
			ids[i] = db.addManuscript(m);
		}
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		MyListView list = upload.findViewById(R.id.list_manuscripts);
		// Header, one date separator with three rows, and the footer.
		assertEquals(1 + 4 + 1, list.getCount());
		View bottom = upload.findViewById(R.id.linear_bottom);
		ListView layout = list;
		// Laying the list out creates its child views, so getChildAt(2) is the first row, the
		// draft ids[0].
		layout.layout(0, 0, 480, 2000);
		((CheckBox) list.getChildAt(2).findViewById(R.id.chk_select)).setChecked(true);
		// Checking any row shows the bottom bar with upload, select-all and delete.
		assertEquals(View.VISIBLE, bottom.getVisibility());

		// one selected draft goes up
		upload.findViewById(R.id.btn_upload).performClick();
		// Only the checked draft is uploaded, and it receives a server id.
		Server.waitFor(() -> UploadTaskManger.getInstance(app).getTask((int) ids[0]).getStatus() == UploadTask.STATUS_SUCCEED);
		assertTrue(db.findManuscript(ids[0]).getRid() > 0);

		upload.findViewById(R.id.btn_selectall).performClick();
		upload.findViewById(R.id.btn_delete).performClick();
		// Select-all marks all three drafts, and the delete prompt counts them.
		assertEquals("确定删除 3 篇稿件？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Server.waitFor(() -> upload.findViewById(R.id.img_empty).getVisibility() == View.VISIBLE);
		// With no manuscripts left findManuscripts returns null rather than an empty list, and the
		// list shows its empty image.
		assertNull(db.findManuscripts(uid, 1, 20));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("已删除 3 篇稿件"));
	}
}
