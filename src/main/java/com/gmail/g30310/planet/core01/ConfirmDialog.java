/*
 * Shows a configurable confirmation dialog with up to five buttons and reports which button ended
 * it. The profile drives everything. The "Dialog" section holds the title, text, gravity, icon,
 * button count and result. Each "ButtonN" section holds one button's title and enable flag. The
 * root keys Warning and Caution pick a colour theme, and the "Param" section goes to App.getText
 * with every string shown. When the dialog ends, Exit stores the result in Dialog/Result. It then
 * either calls an OnExitDialogListener with that profile or sends the serialized profile to
 * GameActivity's view, and finally dismisses.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmDialog extends DialogFragment
{
	/**
	 * Section and key names read from the profile; _Result_ is also where the chosen button index
	 * is written back.
	 */
	private static final String _Section_ = "Dialog";
	private static final String _Param_ = "Param";

	private static final String _DialogTitle_ = "Title";
	private static final String _DialogIcon_ = "Icon";
	private static final String _DialogText_ = "Text";
	private static final String _DialogTextGravity_ = "TextGravity";
	private static final String _ButtonSuffix_ = "Button";
	private static final String _ButtonText_ = "Title";
	private static final String _Enable_ = "Enable";
	private static final String _Result_ = "Result";

	private IniProfile recipe = new IniProfile();

