/*
 * Posts and fetches comments for a piece of work over HTTP, turning the server's JSON envelope of
 * a code and a value into plain results. Every call sends form pairs through the shared client to
 * one of three URLs and treats code 1 as success. The two submit methods and getCount fold
 * failures into negative constants, while the list methods return null on any failure and build
 * CommentBean objects through convertToList.
 */
package com.belbevik.paike.data;

import com.belbevik.paike.bean.CommentBean;
import com.belbevik.paike.utils.MyHttpClient;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentUtil {
	/**
	 * Submit codes sit in -11 to -15 and count codes in -21 to -25, so a negative return tells
	 * which operation failed and why.
	 */
	public static final int RESULT_SUBMIT_FAILURE = -11;
	public static final int RESULT_SUBMIT_NOTLOGEDIN = -12;
	public static final int RESULT_SUBMIT_UNKNOWNHOST = -13;
	public static final int RESULT_SUBMIT_CONNECTTIMEOUT = -14;
	public static final int RESULT_SUBMIT_SOCKETTIMEOUT = -15;
	public static final int RESULT_GET_COUNT_FAILURE = -21;
	public static final int RESULT_GET_COUNT_NOTLOGEDIN = -22;
	public static final int RESULT_GET_COUNT_UNKNOWNHOST = -23;
	public static final int RESULT_GET_COUNT_CONNECTTIMEOUT = -24;
	public static final int RESULT_GET_COUNT_SOCKETTIMEOUT = -25;
	/**
	 * One client instance serves every request this object makes.
	 */
	private MyHttpClient httpClient = new MyHttpClient();

	/**
	 * 点评
	 * 
	 * @param tid
	 *            稿件id
	 * @param content
	 *            评论内容
	 * @return 评论id，负数表示失败
	 */
	public int submit(int tid, String content) {
		// Starts as a generic failure and stays so unless the reply is usable or one of the three
		// network exceptions is caught; any other exception reaching here is not caught and passes
		// to the caller.
		int commentId = CommentUtil.RESULT_SUBMIT_FAILURE;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tid", "" + tid));
			params.add(new BasicNameValuePair("content", content));
			JSONObject joRoot = httpClient.requestJson(
					Globle.URL_COMMENT_SUBMIT, params);
			if (joRoot != null) {
				int result_code = joRoot.optInt("code");
				JSONObject joValue = joRoot.optJSONObject("value");
				if (joValue != null) {
					// Traced: code 1 with value {id: 57} returns 57; code 1 with id 0 or missing
					// returns -11; code -1 returns -12 only when value is an object, otherwise
					// -11; a missing code reads as 0 and also gives -11.
					if (result_code == 1) {
						int cID = joValue.optInt("id");
						if (cID > 0) {
							commentId = cID;
						}
					} else if (result_code == -1) {
						commentId = CommentUtil.RESULT_SUBMIT_NOTLOGEDIN;
					}
				}
			}
		} catch (UnknownHostException e) {
			commentId = CommentUtil.RESULT_SUBMIT_UNKNOWNHOST;
		} catch (ConnectTimeoutException e) {
			commentId = CommentUtil.RESULT_SUBMIT_CONNECTTIMEOUT;
		} catch (SocketTimeoutException e) {
			commentId = CommentUtil.RESULT_SUBMIT_SOCKETTIMEOUT;
		}
		return commentId;
	}

	/**
	 * 点评
	 * 
	 * @param tid
	 *            稿件id
	 * @param content
	 *            评论内容
	 * @return 评论id，负数表示失败
	 */
	public int submit(int tid, int toUid, String content) {
		// Same flow and return codes as the two-argument submit, but also sends toUid as toid so
		// the comment is addressed to that user.
		int commentId = CommentUtil.RESULT_SUBMIT_FAILURE;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tid", "" + tid));
			params.add(new BasicNameValuePair("toid", "" + toUid));
			params.add(new BasicNameValuePair("content", content));
			JSONObject joRoot = httpClient.requestJson(
					Globle.URL_COMMENT_SUBMIT, params);
			if (joRoot != null) {
				int result_code = joRoot.optInt("code");
				JSONObject joValue = joRoot.optJSONObject("value");
				if (joValue != null) {
					if (result_code == 1) {
						int cID = joValue.optInt("id");
						if (cID > 0) {
							commentId = cID;
						}
					} else if (result_code == -1) {
						commentId = CommentUtil.RESULT_SUBMIT_NOTLOGEDIN;
					}
				}
			}
		} catch (UnknownHostException e) {
			commentId = CommentUtil.RESULT_SUBMIT_UNKNOWNHOST;
		} catch (ConnectTimeoutException e) {
			commentId = CommentUtil.RESULT_SUBMIT_CONNECTTIMEOUT;
		} catch (SocketTimeoutException e) {
			commentId = CommentUtil.RESULT_SUBMIT_SOCKETTIMEOUT;
		}
		return commentId;
	}

	/**
	 * Returns the count from the value field when code is 1, otherwise a code from -21 to -25; a
	 * code-1 reply without a numeric value yields 0. Unlike submit it also catches every other
	 * exception, printing it and keeping -21.
	 */
	public int getCount(int tid) {
		int count = CommentUtil.RESULT_GET_COUNT_FAILURE;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tid", "" + tid));
			params.add(new BasicNameValuePair("appname", "" + Globle.APPNAME));
			JSONObject joRoot = httpClient.requestJson(
					Globle.URL_COMMNET_COUNT, params);
			if (joRoot != null) {
				int result_code = joRoot.optInt("code");
				if (result_code == 1) {
					count = joRoot.optInt("value");
				}
			}
		} catch (UnknownHostException e) {
			count = CommentUtil.RESULT_GET_COUNT_UNKNOWNHOST;
		} catch (ConnectTimeoutException e) {
			count = CommentUtil.RESULT_GET_COUNT_CONNECTTIMEOUT;
		} catch (SocketTimeoutException e) {
			count = CommentUtil.RESULT_GET_COUNT_SOCKETTIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Asks for the default number of comments; returns null on a non-1 code, a missing or empty
	 * array, or any exception, since every catch only prints the trace.
	 */
	public ArrayList<CommentBean> getList(int tid) {
		ArrayList<CommentBean> list = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tid", "" + tid));
			params.add(new BasicNameValuePair("num", Globle.DEF_COMMENT_COUNT));
			params.add(new BasicNameValuePair("appname", "" + Globle.APPNAME));
			JSONObject joRoot = httpClient.requestJson(
					Globle.URL_COMMNET_LIST, params);
			if (joRoot != null) {
				int result_code = joRoot.optInt("code");
				if (result_code == 1) {
					list = convertToList(joRoot);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sends refreshid with lastId and no num, so the server decides how many come back; the null
	 * cases are as in getList.
	 */
	public ArrayList<CommentBean> getRecentList(int tid, int lastId) {
		ArrayList<CommentBean> list = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tid", "" + tid));
			params.add(new BasicNameValuePair("refreshid", "" + lastId));
			params.add(new BasicNameValuePair("appname", "" + Globle.APPNAME));
			JSONObject joRoot = httpClient.requestJson(
					Globle.URL_COMMNET_LIST, params);
			if (joRoot != null) {
				int result_code = joRoot.optInt("code");
				if (result_code == 1) {
					list = convertToList(joRoot);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Sends from with lastId together with the default num; otherwise the request and null cases
	 * match getList.
	 */
	public ArrayList<CommentBean> getOlderList(int tid, int lastId) {
		ArrayList<CommentBean> list = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("tid", "" + tid));
			params.add(new BasicNameValuePair("num", Globle.DEF_COMMENT_COUNT));
			params.add(new BasicNameValuePair("from", "" + lastId));
			params.add(new BasicNameValuePair("appname", "" + Globle.APPNAME));
			JSONObject joRoot = httpClient.requestJson(
					Globle.URL_COMMNET_LIST, params);
			if (joRoot != null) {
				int result_code = joRoot.optInt("code");
				if (result_code == 1) {
					list = convertToList(joRoot);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * An absent or empty value array gives null rather than an empty list, but entries that are
	 * not JSON objects are skipped, so an array holding no objects yields an empty list. Absent
	 * fields fall back to 0 or an empty string, as optInt, optLong and optString do.
	 */
	private ArrayList<CommentBean> convertToList(JSONObject jsonObject) {
		ArrayList<CommentBean> list = null;
		JSONArray jaList = null;
		if (jsonObject != null) {
			jaList = jsonObject.optJSONArray("value");
		}
		if (jaList != null && jaList.length() > 0) {
			list = new ArrayList<CommentBean>();
			for (int i = 0; i < jaList.length(); i++) {
				JSONObject joComment = jaList.optJSONObject(i);
				if (joComment != null) {
					CommentBean commentBean = new CommentBean();
					commentBean.setCommentID(joComment.optInt("id"));
					commentBean.setTid(joComment.optInt("tid"));
					commentBean.setContent(joComment.optString("content"));
					commentBean.setFromUid(joComment.optInt("uid"));
					commentBean.setFromUsername(joComment.optString("username"));
					commentBean.setFromAvatar(joComment.optString("avatar"));
					commentBean.setToUid(joComment.optInt("toid"));
					commentBean.setToUsername(joComment.optString("tousername"));
					commentBean.setToAvatar(joComment.optString("toavatar"));
					commentBean.setTime(joComment.optLong("dateline"));
					list.add(commentBean);
				}
			}
		}
		return list;
	}
}
