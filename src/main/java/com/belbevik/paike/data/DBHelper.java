/*
 * Keeps a local SQLite store of three linked tables: manuscript rows, raw file rows, and material
 * rows whose pid and fid tie a manuscript to a file. One shared helper builds the schema on first
 * open and adds the anonymous column when a version 1 store is opened at version 2. It offers
 * insert, update, delete and lookup calls for each table. Each data method is synchronized on that
 * instance and opens the database, runs its statement and closes it again. The private converters
 * at the end turn cursors into ContentValues, ManuscriptBean or FileBean results and return null
 * rather than an empty list when nothing matches.
 */
package com.belbevik.paike.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.bean.ManuscriptBean;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper"; // 调试用
	/**
	 * The one shared helper: getInstance creates it on the first call and returns the same object
	 * afterwards, so every synchronized method locks on this object.
	 */
	private static DBHelper mInstance;

	private DBHelper(Context cxt) {
		super(cxt, DbConst.DATABASE_NAME, null, DbConst.DATABASE_VERSION);
	}

	/**
	 * 单例模式，new DBHelper
	 * 
	 * @param cxt
	 * @return DBHelper对象
	 */
	public static synchronized DBHelper getInstance(Context cxt) {
		// Only the first caller's Context is used to build the helper; later calls ignore their
		// argument and return the stored instance.
		if (mInstance == null) {
			mInstance = new DBHelper(cxt);
		}
		return mInstance;
	}

	/**
	 * 首次创建数据库时调用
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each of the three CREATE TABLE statements has its own try, so a failure on one is logged
		// and the other two are still attempted. For example, the first one builds "CREATE TABLE
		// manuscript (_id INTEGER PRIMARY KEY AUTOINCREMENT ,rid INTEGER ,...,anonymous
		// INTEGER);".
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append(DbConst.TABLE_1_NAME); // 投稿 / Manuscript
			sql.append(" (");
			sql.append(DbConst.TABLE_1_FIELD_ID);
			sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT ,");
			sql.append(DbConst.TABLE_1_FIELD_RID);
			sql.append(" INTEGER ,");// 投稿id
			sql.append(DbConst.TABLE_1_FIELD_UID);
			sql.append(" INTEGER ,"); // 用户id
			sql.append(DbConst.TABLE_1_FIELD_REPORTER);
			sql.append(" Text ,");
			sql.append(DbConst.TABLE_1_FIELD_TITLE);
			sql.append(" Text,");
			sql.append(DbConst.TABLE_1_FIELD_CONTENT);
			sql.append(" Text,");
			sql.append(DbConst.TABLE_1_FIELD_TIME);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_1_FIELD_CITY);
			sql.append(" Text ,");
			sql.append(DbConst.TABLE_1_FIELD_DISTRICT);
			sql.append(" Text ,");
			sql.append(DbConst.TABLE_1_FIELD_LATITUDE);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_1_FIELD_LONGITUDE);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_1_FIELD_TYPEID);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_1_FIELD_STATUS);
			sql.append(" INTEGER ,"); // 投稿状态
			sql.append(DbConst.TABLE_1_FIELD_AUDIT_MESSAGE);
			sql.append(" Text ,"); // 审核失败原因
			sql.append(DbConst.TABLE_1_FIELD_ANONYMOUS);
			// The anonymous column is created here, so a fresh version 2 store matches one
			// upgraded by onUpgrade. As the last column it has no trailing comma, so any column
			// added after it must add one here.
			sql.append(" INTEGER"); // 是否匿名投稿
			sql.append(");");
			Log.i(TAG, sql.toString());
			db.execSQL(sql.toString());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			// Each material row links a manuscript (pid holds the manuscript _id) to a file (fid
			// holds the raw _id) and carries its own description. convertRowsToFileBeans prefers
			// that description over the file's.
			sql.append(DbConst.TABLE_2_NAME); // 投稿附件 / Material
			sql.append(" (");
			sql.append(DbConst.TABLE_2_FIELD_ID);
			sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT ,");
			sql.append(DbConst.TABLE_2_FIELD_PID);
			sql.append(" INTEGER ,"); // 投稿id
			sql.append(DbConst.TABLE_2_FIELD_FID);
			sql.append(" INTEGER ,"); // 文件id
			sql.append(DbConst.TABLE_2_FIELD_DESCRIPTION);
			sql.append(" Text"); // 描述
			sql.append(");");
			Log.i(TAG, sql.toString());
			db.execSQL(sql.toString());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("CREATE TABLE ");
			sql.append(DbConst.TABLE_3_NAME); // 文件
			sql.append(" (");
			sql.append(DbConst.TABLE_3_FIELD_ID);
			sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT ,");
			sql.append(DbConst.TABLE_3_FIELD_RID);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_3_FIELD_NAME);
			sql.append(" Text ,"); // 文件名
			sql.append(DbConst.TABLE_3_FIELD_PATH);
			// UNIQUE on path makes a second insert with the same path fail, so addRaw returns -1
			// for it. Lookups by path therefore match at most one row.
			sql.append(" Text UNIQUE ,"); // 路径
			sql.append(DbConst.TABLE_3_FIELD_THUMB_PATH);
			sql.append(" Text ,"); // 缩略图路径
			sql.append(DbConst.TABLE_3_FIELD_SIZE);
			sql.append(" INTEGER ,"); // 文件大小
			sql.append(DbConst.TABLE_3_FIELD_CREAT_TIME);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_3_FIELD_LATITUDE);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_3_FIELD_LONGITUDE);
			sql.append(" INTEGER ,");
			sql.append(DbConst.TABLE_3_FIELD_DESCRIPTION);
			sql.append(" Text,");
			sql.append(DbConst.TABLE_3_FIELD_ANGLE);
			sql.append(" Text,");
			sql.append(DbConst.TABLE_3_FIELD_TYPE);
			sql.append(" Text ,");
			sql.append(DbConst.TABLE_3_FIELD_UNAVAILABLE);
			sql.append(" INTEGER ,"); // 文件是否可用
			sql.append(DbConst.TABLE_3_FIELD_STATUS);
			sql.append(" INTEGER ,"); // 文件状态
			sql.append(DbConst.TABLE_3_FIELD_AUDIT_MESSAGE);
			sql.append(" Text"); // 审核失败原因
			sql.append(");");
			Log.i(TAG, sql.toString());
			db.execSQL(sql.toString());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * 升级数据库时调用
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only the exact 1 to 2 step is handled, and any other pair of versions leaves the schema
		// as it is. A version 1 store gets "ALTER TABLE [manuscript] ADD [anonymous] INTEGER", the
		// same column onCreate already builds.
		if (oldVersion == 1 && newVersion == 2) {
			String sql;
			// 投稿表，新增一个字段anonymous
			sql = "ALTER TABLE [" + DbConst.TABLE_1_NAME + "] ADD ["
					+ DbConst.TABLE_1_FIELD_ANONYMOUS + "] INTEGER";
			Log.i(TAG, sql);
			db.execSQL(sql);
		}
	}

	/************************************************************************************************/

	/**
	 * 投稿表（投稿 / Manuscript） 添加一个投稿
	 * 
	 * @param values
	 * @return 新投稿ID
	 */
	public synchronized long addManuscript(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// insert returns the new row's _id, or -1 when the insert fails.
		long newid = db.insert(DbConst.TABLE_1_NAME, null, values);
		// The database is closed after every call. The next call reopens it through
		// getWritableDatabase or getReadableDatabase.
		db.close();
		return newid;
	}

	/**
	 * 删除一个投稿
	 * 
	 * @param id
	 */
	public synchronized void deleteManuscript(long id) {
		SQLiteDatabase db = getWritableDatabase();
		// The long id is written into the clause as digits, e.g. "_id = 42". An id with no row
		// deletes nothing.
		String whereClause = DbConst.TABLE_1_FIELD_ID + " = " + id;
		db.delete(DbConst.TABLE_1_NAME, whereClause, null);
		db.close();
	}

	/**
	 * 更新一个投稿
	 * 
	 * @param id
	 *            投稿ID
	 * @param values
	 * @return
	 */
	public synchronized int updateManuscript(long id, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_1_FIELD_ID + " = " + id;
		// Returns how many rows changed, which is 0 when no row has this _id.
		int num = db.update(DbConst.TABLE_1_NAME, values, whereClause, null);
		db.close();
		return num;
	}

	/**
	 * 更新一个投稿的审核状态
	 * 
	 * @param rid
	 *            投稿rid
	 * @param status
	 * @param auditMessage
	 *            审核失败原因
	 * @return
	 */
	public synchronized int updateManuscriptStatus(int rid, int status,
			String auditMessage) {
		// Rows are matched on rid, not _id, so every manuscript row with this rid gets the new
		// status and audit message. A rid of 0 or less returns 0 without opening the database.
		if (rid <= 0)
			return 0;

		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_1_FIELD_RID + " = " + rid;

		ContentValues values = new ContentValues();
		values.put(DbConst.TABLE_1_FIELD_STATUS, status);
		values.put(DbConst.TABLE_1_FIELD_AUDIT_MESSAGE, auditMessage);

		int num = db.update(DbConst.TABLE_1_NAME, values, whereClause, null);
		db.close();
		return num;
	}

	/**
	 * 查找用户的所有投稿
	 * 
	 * @param uid
	 *            用户id
	 * @param page
	 *            页号
	 * @param pagesize
	 *            每页数据条数
	 * @return
	 */
	public synchronized ArrayList<ManuscriptBean> findManuscripts(int uid,
			int page, int pagesize) {

		// Out-of-range paging is corrected rather than rejected: a page below 1 becomes 1 and a
		// pagesize below 1 becomes 20.
		if (page < 1)
			page = 1;
		if (pagesize < 1)
			pagesize = 20;

		// SQLite reads the limit string as offset,count. For example, page 3 with pagesize 20
		// gives "40,20", which skips the 40 newest rows of this uid by time and returns the next
		// 20. A page past the end yields null.
		SQLiteDatabase db = getReadableDatabase();
		// 查询条件
		String selection = DbConst.TABLE_1_FIELD_UID + " = " + uid;
		// 限定范围(page,pagesize)
		String limit = String.valueOf((page - 1) * pagesize) + "," + pagesize;
		// 结果集
		Cursor cursor = db.query(DbConst.TABLE_1_NAME, null, selection, null,
				null, null, DbConst.TABLE_1_FIELD_TIME + " desc ", limit);

		// 数据转换
		ArrayList<ManuscriptBean> list = convertRowsToManuscriptBeans(cursor);
		// The cursor is closed only after the converter has read every row, and only then is the
		// database closed.
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 查找一个投稿
	 * 
	 * @param id
	 *            投稿ID
	 * @return
	 */
	public synchronized ManuscriptBean findManuscript(long id) {
		// An id of 0 or less returns null without a query; an id with no matching row also ends as
		// null through the converter.
		if (id <= 0)
			return null;

		SQLiteDatabase db = getReadableDatabase();
		String selection = DbConst.TABLE_1_FIELD_ID + " = " + id;
		Cursor cursor = db.query(DbConst.TABLE_1_NAME, null, selection, null,
				null, null, DbConst.TABLE_1_FIELD_ID + " desc ");

		ArrayList<ManuscriptBean> list = convertRowsToManuscriptBeans(cursor);
		cursor.close();
		db.close();
		// The list is null when no row matched, so this check turns both no-row and null into a
		// null result.
		return (list != null && list.size() > 0) ? list.get(0) : null;
	}

	/**
	 * 查找一个投稿
	 * 
	 * @param rid
	 *            投稿rid
	 * @return
	 */
	public synchronized ContentValues findManuscriptByRid(long rid) {
		// Returns the whole first row as ContentValues, or null. If several rows share the rid,
		// the descending _id order picks the one with the highest _id.
		if (rid <= 0)
			return null;

		SQLiteDatabase db = getReadableDatabase();
		String selection = DbConst.TABLE_1_FIELD_RID + " = " + rid;
		Cursor cursor = db.query(DbConst.TABLE_1_NAME, null, selection, null,
				null, null, DbConst.TABLE_1_FIELD_ID + " desc ");

		ContentValues cv = convertRow(cursor);
		cursor.close();
		db.close();
		return cv;
	}

	/************************************************************************************************/

	/**
	 * 投稿附件表（投稿附件 / Material）
	 * 
	 * @param values
	 * @return
	 */
	public synchronized long addMaterial(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		long newid = db.insert(DbConst.TABLE_2_NAME, null, values);
		db.close();
		return newid;
	}

	/**
	 * 删除投稿附件
	 * 
	 * @param id
	 *            附件ID
	 */
	public synchronized void deleteMaterial(long id) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes only the material link; the raw row it points to stays in place.
		String whereClause = DbConst.TABLE_2_FIELD_ID + " = " + id;
		db.delete(DbConst.TABLE_2_NAME, whereClause, null);
		db.close();
	}

	/**
	 * 删除投稿的所有附件
	 * 
	 * @param pid
	 *            投稿ID
	 */
	public synchronized void deleteMaterialsByPid(long pid) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every material row of one manuscript, whose _id is passed as pid; the linked raw
		// rows are kept.
		String whereClause = DbConst.TABLE_2_FIELD_PID + " = " + pid;
		db.delete(DbConst.TABLE_2_NAME, whereClause, null);
		db.close();
	}

	/**
	 * 投稿附件查找
	 * 
	 * @param id
	 *            附件ID
	 * @return 查找到ContentValues
	 */
	public synchronized ContentValues findMaterialById(long id) {
		// Any id is queried and no match yields null. updateRawByMateId reads the fid from the row
		// returned here.
		SQLiteDatabase db = getReadableDatabase();
		String whereClause = DbConst.TABLE_2_FIELD_ID + " = " + id;
		Cursor cursor = db.query(DbConst.TABLE_2_NAME, null, whereClause, null,
				null, null, DbConst.TABLE_2_FIELD_ID + " desc ");
		ContentValues cv = convertRow(cursor);
		cursor.close();
		db.close();
		return cv;
	}

	/**
	 * 查找一个投稿的所有附件
	 * 
	 * @param pid
	 *            投稿id
	 * @return
	 */
	public synchronized ArrayList<FileBean> findMaterialsByPid(long pid) {

		// Joins material (b) to raw (c) on b.fid = c._id, so a material whose file row is missing
		// is left out. Both tables have an _id column, so the material's _id is also selected
		// under the alias mateId. convertRowsToFileBeans reads that alias to set the bean id,
		// since a plain "_id" would not say which table's column is meant.
		SQLiteDatabase db = getReadableDatabase();
		// 查询条件
		String where = "b." + DbConst.TABLE_2_FIELD_PID + " = " + pid;
		// sql 查询
		String sql = "SELECT b."
				+ DbConst.TABLE_2_FIELD_ID
				+ " AS mateId ,"
				+ " * FROM "
				// table_2
				+ DbConst.TABLE_2_NAME
				+ " AS b "
				// table_3
				+ " INNER JOIN "
				+ DbConst.TABLE_3_NAME
				+ " AS c ON b."
				+ DbConst.TABLE_2_FIELD_FID
				+ " = c."
				+ DbConst.TABLE_3_FIELD_ID
				+ " WHERE " + where;
		// 结果集
		Cursor cursor = db.rawQuery(sql, null);

		// 数据转换
		ArrayList<FileBean> list = convertRowsToFileBeans(cursor);
		// The converter returns null for no rows, so callers get null rather than an empty list.
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 更新投稿附件的 描述
	 * 
	 * @param id
	 *            投稿附件id
	 * @param desc
	 *            新的描述
	 * @return
	 */
	public synchronized int updateMaterialDescription(int id, String desc) {
		// An id of 0 or less returns 0 without updating. The new text replaces only the material's
		// own description, which then wins over the file description when files are listed.
		if (id <= 0)
			return 0;

		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_2_FIELD_ID + " = " + id;

		ContentValues values = new ContentValues();
		values.put(DbConst.TABLE_2_FIELD_DESCRIPTION, desc);

		int num = db.update(DbConst.TABLE_2_NAME, values, whereClause, null);
		db.close();
		return num;
	}

	/************************************************************************************************/

	/**
	 * 文件表（文件 / File） 添加文件
	 * 
	 * @param values
	 * @return 文件ID
	 */
	public synchronized long addRaw(ContentValues values) {
		// A null values returns -1, the same value insert gives on failure, so callers can treat
		// both cases alike.
		if (values == null)
			return -1;

		SQLiteDatabase db = getWritableDatabase();
		long newid = db.insert(DbConst.TABLE_3_NAME, null, values);
		db.close();
		return newid;
	}

	/**
	 * 删除一个文件
	 * 
	 * @param id
	 *            文件ID
	 */
	public synchronized void deleteRaw(long id) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_3_FIELD_ID + " = " + id;
		db.delete(DbConst.TABLE_3_NAME, whereClause, null);
		db.close();
	}

	/**
	 * 删除一个文件
	 * 
	 * @param path
	 *            该文件所在路径
	 */
	public synchronized void deleteRaw(String path) {
		// A null or blank path returns without opening the database. The path is a bound argument,
		// so quotes or other SQL characters in file names are matched literally.
		if (path == null || path.trim().length() <= 0)
			return;

		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_3_FIELD_PATH + " = ?";
		db.delete(DbConst.TABLE_3_NAME, whereClause, new String[] { path });
		db.close();
	}

	/**
	 * 根据文件路径查找对应文件ID
	 * 
	 * @param path
	 *            文件路径
	 * @return 文件ID
	 */
	public synchronized long getRawIdByPath(String path) {
		// Returns -1 for a blank path or when no raw row has this path. Otherwise it returns the
		// _id of the single match, since path is UNIQUE.
		if (path == null || path.trim().length() <= 0)
			return -1;

		SQLiteDatabase db = getReadableDatabase();
		String selection = DbConst.TABLE_3_FIELD_PATH + " = ?";
		Cursor cursor = db.query(DbConst.TABLE_3_NAME, null, selection,
				new String[] { path }, null, null, null);
		long id = -1;
		// getCount guards moveToFirst; on an empty cursor id keeps -1.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			id = cursor.getLong(cursor.getColumnIndex(DbConst.TABLE_3_FIELD_ID));
		}
		cursor.close();
		db.close();
		return id;
	}

	/**
	 * @param path
	 *            查找文件的路径
	 * @return 查找到ContentValues
	 */
	public synchronized ContentValues findRawByPath(String path) {
		if (path == null || path.trim().length() <= 0)
			return null;

		ContentValues cv = null;
		SQLiteDatabase db = getReadableDatabase();
		String selection = DbConst.TABLE_3_FIELD_PATH + " = ?";
		Cursor cursor = db.query(DbConst.TABLE_3_NAME, null, selection,
				new String[] { path }, null, null,
				DbConst.TABLE_3_FIELD_ID + " desc ");
		cv = convertRow(cursor);
		cursor.close();
		db.close();
		return cv;
	}

	/**
	 * @return 所有文件
	 */
	public synchronized ArrayList<ContentValues> findAllRaw() {
		// list stays null if the table is empty or the query throws. The exception is printed, not
		// rethrown, and in that case the database is not closed here.
		ArrayList<ContentValues> list = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(DbConst.TABLE_3_NAME, null, null, null,
					null, null, DbConst.TABLE_3_FIELD_ID + " desc ");
			list = convertRows(cursor); // 数据转换
			cursor.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 按照投稿附件ID，修改文件数据
	 * 
	 * @param mateId
	 *            投稿附件ID
	 * @param values
	 *            将更新的ContentValues
	 * @return 修改成功条数
	 */
	public synchronized int updateRawByMateId(long mateId, ContentValues values) {
		// Looks up the material row first; that call opens and closes the database itself, and
		// re-entering this synchronized block from the same thread does not block. A missing row or
		// a fid of 0 or less returns 0 without updating.
		ContentValues mateValues = findMaterialById(mateId);
		long fid = mateValues == null ? 0 : mateValues.getAsLong(DbConst.TABLE_2_FIELD_FID);
		if (fid <= 0)
			return 0;

		// The values go to the raw row the material points to, not to the material itself. For
		// example, material 7 with fid 11 applies values to raw _id 11.
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_3_FIELD_ID + " = " + fid;
		int num = db.update(DbConst.TABLE_3_NAME, values, whereClause, null);
		db.close();
		return num;
	}

	/**
	 * 根据文件路径更新文件描述
	 * 
	 * @param path
	 *            文件路径
	 * @param desc
	 *            新描述
	 * @return
	 */
	public synchronized int updateRawDescriptionByPath(String path, String desc) {
		// A blank path returns 0. Only raw_description changes, and it shows in file listings only
		// when the material has no description of its own.
		if (path == null || path.trim().length() <= 0)
			return 0;

		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_3_FIELD_PATH + " = ?";

		ContentValues values = new ContentValues();
		values.put(DbConst.TABLE_3_FIELD_DESCRIPTION, desc);

		int num = db.update(DbConst.TABLE_3_NAME, values, whereClause,
				new String[] { path });
		db.close();
		return num;
	}

	/**
	 * 修改对应status
	 * 
	 * @param rid
	 *            文件rid
	 * @param status
	 * @param auditMessage
	 *            审核失败原因
	 * @return
	 */
	public synchronized int updateRawStatusByRid(int rid, int status,
			String auditMessage) {
		// This rid is the raw table's own rid column, separate from the manuscript rid. Every raw
		// row with it gets the status and audit message, and a rid of 0 or less returns 0.
		if (rid <= 0)
			return 0;

		SQLiteDatabase db = getWritableDatabase();
		String whereClause = DbConst.TABLE_3_FIELD_RID + " = " + rid;

		ContentValues values = new ContentValues();
		values.put(DbConst.TABLE_3_FIELD_STATUS, status);
		values.put(DbConst.TABLE_3_FIELD_AUDIT_MESSAGE, auditMessage);

		int num = db.update(DbConst.TABLE_3_NAME, values, whereClause, null);
		db.close();
		return num;
	}

	/**
	 * 修改对应status
	 * 
	 * @param manuRid
	 *            manuscript rid
	 * @param status
	 */
	public synchronized void updateRawsStatusByManuRid(int manuRid, int status) {
		// The subquery finds manuscripts with this rid, joins their materials on pid = manuscript
		// _id and collects the fids; those raw rows get the status. For example, manuscript _id 5
		// with rid 900 and materials (pid 5, fid 11) and (pid 5, fid 12) set the status on raw
		// rows 11 and 12. A manuRid of 0 or less does nothing.
		if (manuRid <= 0)
			return;

		SQLiteDatabase db = getWritableDatabase();
		String sql = "UPDATE " + DbConst.TABLE_3_NAME + " SET "
				+ DbConst.TABLE_3_FIELD_STATUS + " = " + status + " WHERE "
				+ DbConst.TABLE_3_FIELD_ID + " IN ( SELECT b."
				+ DbConst.TABLE_2_FIELD_FID + " FROM " + DbConst.TABLE_1_NAME
				+ " AS a INNER JOIN " + DbConst.TABLE_2_NAME
				+ " AS b ON b." + DbConst.TABLE_2_FIELD_PID + " = a."
				+ DbConst.TABLE_1_FIELD_ID + " WHERE a."
				+ DbConst.TABLE_1_FIELD_RID + " = " + manuRid + " ) ";

		// execSQL reports no row count, so callers cannot tell whether any file matched.
		db.execSQL(sql);
		db.close();
	}

	/************************************************************************************************/

	/**
	 * 将一个Cursor映射为多个ContentValues
	 * 
	 * @param cursor
	 * @return 返回多个ContentValues
	 */
	private ArrayList<ContentValues> convertRows(Cursor cursor) {

		// Returns null for a null or empty cursor, and otherwise one ContentValues per row.
		ArrayList<ContentValues> list = null;
		if (cursor != null && cursor.getCount() > 0) {

			list = new ArrayList<ContentValues>();
			// If the cursor was already moved, stepping back one row lets the loop's first
			// moveToNext land on the current row again. A fresh query cursor starts before the
			// first row and is left as it is.
			if (!cursor.isBeforeFirst()) {
				cursor.moveToPrevious();
			}
			while (cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(cursor, cv);
				list.add(cv);
			}
		}
		return list;
	}

	/**
	 * 将一个Cursor映射为一个ContentValues
	 * 
	 * @param cursor
	 * @return object
	 */
	private ContentValues convertRow(Cursor cursor) {
		ContentValues cv = null;
		if (cursor != null && cursor.getCount() > 0) {
			cv = new ContentValues();
			// Only the first row is read, so the caller's ORDER BY decides which row wins when
			// several match.
			cursor.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(cursor, cv);
		}
		return cv;
	}

	/**
	 * cursor 转为 ArrayList<ManuscriptBean>
	 * 
	 * @param cursor
	 * @return ArrayList<ManuscriptBean>
	 */
	private ArrayList<ManuscriptBean> convertRowsToManuscriptBeans(
			Cursor cursor) {
		ArrayList<ManuscriptBean> list = null;
		if (cursor != null && cursor.getCount() > 0) {

			list = new ArrayList<ManuscriptBean>();
			// The loop relies on the cursor starting before the first row, as a fresh query cursor
			// does; rows are added in cursor order.
			while (cursor.moveToNext()) {
				ManuscriptBean item = new ManuscriptBean();

				item.setId(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_ID)));
				item.setRid(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_RID)));
				item.setUid(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_UID)));
				item.setReporter(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_REPORTER)));
				item.setTitle(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_TITLE)));
				item.setContent(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_CONTENT)));
				item.setTime(cursor.getLong(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_TIME)));
				item.setCity(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_CITY)));
				item.setDistrict(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_DISTRICT)));
				item.setLatitude(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_LATITUDE)));
				item.setLongitude(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_LONGITUDE)));
				item.setTypeid(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_TYPEID)));
				item.setStatus(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_STATUS)));
				item.setAnonymous(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_1_FIELD_ANONYMOUS)));
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * cursor 转 ArrayList<FileBean>
	 * 
	 * @param cursor
	 * @return ArrayList<FileBean>
	 */
	private ArrayList<FileBean> convertRowsToFileBeans(Cursor cursor) {
		ArrayList<FileBean> fileBeans = null;
		if (cursor != null && cursor.getCount() > 0) {

			fileBeans = new ArrayList<FileBean>();
			while (cursor.moveToNext()) {
				FileBean material = new FileBean();

				// The id comes from the mateId alias, so the bean carries the material _id, which
				// updateMaterialDescription and updateRawByMateId take as their key.
				material.setId(cursor.getInt(cursor.getColumnIndex("mateId")));
				material.setmFileName(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_NAME)));
				material.setmFilePath(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_PATH)));
				material.setmThumbPath(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_THUMB_PATH)));
				material.setmSize(cursor.getLong(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_SIZE)));
				material.setmCreateTime(cursor.getLong(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_CREAT_TIME)));
				material.setmLatitude(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_LATITUDE)));
				material.setmLongitude(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_LONGITUDE)));
				// 提取附件描述
				String desc = cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_2_FIELD_DESCRIPTION));
				// 提取文件描述
				String rawDesc = cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_DESCRIPTION));
				// 附件描述非空时以附件描述为准，否则读取文件自带描述
				if (desc != null && desc.length() > 0) {
					material.setmDescription(desc);
				} else {
					material.setmDescription(rawDesc);
				}

				material.setmAngle(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_ANGLE)));
				material.setmType(cursor.getString(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_TYPE)));
				material.setmFileState(cursor.getInt(cursor
						.getColumnIndex(DbConst.TABLE_3_FIELD_STATUS)));
				fileBeans.add(material);
			}
		}
		return fileBeans;
	}

}
