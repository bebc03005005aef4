/*
 * Shows the dialog_contrast layout as an untitled dialog with a transparent background, built from
 * a copied recipe. Exit maps the same button ids as the menu dialog to actions and results.
 * onCreateDialog sets no click listeners, so Exit is reached only from onCancel with -1. That
 * value matches no view id, so the recipe gets Dialog/Result -1, is sent to the GameView of the
 * host GameActivity, and the dialog is dismissed.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class DialogContrast extends DialogFragment {
	private IniProfile recipe = new IniProfile();
	
	/**
	 * Copies the given recipe into the new fragment; null leaves the recipe empty.
	 */
	public static DialogFragment newInstance(IniProfile data) {
		DialogContrast f = new DialogContrast();
		if (data != null)
			f.recipe.putAll(data);
		return f;
	}
	
	public Dialog onCreateDialog(Bundle state) {
		Dialog dlg = new Dialog(getActivity());
		WindowManager.LayoutParams attr = dlg.getWindow().getAttributes();
		Configuration configuration = getResources().getConfiguration();
		
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		
		dlg.setContentView(R.layout.dialog_contrast);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		UpdateControl();
		return dlg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	ImageView _mute_checkbox = null;

	private void UpdateControl() {
	}
	
	private boolean exit = false;
	/**
	 * Compares res with view ids. Config and play start another activity, screenshot and
	 * collection become results 1 and 2, and mute toggles the stored preference and becomes -1.
	 */
	private void Exit(int res) {
		if (exit) return;
		{
			exit = true;
			Context context = getActivity().getApplicationContext();
			if (R.id.button_config == res) {
				Intent i = new Intent();
				i.setClassName(context.getPackageName(), "com.gmail.g30310.planet.core01.ActivityConfig");
				i.putExtra("menu", false);
				startActivity(i);
				return;
			}
			else if (R.id.button_play == res) {
				dismiss();
				Intent i = new Intent();
				i.setClassName(getActivity().getApplicationContext().getPackageName(), 
						"com.gmail.g30310.planet.core01.ActivityGooglePlay");
				startActivity(i);
				return;
			}
			else if (R.id.button_screenshot == res) {
		    	// Without storage permission, the permission request is started and exit is
		    	// cleared, so a later tap can try again after the user answers.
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
				// Opens DialogAbout on top, keeps this dialog open, and clears exit so further
				// taps still work.
				exit = false;
				DialogAbout.newInstance(recipe).show(getFragmentManager(), "DialogAbout");
				return;
			}
			else if (R.id.button_mute == res) {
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

			// The result is sent only when the activity and its GameView both exist; the dialog is
			// dismissed in either case.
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
