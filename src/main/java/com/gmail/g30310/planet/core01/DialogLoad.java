/*
 * Lists the restore entries returned by AppStorage.GetRestoreList and reports the chosen one to
 * the host activity. A tap passes del=false and a long tap del=true to OnDialogLoadExitDialog,
 * together with the entry's name and path, and then the dialog closes. A cancel closes the dialog
 * without calling the listener.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class DialogLoad extends DialogFragment {
	/**
	 * Filled by UpdateList and indexed by list position in Exit, so it must stay in the same order
	 * as the adapter's data.
	 */
	public ArrayList<Pair<String,String>> _items = null;
	private ListView _listView = null;
	private OnExitDialogListener _onExitDialogListener = null;

	boolean _exit = false;

	/**
	 * The activity must implement DialogLoad.OnExitDialogListener; otherwise the cast failure is
	 * rethrown with a message.
	 */
	public static DialogFragment newInstanceListener(Activity outerActivity) {
		DialogLoad f = new DialogLoad();
		try {
			f._onExitDialogListener = (OnExitDialogListener) outerActivity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException("Don't implement DialogLoad.OnExitDialogListener.");
		}
		return f;
	}

	public Dialog onCreateDialog(Bundle state) {
		Dialog dlg = new Dialog(getActivity());

		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dlg.setContentView(R.layout.dialog_load);

		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		_listView = (ListView) dlg.findViewById(R.id.list);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Exit(pos, false);
			}
		});
		_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				Exit(pos, true);
				// Returning true consumes the long press, so no ordinary click is delivered after
				// it.
				return true;
			}
		});

		// A fragment that the system re-creates has no listener yet; its host is the listener.
		if (_onExitDialogListener == null)
			_onExitDialogListener = (OnExitDialogListener) getActivity();
		// Runs after _listView is assigned, because it sets the adapter on it.
		UpdateList();
		return dlg;
	}

	void Exit(final int pos, boolean del) {
		// Only the first tap counts; later taps are ignored once _exit is set.
		if (_exit) return;
		_exit = true;
		// A position outside the list skips the listener, but the dialog is still dismissed.
		if (pos >= 0 && pos < _items.size())
			_onExitDialogListener.OnDialogLoadExitDialog(pos, del, _items.get(pos).first, _items.get(pos).second);
		dismiss();
	}

	void UpdateList() {
		Context context = getActivity().getApplicationContext();
		_items = AppStorage.GetRestoreList(context);
		
		// The pairs are copied, in the same order, into DialogLoadItem objects for the adapter.
		ArrayList<DialogLoadItem> data = new ArrayList<DialogLoadItem>();
		for (Pair<String,String> p : _items) {
			DialogLoadItem f = new DialogLoadItem();
			f.first = p.first;
			f.second = p.second;
			data.add(f);
		}

		DialogLoadItemAdapter adapter = new DialogLoadItemAdapter(context, R.layout.dialog_load_item, data);
		_listView.setAdapter(adapter);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dismiss();
	}

	public interface OnExitDialogListener {
		void OnDialogLoadExitDialog(int pos, boolean del, String name, String path);
	}
}
