/*
 * Validates form text against regular expressions and leaves the actual matching to
 * UserRegisterActivity.startCheck.
 */
package com.belbevik.paike.activity;

/**
 * 表单检查
 */
public class CheckForm {

	/**
	 * 全是数字
	 */
	public static boolean isNum(String s) {
		return UserRegisterActivity.startCheck("[0-9]+", s);
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isMobileNO(String s) {
		return UserRegisterActivity.startCheck("1[3-9][0-9]{9}", s);
	}
}
