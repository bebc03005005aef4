/*
 * Shows the game's main menu as a full-screen dialog and acts on a button through Exit, keyed by
 * the view ID of the clicked button. Some buttons open another screen and leave the menu open. The
 * others write a numeric code into Dialog/Result of the recipe and send the serialized recipe to
 * GameActivity's view before dismissing. The purchase button opens a ConfirmDialog whose result
 * comes back through OnExitDialog, which may start a purchase flow.
 */
package com.gmail.g30310.planet.core01;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class MenuDialog extends DialogFragment implements ConfirmDialog.OnExitDialogListener
{
// パラメータ		
	private IniProfile recipe = new IniProfile();

// コンストラクタ
	// newInstance
	public static DialogFragment newInstance(IniProfile recipe) {
		MenuDialog dialog = new MenuDialog();
		if (recipe != null) dialog.recipe.putAll(recipe);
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
		if (savedInstanceState != null) recipe.fromString(savedInstanceState.getString("Recipe"));
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().getAttributes();
		getResources().getConfiguration();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_menu);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		
		// The trailing 0 ends the loop below, so a new button ID must go before it.
		final int[] buttonResourceID = new int[] {
			R.id.button_config,
			R.id.button_screenshot,
			R.id.button_help,
			R.id.button_collection,
			R.id.button_about,
			R.id.button_iab,
			R.id.button_mute,
			0,
		};
		for (int i = 0; buttonResourceID[i] != 0; ++i) {
			// Exit receives the button's view ID, not its position in this array.
			final int buttonID = buttonResourceID[i];
			dialog.findViewById(buttonID).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Exit(buttonID);
					}
			});
		}

		_mute_checkbox = (ImageView)dialog.findViewById(R.id.mute_checkbox_key);
		{
			// The purchase button is hidden when both $CI and $CS read as 0, which is also their
			// default.
			int ci = recipe.getInt("", "$CI", 0);
			int cs = recipe.getInt("", "$CS", 0);
			if (ci == 0 && cs == 0) {
				dialog.findViewById(R.id.button_iab).setVisibility(View.GONE);
			}
		}
		UpdateControl();
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	ImageView _mute_checkbox = null;
	/**
	 * Shows the stored config_mute value on the checkbox; this runs at creation and again after
	 * each mute toggle.
	 */
	private void UpdateControl() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		if (_mute_checkbox != null) {
			boolean mute = prefs.getBoolean("config_mute", false);
			_mute_checkbox.setImageResource(mute ? R.drawable.checkmark_checked: R.drawable.checkmark_unchecked);
		}
	}
	
	private boolean exit = false;
	private void Exit(int result) {
		if (exit) return;
		exit = true;
		// Help, mute and cancel report -1, screenshot reports 1 and collection reports 2.
		int return_code = -1;
		if (R.id.button_config == result) {
		// Config
			dismiss();
			// Opens the config screen by class name with menu=false and returns before any result
			// is reported.
			Intent i = new Intent();
			String pkgName = getActivity().getApplicationContext().getPackageName();
			i.setClassName(pkgName, "com.gmail.g30310.planet.core01.ConfigActivity");
			i.putExtra("menu", false);
			startActivity(i);
return;
		} else if (R.id.button_screenshot == result) {
			return_code = 1;
		} else if (R.id.button_collection == result) {
			return_code = 2;
		} else if (R.id.button_help == result) {
				// Opens the app's URL in a viewer, then falls through to report -1 and dismiss.
				Uri uri = Uri.parse(getResources().getString(R.string.app_url));
				Intent i = new Intent(Intent.ACTION_VIEW, uri); 
				startActivity(i); 
		} else if (R.id.button_about == result) {
			// The exit flag is cleared so the menu still works after the About dialog closes; the
			// About dialog gets this same recipe object.
			exit = false;
			AboutDialog.newInstance(recipe).show(getFragmentManager(), "AboutDialog");
return;
		} else if (R.id.button_iab == result) {
			// The flag is cleared so the menu stays usable. OnExitDialog depends on this, because
			// it can call Exit(-1) after a failed purchase launch.
			exit = false;
			ShowIAB();
return;
		} else if (R.id.button_mute == result) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			// Flips the stored mute setting, applies it to GameView at once, saves it and
			// refreshes the checkbox. It then falls through to report -1 and dismiss.
			boolean mute = !prefs.getBoolean("config_mute", false);
			
			GameView.MuteSound = mute;
			
			SharedPreferences.Editor e = prefs.edit();
			e.putBoolean("config_mute", mute);
			e.apply();
			
			UpdateControl();
		}

		GameActivity app = (GameActivity)getActivity();
		if(app != null) {
			if(app.GetView() != null) {
				recipe.putInt("Dialog", "Result", return_code);
				app.GetView().SendCommandEx(recipe.toString());
			}
		}
		dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Exit(-1);
	}

	/**
	 * Builds a three-button ConfirmDialog tagged Id=billing. Button0 and Button1 are disabled when
	 * $CIB or $CSB reads as 0, and Button2 cancels. The dialog is made with this fragment as its
	 * target, so the result returns to OnExitDialog.
	 */
	void ShowIAB() {
		IniProfile p = new IniProfile();
		String text = App.getText(getActivity(), recipe, "", "dlg_text_iab");
		p.putString("", "", "ConfirmDialog");
		p.putString("", "Id", "billing");
		p.putString("Dialog", "Title", "app_menu_iab");
		p.putString("Dialog", "Text", text);
		p.putInt("Dialog", "TextGravity", Gravity.LEFT);
		p.putInt("Dialog", "Button", 3);
		p.putString("Button0", "Title", "dlg_button_backpack_full_billing");
		if (recipe.getInt("", "$CIB", 0) == 0) {
			p.putBoolean("Button0", "Enable", false);
		}
		p.putString("Button1", "Title", "dlg_button_storage_full_billing");
		if (recipe.getInt("", "$CSB", 0) == 0) {
			p.putBoolean("Button1", "Enable", false);
		}
		p.putString("Button2", "Title", "dlg_button_cancel");
		
		ConfirmDialog.newInstanceListener(
			p,
			this
		).show(getFragmentManager(), "ConfirmDialog");
	}

	@Override
	public void OnExitDialog(int result, IniProfile recipe) {
		// Only the billing dialog is handled. Result 0 requests "itempack" and result 1 requests
		// "storage"; cancel (2 or -1) does nothing, so the menu stays open.
		if (recipe.getString("", "Id", "").compareTo("billing") == 0) {
			if (result == 0 || result == 1) {
				IniProfile r = new IniProfile();
				r.putString("", "", "IABDialog");
				r.putString("", "Content", result == 0 ? "itempack" : "storage");
				
				GameActivity activity = (GameActivity)getActivity();
				// When the purchase flow starts, the menu just closes without reporting; when it
				// fails, Exit(-1) reports -1 and closes it.
				if (activity._billing.LaunchPurchaseFlow(r.toString())) {
					dismiss();
				} else {
					Exit(-1);
				}
			}
		}
	}
		
}
