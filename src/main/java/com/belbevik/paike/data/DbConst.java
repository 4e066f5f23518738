/*
 * Names the database file, its version and every table and column that DBHelper uses. When
 * DATABASE_VERSION is raised, SQLiteOpenHelper calls onUpgrade with the stored and new numbers.
 * DBHelper acts only on the step from 1 to 2.
 */
package com.belbevik.paike.data;

/**
 * 数据库 基础常量 配置
 * 
 */
public interface DbConst {

	// 数据库名称
	public static final String DATABASE_NAME = "paike.db";
	// 数据库版本
	public static final int DATABASE_VERSION = 2;

	// 投稿 / Manuscript
	public static final String TABLE_1_NAME = "manuscript";
	/**
	 * All three tables name their key "_id", so a query joining two of them must alias one, as
	 * findMaterialsByPid does with mateId.
	 */
	public static final String TABLE_1_FIELD_ID = "_id";
	public static final String TABLE_1_FIELD_STATUS = "status"; // 投稿状态
	/**
	 * rid is separate from the local _id key; findManuscriptByRid and updateManuscriptStatus match
	 * on it.
	 */
	public static final String TABLE_1_FIELD_RID = "rid"; // 投稿ID
	public static final String TABLE_1_FIELD_UID = "uid"; // 用户ID
	public static final String TABLE_1_FIELD_REPORTER = "reporter";
	public static final String TABLE_1_FIELD_TITLE = "title";
	public static final String TABLE_1_FIELD_CONTENT = "content";
	public static final String TABLE_1_FIELD_TIME = "time";
	public static final String TABLE_1_FIELD_CITY = "city";
	public static final String TABLE_1_FIELD_DISTRICT = "district"; // 市 区
	public static final String TABLE_1_FIELD_LATITUDE = "latitude";
	public static final String TABLE_1_FIELD_LONGITUDE = "longitude"; // 经纬度
	public static final String TABLE_1_FIELD_TYPEID = "typeid"; // 稿件类型ID
	public static final String TABLE_1_FIELD_AUDIT_MESSAGE = "audit_message"; // 审核失败原因
	/**
	 * Existing version 1 stores get this column through onUpgrade.
	 */
	public static final String TABLE_1_FIELD_ANONYMOUS = "anonymous"; // 是否匿名投稿

	// 投稿附件 / Material
	public static final String TABLE_2_NAME = "material";
	public static final String TABLE_2_FIELD_ID = "_id";
	/**
	 * pid holds the manuscript's _id, not its rid, as the joins in DBHelper show.
	 */
	public static final String TABLE_2_FIELD_PID = "pid"; // 投稿ID
	public static final String TABLE_2_FIELD_FID = "fid"; // 文件ID
	/**
	 * The two description columns have different names, material_description and raw_description,
	 * so both stay readable in one joined row.
	 */
	public static final String TABLE_2_FIELD_DESCRIPTION = "material_description"; // 描述

	// 文件
	public static final String TABLE_3_NAME = "raw";
	public static final String TABLE_3_FIELD_ID = "_id";
	public static final String TABLE_3_FIELD_RID = "rid";
	public static final String TABLE_3_FIELD_NAME = "name"; // 文件名
	public static final String TABLE_3_FIELD_PATH = "path"; // 路径
	public static final String TABLE_3_FIELD_THUMB_PATH = "thumb_path"; // 缩略图路径
	public static final String TABLE_3_FIELD_SIZE = "size"; // 文件大小
	public static final String TABLE_3_FIELD_CREAT_TIME = "creat_time";
	public static final String TABLE_3_FIELD_LATITUDE = "latitude";
	public static final String TABLE_3_FIELD_LONGITUDE = "longitude";
	public static final String TABLE_3_FIELD_DESCRIPTION = "raw_description"; // 描述
	public static final String TABLE_3_FIELD_ANGLE = "angle";
	public static final String TABLE_3_FIELD_TYPE = "type";
	public static final String TABLE_3_FIELD_UNAVAILABLE = "unavailable"; // 文件是否可用
	public static final String TABLE_3_FIELD_STATUS = "status"; // 文件状态
	public static final String TABLE_3_FIELD_AUDIT_MESSAGE = "audit_message"; // 审核失败原因

}
