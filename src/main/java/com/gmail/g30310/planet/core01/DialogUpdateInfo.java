/*
 * Shows a full-screen, untitled panel with the app's version and the notes of recent updates, and
 * reports its closing back to the game. VerifyUpdateInfo, called beforehand, records in shared
 * preferences the newest update number from resources and the last one already seen. MakeText, run
 * by newInstance, reads those two numbers and joins the matching string resources into the
 * message. The text and the recipe profile survive re-creation through the saved state, and
 * cancelling writes a result into the recipe and sends it to the game view once.
 */
package com.gmail.g30310.planet.core01;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class DialogUpdateInfo extends DialogFragment {
	
	/**
	 * Profile text sent back to the game when the dialog closes, with the dialog result added.
	 */
	private IniProfile _recipe = new IniProfile();
	public static final String DefPrefix = "update_info_";
	/**
	 * Zero-pads the number to six digits, so 12 becomes update_info_000012; this is how the note
	 * string resources are named.
	 */
	public static final String DefFmt = DefPrefix + "%1$06d";
	public static final String DefCurrentKey = DefPrefix + "current";
	public static final String DefPreviousKey = DefPrefix + "previous";
	

	public boolean _debuggable = false;
	public String _version = "";
	public String _text = "";
	public static DialogFragment newInstance(Context context, IniProfile recipe) {
		DialogUpdateInfo fragment = new DialogUpdateInfo();
		
		// The note text is fixed from the preferences at this point, not when the dialog is shown.
		fragment.MakeText(context);
    	fragment._recipe = recipe;
		
	    return fragment;
	}

	// The system re-creates the fragment with the no-argument constructor, so the text and the
	// recipe are kept in the saved state.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Text", _text);
		outState.putString("Recipe", _recipe.toString());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			_text = savedInstanceState.getString("Text");
			_recipe = new IniProfile(savedInstanceState.getString("Recipe"));
		}

		Dialog dialog = new Dialog(getActivity());
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// A window feature must be requested before content is set, so this has to stay ahead of
		// setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(com.gmail.g30310.planet.core01.R.layout.dialog_update_info);
		// A transparent window background leaves only the layout's own drawing visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		TextView version = (TextView)dialog.findViewById(R.id.version);
		if (version != null) version.setText(GetVersion());

		TextView message = (TextView)dialog.findViewById(R.id.message);
		if (message != null) {
			message.setMovementMethod(ScrollingMovementMethod.getInstance());
			message.setText(_text);
		}

		return dialog;
	}

	String GetVersion() {
		// Computed once and cached; the first call also sets _debuggable as a side effect.
		if (!_version.isEmpty()) return _version;

		String version = "";
		try {
			Context context = getActivity().getApplicationContext();
			version = version + context.getResources().getText(R.string.app_name);
			version = version + " ";

			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			_debuggable = 0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);

			version = version + packageInfo.versionName;
			// Debuggable builds get the version code appended, e.g. name App, version 1.2 and code
			// 34 give App 1.2.34; if the package lookup fails only the name and a space remain.
			if (_debuggable) version = version + "." + Integer.toString(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		_version = version;
		return version;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public static int ConvertUpdateInfoToNumber(String tag) {
		// Everything after the prefix length is parsed, so a tag is expected to begin with the
		// prefix; tags without it give 0.
		if (!tag.contains(DialogUpdateInfo.DefPrefix)) return 0;
		String num = tag.substring(DialogUpdateInfo.DefPrefix.length());
		return Integer.parseInt(num);
	}

	public static String ConvertUpdateInfoFromNumber(int number) {
		return String.format(DialogUpdateInfo.DefFmt, number);
	}

	public static void VerifyUpdateInfo(Context context, FragmentManager fm, boolean exit) {
		Resources res = context.getResources();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		String maxTag = res.getString(R.string.update_info_max);
		int max = DialogUpdateInfo.ConvertUpdateInfoToNumber(maxTag);
		int current = sharedPreferences.getInt(DialogUpdateInfo.DefCurrentKey, 0);

		if (max != current) {
			// On a first run only the newest note counts as unseen; otherwise at most five notes
			// back are kept, e.g. max 12 with current 3 stores previous 7 and current 12.
			int previous = (current == 0) ? (max - 1) : current;
			previous = ((max - previous) > 5) ? (max - 5) : previous;
			current = max;
			
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(DialogUpdateInfo.DefCurrentKey, current);
			editor.putInt(DialogUpdateInfo.DefPreviousKey, previous);
			editor.apply();
		}

		return;
	}

	void MakeText(Context context) {
		Resources res = context.getResources();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		int current = sharedPreferences.getInt(DialogUpdateInfo.DefCurrentKey, 0);
		int previous = sharedPreferences.getInt(DialogUpdateInfo.DefPreviousKey, 0);

		String text = "";
		// Walks from current down to previous+1, newest first, for at most six entries, e.g.
		// current 12 and previous 7 give notes 12 down to 8.
		for (int u=0; u<=5; u++) {
			if (current <= previous) break;
			if (current == 0) break;
			if (!text.isEmpty()) text += "\n";
			try {
				String tag = DialogUpdateInfo.ConvertUpdateInfoFromNumber(current);
				// getIdentifier returns 0 for a missing name and getString then throws, which ends
				// the list at the first missing note.
				int strId = context.getResources().getIdentifier(tag, "string", context.getPackageName());
				text += res.getString(strId);
			} catch (Exception e) {
				break;
			}
			current--;
		}

		_text = text;
	}


	public void sendCommand() {
		// Does nothing when the dialog is no longer attached or the game has no view.
		GameActivity gameActivity = (GameActivity)getActivity();
		if (gameActivity == null) return;

		GameView gameView = gameActivity.GetView();
		if (gameView == null) return;

		gameView.SendCommandEx(_recipe.toString());
	}

	private boolean _exit = false;

	private void Exit(int result) {
		// Keeps the result from being reported more than once.
		if (_exit) return;
		_exit = true;
		_recipe.putInt("Dialog", "Result", result);
		sendCommand();
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling reports result -1.
		Exit(-1);
	}
}
