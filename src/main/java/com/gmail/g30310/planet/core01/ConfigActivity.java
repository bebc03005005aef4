/*
 * Builds the settings screen. onCreate loads stored preferences, a network profile read through
 * native code and a support id, then wires each row to a handler that updates a field, writes it
 * straight back to the default SharedPreferences and redraws a checkmark image. Online backup and
 * restore go through a confirm dialog, the account chooser and onActivityResult, which fills the
 * shared static NetStatus and runs compress, upload, download and CRC steps on a worker thread.
 * The support upload and repair paths fill NetStatus through InitSupport instead. Worker threads
 * report back by posting to the Handler created with the activity, and log through the static
 * Watchdog. Dialog results return through OnExitDialog and OnSingleChoiceDialogExit, keyed by the
 * Id string or the request code set when the dialog was built.
 */
package com.gmail.g30310.planet.core01;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class ConfigActivity extends Activity implements
		ConfirmDialog.OnExitDialogListener,
		SingleChoiceDialog.OnSingleChoiceDialogListener {
	static {
		// The native library must be loaded before jniGetText or jniReadLevel is called, and this
		// static block runs when the class is first initialized.
		System.loadLibrary("PlanetCore01");
	}

	private native String jniGetText(String path, String fname);

	private native int jniReadLevel(String path);

	/**
	 * Created while the activity is constructed on the main thread. Runnables that worker threads
	 * post to it therefore run on the UI thread, where views, dialogs and toasts can be touched.
	 */
	final Handler handler = new Handler();
	/**
	 * Static and shared by the online backup and restore flows. The completion runnable posted by
	 * the worker dismisses it and sets it back to null.
	 */
	static ProgressDialog progressDialog = null;
	/**
	 * Set in onCreate from the network profile. InitSupport and onActivityResult read their
	 * OnlineBackup keys from it, so they must run after onCreate.
	 */
	static IniProfile _ini = null;
	/**
	 * Log_i, Log_e and Log_Write do nothing while this is null.
	 */
	public static Watchdog _watchdog = null;

	static void Log_i(String text) {
		if (_watchdog != null)
			_watchdog.Log_i(text);
	}

	static void Log_e(String text) {
		if (_watchdog != null)
			_watchdog.Log_e(text);
	}

	/**
	 * Synchronized on the class, so the UI thread and the worker threads cannot interleave their
	 * Log_i and Write pairs.
	 */
	static synchronized void Log_Write(Context context, String text) {
		if (_watchdog != null) {
			_watchdog.Log_i(text);
			_watchdog.Write(context, text);
		}
	}

	/**
	 * Returns 0 when the package named below is not installed. That keeps the result below
	 * ReqHachuDenVersionCode, so onCreate hides the related rows.
	 */
	static int GetHachuDenVersionCode(Context context) {
		int versionCode = 0;
		try {
			String packageName = "com.example.dev.HachuDen01";
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Starts the other package's activity by explicit class name. Any failure, such as the package
	 * being absent, is only logged.
	 */
	void ShowHachuDenConfig() {
		try {
			Intent it = new Intent();
			it.setClassName("com.example.dev.HachuDen01",
					"com.example.dev.HachuDen01.ConfigActivity");
			// FLAG_ACTIVITY_NEW_TASK starts the target in its own task instead of on this
			// activity's back stack.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		} catch (Exception ex) {
			Log_e(ex.toString());
		}
	}

	public boolean _applicationDebuggable = false;

	public boolean IsApplicationDebuggable() {
		return _applicationDebuggable;
	}

	/**
	 * Version counter for AutoConfig. The stored value is compared with PrefDef_AutoConfig, so
	 * raising this default makes AutoConfig run again where an older value is stored.
	 */
	private static final String PrefKey_AutoConfig = "auto_config";
	private static final int PrefDef_AutoConfig = 1;

	public static final String PrefKey_Mute = "config_mute";
	public static final boolean PrefDef_Mute = false;

	public static final String PrefKey_Se = "config_se";
	public static final boolean PrefDef_Se = true;

	public static final String PrefKey_Bgm = "config_bgm";
	public static final boolean PrefDef_Bgm = true;

	public static final String PrefKey_Fps = "config_fps";
	public static final boolean PrefDef_Fps = false;

	public static final String PrefKey_Dof = "config_dof";
	public static final boolean PrefDef_Dof = false;

	public static final String PrefKey_DofScreenshot = "config_dof_screenshot";
	public static final boolean PrefDef_DofScreenshot = true;

	public static final String PrefKey_Hdr = "config_hdr";
	public static final boolean PrefDef_Hdr = false;

	public static final String PrefKey_SafeMode = "safe_mode";
	public static final boolean PrefDef_SafeMode = false;

	public static final String PrefKey_SupportId = "support_id";
	/**
	 * Set in onCreate. Before that, SetPreferencesBoolean does nothing.
	 */
	public SharedPreferences _preferences = null;

	public static final int ReqHachuDenVersionCode = 500;

	/**
	 * apply() updates the in-memory preferences at once and writes them to disk in the background.
	 */
	void SetPreferencesBoolean(String key, boolean val) {
		if (_preferences != null) {
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putBoolean(key, val);
			editor.apply();
		}
	}

	void SetCheck(int resid, boolean bCheck) {
		ImageView imageView = (ImageView) findViewById(resid);
		imageView
				.setImageResource(bCheck ? R.drawable.checkmark_checked : R.drawable.checkmark_unchecked);
	}

	/**
	 * Shows a pair of settings in one checkmark. Both true shows checked and both false shows
	 * unchecked. If the two differ, the indeterminate image is shown, so depth of field off with
	 * screenshot on appears indeterminate.
	 */
	void SetCheck(int resid, boolean bCheckVal, boolean bCheckAnother) {
		ImageView imageView = (ImageView) findViewById(resid);
		int checkResId = bCheckVal ? R.drawable.checkmark_checked : R.drawable.checkmark_unchecked;
		imageView
				.setImageResource((bCheckVal != bCheckAnother) ? R.drawable.checkmark_indeterminate : checkResId);
	}

	/**
	 * In-memory copies of the preferences. Each click handler flips one, writes it back and
	 * redraws its checkmark, so field, preference and image stay in step.
	 */
	boolean _checkbox_fps = PrefDef_Fps;
	boolean _checkbox_dof = PrefDef_Dof;
	boolean _checkbox_dof_screenshot = PrefDef_DofScreenshot;
	boolean _checkbox_hdr = PrefDef_Hdr;
	boolean _checkbox_mute = PrefDef_Mute;
	boolean _checkbox_se = PrefDef_Se;
	boolean _checkbox_bgm = PrefDef_Bgm;
	boolean _checkbox_safe = PrefDef_SafeMode;

	/**
	 * Filled in onCreate from preferences or freshly generated. It is the user id for the support
	 * upload and repair transfers, and its first 8 characters tag the report mail.
	 */
	String _support_id = "";

	String storageDir;
	String _cacheDir;
	/**
	 * Written by the ScanCache worker thread and read by the runnable it posts to the handler.
	 */
	long _cacheSize = 0;

	/**
	 * In debuggable builds, onCreate replaces the stored support id with this constant.
	 */
	static final String DebugSupportId = "0000000000000000000000000000000000000000000000000000000000000000";

	/**
	 * Carries the inputs and progress of one online transfer from the code that fills it to the
	 * worker thread that runs it. _code starts at -1 and takes a stage number as each step begins.
	 * It becomes 0 only after the last step, so on failure it names the stage that threw.
	 */
	public class NetStatus {
		public NetStatus(int code, String message) {
			_code = code;
			_message = message;
		}

		public void set(int code, String message) {
			_code = code;
			_message = message;
		}

		@Override
		public String toString() {
			// Example: a download that throws while decompressing formats as
			// (4000)(Deompress)(...), with the exception text inside the last pair.
			return "(" + Integer.toString(_code) + ")(" + _message + ")("
					+ _exception + ")";
		}

		public int _code = 0;
		public String _message = "";
		public String _exception = "";
		public String _result;

		public String _userid;
		public String _appid;
		public String _an;
		public String _ap;
		public String _urlDownload;
		public String _urlUpload;
		public String _gamedataPath;
		public String _zipPath;
		public String _tempPath;
		public String _fname;
	}

	/**
	 * Shared static handle to the current transfer. Each worker reads it once at start and keeps
	 * its own reference after that.
	 */
	static NetStatus netStatus = null;
	final int RequestCode_Upload = 1;
	final int RequestCode_Download = 2;

	/**
	 * Fills a fresh NetStatus for the support upload and repair paths. debugId selects which
	 * OnlineBackup key supplies the app id, and the user id is the stored _support_id rather than
	 * one derived from an account. The [appid] and [userid] placeholders in the download URL are
	 * filled here, so later steps use the URL unchanged.
	 */
	void InitSupport(final String debugId) {
		final Context context = getApplicationContext();
		netStatus = new NetStatus(-1, "");
		final NetStatus status = netStatus;
		// Makes sure the temp directory exists before _tempPath points into it.
		AppStorage.MakeDirectories(AppStorage.GetStorageTempDirectory(context));
		status._userid = _support_id;
		status._appid = _ini.getString("OnlineBackup", debugId, "");
		status._an = _ini.getString("OnlineBackup", "AN", "");
		status._ap = _ini.getString("OnlineBackup", "AP", "");
		status._urlUpload = _ini.getString("OnlineBackup", "UL", "");
		status._urlDownload = _ini.getString("OnlineBackup", "DL", "").replace(
				"[appid]", status._appid).replace("[userid]", status._userid);
		status._gamedataPath = AppStorage.GetLocalPath(context);
		status._zipPath = AppStorage.GetStorageReportPathEx(context);
		status._tempPath = AppStorage.GetStorageTempDirectory(context)
				+ "/suport_upload.dat";
		status._fname = context.getResources().getString(R.string.gamedata_fname);
	}

	/**
	 * Uploads the file at the report path on a background thread. _code stays -1 unless the server
	 * reply contains (OK), so every failure is logged with code -1 and the exception text.
	 */
	void SupportUpload() {
		InitSupport("IDSU");
		new Thread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				final NetStatus status = netStatus;
				status._result = "Unknown";
				try {
					// The substring needs a user id of at least 15 characters. A shorter id throws
					// here, and the catch records it like any other failure.
					String idsu = "SuportUpload (" + status._userid.substring(0, 15) + ")(" + status._zipPath + ")";
					Log_Write(context, idsu);
					status._result = AppNet.Upload(context, status._an, status._ap,
							status._urlUpload, status._appid, status._userid,
							status._zipPath);
					if (status._result.contains("(OK)")) {
						status._code = 0;
					} else {
						throw new IllegalStateException("HttpResult ("
								+ status._result + ")");
					}
				} catch (Exception ex) {
					status._exception = ex.toString();
				}
				if (status._code == 0) {
					Log_Write(context, "OK");
				} else {
					Log_Write(context, "ERROR " + status.toString());
				}
				// Clears the shared handle after the upload finishes, whether it succeeded or not.
				netStatus = null;
			}
		}).start();
	}

	/**
	 * Downloads the support copy of the game data and installs it over the local file, on a
	 * background thread. Each step sets its stage code first, so a failure is logged with the
	 * stage it reached. Only success shows a toast, and that toast is posted through the handler.
	 */
	void SupportDownload() {
		InitSupport("IDSD");
		new Thread(new Runnable() {
			public void run() {
				Context context = getApplicationContext();
				final NetStatus status = netStatus;
				status._result = "Unknown";
				try {
					String idsd = "SupportDownload (" + status._userid.substring(0, 15) + ")(" + status._zipPath + ")";
					Log_Write(context, idsd);
					status.set(1000, "Dwonload");
					boolean bResult = AppNet.Download(context, status._an,
							status._ap, status._urlDownload, status._appid,
							status._userid, status._zipPath, 512000);
					status.set(2000, "Dwonload");
					if (!bResult) {
						throw new IllegalStateException("App.Dwonload() false");
					}
					status.set(3000, "FileSize");
					File file = new File(status._zipPath);
					long fileLength = file.length();
					// A file of 99 or 512001 bytes fails here with its length in the message, and
					// nothing is decompressed or copied.
					if ((fileLength < 100) || (fileLength > 512000)) {
						throw new IllegalStateException("OutOfLength ("
								+ Long.toString(fileLength) + ")");
					}
					status.set(4000, "Deompress");
					AppNet.Decompress(status._fname, status._zipPath, status._tempPath);
					status.set(5000, "CopyFile");
					// The local game data is overwritten only after the size check and the
					// decompression have both succeeded.
					AppStorage.CopyFile(status._tempPath, status._gamedataPath, false);
					status.set(0, "Success");
				} catch (Exception ex) {
					status._exception = ex.toString();
				}
				if (status._code == 0) {
					Log_Write(context, "OK");
					status._result = context
							.getString(R.string.app_online_repair_success);
					handler.post(new Runnable() {
						public void run() {
							Toast toast = Toast.makeText(getApplicationContext(), status._result, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				} else {
					Log_Write(context, "ERROR " + status.toString());
				}
			}
		}).start();
	}

	/**
	 * Handles the account chooser result for online backup and restore. Any result other than
	 * RESULT_OK, including a cancelled chooser, does nothing. Both request codes share one
	 * NetStatus setup, then each starts its own worker thread behind a progress dialog.
	 */
	@Override
	public void onActivityResult(final int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			Context context = getApplicationContext();
			if ((requestCode == RequestCode_Upload)
					|| (requestCode == RequestCode_Download)) {
				netStatus = new NetStatus(-1, "");
				final NetStatus status = netStatus;
				AppStorage
						.MakeDirectories(AppStorage.GetStorageTempDirectory(context));
				String authAccount = intent.getStringExtra("authAccount");
				// Here the user id comes from the package name and the chosen account name. The
				// support paths use _support_id instead.
				status._userid = AppNet.createUserID(context.getPackageName(),
						authAccount);
				// Reads the ID key, not the IDSU or IDSD keys that InitSupport uses.
				status._appid = _ini.getString("OnlineBackup", "ID", "");
				status._an = _ini.getString("OnlineBackup", "AN", "");
				status._ap = _ini.getString("OnlineBackup", "AP", "");
				status._urlUpload = _ini.getString("OnlineBackup", "UL", "");
				status._urlDownload = _ini.getString("OnlineBackup", "DL", "").replace(
						"[appid]", status._appid).replace("[userid]", status._userid);
				status._gamedataPath = AppStorage.GetLocalPath(context);
				status._zipPath = AppStorage.GetStorageTempDirectory(context)
						+ "/online_backup.zip";
				status._tempPath = AppStorage.GetStorageTempDirectory(context)
						+ "/online_backup.dat";
				// The entry name passed to Compress and Decompress is fixed here. The support
				// paths take it from a string resource.
				status._fname = "gamedata.dat";
			}

			// Upload runs these stages: 100 compresses the local game data into the zip, 200
			// uploads it, 300 checks the reply for (OK), 400 downloads it back to a .tmp file, 500
			// compares the CRCs of the zip and the .tmp, 600 decompresses the .tmp, and 700
			// compares that result with the local game data.
			if (requestCode == RequestCode_Upload) {
				try {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(context
							.getString(R.string.app_online_backup_progress));
					progressDialog.show();
				} catch (Exception e) {
					String err = "ERROR " + e.toString();
					Log_Write(context, err);
				}
				new Thread(new Runnable() {
					public void run() {
						Context context = getApplicationContext();
						final NetStatus status = netStatus;
						status._result = "Unknown";
						try {
							String upload = "UPLORD (" + status._userid.substring(0, 15) + ")(" + status._zipPath + ")";
							Log_Write(context, upload);
							status.set(100, "Compress");
							AppNet.Compress(status._fname, status._gamedataPath, status._zipPath);
							status.set(200, "Upload");
							status._result = AppNet.Upload(context, status._an, status._ap, status._urlUpload, status._appid, status._userid, status._zipPath);
							status.set(300, "UploadResult");
							if (status._result.indexOf("(OK)") == -1) {
								throw new IllegalStateException("HttpResult ("+ status._result + ")");
							}
							status.set(400, "VerifyDownload");
							AppNet.Download(context, status._an, status._ap,
									status._urlDownload, status._appid,
									status._userid, status._zipPath + ".tmp",
									512000);
							status.set(500, "VerifyDownloadCRC");
							// Comparing the uploaded zip with the copy fetched back checks that
							// the stored bytes match what was sent.
							long crc32P = AppStorage.FileCRC(status._zipPath);
							long crc0 = AppStorage.FileCRC(status._zipPath + ".tmp");
							if (crc32P != crc0) {
								throw new IllegalStateException(
										"CRC mismatch ("
												+ Long.toString(crc32P) + ")("
												+ Long.toString(crc0) + ")");
							}
							status.set(600, "VerifyDeompress");
							AppNet.Decompress(status._fname, status._zipPath + ".tmp", status._tempPath);
							status.set(700, "VerifyCRC");
							// The unpacked copy must then match the local game data, which checks
							// the round trip from end to end.
							crc32P = AppStorage.FileCRC(status._tempPath);
							crc0 = AppStorage.FileCRC(status._gamedataPath);
							if (crc32P != crc0) {
								String message = "CRC mismatch (" + Long.toString(crc32P) + ")("
												+ Long.toString(crc0) + ")";
								throw new IllegalStateException(message);
							}
							status.set(0, "Success");
						} catch (Exception ex) {
							status._exception = ex.toString();
						}
						if (status._code == 0) {
							Log_Write(context, "OK");
							status._result = context
									.getString(R.string.app_online_backup_success);
						} else {
							String err = "ERROR " + status.toString();
							Log_Write(context, err);
							// The failure toast ends with the stage code. For example, a mismatch
							// in the last comparison ends with (700).
							status._result = context.getString(R.string.app_online_backup_error)
									+ " (" + Integer.toString(status._code) + ")";
						}
						// Dismissing the dialog and showing the toast must happen on the UI
						// thread, so they are posted to the handler.
						handler.post(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								progressDialog = null;
								Toast toast = Toast.makeText(getApplicationContext(), status._result, Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
				}).start();
			}
			
			// Restore follows the same stages as SupportDownload, codes 1000 to 5000. It uses the
			// account-derived id and reports both success and failure in a toast.
			if (requestCode == RequestCode_Download) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(context.getString(R.string.app_online_restore_progress));
				progressDialog.show();
				new Thread(new Runnable() {
					public void run() {
						Context context = getApplicationContext();
						final NetStatus status = netStatus;
						status._result = "Unknown";
						try {
							String download = "DOWNLOAD (" + status._userid.substring(0, 15) + ")(" + status._zipPath + ")";
							Log_Write(context, download);
							status.set(1000, "Dwonload");
							boolean loaded = AppNet.Download(context, status._an, status._ap, status._urlDownload, status._appid,status._userid, status._zipPath, 512000);
							status.set(2000, "Dwonload");
							if (!loaded) {
								throw new IllegalStateException("App.Dwonload() false");
							}
							status.set(3000, "FileSize");
							File file = new File(status._zipPath);
							long len = file.length();
							// The size must be 100 to 512000 bytes inclusive. The upper bound
							// equals the limit passed to Download.
							if ((len < 100) || (len > 512000)) {
								throw new IllegalStateException("OutOfLength (" + Long.toString(len) + ")");
							}
							status.set(4000, "Deompress");
							AppNet.Decompress(status._fname, status._zipPath, status._tempPath);
							status.set(5000, "CopyFile");
							AppStorage.CopyFile(status._tempPath, status._gamedataPath, false);
							status.set(0, "Success");
						} catch (Exception ex) {
							status._exception = ex.toString();
						}
						if (status._code == 0) {
							Log_Write(context, "OK");
							status._result = context.getString(R.string.app_online_restore_success);
						} else {
							String err = "ERROR " + status.toString(); 
							Log_Write(context, err);
							status._result = context.getString(R.string.app_online_restore_error) + " (" + Integer.toString(status._code) + ")";
						}
						handler.post(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								progressDialog = null;
								Toast toast = Toast.makeText(getApplicationContext(), status._result, Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}
				}).start();
			}
		}
	}

	/**
	 * While mute is on, the sound effect and music rows are disabled. Their stored values are
	 * kept.
	 */
	void UpdateControl() {
		findViewById(R.id.se_key).setEnabled(!_checkbox_mute);
		findViewById(R.id.bgm_key).setEnabled(!_checkbox_mute);
	}

	/**
	 * Measures the cache directory off the UI thread, then posts the summary update. The size is
	 * shown in tenths of a megabyte, rounded up. Because mb_per_10 is 104857, 1 byte gives 1 and
	 * shows 0.1. 250000 bytes gives (250000 + 104856) / 104857 = 3 and shows 0.3. 0 bytes shows
	 * 0.0.
	 */
	void ScanCache() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				_cacheSize = AppStorage.GetDirectorySize(_cacheDir);
				handler.post(new Runnable() {
					public void run() {
						long mb = 1048576;
						long mb_per_10 = (mb / 10);
						long cacheSize_MB10 = (_cacheSize + (mb_per_10 - 1)) / mb_per_10;
						String str = Long.toString(cacheSize_MB10 / 10)
								+ "." + Long.toString(cacheSize_MB10 % 10);
						replaceTextView(R.id.cache_summary_key,
								R.string.app_config_cache_summary2, "[size]",
								str);
					}
				});
			}
		});
		th.start();
	}

	/**
	 * Empties the pregame_check preference first. It then clears the cache directory on a worker
	 * thread and rescans, so the summary shows the new size.
	 */
	void ClearCache() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("pregame_check", "");
		editor.apply();

		Thread th = new Thread(new Runnable() {
			public void run() {
				AppStorage.ClearCache(_cacheDir);
				handler.post(new Runnable() {
					public void run() {
						// ScanCache starts its own thread, so calling it from this posted runnable
						// does not block the UI.
						ScanCache();
					}
				});
			}
		});
		th.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme has to come before super.onCreate, and requestWindowFeature before
		// setContentView. Android rejects a feature request made after content has been added.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_config);

		// Records whether the installed app is debuggable. If the lookup fails, the flag stays
		// false.
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			if (0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				_applicationDebuggable = true;
			}
		} catch (PackageManager.NameNotFoundException ex) {
		}

		final Context context = getApplicationContext();
		AppStorage.InitEnvironment(context);
		_preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The Watchdog is created before anything here logs. The network profile is read from the
		// installed APK through native code, so _ini is ready before any online action.
		_watchdog = new Watchdog(context, "RIX", "config");
		final String networkTxt = jniGetText(getApplicationInfo().publicSourceDir, "init/network.ini");
		_ini = new IniProfile(networkTxt);

		_cacheDir = AppStorage.GetCacheDir(context);
		storageDir = AppStorage.GetStorageDirectory(getApplicationContext());

		// Stored values win. The field initializers, which equal the PrefDef defaults, apply only
		// when a key is missing.
		_checkbox_fps = _preferences.getBoolean(PrefKey_Fps, _checkbox_fps);
		_checkbox_dof = _preferences.getBoolean(PrefKey_Dof, _checkbox_dof);
		_checkbox_dof_screenshot = _preferences.getBoolean(PrefKey_DofScreenshot, _checkbox_dof_screenshot);
		_checkbox_hdr = _preferences.getBoolean(PrefKey_Hdr, _checkbox_hdr);
		_checkbox_mute = _preferences.getBoolean(PrefKey_Mute, _checkbox_mute);
		_checkbox_se = _preferences.getBoolean(PrefKey_Se, _checkbox_se);
		_checkbox_bgm = _preferences.getBoolean(PrefKey_Bgm, _checkbox_bgm);
		_checkbox_safe = _preferences.getBoolean(PrefKey_SafeMode, _checkbox_safe);

		// A support id is generated once from a random UUID and stored, so later launches reuse
		// it.
		_support_id = _preferences.getString(PrefKey_SupportId, "");
		if (_support_id.isEmpty()) {
			String uuid = UUID.randomUUID().toString();
			String userid = AppNet.createUserID(context.getPackageName(), uuid);
			_support_id = userid;
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putString(PrefKey_SupportId, _support_id);
			editor.apply();
		}
		
		// Debuggable builds always end up with DebugSupportId, and the preference is rewritten
		// only when it differs.
		if (IsApplicationDebuggable()) {
			if (_support_id.compareTo(DebugSupportId) != 0) {
				_support_id = DebugSupportId;
				_preferences.edit().putString(PrefKey_SupportId, _support_id).apply();
			}
		}
		
		// The rows for the other package stay visible only if its version code reaches
		// ReqHachuDenVersionCode. A missing package reads as 0, so they are hidden.
		final int hachuden_versionCode = GetHachuDenVersionCode(context);
		if (hachuden_versionCode >= ReqHachuDenVersionCode) {
			findViewById(R.id.hachuden_config_key).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							ShowHachuDenConfig();
						}
					});
		} else {
			findViewById(R.id.hachuden_category_key).setVisibility(View.GONE);
			findViewById(R.id.hachuden_config_key).setVisibility(View.GONE);
		}

		findViewById(R.id.cache_key).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ClearCache();
			}
		});
		// The first scan runs at startup, so the cache summary shows a size before any clear.
		ScanCache();

		SetCheck(R.id.mute_checkbox_key, _checkbox_mute);
		findViewById(R.id.mute_key).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_checkbox_mute = !_checkbox_mute;
				SetPreferencesBoolean(PrefKey_Mute, _checkbox_mute);
				SetCheck(R.id.mute_checkbox_key, _checkbox_mute);
				UpdateControl();
			}
		});

		SetCheck(R.id.se_checkbox_key, _checkbox_se);
		findViewById(R.id.se_key).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_checkbox_se = !_checkbox_se;
				SetPreferencesBoolean(PrefKey_Se, _checkbox_se);
				SetCheck(R.id.se_checkbox_key, _checkbox_se);
			}
		});

		SetCheck(R.id.bgm_checkbox_key, _checkbox_bgm);
		findViewById(R.id.bgm_key).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_checkbox_bgm = !_checkbox_bgm;
				SetPreferencesBoolean(PrefKey_Bgm, _checkbox_bgm);
				SetCheck(R.id.bgm_checkbox_key, _checkbox_bgm);
			}
		});

		SetCheck(R.id.fps_checkbox_key, _checkbox_fps);
		findViewById(R.id.fps_key).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_checkbox_fps = !_checkbox_fps;
				SetPreferencesBoolean(PrefKey_Fps, _checkbox_fps);
				SetCheck(R.id.fps_checkbox_key, _checkbox_fps);
			}
		});

		// The depth of field row reflects two preferences at once. It is changed through a
		// single-choice dialog, not a simple toggle.
		SetCheck(R.id.dof_checkbox_key, _checkbox_dof, _checkbox_dof_screenshot);
		findViewById(R.id.dof_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Index 0 means on, 1 means screenshot only and 2 means off. Depth of
						// field on maps to 0 whatever the screenshot flag holds.
						final int str_item[] = { R.string.app_config_dof_on, R.string.app_config_dof_screenshot, R.string.app_config_dof_off, };
						int selIndex = 0;
						if (!_checkbox_dof && _checkbox_dof_screenshot) {
							selIndex = 1;
						} else if (!_checkbox_dof) {
							selIndex = 2;
						}
						DialogFragment dialogFragment = SingleChoiceDialog.newInstanceListener(DialogRequestCode_DofSelectDialog, selIndex, R.string.app_config_dof, str_item, ConfigActivity.this);
						dialogFragment.show(getFragmentManager(), "SingleChoiceDialog");
					}
				});

		SetCheck(R.id.safe_checkbox_key, _checkbox_safe);
		findViewById(R.id.safe_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						_checkbox_safe = !_checkbox_safe;
						SetPreferencesBoolean(PrefKey_SafeMode, _checkbox_safe);
						SetCheck(R.id.safe_checkbox_key, _checkbox_safe);
						// Turning safe mode on also clears HDR. The HDR row stays disabled while
						// safe mode is on.
						if (_checkbox_safe) {
							if (_checkbox_hdr) {
								_checkbox_hdr = false;
								SetPreferencesBoolean(PrefKey_Hdr, _checkbox_hdr);
								SetCheck(R.id.hdr_checkbox_key, _checkbox_hdr);
							}
						}
						findViewById(R.id.hdr_key).setEnabled(!_checkbox_safe);
					}
				});

		// The HDR row is hidden, but the safe mode handler and UpdateDisplayConfigUI still keep
		// its checkmark and enabled state in step.
		findViewById(R.id.hdr_key).setVisibility(View.GONE);
		
		findViewById(R.id.reset_key).setOnClickListener( new View.OnClickListener() {
					public void onClick( View v ) {
						ResetDisplayConfig();
					}
				});

		findViewById(R.id.backup_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Native code reads a level from the local game data, and that level is
						// passed on to the USER backup.
						int level = jniReadLevel(AppStorage
								.GetLocalPath(getApplicationContext()));
						boolean bResult = AppStorage.Backup(
								getApplicationContext(),
								AppStorage.BackupMode.USER, level);
						int result = bResult ? R.string.app_backup_success
								: R.string.app_backup_error;

						String outText = getResources().getString(result);
						outText = outText.replace("[path]", storageDir);
						Toast toast = Toast.makeText(getApplicationContext(),
								outText, Toast.LENGTH_SHORT);
						toast.show();
					}
				});
		// Summary texts carry a [path] placeholder that is filled with the storage directory once
		// at startup.
		replaceTextView(R.id.backup_summary_key, "[path]", storageDir);

		findViewById(R.id.restore_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						DialogFragment dialogFragment = new RestoreGamedataDialog();
						dialogFragment.show(getFragmentManager(), "dialog");
					}
				});
		replaceTextView(R.id.restore_summary_key, "[path]", storageDir);

		findViewById(R.id.online_backup_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ClickOnlineBackup();
					}
				});

		findViewById(R.id.online_restore_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ClickOnlineRestore();
					}
				});

		findViewById(R.id.online_repair_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ClickOnlineRepair();
					}
				});

		findViewById(R.id.sendmail_key).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ClickSendmail();
					}
				});

		UpdateControl();

		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	/**
	 * Replaces the placeholder in the view's current text. After the first call the placeholder is
	 * gone, so calling it again changes nothing.
	 */
	void replaceTextView(int resId, String oldText, String newText) {
		TextView textView = (TextView) findViewById(resId);
		String str = textView.getText().toString();
		str = str.replace(oldText, newText);
		textView.setText(str);
	}

	/**
	 * Starts from the resource string each time instead of the displayed text, so ScanCache can
	 * refresh the size any number of times.
	 */
	void replaceTextView(int resId, int strId, String oldText, String newText) {
		String str = getResources().getString(
				strId);
		TextView textView = (TextView) findViewById(resId);
		str = str.replace(oldText, newText);
		textView.setText(str);
	}

	/**
	 * Lists restore points as label and path pairs. Choosing one restores from its path and shows
	 * a toast with the result. If building the dialog throws, null is returned.
	 */
	public static class RestoreGamedataDialog extends DialogFragment {
		public ArrayList<Pair<String, String>> mRestoreItems = null;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog dialog = null;
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(R.string.app_restore_list);
				mRestoreItems = AppStorage.GetRestoreList(getActivity()
						.getApplicationContext());
				CharSequence items[] = new CharSequence[mRestoreItems.size()];
				for (int i = 0; i < mRestoreItems.size(); i++) {
					items[i] = mRestoreItems.get(i).first;
				}
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mRestoreItems.size() > which) {
							String path = "";
							String msg = "error";
							if (mRestoreItems.size() > which) {
								msg = mRestoreItems.get(which).first;
							}
							if (mRestoreItems.size() > which) {
								path = mRestoreItems.get(which).second;
							}
							boolean bResult = AppStorage.Restore(
									getActivity().getApplicationContext(),
									path);
							if (bResult) {
								// replaceFirst takes a regular expression, so the brackets of the
								// [path] placeholder are escaped.
								Toast.makeText(
										getActivity(),
										getResources()
												.getString(
														R.string.app_restore_success)
												.replaceFirst("\\[path\\]", msg),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(getActivity(),
										getResources()
												.getString(
														R.string.app_restore_error),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				dialog = builder.create();
			} catch (Exception ex) {
			}
			return dialog;
		}
	}

	static final int DialogRequestCode_DofSelectDialog = 0x0111;

	/**
	 * Index 0 does not change the flags directly. It opens the ClickDof confirmation, and only its
	 * OK turns depth of field on. Indexes 1 and 2 are applied and stored at once.
	 */
	public void OnSingleChoiceDialogExit(int requestCode, int selectIndex) {
		if (DialogRequestCode_DofSelectDialog == requestCode) {
			// A negative (cancelled) choice changes nothing.
			if (selectIndex == 0) {
				ClickDof();
			} else if (selectIndex > 0) {
				// These true defaults remain for any index above 2, which turns both flags on.
				boolean bDof = true;
				boolean bDofScreenshot = true;
				switch (selectIndex) {
				case 1:
					bDof = false;
					bDofScreenshot = true;
					break;
				case 2:
					bDof = false;
					bDofScreenshot = false;
					break;
				default:
					break;
				}
				_checkbox_dof = bDof;
				_checkbox_dof_screenshot = bDofScreenshot;
				SetPreferencesBoolean(PrefKey_Dof, _checkbox_dof);
				SetPreferencesBoolean(PrefKey_DofScreenshot,
						_checkbox_dof_screenshot);
				SetCheck(R.id.dof_checkbox_key, _checkbox_dof,
						_checkbox_dof_screenshot);
			}
		}
	}

	/**
	 * The empty section and key name the dialog type, and Id is the string OnExitDialog matches to
	 * route the result. Title and text are given by string name. Button 0 sends the report and
	 * button 1 opens the help link.
	 */
	void ClickSendmail() {
		IniProfile ini = new IniProfile();
		ini.putString("", "", "ConfirmDialog");
		ini.putString("", "Id", "Sendmail");
		ini.putString("Dialog", "Title", "app_sendmail_category");
		ini.putString("Dialog", "Text", "dlg_text_sendmail");
		ini.putInt("Dialog", "TextGravity", Gravity.LEFT);
		ini.putInt("Dialog", "Button", 2);
		ini.putString("Button0", "Title", "dlg_button_ok");
		ini.putString("Button1", "Title", "app_menu_help");
		DialogFragment dialogFragment = ConfirmDialog.newInstanceListener(ini,
				ConfigActivity.this);
		dialogFragment.show(getFragmentManager(), "ConfirmDialog");
	}

	/**
	 * Confirmation shown before depth of field is switched fully on. It carries the Caution flag,
	 * and its OK result is handled under the Dof id in OnExitDialog.
	 */
	void ClickDof() {
		IniProfile ini = new IniProfile();
		ini.putString("", "", "ConfirmDialog");
		ini.putString("", "Id", "Dof");
		ini.putBoolean("", "Caution", true);
		ini.putString("Dialog", "Text", "dlg_text_dof");
		ini.putInt("Dialog", "TextGravity", Gravity.LEFT);
		ini.putInt("Dialog", "Button", 2);
		ini.putString("Button0", "Title", "dlg_button_ok");
		ini.putString("Button1", "Title", "dlg_button_cancel");
		DialogFragment dialogFragment = ConfirmDialog.newInstanceListener(ini, ConfigActivity.this);
		dialogFragment.show(getFragmentManager(), "ConfirmDialog");
	}

	/**
	 * The id serves both as the Id that OnExitDialog matches and as the fragment tag. Only the
	 * repair dialog gets the Warning flag.
	 */
	void ShowOnlineDialog(String id, String title, String text) {
		IniProfile ini = new IniProfile();
		ini.putString("", "", "ConfirmDialog");
		ini.putString("", "Id", id);
		if ("OnlineRepair".compareTo(id) == 0) {
			ini.putBoolean("", "Warning", true);
		}
		ini.putString("Dialog", "Title", title);
		ini.putString("Dialog", "Text", text);
		ini.putInt("Dialog", "TextGravity", Gravity.LEFT);
		ini.putInt("Dialog", "Button", 2);
		ini.putString("Button0", "Title", "dlg_button_ok");
		ini.putString("Button1", "Title", "dlg_button_cancel");
		DialogFragment dialogFragment = ConfirmDialog.newInstanceListener(ini,
				ConfigActivity.this);
		dialogFragment.show(getFragmentManager(), id);
	}

	final String DlgId_OnlineBackup = "OnlineBackup";
	final String DlgId_OnlineRestore = "OnlineRestore";
	final String DlgId_OnlineRepair = "OnlineRepair";

	void ClickOnlineBackup() {
		ShowOnlineDialog(DlgId_OnlineBackup, "app_online_backup",
				"app_online_backup_text");
	}

	void ClickOnlineRestore() {
		ShowOnlineDialog(DlgId_OnlineRestore, "app_online_restore",
				"app_online_restore_text");
	}

	void ClickOnlineRepair() {
		ShowOnlineDialog(DlgId_OnlineRepair, "app_online_repair",
				"app_online_repair_text");
	}

	/**
	 * Result 0 is the first button, OK, for every dialog here. Other results do nothing, except
	 * for Sendmail, where 1 opens the help link.
	 */
	public void OnExitDialog(int result, IniProfile ini) {
		String id = ini.getString("", "Id", "");
		if (id.compareTo(DlgId_OnlineBackup) == 0) {
			if (result == 0) {
				// The chooser offers only accounts of the com.google type. Its result, with the
				// chosen name in the authAccount extra, arrives in onActivityResult under the
				// matching request code.
				Intent intent = AccountManager.newChooseAccountIntent(null,
						null, new String[] { "com.google" }, false, null, null,
						null, null);
				startActivityForResult(intent, RequestCode_Upload);
			}
		} else if (id.compareTo(DlgId_OnlineRestore) == 0) {
			if (result == 0) {
				Intent intent = AccountManager.newChooseAccountIntent(null,
						null, new String[] { "com.google" }, false, null, null,
						null, null);
				startActivityForResult(intent, RequestCode_Download);
			}
		} else if (id.compareTo(DlgId_OnlineRepair) == 0) {
			if (result == 0) {
				SupportDownload();
			}
		} else if (id.compareTo("Sendmail") == 0) {
			switch (result) {
			case 0: {
				// Only the first 8 characters of the support id go into the mail. The log upload
				// starts right after the mail is handed off.
				String userid = " #" + _support_id.substring(0, 8);
				AppStorage.ReportMail(this, R.string.app_sendmail_subject,
						R.string.app_sendmail_text, userid);
				SupportUpload();
				break;
			}
			case 1:
				Uri uri = Uri.parse(getResources().getString(
						R.string.app_url_sendmail));
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;
			}
		} else if (id.compareTo("Dof") == 0) {
			if (result == 0) {
				_checkbox_dof = true;
				_checkbox_dof_screenshot = true;
				SetPreferencesBoolean(PrefKey_Dof, _checkbox_dof);
				SetPreferencesBoolean(PrefKey_DofScreenshot,
						_checkbox_dof_screenshot);
				SetCheck(R.id.dof_checkbox_key, _checkbox_dof,
						_checkbox_dof_screenshot);
			}
		}
	}

	/**
	 * Redraws every display setting from the fields and reapplies the rule that safe mode disables
	 * HDR.
	 */
	void UpdateDisplayConfigUI() {
		SetCheck(R.id.fps_checkbox_key, _checkbox_fps);
		SetCheck(R.id.dof_checkbox_key, _checkbox_dof, _checkbox_dof_screenshot);
		SetCheck(R.id.safe_checkbox_key, _checkbox_safe);
		SetCheck(R.id.hdr_checkbox_key, _checkbox_hdr);
		findViewById(R.id.hdr_key).setEnabled(!_checkbox_safe);
	}

	/**
	 * Writes the display defaults, then lets AutoConfig override safe mode and HDR, then reads
	 * everything back into the fields. apply() updates the shared in-memory preferences
	 * immediately, so the reads below see the new values without waiting for disk. AutoConfig
	 * changes anything only while its stored counter is below PrefDef_AutoConfig.
	 */
	void ResetDisplayConfig() {
		Context context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PrefKey_Fps, false);
		editor.putBoolean(PrefKey_Dof, false);
		editor.putBoolean(PrefKey_DofScreenshot,true);
		editor.putBoolean(PrefKey_SafeMode, false);
		editor.putBoolean(PrefKey_Hdr, false);
		editor.apply();
		AutoConfig(context);
	    prefs = PreferenceManager.getDefaultSharedPreferences(context);
		_checkbox_fps = prefs.getBoolean(PrefKey_Fps, false);
		_checkbox_dof = prefs.getBoolean(PrefKey_Dof, false);
		_checkbox_dof_screenshot = prefs.getBoolean(PrefKey_DofScreenshot,true);
		_checkbox_safe = prefs.getBoolean(PrefKey_SafeMode, false);
		_checkbox_hdr = prefs.getBoolean(PrefKey_Hdr, false);
		UpdateDisplayConfigUI();
	}
	
	/**
	 * Runs once per counter value. When the stored auto_config is below PrefDef_AutoConfig, it
	 * chooses safe mode from the stored GL strings, then stores PrefDef_AutoConfig so later calls
	 * skip the check. Safe mode and HDR are written only when safe mode is chosen. Otherwise their
	 * existing values stay.
	 */
	static public void AutoConfig(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int auto_config = pref.getInt(PrefKey_AutoConfig , 0);
		if ( auto_config < PrefDef_AutoConfig ) {
			String GL_RENDERER = pref.getString("GL_RENDERER" , "");
			String GL_EXTENSIONS = pref.getString("GL_EXTENSIONS" , "");
			boolean bSafeMode = false;
			boolean bHdr = false;
			// Safe mode is chosen when the stored GL_EXTENSIONS string does not contain this
			// extension token. With nothing stored, the string is empty and safe mode is chosen.
			if ( !GL_EXTENSIONS.contains("GL_EXT_color_buffer_half_float") ) {
				bSafeMode = true;
				bHdr = false;
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(PrefKey_AutoConfig , PrefDef_AutoConfig);
			if ( bSafeMode ) {
				editor.putBoolean(ConfigActivity.PrefKey_SafeMode, bSafeMode);
				editor.putBoolean(ConfigActivity.PrefKey_Hdr, bHdr);
			}
			editor.apply();
		}
	}
}
