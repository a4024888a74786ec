package com.talneza.molishuwu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压缩：zip 里的每个条目解压到 zip 所在的文件夹，保留条目的路径，zip 本身保留
 */
public class DecompressZip {

	// 解压到 zip 所在的文件夹
	public boolean unZipFileToSelf(String zipPath) {
		return unZip(zipPath);
	}

	// 同 unZipFileToSelf：条目的第一级文件夹也落在 zip 所在的文件夹下
	public boolean unZipFileToFirstLine(String zipPath) {
		return unZip(zipPath);
	}

	private boolean unZip(String zipPath) {
		ZipInputStream zis = null;
		try {
			File dir = new File(zipPath).getParentFile();
			String base = dir.getCanonicalPath() + File.separator;
			zis = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			byte[] buf = new byte[8192];
			// A file with no entry (not a zip) counts as a failure.
			boolean unpacked = false;
			while ((entry = zis.getNextEntry()) != null) {
				unpacked = true;
				File file = new File(dir, entry.getName());
				// An entry may not leave the zip's folder ("../x").
				if (!file.getCanonicalPath().startsWith(base)) {
					return false;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				int len;
				while ((len = zis.read(buf)) > 0) {
					fos.write(buf, 0, len);
				}
				fos.close();
			}
			return unpacked;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (zis != null) zis.close();
			} catch (Exception e) {
			}
		}
	}
}
