/*
 * Shows an AlertDialog with a single-choice list. Tapping an item reports the request code and the
 * item's index to a listener and closes the dialog. The int overload turns string resource IDs
 * into text and then calls the CharSequence overload, which stores the values and finds the
 * listener. Title, items, request code and default index are kept in the saved state, and
 * onCreateDialog reads them back and looks the listener up again after re-creation.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

public class SingleChoiceDialog extends DialogFragment
{
	/**
	 * The request code is passed back unchanged so the listener can tell its dialogs apart; the
	 * default code is the index of the item checked at first.
	 */
	private int _requestCode;
	private int _defaultCode;
	private CharSequence _title;
	private CharSequence[] _buttons;
	
	public static SingleChoiceDialog newInstanceListener(int requestCode, int defaultCode, int title, int[] buttons, Activity activity) {
		Resources r = activity.getApplicationContext().getResources();
		CharSequence titleText = r.getString(title);
		// One text per resource ID, in the same order, so index i of the result matches
		// buttons[i].
		CharSequence[] buttonTexts = new CharSequence[buttons.length];
		for (int i = 0; i < buttons.length; ++i) {
			buttonTexts[i] = r.getString(buttons[i]);
		}
		return newInstanceListener(requestCode, defaultCode, titleText, buttonTexts, activity);
	}
	
	public static SingleChoiceDialog newInstanceListener(int requestCode, int defaultCode, CharSequence title, CharSequence[] buttons, Activity activity) {
		SingleChoiceDialog dialog = new SingleChoiceDialog();
		dialog._requestCode = requestCode;
		dialog._defaultCode = defaultCode;
		dialog._title = title;
		dialog._buttons = buttons;
		dialog.AttachOnExitDialogListener(activity);
		return dialog;
	}
	
	public interface OnSingleChoiceDialogListener {
		void OnSingleChoiceDialogExit(int requestCode, int choice);
	}
	private OnSingleChoiceDialogListener _onSingleChoiceDialogListener = null;
	/**
	 * A target fragment is preferred over the activity. Neither factory sets a target, so the
	 * activity is used unless a caller sets one. A host without the interface makes the cast fail,
	 * and the exception is raised again with a clearer message.
	 */
	private void AttachOnExitDialogListener(Activity activity) {
		try {
			Fragment fragment = getTargetFragment();
			if (fragment != null) {
				_onSingleChoiceDialogListener = (OnSingleChoiceDialogListener)fragment;
			} else {
				_onSingleChoiceDialogListener = (OnSingleChoiceDialogListener)activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException("Don't implement OnSingleChoiceDialogListener.");
		}
	}
	
	/**
	 * The system re-creates the fragment with the no-argument constructor, so what the list needs
	 * is kept in the saved state and onCreateDialog looks the listener up again.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("RequestCode", _requestCode);
		outState.putInt("DefaultCode", _defaultCode);
		outState.putCharSequence("Title", _title);
		outState.putCharSequenceArray("Buttons", _buttons);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = null;
		// Any exception while building leaves dialog null, and that null is what is returned.
		try
		{
			if (savedInstanceState != null) {
				_requestCode = savedInstanceState.getInt("RequestCode");
				_defaultCode = savedInstanceState.getInt("DefaultCode");
				_title = savedInstanceState.getCharSequence("Title");
				_buttons = savedInstanceState.getCharSequenceArray("Buttons");
				AttachOnExitDialogListener(getActivity());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(_title);
			// The list has no OK button: which is the tapped item's index, and the tap alone
			// reports it and dismisses. A default of -1 starts with nothing checked.
			builder.setSingleChoiceItems(_buttons, _defaultCode, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_onSingleChoiceDialogListener.OnSingleChoiceDialogExit(_requestCode, which);
					dismiss();
				}
			});
			dialog = builder.create();
		}
		catch(Exception e)
		{
		}
		return dialog;
	}
}
