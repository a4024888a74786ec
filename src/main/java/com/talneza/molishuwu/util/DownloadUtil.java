/*
 * Downloads server files into a folder on external storage and reuses any copy already there. Each
 * local path is the external storage root plus the appDirectory string resource plus a relative
 * path, and the URL is a server base string resource plus the same relative path. The pack methods
 * compare the version BookUtil.getHistoryVersion reports with the model's version, download on
 * mismatch and unpack through DecompressZip. Progress goes to a RoundProgressBar, whose tag also
 * serves as a Boolean cancel flag for book packs. All network and file work runs on the calling
 * thread.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.os.Environment;

import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentUserRecord;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.yixiaobu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {

	// 下载文件
	public String DownloadFileWithCache(Context context, String cachepath) {
		// Returns the local path of cachepath, downloading it first when no local file exists; an
		// existing file is returned without any size or version check. Null input or any failure
		// gives null. Example: "/audio/a.mp3" maps to root + appDirectory + "/audio/a.mp3" locally
		// and to the appIpUpload base + "/audio/a.mp3" on the server.
		String response = null;
		File part = null;
		try {
			if (cachepath == null) {
				response = null;
			} else {
				String downloadFilePath = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
				String locationPath = downloadFilePath + cachepath;
				File file = new File(locationPath);
				if (!file.exists()) {
					// 判断目录是否存在
					File directory = new File(downloadFilePath + cachepath.substring(0, cachepath.lastIndexOf("/")));
					// The parent folder is cachepath up to its last "/"; a cachepath with no "/"
					// makes substring(0, -1) throw, which the catch turns into null.
					if (!directory.exists()) {
						directory.mkdirs();
					}
					String uploadPath = context.getString(R.string.appIpUpload) + cachepath;
					URL url = new URL(uploadPath);
					URLConnection conn = url.openConnection();
					conn.setConnectTimeout(15*1000);
					conn.setReadTimeout(15*1000);
					conn.connect();
					InputStream is = conn.getInputStream();
					part = file;
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int numread = 0;
					while ((numread = is.read(buf)) > 0) {
						fos.write(buf, 0, numread);
					}
					fos.close();
					is.close();
				}
				response = locationPath;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// A file cut off partway is not kept, so that a later call downloads it again
			if (part != null) {
				part.delete();
			}
			response = null;
		}
		return response;
	}

	//判断本地与服务器的书本是否是同一个书本
	public int checkBookPack(Context context, Book book) {
		// 0: 同一版本, 1: 无资源包, 2: 本地没有或无法判断, 3: 版本不同
		int response = 2;
		// Checks local state only, with no network access. A missing pack folder is created and
		// the result stays 2; an existing folder without the pack file also gives 2.
		String pack = book.getPack();
		if (pack == null) {
			response = 1;
		} else {
			String downloadFilePath = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
			// Keeps pack up to and including its last "/": "books/b1/p.zip" gives "books/b1/".
			// With no "/", lastIndexOf gives -1, the prefix is empty and the app folder itself is
			// checked.
			String packPath = pack.substring(0, pack.lastIndexOf("/") + 1);
			String locationFilePath = downloadFilePath + packPath;
			File file = new File(locationFilePath);
			if (!file.exists()) {
				file.mkdirs();
			} else {
				BookUtil bookUtil = new BookUtil(context);
				String locationPath = downloadFilePath + pack;
				File bookFile = new File(locationPath);
				if (bookFile.exists()) {
					// A recorded version of -1 counts as unknown (2); otherwise equal versions
					// give 0 and differing ones 3.
					int version = bookUtil.getHistoryVersion(book);
					if (version == -1) {
						response = 2;
					} else if (version == book.getVersion()) {
						response = 0;
					} else {
						response = 3;
					}
				}
			}

		}


		return response;
	}

	// 下载并解压文件
	public int downAndUnZipPackBookWithCacheAndCancel(Context context, Book book, RoundProgressBar roundProgressBar) {
			// Returns 0 when the local pack already has the model's version or was downloaded and
			// unpacked, 1 when the book has no pack, 2 when cancelled through the progress bar
			// tag, 3 when unpacking fails and -1 on any exception.
			int response = 0;
			try {
				// Clears the cancel flag; another thread cancels by setting the tag to true. The
				// tag must stay a Boolean, since the cast below turns anything else into an
				// exception and -1.
				roundProgressBar.setTag(false);
				String pack = book.getPack();
				if (pack == null) {
					response = 1;
				} else {
					String downloadFilePath = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
					String packPath = pack.substring(0, pack.lastIndexOf("/") + 1);
					String locationFilePath = downloadFilePath + packPath;
					File file = new File(locationFilePath);
					if (!file.exists()) {
						file.mkdirs();
					}
					BookUtil bookUtil = new BookUtil(context);
					String locationPath = downloadFilePath + pack;
					File bookFile = new File(locationPath);
					// A pack file with a matching version ends the call with 0 before any network
					// access; with another version the existing file is overwritten by the
					// download.
					if (bookFile.exists()) {
						int version = bookUtil.getHistoryVersion(book);
						if (version == book.getVersion()) {
							return 0;
						}
					} else {
						bookFile.createNewFile();
					}
					String uploadPath = context.getString(R.string.appIpUploadPackage) + pack;
					URL url = new URL(uploadPath);
					URLConnection conn = url.openConnection();
					conn.connect();
					// 根据Http的到的响应头来获取文件的大小，因为要用流来读取文件
					int fileSize = conn.getContentLength();
					roundProgressBar.setMax(fileSize);
					final InputStream is = conn.getInputStream();
					final FileOutputStream fos = new FileOutputStream(bookFile);
					long total = 0;
					int numread;
					byte[] buf = new byte[5120];
					while (true) {
						numread = is.read(buf);
						// The flag is polled after each read of up to 5120 bytes and before
						// writing, so on cancel the chunk just read is dropped and the partly
						// written file stays on disk.
						boolean cancel = (boolean) roundProgressBar.getTag();
						if (cancel) {
							//这里做一次子线程结束的处理
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										fos.close();
										is.close();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
							return 2;
						}
						if (numread <= 0) {
							break;
						}
						fos.write(buf, 0, numread);
						total += numread;
						roundProgressBar.setProgress(total);
					}
					fos.close();
					is.close();
					//解压缩
					boolean status = new DecompressZip().unZipFileToSelf(locationPath);
					if (status) {
						//重新赋值资源包版本号并且更新,和解压后的版本相匹配
						book.setVersion(bookUtil.getHistoryVersion(book));
						response = 0;
					} else {
						response = 3;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				response = -1;
			}
			return response;
		}

	/**
	 * Same download and unpack flow as the book pack but without cancel: true when the local pack
	 * already matches the record's version or was fetched and unpacked, false for a null pack
	 * path, a failed unpack or any exception. On success it strips name prefixes and stores the
	 * record's version with setHistoryVersion, so the next call finds a match and skips the
	 * download.
	 */
	public boolean downAndUnZipPackUserRecordWithCache(Context context, BookContentUserRecord userRecord, RoundProgressBar roundProgressBar) {
		boolean status = false;
		try {
			String pack = userRecord.getPackPath();
			if (pack != null) {
				String downloadFilePath = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory);
				String packPath = pack.substring(0, pack.lastIndexOf("/") + 1);
				String locationFilePath = downloadFilePath + packPath;
				File file = new File(locationFilePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				BookUtil bookUtil = new BookUtil(context);
				String locationPath = downloadFilePath + pack;
				File bookFile = new File(locationPath);
				if (bookFile.exists()) {
					int version = bookUtil.getHistoryVersion(userRecord);
					if (version == userRecord.getVersion()) {
						return true;
					}
				} else {
					bookFile.createNewFile();
				}
				String uploadPath = context.getString(R.string.appIpUploadPackage) + pack;
				URL url = new URL(uploadPath);
				URLConnection conn = url.openConnection();
				conn.connect();
				// 根据Http的到的响应头来获取文件的大小，因为要用流来读取文件
				int fileSize = conn.getContentLength();
				roundProgressBar.setMax(fileSize);
				final InputStream is = conn.getInputStream();
				final FileOutputStream fos = new FileOutputStream(bookFile);
				long total = 0;
				int numread;
				byte[] buf = new byte[5120];
				while ((numread = is.read(buf)) > 0 ) {
					fos.write(buf, 0, numread);
					total += numread;
					roundProgressBar.setProgress(total);
				}
				fos.close();
				is.close();
				//解压缩
				status = new DecompressZip().unZipFileToSelf(locationPath);
				if (status) {
					//文件解压缩后删除前缀
					File bookRecordPath = new File(downloadFilePath+packPath);
					File[] bookRecordPathFiles = bookRecordPath.listFiles();
					for (File recordChildFiles : bookRecordPathFiles) {
						//判断是否为文件夹
						if (recordChildFiles.isDirectory()) {
							File[] childFiles = recordChildFiles.listFiles();
							for (File childFile : childFiles) {
								// Keeps the part after the first "!": "a!b.mp3" becomes "b.mp3". A
								// name without "!" was renamed by an earlier unpack and stays.
								if (childFile.getName().indexOf("!") < 0) {
									continue;
								}
								// With more than one "!" only the piece between the first two is
								// kept: "a!b!c.mp3" becomes "b". A name ending in "!" splits to
								// one element, so index 1 throws and the call returns false.
								String newName = childFile.getName().split("!")[1];
								childFile.renameTo(new File(childFile.getParentFile()+"/"+newName));
							}
						}
					}
					//重新赋值资源包版本号并且更新
					bookUtil.setHistoryVersion(userRecord);
				} else {
					status = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		}
		return status;
	}

}
