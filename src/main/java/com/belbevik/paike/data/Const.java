/*
 * Numeric status codes for manuscripts and their files, plus maps from each code to the label
 * shown for it. Both maps are filled once in static blocks, and get returns null for any code not
 * listed.
 */
package com.belbevik.paike.data;

import java.util.HashMap;
import java.util.Map;

public class Const {

	public static final int MANU_STATUS_AUDIT_REJECT = -1;
	public static final int MANU_STATUS_DRAFT = 0;
	public static final int MANU_STATUS_AUDITING = 1;
	public static final int MANU_STATUS_AUDIT_PASS = 2;
	public static final int MANU_STATUS_SQUARE = 3;

	public static final int FILE_STATUS_PUSH_FAILED = -2;
	public static final int FILE_STATUS_AUDIT_REJECT = -1;
	public static final int FILE_STATUS_DRAFT = 0;
	public static final int FILE_STATUS_WAITING_PUSH = 1;
	public static final int FILE_STATUS_AUDITING = 2;
	public static final int FILE_STATUS_AUDIT_PASS = 3;

	/**
	 * Each of the five manuscript constants has exactly one entry, so every manuscript code maps
	 * to a label.
	 */
	public static Map<Integer, String> MANU_STATUS = new HashMap<Integer, String>();
	static {
		MANU_STATUS.put(MANU_STATUS_AUDIT_REJECT, "驳回");
		MANU_STATUS.put(MANU_STATUS_DRAFT, "草稿");
		MANU_STATUS.put(MANU_STATUS_AUDITING, "审核中");
		MANU_STATUS.put(MANU_STATUS_AUDIT_PASS, "审核通过");
		MANU_STATUS.put(MANU_STATUS_SQUARE, "已推荐");
	}

	public static Map<Integer, String> FILE_STATUS = new HashMap<Integer, String>();
	static {
		// Codes -2, 1 and 2 share one label, so a label cannot be turned back into a single code.
		FILE_STATUS.put(FILE_STATUS_PUSH_FAILED, "审核中");
		FILE_STATUS.put(FILE_STATUS_AUDIT_REJECT, "驳回");
		FILE_STATUS.put(FILE_STATUS_DRAFT, "未上传");
		FILE_STATUS.put(FILE_STATUS_WAITING_PUSH, "审核中");
		FILE_STATUS.put(FILE_STATUS_AUDITING, "审核中");
		FILE_STATUS.put(FILE_STATUS_AUDIT_PASS, "审核通过");
	}

}
