/*
 * Downloads a URL to a local file path, either blocking on the caller's thread or on a new thread
 * that reports back through an Android Handler. The background path makes up to two attempts and
 * posts integer message codes: 1 for success, 2 for file name and length, 3 for progress and 4 for
 * failure. Each callback overload maps those codes onto its callback interface. Every download
 * reads the whole body into memory and writes the file only after the stream ends. A volatile flag
 * set by stopLoad ends the read loop and makes that download return failure.
 */
package com.elbefen.mynciclib.helper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stop flag belongs to the instance and no method here sets it back to true, so downloads
 * started after stopLoad also return false.
 */
public class FileLoader {

	/** 是否运行下载，用于停止下载功能 */
	private volatile boolean canload = true;

	/** 文件下载进度回调接口 */
	public static interface FileProgressCallBack extends FileCallBack {
		/** 获取下载文件的长度和文件名称 */
		public void fileLength(String fileName, long length);

		/** 下载过程中接收一次一次字节缓存后回调 */
		public void fileProgress(long allLength, long readed);
	}

	/** 文件下载基础回调接口 */
	public static interface FileCallBack {
		/** 文件下载完成或下载失败回调 */
		public void fileLoaded(boolean loadsuccess, String fileUrl,
				String savePath);
	}

	/**
	 * 以阻塞方式读取网络文件
	 * 
	 * @param fileUrl
	 *            文件地址
	 * @param savePath
	 *            文件保存地址
	 * @return 下载是否成功
	 */
	public boolean loadNetFile(String fileUrl, String savePath) {
		return downloadHttpFile(fileUrl, savePath);
	}

