package com.talneza.molishuwu.util;

import java.io.File;

public class FileUtil {
	/**
	 * 转换文件大小: type 1 B, 2 KB, 3 MB, 4 GB, rounded to two decimals. 2048 bytes as KB give 2.0.
	 */
	public double FormetFileSize(long size, int type) {
		double value;
		switch (type) {
		case 1:
			value = size;
			break;
		case 2:
			value = size / 1024.0;
			break;
		case 3:
			value = size / 1048576.0;
			break;
		default:
			value = size / 1073741824.0;
			break;
		}
		return Math.round(value * 100) / 100.0;
	}

	/**
	 * 删除文件夹: deletes the folder (or file) at path with everything in it. Returns whether it
	 * is gone.
	 */
	public boolean deleteFolder(String path) {
		return delete(new File(path));
	}

	private boolean delete(File file) {
		if (!file.exists()) {
			return true;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
