/*
 * Gates the app on the external-storage write permission. A caller uses
 * CheckAndRequestPermissions, which starts this screen with the caller's class name in an extra
 * and finishes the caller when the permission is missing. Tapping OK re-checks the permission and
 * either asks for it or calls returnActivity. returnActivity resumes the named caller or, without
 * a name, restarts StartupActivity in a fresh task. The request result either returns the same
 * way, opens the app's system settings page, or leaves the screen waiting for another tap.
 */
package com.gmail.g30310.planet.core01;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityPermission extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DialogConfirm.OnExitDialogListener {

	//--------------------------------------------------------------------------------------------
	public static Watchdog _watchdog; // デバッグ用
	/**
	 * Logging is silently dropped until onCreate assigns _watchdog, and the same holds for Log_e
	 * and Log_Write.
	 */
	static void Log_i(String message) { if(_watchdog != null) _watchdog.Log_i(message);	}
	static void Log_e(String message) { if(_watchdog != null) _watchdog.Log_e(message);	}

	//--------------------------------------------------------------------------------------------
	public final static int REQUEST_CODE_PERMISSION = 100;
	/**
	 * Intent extra key holding the fully qualified class name of the activity to start once the
	 * permission is granted.
	 */
	public final static String RETURN_CLASSNAME_KEY = "ReturnClassName";

    /**
     * Static synchronized, so calls from several threads pass their messages to the watchdog one
     * at a time.
     */
    static synchronized void Log_Write(Context context, String message) {
        if(_watchdog != null) {
            _watchdog.Log_i(message);
            _watchdog.Write(context, message);
        }
    }

	//--------------------------------------------------------------------------------------------
    final Handler handler = new Handler();
	public boolean _applicationDebuggable = false;
    public boolean IsApplicationDebuggable() { return _applicationDebuggable; }

	//--------------------------------------------------------------------------------------------
	@Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the stored locale before the activity uses it, so resources
        // resolve in that language.
        super.attachBaseContext(AppContextWrapper.wrap(base, App.LoadLocale(base)));
    }

	//--------------------------------------------------------------------------------------------
	@Override
 	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so the inflated layout
		// picks it up.
		this.setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_permission);

		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Reads the debuggable flag from the installed application info; a failed lookup
			// leaves it false.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ){
				_applicationDebuggable = true;
			}
		}
		catch(PackageManager.NameNotFoundException e) {
		}

		Context context = this.getApplicationContext();
		AppStorage.InitEnvironment(context);
		// Each creation of this activity replaces the shared watchdog used by the static log
		// helpers.
		_watchdog = new Watchdog(context, "RIX", "permission");

		findViewById(R.id.ok_key).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check runs on every tap because the user may have granted the permission in
				// system settings in the meantime.
				if(!checkPermission(ActivityPermission.this))
					requestPermission();
				else {
					returnActivity();
				}
			}
		});
	
		
		// ステータスバー(画面上部の時計の欄)を非表示にする。
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  	
	}

	/**
	 * Returns true when the permission is already granted. Otherwise it hands control to this
	 * screen and finishes the caller, so a caller must stop its own startup when this returns
	 * false.
	 */
	public static boolean CheckAndRequestPermissions(Activity activity) {
		if(PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED)
			return true;
		else {
			Intent intent = new Intent(activity, ActivityPermission.class);
			intent.putExtra(RETURN_CLASSNAME_KEY, activity.getComponentName().getClassName());
			activity.startActivity(intent);
			activity.finish();
			return false;
		}
	}

    public static boolean checkPermission(Context context) {
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

	private void requestPermission() {
	        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
	}
	
		
	private void returnActivity() {
		try {
			// This is null when the activity was started without the extra. In that case the app
			// restarts from StartupActivity with the task cleared.
			String _returnClassName = getIntent().getStringExtra(RETURN_CLASSNAME_KEY);
			if(_returnClassName != null) {
				Intent intent = new Intent();
				intent.setClassName(this, _returnClassName);
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(this, StartupActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
		catch(Exception e) {}
		// Any exception from starting the target is swallowed, and the screen closes either way.
		finish();
	}

	private void openSettings() {
		   try {
	       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        // Opens the system's details page for this package so the user can grant the
	        // permission by hand.
	        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        intent.setData(Uri.fromParts("package", getPackageName(), null));
	        startActivity(intent);
	       }
	       else {
	        Intent intent = new Intent();
	        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        intent.setData(Uri.fromParts("package", getPackageName(), null));
	        startActivity(intent);
	       }
		   }
        catch(Exception e) {
        	// The activity closes if no settings screen can be started.
        	finish();
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_PERMISSION:
			// Only one permission is requested, so a single granted entry means success. An empty
			// result array, as for a cancelled request, falls through to the rationale check.
			if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				returnActivity();
				return;
			}
			// A false result after a denial means the system will not show the dialog again, so
			// the settings page is the remaining way to grant the permission. When it is true, the
			// screen stays open for another OK tap.
			if(! ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				openSettings();
				return;
            }
        break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
    }
  }
  
	@Override
    public void onConnectionSuspended(int cause)
	{
    }

    @Override
    public void onConnected(Bundle connectionHint){
	}

	@Override
    public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	//--------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();
	}

	//-------------------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = true;

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	// DialogConfirm.OnExitDialogListener
	@Override
	public void OnExitDialog(int button, IniProfile recipe) {
	}
}
