package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backup.BackupServer;

/** Online backup, restore and repair, automatic backup and the time check, with the server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OnlineBackupTest {
	static final String ACCOUNT = "player@example.com";
	static final String SAVE = "PlanetCore01 save\nlevel=7\nserial=3\n";
	static BackupServer server;
	static int port;

	/** Starts the stand-in on the port, user and password the app's network.ini gives. */
	@BeforeClass
	public static void startServer() throws Exception {
		IniProfile ini = new IniProfile(new String(Files.readAllBytes(new File("src/main/assets/init/network.ini").toPath()), StandardCharsets.UTF_8));
		port = new URL(ini.getString("OnlineBackup", "UL", "")).getPort();
		Path dir = Files.createTempDirectory("backup");
		// another build's tests may hold the port for a while
		for (int i = 0; server == null; i++) {
			try {
				server = new BackupServer(port, dir, ini.getString("OnlineBackup", "AN", ""), ini.getString("OnlineBackup", "AP", ""));
			} catch (java.net.BindException e) {
				if (i == 120) throw e;
				Thread.sleep(1000);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		server = null;
	}

	@Before
	public void setUp() {
		TestSupport.device();
	}

	static Context ctx() {
		return TestSupport.app();
	}

	static String userId(String account) {
		return AppNet.createUserID(ctx().getPackageName(), account);
	}

	/** Idles the main thread until the worker threads' results have come back. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			TestSupport.idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	static void store(String appid, String userid, byte[] data) throws Exception {
		Path path = server.file(appid, userid);
		Files.createDirectories(path.getParent());
		Files.write(path, data);
	}

	static String gameData() throws Exception {
		File file = new File(AppStorage.GetLocalPath(ctx()));
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	static String text(int id) {
		return ctx().getString(id);
	}

	/** Answers the account picker the screen started, as Android's chooser does. */
	static void pickAccount(Activity activity, String account) {
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null).getComponent(), picker.getComponent());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}

	@Test
	public void newGameScreenRestoresTheAccountsBackup() throws Exception {
		store("0002", userId(ACCOUNT), zip("gamedata.dat", SAVE));
		AppTimeCheatGuard._difference = 0;
		ActivityNewGame activity = Robolectric.buildActivity(ActivityNewGame.class).setup().get();
		activity.findViewById(R.id.restore_key).performClick();
		pickAccount(activity, ACCOUNT);
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(text(R.string.app_online_restore_success), ShadowToast.getTextOfLatestToast());
		assertEquals(userId(ACCOUNT), AppOnlineBackup.GetAutoBackup(ctx()));
		assertEquals(SAVE, gameData());
		assertTrue(App.isUserLoadPenalty(ctx()));
		assertEquals(App.PenaltyTimeSec, App.GetUserLoadPenaltyTime(), 5);
		assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
