/*
 * Drives StartupActivity and the first-run screens under Robolectric and checks which activity
 * each step starts, reading the intents the shadow records. Permissions, the device's OpenGL ES
 * version and default preferences stay in place between calls within one test, so each route check
 * in a test depends on the state that earlier lines left. A screen's next step is seen only after
 * idling the main looper, so every check idles first.
 */
package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** StartupActivity's routes and the first-run screens' buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutesTest {
	/**
	 * Idles up to 30 times 100 ms, about 3 s of main-looper time, until the startup screen starts
	 * something; if nothing starts, intent stays null and the call throws.
	 */
	private static String route(Intent startIntent) {
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, startIntent).setup().get();
		Intent intent = null;
		for (int i = 0; i < 30 && intent == null; i++) {
			TestSupport.idleFor(100);
			intent = shadowOf(startup).getNextStartedActivity();
		}
		// The app's package (app01, as the settings URI below shows) is not a prefix of these
		// core01 class names, so the short class name is the full one and the checks compare full
		// names.
		return intent.getComponent().getShortClassName();
	}

	private static void played() {
		// After this write, a start without extras goes to the backup screen instead of the
		// new-game screen, as routes() shows.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putInt("package_code", 1).commit();
	}

	@Test
	public void routes() {
		ConfigurationInfo gl = new ConfigurationInfo();
		// Android packs the major version into the upper 16 bits, so 0x30000 is OpenGL ES 3.0,
		// which the start needs (see withoutOpenGLES3TheStartEnds).
		gl.reqGlEsVersion = 0x30000;
		shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
		assertEquals("com.gmail.g30310.planet.core01.ActivityPermission", route(null));
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals("com.gmail.g30310.planet.core01.ActivityNewGame", route(null));
		// force_game goes straight to the game even though no earlier play is recorded.
		assertEquals("com.gmail.g30310.planet.core01.GameActivity", route(new Intent().putExtra("force_game", true)));
		played();
		assertEquals("com.gmail.g30310.planet.core01.ActivityOnlineBackupSetting", route(null));
		// Once auto backup has been set, the backup screen is no longer chosen.
		AppOnlineBackup.SetAutoBackup(TestSupport.app(), "");
		assertEquals("com.gmail.g30310.planet.core01.GameActivity", route(null));
	}

	@Test
	public void leftBeforeItMovesOnTheSplashMovesOnOnReturn() {
		TestSupport.device();
		// Stores the package's current update time under this key before the start.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
				.putString("PackageInfo.LastUpdateTime", AppStorage.GetPackageInfoLastUpdateTime(TestSupport.app())).commit();
		ActivityController<StartupActivity> startup = Robolectric.buildActivity(StartupActivity.class).setup();
		startup.pause().stop();
		TestSupport.idleFor(1000);
		// While stopped, a full second passes and the splash starts nothing.
		assertNull(shadowOf(startup.get()).getNextStartedActivity());
		startup.start().resume();
		TestSupport.idleFor(1000);
		assertEquals(ActivityNewGame.class.getName(), shadowOf(startup.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutOpenGLES3TheStartEnds() {
		// This test sets no device configuration, so the OpenGL ES 3 check fails.
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		assertTrue(startup.isFinishing());
		assertEquals(TestSupport.app().getString(R.string.app_error_opengles3), ShadowToast.getTextOfLatestToast());
		TestSupport.idleFor(1000);
		assertNull(shadowOf(startup).getNextStartedActivity());
	}

	@Test
	public void permissionScreen() {
		ActivityPermission screen = Robolectric.buildActivity(ActivityPermission.class).setup().get();
		screen.findViewById(R.id.ok_key).performClick();
		// OK requests the storage permission with request code 100, the code the result call below
		// must repeat.
		assertEquals(100, shadowOf(screen).getLastRequestedPermission().requestCode);
		// denied for good: only the app's settings page can still grant it
		screen.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		Intent settings = shadowOf(screen).getNextStartedActivity();
		// Other activities may be started before the settings page, so earlier intents are
		// skipped; if none matches, settings ends null and the next line throws.
		while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()))
			settings = shadowOf(screen).getNextStartedActivity();
		assertEquals("package:com.gmail.g30310.planet.app01", settings.getDataString());
		// granted meanwhile: OK returns to the start
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.findViewById(R.id.ok_key).performClick();
		assertEquals(StartupActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstRunButtonsAreGuardedAgainstDoublePress() {
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityNewGame newGame = Robolectric.buildActivity(ActivityNewGame.class).setup().get();
		// Restore opens a picker; the new-game press that follows at once must start nothing while
		// that picker is open.
		newGame.findViewById(R.id.restore_key).performClick();
		newGame.findViewById(R.id.newgame_key).performClick();
		Intent picker = shadowOf(newGame).getNextStartedActivity();
		assertNull(shadowOf(newGame).getNextStartedActivity());
		// Only after the picker's result comes back, even a cancel, does the new-game button work
		// again.
		shadowOf(newGame).receiveResult(picker, Activity.RESULT_CANCELED, null);
		newGame.findViewById(R.id.newgame_key).performClick();
		Intent setting = shadowOf(newGame).getNextStartedActivity();
		assertTrue(setting.getBooleanExtra("newgame", false));

		ActivityOnlineBackupSetting backup = Robolectric.buildActivity(ActivityOnlineBackupSetting.class, setting).setup().get();
		backup.findViewById(R.id.choose_account_key).performClick();
		backup.findViewById(R.id.skip_key).performClick();
		// As with the picker, skip is ignored while the account chooser is open.
		Intent chooser = shadowOf(backup).getNextStartedActivity();
		assertNull(shadowOf(backup).getNextStartedActivity());
		// Picking an account finishes setup, stores a user id and moves on to the let's-go screen
		// by itself.
		shadowOf(backup).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
		assertTrue(AppOnlineBackup.IsSetupComplete(TestSupport.app()));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).getString("autobackup_userid", "x").isEmpty());
		Intent letsGo = shadowOf(backup).getNextStartedActivity();
		assertEquals(ActivityLetsGo.class.getName(), letsGo.getComponent().getClassName());

		ActivityLetsGo go = Robolectric.buildActivity(ActivityLetsGo.class, letsGo).setup().get();
		go.findViewById(R.id.go_key).performClick();
		// The second press must start no second game.
		go.findViewById(R.id.go_key).performClick();
		assertEquals(GameActivity.class.getName(), shadowOf(go).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(go).getNextStartedActivity());
	}
}
