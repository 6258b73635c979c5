/*
 * Checks a server for a newer build of the running app, offers it in a dialog, downloads the APK
 * to local storage and hands it to the system installer only if its package name and signatures
 * match the installed app. The constructor starts the check thread at once, so the object must be
 * built on a thread with a Looper, normally the UI thread, which owns mHandler. Worker threads
 * never touch views directly: they write progress, toastStr or apkUrl and post a message code, and
 * mHandler shows dialogs, updates progress and starts installation. The host activity must forward
 * onActivityResult so installation can resume after the unknown-sources permission is granted.
 */
package com.elbefen.mynciclib.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class HttpUpdateManager {

	private Activity activity;

	/**
	 * Set by the check thread from the "downloadurl" field before APP_NEW is posted, so it is
	 * filled by the time a download runnable reads it.
	 */
	private String apkUrl = "";

	private String saveFileName = "";
	private String packagename = "";

	/**
	 * Passed unchanged to every BaseDialog this class creates.
	 */
	private int dialogstyle = 0;

	/**
	 * Written by a download thread just before it posts HANDLER_SHOW_TOAST; the handler shows
	 * whatever value is current when it runs.
	 */
	public String toastStr = "";

	private BaseDialog dialog;

	private boolean forceUpdate = false;
	/**
	 * Set on the UI thread by the cancel button and polled after every 1024-byte chunk by the
	 * download loops, hence volatile; once set it stays set for this instance.
	 */
	private volatile boolean interceptFlag = false;

	UpdateInterface updateInteface;

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int APP_NEW = 3;
	private static final int HANDLER_SHOW_TOAST = 4;

	private Thread downLoadThread;

	/**
	 * Percentage written by a download thread and read by the handler on DOWN_UPDATE.
	 */
	private int progress;

	private BaseDialog downloadDialog;

	int textSize = 15;

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the manager, which
	 * is why dialogs and toasts can be created from these cases.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				downloadDialog.setProgressValue(progress);
				break;
			case DOWN_OVER:
                installApk();
				break;
			case APP_NEW:
				try {
					Bundle b = msg.getData();
					disposeUpdate(b.getString("data"), textSize);
				} catch (Exception e) {
				}
				break;
			case HANDLER_SHOW_TOAST:
				try {
					// Only a failed download sends this; its progress dialog closes with the message.
					downloadDialog.dismiss();
					Toast.makeText(activity, toastStr, Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
				}
				break;
			}
		}
	};

	public HttpUpdateManager(Activity activity, boolean forceupdate,
			int dialogstyle, int textSize, boolean xuchuan,
			UpdateInterface updateInterface) {
		this.activity = activity;
		this.xuchuan = xuchuan;
		this.forceUpdate = forceupdate;
		this.dialogstyle = dialogstyle;
		this.textSize = textSize;
		this.updateInteface = updateInterface;
		// Replaced by the assignment below once the storage directory is chosen.
		this.saveFileName = activity.getCacheDir().getPath() + "/update.apk";

		String pckg = activity.getPackageName();
		// Keeps the last package segment with its leading dot, e.g. "com.example.demo" gives
		// ".demo", so the directory becomes the fixed prefix plus "/.demo/files".
		pckg = pckg.substring(pckg.lastIndexOf("."));
		String dirPath = "/Elbefen/" + pckg + "/files";

		String savePath;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory().getPath()
					+ dirPath;
		} else {
			savePath = activity.getFilesDir().getPath() + dirPath;
		}
		saveFileName = savePath + "/update.apk";

		try {
			File f = new File(savePath);
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Instance field initializers run before this constructor body, so get_app_update is
		// already assigned here.
		new Thread(get_app_update).start();

	}

	private Runnable get_app_update = new Runnable() {

		public void run() {

			// Gives this worker thread its own Looper so the listener can create Handlers or
			// Toasts while it is called here.
			Looper.prepare();

			try {
				// The query carries the package name, the package MD5 and, if PackageInfo is
				// available, versionCode and versionName; if the lookup fails, the version
				// parameters are simply left out.
				String urlAddress = "http://" + activity.getString(R.string.update_host);
				
				urlAddress += activity.getPackageName() + "?check=1";
				urlAddress += "&md5=" + DataDispose.getPackageMD5(activity);
				try {
					PackageManager pm = activity.getPackageManager();
					PackageInfo pi = pm.getPackageInfo(
							activity.getPackageName(), 0);
					urlAddress += "&vnumber=" + pi.versionCode;
					urlAddress += "&version=" + pi.versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
                URL url = new URL(urlAddress);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("GET");

				connection.setReadTimeout(12000);
				connection.setConnectTimeout(12000);

				if (connection.getResponseCode() == 200) {
					InputStream inStream = connection.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = inStream.read(buffer)) != -1) {
						data.write(buffer, 0, len);
					}
					inStream.close();
					String updataCon = new String(data.toByteArray(), "utf-8")
							.toString();
					// Parsing happens before the listener call, so a body that is not JSON skips
					// the raw-content callback and reaches the catch, where the listener gets "".
					JSONObject updateJSON = new JSONObject(updataCon);

					if (updataCon != null && updateInteface != null) {
						updateInteface.getUpdateContent(updataCon);
					}

					// A missing "ret" key throws after the listener has already received the raw
					// body, so the listener can then be called twice: once with the body, once
					// with "".
					if (updateJSON.getString("ret").equals("ok")) {
						Message msg = new Message();
						msg.what = APP_NEW;
						apkUrl = updateJSON.getString("downloadurl");
						Bundle b = new Bundle();
						b.putString("data", updateJSON.getString("update_log"));
						msg.setData(b);
						mHandler.sendMessage(msg);
						// quitSafely lets messages already queued on this Looper run before loop()
						// returns, so anything the listener posted still executes and the thread
						// then ends.
						Looper.myLooper().quitSafely();
						Looper.loop();
					}
					// A "ret" other than "ok" ends the thread here without showing a dialog and
					// without running the Looper.
					return;
				} else {
					connection.disconnect();
					// The listener is notified first; the loop then runs what it posted here and ends
					if (updateInteface != null) {
						updateInteface.getUpdateContent("");
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
					return;
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (updateInteface != null) {
				updateInteface.getUpdateContent("");
			}
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	};

	/**
	 * Sets isStop so later APP_NEW or confirm clicks show nothing, then closes both dialogs; a
	 * running download thread is not stopped by this.
	 */
	public void stopDialog() {
		isStop = true;
		try {
			if (dialog != null)
				dialog.dismiss();
		} catch (Exception e) {
		}
		try {
			if (downloadDialog != null)
				downloadDialog.dismiss();
		} catch (Exception e) {
		}
	}

	private boolean isStop = false;

	/**
	 * Runs on the handler thread. Confirm opens the download dialog; cancel with forceUpdate
	 * finishes the activity and exits the process, and setCancelable(!forceUpdate) stops the back
	 * key from dismissing a forced prompt.
	 */
	private void disposeUpdate(String notificationContent, int contenttextSize) {
		try {
			if (!isStop) {
				dialog = new BaseDialog(activity, "base", dialogstyle,
						new BaseDialogListener() {
							@Override
							public void OnClick(final Dialog d,
									View view, String editTextStr) {
								dialog.cancel();
								if (view.getId() == R.id.dialogsure) {
									try {
										showDownloadDialog();
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (view.getId() == R.id.dialogcancel) {
									if (forceUpdate) {
										activity.finish();
										System.exit(0);
									}
								}
							}
						});
				dialog.setTitleText("软件更新");
				dialog.setContentText(notificationContent);
				dialog.content.setGravity(Gravity.LEFT);
				dialog.content.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						contenttextSize);
				if (forceUpdate) {
					dialog.setButtonText("确定", "退出");
				} else {
					dialog.setButtonText("确定", "取消");
				}

				dialog.setCancelable(!forceUpdate);
				dialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first button only hides the dialog while the download continues; the cancel button sets
	 * interceptFlag. With forceUpdate the cancel button gets empty text and the dialog cannot be
	 * dismissed with back.
	 */
	private void showDownloadDialog() {

		try {
			if (!isStop) {
				downloadDialog = new BaseDialog(activity, "progressbar",
						dialogstyle, new BaseDialogListener() {
							@Override
							public void OnClick(final Dialog d,
									View view, String editTextStr) {
								downloadDialog.dismiss();
								if (view.getId() == R.id.dialogsure) {

								} else if (view.getId() == R.id.dialogcancel) {

									interceptFlag = true;
								}
							}
						});
				downloadDialog.setTitleText("软件更新");
				if (forceUpdate) {
					downloadDialog.setButtonText("后台下载", "");
				} else {
					downloadDialog.setButtonText("后台下载", "取消");
				}

				downloadDialog.setCancelable(!forceUpdate);
				downloadDialog.show();

				downloadApk();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean xuchuan = false;

	private void downloadApk() {
		// xuchuan selects the resumable, retrying runnable; otherwise a single-attempt download is
		// used.
		if (xuchuan) {
			downLoadThread = new Thread(xuchuandownApkRunnable);
		} else {
			downLoadThread = new Thread(mdownApkRunnable);
		}

		downLoadThread.start();
	}

	/**
	 * Taken from the first attempt only, because a Range request reports just the remaining bytes:
	 * for a 1,000,000-byte file broken at 400,000, the retry sees 600,000, but progress stays
	 * 400,000/1,000,000 = 40%.
	 */
	private int totalLength = 0;

	private Runnable xuchuandownApkRunnable = new Runnable() {
		// Bytes received across all attempts; it is the resume offset sent in the Range header.
		int count = 0;

		public void run() {

			boolean download = true;

			int i = 0;
			File apkFile = new File(saveFileName);
			FileOutputStream fos = null;
			try {
				// Opened once before the retry loop, so later attempts append to the same stream
				// instead of truncating what is already written.
				fos = new FileOutputStream(apkFile);
			} catch (Exception e2) {
				e2.printStackTrace();
				download = false;
				toastStr = "更新异常，请您重新下载！";
				mHandler.sendEmptyMessage(HANDLER_SHOW_TOAST);
			}

			// i counts failed attempts: up to 15 retries, 2 seconds apart, each resuming from
			// count; the 16th failure shows the toast and stops.
			while (download) {
				try {

					URL url = new URL(apkUrl);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestProperty("Range", "bytes=" + count + "-");
					conn.connect();
					int length = conn.getContentLength();
					if (i == 0)
						totalLength = length;
					InputStream is = conn.getInputStream();

					byte[] buf = new byte[1024];

					try (is) {
						while (true) {

							// Float division keeps the fraction, e.g. 250,000/1,000,000 gives 25.
							progress = (int) (((float) count / totalLength) * 100);
							mHandler.sendEmptyMessage(DOWN_UPDATE);

							int numread = is.read(buf);
							count += numread;
							// End of stream posts DOWN_OVER, which starts installation; a break on
							// interceptFlag posts nothing and leaves a partial file.
							if (numread <= 0) {
								mHandler.sendEmptyMessage(DOWN_OVER);
								break;
							}
							fos.write(buf, 0, numread);

							if (interceptFlag) {
								break;
							}
						}
					}
					fos.close();
					download = false;
					break;
				} catch (Exception e) {
					if (i < 15) {
						i++;
						try {
							Thread.sleep(2000);
						} catch (Exception ee) {
							ee.printStackTrace();
						}
						e.printStackTrace();
					} else {
						toastStr = "更新异常，请您重新下载！";
						mHandler.sendEmptyMessage(HANDLER_SHOW_TOAST);
						try {
							fos.close();
						} catch (Exception ee) {
							ee.printStackTrace();
						}
						break;
					}
				}
			}
			// Runs however the loop ended, so under forceUpdate the activity finishes even when
			// the download failed or was cancelled.
			try {
				if (forceUpdate)
					activity.finish();
			} catch (Exception e) {
			}

		}
	};

	/**
	 * One attempt with no Range header and no retry; progress uses this response's Content-Length,
	 * and try-with-resources closes both streams on every exit.
	 */
	private Runnable mdownApkRunnable = new Runnable() {

		public void run() {

			try {
				URL url = new URL(apkUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				File apkFile = new File(saveFileName);
				try (is; FileOutputStream fos = new FileOutputStream(apkFile)) {
					int count = 0;
					byte[] buf = new byte[1024];
					while (true) {
						int numread = is.read(buf);
						count += numread;
						progress = (int) (((float) count / length) * 100);
						mHandler.sendEmptyMessage(DOWN_UPDATE);
						if (numread <= 0) {
							mHandler.sendEmptyMessage(DOWN_OVER);
							break;
						}
						fos.write(buf, 0, numread);

						if (interceptFlag) {
							break;
						}
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				toastStr = "更新异常，请您重新下载！";
				mHandler.sendEmptyMessage(HANDLER_SHOW_TOAST);
			} catch (IOException e) {
				e.printStackTrace();
				toastStr = "更新异常，请您重新下载！";
				mHandler.sendEmptyMessage(HANDLER_SHOW_TOAST);
			}
		}
	};

	/**
	 * Closes the progress dialog, then makes the file readable by other users with chmod 644
	 * before handing it to the installer; the chmod process is started but not waited for.
	 */
	private void installApk() {
		try {
			downloadDialog.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File apkfile = new File(saveFileName);
			if (apkfile.exists()) {
				String[] command = { "chmod", "644", saveFileName };
				ProcessBuilder builder = new ProcessBuilder(command);
				try {
					builder.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
				installProcess(apkfile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 安装应用的流程
	 */
	private void installProcess(File apkFile) {
		//兼容8.0安装位置来源的权限
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			boolean haveInstallPermission = activity.getPackageManager()
					.canRequestPackageInstalls();
			if (!haveInstallPermission) {
				BaseDialog ibaseDialog = new BaseDialog(activity,
						"base", dialogstyle, new BaseDialogListener() {
					@Override
					public void OnClick(final Dialog dialog,
										View view, String editTextStr) {
						try {
							if (view.getId() == R.id.dialogcancel) {
								if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									startInstallPermissionSettingActivity();
								}
							}
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				ibaseDialog.setContentText("安装应用需要打开未知来源权限，请去设置中开启权限");
				ibaseDialog.setTitleText("提示");
				ibaseDialog.setButtonText("取消", "去设置");
				ibaseDialog.show();
				return;
			}
		}
		installApk(apkFile);
	}


	/**
	 * 跳转到设置-允许安装未知来源-页面
	 */
	private void startInstallPermissionSettingActivity() {
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
		// 10086 is the request code that onActivityResult matches.
		activity.startActivityForResult(intent, 10086);
	}

	/**
	 * Returns false when the archive cannot be read, has no signatures, names another package, or
	 * on any exception; comparing as sets ignores order and duplicates.
	 */
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(
					activity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| installed.signatures == null
					|| !activity.getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void installApk(File apk) {
		// A mismatched or unreadable APK is deleted so it cannot be installed later from the same
		// path.
		if (!hasSameSignature(apk)) {
			apk.delete();
			Toast.makeText(activity, "更新异常，请您重新下载！", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		//兼容版本问题
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			intent.setDataAndType(
					Uri.fromFile(apk),
					"application/vnd.android.package-archive"
			);
		} else {
			// From Android 7.0 on, file URIs cannot be shared with other apps, so a content URI is
			// used; the authority must match a FileProvider declared in the manifest whose paths
			// cover saveFileName, or getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(
					activity,
					activity.getPackageName()+".fileProvider",
					apk
			);
			intent.setDataAndType(
					uri,
					"application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		// The installer is started as a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Must be called from the host activity's onActivityResult. It re-checks the permission and
	 * goes back through installProcess, so the signature check still runs before installing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//注意这个requestCode是在startActivityForResult中设置好的值
		if (requestCode == 10086) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				boolean haveInstallPermission = activity.getPackageManager().canRequestPackageInstalls();
				if(haveInstallPermission){
					File apkfile = new File(saveFileName);
					if (apkfile.exists()) {
						installProcess(apkfile);
					}
				}else {
					Toast.makeText(activity, "安装失败,请设置第三方应用安装权限!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
