/*
 * Shows a titled list from which the user picks exactly one entry, and reports the picked index to
 * a listener. The resource-id factory turns ids into strings and hands them to the text factory,
 * which fills the fields and binds the listener. onCreateDialog builds the list from those fields,
 * restoring them first after re-creation. A tap on any item sends the request code and item index
 * to the listener, then dismisses the dialog.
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

public class DialogSingleChoice extends DialogFragment {
	
	/**
	 * Implemented by the target fragment or otherwise the activity; result is the zero-based
	 * position of the tapped item.
	 */
	public interface OnSingleChoiceDialogListener {
		void OnSingleChoiceDialogExit(int requestCode, int result);
	}
	
	private OnSingleChoiceDialogListener _onSingleChoiceDialogListener = null;
	
	private int _requestCode;
	/**
	 * Position of the item shown as already checked; -1 leaves none checked.
	 */
	private int _defaultCode;
	private CharSequence _title;
	private CharSequence[] _buttons;
	
	public static DialogSingleChoice newInstanceListener(int requestCode, int defaultCode, int title, int[] buttons, Activity listener) {
		
		// Each id becomes the string at the same position, so result indexes match the caller's id
		// array.
		Resources res = listener.getApplicationContext().getResources();
		String resTitle = res.getString(title);
		CharSequence[] resButtons = new CharSequence[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			resButtons[i] = res.getString(buttons[i]);
		}
		
		return newInstanceListener(requestCode, defaultCode, resTitle, resButtons, listener);
	}

	public static DialogSingleChoice newInstanceListener(int requestCode, int defaultCode, CharSequence title, CharSequence[] buttons, Activity listener) {
		
		DialogSingleChoice fragment = new DialogSingleChoice();
		fragment._requestCode = requestCode;
		fragment._defaultCode = defaultCode;
    	fragment._title = title;
    	fragment._buttons = buttons;
    	
    	fragment.AttachOnExitDialogListener(listener);

		return fragment;
	}

	private void AttachOnExitDialogListener(Activity listener) {
		try {
			// A target fragment wins over the activity; a fragment just built by the factory has
			// none set, so there the activity becomes the listener.
			Fragment targetFragment = getTargetFragment();
			_onSingleChoiceDialogListener = (targetFragment != null) ? (OnSingleChoiceDialogListener)targetFragment : (OnSingleChoiceDialogListener)listener;
		} catch (ClassCastException e) {
			// Raised when the chosen object does not implement OnSingleChoiceDialogListener, so a
			// wrong owner fails at creation rather than at the first tap.
			throw new ClassCastException("Don't implement OnSingleChoiceDialogListener.");
		}
	}

	// The system re-creates the fragment with the no-argument constructor, so what the list needs
	// is kept in the saved state and the listener is looked up again.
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
		
		try {
			if (savedInstanceState != null) {
				_requestCode = savedInstanceState.getInt("RequestCode");
				_defaultCode = savedInstanceState.getInt("DefaultCode");
				_title = savedInstanceState.getCharSequence("Title");
				_buttons = savedInstanceState.getCharSequenceArray("Buttons");
				// The listener is not saved, so it is bound again to the current activity or
				// target fragment.
				AttachOnExitDialogListener(getActivity());
			}
	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        builder.setTitle(_title);
			// There is no confirm button: the first tap ends the dialog, e.g. tapping the third
			// item sends result 2.
			builder.setSingleChoiceItems(_buttons, _defaultCode, new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int which) {
						_onSingleChoiceDialogListener.OnSingleChoiceDialogExit(_requestCode, which);
						dismiss();
			       }
			});
	        
	        // Create the AlertDialog object and return it
	        return builder.create();
		}
		catch (Exception e) {
			return null;
		}
	}
}
