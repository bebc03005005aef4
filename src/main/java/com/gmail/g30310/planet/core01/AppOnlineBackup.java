/*
 * Backs up one game-data file to an online server and restores it from there, using settings that
 * a native call reads out of the app's own APK. Init must run first: it stores weak references to
 * the activity, context and watchdog, loads the ini text into the static _ini, and creates or
 * reads a persistent support id. Each transfer method fills a NetStatus with credentials, URLs and
 * paths, may show the shared ProgressDialog, then runs the network steps on a new thread. That
 * thread moves NetStatus through numeric stage codes and, for downloads and user uploads, posts
 * the outcome through the Handler to the activity's IAppOnlineBackupResult. Auto-backup scheduling
 * keeps a user id and a last-backup timestamp in the default SharedPreferences.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class AppOnlineBackup
{
	/**
	 * Passed as the result argument of the callback; the values equal Activity.RESULT_OK and
	 * Activity.RESULT_CANCELED.
	 */
	public static final int RESULT_OK=-1, RESULT_ERROR=0;
	/**
	 * Tells the callback which operation finished.
	 */
	public static final int FUNCTION_DOWNLOAD=100,FUNCTION_UPLOAD=101;
	/**
	 * Init casts the activity it receives to this interface, so that activity must implement it or
	 * Init throws ClassCastException.
	 */
	public interface IAppOnlineBackupResult { void onAppOnlineBackupResult(int function,int result); }

	static { System.loadLibrary("PlanetCore01"); }
	/**
	 * Init calls this with the APK path and an entry name and parses the returned text as the ini
	 * profile.
	 */
	private native String	jniGetText(String apk, String fname);
	private native int		jniReadLevel(String fname);
	/**
	 * A Handler built with no arguments binds to the constructing thread's Looper, so the object
	 * must be created on the main thread for the posted callbacks to touch the dialog and show
	 * toasts.
	 */
	final Handler _handler = new Handler();
	/**
	 * These are static and weak, so they are shared by every instance and do not keep the activity
	 * alive; Uninit nulls them.
	 */
	private static WeakReference<Watchdog> _watchdog=null;
	private static WeakReference<Context>	_context  =null;
	private static WeakReference<Activity>	_activity =null;
	/**
	 * Only one dialog is tracked: starting another operation overwrites this, and the first
	 * callback to run dismisses and clears whatever dialog is current.
	 */
	static ProgressDialog _progressDialog=null;
	/**
	 * Set by Init; the transfer methods read section OnlineBackup with keys ID, AN, AP, UL and DL,
	 * so Init must run before any of them.
	 */
	static IniProfile _ini=null;
	/**
	 * Status of the current download or user upload, replaced at the start of each one; report
	 * uploads use _UploadReport instead.
	 */
	static NetStatus _netStatus=null;
	static NetStatus _UploadReport=null;
	String _support_id="";
	private IAppOnlineBackupResult _onAppOnlineBackupResult=null;

	static public final String AppId_HachuneDenchi = "0001";
	static public final String AppId_TamaPlanet    = "0002";
	static public final String AppId_TamaPlanetSupport = "0003";
	static public final String AppId_TamaPlanetRepair  = "0004";
	static public final String AppId_TamaPlanetReport  = "0005";

	static public final String PrefKey_SupportId = "support_id";
	static final String PrefKey_AutoBackupUserId = "autobackup_userid";
	static final String PrefKey_AutoBackupTimestamp = "autobackup_timestamp";
	/**
	 * Replaces the support id when the watchdog reports a debuggable build.
	 */
	static final String DebugSupportId =
		"0000000000000000000000000000000000000000000000000000000000000000";

	/**
	 * These log nothing before Init and after Uninit, when _watchdog is null, so a worker thread
	 * that outlives its screen still reaches its callback.
	 */
	static Watchdog getWatchdog(){ return (_watchdog!=null) ? _watchdog.get() : null; }
	static void Log_i(String text) { Watchdog wd = getWatchdog(); if(wd!=null) wd.Log_i(text); }
	static void Log_e(String text) { Watchdog wd = getWatchdog(); if(wd!=null) wd.Log_e(text); }
	/**
	 * Both file-logging methods are static synchronized and share the class lock, so concurrent
	 * workers write log lines one at a time.
	 */
	static synchronized void LogFile_i(Context ctx, String text) { Watchdog wd = getWatchdog(); if(wd!=null) { wd.Log_i(text); wd.Write(ctx,text); } }
	static synchronized void LogFile_e(Context ctx, String text) { Watchdog wd = getWatchdog(); if(wd!=null) { wd.Log_e(text); wd.Write(ctx,text); } }
	/**
	 * False whenever no watchdog is registered.
	 */
	static boolean IsApplicationDebuggable(){ Watchdog wd = getWatchdog(); if(wd!=null) return wd._debug; return false; }
	Context getContext(){ return (_context!=null) ? _context.get() : null; }

	//========================================================
	//
	//	Setup
	//
	//========================================================
	//--------------------------------------------------------
	//	オンラインバックアップ設定
	//--------------------------------------------------------
	static public void SetAutoBackup(Context ctx, String username)
	{
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(ctx);
		// An empty name stores an empty user id, which makes AutoBackup return at once but still
		// counts as setup complete in IsSetupComplete.
		String userid = (!(username.isEmpty())) ? AppNet.createUserID(ctx.getPackageName(),username) : "";
		SharedPreferences.Editor e = prefs.edit();
		e.putString(PrefKey_AutoBackupUserId,userid);
		e.apply();
		//--- タイムスタンプの更新
		UpdateAutoBackupTimestamp(ctx);
	}
	/**
	 * Locale.US keeps the digits ASCII on any device locale; no time zone is set, so the device
	 * default zone applies both ways.
	 */
	private static final String TimeStampFormat = "yyyy-MM-dd HH:mm:ss";
	static public String FormatDate(Date date){
		// A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
		SimpleDateFormat sdf = new SimpleDateFormat(TimeStampFormat,Locale.US);
		return sdf.format(date);
	}
	static public Date ParseDate(String timestamp){
		Date ret=null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(TimeStampFormat,Locale.US);
			ret =sdf.parse(timestamp);
		} catch (ParseException e) { e.printStackTrace(); }
		// An unparseable stamp yields the current time, so the auto-backup day count restarts at
		// 0.
		if(ret==null) ret=new Date();
		return ret;
	}
	static public void UpdateAutoBackupTimestamp(Context ctx)
	{
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(ctx);
		String stamp = FormatDate(new Date());
		SharedPreferences.Editor e = prefs.edit();
		e.putString(PrefKey_AutoBackupTimestamp,stamp);
		e.apply();
	}
	static public String GetAutoBackup(Context ctx)
	{
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(ctx);
		String ret = prefs.getString(PrefKey_AutoBackupUserId,"");
		return ret;
	}
	static public Date GetAutoBackupTimestamp(Context ctx)
	{
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(ctx);
		String stamp = prefs.getString(PrefKey_AutoBackupTimestamp,"");
		// A missing stamp also counts as now, giving a day count of 0.
		Date ret = (stamp.isEmpty()) ? new Date() : ParseDate(stamp);
		return ret;
	}
	static public boolean IsSetupComplete(Context ctx)
	{
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(ctx);
		final String SetupInitial="1";
		// A missing key yields the default "1" and so false; any stored value, including an empty
		// user id, gives true.
		String userid = prefs.getString(PrefKey_AutoBackupUserId,SetupInitial);
		boolean ret = (userid.compareTo(SetupInitial)!=0) ? true : false;
		return ret;
	}
	//========================================================
	//
	//		Init AppOnlineBackup
	//
	//========================================================
	void Init(Activity activ, Watchdog wd)
	{
		// The application context is stored rather than the activity, so log writes and toasts do
		// not depend on the activity instance.
		Context ctx = activ.getApplicationContext();
		_activity = new WeakReference<Activity>(activ);
		_context  = new WeakReference<Context>(ctx);
		_watchdog = new WeakReference<Watchdog>(wd);
		// publicSourceDir is the path of the installed APK, which the native reader opens.
		String apk = ctx.getApplicationInfo().publicSourceDir;
		String text = jniGetText(apk,"init/network.ini");
		_ini = new IniProfile(text);
		AppStorage.InitEnvironment(ctx);
		_onAppOnlineBackupResult = (IAppOnlineBackupResult)activ;
		//----------------------------
		//	UUIDを取得
		//----------------------------
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		_support_id = prefs.getString(PrefKey_SupportId, "");
		// The id is generated once per install and persisted, so later runs reuse it.
		if(_support_id.isEmpty() == true) {
			String uuid = UUID.randomUUID().toString();
			_support_id = AppNet.createUserID(ctx.getPackageName(),uuid);
			SharedPreferences.Editor e = prefs.edit();
			e.putString(PrefKey_SupportId,_support_id);
			e.apply();
		}
		//--- サポートIDをデバッグ用に上書き
		if(IsApplicationDebuggable()==true && _support_id.compareTo(DebugSupportId)!=0){
			_support_id = DebugSupportId;
			prefs.edit().putString(PrefKey_SupportId,_support_id).apply();
		}
	}
	/**
	 * Only the static references are cleared; _ini, _UploadReport and the callback field remain,
	 * and running workers keep the references they already hold.
	 */
	void Uninit() { _context=null; _activity=null; _watchdog=null; _netStatus=null; _progressDialog=null; }
	//--------------------------------------------------------
	//	オンラインバックアップ
	//--------------------------------------------------------
	void AutoBackup()
	{
		Context ctx = getContext(); if(ctx==null) return;
		String userid = GetAutoBackup(ctx);
		if(userid.isEmpty()==true) return;
		Date now   = new Date();
		Date stamp = GetAutoBackupTimestamp(ctx);
		// Dividing epoch milliseconds by 86,400,000 gives UTC day numbers, so day counts crossed
		// UTC midnights, not full 24-hour spans: a stamp on day 19000 and now on day 19005 gives
		// 5.
		long today = (now.getTime()   / (1000*60*60*24));
		long lastd = (stamp.getTime() / (1000*60*60*24));
		long day   = today - lastd;
		boolean doBackup = false;
		// From 5 days on, each call rolls a new 20 % chance, so several calls a day raise the
		// odds; from 14 days the backup always runs.
		if(day>=14){ doBackup=true; }//--- 14を過ぎたら強制的にバックアップ
		if(day>= 5 && Math.random() < 0.2f){ doBackup=true; }//--- ５を過ぎたら２０％の確率でバックアップ
		if(doBackup==true){
			// The old stamp is formatted before the update so the log line can show both values.
			String last = FormatDate(stamp);
			// The stamp is renewed before the upload starts, so the schedule restarts whether the
			// silent upload then succeeds or fails.
			UpdateAutoBackupTimestamp(ctx);
			LogFile_i(ctx,"AutoBackup "+Long.toString(day)+"="+Long.toString(today)+"-"+Long.toString(lastd)+" "+last+" "+FormatDate(GetAutoBackupTimestamp(ctx)));
			// Passing auto=true makes the upload silent and keeps it from touching the timestamp
			// again; the empty first argument selects the ini ID key as app id.
			UploadUserId("",userid,true);
		}
	}
	/**
	 * Fills _netStatus from the support id without starting any transfer; here on_offline names
	 * the ini key holding the app id, while the transfer methods take a non-empty on_offline as
	 * the app id itself.
	 */
	void InitSupport(String on_offline){
		_netStatus = new NetStatus(-1,"");
		Context ctx = getContext(); if(ctx==null) return;
		String tmp=AppStorage.GetStorageTempDirectory(ctx);
		AppStorage.MakeDirectories(tmp);
		_netStatus._userid	= _support_id;
		_netStatus._appid	= _ini.getString("OnlineBackup",on_offline,"");
		_netStatus._an		= _ini.getString("OnlineBackup","AN","");
		_netStatus._ap		= _ini.getString("OnlineBackup","AP","");
		_netStatus._urlUpload=_ini.getString("OnlineBackup","UL","");
		_netStatus._urlDownload=_ini.getString("OnlineBackup","DL","");
		// The DL template's placeholders are filled in: with app id 0002 and user id abc,
		// "[appid]/[userid]" becomes "0002/abc".
		_netStatus._urlDownload = _netStatus._urlDownload.replace("[appid]",_netStatus._appid);
		_netStatus._urlDownload = _netStatus._urlDownload.replace("[userid]",_netStatus._userid);
		_netStatus._gamedataPath= AppStorage.GetLocalPath(ctx);
		_netStatus._zipPath	= AppStorage.GetStorageReportPathEx(ctx);
		_netStatus._tempPath=tmp+"/suport_upload.dat";
		_netStatus._fname=ctx.getResources().getString(R.string.gamedata_fname);
	}
	//--------------------------------------------------------
	//	ダウンロード
	//--------------------------------------------------------
	public void DownloadAccountName(String on_offline, String accountid) { Context ctx = getContext(); if(ctx==null) return; DownloadUserId(on_offline,AppNet.createUserID(ctx.getPackageName(),accountid)); }
	//--------------------------------------------------------
	public void DownloadUserId(String on_offline, String userid)
	{
		Context ctx = getContext(); if(ctx==null) return;
		String tmp=AppStorage.GetStorageTempDirectory(ctx);
		AppStorage.MakeDirectories(tmp);
		_netStatus = new NetStatus(-1,""); 
		_netStatus._userid	= userid;
		_netStatus._appid	= _ini.getString("OnlineBackup","ID","");
		// A non-empty on_offline overrides the ini ID value as app id.
		if(!(on_offline.isEmpty())){ _netStatus._appid = on_offline; }
		_netStatus._an		= _ini.getString("OnlineBackup","AN","");
		_netStatus._ap		= _ini.getString("OnlineBackup","AP","");
		_netStatus._urlUpload = _ini.getString("OnlineBackup","UL","");
		_netStatus._urlDownload = _ini.getString("OnlineBackup","DL","");
		_netStatus._urlDownload = _netStatus._urlDownload.replace("[appid]",_netStatus._appid);
		_netStatus._urlDownload = _netStatus._urlDownload.replace("[userid]",_netStatus._userid);
		_netStatus._gamedataPath = AppStorage.GetLocalPath(ctx);
		_netStatus._zipPath = tmp+"/online_backup.zip";
		_netStatus._tempPath = tmp+"/online_backup.dat";
		// A regular expression for DecompressRegex, matching any gamedata entry; uploads use the
		// literal name gamedata.dat.
		_netStatus._fname = "gamedata.*\\.dat";
		//----------------------------
		//	ProgressDialog
		//----------------------------
		_progressDialog	= new ProgressDialog(_activity.get());
		_progressDialog.setMessage(getContext().getString(R.string.app_online_restore_progress));
		_progressDialog.show();
		//----------------------------
		//	Download
		//----------------------------
		// The worker keeps the context and status it was started with, as Uninit clears them.
		final Context context = ctx;
		final NetStatus status = _netStatus;
		new Thread(new Runnable() {
			public void run() {
				Context	ctx		= context;
				NetStatus net 	= status;
				net._result = "Unknown";
				// Each catch below replaces this string key, which App.getText turns into the user
				// message.
				String errorKey = "app_online_restore_error";
				try{
					//----------------------------
					//	Download
					//----------------------------
					LogFile_i(ctx,"DOWNLOAD ("+net._userid.substring(0,15)+"@"+net._appid+")("+net._zipPath+")");
					// Stage codes 1000 to 6000 mark progress; on failure the last one is appended
					// to the message, so a 50-byte download is reported with 3000.
					net.set(1000,"Dwonload");
					// The last argument is a 512,000-byte limit, the same bound the size check
					// enforces.
					boolean ok = AppNet.Download(ctx,net._an,net._ap,net._urlDownload,net._appid,net._userid,net._zipPath,512*1000);
					// The size is logged before ok is checked, so it is recorded even after a
					// failed download.
					long testLen = (new File(net._zipPath)).length();
					NumberFormat nf = NumberFormat.getNumberInstance();
					String testLenSt = nf.format(testLen);
					Log_i("Download "+net._zipPath+" ("+testLenSt+")");
					net.set(2000,"Dwonload");
					if(ok==false) throw new IllegalStateException("App.Dwonload() false");
					net.set(3000,"FileSize");
					testLen = (new File(net._zipPath)).length();
					// Accepted sizes are 100 to 512,000 bytes inclusive.
					if(testLen<100 || testLen>512*1000) throw new IllegalStateException("OutOfLength ("+Long.toString(testLen)+")");
					//----------------------------
					//	Decompress
					//----------------------------
					net.set(4000,"Deompress");
					// Extracts the zip entry matching the _fname pattern into the temp file.
					AppNet.DecompressRegex(net._fname,net._zipPath,net._tempPath);
					net.set(5000,"CopyFile");
					AppStorage.DeleteFile(net._gamedataPath);
					Log_i("CopyFile( "+net._tempPath+" to "+net._gamedataPath+")");
					if(AppStorage.CopyFile(net._tempPath,net._gamedataPath,false)==false) {
						throw new IllegalStateException("CopyFile( "+net._tempPath+" to "+net._gamedataPath+")");
					}
					net.set(6000,"Cleanup");
					AppStorage.DeleteFile(net._tempPath);
					AppStorage.DeleteFile(net._zipPath);
					net.set(0,"Success");
					// Runs only when every step above succeeded.
					App.UserLoadPenalty(ctx);
				} catch (UnknownHostException exception) { 
					net._exception = exception.toString();
					errorKey = "app_online_restore_unknownhost";
				} catch (IllegalStateException exception) { 
					net._exception = exception.toString();
					errorKey = "app_online_restore_illegalstate";
				} catch (Exception exception) { 
					net._exception = exception.toString();
					errorKey = "app_online_restore_error";
				}
				//----------------------------
				//	Message
				//----------------------------
				if(net._code == 0){
					LogFile_i(ctx,"OK");
					net._result = ctx.getString(R.string.app_online_restore_success);
				} else {
					LogFile_i(ctx,"ERROR "+net.toString());
					// Message is the localized text for errorKey plus the failing stage code.
					net._result = App.getText(ctx,_ini,"",errorKey) + " ("+Integer.toString(net._code)+")";
				}
				final int result = (net._code==0) ? RESULT_OK : RESULT_ERROR;
				//----------------------------
				//	Callback
				//----------------------------
				// The dialog is gone after Uninit or when another operation has dropped it; the
				// toast then shows nothing, and otherwise this download's own result.
				_handler.post(new Runnable() {
					public void run() {
						if(_progressDialog!=null) {
							_progressDialog.dismiss();
							_progressDialog=null;
							Toast.makeText(getContext(), net._result, Toast.LENGTH_LONG).show();
						}
						// The callback fires whether or not a dialog was still showing; Uninit
						// does not clear this field.
						if(_onAppOnlineBackupResult!=null) _onAppOnlineBackupResult.onAppOnlineBackupResult(FUNCTION_DOWNLOAD,result);
					}
				});
			}
		}).start();
	}
	//--------------------------------------------------------
	//	アップロード
	//--------------------------------------------------------
	public void UploadAccountName(String on_offline, String accountid) { Context ctx = getContext(); if(ctx==null) return; UploadUserId(on_offline,AppNet.createUserID(ctx.getPackageName(),accountid),false/*not auto*/); }
	//--------------------------------------------------------
	public class NetStatus {
		public String	_userid,_appid,_an,_ap;
		public String	_urlUpload,_urlDownload;
		public String	_gamedataPath,_zipPath,_tempPath;
		public String	_fname;
		public boolean	_silent=false;
		public int		_code=0;
		public String	_message="", _exception="";
		/**
		 * During uploads this first holds the raw server reply and is then overwritten with the
		 * user message.
		 */
		public String	_result;
		public NetStatus(int code, String message) { _code=code; _message=message; }
		public void set(int code, String message) { _code=code; _message=message; }
		public String toString(){ return "("+Integer.toString(_code)+")("+_message+")("+_exception+")"; }
	}
	//--------------------------------------------------------
	//	アップロード
	//--------------------------------------------------------
	public void UploadReport(String on_offline, String userid)
	{
		Context ctx = getContext(); if(ctx==null) return;
		String tmp=AppStorage.GetStorageTempDirectory(ctx);
		AppStorage.MakeDirectories(tmp);
		_UploadReport = new NetStatus(-1,""); 
		_UploadReport._userid  = userid;
		_UploadReport._appid   = _ini.getString("OnlineBackup","ID","");
		if(!(on_offline.isEmpty())){ _UploadReport._appid = on_offline; }
		_UploadReport._an      = _ini.getString("OnlineBackup","AN","");
		_UploadReport._ap      = _ini.getString("OnlineBackup","AP","");
		_UploadReport._urlUpload = _ini.getString("OnlineBackup","UL","");
		_UploadReport._zipPath = AppStorage.GetStorageReportPathEx(ctx);
		//----------------------------
		//	Upload
		//----------------------------
		new Thread(new Runnable() {
			public void run() {
				// The context and _UploadReport are read when the thread runs, not captured when
				// it is started.
				Context	ctx		= getContext();
				NetStatus net 	= _UploadReport;
				net._result = "Unknown";
				try{
					//----------------------------
					//	Upload
					//----------------------------
					LogFile_i(ctx,"UPLORD ("+net._userid.substring(0,15)+")("+net._zipPath+")");
					net.set(200,"Upload");
					net._result = AppNet.Upload(ctx,net._an,net._ap,net._urlUpload,net._appid,net._userid,net._zipPath);
					net.set(300,"UploadResult");
					// The server reply must contain "(OK)"; anything else fails at stage 300.
					if(net._result.contains("(OK)")==false) throw new IllegalStateException("HttpResult ("+net._result+")");
					net.set(0,"Success");
				} catch (Exception exception) { 
					net._exception = exception.toString();
				}
				//----------------------------
				//	Message
				//----------------------------
				if(net._code == 0){
					LogFile_i(ctx,"OK");
					net._result = ctx.getString(R.string.app_online_backup_success);
				} else {
					LogFile_i(ctx,"ERROR "+net.toString());
					net._result = ctx.getString(R.string.app_online_backup_error) + " ("+Integer.toString(net._code)+")";
				}
			}
		}).start();
	}
	//--------------------------------------------------------
	//	アップロード
	//--------------------------------------------------------
	public void UploadUserId(String on_offline, String userid, boolean auto)
	{
		Context ctx = getContext(); if(ctx==null) return;
		String tmp=AppStorage.GetStorageTempDirectory(ctx);
		AppStorage.MakeDirectories(tmp);
		_netStatus = new NetStatus(-1,""); 
		_netStatus._userid  = userid;
		_netStatus._appid   = _ini.getString("OnlineBackup","ID","");
		if(!(on_offline.isEmpty())){ _netStatus._appid = on_offline; }
		_netStatus._an      = _ini.getString("OnlineBackup","AN","");
		_netStatus._ap      = _ini.getString("OnlineBackup","AP","");
		_netStatus._urlUpload = _ini.getString("OnlineBackup","UL","");
		_netStatus._urlDownload = _ini.getString("OnlineBackup","DL","");
		_netStatus._urlDownload = _netStatus._urlDownload.replace("[appid]",_netStatus._appid);
		_netStatus._urlDownload = _netStatus._urlDownload.replace("[userid]",_netStatus._userid);
		_netStatus._gamedataPath = AppStorage.GetLocalPath(ctx);
		_netStatus._zipPath = tmp+"/online_backup.zip";
		_netStatus._tempPath = tmp+"/online_backup.dat";
		_netStatus._fname = "gamedata.dat";
		// A silent upload sets the shared dialog to null, so its callback shows no toast and still
		// calls the result callback.
		_netStatus._silent = auto;
		if(_netStatus._silent==false) {
			//----------------------------
			//	ProgressDialog
			//----------------------------
			_progressDialog	= new ProgressDialog(_activity.get());
			_progressDialog.setMessage(getContext().getString(R.string.app_online_backup_progress));
			_progressDialog.show();
		} else {
			_progressDialog	= null;
		}
		//----------------------------
		//	Upload
		//----------------------------
		new Thread(new Runnable() {
			public void run() {
				// As in UploadReport, the context and status are read when the thread runs.
				Context ctx = getContext();
				NetStatus net = _netStatus;
				net._result = "Unknown";
				// Keeps the raw server reply for the success log, since _result is replaced by the
				// user message.
				String log = "";
				try{
					//----------------------------
					//	Zip
					//----------------------------
					LogFile_i(ctx,"UPLORD ("+net._userid.substring(0,15)+")("+net._zipPath+")");
					net.set(100,"Compress");
					// The entry is stored under the literal name gamedata.dat, which the
					// download's regex also matches.
					AppNet.Compress(net._fname,net._gamedataPath,net._zipPath);
					//----------------------------
					//	Upload
					//----------------------------
					net.set(200,"Upload");
					net._result = AppNet.Upload(ctx,net._an,net._ap,net._urlUpload,net._appid,net._userid,net._zipPath);
					log = net._result;
					net.set(300,"UploadResult");
					if(net._result.contains("(OK)")==false) throw new IllegalStateException("HttpResult ("+net._result+")");
					//----------------------------
					//	Download Verify
					//----------------------------
					net.set(400,"VerifyDownload");
					// Reads the just-uploaded zip back from the server into a side file; success
					// is judged by the CRC comparison that follows.
					AppNet.Download(ctx,net._an,net._ap,net._urlDownload,net._appid,net._userid,net._zipPath+".tmp",512000);
					net.set(500,"VerifyDownloadCRC");
					long zipCRC = AppStorage.FileCRC(net._zipPath);
					long tmpCRC = AppStorage.FileCRC(net._zipPath+".tmp");
					if(zipCRC!=tmpCRC) throw new IllegalStateException("CRC mismatch ("+Long.toString(zipCRC)+")("+Long.toString(tmpCRC)+")");
					net.set(600,"VerifyDeompress");
					// Uses the literal entry name, unlike the download path's regex variant.
					AppNet.Decompress(net._fname,net._zipPath+".tmp",net._tempPath);
					net.set(700,"VerifyCRC");
					// The second check ties the round trip to the local file: the extracted copy
					// must have the same CRC as the game data on the device.
					long temCRC = AppStorage.FileCRC(net._tempPath);
					long locCRC = AppStorage.FileCRC(net._gamedataPath);
					if(temCRC!=locCRC) throw new IllegalStateException("CRC mismatch ("+Long.toString(temCRC)+")("+Long.toString(locCRC)+")");
					net.set(0,"Success");
				} catch (Exception exception) { 
					net._exception = exception.toString();
				}
				//----------------------------
				//	Message
				//----------------------------
				if(net._code == 0){
					// On success the raw server reply is logged instead of "OK".
					LogFile_i(ctx,log);
					net._result = ctx.getString(R.string.app_online_backup_success);
				} else {
					LogFile_i(ctx,"ERROR "+net.toString());
					net._result = ctx.getString(R.string.app_online_backup_error) + " ("+Integer.toString(net._code)+")";
				}
				final int finresult = (net._code==0) ? RESULT_OK : RESULT_ERROR;
				//----------------------------
				//	Callback
				//----------------------------
				_handler.post(new Runnable() {
					public void run() {
						if(_progressDialog!=null) {
							_progressDialog.dismiss();
							_progressDialog=null;
							Toast.makeText(getContext(), net._result, Toast.LENGTH_LONG).show();
						}
						if(_onAppOnlineBackupResult!=null) _onAppOnlineBackupResult.onAppOnlineBackupResult(FUNCTION_UPLOAD,finresult);
					}
				});
			}
		}).start();
		//----------------------------
		//	自動バックアップのタイムスタンプ更新
		//----------------------------
		if(!auto) {
			UpdateAutoBackupTimestamp(ctx);
			LogFile_i(ctx, "UpdateAutoBackup(User) " + FormatDate(GetAutoBackupTimestamp(ctx)));
		}
	}
}
