/*
 * Shows the main menu dialog and turns each button into an action or a result for the game.
 * onCreateDialog restores the recipe after re-creation, wires the six buttons to Exit with their
 * view ids, and shows the mute state from the preferences. Exit does one of three things: opens
 * another screen, asks for storage permission, or opens DialogAbout. Otherwise it stores a result
 * (1 for screenshot, 2 for collection, -1 for anything else) under Dialog/Result and sends the
 * serialized recipe to the GameView before dismissing.
 */
package com.gmail.g30310.planet.core01;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class DialogMenu extends DialogFragment {
	private IniProfile recipe = new IniProfile();
	
	public static DialogFragment newInstance(IniProfile data) {
		DialogMenu f = new DialogMenu();
		if (data != null)
			f.recipe.putAll(data);
		return f;
	}
	
	// The system re-creates the fragment with the no-argument constructor, so the recipe is kept
	// in the saved state.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("Recipe", recipe.toString());
	}

	public Dialog onCreateDialog(Bundle state) {
		// Restoring comes first so that DialogAbout and the sent result see the recipe that was
		// passed in.
		if (state != null) recipe.fromString(state.getString("Recipe"));
		GameActivity.ClearApplicationUpdatedFlag();
		Dialog dlg = new Dialog(getActivity());
		WindowManager.LayoutParams attr = dlg.getWindow().getAttributes();
		Configuration configuration = getResources().getConfiguration();
		
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		dlg.setContentView(R.layout.dialog_menu);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// The trailing 0 ends the loop; any id placed after it would get no listener.
		int[] buttons = {
			R.id.button_play,
			R.id.button_config,
			R.id.button_screenshot,
			R.id.button_collection,
			R.id.button_about,
			R.id.button_mute,
			0,
		};
		for (final int button : buttons) {
			if (button != 0) {
				// button is final, so each listener passes its own view id to Exit.
				dlg.findViewById(button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { Exit(button); }
				});
			}
			else
				break;
		}
		
		// Has to be looked up before UpdateControl, which leaves the image unchanged while it is
		// null.
		_mute_checkbox = (ImageView) dlg.findViewById(R.id.mute_checkbox_key);
		UpdateControl();
		return dlg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	ImageView _mute_checkbox = null;

	private void UpdateControl() {
		// Reads config_mute, the same preference that the mute branch of Exit flips.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		if (_mute_checkbox != null) {
			boolean mute = prefs.getBoolean("config_mute", false);
			_mute_checkbox.setImageResource(
					mute
					? R.drawable.checkmark_checked
					: R.drawable.checkmark_unchecked);
		}
	}
	
	private boolean exit = false;
	private void Exit(int res) {
		if (exit) return;
		{
			exit = true;
			Context context = getActivity().getApplicationContext();
			// Config opens the settings screen with menu=false and returns without dismissing,
			// leaving exit set, so this dialog ignores further taps.
			if (R.id.button_config == res) {
				Intent i = new Intent();
				i.setClassName(context.getPackageName(), "com.gmail.g30310.planet.core01.ActivityConfig");
				i.putExtra("menu", false);
				startActivity(i);
				return;
			}
			else if (R.id.button_play == res) {
				// Play dismisses the menu and starts the ActivityGooglePlay screen; no result is
				// sent.
				dismiss();
				Intent i = new Intent();
				i.setClassName(getActivity().getApplicationContext().getPackageName(), 
						"com.gmail.g30310.planet.core01.ActivityGooglePlay");
				startActivity(i);
				return;
			}
			else if (R.id.button_screenshot == res) {
		    	// Without write permission, the system request is started and exit is cleared so
		    	// the user can tap again after granting. With permission, result 1 is sent.
		    	if (PermissionChecker.checkSelfPermission(
		    			getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
		        	ActivityCompat.requestPermissions(
		        	// パーミッションを確認するコンテキスト
		        	// アクティビティまたはフラッグメントであることに注意.
	        			getActivity(),
		        	// ユーザーに許諾を求めるパーミッションの要請							
	        			new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
	        			0);		// リクエストコード
	        		exit = false;
	        		return;
		    	}
		    	res = 1;
			}
			else if (R.id.button_collection == res)
				res = 2;
			else if (R.id.button_about == res) {
				// Opens DialogAbout with the same recipe on top and keeps the menu open.
				exit = false;
				DialogAbout.newInstance(recipe).show(getFragmentManager(), "DialogAbout");
				return;
			}
			else if (R.id.button_mute == res) {
				// Flips config_mute, copies the new value into GameView.MuteSound and refreshes
				// the checkmark; the menu still closes with result -1.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				boolean mute = !prefs.getBoolean("config_mute", false);
				SharedPreferences.Editor editor = prefs.edit();
				GameView.MuteSound = mute;
				editor.putBoolean("config_mute", mute);
				editor.apply();
				UpdateControl();
				res = -1;
			}
			else
				res = -1;					// unknown action.

			// Reached by screenshot, collection, mute, unknown ids and cancel. The result is sent
			// only when the activity and its GameView both exist, and the dialog is dismissed in
			// every case.
			GameActivity activity = (GameActivity) getActivity();
			GameView view;
			// Activity への参照ができているか確認.
			if (activity != null) {
				view = activity.GetView();
				// GameView への参照ができているか確認.
				if (view != null) {
					recipe.putInt("Dialog", "Result", res);
					view.SendCommandEx(recipe.toString());
				}
			}
			dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Exit(-1);
	}
}
