/*
 * Wraps one static Apache HttpClient whose static cookie store every instance shares, so a session
 * cookie set by one request travels on all later requests. The request methods do a GET or a UTF-8
 * form POST, and upload sends a multipart body of text fields plus one file. Each of them funnels
 * into execute, which applies this instance's timeouts, reads the body and releases the
 * connection. requestJson and upload then parse that body with toJson, so their callers get either
 * a JSONObject or null.
 */
package com.belbevik.paike.utils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP访问。所有实例共用一个cookie，登录得到的会话对每个实例都有效。超时单位为秒
 */
public class MyHttpClient {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Static, so clearing it drops the cookies of every instance at once.
	 */
	private static final BasicCookieStore cookieStore = new BasicCookieStore();
	/**
	 * Pooled client shared by all instances: at most 20 open connections to one host and 40 in
	 * total.
	 */
	private static final CloseableHttpClient client = HttpClients.custom()
			.setDefaultCookieStore(cookieStore).setMaxConnPerRoute(20).setMaxConnTotal(40)
			.build();

	/**
	 * Seconds, turned into milliseconds per request in execute; a change affects only later
	 * requests of this instance.
	 */
	private int connectionTimeout = 15;
	private int soTimeout = 30;
	/**
	 * Passed unchanged to each upload's CustomMultipartEntity.
	 */
	private CustomMultipartEntity.ProgressListener uploadProgressListener;

	public void setConnectionTimeout(int seconds) {
		connectionTimeout = seconds;
	}

	public void setSoTimeout(int seconds) {
		soTimeout = seconds;
	}

	public void setUploadProgressListener(CustomMultipartEntity.ProgressListener listener) {
		uploadProgressListener = listener;
	}

	/**
	 * GET，参数在url里
	 */
	public String request(String url) throws UnknownHostException, ConnectTimeoutException,
			SocketTimeoutException {
		return execute(new HttpGet(url));
	}

	/**
	 * POST表单，UTF-8
	 */
	public String request(String url, List<NameValuePair> pairs) throws UnknownHostException,
			ConnectTimeoutException, SocketTimeoutException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, UTF8));
		return execute(post);
	}

	public JSONObject requestJson(String url) throws UnknownHostException,
			ConnectTimeoutException, SocketTimeoutException {
		return toJson(request(url));
	}

	public JSONObject requestJson(String url, List<NameValuePair> pairs)
			throws UnknownHostException, ConnectTimeoutException, SocketTimeoutException {
		return toJson(request(url, pairs));
	}

	/**
	 * multipart上传：文字参数加一个文件，写出的字节数报给上传监听
	 */
	public JSONObject upload(String url, List<NameValuePair> pairs, String fileField,
			String filePath) throws UnknownHostException, ConnectTimeoutException,
			SocketTimeoutException {
		CustomMultipartEntity entity = new CustomMultipartEntity(uploadProgressListener);
		for (NameValuePair pair : pairs) {
			// A null value is sent as an empty text part instead of being passed to StringBody.
			String value = pair.getValue() == null ? "" : pair.getValue();
			entity.addPart(pair.getName(), new StringBody(value, ContentType.create("text/plain", UTF8)));
		}
		// The file part goes last, after every text field.
		entity.addPart(fileField, new FileBody(new File(filePath)));
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return toJson(execute(post));
	}

	/**
	 * 返回响应正文；非200或其他IO错误返回空串
	 */
	private String execute(HttpRequestBase request) throws UnknownHostException,
			ConnectTimeoutException, SocketTimeoutException {
		// Example: the defaults 15 and 30 give a 15000 ms connect timeout and a 30000 ms read
		// timeout.
		request.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout * 1000)
				.setSocketTimeout(soTimeout * 1000).build());
		// The three network failures are rethrown so the caller can tell them apart; Java requires
		// these subclasses of IOException to be caught before it, or the IOException branch would
		// swallow them.
		try {
			HttpResponse response = client.execute(request);
			// The body is read even for a non-200 reply and only then dropped by the status check;
			// a reply with no entity yields an empty string.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(
					response.getEntity(), UTF8);
			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body : "";
		} catch (UnknownHostException e) {
			throw e;
		} catch (ConnectTimeoutException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every path, rethrows included, so the connection goes back to the shared
			// pool.
			request.releaseConnection();
		}
	}

	/**
	 * Null or blank text and text that is not a JSON object all become null, so callers must check
	 * for null rather than catch.
	 */
	private JSONObject toJson(String body) {
		if (body == null || body.trim().length() <= 0) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			return null;
		}
	}
}
