/*
 * Manages where the app's game data file and its copies live on device storage: it resolves and
 * caches storage roots, makes backups with rotation, lists backups for restore and copies one
 * back, and builds a diagnostic zip report that can be sent by mail. All state is in static fields
 * that are filled lazily and then reused for the rest of the process: the root, backup and log
 * directory paths, the old-style root with its candidate list, and the Watchdog logger.
 * GetStorageDirectoryRootOldVer fills the candidate list that GetRestoreList scans and the
 * numbered list text that ReportZip writes into the report. ReportMail calls ReportZip, which also
 * leaves the data file as Base64 text in gamedata_b64txt for use as a mail body when the zip
 * cannot be made. Backup reads from GetLocalPath and Restore writes to it, so both work on the
 * same private data file.
 */
package com.gmail.g30310.planet.core01;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppStorage {

	/**
	 * Log file name and log tag handed to the Watchdog constructor when the shared logger is first
	 * created.
	 */
	private static String LOGFNAME = "storage";
	private static String TAG = "RIX";

	/**
	 * Set only on the first GetStorageBackupDirectory call and never changed after that; it stays
	 * empty until then, which is what GetStorageBackupDirectoryCache returns before that call.
	 */
	private static String mStorageBackupDirectory = "";
	/**
	 * Filled by GetStorageDirectoryRootOldVer with one "index:path" line per candidate, " *"
	 * marking the chosen one; stays empty until that scan runs, and ReportZip copies it into the
	 * report.
	 */
	private static String mStorageDirectoryListString = "";

	/**
	 * Cached root from GetStorageDirectoryRoot; an empty string means it has not been resolved
	 * yet.
	 */
	private static String mStorageDirectoryRootNew = "";
	/**
	 * Cached result of GetStorageDirectoryRootOldVer; an empty string means the probe scan has not
	 * run yet.
	 */
	private static String mStorageDirectoryRootOld = "";

	/**
	 * All candidate roots from the old-style scan, in probe order; GetRestoreList also looks for
	 * backups under each of them.
	 */
	private static ArrayList<String> mRestoreDirectoryList = new ArrayList<String>();


	/**
	 * Created once by Watchdog_Init, and only when a non-null context is passed; until then, calls
	 * that pass a null context log nothing.
	 */
	static Watchdog mWatchdog = null;

	//Initialized?
	static boolean mInitEnvironment = false;

	//yyyy-MM-dd kk:mm:ss
	static String _lastUpdateTime = "";


	//Game Data File Backup
	public enum BackupMode{
		/**
		 * Automatic backup: at most one per calendar day, skipped for level 1 or lower, and named
		 * with the auto suffix.
		 */
		AUTO,
		/**
		 * User backup: named with a timestamp to the second and the user suffix, so repeated
		 * backups do not collide.
		 */
		USER,
		/**
		 * Copies the data to a private "dropbox.tmp" in the app's files area rather than to the
		 * backup directory, and skips rotation.
		 */
		DROPBOX,
	}
	/**
	 * Checked after each non-DROPBOX backup; only one file is deleted per call, so with 31
	 * matching files one goes and 30 remain.
	 */
	static final int MAX_BACKUP_COUNT = 30; //Backup数

	//Log File Directory
	static String mStorageLogDirectory = "";


	/**
	 * Cleared at the start of each Backup and set to the destination just before the copy, so
	 * after a failed copy it still names the intended target.
	 */
	public static String mLastBackupPath = "";

	/**
	 * Written by ReportZip: Base64 of the data file, or the data file path itself when the file is
	 * missing or cannot be read.
	 */
	static String gamedata_b64txt = ""; //エラー通知用に、ゲームデータをbase64でテキスト化する

	//+++++++++++++++++++++++++++++++++++
	//Apkの最終更新日時をyyyy-MM-dd kk:mm:ssで返す
	static String GetPackageInfoLastUpdateTime(final Context context) {
		// The first result is cached, including the fallback text, so a failed lookup is not
		// retried later in the process.
		if (!_lastUpdateTime.isEmpty()) {
			return _lastUpdateTime;
		} else {
			String rv = "0000-00-00 00:00:00";
			try {
				final String PackageName = context.getPackageName();
				final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PackageName, PackageManager.GET_META_DATA);
				Date date = new Date(packageInfo.lastUpdateTime);
				// "kk" is the 1-24 hour field, so a time just after midnight prints its hour as 24
				// rather than 00.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
				rv = format.format(date);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			_lastUpdateTime = rv;
			return rv;
		}
	}


	//+++++++++++++++++++++++++++++++++++
	//Watchdog
	static boolean Watchdog_Init(Context context) {
		// With a null context no logger can be made, so the answer only tells whether an earlier
		// call already created one.
		if (context == null) {
			return (mWatchdog == null) ? false : true;
		}
		if (mWatchdog == null) {
			mWatchdog = new Watchdog(context, TAG, LOGFNAME);
		}
		return (mWatchdog == null) ? false : true;
	}

	/**
	 * Each message goes to the Watchdog file writer first and is then also logged at info level.
	 */
	static void Watchdog_Write(Context context, String str) {
		if (Watchdog_Init(context)) {
			mWatchdog.Write(context, str);
			mWatchdog.Log_i(str);
		}
	}

	static void Watchdog_Log_i(Context context, String str) {
		if (Watchdog_Init(context)) {
			mWatchdog.Log_i(str);
		}
	}

	static void Watchdog_Log_e(Context context, String str) {
		if (Watchdog_Init(context)) {
			mWatchdog.Log_e(str);
		}
	}

	//+++++++++++++++++++++++++++++++++++
	//Initialize all datas/files
	static void InitEnvironment(final Context context) {

		// The permission is checked before the flag is set, so a call made while permission is
		// denied leaves the flag clear and a later call can still do the setup.
		if (CheckPermission(context) == false) {
			return;
		}

		if (mInitEnvironment) {
			return;
		}
		// The flag is set before any work is done, so a failure further down is not retried in
		// this process.
		mInitEnvironment = true;

		Watchdog_Log_i(context, "InitEnvironment");

		try {
			//バージョンコードが前回と異なっていた場合は保存しておく
			SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
			// Stores the installed versionCode under "gamedatamanager_code" whenever it differs
			// from the stored one; any failure here is ignored and setup goes on.
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
			if (shPref.getInt("gamedatamanager_code", -1) != versionCode) {
				SharedPreferences.Editor editor = shPref.edit();
				editor.putInt("gamedatamanager_code", versionCode);
				editor.commit();
			}
		} catch (Exception e) {
		}


		// Storage Root Folder Init
		// app_directory
		//    +- app_gamedata_directory
		//    +- app_log_directory
		//    +- Temp
		try {
			// Resolving the root here also caches it in mStorageDirectoryRootNew for every later
			// path helper.
			String rootpath = AppStorage.GetStorageDirectoryRoot(context);
			String gamedatapath = GetStorageDirectory(context, rootpath);
			String temppath = GetStorageTempDirectory(context, rootpath);

			// Nothing is created when the root is missing; otherwise the game data and Temp
			// directories are made. The log directory is left to GetStorageLogDirectory.
			if (AppStorage.Exists(rootpath) == false) {
				return;
			}
			if (AppStorage.MakeDirectories(gamedatapath) == false) {
				return;
			}
			if (AppStorage.MakeDirectories(temppath) == false) {
				return;
			}

		} catch (Exception e) {
			String message = "InitEnvironment:" + e.getMessage();
			Watchdog_Write(context, message);
		}
	}

	//+++++++++++++++++++++++++++++++++++

	// アプリ内の保存先ルート（getFilesDir()のパッケージ名までの部分）
	public static String GetLocalDirectory(final Context context) {
		// Cuts the files-dir path just after the first occurrence of the package name, e.g.
		// "/data/user/0/pkg/files" with package "pkg" gives "/data/user/0/pkg".
		String temp = context.getFilesDir().getPath();
		String key = context.getPackageName();
		int index = temp.indexOf(key);
		String rv = temp.substring(0, index + key.length());
		return rv;
	}

	// "../" + ゲームデータファイル名
	public static String GetBackupSourcePath0(final Context context) {
		// The result is relative, one level above whatever directory it is resolved against.
		String rv = "../" + context.getResources().getString(R.string.gamedata_fname);
		return rv;
	}

	// アプリ内データ保存パス
	public static String GetLocalPath(final Context ctx) {
		// The working data file: Backup copies from it, Restore overwrites it, and ReportZip packs
		// it.
		String rv = ctx.getFilesDir().getPath() + "/" + ctx.getResources().getString(R.string.gamedata_fname);
		return rv;
	}

	public static boolean CheckPermission(final Context context) {
		// Only write access to external storage is checked; no other permission affects the
		// result.
		if (PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		} 
		return true;
	}	


	// バックアップディレクトリ（キャッシュ済みの値）
	public static String GetStorageBackupDirectoryCache() {
		// Returns an empty string until GetStorageBackupDirectory has run once.
		return mStorageBackupDirectory;
	}
	// ストレージルート（キャッシュ済みの値）
	public static String GetStorageDirectoryRootCache() {
		// Returns an empty string until GetStorageDirectoryRoot has run once.
		return mStorageDirectoryRootNew;
	}

	// ゲームデータ保存ディレクトリ（アプリデフォルト）
	public static String GetStorageDirectory(final Context context) {
		return GetStorageDirectory(context, GetStorageDirectoryRoot(context));
	}
	// ルート + app_directory + app_gamedata_directory を返す
	public static String GetStorageDirectory(final Context context, String rootpath) {
		// Pure string building with no existence check: root "/R", app_directory "A" and
		// app_gamedata_directory "G" give "/R/A/G".
		String path = rootpath + "/" + context.getResources().getString(R.string.app_directory);
		path = path +"/" + context.getResources().getString(R.string.app_gamedata_directory);
		return path;
	}


	// テンポラリディレクトリ（アプリデフォルト）
	public static String GetStorageTempDirectory(final Context context) {
		return GetStorageTempDirectory(context, GetStorageDirectoryRoot(context));
	}
	public static String GetStorageTempDirectory(final Context context, String rootpath) {
		// Same layout as the game data directory but with a fixed "Temp" leaf, e.g. "/R/A/Temp".
		String path = rootpath + "/" + context.getResources().getString(R.string.app_directory);
		path = path + "/Temp";
		return path;
	}

	//GetStorageDirectoryRootOldVer()で作成したストレージ候補一覧の文字列
	public static String GetStorageDirectoryListString() {
		return mStorageDirectoryListString;
	}


	//getExternalFilesDirs()の先頭をストレージルートとして返す
	public static String GetStorageDirectoryRoot(final Context context) {

		//既に実行済みならすぐに帰る
		if(mStorageDirectoryRootNew.length()>0){
			return mStorageDirectoryRootNew;
		}

		// Only the first entry of getExternalFilesDirs is used, and it is cached, so later calls
		// never query again, even with a different context.
		File[] paths = context.getExternalFilesDirs(null);
		mStorageDirectoryRootNew = paths[0].toString();
		return mStorageDirectoryRootNew;
	}


	//GetStorageDirectoryRoot()の旧バージョン（Environment.getExternalStorageDirectory()と環境変数から書き込み可能なルートを探す）
	public static String GetStorageDirectoryRootOldVer(final Context context) {

		// 既に実行済みならすぐに帰る
		if(mStorageDirectoryRootOld.length()>0){
			return mStorageDirectoryRootOld;
		}

		// 内部ストレージ
		String internal = Environment.getExternalStorageDirectory().toString();

		// external storages
		Map<String, String> map = System.getenv();

		// Fixed secondary paths; they are put at the front of the probe order, in this order.
		List<String> externalStorages = new ArrayList<String>();
		externalStorages.add("/mnt/sdcard/external_sd");
		externalStorages.add("/mnt/extSdCard");
		externalStorages.add("/storage/ext_sd");

		// The primary external storage path; it is put last, so it is tried only after every other
		// candidate.
		List<String> primaryExternalStorages = new ArrayList<String>();
		primaryExternalStorages.add(internal);

		//環境変数のうち名前に"STORAGE"を含むものからストレージ候補を取得
		Iterator iterator = map.keySet().iterator();
		// A set, so the same path coming from several environment variables is probed only once.
		HashSet<String> storageCandidates= new HashSet<String>();
		while(iterator.hasNext()) {
			String keyName = (String)iterator.next();
			// Any variable whose name contains "STORAGE" counts; a value with ':' is split into
			// its parts, so "A:B" adds both "A" and "B".
			if(keyName.indexOf("STORAGE")!=-1){
				String value = map.get(keyName);
				if(value.indexOf(":")!=-1){
					//":"で区切る
					String[] list=value.split(":");
					for (int i=0; i<list.length; i++) {
						storageCandidates.add(list[i]);
					}
				} else {
					storageCandidates.add(map.get(keyName));
				}
			}
		}

		//既知の候補以外を取得
		List<String> trueExternalStorages = new ArrayList<String>();
		for (String externalStorage : storageCandidates) {
			// Drops candidates equal to a fixed or primary path, because those lists are added
			// separately below.
			if ( (externalStorages.indexOf(externalStorage) == -1) && (primaryExternalStorages.indexOf(externalStorage) == -1) ) {
				trueExternalStorages.add(externalStorage);
			}
		}

		//パスの長い順、同じ長さなら降順
		class StorageDirectoryComparator implements Comparator<String> {
			/**
			 * Longer paths sort first, and equal lengths sort in reverse string order, e.g.
			 * "/b/xy" before "/a", and "/b" before "/a".
			 */
			public int compare(String o1, String o2) {
				int rv = 0;
				if(o1.length()==o2.length()){
					rv = o2.compareTo(o1);
				} else {
					rv = (o1.length() > o2.length()) ? -1 : 1;
				}
				return rv;
			}
		}
		Collections.sort(trueExternalStorages, new StorageDirectoryComparator());
		// Inserting at index i, with i going up, puts the fixed paths at the front in their
		// declared order, giving: fixed paths, sorted environment paths, then the primary path.
		int i = 0;
		for (String path : externalStorages) {
			trueExternalStorages.add(i, path);
			i++;
		}
		for (String path : primaryExternalStorages) {
			trueExternalStorages.add(path);
		}

		// Kept for GetRestoreList, so backups under any candidate root can still be found even if
		// that root is not chosen.
		mRestoreDirectoryList.clear();
		mRestoreDirectoryList.addAll(trueExternalStorages);

		// The primary path is used when no candidate passes the write probe.
		String storageDirectoryRoot = internal;

		//書き込みできる最初の候補を選ぶ
		for (String path : trueExternalStorages) {
			// The probe makes the game data directory under the candidate, creates a fixed-name
			// file, writes the current time to it and deletes it. The first candidate that does
			// all of this wins, and an IOException moves on to the next one. Directories made on
			// candidates tried earlier stay behind.
			String rootdir = GetStorageDirectory(context, path);
			String testfile = rootdir + "/BB004461-2068-4AF0-BBB4-8C4AA664DCA1.txt";
			File test = new File(testfile);
			try {
				AppStorage.MakeDirectories(rootdir);
				test.createNewFile();
				if (test.canWrite()) {
					FileWriter filewriter = new FileWriter(test);
					filewriter.append(String.valueOf(System.currentTimeMillis()));
					filewriter.close();
					test.delete();
										
					//書き込み成功
					storageDirectoryRoot = path;
					break;
				} else {
					continue;
				}
			} catch (IOException ex) {
				continue;
			}
		}

		//ルートディレクトリとして設定
		mStorageDirectoryRootOld = storageDirectoryRoot;

		//候補一覧を作成（選択されたものに" *"）
		i = 0;
		// The list text is rebuilt from scratch, e.g. a chosen third candidate appears as
		// "2:/some/path *", and each line is also logged.
		mStorageDirectoryListString ="";
		for (String path : trueExternalStorages) {
			String log = path;
			if(log.compareTo( mStorageDirectoryRootOld )==0){ log += " *"; }
			Watchdog_Log_i( context, Integer.toString(i)+":"+log );
			mStorageDirectoryListString += Integer.toString(i)+":"+log+"\n";
			i++;
		}

		return storageDirectoryRoot;
	}


	//指定されたパスのファイルが存在しているかを確認する
	static boolean Exists(String path) {
		File file = new File(path);
		boolean bExists = file.exists();
		return bExists;
	}

	//指定したパスのファイルからCRCを返す
	static long FileCRC(String filename) throws IOException {
		// Reads the file one byte at a time through a buffer into a CRC32; an IOException from
		// opening or reading goes to the caller.
		CRC32 crc = new CRC32();
		BufferedInputStream input = new BufferedInputStream( new FileInputStream(new File(filename)));
		int c; 
		while ((c = input.read()) != -1) {
			crc.update(c);
		}
		input.close();
		return crc.getValue();
	}


	//指定されたパスのファイルを削除する
	public static boolean DeleteFile(String path) {
		// Success is judged by whether the path still exists, not by delete()'s return value, so a
		// path that never existed also returns true. Logging uses a null context, so it only
		// appears once the Watchdog already exists.
		try {
			Watchdog_Log_i(null, "DeleteFile(" + path + ")");
			File file = new File(path);
			file.delete();

			file = new File(path);
			if (file.exists()) {
				Watchdog_Log_e(null, "DeleteFile(" + path + ") exists");
				return false;
			}

		} catch (Exception e) {
			Watchdog_Log_e(null, "DeleteFile(" + path + ")" + e.toString());
			return false;
		}
		return true;
	}

	//ファイルをコピーする
	public static boolean CopyFile(String sFullPath, String tFullPath, boolean bUpdateTime) {
		// The target is opened with FileOutputStream, which creates or truncates it, and the whole
		// source is handed to transferTo in one call. Channels and streams are closed on both the
		// success and failure paths, and errors while closing are ignored. Any exception is logged
		// and gives false.
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel fcin = null;
		FileChannel fcout = null;
		try {
			fis = new FileInputStream(sFullPath);
			fos = new FileOutputStream(tFullPath);
			fcin = fis.getChannel();
			fcout = fos.getChannel();

			long size = fcin.size();
			fcin.transferTo(0, size, fcout);
			if (fcin != null) {
				try {
					fcin.close();
				} catch (IOException e) {
				}
			}
			if (fcout != null) {
				try {
					fcout.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}

			// Copies the source's modification time onto the target; a failure here returns false
			// even though the bytes were already copied.
			if (bUpdateTime) {
				try {
					File sFile = new File(sFullPath);
					File tFile = new File(tFullPath);
					long nSrcTime = sFile.lastModified();
					tFile.setLastModified(nSrcTime);
				} catch (Exception e) {
					return false;
				}
			}
		} catch (Exception e) {
			String message = "ERROR CopyFile(, " + sFullPath + "," + tFullPath + ") " + e.toString();
			Watchdog_Log_e(null, message);
			if (fcin != null) {
				try {
					fcin.close();
				} catch (IOException err) {
				}
			}
			if (fcout != null) {
				try {
					fcout.close();
				} catch (IOException err) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException err) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException err) {
				}
			}
			return false;
		}
		return true;
	}

    //ディレクトリが無ければ作成する
    static boolean MakeDirectories(String path){
		try {
			// An existing path counts as success even when it is a regular file; mkdirs also
			// creates missing parents.
			if (Exists(path) == false) {
				if (!new File(path).mkdirs()) {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
    }


	//指定したPathのPermissionを変更する
	//android.os.FileUtils.setPermissions をリフレクションで呼ぶ
    static boolean SetPermission(final Context context, String path, int mode) {
    	// Calls android.os.FileUtils.setPermissions(path, mode, -1, -1) through reflection. Any
    	// Throwable, such as a missing class or method, gives false, while the method's own return
    	// code is only logged and does not affect the result.
    	try {
			Class<?> myClass = Class.forName("android.os.FileUtils");
			Method myMeth = myClass.getMethod("setPermissions", String.class, int.class, int.class, int.class);
			int rv = (Integer) myMeth.invoke(null, path, mode, -1, -1);
			Watchdog_Log_i(context, "FileUtils.setPermissions rv=" + rv);
        } catch (Throwable e) {
			e.printStackTrace();
			return false;
		}

		return true;
    }


	/**
	 * The path is cached after the first call, and the directory is made with mkdirs, whose result
	 * is not checked.
	 */
	static String GetStorageLogDirectory(Context context) {

		//既に実行済みならすぐに帰る
		if(mStorageLogDirectory.isEmpty() == false){
			return mStorageLogDirectory;
		}

		String rootpath = AppStorage.GetStorageDirectoryRoot(context);
		String directory = rootpath + "/" + context.getResources().getString(R.string.app_directory);
		directory = directory + "/" + context.getResources().getString(R.string.app_log_directory);
		if (AppStorage.Exists(directory) == false) {
			new File(directory).mkdirs();
		}
		mStorageLogDirectory = directory;
		return directory;
	}


	/**
	 * The path returned is always recomputed and equals GetStorageDirectory(context), but the
	 * cache field is set only once. mkdir makes a single level, so it only succeeds if the app
	 * directory already exists.
	 */
	static String GetStorageBackupDirectory(Context context){
		//get ExternalFiles Root Directory
		String rootpath = AppStorage.GetStorageDirectoryRoot(context);
		String V1_Directory = rootpath + "/" + context.getResources().getString(R.string.app_directory);
		String directory = V1_Directory + "/" + context.getResources().getString(R.string.app_gamedata_directory);
		if(mStorageBackupDirectory.isEmpty()){
			mStorageBackupDirectory = directory;
			if (AppStorage.Exists(directory) == false) {
				new File(directory).mkdir();
			}
		}
		return directory;
	}


	///////////////////////////////////////////////////////////////////////
	//　バックアップ復元

	// バックアップ > データが保存されているディレクトリに自動・ユーザーのバックアップを保存
	static boolean Backup(final Context context, AppStorage.BackupMode backupmode, int level) {

		//Is AutoBackup valid?
		if (AppStorage.BackupMode.AUTO == backupmode) {
			// An AUTO request for level 1 or below returns before mLastBackupPath is touched.
			if (level <= 1) {
				return false;
			}
		}

		mLastBackupPath = "";

		final boolean bAutoBackup = (AppStorage.BackupMode.AUTO == backupmode) ? true : false;
		final boolean bDropboxBackup = (AppStorage.BackupMode.DROPBOX == backupmode) ? true : false;

		//Result
		boolean rv = false;
		String fname = "";

		try {
			final String storageRootPath = AppStorage.GetStorageDirectoryRoot(context);
			final String storagePath = AppStorage.GetStorageBackupDirectory(context);
			// DROPBOX mode gets the user suffix here, but that suffix only matters for rotation,
			// which DROPBOX skips.
			final String suffix = context.getResources().getString(bAutoBackup ? R.string.gamedata_suffix_auto : R.string.gamedata_suffix_user);
			// Used only to format modification times in log lines.
			final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			//ディレクトリの存在を確認
			if (AppStorage.Exists(storageRootPath) == false) {
				// A missing storage root stops the backup, while a missing backup directory is
				// created just below.
				return rv;
			} 
			if (AppStorage.Exists(storagePath) == false) {
				File dir = new File(storagePath);
				if (!dir.mkdirs()) {
					return rv;
				}
			} 

			//コピー先の作成
			if (bDropboxBackup) {
				// openFileOutput creates or truncates the private "dropbox.tmp", which is closed
				// at once so that only its path is used as the copy target.
				FileOutputStream stream = context.openFileOutput("dropbox.tmp",
						Context.MODE_PRIVATE);
				stream.close();
				String srcPath = context.getFileStreamPath("dropbox.tmp").getPath();
				mLastBackupPath = srcPath;
				Watchdog_Write(context, "[backup-dropbox] " + srcPath);
				if (AppStorage.CopyFile(AppStorage.GetLocalPath(context), srcPath, false) == true) {
					rv = true;
				} else {
					return rv;
				}
			} else {

				// コピー先ファイル名は 日付_Lvレベル + サフィックス
				final String dstPath = storagePath + "/" + (new SimpleDateFormat(bAutoBackup ? "yyyyMMdd" : "yyyyMMddHHmmss").format(new Date())) + "_Lv" + Integer.toString(level) + suffix;
				final String srcPath = AppStorage.GetLocalPath(context);

				//自動バックアップで同じ日付のファイルがある場合はコピーを行わない
				if (bAutoBackup) {
					// A same-day automatic backup already exists, so nothing is copied and the
					// result is false.
					if (Exists(dstPath)) {
						Watchdog_Log_i(context, "[backup] cancel " + dstPath);
						return rv;
					}
				}

				mLastBackupPath = dstPath;
				Watchdog_Write(context, "[backup] " + dstPath);
				if (AppStorage.CopyFile(srcPath, dstPath, false) == true) {
					rv = true;
				} else {
					return rv;
				}
			}

			//MAX_BACKUP_COUNT個を超える場合の自動削除
			if (bDropboxBackup == false) {
				// Only files ending in the current mode's suffix are counted, so AUTO and USER
				// backups rotate separately. With FileSort's name order and date-first names, the
				// first match is the oldest one.
				int count = 0;
				File dir = new File(storagePath);
				File[] listFiles = dir.listFiles();
				Arrays.sort(listFiles, new FileSort());
				for (int i = 0; listFiles != null && i < listFiles.length; i++) {
					File f = listFiles[i];
					String filename = f.toString();
					if (filename.endsWith(suffix)) {
						String message = "(" + sd.format(f.lastModified()) + ") " + f.toString();
						Watchdog_Log_i(context, message);
						count++;
						if (fname.isEmpty()) {
							fname = f.toString();
						}
					}
				}

				//ファイル名順で最初のもの（最も古い日付）を自動削除
				if (count > MAX_BACKUP_COUNT) {
					// Deletes only the single oldest match. If the delete fails, that is logged
					// and the method still returns true.
					Watchdog_Log_i(context, "[" + sd.format(0) + "] " + fname);
					Watchdog_Write(context, "[auto delete] " + fname);
					File file = new File(fname);
					if (file.delete() == false) {
						Watchdog_Write(context, "ERROR: can't delete " + fname);
					}
				}
			}

			//終了
			return true;

		} catch (Exception e) {
			// Any exception, such as a failed open of dropbox.tmp, is logged and the method
			// returns false.
			Watchdog_Write(context, "Backup " + e.getMessage());
		}

		return false;
	}


	//	リストア > データが保存されているディレクトリを検索し、リストア項目を作成
	static ArrayList<Pair<String, String>> GetRestoreList(final Context context){
		ArrayList<Pair<String, String>> rv = new ArrayList<Pair<String, String>>();
		try {
			ArrayList<Pair<Long, Pair<String, String>>> results = new ArrayList<Pair<Long, Pair<String, String>>>();

			// Calling GetStorageDirectoryRootOldVer here also runs the one-time probe scan, which
			// fills mRestoreDirectoryList for the loop below.
			String dirStorageRoot = GetStorageDirectory(context, GetStorageDirectoryRoot(context));
			String dirSD = GetStorageDirectory(context, Environment.getExternalStorageDirectory().toString());
			String dirSDOld = GetStorageDirectory(context, GetStorageDirectoryRootOldVer(context));

			String autoSuffix = context.getResources().getString(R.string.gamedata_suffix_auto);
			String autoBackupSuffix = context.getResources().getString(R.string.app_autobackup_suffix);
			String gamedataExt = context.getResources().getString(R.string.gamedata_ext);
			// The resource pattern used to format modification times in the list titles.
			SimpleDateFormat modSD = new SimpleDateFormat(context.getResources().getString(R.string.gamedata_list_fmt));

			//+++++++++++++++++++++++++++++++++++
			HashSet<String> ObbAndroidDirs= new HashSet<String>();
			// Holds bare file names, so a backup with the same name in two directories is listed
			// only once; which copy is kept depends on the set's iteration order.
			HashSet<String> FilesNameList= new HashSet<String>();

			// Adding the paths to a set drops identical directory strings before any directory is
			// scanned.
			ObbAndroidDirs.add(dirSD);
			ObbAndroidDirs.add(dirSDOld);

			//+++++++++++++++++++++++++++++++++++
			//現在
			ObbAndroidDirs.add(dirStorageRoot);

			//+++++++++++++++++++++++++++++++++++
			//旧バージョンのストレージ候補
			try {
				// Adds the game data directory under every old-style candidate root.
				for (String path : mRestoreDirectoryList) {
					ObbAndroidDirs.add(GetStorageDirectory(context, path));
				}
			} catch (Exception e) {
			}

			for (String dir : ObbAndroidDirs) {
				File[] listFiles;
				try {
					File dirobj = new File(dir);
					listFiles = dirobj.listFiles();
				} catch (Exception e) {
					// A directory that fails is skipped, and the rest are still scanned.
					continue;
				}
				try {
					for (int i = 0; listFiles != null && i < listFiles.length; i++) {
						File f = listFiles[i];

						//Extension Check
						String filename = f.toString();
						// Only files whose path ends with the game data extension are listed.
						if (filename.endsWith(gamedataExt) == false) {
							continue; //gamedataExt以外
						}

						//Duplicate?
						String key = f.getName();
						if (FilesNameList.contains(key) == true) {
							continue; //重複
						} else {
							FilesNameList.add(key);
						}

						long modTime = f.lastModified(); //ミリ秒
						String addInfo = "";
						String szTitle;
						try {
							//ファイル名の"Lv"から"_"までを表示に追加
							String fname = filename;
							// Takes the text from the first "Lv" in the full path up to the next
							// "_", e.g. ".../X_Lv12_y" gives "  Lv12". With no "_" after it,
							// substring throws, the exception is caught, and addInfo stays empty.
							int levelIndex = fname.indexOf("Lv");
							if(levelIndex!=-1){
								fname = fname.substring(levelIndex);
								int Uidx = fname.indexOf("_");
								fname = fname.substring(0,Uidx);
								addInfo = "  "+fname;
							}
						} catch (Exception e) {
						}

						//LastModified
						if (f.toString().endsWith(autoSuffix)) {
							// Automatic backups get the auto label in parentheses after the time
							// and level.
							szTitle = modSD.format(modTime) + addInfo + "  (" + autoBackupSuffix + ")";
						} else {
							szTitle = modSD.format(modTime) + addInfo;
						}

						// Each entry pairs the display title with the full path, and the path is
						// what Restore takes as its source.
						Pair<String, String> data = new Pair<String, String>(szTitle, f.toString());
						results.add(new Pair<Long, Pair<String, String>>(modTime, data));
					}
				} catch (Exception e) {
					//このディレクトリの残りは飛ばす
				}
			}

			//Sort（新しい順）
			class DataComparator implements Comparator<Pair<Long, Pair<String, String>>> {
				public int compare(Pair<Long, Pair<String, String>> o1, Pair<Long, Pair<String, String>> o2) {
					// Sorts by modification time in descending order, so the newest comes first;
					// equal times compare as 0.
					return o2.first.equals(o1.first) ? 0 : (o2.first < o1.first ? -1 : 1);
				}
			}
			Collections.sort(results, new DataComparator());

			//表示は最大200
			for (int i = 0; i < results.size() && i < 200; i++) {
				// At most the 200 newest entries are returned.
				rv.add(results.get(i).second);
			}

		} catch (Exception e) {
			// An exception outside the per-directory handling leaves rv empty, because entries are
			// only copied into it after sorting.
			Watchdog_Write(context, "GetRestoreList " + e.getMessage());
		}
		return rv;
	}


	//リストア > データが保存されているディレクトリを検索し、リストア項目を作成（レベル表示・件数制限なし）
	static ArrayList<Pair<String, String>> GetRestoreList0000(final Context context) {
		// A narrower form of GetRestoreList that scans two directories, with no level text and no
		// limit on the number of entries.
		ArrayList<Pair<String, String>> rv = new ArrayList<Pair<String, String>>();
		try {
			ArrayList<Pair<Long, Pair<String, String>>> results = new ArrayList<Pair<Long, Pair<String, String>>>();
			String storagePath0 = GetStorageDirectory(context, GetStorageDirectoryRoot(context));
			String sdcardPath = GetStorageDirectory(context, Environment.getExternalStorageDirectory().toString());
			String autoSuffix = context.getResources().getString(R.string.gamedata_suffix_auto);
			String autoBackupSuffix = context.getResources().getString(R.string.app_autobackup_suffix);
			String gamedataExt = context.getResources().getString(R.string.gamedata_ext);
			SimpleDateFormat modSD = new SimpleDateFormat(context.getResources().getString(R.string.gamedata_list_fmt));

			HashSet<String> dirs= new HashSet<String>();
			HashSet<String> FilesNameList= new HashSet<String>();
			// Only the primary external storage path and the current root are scanned; the
			// old-style candidates are not.
			dirs.add(sdcardPath);
			dirs.add(storagePath0);
			for (String dir : dirs) {
				File dirobj = new File(dir);
				File[] listFiles = dirobj.listFiles();
				for (int i = 0; listFiles != null && i < listFiles.length; i++) {
					File f = listFiles[i];
					String filename = f.toString();
					if (filename.endsWith(gamedataExt) == true) {
						String key = f.getName();
						// Duplicates are matched by bare file name, the same way as in
						// GetRestoreList.
						if (FilesNameList.contains(key) == false) {
							FilesNameList.add(key);
							long modTime = f.lastModified();
							String szTitle;
							if (f.toString().endsWith(autoSuffix)) {
								szTitle = modSD.format(modTime) + "  (" + autoBackupSuffix + ")";
							} else {
								szTitle = modSD.format(modTime);
							}

							Pair<String, String> data = new Pair<String, String>(szTitle, f.toString());
							results.add(new Pair<Long, Pair<String, String>>(modTime, data));
						}
					}
				}
			}

			//Sort（新しい順）
			class DataComparator implements Comparator<Pair<Long, Pair<String, String>>> {
				public int compare(Pair<Long, Pair<String, String>> o1, Pair<Long, Pair<String, String>> o2) {
					return o2.first.equals(o1.first) ? 0 : (o2.first < o1.first ? -1 : 1);
				}
			}
			Collections.sort(results, new DataComparator());
			// Has no per-directory catch, so any exception skips sorting and the method returns an
			// empty list.
			for (int i = 0; i < results.size(); i++) {
				rv.add(results.get(i).second);
			}
		} catch (Exception e) {
			Watchdog_Write(context, "GetRestoreList " + e.getMessage());
		}
		return rv;
	}


	//指定したバックアップファイルをアプリ内データ保存パスへコピーする
	static boolean Restore(Context context, String srcPath) {

		try {
			// A source of four characters or fewer gives false without logging. A null source
			// throws, which is caught, logged and returns false.
			if (srcPath.length() > 4) {
				// The copy overwrites the working data file at GetLocalPath.
				String dstPath = GetLocalPath(context);
				Watchdog_Write(context, "[restore] " + srcPath + " to " + dstPath);
				if (AppStorage.CopyFile(srcPath, dstPath, false) == true) {
					return true;
				}
			}
		} catch (Exception e) {
			Watchdog_Write(context, "Restore " + e.getMessage());
		}

		return false;
	}

	///////////////////////////////////////////////////////////////////////
	// 機種文字列を返す
	public static String GetManufacturerModel() {
		String rv = "";

		//メーカー名と機種名をスペースで連結
		final String szMM = Build.MANUFACTURER + " " + Build.MODEL;

		//英数字・スペース・ハイフン以外を"_"に置換
		for (int i = 0; i < szMM.length(); ++i) {
			char c = szMM.charAt(i);
			// Keeps ASCII letters, digits, space and hyphen, and replaces everything else with
			// "_", e.g. maker "Foo" and model "A.1" give "Foo A_1".
			if ((('a' <= c) && (c <= 'z')) || (('A' <= c) && (c <= 'Z')) || (('0' <= c) && (c <= '9')) || (' ' == c) || ('-' == c)) {
				rv += c;
			} else {
				rv += "_";
			}
		}
		return rv;
	}


	//+++++++++++++++++++++++++++++++++++
	//Make File 
	public static boolean ReportZip(final Activity activity) {
		// The application context serves resources and files, while the activity itself is still
		// needed below for the window manager and system services.
		final Context context = activity.getApplicationContext();

		//Init
		AppStorage.InitEnvironment(context);
		
		// GetStorageReportPath does not create the Temp directory; ReportMail calls
		// GetStorageReportPathEx first, which does.
		final String zippath = AppStorage.GetStorageReportPath(context);
		final String datapath = AppStorage.GetLocalPath(context);

		final Date dateNow = new Date();
		ZipOutputStream out = null;
		try {
			// Failing to open the zip file throws IOException, and the method returns false.
			out = new ZipOutputStream(new FileOutputStream(zippath));

			{
				//datapath
				final File datafile = new File(datapath);

				try {
					// A missing or unreadable data file only skips this entry, and the rest of the
					// zip is still written.
					final byte[] buf = new byte[1024];
					final String fname = context.getResources().getString(R.string.gamedata_fname);
					final CheckedInputStream cis = new CheckedInputStream(new FileInputStream(datafile), new CRC32());

					final ZipEntry ze = new ZipEntry(fname);
					ze.setTime(datafile.lastModified());
					ze.setSize(datafile.length());
					out.putNextEntry(ze); 

					int length;
					while ((length = cis.read(buf, 0, buf.length)) != -1) {
						out.write(buf, 0, length);
					}
					out.closeEntry(); 
					cis.close();

				} catch (IOException ex) {
				}
			}

			//Gamedata BASE64
			File f = new File(datapath);
			// The path stays as the fallback text unless the file is read below.
			gamedata_b64txt = datapath; //base64 text output
			if (f.exists()) {
				try {
					// The file length is cast to int and read with a single read call into a
					// buffer of that size.
					int size = (int)f.length();
					byte[] buffer = new byte[size];
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(datapath));
					in.read(buffer, 0, buffer.length);
					in.close();
					gamedata_b64txt = Base64.encodeToString(buffer, Base64.DEFAULT);
				} catch (IOException lException) {
				}
			}

			{ //Logs
				try {
					// Every file ending in ".log" in the log directory becomes its own entry; a
					// failure on one file skips only that file.
					final String savepath = AppStorage.GetStorageLogDirectory(context);
					final File savedir = new File(savepath);
					final File[] listFiles = savedir.listFiles();
					for (int i = 0; listFiles != null && i < listFiles.length; ++i) {
						final File file = listFiles[i];
						if (file.toString().endsWith(".log")) {

							try {
								final byte[] buf = new byte[1024];
								// The entry name is relative to the log directory, e.g. "/L/a.log"
								// with save path "/L" becomes "a.log".
								final String fname = file.toString().substring(savepath.length() + 1);
								final CheckedInputStream cis = new CheckedInputStream(new FileInputStream(file), new CRC32());

								final ZipEntry ze = new ZipEntry(fname);
								ze.setTime(file.lastModified());
								ze.setSize(file.length());
								out.putNextEntry(ze); 

								int length;
								while ((length = cis.read(buf, 0, buf.length)) != -1) {
									out.write(buf, 0, length);
								}
								out.closeEntry(); 
								cis.close();

							} catch (IOException ex) {
							}
						}
					}

				} catch (Exception e) {
				}
			}

			//Report
			{
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				final String filename = "report (" + Build.MODEL + ").txt";
				// Both values come from shared preferences, with "(unknown)" written when a key
				// was never stored.
				final String GL_VENDOR = pref.getString("GL_VENDOR", "(unknown)");
				final String GL_RENDERER = pref.getString("GL_RENDERER", "(unknown)");

				ZipEntry ze = new ZipEntry(filename);
				out.putNextEntry(ze); 

				String text = "";
				text += "PATH: " + zippath + "\n";
				text += "\n";
				try {
					final String PackageName = context.getPackageName();
					final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(PackageName, PackageManager.GET_META_DATA);
					text += "versionName: " + packageInfo.versionName+ "\n";
					text += "versionCode: " + Integer.toString(packageInfo.versionCode)+ "\n";
				} catch (PackageManager.NameNotFoundException e) {
				}
				text += "\n";
				text += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
				text += "MODEL: " + Build.MODEL + "\n";
				text += "VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n";
				text += "\n";
				text += "GL_VENDOR: "+ GL_VENDOR +"\n";
				text += "GL_RENDERER: "+ GL_RENDERER +"\n";
				text += "\n";

				//getWindowManager
				final DisplayMetrics metrics = new DisplayMetrics();
				Display disp = activity.getWindowManager().getDefaultDisplay();   
				disp.getMetrics(metrics);
				text += "widthPixels: " + Integer.toString(metrics.widthPixels)  + "\n";
				text += "heightPixels: "+ Integer.toString(metrics.heightPixels) + "\n";
				text += "\n";

				//Free KB
				{
					ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
					ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
					activityManager.getMemoryInfo(info);

					// Bytes are converted to MB with integer division, so values are rounded down.
					text += "availMem: " + Long.toString(info.availMem/1024/1024) + "(MB)\n";
					text += "threshold: " + Long.toString(info.threshold/1024/1024) + "(MB)\n";
					text += "lowMemory: " + Boolean.toString(info.lowMemory) + "\n"; //true or false
					text += "\n";

					//Native Heap Memory
					{
						long nativeHeapSize = Debug.getNativeHeapSize();
						long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
						long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
						// (n + 1023) / 1024 rounds up to whole KB, e.g. 1025 bytes gives 2 KB.
						text += "NativeHeapFreeSize: " + Long.toString((nativeHeapFreeSize + 1023) / 1024) + "(KB)\n";
						text += "NativeHeapAllocatedSize: " + Long.toString((nativeHeapAllocatedSize + 1023) / 1024) + "(KB)\n";
						text += "NativeHeapSize: " + Long.toString((nativeHeapSize + 1023) / 1024) + "(KB)\n";
						text += "\n";
					}

					//Java上のヒープメモリサイズ
					Runtime runTime = Runtime.getRuntime();
					long getTotalMemory = runTime.totalMemory();
					long getFreeMemory = runTime.freeMemory();
					long getUseMemory = getTotalMemory - getFreeMemory;
					text += "totalMemory: " + Long.toString((getTotalMemory + 1023) / 1024) + "(KB)\n";
					text += "freeMemory: " + Long.toString((getFreeMemory + 1023) / 1024) + "(KB)\n";
					text += "total-free: " + Long.toString((getUseMemory + 1023) / 1024) + "(KB)\n";
					text += "\n";
				}

				//Paths
				{
					// This is empty unless the old-style root scan ran earlier in the process, for
					// example through GetRestoreList.
					String storagestr = GetStorageDirectoryListString();
					text += storagestr;
					text += "\n";

					text += "getExternalStorageDirectory()=" + Environment.getExternalStorageDirectory().toString() + "\n";
					text += "\n";

					//getenv
					{
						// Environment variables are written as sorted "name=value" lines.
						final Map<String, String> map = System.getenv();
						Iterator<String> iterator = map.keySet().iterator();
						List<String> results = new ArrayList<String>();
						while (iterator.hasNext()) {
							String keyName = iterator.next();
							results.add(keyName + "=" + map.get(keyName) + "\n");
						}
						Collections.sort(results); //昇順

						Iterator<String> it = results.iterator();
						String temp = "";
						while (it.hasNext()) {
							temp += it.next();
						}
						text += temp;
					}
					text += "\n";

					//setting(shpref)
					{
						List<String> results = new ArrayList<String>();
						Map<String, ?> entries = PreferenceManager.getDefaultSharedPreferences(context).getAll();
						for (String key : entries.keySet()) {
							Object value = entries.get(key);
							if (value != null) {
								// Keys containing "color" are written in hex, e.g. -1 becomes
								// "0xffffffff".
								if (key.indexOf("color") != -1) {
									int nColor = (Integer)value;
									String hexstr = "0x" + Integer.toHexString(nColor);
									results.add(key+"="+hexstr+"\n");
								} else {
									results.add(key+"="+value.toString()+"\n");
								}
							} else {
								results.add(key+"=null"+"\n");							
							}
						}
						Collections.sort(results); //昇順

						Iterator<String> it = results.iterator();
						String temp = "";
						while (it.hasNext()) {
							temp += it.next();
						}
						text += temp;
					}
					text += "\n";
				}

				// The writer is flushed but not closed, so the zip stream stays open for
				// closeEntry and close.
				OutputStreamWriter osr = new OutputStreamWriter(out);
				osr.write(text);
				osr.flush();

				out.closeEntry();
				out.flush();
			}

			out.close();
			return true;

		} catch (IOException e) {
			// A failure after the open still closes the zip file.
			try { if (out != null) out.close(); } catch (IOException e2) {}
		}
		return false;
	}


	//Report Path
	private static String GetStorageReportPath(Context context) {
		// Takes the file name from a resource and replaces its first "[date]" with the current
		// time as yyyyMMdd_HHmm, placing it in the Temp directory without creating that directory.
		Date dateNow = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HHmm");
		String artFname = context.getResources().getString(R.string.gamedata_fname_sdcard_sendmail);
		artFname = artFname.replaceFirst("\\[date\\]", sdfDate.format(dateNow));
		return AppStorage.GetStorageTempDirectory(context) + "/" + artFname;
	}


	//Report Path : ディレクトリも作成する
	public static String GetStorageReportPathEx(Context context) {
		// Builds the same name as GetStorageReportPath, but also creates the Temp directory. Both
		// use minute precision, so their paths match only while the minute stays the same.
		Date dateNow = new Date();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HHmm");
		String artFname = context.getResources().getString(R.string.gamedata_fname_sdcard_sendmail);
		artFname = artFname.replaceFirst("\\[date\\]", sdfDate.format(dateNow));
		String dirpath = AppStorage.GetStorageTempDirectory(context);
		AppStorage.MakeDirectories(dirpath);
		return dirpath + "/" + artFname;
	}


	//Crash Zip
	public static boolean ReportMail(final Activity activity, int nSrcTitle, int nSrcText, String strAddTitle) {

		try{
			Context context = activity.getApplicationContext();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String toaddr = context.getResources().getString(R.string.app_sendmail_addr);
			// The subject is the title resource, then the model with its release in parentheses,
			// then strAddTitle.
			String subject = context.getResources().getString(nSrcTitle) + " " + Build.MODEL + "(" + Build.VERSION.RELEASE + ")" + strAddTitle; // nSrcTitleの後ろに機種名を付ける
			String text ="";
			// A zero resource id means there is no body text.
			if (nSrcText != 0) {
				text = context.getResources().getString(nSrcText);
			} else {
				text = "";
			}
			String[] aryadrs = {
					toaddr,
			};

			// Called before ReportZip so that the Temp directory exists when ReportZip opens its
			// zip at the same minute-stamped path.
			String zippath = GetStorageReportPathEx(context);
			boolean bSuccessZip = AppStorage.ReportZip(activity);
			if (bSuccessZip == false) {
				//zipデータが作れなかった

				//title
				subject = subject + " * " + Build.MODEL + "(" + Build.VERSION.RELEASE + ")";

				//body text
				if (text.length() != 0) {
					// The Base64 data is put into the body only when a body text was supplied;
					// with an empty text the body stays empty.
					String failure = context.getResources().getString(R.string.app_failure_attachment);
					String body = failure;
					body += "\n";
					body += "===== GAME DATA BEGIN =====\n";
					body += gamedata_b64txt;
					body += "===== GAME DATA END =====\n";
					body += failure+"\n" + text + "\n";
					text = body;
				}
			}

			Intent i=null;
			// Pass 0 aims the intent at one fixed mail app package, if that package can handle a
			// "text/html" send. Pass 1 sends with no class set. A pass that starts successfully
			// returns true.
			for (int pass=0; pass<2; pass++) {
				i = new Intent(android.content.Intent.ACTION_SEND);

				if (pass==0) {
					Intent j = new Intent(Intent.ACTION_SEND);
					j.setType("text/html");
					PackageManager manager = context.getPackageManager();
					List<ResolveInfo> resolveList = manager.queryIntentActivities(j, 0);
					String clsname = null;
					// Takes the first activity in that package with a non-empty class name;
					// entries with an empty name are skipped.
					for (ResolveInfo resolveInfo : resolveList) {
						if (resolveInfo.activityInfo.packageName.equals("com.google.android.gm")) {
							clsname = resolveInfo.activityInfo.name;
							if ((clsname == null) || clsname.isEmpty()) {
								continue;
							}
							break;
						}
					}
					// The package was not found, so pass 0 is abandoned and pass 1 runs instead.
					if (clsname == null) {
						//Gmailが見つからない場合は次の方法へ
						continue;
					}
					i.setClassName("com.google.android.gm", clsname); //Gmailのランチャ設定
				}

				i.putExtra(android.content.Intent.EXTRA_EMAIL, aryadrs);
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				i.putExtra(android.content.Intent.EXTRA_TEXT, text);

				//If zipped
				if (bSuccessZip == true) {

					//キャッシュのshareディレクトリにコピーしてFileProviderで添付
					File temp = new File(zippath);
					// The zip is copied into cache/share/ and attached as a FileProvider URI; the
					// authority string has to match the FileProvider declared for the app.
					String cacheDir = context.getCacheDir().getPath();
					String shareDir = cacheDir + "/share/";
					AppStorage.MakeDirectories(shareDir);
					String pto = shareDir + temp.getName();//zipfile

					//File copy to share tmp
					AppStorage.CopyFile(zippath, pto, false);	

					i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.gmail.g30310.planet.app01.fileprovider", new File(pto)));
					i.setType("application/x-compress");
				} else {
					// Without a type the send intent would match no mail app, so the text goes
					// as plain text.
					i.setType("text/plain");
				}

				// A failure on pass 0 falls through to pass 1, and a failure on pass 1 leaves the
				// loop for the chooser.
				try {
					activity.startActivity(i);
					return true;
				} catch (Exception ex) {
					if (pass==0) {
						//クラス指定なしで再試行
					} else {
						break;
					}
				}
			}

			// Shows a chooser built from the last intent. A failure here is ignored, and the
			// method still returns true.
			try {
				//送信アプリを選択させる
				activity.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.app_select_gmail)));
			} catch (Exception ex2) {
			}
			return true;

		} catch(Exception e){
			// Any exception while building the mail is logged under the fixed tag, and the method
			// returns false.
			Log.i("RIX", e.toString());
		}
		return false;
	}


	//////////////////////////////////////////////////////////
	private static long _blockSize = 0;

	public static String GetCacheDir(final Context context) {
		// Plain path building; the "app" subdirectory is not created here.
		return context.getCacheDir().toString() + "/app/";
	}

	public static long GetFreeSize(String Directory) {
		long rc;

		StatFs stat = new StatFs(Directory);
		// Available bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes
		// give 4,096,000.
		rc = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

		return rc;
	}

	// フォルダサイズ取得（ブロック単位で切り上げたサイズを合計）
	public static long GetDirectorySize(String Directory) {
		long getFileSize = 0;
		// The block size is read from the first directory ever measured and reused on every later
		// call, for any directory.
		if (_blockSize == 0) {
			StatFs stat = new StatFs(Directory);
			_blockSize = stat.getBlockSizeLong();
		}

		try {
			// Subdirectories are added through recursion. If the listing is null, the exception is
			// caught and the total so far is returned.
			File[] listFiles = new File(Directory).listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					getFileSize += GetDirectorySize(listFiles[i].toString());
				} else {
					long size = listFiles[i].length();
					// Each file is rounded up to whole blocks, e.g. 5000 bytes with 4096-byte
					// blocks count as 8192, and an empty file counts as 0.
					getFileSize += ((size + _blockSize - 1) / _blockSize) * _blockSize;
				}
			}
		} catch (Exception e) {
		}

		return getFileSize;
	}

	// キャッシュ消去(再帰)
	public static void ClearCache(final String Directory) {

		// Goes through subdirectories recursively and deletes files whose full path contains
		// "cache"; the directories themselves are kept.
		try {
			File dir = new File(Directory);
			File[] listFiles = dir.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					ClearCache(listFiles[i].toString());
				} else {
					if (listFiles[i].toString().contains("cache") == false) {
						// A file without "cache" in its path ends the scan of the current
						// directory, so its remaining entries are left as they are.
						return;
					} else {
						File f = new File(listFiles[i].toString());
						f.delete();
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Orders files by bare name; Backup relies on this so that date-first backup names come out
	 * oldest first.
	 */
	static class FileSort implements Comparator<File> {
		public int compare(File o1, File o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

}
