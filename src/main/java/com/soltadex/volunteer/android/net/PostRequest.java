/*
 * Sends form-encoded HTTP POST requests through the Apache client and cleans up the text replies.
 * newDoReq adds a uuid value from AppContext and posts. For URLs containing NEW_URL it drops the
 * first and last characters of the reply, then removes backslashes while keeping escaped newlines.
 * newDoReqJasonAndXml only drops the first and last characters, and both go through
 * httpPostString, which builds a fresh client per call.
 */
package com.soltadex.volunteer.android.net;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.config.IWebParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class PostRequest {
	private boolean isEncryption = false;
	/**
	 * This is static, so it applies to every instance; while true, each request gets a 20 s
	 * connect timeout and a 30 s read timeout.
	 */
	private static boolean useTimeOut = true;
	private final static int CONNECTION_TIMEOUT = 20 * 1000;
	private final static int TIMEOUT_SOCKET = 30 * 1000;


	public static final String UTF_8 = "UTF-8";

	public PostRequest(Class<?> clazz, boolean isEncryption) {
		this.isEncryption = isEncryption;
	}

	public PostRequest(Class<?> clazz) {
		this(clazz, false);
	}



	/**
	 * Adds the uuid entry to the caller's map, so params must be mutable and non-null. A null map
	 * or any exception yields an empty string, a null or empty reply yields the string "2", and a
	 * one-character NEW_URL reply throws in substring and also ends as an empty string.
	 */
	public String newDoReq(String urlStr, Map<String, String> params) {
		String resultStr = "";
		try {
			params.put("uuid", AppContext.getInstance().getSpUtil().getmUuid());
			String resultJDataStr = httpPostString(urlStr, params);

			if (resultJDataStr != null && !"".equals(resultJDataStr)) {

				// Responses from the main server come wrapped in quotes
				String tempDataStr = "";
				if (urlStr.indexOf(IWebParams.NEW_URL) != -1) {
					tempDataStr = resultJDataStr.substring(1, resultJDataStr.length() - 1);
				} else {
					tempDataStr = resultJDataStr;
				}

				// Keep escaped newlines while stripping the remaining backslashes
				String tempDataStrByN = "";
				// Example: reply text x\\ny (two backslashes, then n) becomes x\<a123>y here,
				// x<a123>y after the slash removal, and ends as x\ny with one backslash. A lone
				// backslash before n does not pass this check and is later dropped, giving xny.
				if (tempDataStr.indexOf("\\\\n") != -1) {
					tempDataStrByN = tempDataStr.replaceAll("\\\\n", "<a123>");
				} else {
					tempDataStrByN = tempDataStr;
				}

				String tempDataStrBySlash = tempDataStrByN.replaceAll("\\\\", "");

				if (tempDataStrBySlash.indexOf("<a123>") != -1) {
					tempDataStrBySlash = tempDataStrBySlash.replaceAll("<a123>", "\\\\n");
				}

				resultStr = tempDataStrBySlash;


			} else {

				resultStr = "2";
			}

		} catch (Exception e) {
			e.printStackTrace();

			resultStr = "";
		}
		return resultStr;
	}

	public String newDoReqJasonAndXml(String urlStr, Map<String, String> params) {

		String tempDataStr = "";

		try {

			String resultJDataStr = httpPostString(urlStr, params);

			// A null, empty or one-character reply throws here, and the catch turns it into "0".
			// Unlike newDoReq, this adds no uuid and keeps backslashes.
			tempDataStr = resultJDataStr.substring(1, resultJDataStr.length() - 1);


		} catch (Exception e) {
			e.printStackTrace();
			tempDataStr = "0";
		}

		return tempDataStr;
	}

	/**
	 * Returns the response body as text, or null if building, sending or reading fails. The
	 * connection manager is shut down in every case, so no connection is reused across calls, and
	 * a null map posts an empty form.
	 */
	private String httpPostString(String url, Map<String, String> Params) {
		String responseData = null;
		HttpParams httpParameters = new BasicHttpParams();
		if (useTimeOut) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		}
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader(HTTP.CONTENT_TYPE, "application/x-www-form-urlencoded; charset=utf-8");

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (Params != null) {
			Set<String> keys = Params.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext();) {
				String key = i.next();
				String temp = Params.get(key);
				params.add(new BasicNameValuePair(key, temp));
			}
		}

		try {
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(params, UTF_8);
			httpPost.setEntity(p_entity);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			responseData = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			httpPost.abort();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return responseData;
	}

}
