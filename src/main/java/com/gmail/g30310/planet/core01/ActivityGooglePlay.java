/*
 * Screen that shows Google Play Games leaderboards and achievements once a games API client has
 * connected. onCreate reads the debuggable flag from the package info, sets up storage and
 * logging, builds the client and wires each button to a leaderboard ID or to the achievements
 * list; onStart and onStop connect and disconnect the client. The connection callbacks feed
 * UpdateControl, which enables the buttons only while connected. A sign-in failure may launch the
 * resolution flow, whose answer comes back in onActivityResult, and a declined sign-in clears the
 * shared App.EnableGooglePlay flag that later failures check before asking again.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class ActivityGooglePlay
extends Activity
implements 
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener,
DialogConfirm.OnExitDialogListener
{
	
	/**
	 * Static and replaced on every onCreate, so the static log helpers write through the instance
	 * created last and do nothing before the first onCreate.
	 */
	public static Watchdog _watchdog;
    final Handler handler = new Handler();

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
	
	/**
	 * Synchronized on the class so only one caller at a time logs and writes; returns quietly when
	 * no watchdog exists yet.
	 */
	static synchronized void Log_Write(Context context,String string){
		if(_watchdog == null) return;
		
		_watchdog.Log_i(string);
		_watchdog.Write(context,string);
	}

	/**
	 * Passed to DialogConfirm.SetupOk and used as the fragment tag when the access-restriction
	 * dialog is shown.
	 */
	final String IdAccessRestriction = "AccessRestriction";
	public boolean _applicationDebuggable = false;
	public boolean IsApplicationDebuggable(){ return _applicationDebuggable; }

	@Override
	protected void attachBaseContext(Context base) {
	    // Wraps the base context through AppContextWrapper with the locale from App.LoadLocale;
	    // this has to happen here because attachBaseContext runs before onCreate.
	    super.attachBaseContext(AppContextWrapper.wrap(base, App.LoadLocale(base)));
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, which is why the title bar is dropped at this point.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_googleplay);
        
        try{
        	// If the package lookup throws, _applicationDebuggable keeps its default false and the
        	// debug-only buttons are hidden.
        	PackageManager pm = this.getPackageManager();
        	PackageInfo pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        	if((pi.applicationInfo.flags & pi.applicationInfo.FLAG_DEBUGGABLE) != 0){
        		_applicationDebuggable = true;
        	}
        }catch(PackageManager.NameNotFoundException e){
        }
        
		Context context = getApplicationContext();
		AppStorage.InitEnvironment(context);
        // From here on the static log helpers have a watchdog to write through.
        _watchdog = new Watchdog(context, "RIX", "play");

        // The client is only built here; onStart connects it, and its callbacks report to this
        // activity.
        _googleApiClient = new GoogleApiClient.Builder(this)
    	.addConnectionCallbacks(this)
    	.addOnConnectionFailedListener(this)
    	.addApi(Games.API)
    	.addScope(Games.SCOPE_GAMES)
    	.build();
		
		// Each button passes a fixed leaderboard ID; a click does nothing while disconnected
		// because ShowLeaderboards checks the connection first.
		findViewById(R.id.fishing_key).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ShowLeaderboards("CgkI3fjAvIkGEAIQAw");
			}
		});
		
		findViewById(R.id.combo_score_key).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ShowLeaderboards("CgkI3fjAvIkGEAIQBA");
			}
		});
		
		findViewById(R.id.fps_key).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ShowLeaderboards("CgkI3fjAvIkGEAIQEA");
			}
		});

		// Level, score and HQ fps leaderboards are only offered in debuggable builds
		if(IsApplicationDebuggable()){
			findViewById(R.id.level_key).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ShowLeaderboards("CgkI3fjAvIkGEAIQAQ");
				}
			});
			
			findViewById(R.id.score_key).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ShowLeaderboards("CgkI3fjAvIkGEAIQAg");
				}
			});
			
			findViewById(R.id.fps_hq_key).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					ShowLeaderboards("CgkI3fjAvIkGEAIQEQ");
				}
			});
		}else{
			// GONE removes these buttons from the layout, and UpdateControl also skips them
			// outside debuggable builds.
			findViewById(R.id.level_key).setVisibility(View.GONE);
			findViewById(R.id.score_key).setVisibility(View.GONE);
		    findViewById(R.id.fps_hq_key).setVisibility(View.GONE);
		}
		
		findViewById(R.id.achievement_key).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				ShowAchievements();
			}
		});
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        // The client is not connected yet at this point, so with Google Play off the buttons start
        // disabled.
        if(App.EnableGooglePlay == false){
        	UpdateControl();
        }
    }
    
    /**
     * All buttons share one enabled state taken from isGooglePlayGamesConnected; the three
     * debug-only buttons are touched only in debuggable builds, since otherwise they are hidden.
     */
    void UpdateControl(){
    	boolean enabled = isGooglePlayGamesConnected();
    	
    	if(IsApplicationDebuggable()){
			findViewById(R.id.level_key).setEnabled(enabled);
			findViewById(R.id.score_key).setEnabled(enabled);
			findViewById(R.id.fps_hq_key).setEnabled(enabled);
    	}
		
		findViewById(R.id.fishing_key).setEnabled(enabled);
		findViewById(R.id.combo_score_key).setEnabled(enabled);
		findViewById(R.id.fps_key).setEnabled(enabled);
		findViewById(R.id.achievement_key).setEnabled(enabled);
    }
    
    GoogleApiClient _googleApiClient = null;
    /**
     * Set once a sign-in resolution starts, or once it is skipped because Google Play is off, so
     * onConnectionFailed starts no second one; cleared when the sign-in result returns or the
     * resolution cannot be launched.
     */
    boolean _googleApiIntentInProgress = false;
    
    boolean isGooglePlayGamesConnected(){
    	if(_googleApiClient == null) return false;
    	if(_googleApiClient.isConnected() == false) return false;
    	
    	return true;
    }
    
    /**
     * Distinct request codes let onActivityResult pick out the sign-in result; the leaderboard and
     * achievements results are not acted on.
     */
    final int RequestCode_Leaderboards = 1000;
    final int RequestCode_Achievements = 1001;
    final int RequestCode_GoogleApiClientSignIn = 1002;
    
    void ShowLeaderboards(String id){
    	if(isGooglePlayGamesConnected() == false) return;
    	
    	// When App.isUserLoadPenalty reports a penalty, a confirm dialog is shown instead of the
    	// leaderboard; its listener is this activity, whose OnExitDialog is empty, so the user
    	// stays on this screen.
    	if(App.isUserLoadPenalty(getApplicationContext()) == true){
        	IniProfile pro = new IniProfile();
			DialogConfirm.SetupOk(pro, IdAccessRestriction, "app_menu_play","app_play_disconnect","app_play_disconnect2");
    		DialogConfirm.newInstanceListener(pro,this).show(getFragmentManager(), IdAccessRestriction);
    		return;
    	}
    	
    	startActivityForResult(Games.Leaderboards.getLeaderboardIntent(_googleApiClient, id),RequestCode_Leaderboards);
    }
    
    void ShowAchievements(){
    	// Achievements are opened without the penalty check that leaderboards get.
    	if(isGooglePlayGamesConnected() == false) return;
    	
    	startActivityForResult(Games.Achievements.getAchievementsIntent(_googleApiClient),RequestCode_Achievements);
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
	public void onConnected(Bundle bundle) {
    	if(_googleApiClient == null) return;
    	
    	// Enables the buttons now that the client is connected.
    	UpdateControl();
	}
	
	@Override
	public void onConnectionSuspended(int error) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
    	if(_googleApiClient == null) return;
    	
	    // A resolution is tried only for SIGN_IN_REQUIRED with a resolution available and none
	    // already running; any other failure just refreshes the buttons, which end up disabled
	    // because the client is not connected.
	    if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED && _googleApiIntentInProgress == false && result.hasResolution()) {
	    	// With Google Play off, the flag is set so no later failure here launches sign-in, and
	    	// the early return skips UpdateControl.
	    	if(App.EnableGooglePlay == false){
	    		_googleApiIntentInProgress = true;
	    		return;
	    	}
	    	
			try {
				_googleApiIntentInProgress = true;
				result.startResolutionForResult(this,RequestCode_GoogleApiClientSignIn);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, the flag is cleared and connect is
				// retried, which may call back here again.
				_googleApiIntentInProgress = false;
				_googleApiClient.connect();
		    }
	    }
	    
	    UpdateControl();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode,Intent intent) {
	    // Only the sign-in result is handled: a decline turns Google Play off for the app through
	    // the shared static flag, while success reconnects if still disconnected so onConnected
	    // can enable the buttons.
	    if(requestCode == RequestCode_GoogleApiClientSignIn){
	        _googleApiIntentInProgress = false;
	        
	        if(responseCode != RESULT_OK){
	        	App.EnableGooglePlay = false;
	        }else if(!_googleApiClient.isConnected()){
	            _googleApiClient.reconnect();
	        }
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to StartupActivity and finishes this one; returning false without calling
		// super skips the default back handling.
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this,StartupActivity.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Empty, so closing the access-restriction dialog needs no follow-up here.
	 */
	@Override
	public void OnExitDialog(int id,IniProfile pro) {}
}