	/**
	 * 在新线程中读取网络文件
	 * 
	 * @param fileUrl
	 *            文件地址
	 * @param savePath
	 *            文件保存地址
	 * @param fileCallback
	 *            下载完成回调接口
	 */
	public void loadNetFile(final String fileUrl, final String savePath,
			final FileCallBack fileCallback) {
		// The Handler is created on the calling thread and bound to that thread's Looper, so
		// callbacks run there and not on the download thread; the calling thread therefore needs a
		// Looper.
		Handler mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					// Only codes 1 and 4 are handled here, because progress tracking is off below
					// and codes 2 and 3 are never sent.
					case 1:
						if (fileCallback != null) {
							fileCallback.fileLoaded(true, fileUrl, savePath);
						}
						break;

					case 4:
						if (fileCallback != null) {
							fileCallback.fileLoaded(false, fileUrl, savePath);
						}
						break;
					}
				} catch (Exception e) {

				}
			}
		};

		// Passing false makes the worker give the download a null handler, so no length or
		// progress messages are produced.
		threadLoadFile(fileUrl, savePath, mhandler, false);
	}

	/**
	 * 在新线程中读取网络文件
	 * 
	 * @param fileUrl
	 *            文件地址
	 * @param savePath
	 *            文件保存地址
	 * @param fileCallback
	 *            下载进度回调接口
	 */
	public void loadNetFile(final String fileUrl, final String savePath,
			final FileProgressCallBack fileCallback) {
		Handler mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 1:
						if (fileCallback != null) {
							fileCallback.fileLoaded(true, fileUrl, savePath);
						}
						break;

					// Code 2 arrives once per attempt, before any data is read. The length is -1
					// when the server sends no content length.
					case 2:
						if (fileCallback != null) {
							fileCallback.fileLength(msg.getData().getString(
									"filename"), msg.getData()
									.getLong("length"));
						}
						break;

					// Code 3 arrives after each chunk. The progress value is the total number of
					// bytes received so far in this attempt, not the size of the chunk.
					case 3:
						if (fileCallback != null) {
							fileCallback.fileProgress(msg.getData().getLong(
									"length"), msg.getData().getLong(
									"progress"));
						}
						break;

					case 4:
						if (fileCallback != null) {
							fileCallback.fileLoaded(false, fileUrl, savePath);
						}
						break;
					}
				} catch (Exception e) {

				}
			}
		};

		threadLoadFile(fileUrl, savePath, mhandler, true);
	}

	/**
	 * 将读取文件放到新线程
	 * 
	 * @param fileUrl
	 *            文件地址
	 * @param savePath
	 *            文件保存地址
	 * @param getprogress
	 *            是否跟踪下载进度
	 */
	protected void threadLoadFile(final String fileUrl, final String savePath,
			final Handler handler, final boolean getprogress) {
		// After each failed attempt, including the second, the thread sleeps 3 seconds. A double
		// failure is therefore reported 3 seconds after the second attempt ends.
		Thread theadLoad = new Thread() {
			@Override
			public void run() {
				try {
					// 尝试2次加载文件
					for (int i = 0; i < 2; i++) {
						boolean loadsuccess = false;
						if (getprogress) {
							loadsuccess = downloadHttpFile(fileUrl, savePath,
									handler);
						} else {
							loadsuccess = downloadHttpFile(fileUrl, savePath,
									null);
						}
						// Success posts code 1 and returns at once, which skips the failure
						// message below.
						if (loadsuccess) {
							if (handler != null)
								handler.sendEmptyMessage(1);
							return;
						} else {
							Thread.sleep(3000);
							continue;
						}
					}

					// This line is reached only when both attempts returned false.
					handler.sendEmptyMessage(4);
				} catch (Exception e) {
					// Exceptions, including an interrupted sleep, and an OutOfMemoryError from
					// buffering a large body all end as code 4.
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}
			}
		};
		theadLoad.start();
	}

	/** 停止下载 */
	public void stopLoad() {
		// The flag takes effect only at the read loop's next check; a read already blocked on the
		// network runs until it returns.
		canload = false;
	}

	/**
	 * 以阻塞方式读取网络文件
	 * 
	 * @param fileUrl
	 *            文件地址
	 * @param savePath
	 *            文件保存地址
	 * @return 下载是否成功
	 */
	public boolean downloadHttpFile(String fileUrl, String savePath) {
		return this.downloadHttpFile(fileUrl, savePath, null);
	}

	/**
	 * 以阻塞方式读取网络文件
	 * 
	 * @param fileUrl
	 *            文件地址
	 * @param savePath
	 *            文件保存地址
	 * @param handler
	 *            接收文件长度和下载进度消息，可为null
	 * @return 下载是否成功
	 */
	private boolean downloadHttpFile(String fileUrl, String savePath,
			Handler handler) {
		try {
			// A null or empty URL fails without touching the file system. A null savePath throws
			// below and is caught as a failure.
			if (fileUrl == null || fileUrl.isEmpty())
				return false;

			// 检查文件目录是否存在
			String[] pathItem = savePath.replace("/", "@").split("@");

			// The parent directory is rebuilt from the path segments without the first and last.
			// For example, "/sdcard/a/b.txt" splits into "", "sdcard", "a", "b.txt", which gives
			// "/sdcard/a".
			String pathtemp = "";

			for (int i = 1; i < pathItem.length - 1; i++) {
				pathtemp = pathtemp + "/" + pathItem[i];
			}

			File savedir = new File(pathtemp);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}

			// 检查要保持的本地文件是否存在，不存在则创建
			File f = new File(savePath);
			// The file is created empty before connecting, so a new file stays empty if the
			// download fails or is stopped.
			if (!f.exists()) {
				f.createNewFile();
			}

			// 打开网络连接
			String filename = "";
			URL url = null;
			URLConnection conn;

			url = new URL(fileUrl);
			conn = url.openConnection();
			conn.connect();

			try {
				// 获取文件名
				boolean isok = false;
				// Scans every header value for the text "filename" and takes everything after the
				// first "=" that follows it. The first header that contains it wins.
				Map<String, List<String>> hf = conn.getHeaderFields();
				if (hf != null) {
					Set<String> keys = hf.keySet();
					if (keys != null) {
						for (String skey : keys) {
							List<String> values = hf.get(skey);
							for (String v : values) {
								String chinese = "";
								try {
									// Re-reads the header bytes as GBK so that non-ASCII file
									// names sent in that encoding come out as readable text.
									chinese = new String(v.getBytes("ISO-8859-1"), "GBK");

									int location = chinese.indexOf("filename");
									if (location >= 0) {
										chinese = chinese.substring(location
												+ "filename".length());
										// A value of attachment; filename=a.txt gives a.txt. Any
										// quotes or trailing parameters stay in the result.
										filename = chinese.substring(chinese
												.indexOf("=") + 1);
										isok = true;
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
							if (isok)
								break;
						}
					}
				}

				// Without such a header, the name falls back to the text after the URL's last
				// slash, so a URL ending in /x/y.zip gives y.zip.
				if (filename == null || "".equals(filename)) {
					filename = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
				}
			} catch (Exception e) {
				// A failed name lookup only blanks the reported name; the download itself goes on.
				filename = "";
			}
			long filelength = conn.getContentLength();

			// 文件长度
			if (handler != null) {
				Message msg = new Message();
				msg.what = 2;
				Bundle data = new Bundle();
				data.putLong("length", filelength);
				data.putString("filename", filename);
				msg.setData(data);
				handler.sendMessage(msg);
			}

			// 接收数据使用的缓存
			InputStream inputStream = conn.getInputStream();
			// The whole body is buffered here and written in one step, so memory use grows with
			// the size of the file.
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();

			// 缓存区
			byte[] buffer = new byte[10240];

			int len = 0;

			// The stop flag is checked before each read of up to 10240 bytes, so stopping takes
			// effect between reads.
			while (canload && (len = inputStream.read(buffer)) != -1) {
				arrayOutputStream.write(buffer, 0, len);
				// 进度发送
				if (handler != null) {
					Message msg = new Message();
					msg.what = 3;
					Bundle data = new Bundle();
					data.putLong("progress", arrayOutputStream.size());
					data.putLong("length", filelength);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			}
			// A stopped download returns false before anything is written, which leaves the file
			// as it was.
			inputStream.close();

			// 如果已经已取消，认为下载失败
			if (!canload)
				return false;

			byte[] data = arrayOutputStream.toByteArray();

			// Try-with-resources closes the stream even if the write throws. Opening the stream
			// replaces any existing content of the file.
			try (FileOutputStream fileOutputStream = new FileOutputStream(f)) {
				fileOutputStream.write(data);
			}

			arrayOutputStream.close();

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
