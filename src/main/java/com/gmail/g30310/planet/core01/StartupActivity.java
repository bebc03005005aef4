/*
 * Splash screen that decides which screen the app opens next and then closes itself. onCreate
 * checks OpenGL ES 3 support, works out newgame and autobackup, and prepares storage. If the
 * package update time differs from the stored one, it clears the cache on a background thread
 * before posting message 1. MyHandler turns message 1 into Show, which starts the chosen activity
 * and posts message 2, and any other message into Hide, which finishes this activity. Show,
 * onPause and onResume set enableShow and shown so that navigation runs once and never while
 * paused.
 */
package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class StartupActivity extends Activity {
	final String OpenGLES3_Key="OpenGLES3";
	
	private MyHandler mHandler = new MyHandler(this);
	
	public void Show()
	{
		// enableShow makes navigation happen once. onPause clears it, so a delayed message that
		// arrives after leaving does nothing, and onResume sets it again until a show has run.
		if (enableShow)
		{
			// shown stays true afterwards, so onResume never posts again once navigation has
			// happened.
			enableShow = false;
			shown = true;

			Intent intent;
			// Checks run in order: missing storage permission first, then a new game, then online
			// backup setup, otherwise the game. Every target except the game clears the task.
			boolean permission = AppStorage.CheckPermission(getApplicationContext());
			if (!permission)
			{
				intent = new Intent(this, ActivityPermission.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			else
			{
				if (newgame)
				{
					intent = new Intent(this, ActivityNewGame.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				else
				{
					if (autobackup)
					{
						intent = new Intent(this, ActivityOnlineBackupSetting.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					else
					{
						// ゲーム画面へ
						intent = new Intent(this, GameActivity.class);
					}
				}
			}

			startActivity(intent);
			// Message 2 finishes this activity 100 ms after the next one is started.
			mHandler.sendEmptyMessageDelayed(2, 100);
		}
	}
	public void Hide()
	{
		finish();
	}
	static class MyHandler extends Handler {
		private final WeakReference<StartupActivity> mActivity;
		MyHandler(StartupActivity activity)
		{
			mActivity = new WeakReference<StartupActivity>(activity);
		}
		/**
		 * dispatchMessage is overridden, so messages never reach handleMessage, and any code other
		 * than 1 calls Hide. The handler is created with the activity on the main thread, so Show
		 * runs there even when the cache thread posts.
		 */
		@Override
		public void dispatchMessage(Message msg)
		{
			StartupActivity activity = mActivity.get();
			if (activity != null)
			{
				switch(msg.what)
				{
				case 1: activity.Show(); break;

				default: activity.Hide(); break;
				}
			}
		}
	}
	
	boolean enableShow = true;
	boolean shown = false;
	boolean newgame = false;
	boolean autobackup = false;
	boolean force_game = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// フラッシュ画面なので細心の注意を払うこと

		// 全画面テーマを指定
		setTheme(R.style.FullscreenTheme);

		super.onCreate(savedInstanceState);

		// タイトルバーを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// フラッシュ画面セット
		setContentView(R.layout.activity_startup);

		// フェードアニメーション
		overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);

		// Application コンテキスト
		Context context = getApplicationContext();

		// Intent パラメータ
		Intent intent = getIntent();

		// 最初にOpenGLES3.0対応端末かどうか判定
		if (!CheckOpenGLES3())
			return;   // error and finish

		// Google Play を有効にする
		App.EnableGooglePlay = true;

		// セットアップが始まっていなかったら初期設定画面へ
		newgame = IsNewGame();
		// Backup setup is offered only to players past the new-game stage whose online backup
		// setup is not complete.
		autobackup = (!newgame && !AppOnlineBackup.IsSetupComplete(context));

		// The "force_game" extra goes to the game screen directly, though still only after the
		// permission check.
		force_game = intent.getBooleanExtra("force_game", false);
		if (force_game)
		{
			newgame = false;
			autobackup = false;
		}

		// 環境構築
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		AppStorage.InitEnvironment(context);

		enableShow = true;

		// アプリの更新日時チェック＆キャッシュ削除スレッド
		String pref_lastupdatetime = sp.getString("PackageInfo.LastUpdateTime", "");
		String lastupdatetime = AppStorage.GetPackageInfoLastUpdateTime(context);
		// When the stored update time matches, cache clearing is skipped. Otherwise the new time
		// is stored, the clear runs off the main thread, and the show is posted once the clear
		// finishes.
		if (pref_lastupdatetime.equals(lastupdatetime))
		{
			// なにもしないで即開始
			mHandler.sendEmptyMessageDelayed(1, 300);
		}
		else
		{
			sp.edit().putString("PackageInfo.LastUpdateTime", lastupdatetime).apply();

			// アプリに更新があったのでキャッシュをクリア
			final String cachedir = AppStorage.GetCacheDir(context);
			new Thread(new Runnable() {
				@Override
				public void run() {
					AppStorage.ClearCache(cachedir);
					mHandler.sendEmptyMessageDelayed(1, 300);
				}
			}).start();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Keeps a pending show from navigating while this activity is not in front.
		enableShow = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A show that onPause stopped before it ran is posted again on return.
		if (!enableShow && !shown)
		{
			enableShow = true;
			mHandler.sendEmptyMessageDelayed(1, 300);
		}
	}

	private boolean IsNewGame()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int prev=sp.getInt("package_code", 0);
		// A missing package_code, or a stored 0, counts as a new game.
		return prev==0;
	}

	private boolean CheckOpenGLES3()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// 過去の判定情報をもとに判定
		if (sp.getBoolean(OpenGLES3_Key, false))
			return true;

		// OpenGL バージョンチェック
		AppGPUType.update();
		if (!AppGPUType.isGLES3())
		{
			Toast.makeText(this,R.string.app_error_opengles3,Toast.LENGTH_LONG).show();
			finish();
			return false;
		}

		// PreferenceManager に OpenGLES3 設定
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(OpenGLES3_Key, true);
		editor.apply();

		return true;
	}

}
