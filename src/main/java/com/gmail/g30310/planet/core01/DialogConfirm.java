/*
 * Builds a confirmation dialog from an IniProfile recipe, shows it, and reports which button
 * closed it. The static Setup helpers fill a recipe with the title, the texts, the alignment, the
 * button count and the button labels. newInstance or newInstanceListener copies that recipe into a
 * new fragment, and onCreateDialog turns it into views. A button tap or a cancel goes through
 * Exit, which stores the button index (or -1) under Dialog/Result, passes the recipe to
 * sendCommand and dismisses the dialog. sendCommand gives the result to an attached
 * OnExitDialogListener, or otherwise sends the serialized recipe to the GameView of the host
 * GameActivity.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class DialogConfirm extends DialogFragment {
	/**
	 * Names the recipe section that holds the title, texts, gravity, icon, button count and
	 * Result; it is also the Bundle key for the saved recipe.
	 */
	public static final String _Section_ = "Dialog";
	private static final String _DialogTitle_ = "Title";
	private static final String _DialogText_ = "Text";
	private static final String _DialogText2_ = "Text2";
	private static final String _DialogTextGravity_ = "TextGravity";
	private static final String _DialogIcon_ = "Icon";
	/**
	 * Used both as the key for the button count and as the prefix of each button's section, so
	 * button 1 reads its label from section Button1.
	 */
	private static final String _ButtonSuffix_ = "Button";
	private static final String _ButtonText_ = "Title";
	private static final String _Enable_ = "Enable";
	public  static final String _Param_ = "Param";
	public  static final String _Result_ = "Result";
	
	/**
	 * Holds every setting of this dialog plus its result; it survives re-creation through
	 * onSaveInstanceState.
	 */
	private IniProfile recipe = new IniProfile();
	private Activity _javaOwner = null;
	/**
	 * AttachOnExitDialogListener looks for a listener only when this is set; plain newInstance
	 * leaves it false, so results then go to the GameView.
	 */
	private boolean _enableOnExitDialogListener = false;
	private OnExitDialogListener _onExitDialogListener = null;
	
	/**
	 * Builds a one-button recipe. text2 is stored only when non-empty, so a null text2 throws. The
	 * message is left-aligned, and the single button in section Button0 gets the label
	 * dlg_button_ok. Returns the same data so calls can be chained.
	 */
	public static IniProfile SetupOk(IniProfile data, String id, String title, String text, String text2) {
		data.putString("", "", "DialogConfirm");
		data.putString("", "Id", id);
		data.putString(_Section_, _DialogTitle_, title);
		data.putString(_Section_, _DialogText_, text);
		if (!text2.isEmpty())
			data.putString(_Section_, _DialogText2_, text2);

		data.putInt(_Section_, _DialogTextGravity_, Gravity.LEFT);
		
		data.putInt(_Section_, _ButtonSuffix_, 1);

		String button_sec = _ButtonSuffix_ + Integer.toString(0);
		data.putString(button_sec, _ButtonText_, "dlg_button_ok");
		return data;
	}
	public static IniProfile SetupOk(IniProfile data, String id, String title, String text) {
		SetupOk(data, id, title, text, "");
		return data;
	}
	/**
	 * Same as SetupOk but with two buttons: tapping OK gives result 0, tapping Cancel gives 1, and
	 * a back-press gives -1.
	 */
	public static IniProfile SetupOkCancel(IniProfile data, String id, String title, String text) {
		SetupOk(data, id, title, text);
		data.putInt(_Section_, _ButtonSuffix_, 2);
		
		String button_sec = _ButtonSuffix_ + Integer.toString(1);
		data.putString(button_sec, _ButtonText_, "dlg_button_cancel");
		return data;
	}
	public static IniProfile SetupOkCancel(IniProfile data, String id, String title, String text, String text2) {
		SetupOk(data, id, title, text, text2);
		data.putInt(_Section_, _ButtonSuffix_, 2);
		
		String button_sec = _ButtonSuffix_ + Integer.toString(1);
		data.putString(button_sec, _ButtonText_, "dlg_button_cancel");
		return data;
	}
	/**
	 * onCreateDialog reads Warning and switches to the red frame and button backgrounds.
	 */
	public static IniProfile SetupWarning(IniProfile data) {
		data.putBoolean("", "Warning", true);
		return data;
	}
	/**
	 * Caution selects the yellow backgrounds; when both flags are set, yellow is used.
	 */
	public static IniProfile SetupCaution(IniProfile data) {
		data.putBoolean("", "Caution", true);
		return data;
	}
	/**
	 * Values in the Param section are passed to App.getText with every string the dialog shows.
	 */
	public static IniProfile SetupParam(IniProfile data, String key, String val) {
		data.putString(_Param_, key, val);
		return data;
	}

	public static DialogFragment newInstance(IniProfile data) {
		DialogConfirm f = new DialogConfirm();
		if (data != null)
			f.recipe.putAll(data);
		return f;
	}
	/**
	 * No target fragment exists yet, so the listener is the given activity, which must implement
	 * OnExitDialogListener or a ClassCastException is thrown.
	 */
	public static DialogFragment newInstanceListener(IniProfile data, Activity outerActivity) {
		DialogConfirm f = new DialogConfirm();
		if (data != null)
			f.recipe.putAll(data);
		f._enableOnExitDialogListener = true;
		f.AttachOnExitDialogListener(outerActivity);
		return f;
	}
	public static DialogFragment newInstanceListener(IniProfile data, DialogFragment outerDialog) {
		DialogConfirm f = new DialogConfirm();
		if (data != null)
			f.recipe.putAll(data);
		f._enableOnExitDialogListener = true;
		// As the target, the listener is found again when the system re-creates both fragments.
		f.setTargetFragment(outerDialog, 0);
		f.AttachOnExitDialogListener(outerDialog);
		return f;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaches a listener when no factory did, for example after re-creation; with the flag
		// false nothing is attached.
		if (_onExitDialogListener == null)
			AttachOnExitDialogListener(activity);
	}
	
	/**
	 * The system re-creates the fragment with the no-argument constructor, so the recipe and the
	 * listener flag are kept in the saved state and onCreateDialog attaches the listener again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(_Section_, recipe.toString());
		outState.putBoolean("Listener", _enableOnExitDialogListener);
	}

	public Dialog onCreateDialog(Bundle state) {
		// The fields of a re-created fragment start empty, so the recipe and the flag are read
		// back from the Bundle before any view reads them. The listener is then found again, with
		// the restored target fragment taking preference.
		if (state != null) {
			recipe.fromString(state.getString(_Section_));
			_enableOnExitDialogListener = state.getBoolean("Listener");
			AttachOnExitDialogListener(getActivity());
		}
		Dialog dlg = new Dialog(getActivity());
		WindowManager.LayoutParams attr = dlg.getWindow().getAttributes();
		
		dlg.setCanceledOnTouchOutside(false);
		
		// The no-title feature has to be requested before setContentView adds content, otherwise
		// the window throws.
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		dlg.setContentView(R.layout.dialog_confirm);
		
		dlg.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		
		Context context = getActivity().getApplicationContext();
		// A recipe with no button count gets one button.
		final int button_count = recipe.getInt(_Section_, _ButtonSuffix_, 1);
		boolean warning = recipe.getBoolean("", "Warning", false);
		boolean caution = recipe.getBoolean("", "Caution", false);
		int resFrame = 0;
		int resButton = 0;
		if (warning) {
			resFrame = R.drawable.bg_dialog_red;
			resButton = R.drawable.button_red;
		}
		// Caution takes precedence over Warning.
		if (caution) {
			resFrame = R.drawable.bg_dialog_yellow;
			resButton = R.drawable.button_yellow;
		}
		if (resFrame != 0) {
			View cell = dlg.findViewById(R.id.frame);
			cell.setBackgroundResource(resFrame);
		}
		
		{
			TextView cell_title = (TextView) dlg.findViewById(R.id.title);
			if (cell_title != null) {
				// An empty title removes the title row. Otherwise the title takes the tinted
				// button background when Warning or Caution is set.
				String title = recipe.getString(_Section_, _DialogTitle_, "");
				if (title.isEmpty())
					cell_title.setVisibility(View.GONE);
				else {
					if (resButton != 0)
						cell_title.setBackgroundResource(resButton);
					cell_title.setText(App.getText(
							getActivity().getApplicationContext(),
							recipe, _Param_, title));
				}
			}
		}
		String extext_icon = "";
		{
			TextView cell = (TextView) dlg.findViewById(R.id.message);
			if (cell != null) {
				// A gravity of 0 keeps the layout's own alignment; SetupOk stores Gravity.LEFT.
				int gravity = recipe.getInt(_Section_, _DialogTextGravity_, 0);
				if (gravity != 0)
					cell.setGravity(gravity);
				// A recipe with no Text passes the placeholder (error) to App.getText.
				String text = recipe.getString(_Section_, _DialogText_, "(error)");
				cell.setText(App.getText(
						context,
						recipe, _Param_, text));

				// The Setup helpers never write Icon. When a caller sets it to, say, x, the
				// drawable gameitem_icon_x is drawn above the message. If the lookup or
				// getDrawable throws, the catch leaves the message without an icon.
				extext_icon = recipe.getString(_Section_, _DialogIcon_, "");
				if (!extext_icon.isEmpty()) {
					try {
						int id = context.getResources().getIdentifier("gameitem_icon_"+extext_icon, "drawable", context.getPackageName());
						Drawable icon = getResources().getDrawable(id);
						icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
						cell.setCompoundDrawables(null, icon, null, null);
					}
					catch (Exception e) {}
				}
			}
		}
		{
			TextView cell = (TextView) dlg.findViewById(R.id.message2);
			if (cell != null) {
				String text = recipe.getString(_Section_, _DialogText2_, "");
				
				// "extext" は Item._extext の略記.
				if (text.compareTo("extext") == 0) {
					try {
						text = "";
						if (!extext_icon.isEmpty()) {
							String key = "gameitem_name_"+extext_icon+"_extext";
							int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
							text = context.getResources().getString(id);
							if (!text.isEmpty()) 
								cell.setGravity(Gravity.CENTER);
						}
					}
					catch (Exception e) {}
				}
				
				if (text.isEmpty())
					cell.setVisibility(View.GONE);
				else
					cell.setText(App.getText(
							getActivity().getApplicationContext(),
							recipe, _Param_, text));
			}
		}
		
		// The layout has five button slots. Slots at or past button_count are hidden, and any
		// count above 5 still shows only five buttons.
		for (int i = 0; i < 5; ++i) {
			int[] id = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
			Button cell = (Button) dlg.findViewById(id[i]);
			if (cell != null) {
				if (i < button_count) {
					String key = _ButtonSuffix_ + Integer.toString(i);
					// A button with no Title shows its own section name, for example Button2.
					String button_text = recipe.getString(key, _ButtonText_, key);
					cell.setText(App.getText(
							getActivity().getApplicationContext(),
							recipe, _Param_, button_text));

					// Setting Enable=false in a button's section shows that button greyed out.
					if (!recipe.getBoolean(key, _Enable_, true))
						cell.setEnabled(false);
					if (resButton != 0)
						cell.setBackgroundResource(resButton);

					// Copied into a final local so that each listener reports its own index.
					final int button_num = i;
					dlg.findViewById(id[i]).setOnClickListener(
							new View.OnClickListener() {
						public void onClick(View v) {
							Exit(button_num);
						}
					});
				}
				else
					dlg.findViewById(id[i]).setVisibility(View.GONE);
			}
		}

		// Result starts at -1, so the recipe reads as cancelled until Exit overwrites it.
		recipe.putInt(_Section_, _Result_, -1);
		return dlg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * A target fragment takes preference over the passed activity. Whichever is chosen must
	 * implement OnExitDialogListener, otherwise the cast fails and is rethrown with a message.
	 */
	private void AttachOnExitDialogListener(Activity activity) {
		if (!_enableOnExitDialogListener)
			return;
		try {
			Fragment target = getTargetFragment();
			_onExitDialogListener = 
					(target != null)
					? (OnExitDialogListener) target
					: (OnExitDialogListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException("Don't implement OnExitDialogListener.");
		}
	}
	/**
	 * Same lookup for a dialog parent. newInstanceListener sets the target first, so here the
	 * target and the passed dialog are the same fragment.
	 */
	private void AttachOnExitDialogListener(DialogFragment dialog) {
		if (!_enableOnExitDialogListener)
			return;
		try {
			Fragment target = getTargetFragment();
			_onExitDialogListener = 
					(target != null)
					? (OnExitDialogListener) target
					: (OnExitDialogListener) dialog;
		}
		catch (ClassCastException e) {
			throw new ClassCastException("Don't implement OnExitDialogListener.");
		}
	}
	
	/**
	 * Guards Exit so that a second tap, or a cancel after a tap, is not reported again.
	 */
	private boolean exit = false;
	private void Exit(int res) {
		if (exit) return;
		{
			exit = true;
			// Written before sendCommand because both delivery paths read the result from the
			// recipe.
			recipe.putInt(_Section_, _Result_, res);
			sendCommand();
			dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back-press or any other cancel reports -1.
		Exit(-1);
	}

	
	
	/**
	 * With a listener, the listener gets the result and the whole recipe. Otherwise the serialized
	 * recipe goes to the GameView of the host GameActivity; nothing is sent when either is
	 * missing. Any exception is swallowed, including the one from a host that is not a
	 * GameActivity.
	 */
	public void sendCommand() {
		try {
			if (_onExitDialogListener != null) {
				int res = recipe.getInt(_Section_, _Result_, -1);
				_onExitDialogListener.OnExitDialog(res, recipe);
			}
			else {
				String str = recipe.toString();
				GameActivity activity = (GameActivity) getActivity();
				if (activity != null) {
					GameView view = activity.GetView();
					if (view != null)
						view.SendCommandEx(str);
				}
			}
		}
		catch(Exception e) {}
	}

	
	
	
	/**
	 * Implemented by the activity or dialog fragment that receives the result and the recipe.
	 */
	public interface OnExitDialogListener {
		void OnExitDialog(int res, IniProfile data);
	}
}
