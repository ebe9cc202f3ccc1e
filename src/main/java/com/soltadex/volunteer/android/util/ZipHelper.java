/*
 * Extracts zip archives into a folder and copies asset files out to a path. Extraction writes each
 * file entry under the target folder and refuses entries whose resolved path leaves it. Copying
 * reports its outcome through the int status constants.
 */
package com.soltadex.volunteer.android.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 操作zip文件
 * 
 */
public class ZipHelper {
	/**
	 * One megabyte read buffer, allocated anew for each extracted entry.
	 */
	private static final int BUFF_SIZE = 1024 * 1024; // 1M Byte

	/**
	 * 解压缩zip包
	 * 
	 * @param zipFile
	 *            要解压的zip文件对象
	 * @param folderPath
	 *            要解压到某文件夹下
	 * @throws IOException
	 * @throws ZipException
	 */
	public static void upZipFile(File zipFile, String folderPath)
			throws ZipException, IOException {
		File desDir = new File(folderPath);
		if (!desDir.exists()) {
			// Creates the target folder and any missing parents.
			desDir.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		ZipFile zf = null;
		try {
			zf = new ZipFile(zipFile);
			for (Enumeration<?> entries = zf.entries(); entries
					.hasMoreElements();) {
				ZipEntry entry = ((ZipEntry) entries.nextElement());
				in = zf.getInputStream(entry);
				String entryName = entry.getName();
				if (entry.isDirectory()) {
					// Directory entries are skipped; their folders appear when a file inside them
					// creates its parent.
					continue;
				}
				// 文件路径
				String filePath = folderPath + File.separator + entryName;
				File desFile = new File(filePath);
				// Stops extraction when an entry such as "../x" resolves outside folderPath.
				if (!isInside(folderPath, desFile)) {
					throw new ZipException("Invalid zip entry: " + entry.getName());
				}
				if (!desFile.exists()) {
					File fileParentDir = desFile.getParentFile();
					if (!fileParentDir.exists()) {
						fileParentDir.mkdirs();
					}
					desFile.createNewFile();
				}
				// Existing files are overwritten.
				out =  new FileOutputStream(desFile);

				byte buffer[] = new byte[BUFF_SIZE];
				int realLength;
				while ((realLength = in.read(buffer)) > 0) {
					out.write(buffer, 0, realLength);
				}
				in.close();
				out.close();
			}
		} catch (ZipException ex) {
			ex.printStackTrace();
			// On a zip error the archive is deleted before the exception is rethrown.
			zipFile.delete();
			throw ex;
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (zf != null)
				zf.close();
		}

	}

	private static boolean isInside(String folderPath, File file)
			throws IOException {
		// Canonical paths resolve ".." and links before comparing.
		String basePath = new File(folderPath + File.separator)
				.getCanonicalPath();
		// The trailing separator keeps "/a/out" from matching "/a/outside/x".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	public static int DATABASE_FILE_EXSIT = 0;
	public static int DATABASE_FILE_NOT_EXSIT = 1;
	public static int DATABASE_FILE_COPY_ERROR = 2;
	public static int DATABASE_FILE_COPY_SUC = 3;

	public static int DATABASE_FILE_UNZIP_SUC = 4;
	public static int DATABASE_FILE_UNZIP_ERROR = 5;

	/**
	 * These codes reuse the values 1 to 3, so read a code only against the group of the call that
	 * returned it.
	 */
	public static int DATABASE_FILE_SUC = 1;
	public static int DATABASE_FILE_DELETE_ERROR = 2;
	public static int DATABASE_FILE_DELETE_SUC = 3;

	/**
	 * 拷贝assets里面的数据库文件到指定路径
	 * 
	 * @param ctx
	 * @param nameInAssert
	 * @param sdcardFilePath
	 */
	public static int copyFile(Context ctx, String nameInAssert,
			String sdcardFilePath){
		InputStream assertFile = null;
		OutputStream sdcardFile = null;
		try {
			
			assertFile = ctx.getAssets().open(nameInAssert);

			sdcardFile = new FileOutputStream(sdcardFilePath);

			byte[] buffer = new byte[1024];
			int length;
			while ((length = assertFile.read(buffer)) > 0) {
				sdcardFile.write(buffer, 0, length);
			}
			sdcardFile.flush();
			sdcardFile.close();
			assertFile.close();
			// Returns COPY_SUC (3) after a full copy, or COPY_ERROR (2) after any exception once
			// both streams are closed.
			return DATABASE_FILE_COPY_SUC;
		} catch (Exception e) {
			try {
				if (assertFile != null)
					assertFile.close();
				if (sdcardFile != null)
					sdcardFile.close();
			} catch (IOException e1) {
			}
			return DATABASE_FILE_COPY_ERROR;
		}
		
	}
}
