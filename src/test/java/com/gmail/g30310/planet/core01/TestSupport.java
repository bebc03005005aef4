package com.gmail.g30310.planet.core01;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Helpers shared by the tests: the device, the main thread, and the engine stand-in's part. */
final class TestSupport {
	private TestSupport() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A device that supports OpenGL ES 3.0, with the storage permission granted. */
	static void device() {
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x30000;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens the game screen and plays the GL thread's part until the game has begun. */
	static ActivityController<GameActivity> startGame() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameView view = controller.get().GetView();
		view.onSurfaceChanged(null, 1080, 1920);
		view.onDrawFrame(null);
		idle();
		return controller;
	}

	/** Plays the engine's part: the engine responds with text, and a frame hands it to Java. */
	static void respond(GameView view, String text) {
		view.SendCommandEx("respond," + text);
		view.onDrawFrame(null);
		idle();
	}

	/** Runs one frame on the GL thread's behalf, handing queued commands to the engine. */
	static void frame(GameView view) {
		view.onDrawFrame(null);
		idle();
	}

	/** What the engine stand-in has received since the game began. */
	static String engineLog() {
		File log = new File(AppStorage.GetCacheDir(app()) + "engine.log");
		try {
			return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
