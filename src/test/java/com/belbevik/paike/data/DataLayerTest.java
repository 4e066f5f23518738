/*
 * Tests of the local data layer without the network: `DBHelper` rows for files, manuscripts and
 * the links between them, `UserManager.loginLocal` against a stored credential, and the queue
 * rules of `UploadTaskManger`. A manuscript is tied to its files through link rows that hold the
 * manuscript's pid and the file's fid. Setting a server rid on the manuscript lets updates keyed
 * by that rid reach both the manuscript and its files. Each test begins with `Statics.reset` so
 * that singletons from earlier tests are dropped.
 */
package com.belbevik.paike.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.belbevik.paike.Statics;
import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.bean.ManuscriptBean;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.belbevik.paike.PaikeTestRunner;

@RunWith(PaikeTestRunner.class)
public class DataLayerTest {
	Context context;

	@Before
	public void setUp() {
		Statics.reset();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void manuscriptWithMaterialsIsSavedReadUpdatedAndDeleted() {
		DBHelper db = DBHelper.getInstance(context);
		ContentValues raw = new ContentValues();
		raw.put("name", "1.jpg");
		raw.put("path", "/sd/1.jpg");
		raw.put("raw_description", "raw text");
		raw.put("type", Globle.MATERIAL_TYPE_PHOTO);
		raw.put("angle", 90);
		long fid = db.addRaw(raw);
		// `addRaw` returns the new row id, and a second row with the same path is refused with -1.
		assertEquals(-1, db.addRaw(raw)); // a path is kept once

		ContentValues m = new ContentValues();
		m.put("uid", 7);
		m.put("title", "标题");
		m.put("time", 2000L);
		m.put("status", Const.MANU_STATUS_DRAFT);
		// The link row below ties file `fid` to manuscript `pid`. Reads of materials go through
		// this link.
		long pid = db.addManuscript(m);
		ContentValues link = new ContentValues();
		link.put("pid", pid);
		link.put("fid", fid);
		link.put("material_description", "");
		db.addMaterial(link);

		ArrayList<ManuscriptBean> list = db.findManuscripts(7, 1, 20);
		assertEquals(1, list.size());
		assertEquals("标题", list.get(0).getTitle());
		ArrayList<FileBean> files = db.findMaterialsByPid(pid);
		assertEquals("/sd/1.jpg", files.get(0).getmFilePath());
		// The description comes back from the file row's `raw_description`, even though the link's
		// `material_description` is empty.
		assertEquals("raw text", files.get(0).getmDescription());
		assertEquals(90, files.get(0).getmAngle());

		ContentValues update = new ContentValues();
		// Storing rid 55 on the manuscript is what lets `updateManuscriptStatus` and
		// `updateRawsStatusByManuRid`, which take that rid, reach this manuscript and its file.
		update.put("rid", 55);
		db.updateManuscript(pid, update);
		db.updateManuscriptStatus(55, Const.MANU_STATUS_AUDIT_PASS, null);
		db.updateRawsStatusByManuRid(55, Const.FILE_STATUS_AUDIT_PASS);
		assertEquals(Const.MANU_STATUS_AUDIT_PASS, db.findManuscript(pid).getStatus());
		assertEquals(Const.FILE_STATUS_AUDIT_PASS, db.findMaterialsByPid(pid).get(0).getmFileState());

		db.deleteMaterialsByPid(pid);
		db.deleteManuscript(pid);
		// After deletion, both lookups return null, not an empty result.
		assertNull(db.findManuscript(pid));
		assertNull(db.findMaterialsByPid(pid));
		// an upload that finishes after its link row was rebuilt updates nothing
		assertEquals(0, db.updateRawByMateId(files.get(0).getId(), update));
	}

	@Test
	public void loginLocalAcceptsStoredCredentialAndRefusesTamperedOne() {
		// The stored credential is the MD5 of the uppercased `ENCODE_STRING` followed by the id
		// and the uppercased username, for example `ENCODE_STRING.toUpperCase() + "12REPORTER"`.
		Globle.setPref(context, UserManager.PREF_KEY_USERID, 12);
		Globle.setPref(context, UserManager.PREF_KEY_USERNAME, "reporter");
		Globle.setPref(context, UserManager.PREF_KEY_CREDENTIAL,
				com.belbevik.paike.utils.MD5Util.MD5(Globle.ENCODE_STRING.toUpperCase() + 12 + "REPORTER"));
		UserManager users = UserManager.getInstance(context);
		assertEquals(UserManager.RESULT_SUCCESS, users.loginLocal());
		assertEquals(UserManager.STATUS_LOGEDIN_LOCAL, users.getLoginStatus());
		assertEquals(12, users.getCurrentUser().getId());

		// Changing the stored username alone makes the credential no longer match, so the local
		// login is refused.
		Globle.setPref(context, UserManager.PREF_KEY_USERNAME, "someone");
		assertEquals(UserManager.RESULT_LOGINLOCAL_FAILURE, users.loginLocal());
	}

	@Test
	public void uploadTasksFollowTheirStateRules() {
		UploadTaskManger manager = UploadTaskManger.getInstance(context);
		// Id 0 gets no task. Adding an id that is already queued returns the existing task, so the
		// queue holds two tasks, not three.
		assertNull(manager.addTask(0));
		UploadTask first = manager.addTask(1);
		UploadTask second = manager.addTask(2);
		assertEquals(first, manager.addTask(1));
		assertEquals(2, manager.getWaitingTasksCount());

		// A canceled task goes back to waiting through `reset`.
		second.cancel();
		assertEquals(UploadTask.STATUS_CANCELED, second.getStatus());
		second.reset();
		assertEquals(UploadTask.STATUS_WAITING, second.getStatus());

		// one task runs at a time
		manager.startNextTask();
		assertEquals(1, manager.getActiveTasksCount());
		assertEquals(1, manager.getWaitingTasksCount());
		// its manuscript is gone, so the running task fails
		com.belbevik.paike.Server.waitFor(() -> manager.getActiveTasksCount() == 0);
	}
}
