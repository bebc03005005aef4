/*
 * Lets the player pick a Google account for automatic online backup, or skip, and then moves on.
 * The newgame extra picks the next screen: ActivityLetsGo for a new game, otherwise GameActivity
 * directly. Choosing stores the account name through AppOnlineBackup.SetAutoBackup, skipping
 * stores an empty name, and Back returns to ActivityNewGame. _pressed blocks a second choice until
 * the picker returns.
 */
package com.gmail.g30310.planet.core01;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActivityOnlineBackupSetting extends Activity implements
		DialogConfirm.OnExitDialogListener,
		AppOnlineBackup.IAppOnlineBackupResult {

	AppOnlineBackup _onlineBackup = new AppOnlineBackup();
	boolean _newGame = false;
	boolean _pressed = false;

	final int RequestCode_ChooseAccount = 101;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_onlinebackupsetting);

		AppStorage.InitEnvironment(getApplicationContext());

		// Initialised with no watchdog and released in onDestroy; SetAutoBackup is static, so
		// nothing here calls the helper's instance methods.
		_onlineBackup.Init(this, null);

		_newGame = this.getIntent().getBooleanExtra("newgame", false);

		findViewById(R.id.choose_account_key).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ChooseAccount();
					}
				});

		findViewById(R.id.skip_key).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Skip();
					}
				});

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (_onlineBackup != null)
			_onlineBackup.Uninit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// Setting _pressed blocks any click that arrives after Back but before the activity
			// finishes.
			_pressed = true;
			startActivity(new Intent(this, ActivityNewGame.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	void ChooseAccount() {
		if (_pressed == true)
			return; // 2重押し防止

		_pressed = true;

		Intent googlePicker = AccountManager.newChooseAccountIntent(
				null,
				null,
				new String[] { "com.google" } /*!< グーグルのアカウントのみ */,
				false, null, null, null, null);

		startActivityForResult(googlePicker, RequestCode_ChooseAccount);
	}

	void Skip() {
		if (_pressed == true)
			return; // 2重押し防止

		_pressed = true;

		AppOnlineBackup.SetAutoBackup(getApplicationContext(), "");

		GoNextActivity();
	}

	void GoNextActivity() {
		// Both paths finish this screen, so Back from the next screen does not return here.
		if (_newGame == true) {
			startActivity(new Intent(this, ActivityLetsGo.class));
		} else {
			startActivity(new Intent(this, GameActivity.class));
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		// Only a successful pick stores the account and moves on; after a cancel the screen stays
		// open, and _pressed is cleared either way so the buttons respond again.
		if (RequestCode_ChooseAccount == requestCode
				&& Activity.RESULT_OK == responseCode) {
			String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			AppOnlineBackup.SetAutoBackup(getApplicationContext(), accountName);

			GoNextActivity();
		}

		_pressed = false;
	}

	@Override
	public void OnExitDialog(int id, IniProfile pro) {
	}

	/**
	 * Empty, since this screen starts no backup request.
	 */
	@Override
	public void onAppOnlineBackupResult(int requestCode, int responseCode) {
	}

}
