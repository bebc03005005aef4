/*
 * Runs a settings screen. It loads display, sound, locale and backup options from the default
 * shared preferences into fields, shows each one as a checkmark or summary row, and writes every
 * change straight back. A simple toggle flips its field, saves it with SetPreferencesBoolean and
 * redraws it with SetCheck. Choices that need a list or a confirmation open DialogSingleChoice,
 * DialogConfirm or DialogLoad, and their answers come back through OnSingleChoiceDialogExit,
 * OnExitDialog and OnDialogLoadExitDialog, told apart by a request code or the profile's "Id".
 * Account pickers and purchases return through onActivityResult. onCreate must load the
 * preferences, watchdog and online backup helper before CreateView wires the rows that use them.
 */
package com.gmail.g30310.planet.core01;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public class ActivityConfig extends Activity
		implements DialogConfirm.OnExitDialogListener
			, DialogLoad.OnExitDialogListener
			, DialogSingleChoice.OnSingleChoiceDialogListener
			, GameBilling.Interface
			, AppOnlineBackup.IAppOnlineBackupResult
{
	static{
		// The native library loads once, when the class is first loaded, so the native methods
		// below can be called from any instance.
		System.loadLibrary("PlanetCore01");
	}
	private native String jniGetText(String prefix, String name );
	/**
	 * Reads the player's level from the given local save path. The backup row uses it to tag the
	 * USER backup.
	 */
	private native int jniReadLevel( String path );

	/**
	 * These four values are what gets stored under PrefKey_Contrast. ContrastId_To_Index and
	 * Index_To_ContrastId map them to and from the dialog's row positions 0 to 3.
	 */
	public static final int ContrastId_Soft		= 256;
	public static final int ContrastId_Normal	= 257;
	public static final int ContrastId_High		= 258;
	public static final int ContrastId_Vivid	= 259;

	/**
	 * Created during instance construction on the main thread, so work posted to it from the cache
	 * threads runs on the UI thread, where views may be touched.
	 */
	final Handler handler = new Handler();
	/**
	 * Stays null until onCreate assigns it. SetPreferencesBoolean and SetPreferencesInt quietly do
	 * nothing while it is null.
	 */
	public SharedPreferences _preferences = null;

	final String debugTag					= "config";

	//アクティビティの要求コード
	final int RequestCode_Upload				= 1;
	final int RequestCode_Download				= 2;
	/**
	 * Unlike the upload and download codes, this one is tested only after _billing.ActivityResult
	 * has declined the result.
	 */
	final int RequestCode_ChooseAccount_AutoBackup	= 3;


	/**
	 * Minimum version code of the HachuDen01 package needed for its settings row to show.
	 * GetHachuDenVersionCode returns 0 when that package is absent, so the row is hidden.
	 */
	public static final int ReqHachuDenVersionCode = 500;


	/**
	 * Ids passed to DialogSingleChoice and handed back as the id in OnSingleChoiceDialogExit,
	 * which uses them to tell which list answered.
	 */
	static final int DialogRequestCode_DofSelectDialog			= 273;
	static final int DialogRequestCode_LocaleSelectDialog		= 274;
	static final int DialogRequestCode_SeTargetTypeDialog		= 275;
	static final int DialogRequestCode_ContrastDialog		= 276;
	static final int DialogRequestCode_MultisampleSelectDialog	= 277;


	boolean _reverse_button				= false;
	boolean _checkbox_outline			= true;
	boolean _checkbox_fps				= false;
	boolean _checkbox_dof				= false;
	/**
	 * Together with _checkbox_dof this encodes three states: both true means on, dof false with
	 * screenshot true means screenshot only, and both false means off.
	 */
	boolean _checkbox_dof_screenshot	= true;
	boolean _checkbox_multisample		= false;
	boolean _checkbox_hdr				= false;
	boolean _checkbox_mute				= false;

	boolean _checkbox_se				= true;
	boolean _checkbox_bgm				= true;
	/**
	 * Index of the sound-effect target row, which is 0, 1 or 2. UpdateControl shows any other
	 * value with the row-0 text.
	 */
	int _se_target_type					= 0;

	boolean _checkbox_safe				= false;
	boolean _checkbox_delivery			= true;

	/**
	 * Id used by the support upload, repair download and mail subject. onCreate creates it if it
	 * is empty and saves it.
	 */
	String _support_id					= "";
	String _locale						= "";

	int _contrast						= ContrastId_Normal;

	public boolean _applicationDebuggable	= false;

	/**
	 * Written by the worker thread in ScanCache and read only by the runnable that thread posts
	 * afterwards.
	 */
	long _cacheSize = 0;
	String _cacheDir;
	/**
	 * Storage directory cut down for display in the backup and restore summaries and the backup
	 * toast.
	 */
	String storageDirShort;


	//static
	static ProgressDialog	progressDialog = null;
	/**
	 * Static, so the static logging helpers can reach it without an instance. Until onCreate sets
	 * it, every helper below does nothing.
	 */
	public static Watchdog	_watchdog = null;
	static void Log_i( String s )
	{
		if( null != _watchdog ){
			_watchdog.Log_i( s );
		}
	}
	static void Log_e( String s )
	{
		if( null != _watchdog ){
			_watchdog.Log_e( s );
		}
	}
	/**
	 * Logs the text and also writes it through the watchdog. Being synchronized, calls from
	 * different threads do not interleave their writes.
	 */
	static synchronized void Log_Write( Context context, String text )
	{
		if( null != _watchdog ){
			_watchdog.Log_i( text );
			_watchdog.Write( context, text );
		}
	}


	public boolean IsApplicationDebuggable()
	{
		return _applicationDebuggable;
	}
	//////////////////////////////////////////////////////////////////////////
	//
	// Preferences
	//
	//////////////////////////////////////////////////////////////////////////

	public static final String PrefKey_ReverseButton	= "config_rb";
	public static final String PrefKey_Outline			= "config_outline";
	public static final String PrefKey_Fps				= "config_fps";
	public static final String PrefKey_Dof				= "config_dof";
	public static final String PrefKey_DofScreenshot	= "config_dof_screenshot";
	public static final String PrefKey_Multisample		= "config_multisample";
	public static final String PrefKey_Hdr				= "config_hdr";
	public static final String PrefKey_Mute				= "config_mute";
	public static final String PrefKey_Se				= "config_se";
	public static final String PrefKey_Bgm				= "config_bgm";
	public static final String PrefKey_SafeMode			= "safe_mode";
	public static final String PrefKey_AutoDelivery		= "auto_delivery";
	public static final String PrefKey_Contrast			= "config_contrast";
	public static final String PrefKey_SupportId		= "support_id";

	/**
	 * Defaults used both when onCreate reads the keys and when ResetDisplayConfig rewrites the
	 * display keys, so the two always agree.
	 */
	public static final boolean PrefDef_ReverseButton	= false;
	public static final boolean PrefDef_Outline			= true;
	public static final boolean PrefDef_Fps				= false;
	public static final boolean PrefDef_Dof				= false;
	public static final boolean PrefDef_DofScreenshot	= true;
	public static final boolean PrefDef_Multisample		= false;
	public static final boolean PrefDef_Hdr				= false;
	public static final boolean PrefDef_Mute			= false;
	public static final boolean PrefDef_Se				= true;
	public static final boolean PrefDef_Bgm				= true;
	public static final boolean PrefDef_SafeMode		= false;
	public static final boolean PrefDef_AutoDelivery	= true;
	public static final int PrefDef_Contrast			= ContrastId_Normal;

	/**
	 * Uses apply(), which updates the in-memory preferences at once and writes to disk in the
	 * background, so a read straight after sees the new value.
	 */
	void SetPreferencesBoolean( String key, boolean value )
	{
		if( _preferences == null ){ return; }
		SharedPreferences.Editor editor = _preferences.edit();

		editor.putBoolean(key, value );
		editor.apply();
	}

	void SetPreferencesInt( String key, int value )
	{
		if( _preferences == null ){ return; }
		SharedPreferences.Editor editor = _preferences.edit();

		editor.putInt(key, value );
		editor.apply();
	}


	//////////////////////////////////////////////////////////////////////////
	//
	//
	//////////////////////////////////////////////////////////////////////////
	void SetCheck( int key, boolean check )
	{
		// Assumes the id names an ImageView in the current layout, so it may only be called after
		// setContentView in CreateView.
		ImageView v = findViewById(key);
		v.setImageResource(
				check ? R.drawable.checkmark_checked : R.drawable.checkmark_unchecked );
	}

	/**
	 * Shows the three-state depth-of-field mark. When both flags match, the mark is plainly
	 * checked or unchecked. When they differ, it is indeterminate. For example, dof false with
	 * screenshot true (screenshot only) gives the indeterminate mark.
	 */
	void SetCheck( int key, boolean check, boolean dof_screenshot )
	{
		ImageView v = findViewById(key);
		v.setImageResource(
				!check == !dof_screenshot ?
					(check ? R.drawable.checkmark_checked : R.drawable.checkmark_unchecked) :
					R.drawable.checkmark_indeterminate
		);
	}



	/**
	 * The directory size is measured on a background thread to keep the UI thread free. The
	 * summary text is then set through handler on the UI thread.
	 */
	void ScanCache()
	{
		new Thread( new Runnable() {
			@Override
			public void run()
			{
				_cacheSize = AppStorage.GetDirectorySize( _cacheDir );

				handler.post( new Runnable() {
					@Override
					public void run()
					{
						//0.1MB単位で切り上げ
						long size = (_cacheSize+(1024*1024/10-1)) / (1024*1024/10);
						String text = Long.toString(size/10) +"." +Long.toString(size%10);
						// Uses the resource-based overload, which re-reads the template each time.
						// Otherwise the placeholder would be gone after the first scan and later
						// sizes would not appear.
						replaceTextView( R.id.cache_summary_key, R.string.app_config_cache_summary2, "[size]", text );
					}
				});
			}
		} ).start();
	}


	/**
	 * Saves an empty string under "pregame_check" before deleting the cache directory on a worker
	 * thread. When the deletion ends, ScanCache is posted back to the UI thread, so the summary
	 * shows the size after clearing.
	 */
	void ClearCache()
	{
		{
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(
					"pregame_check", ""
			).apply();
		}

		new Thread( new Runnable() {
			@Override
			public void run()
			{
				AppStorage.ClearCache( _cacheDir );

				handler.post( new Runnable() {
					@Override
					public void run()
					{
						ScanCache();
					}
				});
			}
		} ).start();
	}



	/**
	 * Wraps the base context with the saved language before the activity looks up any resources.
	 * This is why Reload after a locale change brings up the screen in the new language.
	 */
	@Override protected void attachBaseContext(Context newContext)
	{
		String lang = App.LoadLocale(newContext);

		super.attachBaseContext(AppContextWrapper.wrap(newContext, lang));
	}

	/**
	 * The locale and sound-target setup and setTheme run before super.onCreate so the first
	 * inflation already uses them. requestWindowFeature must come before setContentView, which
	 * CreateView calls at the end.
	 */
	@Override public void onCreate( Bundle savedInstanceState )
	{
		Context context = this.getApplicationContext();
		_locale = App.SetLocale(context);
		_se_target_type = App.SetSeTargetType(context);
		this.setTheme(R.style.AppTheme);

		super.onCreate( savedInstanceState );

		requestWindowFeature( Window.FEATURE_NO_TITLE );




		//デバッガブル状態を保存
		try {
			// Records whether this build is debuggable. A missing package leaves the flag false.
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			int flags = packageInfo.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				_applicationDebuggable = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}


		AppStorage.InitEnvironment(context);
		_billing.Create(this);

		_preferences = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

		_watchdog = new Watchdog( context, "RIX", debugTag );
		_onlineBackup.Init( this, _watchdog );

		// Needed by ScanCache and ClearCache, which CreateView triggers, so it is set before
		// CreateView runs.
		_cacheDir = AppStorage.GetCacheDir( context );

		_reverse_button		= _preferences.getBoolean( PrefKey_ReverseButton, PrefDef_ReverseButton );
		_checkbox_outline	= _preferences.getBoolean( PrefKey_Outline, PrefDef_Outline );
		_checkbox_fps		= _preferences.getBoolean( PrefKey_Fps, PrefDef_Fps );
		_checkbox_dof		= _preferences.getBoolean( PrefKey_Dof, PrefDef_Dof );
		_checkbox_dof_screenshot	= _preferences.getBoolean( PrefKey_DofScreenshot, PrefDef_DofScreenshot );
		_checkbox_hdr		= _preferences.getBoolean( PrefKey_Hdr, PrefDef_Hdr );
		_checkbox_mute		= _preferences.getBoolean( PrefKey_Mute, PrefDef_Mute );
		_checkbox_se		= _preferences.getBoolean( PrefKey_Se, PrefDef_Se );
		_checkbox_bgm		= _preferences.getBoolean( PrefKey_Bgm, PrefDef_Bgm );
		_checkbox_safe		= _preferences.getBoolean( PrefKey_SafeMode, PrefDef_SafeMode );
		_support_id			= _preferences.getString( "support_id", "" );
		_contrast			= _preferences.getInt( PrefKey_Contrast, PrefDef_Contrast );

		_checkbox_multisample = _preferences.getBoolean(
				PrefKey_Multisample, PrefDef_Multisample );


		_checkbox_delivery	= _preferences.getBoolean(
				PrefKey_AutoDelivery, PrefDef_AutoDelivery );

		// On first run a random UUID, combined with the package name through AppNet.createUserID,
		// becomes the persistent support id.
		if( _support_id.isEmpty() ){
			UUID uniqueId = UUID.randomUUID();

			_support_id	= AppNet.createUserID( context.getPackageName(), uniqueId.toString() );

			SharedPreferences.Editor editor = _preferences.edit();
			editor.putString( "support_id", _support_id );
			editor.apply();
		}
		// Debuggable builds always replace the id with DebugSupportId and save it, so every debug
		// install reports under the same id.
		if( IsApplicationDebuggable()
		&& _support_id.compareTo( DebugSupportId ) != 0 )
		{
			_support_id = DebugSupportId;
			_preferences.edit().putString( "support_id", _support_id ).apply();
		}



		CreateView( getApplicationContext() );
	}


	/**
	 * Inflates the layout, fills each row from the fields loaded in onCreate and attaches a click
	 * listener per row. It ends with UpdateControl, so rows that depend on other settings start in
	 * the right enabled state.
	 */
	private void CreateView( Context context )
	{
		setContentView( R.layout.activity_config );


		storageDirShort = AppStorage.GetStorageDirectory( getApplicationContext() );
		// If the marker is present, the path is cut just before its first occurrence. Otherwise
		// the full storage path is shown.
		int pos = storageDirShort.indexOf( "/com.gmail" );
		if( pos > -1 ){
			storageDirShort = storageDirShort.substring( 0, pos );
		}

		boolean hachuden_installed = GetHachuDenVersionCode(context) >= ReqHachuDenVersionCode;

		if( hachuden_installed ){
			findViewById( R.id.hachuden_config_key ).setOnClickListener( new OnClickListener() {
				@Override
				public void onClick( View v )
				{
					ShowHachuDenConfig();
				}
			} );
		}else{
			findViewById( R.id.hachuden_category_key ).setVisibility( View.GONE );
			findViewById( R.id.hachuden_config_key ).setVisibility( View.GONE );
		}

		findViewById( R.id.locale_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The list opens with the current locale preselected. The answer arrives in
				// OnSingleChoiceDialogExit under DialogRequestCode_LocaleSelectDialog.
				int list[] = App.GetLocaleTextId();

				DialogFragment newFragment = DialogSingleChoice.newInstanceListener(
							DialogRequestCode_LocaleSelectDialog,
							App.GetLocaleIndex(_locale),
							R.string.app_config_locale,
							list,
							ActivityConfig.this
					);

				//表示
				newFragment.show( getFragmentManager(), "DialogSingleChoice");
			}
		} );

		((TextView)findViewById( R.id.menu_button_layout_summary_key)).setText(
				_reverse_button ? R.string.app_config_menu_button_right : R.string.app_config_menu_button_left );
		findViewById( R.id.menu_button_layout_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_reverse_button ^= true;
				SetPreferencesBoolean( PrefKey_ReverseButton, _reverse_button );
				((TextView)findViewById( R.id.menu_button_layout_summary_key)).setText(
						_reverse_button ? R.string.app_config_menu_button_right : R.string.app_config_menu_button_left );
			}
		} );

		findViewById( R.id.cache_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ClearCache();
			}
		} );
		// Starts the first asynchronous size scan. Until it finishes, the cache summary keeps the
		// layout's own text.
		ScanCache();




		SetCheck( R.id.mute_checkbox_key, _checkbox_mute );
		findViewById( R.id.mute_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				_checkbox_mute ^= true;
				SetPreferencesBoolean( PrefKey_Mute, _checkbox_mute );
				SetCheck( R.id.mute_checkbox_key, _checkbox_mute );

				// Muting changes whether the SE and BGM rows are enabled, so UpdateControl must
				// run after the flag changes.
				UpdateControl();
			}
		} );

		SetCheck( R.id.se_checkbox_key, _checkbox_se );
		findViewById( R.id.se_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_checkbox_se ^= true;
				SetPreferencesBoolean( PrefKey_Se, _checkbox_se );
				SetCheck( R.id.se_checkbox_key, _checkbox_se );
			}
		} );

		SetCheck( R.id.bgm_checkbox_key, _checkbox_bgm );
		findViewById( R.id.bgm_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_checkbox_bgm ^= true;
				SetPreferencesBoolean( PrefKey_Bgm, _checkbox_bgm );
				SetCheck( R.id.bgm_checkbox_key, _checkbox_bgm );
			}
		} );

		findViewById( R.id.se_target_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int list[] = App.GetSeTargetTypeTextId();

				// Preselects App.GetSeTargetType() rather than _se_target_type. The two are kept
				// equal, because onCreate sets the field from App.SetSeTargetType and the dialog
				// result writes both.
				DialogFragment newFragment = DialogSingleChoice.newInstanceListener(
							DialogRequestCode_SeTargetTypeDialog,
							App.GetSeTargetType(),
							R.string.app_config_se_target,
							list,
							ActivityConfig.this
					);

				//表示
				newFragment.show( getFragmentManager(), "DialogSingleChoice");
			}
		} );

		SetCheck( R.id.delivery_checkbox_key, _checkbox_delivery );
		findViewById( R.id.delivery_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				_checkbox_delivery ^= true;
				SetPreferencesBoolean( PrefKey_AutoDelivery, _checkbox_delivery );
				SetCheck( R.id.delivery_checkbox_key, _checkbox_delivery );
			}
		} );


		findViewById( R.id.contrast_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				int list[] = App.GetContrastTypeTextId();

				DialogFragment newFragment = DialogSingleChoice.newInstanceListener(
						DialogRequestCode_ContrastDialog,
						ContrastId_To_Index(_contrast),
						R.string.app_config_contrast,
						list,
						ActivityConfig.this
				);

				//表示
				newFragment.show( getFragmentManager(), "DialogSingleChoice");
			}
		} );





		SetCheck( R.id.outline_checkbox_key, _checkbox_outline );
		findViewById( R.id.outline_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				_checkbox_outline ^= true;
				SetPreferencesBoolean( PrefKey_Outline, _checkbox_outline );
				SetCheck( R.id.outline_checkbox_key, _checkbox_outline );
			}
		} );

		SetCheck( R.id.fps_checkbox_key, _checkbox_fps );
		findViewById( R.id.fps_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				_checkbox_fps ^= true;
				SetPreferencesBoolean( PrefKey_Fps, _checkbox_fps );
				SetCheck( R.id.fps_checkbox_key, _checkbox_fps );
			}
		} );

		SetCheck( R.id.dof_checkbox_key, _checkbox_dof, _checkbox_dof_screenshot );
		findViewById( R.id.dof_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				int list[] = {
						R.string.app_config_dof_on,
						R.string.app_config_dof_screenshot,
						R.string.app_config_dof_off
				};

				// Picks the starting row from the two flags. dof true gives 0 (on). dof false with
				// screenshot true gives 1 (screenshot only). Both false gives 2 (off).
				DialogFragment newFragment = DialogSingleChoice.newInstanceListener(
						DialogRequestCode_DofSelectDialog,
						(_checkbox_dof || !_checkbox_dof_screenshot) ?
								(_checkbox_dof ? 0 : 2/*off*/) : 1/*screenshot*/,
						R.string.app_config_dof,
						list,
						ActivityConfig.this
				);

				//表示
				newFragment.show( getFragmentManager(), "DialogSingleChoice");
			}
		} );

		SetCheck( R.id.multisample_checkbox_key, _checkbox_multisample );
		findViewById( R.id.multisample_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// Turning multisampling on first shows a warning dialog. The flag changes only
				// when OnExitDialog handles the "Multisample" answer. Turning it off applies at
				// once.
				if( _checkbox_multisample == false ){
					WarningMultisample();
					return;
				}

				_checkbox_multisample = false;
				SetPreferencesBoolean( PrefKey_Multisample, _checkbox_multisample );
				SetCheck( R.id.multisample_checkbox_key, _checkbox_multisample );
			}
		} );


		SetCheck( R.id.safe_checkbox_key, _checkbox_safe );
		findViewById( R.id.safe_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				_checkbox_safe ^= true;
				SetPreferencesBoolean( PrefKey_SafeMode, _checkbox_safe );
				SetCheck( R.id.safe_checkbox_key, _checkbox_safe );

				// Safe mode and HDR are exclusive. Switching safe mode on clears and saves HDR,
				// and the HDR row stays disabled for as long as safe mode is on.
				if( _checkbox_safe && _checkbox_hdr ){
					_checkbox_hdr = false;
					SetPreferencesBoolean( PrefKey_Hdr, _checkbox_hdr );
					SetCheck( R.id.hdr_checkbox_key, _checkbox_hdr );
				}

				findViewById( R.id.hdr_key ).setEnabled( !_checkbox_safe );
			}
		} );

		SetCheck( R.id.hdr_checkbox_key, _checkbox_hdr );
		findViewById( R.id.hdr_key ).setEnabled( !_checkbox_safe );
		findViewById( R.id.hdr_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				_checkbox_hdr ^= true;
				SetPreferencesBoolean( PrefKey_Hdr, _checkbox_hdr );
				SetCheck( R.id.hdr_checkbox_key, _checkbox_hdr );
			}
		} );

		findViewById( R.id.reset_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ResetDisplayConfig();
			}
		} );


		findViewById(R.id.backup_key).setOnClickListener( new View.OnClickListener() {
			/**
			 * データのバックアップ
			 */
			@Override
			public void onClick(View view)
			{
				//レベルを読み込み
				int level = jniReadLevel(
						AppStorage.GetLocalPath( getApplicationContext() ) );

				boolean result = AppStorage.Backup(
						getApplicationContext(), AppStorage.BackupMode.USER, level );

				String msg = getResources()
						.getString( result ?
								R.string.app_backup_success : R.string.app_backup_error
						)
						.replace( "[path]", storageDirShort );
				Toast.makeText( getApplicationContext(), msg, Toast.LENGTH_SHORT ).show();
			}
		});
		// This overload edits the layout's current text, so it works only once per view. After the
		// first call the placeholder is gone.
		replaceTextView( R.id.backup_summary_key, "[path]", storageDirShort );

		findViewById(R.id.restore_key).setOnClickListener( new View.OnClickListener() {
			/*------------------------------------------------------------
			 * データの復元
			 *------------------------------------------------------------*/
			@Override
			public void onClick(View view)
			{
				ShowLoadDialog();
			}
		});
		replaceTextView( R.id.restore_summary_key, "[path]", storageDirShort );


		findViewById(R.id.auto_backup_key).setOnClickListener( new View.OnClickListener() {
			/**
			 * 自動バックアップ
			 */
			@Override
			public void onClick(View v)
			{
				ClickAutoBackup();
			}
		} );
		// Auto-backup counts as on whenever a non-empty account name is stored.
		SetCheck(
				R.id.auto_backup_checkbox_key,
				!AppOnlineBackup.GetAutoBackup( getApplicationContext() ).isEmpty() );

		findViewById(R.id.online_backup_key).setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ClickOnlineBackup();
			}
		} );

		findViewById(R.id.online_restore_key).setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ClickOnlineRestore();
			}
		} );

		findViewById( R.id.online_repair_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				ClickOnlineRepair();
			}
		} );







		findViewById( R.id.iab_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ShowIAB();
			}
		} );


		findViewById( R.id.help_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// Opens the URL from the app_url string resource in whatever app handles
				// ACTION_VIEW.
				Uri uri = Uri.parse( getResources().getString( R.string.app_url ) );
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );
				startActivity( intent );
			}
		} );

		findViewById( R.id.sendmail_key ).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View v )
			{
				ClickSendmail();
			}
		} );


		UpdateControl();

		// The full-screen flag is added after the content is set, so it applies to the window
		// already showing.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		// Releases the billing helper created in onCreate.
		if( _billing != null ){ _billing.Destroy(); }
	}

	@Override public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		//戻るボタン
		if( keyCode == KeyEvent.KEYCODE_BACK  ){
			// Back goes to StartupActivity and finishes this screen instead of returning along the
			// back stack. Returning false leaves the event unconsumed, but finish() has already
			// been called.
			Intent intent = new Intent(ActivityConfig.this, StartupActivity.class );
			startActivity( intent );
			finish();
			return false;
		}

		return super.onKeyDown( keyCode, event );
	}


	/**
	 * Refreshes the state that depends on other settings: the SE and BGM rows are enabled only
	 * when mute is off, and the locale, SE-target and contrast summaries are set from the current
	 * fields. A locale code that is unknown or null shows the default text.
	 */
	void UpdateControl()
	{
		findViewById( R.id.se_key ).setEnabled( !_checkbox_mute );
		findViewById( R.id.bgm_key ).setEnabled( !_checkbox_mute );


		int id = R.string.app_config_locale_default;
		if( _locale != null ){
			switch( _locale ){
			case "tc":	id = R.string.app_config_locale_zh_rtw;	break;	//繁体字（台湾）
			case "us":	id = R.string.app_config_locale_us;			break;	//英語（アメリカ）
			case "ja":	id = R.string.app_config_locale_ja;			break;	//日本語
			}
		}
		TextView tv = (TextView)findViewById( R.id.locale_summary_key );
		if( tv != null ){
			tv.setText(id);
		}


		switch( _se_target_type ){
		case 1:	id = R.string.app_config_se_target1;		break;
		case 2:	id = R.string.app_config_se_target2;		break;
		default: id = R.string.app_config_se_target0;		break;
		}
		tv = (TextView)findViewById( R.id.se_target_summary_key );
		if( tv != null ){
			tv.setText(id);
		}

		// The default label sits on the Normal case, so any unrecognized stored value shows as
		// Normal, just as ContrastId_To_Index maps it to row 1.
		switch( _contrast ){
		default:
		case ContrastId_Normal:	id = R.string.app_config_contrast_normal;	break;
		case ContrastId_Soft:	id = R.string.app_config_contrast_soft;		break;
		case ContrastId_High:	id = R.string.app_config_contrast_high;		break;
		case ContrastId_Vivid:	id = R.string.app_config_contrast_vivid;	break;
		}
		tv = (TextView)findViewById( R.id.contrast_summary_key );
		if( tv != null ){
			tv.setText(id);
		}
	}



	void replaceTextView( int key, String text_from, String text_to )
	{
		TextView v = (TextView)findViewById( key );
		String s = v.getText().toString();
		v.setText( s.replace(text_from, text_to) );
	}

	void replaceTextView( int key, int res_id, String text_from, String text_to )
	{
		String s = getResources().getString( res_id );
		TextView v = (TextView)findViewById( key );
		v.setText( s.replace(text_from, text_to) );
	}


	/**
	 * Packs the report zip first, then uploads the user id and the report under the support id,
	 * each tagged with a fixed command code.
	 */
	void SupportUpload()
	{
		AppStorage.ReportZip( this );

		_onlineBackup.UploadUserId( "0003", _support_id, true );

		_onlineBackup.UploadReport( "0005", _support_id );
	}


	void SupportDownload()
	{
		_onlineBackup.DownloadUserId( "0004", _support_id );
	}



	/**
	 * Upload and download account picks are handled first. Then billing gets the chance to claim
	 * the result, and only then is the auto-backup pick checked. Anything left passes to super. On
	 * RESULT_OK the chosen account name is read from the intent extras.
	 */
	@Override public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		//アップロード
		if( RequestCode_Upload == requestCode )
		{
			if( RESULT_OK == resultCode ){
				String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				_onlineBackup.UploadAccountName( "0002", account );
			}
			return;
		}

		//ダウンロード
		if( RequestCode_Download == requestCode )
		{
			if( RESULT_OK == resultCode ){
				String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				_onlineBackup.DownloadAccountName( "0002", account );
			}
			return;
		}

		if( _billing.ActivityResult( requestCode, resultCode, data ) ){
			return;
		}

		if( RequestCode_ChooseAccount_AutoBackup == requestCode )
		{
			if( RESULT_OK == resultCode ){
				String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				AppOnlineBackup.SetAutoBackup( getApplicationContext(), account );
				SetCheck( R.id.auto_backup_checkbox_key, true );
			}
			return;
		}

		super.onActivityResult( requestCode, resultCode, data );
	}








	//////////////////////////////////////////////////////////////////////////
	//
	// バージョンコード
	//
	//////////////////////////////////////////////////////////////////////////
	static int GetHachuDenVersionCode( Context context )
	{
		try {
			PackageManager pm = context.getPackageManager();
			// Returns the version code of the HachuDen01 package, or 0 if it is not installed, so
			// a missing package always fails the ReqHachuDenVersionCode test.
			PackageInfo packageInfo = pm.getPackageInfo(
					"com.gmail.g30310.HachuDen01", PackageManager.GET_META_DATA );
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			//未インストール
		}
		return 0;
	}


	void ShowHachuDenConfig()
	{
		// Launches the HachuDen01 settings activity in a new task. Any failure, such as a missing
		// activity, is only logged, so the click does nothing visible.
		try{
			Intent intent = new Intent();
			intent.setClassName(
					"com.gmail.g30310.HachuDen01",
					"com.gmail.g30310.HachuDen01.ConfigActivity"
			);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}catch( Exception e ){
			ActivityConfig.Log_e( e.toString() );
		}
	}


	void ClickSendmail()
	{
		// Builds the mail-support confirmation. Button 0 leads to the report-mail path in
		// OnExitDialog and button 1 opens the support URL.
		IniProfile p = new IniProfile();
		p.putString( "", "", "DialogConfirm" );
		p.putString( "", "Id", "Sendmail" );

		p.putString( "Dialog", "Title", "dlg_title_sendmail" );
		p.putString( "Dialog", "Text", "dlg_text_sendmail" );
		p.putString( "Dialog", "Text2", "dlg_text_sendmail2" );
		p.putInt( "Dialog", "TextGravity", Gravity.LEFT );

		p.putInt( "Dialog", "Button", 2 );
		p.putString( "Button0", "Title", "dlg_button_ok" );
		p.putString( "Button1", "Title", "app_menu_help" );

		DialogFragment newFragment = DialogConfirm.newInstanceListener( p, this );

		//表示
		newFragment.show( getFragmentManager(), "DialogConfirm");
	}


	void WarningDof()
	{
		// Asks for confirmation before full depth of field is turned on. Only the OK button (0) in
		// OnExitDialog's "Dof" branch sets both flags.
		IniProfile p = new IniProfile();
		p.putString( "", "", "DialogConfirm" );
		p.putString( "", "Id", "Dof" );
		p.putBoolean( "", "Caution", true );

		p.putString( "Dialog", "Text", "dlg_text_dof" );
		p.putInt( "Dialog", "TextGravity", Gravity.LEFT );

		p.putInt( "Dialog", "Button", 2 );
		p.putString( "Button0", "Title", "dlg_button_ok" );
		p.putString( "Button1", "Title", "dlg_button_cancel" );

		DialogFragment newFragment = DialogConfirm.newInstanceListener( p, this );

		//表示
		newFragment.show( getFragmentManager(), "DialogConfirm");
	}

	void WarningMultisample()
	{
		IniProfile p = new IniProfile();
		p.putString( "", "", "DialogConfirm" );
		p.putString( "", "Id", "Multisample" );
		p.putBoolean( "", "Caution", true );

		p.putString( "Dialog", "Text", "dlg_text_multisample" );
		p.putInt( "Dialog", "TextGravity", Gravity.LEFT );

		p.putInt( "Dialog", "Button", 2 );
		p.putString( "Button0", "Title", "dlg_button_ok" );
		p.putString( "Button1", "Title", "dlg_button_cancel" );

		DialogFragment newFragment = DialogConfirm.newInstanceListener( p, this );

		//表示
		newFragment.show( getFragmentManager(), "DialogConfirm");
	}


	void ShowLoadDialog()
	{
		DialogFragment newFragment = DialogLoad.newInstanceListener( this );

		//表示
		newFragment.show( getFragmentManager(), "DialogLoad");
	}


	static final String DlgId_DeleteConfirm		= "DeleteConfirm";
	static final String DlgId_RestoreConfirm	= "RestoreConfirm";
	static final String DlgId_OnlineBackup		= "OnlineBackup";
	static final String DlgId_OnlineRestore		= "OnlineRestore";
	static final String DlgId_OnlineRepair		= "OnlineRepair";
	static final String DlgId_IAB				= "IAB";


	/**
	 * Builds an OK/Cancel confirmation whose fragment tag equals its dialog id. Repair gets the
	 * warning style and restore gets the caution style, while backup keeps the plain style.
	 */
	void ShowOnlineDialog(
			String dialogId, String title, String msg, String msg2
	){
		IniProfile p = new IniProfile();

		p = DialogConfirm.SetupOkCancel( p, dialogId, title, msg, msg2 );

		if( DlgId_OnlineRepair.compareTo(dialogId) == 0 ){
			DialogConfirm.SetupWarning( p );
		}
		if( DlgId_OnlineRestore.compareTo(dialogId) == 0 ){
			DialogConfirm.SetupCaution( p );
		}

		DialogFragment newFragment = DialogConfirm.newInstanceListener( p, this );

		//表示
		newFragment.show( getFragmentManager(), dialogId );
	}


	/**
	 * 自動バックアップ
	 */
	void ClickAutoBackup()
	{
		// An empty stored account means auto-backup is off. A click then opens the system account
		// picker limited to Google accounts, and the check is set only when onActivityResult gets
		// a pick. A non-empty account is cleared at once.
		String account = AppOnlineBackup.GetAutoBackup( getApplicationContext() );
		if( account.isEmpty() ){
			String accounts[] = new String[] { "com.google" };
			Intent intent = AccountManager.newChooseAccountIntent(
					null, null, accounts, false, null, null, null, null);
			startActivityForResult( intent, RequestCode_ChooseAccount_AutoBackup );
		}else{
			AppOnlineBackup.SetAutoBackup( getApplicationContext(), "" );
			SetCheck( R.id.auto_backup_checkbox_key, false );
		}
	}


	void ClickOnlineBackup()
	{
		ShowOnlineDialog(
				DlgId_OnlineBackup,
				"app_online_backup",
				"app_online_backup_text",
				""
		);
	}

	void ClickOnlineRestore()
	{
		ShowOnlineDialog(
				DlgId_OnlineRestore,
				"app_online_restore",
				"app_online_restore_text",
				"app_online_restore_text2"
		);
	}

	void ClickOnlineRepair()
	{
		ShowOnlineDialog(
				DlgId_OnlineRepair,
				"app_online_repair",
				"app_online_repair_text",
				""
		);
	}


	/**
	 * An id of -1 means nothing was picked. Otherwise a restore or delete confirmation opens, and
	 * the entry's name and path are stored in its "User" section so that OnExitDialog can read
	 * them back.
	 */
	@Override public void OnDialogLoadExitDialog(
			int id, boolean isdel, String name, String path
	){
		if( id == -1 ){	return;	}

		IniProfile p = new IniProfile();

		if( !isdel ){
			DialogConfirm.SetupOkCancel(
					p,
					DlgId_RestoreConfirm,
					"app_restore",
					"app_restore_text",
					"app_restore_text2"
			);
			DialogConfirm.SetupParam( p, "$NAME", name );
			DialogConfirm.SetupCaution( p );
			p.putString( "User", "Name", name );
			p.putString( "User", "Path", path );


			DialogFragment newFragment = DialogConfirm.newInstanceListener( p, this );
			//表示
			newFragment.show( getFragmentManager(), DlgId_RestoreConfirm );
		}else{
			DialogConfirm.SetupOkCancel(
					p,
					DlgId_DeleteConfirm,
					"app_delete",
					"app_delete_text",
					"app_delete_text2"
			);
			DialogConfirm.SetupParam( p, "$NAME", name );
			DialogConfirm.SetupWarning( p );
			p.putString( "User", "Name", name );
			p.putString( "User", "Path", path );

			DialogFragment newFragment = DialogConfirm.newInstanceListener( p, this );
			//表示
			newFragment.show( getFragmentManager(), DlgId_DeleteConfirm );
		}
	}



	/**
	 * Dispatches on the profile's "Id". For the confirmation dialogs, button 0 is the only
	 * affirmative answer and other buttons return without action. The IAB dialog accepts buttons 0
	 * and 1.
	 */
	@Override public void OnExitDialog( int button, IniProfile p )
	{
		String dialogId = p.getString( "", "Id", "" );


		if( dialogId.compareTo(DlgId_RestoreConfirm) == 0 ){
			if( button != 0 ){ return; }

			Context context = this.getApplicationContext();

			String name	= p.getString( "User", "Name", "" );
			String path	= p.getString( "User", "Path", "" );

			// A restore runs synchronously on the UI thread. The success text swaps the first
			// "[path]" for the save's display name, and App.UserLoadPenalty is applied after a
			// successful restore or delete.
			boolean result = AppStorage.Restore( context, path );
			if( result ){
				String msg = context.getResources().getString( R.string.app_restore_success )
						.replaceFirst( "\\[path\\]", name );
				Toast.makeText( context, msg, Toast.LENGTH_LONG ).show();
				App.UserLoadPenalty( context );
			}else{
				String msg = context.getResources().getString( R.string.app_restore_error );
				Toast.makeText( context, msg, Toast.LENGTH_LONG ).show();
			}
			return;
		}


		if( dialogId.compareTo(DlgId_DeleteConfirm) == 0 ){
			if( button != 0 ){ return; }

			Context context = getApplicationContext();

			String name	= p.getString( "User", "Name", "" );
			String path	= p.getString( "User", "Path", "" );

			boolean result = AppStorage.DeleteFile( path );
			if( result ){
				String msg = context.getResources().getString( R.string.app_delete_success )
						.replaceFirst( "\\[path\\]", name );
				Toast.makeText( context, msg, Toast.LENGTH_LONG ).show();
				App.UserLoadPenalty( context );
			}else{
				String msg = context.getResources().getString( R.string.app_delete_error );
				Toast.makeText( context, msg, Toast.LENGTH_LONG ).show();
			}
			return;
		}


		if( dialogId.compareTo(DlgId_OnlineBackup) == 0 ){
			if( button != 0 ){ return; }
			// Confirming online backup or restore first asks for a Google account. The actual
			// transfer starts in onActivityResult under RequestCode_Upload or
			// RequestCode_Download.
			String accounts[] = new String[] { "com.google" };
			Intent intent = AccountManager.newChooseAccountIntent(
					null, null, accounts, false, null, null, null, null);
			startActivityForResult( intent, RequestCode_Upload );
			return;
		}

		if( dialogId.compareTo(DlgId_OnlineRestore) == 0 ){
			if( button != 0 ){ return; }
			String accounts[] = new String[] { "com.google" };
			Intent intent = AccountManager.newChooseAccountIntent(
					null, null, accounts, false, null, null, null, null);
			startActivityForResult( intent, RequestCode_Download );
			return;
		}

		if( dialogId.compareTo(DlgId_OnlineRepair) == 0 ){
			if( button != 0 ){ return; }
			SupportDownload();
			return;
		}

		if( dialogId.compareTo(DlgId_IAB) == 0 ){
			if( button != 0 && button != 1 ){ return; }

			IniProfile pi = new IniProfile();
			pi.putString( "", "", "IABDialog" );
			// Button 0 buys the item pack and button 1 buys storage. The choice goes to the
			// billing flow as a serialized profile.
			pi.putString( "", "Content", button == 0 ? "itempack" : "storage" );
			_billing.LaunchPurchaseFlow( pi.toString() );
			return;
		}

		if( dialogId.compareTo("Sendmail") == 0 ){
			switch( button )
			{
			case 0:
			{
					// Uses the first eight characters of the support id as a short reference in
					// the mail, so the id must be at least eight characters long here.
					String msg = " #" +_support_id.substring( 0, 8 );
					AppStorage.ReportMail(
							this,
							R.string.app_sendmail_subject,
							R.string.app_sendmail_text,
							msg
					);
					SupportUpload();
				}
				break;
			case 1:
				{
					Uri uri = Uri.parse( getResources().getString( R.string.app_url_sendmail ) );
					Intent intent = new Intent( Intent.ACTION_VIEW, uri );
					startActivity( intent );
				}
				break;
			default:
				break;
			}
			return;
		}


		if( dialogId.compareTo("Dof") == 0 ){
			if( button != 0 ){ return; }

			_checkbox_dof = true;
			_checkbox_dof_screenshot = true;
			SetPreferencesBoolean( PrefKey_Dof, _checkbox_dof );
			SetPreferencesBoolean( PrefKey_DofScreenshot, _checkbox_dof_screenshot );
			SetCheck( R.id.dof_checkbox_key, _checkbox_dof, _checkbox_dof_screenshot );
			return;
		}

		if( dialogId.compareTo("Multisample") == 0 ){
			// Any answer other than OK (button 0), including cancel, leaves multisampling off.
			_checkbox_multisample = (button == 0);
			SetPreferencesBoolean( PrefKey_Multisample, _checkbox_multisample );
			SetCheck( R.id.multisample_checkbox_key, _checkbox_multisample );
			return;
		}
	}


	@Override public void OnSingleChoiceDialogExit( int id, int button )
	{
		if( DialogRequestCode_DofSelectDialog == id )
		{
			if( button == 0 ){
				// Row 0 (full depth of field) is not applied here. It waits for the WarningDof
				// confirmation.
				WarningDof();
				return;
			}

			// A negative (cancelled) choice changes nothing. Both flags start true and are cleared
			// per row: 1 keeps screenshot only, and 2 turns both off.
			if( button < 0 ){ return; }
			_checkbox_dof = true;
			_checkbox_dof_screenshot = true;
			switch( button ){
			case 1:	_checkbox_dof = false;	break;
			case 2:	_checkbox_dof = false;
					_checkbox_dof_screenshot = false;	break;
			}

			SetPreferencesBoolean( PrefKey_Dof, _checkbox_dof );
			SetPreferencesBoolean( PrefKey_DofScreenshot, _checkbox_dof_screenshot );
			SetCheck( R.id.dof_checkbox_key, _checkbox_dof, _checkbox_dof_screenshot );
			return;
		}

		if( DialogRequestCode_MultisampleSelectDialog == id )
		{
			// Mirrors the multisample toggle: row 0 needs the warning confirmation, and any other
			// row turns the option off at once.
			if( button == 0 ){
				WarningMultisample();
				return;
			}
			_checkbox_multisample = false;
			SetPreferencesBoolean( PrefKey_Multisample, _checkbox_multisample );
			SetCheck( R.id.multisample_checkbox_key, _checkbox_multisample );
			return;
		}

		// A locale change clears the cache and restarts the activity, so attachBaseContext wraps
		// the new context with the saved language. A negative (cancelled) choice changes nothing.
		if( id == DialogRequestCode_LocaleSelectDialog ) {
			if( button < 0 ){ return; }
			//言語
			_locale = App.GetLocaleString( button );

			Context context = getApplicationContext();
			App.SaveLocale( context, _locale );

			//キャッシュを削除
			ClearCache();

			//再起動して言語を反映
			Reload();
			return;
		}

		// A negative (cancelled) answer is clamped to 0, so cancelling this list resets the target
		// to row 0 rather than leaving it unchanged.
		if( id == DialogRequestCode_SeTargetTypeDialog ) {
			Context context = getApplicationContext();

			_se_target_type = button;
			if( _se_target_type < 0 ){ _se_target_type = 0; }
			App.SetSeTargetType( context, _se_target_type );

			UpdateControl();
			return;
		}

		if( id == DialogRequestCode_ContrastDialog ) {
			//フラグを保存
			if( button >= 0 ){
				// Converts the row position back to a stored contrast id. For example, row 2 is
				// saved as ContrastId_High.
				_contrast = Index_To_ContrastId(button);
				SetPreferencesInt( PrefKey_Contrast, _contrast );

				UpdateControl();
			}
			return;
		}
	}



	/**
	 * Restarts this screen with its own intent and no animations. overridePendingTransition is
	 * called both before and after finish() so that neither the close nor the reopen animates.
	 */
	private void Reload(){
		Intent intent = getIntent();

		//トランジションのエフェクトをオフ
		overridePendingTransition(0, 0);

		//アニメーションなしで起動する
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		//終了
		finish();

		//再びアニメーションをさせないオプションを加える
		overridePendingTransition(0, 0);

		//再起動
		startActivity(intent);
	}



	/**
	 * Redraws only the display-related marks and the HDR enabled state. UpdateControl covers the
	 * summaries.
	 */
	void UpdateDisplayConfigUI()
	{
		SetCheck( R.id.outline_checkbox_key, _checkbox_outline );
		SetCheck( R.id.fps_checkbox_key, _checkbox_fps );
		SetCheck( R.id.dof_checkbox_key, _checkbox_dof, _checkbox_dof_screenshot );

		SetCheck( R.id.safe_checkbox_key, _checkbox_safe );
		SetCheck( R.id.hdr_checkbox_key, _checkbox_hdr );
		SetCheck( R.id.multisample_checkbox_key, _checkbox_multisample );

		findViewById( R.id.hdr_key ).setEnabled( !_checkbox_safe );
	}

	/**
	 * Writes the display defaults, then runs AutoConfig, then reads every value back into the
	 * fields and redraws. AutoConfig changes things only while the auto-config marker is below 1,
	 * and this reset does not clear that marker. Locale, sound and delivery settings are left as
	 * they are.
	 */
	void ResetDisplayConfig()
	{
		Context context = getApplicationContext();

		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

			editor.putInt( PrefKey_Contrast, PrefDef_Contrast );
			editor.putBoolean( PrefKey_Multisample, PrefDef_Multisample );

			editor.putBoolean( PrefKey_Outline, PrefDef_Outline );
			editor.putBoolean( PrefKey_Fps, PrefDef_Fps );
			editor.putBoolean( PrefKey_Dof, PrefDef_Dof );
			editor.putBoolean( PrefKey_DofScreenshot, PrefDef_DofScreenshot );

			editor.putBoolean( PrefKey_SafeMode, PrefDef_SafeMode );
			editor.putBoolean( PrefKey_Hdr, PrefDef_Hdr );

			editor.apply();
		}


		AutoConfig( context );


		//表示を更新
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		_contrast = prefs.getInt( PrefKey_Contrast, PrefDef_Contrast );
		_checkbox_multisample = prefs.getBoolean(
				PrefKey_Multisample, PrefDef_Multisample );

		_checkbox_outline = prefs.getBoolean( PrefKey_Outline, PrefDef_Outline );
		_checkbox_fps = prefs.getBoolean( PrefKey_Fps, PrefDef_Fps );
		_checkbox_dof = prefs.getBoolean( PrefKey_Dof, PrefDef_Dof );
		_checkbox_dof_screenshot =
				prefs.getBoolean( PrefKey_DofScreenshot, PrefDef_DofScreenshot );

		_checkbox_safe = prefs.getBoolean( PrefKey_SafeMode, PrefDef_SafeMode );
		_checkbox_hdr = prefs.getBoolean( PrefKey_Hdr, PrefDef_Hdr );




		UpdateControl();
		UpdateDisplayConfigUI();
	}


	//////////////////////////////////////////////////////////////////////////
	//
	//
	//////////////////////////////////////////////////////////////////////////
	private static final String PrefKey_AutoConfig	= "auto_config";
	private static final int PrefDef_AutoConfig		= 1;

	/**
	 * Runs a one-time device check. Once the marker is 1 or more it returns at once, because
	 * OverwriteMode is false. Otherwise it reads the "GL_EXTENSIONS" preference and saves the
	 * marker.
	 */
	public static void AutoConfig( Context context )
	{
		final boolean OverwriteMode	= false;		//上書きモード

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		//設定済みなら何もしない
		int version = pref.getInt( PrefKey_AutoConfig, 0 );
		if( !OverwriteMode && version >= 1 ){ return; }

		String gl_ext	= pref.getString( "GL_EXTENSIONS", "" );

		//半精度浮動小数のカラーバッファが無ければセーフモード
		boolean safe = true;

		// Safe mode is turned off only if the extension list names the half-float color buffer
		// extension. Android KitKat and older are forced back to safe mode.
		if( gl_ext.contains( "GL_EXT_color_buffer_half_float" ) ){ safe = false; }

		//KitKat以前は常にセーフモード
		if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ){ safe = true; }


		//設定
		{
			SharedPreferences.Editor editor = pref.edit();

			editor.putInt( PrefKey_AutoConfig, PrefDef_AutoConfig );

			// Safe mode and HDR off are written only when safe mode applies. A capable device
			// keeps whatever values it already has.
			if( safe ){
				editor.putBoolean( PrefKey_SafeMode, safe );
				editor.putBoolean( PrefKey_Hdr, false );
			}

			editor.apply();
		}
	}






	//////////////////////////////////////////////////////////////////////////
	//
	//
	//////////////////////////////////////////////////////////////////////////
	static final String DebugSupportId = "0000000000000000000000000000000000000000000000000000000000000000";


	//******************************************************************************
	//
	//******************************************************************************
	public class NetStatus {
		public int _code		= 0;
		public String _message	= "";
		public String _exception= "";

		public String _userid;
		public String _an;
		public String _ap;
		public String _appid;
		public String _urlUpload;
		public String _urlDownload;
		public String _fname;
		public String _tempPath;
		public String _result;
		public String _zipPath;
		public String _gamedataPath;

		/**
		 * Holds a status code, message and exception text with several related path and id fields.
		 * toString gives, for example, "(3)(x)()" for code 3, message "x" and an empty exception.
		 */
		public NetStatus( int code, String message ) {
			_code = code;
			_message = message;
		}


		public void set( int code, String message )
		{
			_code = code;
			_message = message;
		}
		public String toString()
		{
			return "("+Integer.toString(_code) +")(" +_message +")(" +_exception +")";
		}
	};



	//////////////////////////////////////////////////////////////////////////
	//
	// 課金：受け取るメッセージ
	//
	//////////////////////////////////////////////////////////////////////////
	GameBilling _billing				= new GameBilling();

	public boolean OnGameBillingIsApplicationDebuggable()	{ return IsApplicationDebuggable(); }
	public String OnGameBillingDebugTag()					{ return debugTag; }
	/**
	 * Relies on _watchdog, which onCreate assigns, so billing must not log through this before
	 * onCreate runs.
	 */
	public void OnGameBillingWriteLogfile( String m )		{ _watchdog.Write( getApplicationContext(), m ); }
	public void OnGameBillingSendCommand( String m )		{ }


	/**
	 * Each item-pack or storage purchase adds 6 units, and each can be bought at most 5 times.
	 * ShowIAB uses these to fill in the dialog text and to enable its buttons.
	 */
	final int GameDef_ContentItempack_AddValue	= 6;
	final int GameDef_ContentStorage_AddValue	= 6;

	final int GameDef_ContentItempackMAX		= 5;
	final int GameDef_ContentStorageMAX			= 5;







	//////////////////////////////////////////////////////////////////////////
	//
	//////////////////////////////////////////////////////////////////////////
	void ShowIAB()
	{
		// Builds the purchase dialog from the current purchase counts. For example, count0 = 2
		// gives $CI = 12. $CIB is set only while count0 is below 5, so at 5 it reads back as 0 and
		// Button0 is disabled. The storage values work the same way.
		IniProfile p = new IniProfile();

		//現在の所持品数
		IniProfile pi = new IniProfile();
		_billing.toProfile( pi );
		int count0 = pi.getInt( "", "IAB0", 0 );
		int count1 = pi.getInt( "", "IAB1", 0 );

		//変数代入
		pi.putInt( "", "$CI", count0 * GameDef_ContentItempack_AddValue );
		pi.putInt( "", "$CS", count1 * GameDef_ContentStorage_AddValue );

		if( count0 < GameDef_ContentItempackMAX ){ pi.putInt( "", "$CIB", 1 ); }
		if( count1 < GameDef_ContentStorageMAX  ){ pi.putInt( "", "$CSB", 1 ); }


		String text = App.getText( this, pi, "", "dlg_text_iab" );

		p.putString( "", "", "DialogConfirm" );
		p.putString( "", "Id", "IAB" );

		p.putString( "Dialog", "Title", "app_menu_iab" );
		// The filled-in text is wrapped in quotes, unlike the other fields, which hold resource
		// names.
		p.putString( "Dialog", "Text", "\"" +text +"\"" );
		p.putString( "Dialog", "Text2", "dlg_text_iab2" );
		p.putInt( "Dialog", "TextGravity", Gravity.START );

		p.putInt( "Dialog", "Button", 3 );

		p.putString( "Button0", "Title", "dlg_button_backpack_full_billing" );
		if( pi.getInt( "", "$CIB", 0 ) == 0 ){
			p.putBoolean( "Button0", "Enable", false );
		}

		p.putString( "Button1", "Title", "dlg_button_storage_full_billing" );
		if( pi.getInt( "", "$CSB", 0 ) == 0 ){
			p.putBoolean( "Button1", "Enable", false );
		}

		p.putString( "Button2", "Title", "dlg_button_cancel" );

		DialogFragment fragment = DialogConfirm.newInstanceListener(
				p, ActivityConfig.this );
		fragment.show( getFragmentManager(), "DialogConfirm");
	}


	//////////////////////////////////////////////////////////////////////////
	//
	//////////////////////////////////////////////////////////////////////////
	public static int ContrastId_To_Index( int id )
	{
		// Both switches put default on the Normal case, so an unknown id maps to row 1 and an
		// unknown row maps to ContrastId_Normal. The two functions invert each other for the four
		// known values.
		switch( id ){
		default:
		case ContrastId_Normal:	return 1;
		case ContrastId_Soft:	return 0;
		case ContrastId_High:	return 2;
		case ContrastId_Vivid:	return 3;
		}
	}

	public static int Index_To_ContrastId( int index )
	{
		switch( index ){
		default:
		case 1:	return ContrastId_Normal;
		case 0:	return ContrastId_Soft;
		case 2:	return ContrastId_High;
		case 3:	return ContrastId_Vivid;
		}
	}


	//////////////////////////////////////////////////////////////////////////
	// オンラインバックアップ
	//////////////////////////////////////////////////////////////////////////
	@Override public void onAppOnlineBackupResult( int command_id, int result )
	{
	}

    /**
     * Created with the instance, but it is usable only after onCreate calls Init with this
     * activity and the watchdog.
     */
    AppOnlineBackup _onlineBackup = new AppOnlineBackup();


}