// コンストラクタ		
	// newInstance
	public static DialogFragment newInstance(IniProfile recipe) {
		ConfirmDialog dialog = new ConfirmDialog();
		if (recipe != null) dialog.recipe.putAll(recipe);
		return dialog;
	}
	public static DialogFragment newInstanceListener(IniProfile recipe, Activity activity) {
		ConfirmDialog dialog = new ConfirmDialog();
		if (recipe != null) dialog.recipe.putAll(recipe);
		// The flag must be set before attaching, because AttachOnExitDialogListener assigns
		// nothing while it is false; in that case sendCommand falls back to the GameActivity view.
		dialog._enableOnExitDialogListener = true;
		dialog.AttachOnExitDialogListener(activity);
		return dialog;
	}
	public static DialogFragment newInstanceListener(IniProfile recipe, DialogFragment dialogFragment) {
		ConfirmDialog dialog = new ConfirmDialog();
		if (recipe != null) dialog.recipe.putAll(recipe);
		dialog._enableOnExitDialogListener = true;
		// As the target, the listener is found again when the system re-creates both fragments.
		dialog.setTargetFragment(dialogFragment, 0);
		dialog.AttachOnExitDialogListener(dialogFragment);
		return dialog;
	}

	private Activity _javaOwner = null;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    	// The listener is looked up here only when none is set yet, so one chosen by a factory
    	// method is kept.
    	if (_onExitDialogListener == null) {
    		AttachOnExitDialogListener(activity);
    	}
    }
	
	/**
	 * The system re-creates the fragment with the no-argument constructor, so the profile and the
	 * listener flag are kept in the saved state and onCreateDialog attaches the listener again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(_Section_, recipe.toString());
		outState.putBoolean("Listener", _enableOnExitDialogListener);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			recipe.fromString(savedInstanceState.getString(_Section_));
			_enableOnExitDialogListener = savedInstanceState.getBoolean("Listener");
			// A re-created fragment has lost its listener reference; AttachOnExitDialogListener
			// prefers the restored target fragment and otherwise uses the activity.
			AttachOnExitDialogListener(getActivity());
		}
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().getAttributes();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_confirm);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		
		// With no button count given, a single button is shown.
		int buttonNum = recipe.getInt(_Section_, "Button", 1);
		boolean warning = recipe.getBoolean("", "Warning", false); 
		boolean caution = recipe.getBoolean("", "Caution", false);
		int backgroundID = 0;
		int buttonID = 0;
		if (warning) {
			backgroundID = R.drawable.bg_dialog_red;
			buttonID = R.drawable.button_red;
		}
		// Caution is checked after Warning, so when both are true the yellow theme wins; when
		// neither is set, both IDs stay 0 and the layout's own drawables stay in place.
		if (caution) {
			backgroundID = R.drawable.bg_dialog_yellow;
			buttonID = R.drawable.button_yellow;
		}
		
		if (backgroundID != 0) {
			View view = dialog.findViewById(R.id.frame);
			view.setBackgroundResource(backgroundID);
		}
		{
			TextView textView = (TextView) dialog.findViewById(R.id.title);
			if (textView != null) {
				String text = recipe.getString(_Section_, _DialogTitle_, "");
				// An empty title hides the title view, so no empty bar is left.
				if (text.isEmpty()) {
					textView.setVisibility(View.GONE);
				} else {
					if (buttonID != 0) {
						textView.setBackgroundResource(buttonID);
					}
					text = App.getText(getActivity().getApplicationContext(), recipe, _Param_, text);
					textView.setText(text);
				}
			}
		}		
		{
			TextView textView = (TextView)dialog.findViewById(R.id.message);
			if (textView != null) {
				{
					// Gravity 0 keeps the layout's gravity; other values are Gravity constants, as
					// MenuDialog passes Gravity.LEFT.
					int gravity = recipe.getInt(_Section_, _DialogTextGravity_, 0);
					if (gravity != 0) {
						textView.setGravity(gravity);
					}
				}
				String text = "(error)";
				text = recipe.getString(_Section_, _DialogText_, text);
				text = App.getText(getActivity().getApplicationContext(), recipe, _Param_, text);
				textView.setText(text);
				
				// The icon name becomes a drawable name, so "key" looks up gameitem_icon_key. Any
				// failure, such as an unknown name, is caught and leaves the text without an icon.
				String iconName = recipe.getString(_Section_, _DialogIcon_, "");
				if (!iconName.isEmpty()) {
					try {
						Context context = getActivity().getApplicationContext();
		    			Resources r = context.getResources();
		    			String resourcesName = "gameitem_icon_" + iconName;
		    			int iconID = r.getIdentifier(resourcesName, "drawable", context.getPackageName());
						Drawable drawable = getResources().getDrawable(iconID);
						// setCompoundDrawables draws with the bounds already on the drawable, so
						// they are set here to the drawable's intrinsic size.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),  drawable.getIntrinsicHeight());
						textView.setCompoundDrawables(null, drawable, null, null);
					} catch (Exception e){
					}
				}
			}
		}
		
		// Five button slots. Slots at index buttonNum and above are hidden, so a count of 3 shows
		// button0 to button2, and a count above 5 still shows only five.
		final int[] buttonResourceID = new int[] {
			R.id.button0,
			R.id.button1,
			R.id.button2,
			R.id.button3,
			R.id.button4,
		};
		for (int i = 0; i < buttonResourceID.length; ++i) {
			Button button = (Button)dialog.findViewById(buttonResourceID[i]);
			if (button != null) {
				if (i < buttonNum) {
					String buttonKey = _ButtonSuffix_ + Integer.toString(i);
					// The button's section name is also its fallback title, so a missing
					// Button2/Title shows "Button2".
					String text = buttonKey;
					text = recipe.getString(buttonKey, _ButtonText_, text);
					text = App.getText(getActivity().getApplicationContext(), recipe, _Param_, text);
					button.setText(text);
					
					{
						// Buttons are enabled unless their Enable key is false.
						boolean enabled = recipe.getBoolean(buttonKey, _Enable_, true);
						if (!enabled) {
							button.setEnabled(false);
						}
					}
					if (buttonID != 0) {
						button.setBackgroundResource(buttonID);
					}
					// The loop index is copied into a final local so the click listener can
					// capture it; the button index becomes the result.
					final int index = i;
					dialog.findViewById(buttonResourceID[i]).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Exit(index);
							}
					});
				} else {
					dialog.findViewById(buttonResourceID[i]).setVisibility(View.GONE);
				}
			}
		}
		// The result is preset to -1, which stays in place unless Exit writes a button index.
		recipe.putInt(_Section_, _Result_, -1);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private boolean exit = false;
	
	public interface OnExitDialogListener {
		void OnExitDialog(int result, IniProfile recipe);
	}
	private boolean _enableOnExitDialogListener = false;
	private OnExitDialogListener _onExitDialogListener = null;
	/**
	 * The two overloads differ only in the fallback used when there is no target fragment. A
	 * fallback that does not implement the interface makes the cast throw, and the exception is
	 * raised again with a clearer message.
	 */
	private void AttachOnExitDialogListener(Activity activity) {
		try {
			if (_enableOnExitDialogListener){
				Fragment fragment = getTargetFragment();
				if (fragment != null) {
					_onExitDialogListener = (OnExitDialogListener)fragment;
				} else {
					_onExitDialogListener = (OnExitDialogListener)activity;
				}
			}
		} catch (ClassCastException e) {
			throw new ClassCastException("Don't implement OnExitDialogListener.");
		}
	}
	private void AttachOnExitDialogListener(DialogFragment dialogFragment) {
		try {
			if (_enableOnExitDialogListener){
				Fragment fragment = getTargetFragment();
				if (fragment != null) {
					_onExitDialogListener = (OnExitDialogListener)fragment;
				} else {
					_onExitDialogListener = (OnExitDialogListener)dialogFragment;
				}
			}
		} catch (ClassCastException e) {
			throw new ClassCastException("Don't implement OnExitDialogListener.");
		}
	}
	
	/**
	 * The exit flag makes a second click, or a cancel after a click, do nothing, so only one
	 * result is ever reported. The result is stored before sendCommand, which reads it back from
	 * the profile.
	 */
	private void Exit(int result) {
		if (exit) return;
		exit = true;
		recipe.putInt(_Section_, _Result_, result);
		sendCommand();
		dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling reports -1, the same value as the preset result.
		Exit(-1);
	}
	
	/**
	 * The listener gets the result and the whole profile. Without a listener, the host activity
	 * must be a GameActivity, because the cast to it would otherwise throw.
	 */
	public void sendCommand() {
		if(_onExitDialogListener != null) {
			int res = recipe.getInt(_Section_, _Result_, -1);
			_onExitDialogListener.OnExitDialog(res, recipe);
		} else {
			GameActivity app = (GameActivity)getActivity();
			if(app != null) {
				if(app.GetView() != null) {
					app.GetView().SendCommandEx(recipe.toString());
				}
			}
		}
	}
	
}
