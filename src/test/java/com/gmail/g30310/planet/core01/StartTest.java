/*
 * Runs a fresh install from StartupActivity to GameActivity, pressing each screen's button and
 * building each started activity in turn through next(). Along the way it checks the permission
 * request and each screen reached. At the end it plays one frame of the GL thread and checks the
 * engine log for the config, create and level-load commands.
 */
package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a fresh install on an OpenGL ES 3 device, followed screen by screen as a user goes,
 * to the game screen, where the engine begins. README's start command runs this and prints the
 * route and what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** The activity that the given one started, created and shown as the system would. */
	static Activity next(Activity from) {
		Intent intent = null;
		// Intents without a component are skipped; after 30 tries of 100 ms with none left, intent
		// is null and the next lines throw.
		for (int i = 0; i < 30 && (intent == null || intent.getComponent() == null); i++) {
			TestSupport.idleFor(100);
			intent = shadowOf(from).getNextStartedActivity();
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// The started intent is passed on, so extras such as newgame reach the next screen.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			System.out.println("screen: " + cls.getSimpleName());
			return activity;
		} catch (ClassNotFoundException e) {
			// A started class that cannot be loaded fails the test.
			throw new AssertionError(e);
		}
	}

	@Test
	public void freshInstallReachesTheGame() {
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x30000;
		shadowOf((ActivityManager) TestSupport.app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);

		Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
		System.out.println("screen: StartupActivity");
		screen = next(screen);
		assertTrue(screen instanceof ActivityPermission);
		screen.findViewById(R.id.ok_key).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// The shadow checks the actual grant, so it is granted before the result is delivered.
		shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		// The permission screen first returns to the start, which then opens the new-game screen,
		// hence two steps.
		screen = next(screen);
		screen = next(screen);
		assertTrue(screen instanceof ActivityNewGame);
		screen.findViewById(R.id.newgame_key).performClick();
		screen = next(screen);
		assertTrue(screen instanceof ActivityOnlineBackupSetting);
		screen.findViewById(R.id.skip_key).performClick();
		screen = next(screen);
		assertTrue(screen instanceof ActivityLetsGo);
		screen.findViewById(R.id.go_key).performClick();
		screen = next(screen);
		assertTrue(screen instanceof GameActivity);

		GameView view = ((GameActivity) screen).GetView();
		// A surface size must be given before the first frame hands queued commands to the engine.
		view.onSurfaceChanged(null, 1080, 1920);
		view.onDrawFrame(null);
		String log = TestSupport.engineLog();
		System.out.println("engine received:\n" + log);
		assertTrue(log.contains("command []\n=Config\n"));
		assertTrue(log.contains("command #create,init/game01.ini"));
		assertTrue(log.contains("load level=1"));
	}
}
