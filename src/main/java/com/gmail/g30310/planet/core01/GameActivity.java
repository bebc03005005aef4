/*
 * Hosts the game: creates the GameView as the whole screen, forwards each lifecycle and back-key
 * event to it, and turns string commands the view sends through dispatchResponse into UI work such
 * as toasts, floating score popups, dialogs, texture files and Play Games submissions.
 * ResponseHandler runs that work on the main thread and holds the activity only weakly. A Google
 * Play Games client is built in onCreate, connected in onStart and onResume at most once per 180
 * seconds each, and repaired through a sign-in resolution whose result comes back in
 * onActivityResult. Billing, online backup, a time-cheat guard and a watchdog log file are started
 * in onCreate, and stored preferences record version changes and data read once from another
 * installed package.
 */
package com.gmail.g30310.planet.core01;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Formatter;
import java.util.Set;

public class GameActivity
	extends Activity
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GameBilling.Interface, AppOnlineBackup.IAppOnlineBackupResult
{
	//////////////////////
	public boolean OnGameBillingIsApplicationDebuggable()	{	return IsApplicationDebuggable();	}
	/**
	 * Billing callbacks reuse the activity's log file, debug tag and the game view's command
	 * channel.
	 */
	public void OnGameBillingWriteLogfile(String text)	{	this.WriteLogfile(text);	}
	public String OnGameBillingDebugTag(){	return _debugTag;	}
	public void OnGameBillingSendCommand(String cmd){	this.GetView().SendCommandEx(cmd);	}
	//////////////////////

	public GameActivity()
	{
		// The onStart timer starts as null so the first onStart always connects, while the
		// onResume timer starts at construction so a resume within 180 seconds of launch does not
		// call reconnect.
		_googleApiClient = null;
		_reconnectInterval_onStart = null;
		_reconnectInterval_onResume = new Date();
	}
	//////////////////////
	static public final String PreferencesVersionNameKey	= "version_name";
	/**
	 * Read and written only by VerifyPackageCode and CommitPackageCode to detect an app update
	 * between launches.
	 */
	static public final String PreferencesPackageCodeKey	= "package_code";
	//////////////////////
	static GameActivity _this;
	/**
	 * Filled from PackageInfo in onCreate; stays "" and 0 if the package lookup fails.
	 */
	static public String _versionName = "";
	static public int _packageCode = 0;
	String _debugTag = "Frasco";
	/**
	 * Logcat output appears only in debuggable builds, and nothing is logged before onCreate has
	 * read the debuggable flag.
	 */
	public void Log_i(String text)	{	if(IsApplicationDebuggable()) Log.i(_debugTag, text);	}
	public void Log_e(String text)	{	if(IsApplicationDebuggable()) Log.e(_debugTag, text);	}

	private Watchdog _watchdog = null;
	/**
	 * Goes to logcat in debug builds and, once InitWatchDog has run, also to the watchdog log file
	 * in every build.
	 */
	void WriteLogfile(String text)
	{
		this.Log_i(text);
		if(_watchdog!=null) _watchdog.Write(getApplicationContext(), text);
	}

	/**
	 * Set in onCreate from the manifest flags; besides logging it also stops every leaderboard and
	 * achievement submission.
	 */
	private static boolean _applicationDebuggable = false;
	private static boolean _applicationUpdated = false;
	static public boolean IsApplicationDebuggable(){	return _applicationDebuggable;	}

	static public boolean IsApplicationUpdated(){	return _applicationUpdated;	}
	/**
	 * Called after the update-info dialog has been shown so it is not raised again.
	 */
	static public void ClearApplicationUpdatedFlag(){	_applicationUpdated = false;	}
	/////////////////////////////////////////






	private static GameView _gameView;
	/**
	 * One slot of a ring of three reusable popups used by ShowFloat, so up to three floating
	 * scores can be on screen at once.
	 */
	class FloatInfo {
		public PopupWindow window = null;
		public TextView scoreView = null;
		public TextView textView = null;
	}
	private FloatInfo _floatInfo[] = new FloatInfo[3];
	/**
	 * Static, so the ring position carries over into a recreated activity whose slots start empty
	 * again.
	 */
	private static int _floatInfoIndex = 0;
	/**
	 * Used only by ShowFloat0 and cleared in onPause, which dismisses that single popup.
	 */
	private static TextView _floatScoreView;
	private static TextView _floatTextView;
	private static PopupWindow _floatWindow;
	private static TextView _popupTextView;
	private static PopupWindow _popupWindow;
	private static Toast _toast;
	/**
	 * Created on the main thread; runs the delayed auto backup and the timed popup dismissals.
	 */
	private Handler _handler = new Handler();

	/**
	 * Wraps the base context with the stored locale before onCreate so every resource loaded by
	 * this activity uses the chosen language.
	 */
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(AppContextWrapper.wrap(base, App.LoadLocale(base)));
	}


	/**
	 * The order matters: the theme is set before super.onCreate, package info is read before the
	 * first Log_i so the debuggable flag is known, the watchdog exists before billing and backup
	 * (backup is handed it), the view is set as content before _Create, and VerifyPackageCode runs
	 * after the watchdog so the version line reaches the log file.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Context context = this.getApplicationContext();
		App.SetSeTargetType(context);
		///////////////
		this.setTheme(R.style.FullscreenTheme);
		super.onCreate(savedInstanceState);
		// Must precede setContentView, which the platform requires for window features.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppStorage.InitEnvironment(this.getApplicationContext());
		_cheatGuard.Init(getApplicationContext());
		try {
			String packageName = this.getPackageName();
			PackageManager pm = this.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName,PackageManager.GET_META_DATA);
			_versionName = packageInfo.versionName;
			_packageCode = packageInfo.versionCode;
			_applicationDebuggable = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)!=0;
		} catch(PackageManager.NameNotFoundException e) {
		}

		_googleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Games.API).addScope(Games.SCOPE_GAMES)
			.build();

		InitWatchDog();
		this.Log_i("GameActivity.onCreate()");
		_billing.Create(this);
		_onlineBackup.Init(this,_watchdog);
		///////////////
		_delayAutoBackup = new DelayAutoBackup();
		// The first auto backup is attempted 10 seconds after creation; onStop removes it if it
		// has not run yet.
		_handler.postDelayed(_delayAutoBackup, 10000);
		String path = this.getApplicationInfo().publicSourceDir;
		_gameView = new GameView(this);
		_gameView._path = path;
		_gameView._cacheDir = AppStorage.GetCacheDir(context);
		_gameView._activity = this;
        setContentView(_gameView);
		_gameView._Create();
		this.overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全画面
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// True only when a different, previously stored version code was found, which makes the
		// update-info dialog eligible to show.
		_applicationUpdated = this.VerifyPackageCode();
		this.VerifyOldGame();
		DialogUpdateInfo.VerifyUpdateInfo(this.getApplicationContext(), getFragmentManager(), _applicationUpdated);

	}
	public void CmdConfig(){
		Intent i = new Intent();
		i.setClassName(getPackageName(), "com.gmail.g30310.planet.core01.ActivityConfig");
		i.putExtra("menu", false);
		startActivity(i);
	}
	DelayAutoBackup _delayAutoBackup;
	/**
	 * Runs once; when offline it returns without backing up and leaves the field set, so onStop
	 * still removes it from the handler.
	 */
	class DelayAutoBackup implements Runnable {
		@Override
		public void run() {
			if(!AppTimeCheatGuard.isOnline()) return;
			_delayAutoBackup = null;
			if (_onlineBackup!=null) _onlineBackup.AutoBackup();
		}
	}
	/**
	 * Dismisses one specific popup after a delay; any exception from dismiss is ignored and the
	 * reference is dropped so the runnable does not keep the window.
	 */
	class DelayDismissRunnable implements Runnable {
		PopupWindow _window = null;
		DelayDismissRunnable(PopupWindow window) { _window=window; }
		@Override
		public void run() {
			try {
				_window.dismiss();
			}catch(Exception e) {
			}
			_window = null;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
        this.Log_i("GameActivity.onStart()");
		if( _googleApiClient!=null && !this.isGooglePlayGamesConnected() )
		{
	        Date current = new Date();
	        // Seconds since the last connect attempt from onStart; null yields 9999 so the first
	        // start connects. Example: connect at t=0, a restart at t=100 is skipped, one at t=200
	        // connects again.
	        long diff = _reconnectInterval_onStart==null ? 9999 : (current.getTime()-_reconnectInterval_onStart.getTime())/1000;
	        if(diff>ReconnectInterval) {
				_reconnectInterval_onStart = current;
				_googleApiClient.connect();
			}
		}
		if( _gameView!=null )  _gameView._Start();
	}

	@Override
	public void onResume() {
		super.onResume();
        this.Log_i("GameActivity.onResume()");
		if( _googleApiClient!=null && !this.isGooglePlayGamesConnected() )
		{
	        Date current = new Date();
	        // Uses its own timer and reconnect rather than connect, so onStart and onResume
	        // throttle independently.
	        long diff = (current.getTime()-_reconnectInterval_onResume.getTime())/1000;
	        if(diff>ReconnectInterval) {	//180=3ふん
				_reconnectInterval_onResume = current;
				_googleApiClient.reconnect();
			}
		}
		// Refreshes the cheat guard's time state on every resume; onPause later drains its log
		// through PumpLog.
		_cheatGuard.Update();
		if(_gameView!=null) {
			_gameView._Resume();
		}else{
			this.Log_e("GameActivity.onResume() gameView!=null");
		}
	}
	/**
	 * Moves whatever the cheat guard has queued into the log file; empty text is not written.
	 */
	void PumpLog() {
		String text = AppTimeCheatGuard.GetLog();
		if(!text.isEmpty()) WriteLogfile(text);
	}

	@Override
	public void onPause() {
		super.onPause();
        this.Log_i("GameActivity.onPause()");
		// While a sign-in resolution screen covers the activity, the pause is not passed to the
		// game view and popups are kept, since control returns here through onActivityResult.
		if( _googleApiIntentInProgress )
		{
			this.WriteLogfile("CANCEL onPause GoogleApiIntentInProgress=true");
			return;
		}

		if(_gameView!=null) _gameView._Pause();
		this.PumpLog();

		// The views are nulled before dismiss so nothing updates them after the popup is gone; the
		// ring popups used by ShowFloat are left to their own delayed dismissal.
		if( _floatWindow!=null )
		{
			_floatScoreView = null;
			_floatTextView = null;
			_floatWindow.dismiss();
			_floatWindow = null;
		}
		if( _popupWindow!=null ) {
			_popupTextView = null;
			_popupWindow.dismiss();
			_popupWindow = null;
		}
		if( _toast!=null ) _toast.cancel();
	}

	@Override
	public void onStop() {
        // The game view is stopped and the cheat guard released before super.onStop; a pending
        // auto backup is cancelled so it cannot fire while stopped.
        this.Log_i("GameActivity.onStop()");
		if(_gameView!=null) _gameView._Stop();
		_cheatGuard.Uninit(getApplicationContext());
		if( _delayAutoBackup!=null ) {
			try {
				_handler.removeCallbacks(_delayAutoBackup);
				_delayAutoBackup = null;
			}catch (Exception e) {
			}
		}
		super.onStop();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
        this.Log_i("GameActivity.onDestroy()");
		// onStart connects at most once in three minutes, so the client is let go here, not on stop.
		if(_googleApiClient!=null) _googleApiClient.disconnect();
		// The view is destroyed before billing so no command from the view reaches a destroyed
		// billing helper.
		if(_gameView!=null) _gameView._Destroy2();
		if(_billing!=null){
			_billing.Destroy();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(_gameView!=null && keyCode==KeyEvent.KEYCODE_BACK) {
			// A nonzero result means the game consumed Back, so super is skipped and the activity
			// does not finish.
			if( _gameView._KeyDown(keyCode)!=0 ) return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public GameView GetView(){
		return _gameView;
	}

	/**
	 * The watchdog log is capped at 32768; a launch counter in preferences is incremented and its
	 * previous value logged, so the first launch writes "0" and stores 1.
	 */
	void InitWatchDog() {
		Context context = getApplicationContext();
		_watchdog = new Watchdog(context,_debugTag,"activity");
		_watchdog.SetLogSizeMax(32768);
		this.Log_i("watchdog log: "+_watchdog.GetLogPath(0));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int value = prefs.getInt("app_count",0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("app_count",value+1);
		editor.apply();
		WriteLogfile(Integer.toString(value));
	}
	/**
	 * Width is the widest line measured with the view's text size; height is one line height times
	 * the line count, where the count is the number of "\n" characters plus one. Example: "12\n34"
	 * has length 5, 4 without the newline, so 2 lines.
	 */
	Rect GetRect(TextView textView) {
		CharSequence str = textView.getText();
		CharSequence sub = str.toString().replace("\n", "");
		String lines[] = str.toString().split("\\r\\n|\\n");
		Rect rect = new Rect(0,0,0,0);
		Paint paint = new Paint();
		paint.setTextSize(textView.getTextSize());
		for(int i=0; i<lines.length; ++i) {
			int w = (int) paint.measureText(lines[i]);
			if(w>rect.right) rect.right = w;
		}
		FontMetrics metrics = paint.getFontMetrics();
		rect.bottom = (int) ( Math.abs(metrics.ascent)+metrics.descent );
		rect.bottom *= str.length()+1-sub.length();
		return rect;
	}
	/**
	 * Measures the text as one line; the cast needs the view to hold a plain String.
	 */
	int GetWidth(TextView textView) {
		Paint paint = new Paint();
		paint.setTextSize(textView.getTextSize());
		return (int) paint.measureText( (String) textView.getText() );
	}
	/**
	 * A custom toast layout centred 300 pixels below the middle; it is stored so onPause can
	 * cancel it.
	 */
	public void ShowToast(String text, boolean longTime)
	{
		Context context = this.getApplicationContext();
		Toast toast = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_toast, null);
		TextView textView = (TextView) view.findViewById(R.id.message);
		textView.setText(text);
		this.Log_i("ShowToast "+text);
		toast.setView(view);
		toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 300);
		toast.show();
		// Kept so that onPause can cancel it.
		_toast = toast;
	}
	public void ShowFloat (String score, String text, int x, int y, int millisec)
	{
		try {
			// Pre-increment then modulo walks the slots 1, 2, 0, 1, ... so each call reuses the
			// oldest popup. Example: index 2 becomes 3 % 3 = 0.
			int index = ++_floatInfoIndex;
			index = index % _floatInfo.length;
			_floatInfoIndex = index;
			// Each slot builds its popup once, non-focusable and not touchable outside, and keeps
			// the two text views for later calls.
			if (_floatInfo[index]==null) {
				_floatInfo[index] = new FloatInfo();
				_floatInfo[index].window = null;
				_floatInfo[index].scoreView = null;
				_floatInfo[index].textView = null;
				_floatInfo[index].window = new PopupWindow(_gameView);
				LayoutInflater layoutInflater = getLayoutInflater();
				View layout = layoutInflater.inflate(R.layout.floating_string, null);
				_floatInfo[index].window.setContentView(layout);
				_floatInfo[index].window.setOutsideTouchable(false);
				_floatInfo[index].window.setFocusable(false);
				_floatInfo[index].scoreView = (TextView) layout.findViewById(R.id.score_key);
				_floatInfo[index].textView = (TextView) layout.findViewById(R.id.text_key);
				_floatInfo[index].window.setWidth(LayoutParams.WRAP_CONTENT);
				_floatInfo[index].window.setHeight(LayoutParams.WRAP_CONTENT);
				_floatInfo[index].window.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.app_transparent));
				_floatInfo[index].window.setAnimationStyle(R.style.animation_floating);
			}
			_floatInfo[index].scoreView.setText(score);
			_floatInfo[index].textView.setText(text);
			Rect scoreRect = GetRect(_floatInfo[index].scoreView);
			Rect textRect = GetRect(_floatInfo[index].textView);
			int w = scoreRect.width() > textRect.width() ? scoreRect.width() : textRect.width();
			int h = scoreRect.height() + textRect.height();
			// Shifts the popup so the measured text block is centred on (x, y). Example: w=100,
			// h=40 at (200, 300) gives a top-left of (150, 280).
			_floatInfo[index].window.showAtLocation(_gameView, Gravity.LEFT|Gravity.TOP, x-w/2, y-h/2 );
			// Each popup is dismissed after millisec; any exception during the whole show is
			// swallowed so a failed popup never reaches the command handler.
			_handler.postDelayed(new DelayDismissRunnable(_floatInfo[index].window),millisec);
		}catch(Exception e) {
		}

	}
	/**
	 * Builds a fresh popup on every call into the static fields that onPause dismisses, with the
	 * same centring and delayed dismissal as ShowFloat.
	 */
	public void ShowFloat0 (String score, String text, int x, int y, int millisec)
	{
		try {
			_floatWindow = null;
			_floatScoreView = null;
			_floatTextView = null;
			_floatWindow = new PopupWindow(_gameView);
			LayoutInflater layoutInflater = getLayoutInflater();
			View layout = layoutInflater.inflate(R.layout.floating_string, null);
			_floatWindow.setContentView(layout);
			_floatWindow.setOutsideTouchable(false);
			_floatWindow.setFocusable(false);
			_floatScoreView = (TextView) layout.findViewById(R.id.score_key);
			_floatTextView = (TextView) layout.findViewById(R.id.text_key);

			_floatWindow.setWidth(LayoutParams.WRAP_CONTENT);
			_floatWindow.setHeight(LayoutParams.WRAP_CONTENT);
			_floatWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.app_transparent));
			_floatWindow.setAnimationStyle(R.style.animation_floating);

			_floatScoreView.setText(score);
			_floatTextView.setText(text);
			Rect scoreRect = GetRect(_floatScoreView);
			Rect textRect = GetRect(_floatTextView);
			int w = scoreRect.width() > textRect.width() ? scoreRect.width() : textRect.width();
			int h = scoreRect.height() + textRect.height();
			_floatWindow.showAtLocation(_gameView, Gravity.LEFT|Gravity.TOP, x-w/2, y-h/2 );
			_handler.postDelayed(new DelayDismissRunnable(_floatWindow),millisec);
		}catch(Exception e) {
		}

	}

	final Handler handler0 = new Handler();
	/**
	 * Holds only weak references to this activity and its fragment manager, so queued messages do
	 * not keep a destroyed activity alive.
	 */
	final Handler handler = new ResponseHandler(this, getFragmentManager());
	/**
	 * Whatever thread calls this, the response is handled on the thread that constructed the
	 * activity, the main thread, where views and dialogs may be touched.
	 */
	public void dispatchResponse(String response)
	{
		Message msg = new Message();
		msg.obj = response;
		handler.sendMessage(msg);
	}

	/**
	 * Submission needs a connected client and a secure time state; being offline is only logged. A
	 * load penalty blocks leaderboards but not achievements, and debuggable builds submit nothing
	 * but still log with " [cancel]".
	 */
	void SendGooglePlayGames(IniProfile profile)
	{
        this.PumpLog();
		Context context = this.getApplicationContext();
		boolean enable = true;
		String txt = "";
		if(!AppTimeCheatGuard.isOnline() && !AppTimeCheatGuard.isSecure()) txt+=" Offline";
		if(this.isGooglePlayGamesConnected()==false) { enable = false; txt+=" Disconnected"; }
		if(!AppTimeCheatGuard.isSecure()) { enable = false; txt+=" Leap"; }
		// a load penalty blocks leaderboard submission only
		boolean penalty = App.isUserLoadPenalty(context);
		if(penalty){
			int t = (int)App.GetUserLoadPenaltyTime();
			if(t!=0) {
				Formatter f = new Formatter();
				// The penalty time in seconds is shown as minutes.seconds. Example: t=125 gives "
				// PenaltyCooldown:2.05".
				f.format(" PenaltyCooldown:%d.%02d", t/60, t%60);
				txt+=f;
			}else{
			txt += " Penalty";
			}
		}

		if( !txt.isEmpty() ) this.WriteLogfile("Google:"+txt);

		boolean submit = enable && !penalty;
		if( IsApplicationDebuggable() ) { submit=false; }
		String logs;
		Set<String> names = profile.getEntries("Leaderboard");
		logs = "";
		for( String name:names )
		{
			// The two-character prefix of an entry name is dropped to form the leaderboard id; the
			// log uses the id from its 16th character on, lowercased, and an id shorter than 15
			// characters throws into handleMessage's catch.
			String id = name.substring(2);
			long value = profile.getLong("Leaderboard",name,0);
			// Zero scores are skipped both in the log and in submission.
			if( value==0 ) continue;

			String s = id.substring(15).toLowerCase();
			if(!logs.isEmpty()) logs+=", ";
			logs+= "l" + s + "=" + Long.toString(value);
		}
		if( !logs.isEmpty() ) this.WriteLogfile(submit ? logs : logs+" [cancel]");
		if( submit )
		{
			for( String name:names )
		    {
				String id = name.substring(2);
				long value = profile.getLong("Leaderboard",name,0);

				if( value==0 ) continue;
				Games.Leaderboards.submitScore(_googleApiClient, id, value);
			}
		}

		// Recomputed from enable alone, so a penalty still lets achievements unlock.
		submit = enable;
		if( IsApplicationDebuggable() ) { submit=false; }
		names = profile.getEntries("Achievement");
		logs = "";
		for( String name:names )
		{
			int value = profile.getInt("Achievement",name,0);
			if( value==0 ) continue;

			String s = name.substring(2).substring(15).toLowerCase();
			if(!logs.isEmpty()) logs+=", ";
			logs+="a"+s;
		}
		if( !logs.isEmpty() ) this.WriteLogfile(submit ? logs : logs+" [cancel]");
		if( submit )
		{
			for( String name:names )
			{
				int value = profile.getInt("Achievement",name,0);
				if( value==0 ) continue;

				String id = name.substring(2);
				Games.Achievements.unlock(_googleApiClient, id);
		    }
		}
	}
	/////////////////////////////////////////
	AppTimeCheatGuard _cheatGuard = new AppTimeCheatGuard();
	static ConnectionResult _connectionResult;
	/**
	 * Each request code selects a branch in onActivityResult; any other code goes to billing.
	 */
	final int RequestCode_GameInfo				= 100;
	final int RequestCode_GoogleApiClientSignIn	= 200;
	final int RequestCode_Leaderboards			= 300;
	final int RequestCode_Achievements			= 400;

	GameBilling _billing = new GameBilling();

	/////////////////////////////////////////
	public static final String PrefDef_PreGameCheck = "";
	public static final String PrefKey_PreGameCheck = "pregame_check";
	public static final String PrefKey_PreGameLev = "pregame_lv";
	public static final String PrefKey_PreGameExp = "pregame_exp";
	public static final String PrefKey_PreGameCreateTime = "pregame_dt";
	public static final String PrefKey_PreGameWatering = "pregame_w";
	public static final String PrefKey_PreGameFishing = "pregame_f";
	public static final String PrefKey_PreGameWeeding = "pregame_we";

	private void CommitPackageCode()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PreferencesPackageCodeKey, _packageCode);
		editor.putString(PreferencesVersionNameKey, _versionName);
		editor.apply();
	}
	/**
	 * Compares the stored version code with the running one. If they differ, it logs the version
	 * (adding the previous version and device when a previous name was stored), stores the new
	 * values and returns whether a nonzero code was stored before. Example: stored 0 on a fresh
	 * install gives false, stored 41 running 42 gives true, and equal codes return false without
	 * writing.
	 */
	private boolean VerifyPackageCode()
	{
        int check = _packageCode;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int prev = prefs.getInt(PreferencesPackageCodeKey,0);
        String prevName = prefs.getString(PreferencesVersionNameKey,"");
        if( prev!=check )
        {
			boolean updated = prev!=0;
			String text;
			boolean debug = this.IsApplicationDebuggable();
			text = "VERSION: ";
			text += _versionName + " " + Integer.toString(_packageCode);
			if( debug ) { text += " [DEBUG]"; }
			String p;
			if( !prevName.isEmpty() )
				p="(prev " + prevName + " " + Integer.toString(prev)+", " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", " + android.os.Build.VERSION.RELEASE + ")";
			else
				p="";
			if( !p.isEmpty() ) text += " " + p;
	        this.WriteLogfile(text);
	        this.CommitPackageCode();
	        return updated;
        }else
        return false;
    }
	/**
	 * Runs once per package last-update time: the time is stored before anything else, so a failed
	 * launch is not retried. When the HachuDen version code is at least 500 its GameInfoActivity
	 * is started, and its reply is stored by onActivityResult under the pregame keys.
	 */
	private void VerifyOldGame()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String current = AppStorage.GetPackageInfoLastUpdateTime(this);
		if(current.compareTo(prefs.getString(PrefKey_PreGameCheck, PrefDef_PreGameCheck))==0) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PrefKey_PreGameCheck,current);
		editor.apply();
		int versionCode = ActivityConfig.GetHachuDenVersionCode(this.getApplicationContext());
		this.WriteLogfile("HachuDen VersionCode: "+Integer.toString(versionCode));
		if( versionCode>=500 )
		{
			try {
				Intent intent = new Intent();
				intent.setClassName("com.gmail.g30310.HachuDen01","com.gmail.g30310.HachuDen01.GameInfoActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				startActivityForResult(intent,RequestCode_GameInfo);
			}catch(Exception e) {
				this.Log_e(e.toString());
			}
		}
	}
	/////////////////////////////////////////
	GoogleApiClient _googleApiClient = null;
	/**
	 * False both before the client exists and while it is not connected; leaderboard and
	 * achievement screens open only when true.
	 */
	boolean isGooglePlayGamesConnected()
	{
		if(_googleApiClient==null) return false;
		if(!_googleApiClient.isConnected()) return false;
		return true;
	}
	void ShowLeaderboards(String id)
	{
		if(!isGooglePlayGamesConnected()) return;
		startActivityForResult(Games.Leaderboards.getLeaderboardIntent (_googleApiClient, id), RequestCode_Leaderboards);
	}
	void ShowAchievements()
	{
		if(!isGooglePlayGamesConnected()) return;
		startActivityForResult(Games.Achievements.getAchievementsIntent (_googleApiClient), RequestCode_Achievements);
	}
	/**
	 * True while a sign-in resolution is pending; it blocks a second resolution and makes onPause
	 * return early.
	 */
	boolean _googleApiIntentInProgress = false;
	AppOnlineBackup _onlineBackup = new AppOnlineBackup();
	/**
	 * Logs the signed-in player id, "???" when none is returned, and records any error instead of
	 * throwing.
	 */
	public void onConnected(Bundle hint)
	{
		if(_googleApiClient==null)return;
		try {
			Player player = Games.Players.getCurrentPlayer(_googleApiClient);
			String id = player==null ? "???" : player.getPlayerId();
			this.WriteLogfile("Connected: "+id);
		}catch( Exception e ) {
			this.WriteLogfile("Connected: ERROR "+e.toString());
		}
	}
	@Override
	public void onConnectionSuspended(int cause) {
	}
	/**
	 * Seconds that must pass between connect attempts from onStart, and separately between
	 * reconnects from onResume.
	 */
	final int ReconnectInterval = 180;
	Date _reconnectInterval_onStart = null;
	Date _reconnectInterval_onResume = null;
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if(_googleApiClient==null)return;
		int code = result.getErrorCode();
		this.WriteLogfile("ConnectionFailed: " + result.toString());
		if( code == ConnectionResult.SIGN_IN_REQUIRED && !_googleApiIntentInProgress )
		{
			if (result.hasResolution())
			{
				if(!App.EnableGooglePlay) {
					_googleApiIntentInProgress = true;
					this.WriteLogfile("GooglePlay==false return");
					return;
				}
				try {
					this.WriteLogfile("ConnectionResult.startResolutionForResult");
					_googleApiIntentInProgress = true;
					result.startResolutionForResult(this, RequestCode_GoogleApiClientSignIn);
				} catch (IntentSender.SendIntentException e) {
					this.WriteLogfile("GoogleApiClient.connect");
					_googleApiIntentInProgress = false;
					_googleApiClient.connect();
				}
			}
		}
	}
	/**
	 * Dispatches one response string per message; it does nothing once either the activity or the
	 * fragment manager has been collected.
	 */
	static class ResponseHandler extends Handler {
		public WeakReference<FragmentManager> _fragmentManager = null;
		public WeakReference<GameActivity> _owner = null;
		public ResponseHandler(GameActivity owner,FragmentManager fragmentManager) {
			_owner = new WeakReference(owner);
			_fragmentManager = new WeakReference(fragmentManager);
		}
		public GameActivity getOwner() {
			if( _owner==null ) return null; return _owner.get();
		}
		public FragmentManager GetFragmentManager() {
			if( _fragmentManager==null ) return null; return _fragmentManager.get();
		}
		@Override
		public void handleMessage(Message msg)
		{
			try {
			FragmentManager fm = GetFragmentManager();
			GameActivity owner = getOwner();
			if ( fm==null || owner==null ) return;
			final String response = msg.obj.toString();
			// Responses starting with "@" are commands; only "@config" is acted on and any other
			// is dropped.
			if (response.startsWith("@"))
			{//command
				if ( response.equals("@config") )
					owner.CmdConfig();
				return ;
			}
			IniProfile profile = new IniProfile(response);
			// The empty section and empty key hold the class id that picks the branch below.
			final String classid = profile.getString("","","");
			owner.Log_i("handleMessage classid=("+classid+")");
			if( classid.equals("Tex") )
			{
				String name = profile.getString("","t","");
				if( name.length()==0 ) name=profile.getString("","n","");
				int width = profile.getInt("","width",64);
				int height = profile.getInt("","height",64);
				// Example: name "sky", width 128, height 64 give cacheDir + "java_sky_128x64.tga";
				// the name comes from "t", else "n", and both sizes default to 64.
				String filename = AppStorage.GetCacheDir(owner.getApplicationContext())+"java_"+name+"_"+Integer.toString(width)+"x"+Integer.toString(height)+".tga";
				profile.putString("","p",filename);
			    owner.Log_i("CreateTexture "+filename);
				final String cmd = profile.toString();
				// A cached file is reported at once; otherwise the texture is built on a new
				// thread and the command is posted back to this handler so the view is told on the
				// main thread.
				if( AppStorage.Exists(filename) ) {
					owner.GetView().SendCommandEx(cmd);
				}else{
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The owner is looked up again because the activity may have gone
							// while the thread ran.
							GameActivity owner = getOwner();
							if ( owner==null ) return ;
							IniProfile profile = new IniProfile();
							profile.fromString(cmd);
							App.CreateTexture(owner, profile);
							post(new Runnable() {
								@Override
								public void run() {
									GameActivity owner = getOwner();
									if ( owner==null ) return ;
									owner.GetView().SendCommandEx(cmd);
								}
							});
						}
					}).start();
				}
			}else if( classid.equals("Toast") ) {
				String tag = profile.getString("", "Tag", "(error)");
				boolean longTime = profile.getBoolean("", "Long", true);
				// Without a Text entry the key is built from the tag. Example: tag "Hello" gives
				// "toast_hello_text", which App.getText then resolves.
				String text = profile.getString("", "Text",("toast_"+tag+"_text").toLowerCase());
				owner.ShowToast(App.getText(owner.getApplicationContext(),profile,"", text), longTime);
			}else if( classid.equals("Vibrate") ) {
		        ((Vibrator)owner.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
			}else if( classid.equals("Float") ) {
				String text = profile.getString("", "Text","");
				text = App.getText(owner.getApplicationContext(),profile,"", text);
   				int x = profile.getInt("", "X", 0);
   				int y = profile.getInt("", "Y", 0);
				// A fish size in tenths replaces the score. Example: 123 shows "12.3cm"; either
				// popup is dismissed after 200 ms.
				int fishSize = profile.getInt("","$FishSize",0);
				if(fishSize==0) {
					owner.ShowFloat(profile.getString("", "$Score", "0"), text, x, y, 200);
				}else{
					owner.ShowFloat(Integer.toString(fishSize/10)+"."+Integer.toString(fishSize%10)+"cm",text, x, y, 200);
				}
			}else if( classid.equals("AlertDialog") ) {
			}else if( classid.equals("DialogConfirm") ) {
		        DialogConfirm.newInstance(profile).show(fm, "DialogConfirm");
			}else if( classid.equals("DialogMenu") ) {
				DialogMenu.newInstance(profile).show(fm, "DialogMenu");
			}else if( classid.equals("DialogUpdateInfo") ) {
				DialogUpdateInfo.newInstance(owner.getApplicationContext(),profile).show(fm, "DialogUpdateInfo");
				// Shown once, then the flag is cleared.
				ClearApplicationUpdatedFlag();
			}else if( classid.equals("IABDialog") ) {
				/////////////////////////////////
				owner.Log_i("save gamedata from IABDialog");
				// Game data is saved before the purchase flow starts, and the full response string
				// is handed to billing.
				owner.GetView().SaveGameNoBackup();
				owner._billing.LaunchPurchaseFlow(response);
				//////////////////////////////////
			}else if( classid.equals("GooglePlayGames") ) {
				owner.SendGooglePlayGames(profile);
			}

			}catch(Exception e) {
				// A message that fails is written to the log file, not dropped unseen.
				GameActivity owner = getOwner();
				if ( owner!=null ) owner.WriteLogfile("handleMessage "+e.toString());
			}
		}
	}
	/**
	 * A GameInfo result with data stores six fields parsed from its "result" extra. A sign-in
	 * result clears the pending flag, disables Google Play on failure, and reconnects on success
	 * when not connected. Every other result goes to billing first and to super only if billing
	 * does not handle it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log_i("onActivityResult(" + requestCode + "," + resultCode + ")");
		if (RequestCode_GameInfo==requestCode && data!=null )
		{
			String result = data.getStringExtra("result");
			this.WriteLogfile("HachuDen GameInfo: \""+result.replace("\n"," ")+"\"");
			IniProfile profile = new IniProfile(result);
			final String lv = data.getStringExtra("lv");
			final String ct = data.getStringExtra("ct");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PrefKey_PreGameLev, profile.getString("", "lv", ""));
			editor.putString(PrefKey_PreGameExp, profile.getString("", "ex", ""));
			editor.putString(PrefKey_PreGameCreateTime, profile.getString("", "ct", ""));
			editor.putString(PrefKey_PreGameWatering, profile.getString("", "wa", ""));
			editor.putString(PrefKey_PreGameFishing, profile.getString("", "fi", ""));
			editor.putString(PrefKey_PreGameWeeding, profile.getString("", "we", ""));
			editor.apply();
			return;
		}
		if (RequestCode_GoogleApiClientSignIn==requestCode) {
			_googleApiIntentInProgress = false;
			String code = Integer.toString(resultCode);
			if( resultCode != RESULT_OK ) {
				this.WriteLogfile("ERROR GoogleApiClientSignIn (" + code + ") GooglePlay=false");
				App.EnableGooglePlay = false;
				return ;
			}
			if( !_googleApiClient.isConnected() ) {
				this.WriteLogfile("isConnected()=false reconnect");
				_googleApiClient.reconnect();
			}
			return ;
		}

		if( _billing!=null && _billing.ActivityResult(requestCode, resultCode, data)){
		    Log_i("onActivityResult handled by IABUtil.");
		}else{
		super.onActivityResult(requestCode, resultCode, data);
		}
	}
	//////////////////////
	public void requestExternalStoragePermission(){

		// When a rationale is due, a dialog explains the request and OK then asks; otherwise it
		// asks at once. Both use the same request code.
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			// 許可を求めるリクエストをもう一度出す場合は、追加で必ず説明を表示する必要があります。
			Log_i("shouldShowRequestPermissionRationale:追加説明");
			new AlertDialog.Builder(this)
					.setTitle("パーミッションの追加説明")
					.setMessage("このアプリで写真を撮るにはパーミッションが必要です")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//許可ボタンが押された時
							ActivityCompat.requestPermissions(
									GameActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
						}
					})
					.create()
					.show();

		}else {

			ActivityCompat.requestPermissions(
					this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					REQUEST_CODE_WRITE_EXTERNAL_STORAGE);

		}

	}

	/**
	 * Request code passed with the storage permission request.
	 */
	static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1000;
	@Override
	public void onAppOnlineBackupResult(int operation, int result)
	{

	}


}
