/*
 * Provides small blocking file helpers: a recursive size total, and UTF-8 write and read of a
 * whole file. The write and read helpers report failure through their return value instead of
 * throwing.
 */
package cn.com.galvovex.moodle.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写
 */
public class FileHelper {

	/**
	 * 文件大小（字节），目录则为其中所有文件之和
	 * 
	 * @throws FileNotFoundException
	 *             文件不存在
	 */
	public static long getFileSize(File file) throws FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles returns null when a directory cannot be listed, and such a directory counts as
		// zero bytes.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Recurses into subdirectories; a child that disappears between listing and this
				// call throws FileNotFoundException out of the whole call.
				size += getFileSize(child);
			}
		}
		return size;
	}

	/**
	 * 把文本（UTF-8）写入文件，覆盖原有内容，必要时创建上级目录
	 * 
	 * @return 是否写入成功
	 */
	public static boolean writeSDJSONFile(String path, String content) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// The mkdirs result is not checked; if it fails, opening the stream throws and the
			// method returns false.
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// A null content writes an empty file, truncating whatever the file held before.
			out.write((content == null ? "" : content).getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 读出文件的文本（UTF-8），文件不存在或读取失败时返回 null
	 */
	public static String readSDFile(String path) {
		File file = new File(path);
		// Directories and missing paths both return null without opening anything.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// Decoding happens only after the whole file is buffered, so a multi-byte character
			// split across two 4096-byte reads stays intact.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
