/*
 * Shows a full-screen, untitled dialog with a transparent background that holds the app's version
 * and a status message built from the recipe profile. newInstance stores the profile.
 * onSaveInstanceState writes it into the bundle as a string, and onCreateDialog rebuilds it from
 * that string before it fills the version and message text views. GetVersion caches its answer in
 * _version, so the package lookup runs at most once per successful call.
 */
package com.gmail.g30310.planet.core01;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutDialog extends DialogFragment
{
	
// パラメータ		
	private IniProfile recipe = new IniProfile();
	private boolean exit = false;
	private boolean _debuggable = false;
	String _version = "";

// コンストラクタ
	// newInstance
	public static DialogFragment newInstance(IniProfile recipe) {
		AboutDialog dialog = new AboutDialog();
		// The caller's profile object is assigned, not copied, so the defaults that BuildMessage
		// writes also land in the caller's profile.
		dialog.recipe = recipe;
		return dialog;
	}
	
	// The system re-creates the fragment with the no-argument constructor, so the recipe is kept
	// in the saved state.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Recipe", recipe.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) recipe = new IniProfile(savedInstanceState.getString("Recipe"));
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().getAttributes();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_about);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		
		{
			TextView view = (TextView)dialog.findViewById(R.id.version);
			if(view != null) {
				view.setText(GetVersion());
			}
		}
		{
			TextView view = (TextView)dialog.findViewById(R.id.message);
			if(view != null) {
				view.setMovementMethod(ScrollingMovementMethod.getInstance());
				view.setText(BuildMessage());
			}
		}
		return dialog;
	}

	/**
	 * Builds the text from the package's versionName, and adds versionCode only for debuggable
	 * builds: versionName "1.2" with versionCode 15 gives "1.2.15" when debuggable and "1.2"
	 * otherwise.
	 */
	String GetVersion() {
		String version;
		if(!_version.isEmpty()) {
			version = _version;
		} else {
			version = "";
			try {
				Context context = getActivity().getApplicationContext();
				String packageName = context.getPackageName();
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
				_debuggable = 0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
				version += packageInfo.versionName;
				if(_debuggable){
					version += ".";
					version += Integer.toString(packageInfo.versionCode);
				}
			} catch(PackageManager.NameNotFoundException e) {
			}
			_version = version;
		} 
		return version;
	}

	String BuildMessage() {
		String message = "";
		Context context = getActivity().getApplicationContext();
		getResources();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.getString("GL_VENDOR", "(unknown)");
		prefs.getString("GL_RENDERER", "(unknown)");
		
		// A key that reads as the default -1 is stored as "0", so later readers of the same
		// profile get a number rather than a missing key.
		if (recipe.getInt("", "$CI", -1) == -1) {
			recipe.putString("", "$CI", "0");
		}
		if (recipe.getInt("", "$PS", -1) == -1) {
			recipe.putString("", "$PS", "0");
		}
		if (recipe.getInt("", "$CS", -1) == -1) {
			recipe.putString("", "$CS", "0");
		}

		{
			// The first status line appears only when $Lv0 is non-zero, and then it is set off
			// from the second line by a newline.
			int lv = recipe.getInt("", "$Lv0", 0);
			if (lv != 0) {
				message += App.getText(context, recipe, "", "dlg_status_text0");
				message += "\n";
			}
		}
		{
			message += App.getText(context, recipe, "", "dlg_status_text1");
		}
		return message;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void Exit() {
		dismiss();
	}
	
	/**
	 * Cancelling through back or an outside touch only closes the dialog and reports nothing.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		Exit();
	}
}
