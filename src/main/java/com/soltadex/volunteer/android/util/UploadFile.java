/*
 * Uploads a file by POSTing its raw bytes and returns the first line of the server's reply. The
 * instance method posts to a given URL. The static one builds the upload URL from the URI-encoded
 * file name and the stored uuid, and sets a six-second connect timeout. Both return "" on any
 * exception and close the file and connection through close.
 */
package com.soltadex.volunteer.android.util;

import android.net.Uri;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.SharePreferenceUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadFile {
	public UploadFile() {
	}

	/**
	 * type is not read; the file goes to urlpath as-is.
	 */
	public String upLoadFile(File mCurrentPhotoFile, String type,String urlpath) {
		String result = "";
		HttpURLConnection con = null;
		FileInputStream fStream = null;
		try {

			String boundary = "*****";
			URL url = new URL(urlpath);
			con = (HttpURLConnection) url.openConnection();

			con.setDoInput(true); // 允许输入流
			con.setDoOutput(true); // 允许输出流
			con.setUseCaches(false); // 不允许使用缓存
			con.setRequestMethod("POST"); // 请求方式
			con.setRequestProperty("Connection", "Keep-Alive"); // 保持联接
			con.setRequestProperty("Charset", "UTF-8"); // 设置编码
			// The body is the bare file bytes; no multipart boundary lines are written.
			con.setRequestProperty("Content-Type",
					"application/octet-stream" + ";boundary=" + boundary);

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());

			fStream = new FileInputStream(mCurrentPhotoFile);
			/* 设置每次写入1024bytes */
			int buffersize = 1024;
			byte[] buffer = new byte[buffersize];
			int lenght = 0;
			// Copies the file 1024 bytes at a time until read returns -1.
			while ((lenght = fStream.read(buffer)) != -1) {

				ds.write(buffer, 0, lenght); // 将内容写到流对象中
			}

			fStream.close();
			ds.flush();

			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the reply is kept; it is null if the reply body is empty.
			result = br.readLine();
			ds.close();
		} catch (Exception e) {
			result = "";
		} finally {
			close(fStream, con);
		}
		return result;
	}
	
	public static String upLoadFile(File mCurrentPhotoFile) {
		SharePreferenceUtil mSpUtil = AppContext.getInstance().getSpUtil();
		String result = "";
		// The file name is URI-encoded so spaces or non-ASCII characters stay valid in the query
		// string.
		String actionurl ="http://volunteer.example:8080/volunteer/mobile/upload"+"?filename="+Uri.encode(mCurrentPhotoFile.getName())+"&uuid="+mSpUtil.getmUuid();	
		HttpURLConnection con = null;
		FileInputStream fStream = null;
		try {
			String boundary = "*****";
			URL url = new URL(actionurl);
			con = (HttpURLConnection) url.openConnection();
			// Six-second limit on connecting; the instance method sets none.
			con.setConnectTimeout(6000);
			con.setDoInput(true); // 允许输入流
			con.setDoOutput(true); // 允许输出流
			con.setUseCaches(false); // 不允许使用缓存
			con.setRequestMethod("POST"); // 请求方式
			con.setRequestProperty("Connection", "Keep-Alive"); // 保持联接
			con.setRequestProperty("Charset", "UTF-8"); // 设置编码
			con.setRequestProperty("Content-Type",
					"application/octet-stream" + ";boundary=" + boundary);

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());

			fStream = new FileInputStream(mCurrentPhotoFile);
			/* 设置每次写入1024bytes */
			int buffersize = 1024;
			byte[] buffer = new byte[buffersize];
			int lenght = 0;
			while ((lenght = fStream.read(buffer)) != -1) {

				ds.write(buffer, 0, lenght); // 将内容写到流对象中
			}

			fStream.close();
			ds.flush();

			InputStream is = con.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			result = br.readLine();
			ds.close();
		} catch (Exception e) {
			// Any failure, including a non-success HTTP status raised by getInputStream, yields
			// "".
			result = "";
		} finally {
			close(fStream, con);
		}
		return result;
	}	

	/** Closes the file and drops the connection, at whatever step the upload stopped. */
	public static void close(FileInputStream fStream, HttpURLConnection con) {
		try {
			if (fStream != null)
				fStream.close();
		} catch (IOException e) {
		}
		if (con != null)
			con.disconnect();
	}
}
