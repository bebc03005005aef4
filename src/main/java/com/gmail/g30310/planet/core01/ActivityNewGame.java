/*
 * First-run choice between starting a new game and restoring a game from an online backup. New
 * game hands off to ActivityOnlineBackupSetting with the newgame extra. Restore opens the system
 * account picker limited to Google accounts, stores the chosen account for auto backup and asks
 * AppOnlineBackup to download, and a successful download result opens GameActivity. A Google Play
 * Games client is connected between onStart and onStop only so that a required sign-in can be
 * offered; its connected callback does nothing. _pressed stays set while a choice is acted on and
 * is cleared when the picker is cancelled or a download result arrives.
 */
package com.gmail.g30310.planet.core01;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class ActivityNewGame 
extends Activity 
implements DialogConfirm.OnExitDialogListener,
AppOnlineBackup.IAppOnlineBackupResult,
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener
{
	
	final Handler handler = new Handler();
	private boolean _pressed = false;
	public boolean _applicationDebuggable = false;
	/**
	 * Static and separate from ActivityGooglePlay's field; replaced on every onCreate with one
	 * tagged for this screen.
	 */
	public static Watchdog _watchdog;

	static void Log_i(String string){
		if(_watchdog != null){
			_watchdog.Log_i(string);
		}
    }
	
	static void Log_e(String string){
		if(_watchdog != null){
			_watchdog.Log_e(string);
		}
	}
	
	static synchronized void Log_Write(Context context,String string){
		if(_watchdog == null) return;
		
		_watchdog.Log_i(string);
		_watchdog.Write(context,string);
	}
	
	/**
	 * Like Log_Write but logs at error level before writing.
	 */
	static synchronized void Log_Write_e(Context context,String string){
		if(_watchdog == null) return;
		
		_watchdog.Log_e(string);
		_watchdog.Write(context,string);
	}
	
	public boolean IsApplicationDebuggable(){ return _applicationDebuggable; }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_newgame);
        
        try{
        	PackageManager pm = this.getPackageManager();
        	PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        	// Stays false when the package lookup throws.
        	if((pi.applicationInfo.flags & pi.applicationInfo.FLAG_DEBUGGABLE) != 0){
        		_applicationDebuggable = true;
        	}
        }catch(PackageManager.NameNotFoundException e){
        }
        
		Context context = getApplicationContext();
		AppStorage.InitEnvironment(context);
		
        _watchdog = new Watchdog(context, "RIX", "newgame");
        // The backup helper is handed this activity, which implements IAppOnlineBackupResult, and
        // is released with Uninit in onDestroy.
        _onlineBackup.Init(this, _watchdog);
        
        _googleApiClient = new GoogleApiClient.Builder(this)
    	.addConnectionCallbacks(this)
    	.addOnConnectionFailedListener(this)
    	.addApi(Games.API)
    	.addScope(Games.SCOPE_GAMES)
    	.build();
		
        findViewById(R.id.newgame_key).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				NewGame();
			}
		});
        
        findViewById(R.id.restore_key).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Restore();
			}
		});
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if(_googleApiClient != null) _googleApiClient.connect();
    }

    // The connection made in onStart is let go here, and onStart makes it again.
    @Override
    protected void onStop() {
        super.onStop();
        if(_googleApiClient != null) _googleApiClient.disconnect();
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(_onlineBackup != null) _onlineBackup.Uninit();
	}
	
	/**
	 * RequestCode_Download serves twice: as the account picker's request code and as the code
	 * onAppOnlineBackupResult checks for a finished download.
	 */
	final int RequestCode_Download = 100;
	final int RequestCode_GoogleApiClientSignIn = 1002;
	
	AppOnlineBackup _onlineBackup = new AppOnlineBackup();
	
	void NewGame(){
		if(_pressed == true) return;	//2重押し防止
		
		_pressed = true;
		Intent intent = new Intent(ActivityNewGame.this,ActivityOnlineBackupSetting.class);
		intent.putExtra("newgame",true);
		startActivity(intent);
		finish();
	}
	
	void Restore(){
		if(_pressed == true) return;	//2重押し防止
		
		_pressed = true;
		
		// Only the account type is set and alwaysPromptForAccount is false, so the picker may
		// return at once when a single Google account exists.
		Intent googlePicker = AccountManager.newChooseAccountIntent(
			null
		  , null
		  , new String[] {"com.google"}	///!< グーグルのアカウントのみ
		  , false
		  , null
		  , null
		  , null
		  , null
		);
		
		startActivityForResult(googlePicker,RequestCode_Download);
	}
	
	GoogleApiClient _googleApiClient = null;
    boolean _googleApiIntentInProgress = false;
    
    boolean isGooglePlayGamesConnected(){
    	if(_googleApiClient == null) return false;
    	if(_googleApiClient.isConnected() == false) return false;
    	
    	return true;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int responseCode,Intent intent) {
		// On OK the account is stored for auto backup and the download starts; the screen stays
		// open until onAppOnlineBackupResult reports back. A cancelled picker clears _pressed so
		// both buttons respond again.
		if(RequestCode_Download == requestCode){
			if(Activity.RESULT_OK == responseCode){
				String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				AppOnlineBackup.SetAutoBackup(getApplicationContext(),accountName);
	           	_onlineBackup.DownloadAccountName("0002", accountName);
			}else{
				_pressed = false;
			}
		}
		
		// Same sign-in handling as ActivityGooglePlay: a decline turns Google Play off app-wide,
		// success reconnects if still disconnected.
		if(RequestCode_GoogleApiClientSignIn == requestCode){
	        _googleApiIntentInProgress = false;
	        
	        if(responseCode != RESULT_OK){
	        	App.EnableGooglePlay = false;
	        }else if(!_googleApiClient.isConnected()){
	            _googleApiClient.reconnect();
	        }
	    }
	}

	@Override
	public void onAppOnlineBackupResult(int requestCode, int responseCode) {
		// Only a successful download moves on to GameActivity; _pressed is cleared after either
		// outcome, which matters only when the screen stays.
		if(RequestCode_Download == requestCode && Activity.RESULT_OK == responseCode){
           	Intent intent = new Intent(ActivityNewGame.this,GameActivity.class);
           	startActivity(intent);
           	finish();
		}
		_pressed = false;	///< ﾀﾞｳﾝﾛｰﾄﾞ失敗
	}

	/**
	 * No control here depends on the connection, so nothing happens on connect.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
    	if(_googleApiClient == null) return;
    	
	    // Same sign-in rules as ActivityGooglePlay, but with no button refresh afterwards since
	    // this screen's buttons do not depend on the connection.
	    if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED && _googleApiIntentInProgress == false && result.hasResolution()) {
	    	if(App.EnableGooglePlay == false){
	    		_googleApiIntentInProgress = true;
	    		return;
	    	}
	    	
			try {
				_googleApiIntentInProgress = true;
				result.startResolutionForResult(this,RequestCode_GoogleApiClientSignIn);
			} catch (IntentSender.SendIntentException e) {
				_googleApiIntentInProgress = false;
				_googleApiClient.connect();
		    }
	    }
		
	}

	/**
	 * Empty; this screen's code shows no dialog.
	 */
	@Override
	public void OnExitDialog(int id,IniProfile pro) {
		
	}

}
