/*
 * Screen for starting a new game: its one button opens GameActivity in a fresh task, and Back
 * returns to the online backup setting screen with the newgame extra set. Back also sets _pressed,
 * so the button does nothing after Back.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActivityLetsGo  extends Activity{
	
	boolean _pressed = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_letsgo);
        
		AppStorage.InitEnvironment(getApplicationContext());
		
		findViewById(R.id.go_key).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(_pressed == true) return;	//2重押し防止
				
				_pressed = true;
				Intent intent = new Intent(ActivityLetsGo.this,GameActivity.class);
				// NEW_TASK with CLEAR_TASK drops every activity in the current task, so Back from
				// the game cannot return to this or earlier setup screens.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
		
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			_pressed = true;
			Intent intent = new Intent(ActivityLetsGo.this,ActivityOnlineBackupSetting.class);
			// With newgame set, the setting screen comes back to this screen after an account is
			// chosen or skipped.
			intent.putExtra("newgame",true);
			startActivity(intent);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
