/*
 * Robolectric tests of online backup, restore, repair, automatic backup, mail upload and the
 * internet time check, driven through ActivityNewGame, ActivityConfig and GameActivity. The tests
 * run against a BackupServer started in this JVM on the port, user and password read from
 * network.ini. The server's files are located with server.file(appid, userid): store seeds backups
 * there and unzip reads uploads back, with app ids "0002" for backups, "0004" for repairs and
 * "0003" and "0005" for mailed game data and reports. Network work finishes on worker threads, so
 * tests poll with await. Tests that stop the server or swap AppOnlineBackup._ini restore them in
 * finally blocks so later tests find a working server.
 */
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
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
	/**
	 * One server serves the whole class; tests that stop it put a new one here through serve.
	 */
	static BackupServer server;
	static int port;
	/**
	 * Temporary folder where the server keeps uploaded and seeded files.
	 */
	static Path dir;
	static IniProfile ini;

	/** Starts the stand-in on the port, user and password the app's network.ini gives. */
	@BeforeClass
	public static void startServer() throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		ini = new IniProfile(new String(Files.readAllBytes(new File("src/main/assets/init/network.ini").toPath()), StandardCharsets.UTF_8));
		// URL.getPort gives -1 when the "UL" URL has no explicit port.
		port = new URL(ini.getString("OnlineBackup", "UL", "")).getPort();
		dir = Files.createTempDirectory("backup");
		// another build's tests may hold the port for a while
		for (int i = 0; server == null; i++) {
			try {
				server = serve();
			} catch (java.net.BindException e) {
				// Up to 121 attempts with a one-second pause after each failure, about two
				// minutes, before the BindException is rethrown.
				if (i == 120) throw e;
				Thread.sleep(1000);
			}
		}
	}

	static BackupServer serve() throws Exception {
		// Each restart reuses the same port and folder.
		return new BackupServer(port, dir, ini.getString("OnlineBackup", "AN", ""), ini.getString("OnlineBackup", "AP", ""));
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
		// The user id is derived from the package name and account; userIdHashAndZipRoundTrip pins
		// its output.
		return AppNet.createUserID(ctx().getPackageName(), account);
	}

	/** Idles the main thread until the worker threads' results have come back. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 400 rounds of 25 ms, about ten seconds; idling the main looper each round runs the
		// results the workers posted, and the assertion fails with "timed out" if the condition
		// never holds.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			TestSupport.idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static byte[] zip(String entry, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources finishes the archive before its bytes are
		// taken.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	static void store(String appid, String userid, byte[] data) throws Exception {
		Path path = server.file(appid, userid);
		// Parent folders are created because the server's layout for a new app and user may not
		// exist yet.
		Files.createDirectories(path.getParent());
		Files.write(path, data);
	}

	static String gameData() throws Exception {
		File file = new File(AppStorage.GetLocalPath(ctx()));
		// A missing save reads as an empty string.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	static String text(int id) {
		return ctx().getString(id);
	}

	/** Answers the account picker the screen started, as Android's chooser does. */
	static void pickAccount(Activity activity, String account) {
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The started intent must target the same component as Android's account chooser for
		// Google accounts.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, false, null, null, null, null).getComponent(), picker.getComponent());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
	}

	@Test
	public void newGameScreenRestoresTheAccountsBackup() throws Exception {
		// A "0002" backup holding gamedata.dat is seeded for the account before the screen opens.
		store("0002", userId(ACCOUNT), zip("gamedata.dat", SAVE));
		// A secure clock is set so the restore is not blocked by the time check.
		AppTimeCheatGuard._difference = 0;
		ActivityNewGame activity = Robolectric.buildActivity(ActivityNewGame.class).setup().get();
		activity.findViewById(R.id.restore_key).performClick();
		pickAccount(activity, ACCOUNT);
		await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(text(R.string.app_online_restore_success), ShadowToast.getTextOfLatestToast());
		// A restore records the account's user id for auto-backup, writes the save and starts a
		// load penalty of App.PenaltyTimeSec, allowing 5 seconds of slack.
		assertEquals(userId(ACCOUNT), AppOnlineBackup.GetAutoBackup(ctx()));
		assertEquals(SAVE, gameData());
		assertTrue(App.isUserLoadPenalty(ctx()));
		assertEquals(App.PenaltyTimeSec, App.GetUserLoadPenaltyTime(), 5);
		assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// the screen is left while restoring: the save still comes back, with no toast
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), "old".getBytes(StandardCharsets.UTF_8));
		ActivityController<ActivityNewGame> left = Robolectric.buildActivity(ActivityNewGame.class).setup();
		left.get().findViewById(R.id.restore_key).performClick();
		pickAccount(left.get(), ACCOUNT);
		// The activity is destroyed before the worker finishes; peekNextStartedActivity leaves the
		// intent queued while await checks that GameActivity is still started.
		left.pause().stop().destroy();
		await(() -> GameActivity.class.getName().equals(shadowOf(left.get()).peekNextStartedActivity().getComponent().getClassName()));
		assertEquals(SAVE, gameData());
		// The count stays at the first restore's single toast.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void restoreFailuresNameTheStepAndFreeTheButtons() throws Exception {
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
		String nobackup = "nobackup@example.com", tiny = "tiny@example.com";
		// 99 zero bytes are not a valid archive, so this account's restore fails after download.
		store("0002", userId(tiny), new byte[99]);
		ActivityNewGame activity = Robolectric.buildActivity(ActivityNewGame.class).setup().get();
		activity.findViewById(R.id.restore_key).performClick();
		pickAccount(activity, nobackup);
		await(() -> ShadowToast.shownToastCount() == 1);
		// A missing backup reports code 1000 and an unreadable one code 3000.
		assertEquals(text(R.string.app_online_restore_error) + " (1000)", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.restore_key).performClick();
		pickAccount(activity, tiny);
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(text(R.string.app_online_restore_illegalstate) + " (3000)", ShadowToast.getTextOfLatestToast());
		// Both failures leave the existing save untouched.
		assertEquals(SAVE, gameData());
		// The picked account is still recorded for auto-backup even though its restore failed.
		assertEquals(userId(tiny), AppOnlineBackup.GetAutoBackup(ctx()));
		activity.findViewById(R.id.newgame_key).performClick();
		// The new-game button still responds after the failures.
		assertEquals(ActivityOnlineBackupSetting.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** A game screen whose time check has reached the server (or found it missing). */
	static ActivityController<GameActivity> startGame(long storedUtc) throws Exception {
		// The guard starts offline with a large difference and the given stored UTC, so the check
		// must reach the server to pass.
		AppTimeCheatGuard._online = false;
		AppTimeCheatGuard._difference = 100000000;
		prefs().edit().putLong(AppTimeCheatGuard.tagUTC, storedUtc).commit();
		// the log folder is kept from an earlier test's device: this device's, made as on a device in use
		AppStorage.mStorageLogDirectory = "";
		new File(AppStorage.GetStorageLogDirectory(ctx())).mkdirs();
		ActivityController<GameActivity> game = TestSupport.startGame();
		// Waits for an "InternetTime" entry, which appears whether or not the server answered.
		await(() -> AppTimeCheatGuard._log.contains("InternetTime"));
		return game;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx());
	}

	static void autoBackupFrom(String account, int daysAgo) {
		AppOnlineBackup.SetAutoBackup(ctx(), account);
		// Days are turned into milliseconds as a long; 14 days is 1,209,600,000 ms before now.
		String stamp = AppOnlineBackup.FormatDate(new java.util.Date(System.currentTimeMillis() - daysAgo * 86400000L));
		prefs().edit().putString(AppOnlineBackup.PrefKey_AutoBackupTimestamp, stamp).commit();
	}

	@Test
	public void gameScreenBacksUpSilentlyTenSecondsAfterOpening() throws Exception {
		String account = "auto@example.com";
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
		// A 14-day-old timestamp makes a backup due.
		autoBackupFrom(account, 14);
		startGame(0);
		assertTrue(AppTimeCheatGuard.isOnline());
		// Looper time is advanced by 9 seconds with no upload yet, and the upload appears only
		// after the full 10 seconds.
		TestSupport.idleFor(9000);
		assertFalse(Files.exists(server.file("0002", userId(account))));
		TestSupport.idleFor(1000);
		await(() -> Files.exists(server.file("0002", userId(account))));
		// The extra sleep and idle let any trailing callbacks run, so the zero-toast check covers
		// them.
		Thread.sleep(500);
		TestSupport.idle();
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(SAVE, unzip(server.file("0002", userId(account))));
		// The new timestamp is compared with today on the first ten characters of FormatDate's
		// output.
		assertEquals(AppOnlineBackup.FormatDate(new java.util.Date()).substring(0, 10), AppOnlineBackup.FormatDate(AppOnlineBackup.GetAutoBackupTimestamp(ctx())).substring(0, 10));
	}

	static String unzip(Path zip) throws Exception {
		File out = File.createTempFile("unzip", ".dat");
		// Extracts the gamedata.dat entry into a fresh temporary file.
		AppNet.Decompress("gamedata.dat", zip.toString(), out.getPath());
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void autoBackupNeedsAnAccountAndFiveDays() throws Exception {
		GameActivity game = startGame(0).get();
		autoBackupFrom("", 20);
		String stamp = prefs().getString(AppOnlineBackup.PrefKey_AutoBackupTimestamp, "");
		// With no account, AutoBackup leaves the timestamp unchanged even though it is 20 days
		// old.
		game._onlineBackup.AutoBackup();
		assertEquals(stamp, prefs().getString(AppOnlineBackup.PrefKey_AutoBackupTimestamp, ""));
		autoBackupFrom("fourdays@example.com", 4);
		stamp = prefs().getString(AppOnlineBackup.PrefKey_AutoBackupTimestamp, "");
		game._onlineBackup.AutoBackup();
		// A four-day-old timestamp is too recent, and after a second of waiting there is neither a
		// new timestamp nor an upload.
		Thread.sleep(1000);
		TestSupport.idle();
		assertEquals(stamp, prefs().getString(AppOnlineBackup.PrefKey_AutoBackupTimestamp, ""));
		assertFalse(Files.exists(server.file("0002", userId("fourdays@example.com"))));
	}

	@Test
	public void timeCheckOnResumeReachesTheLogFile() throws Exception {
		ActivityController<GameActivity> game = startGame(0);
		assertTrue(AppTimeCheatGuard.isOnline());
		assertTrue(AppTimeCheatGuard.isSecure());
		// With the server reached and the penalty's end just passed, no penalty is reported.
		prefs().edit().putLong(App.tagUserLoadPenalty, AppTimeCheatGuard.GetLocalTime() - 1).commit();
		assertFalse(App.isUserLoadPenalty(ctx()));
		game.pause();
		// After pause the activity log holds the check's result, here an offset of about zero.
		assertTrue(logFile().contains("InternetTime: +0:00:0"));
	}

	@Test
	public void timeCheckFollowsTheDifferenceWithoutServer() throws Exception {
		server.stop();
		try {
			// With no server and a stored UTC two hours behind, the check stays offline and
			// insecure.
			ActivityController<GameActivity> game = startGame(AppTimeCheatGuard.GetLocalTime() - 7200);
			assertFalse(AppTimeCheatGuard.isOnline());
			assertFalse(AppTimeCheatGuard.isSecure());
			prefs().edit().putLong(App.tagUserLoadPenalty, AppTimeCheatGuard.GetLocalTime() - 1).commit();
			// The insecure clock keeps the penalty in force although its stored end has passed.
			assertTrue(App.isUserLoadPenalty(ctx()));
			game.pause();
			assertTrue(logFile().contains("InternetTime: ERROR-OFFLINE"));
			// Setting _utc 29 minutes behind and resuming makes the check pass and log
			// "SKIP-UPDATE +0:29:0".
			AppTimeCheatGuard._utc = AppTimeCheatGuard.GetLocalTime() - 29 * 60;
			game.resume();
			assertTrue(AppTimeCheatGuard.isSecure());
			assertTrue(AppTimeCheatGuard.GetLog().contains("SKIP-UPDATE +0:29:0"));
		} finally {
			server = serve();
		}
	}

	static String logFile() throws Exception {
		StringBuilder text = new StringBuilder();
		// listFiles is not null-checked, so this relies on the folder made in startGame.
		for (File f : new File(AppStorage.GetStorageLogDirectory(ctx())).listFiles())
			if (f.getName().startsWith("activity_"))
				text.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		return text.toString();
	}

	/** Uploads from the game screen with a progress dialog, as the settings' backup does, and returns the toast. */
	static String upload(GameActivity game, String account) throws Exception {
		// The current count is taken first so await waits for this upload's own toast.
		int toasts = ShadowToast.shownToastCount();
		game._onlineBackup.UploadAccountName("0002", account);
		await(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void backupFailuresNameTheStep() throws Exception {
		GameActivity game = startGame(0).get();
		// 600,000 random bytes from seed 1 do not compress, and the upload fails with code 500.
		byte[] big = new byte[600000];
		new java.util.Random(1).nextBytes(big);
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), big);
		String error = text(R.string.app_online_backup_error);
		assertEquals(error + " (500)", upload(game, "big@example.com"));
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
		// The upload URL is pointed at the "UTC" address to get the code 300 failure; the finally
		// block puts the test's IniProfile back.
		AppOnlineBackup._ini.putString("OnlineBackup", "UL", ini.getString("OnlineBackup", "UTC", ""));
		try {
			assertEquals(error + " (300)", upload(game, "notok@example.com"));
		} finally {
			AppOnlineBackup._ini = ini;
		}
		server.stop();
		try {
			// With the server down the upload fails with code 200, and a new server is started
			// afterwards.
			assertEquals(error + " (200)", upload(game, "noserver@example.com"));
		} finally {
			server = serve();
		}
		// A normal save uploads once the server is back.
		assertEquals(text(R.string.app_online_backup_success), upload(game, "fine@example.com"));
	}

	@Test
	public void userIdHashAndZipRoundTrip() throws Exception {
		// Both digests are pinned, so any change to how user ids or hashes are derived fails here.
		assertEquals("f27ba9e65a9b6d5409bcf19995d1ac316d7845d904f7ea402ae6c5642cd64f42", userId(ACCOUNT));
		assertEquals("bc9318fde6a7cffc8545dc8ee81831c436e1249e3362bbee8ae4f62a2df714b6", AppNet.getHash(ctx().getPackageName(), ACCOUNT, 1));
		File dir = Files.createTempDirectory("zip").toFile();
		File data = new File(dir, "data"), zip = new File(dir, "zip"), out = new File(dir, "out"), none = new File(dir, "none");
		Files.write(data.toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
		AppNet.Compress("gamedata.dat", data.getPath(), zip.getPath());
		// DecompressRegex picks the entry by pattern rather than by exact name.
		AppNet.DecompressRegex("gamedata.*\\.dat", zip.getPath(), out.getPath());
		assertEquals(SAVE, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		// Asking for a name the archive lacks writes no output file.
		AppNet.Decompress("other.dat", zip.getPath(), none.getPath());
		assertFalse(none.exists());
	}

	/** Opens the settings row's confirmation, checks its text, answers OK and gives its frame's background. */
	static int confirm(ActivityConfig a, int row, String tag, int text) {
		ConfigTest.click(a, row);
		assertEquals(text(text), ((TextView) ConfigTest.dialog(a, tag).findViewById(R.id.message)).getText().toString());
		// Returns ConfigTest.answer's result, which the callers compare with dialog background
		// resources.
		return ConfigTest.answer(a, tag, 0);
	}

	static String awaitToast(int count) throws Exception {
		// Waits for an exact toast count, not just a larger one.
		await(() -> ShadowToast.shownToastCount() == count);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsOnlineBackupUploadsAndVerifies() throws Exception {
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
		ActivityConfig a = ConfigTest.start();
		// Confirming the backup dialog opens the account picker, and the upload then runs for the
		// picked account.
		confirm(a, R.id.online_backup_key, "OnlineBackup", R.string.app_online_backup_text);
		pickAccount(a, "settings@example.com");
		assertEquals(text(R.string.app_online_backup_success), awaitToast(1));
		assertEquals(SAVE, unzip(server.file("0002", userId("settings@example.com"))));
	}

	@Test
	public void settingsOnlineRestoreAndRepair() throws Exception {
		store("0002", userId(ACCOUNT), zip("gamedata.dat", SAVE));
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), "old".getBytes(StandardCharsets.UTF_8));
		ActivityConfig a = ConfigTest.start();
		// The restore confirmation has a yellow background and asks for an account.
		assertEquals(R.drawable.bg_dialog_yellow, confirm(a, R.id.online_restore_key, "OnlineRestore", R.string.app_online_restore_text));
		pickAccount(a, ACCOUNT);
		assertEquals(text(R.string.app_online_restore_success), awaitToast(1));
		assertEquals(SAVE, gameData());

		String repaired = "PlanetCore01 save\nlevel=2\nserial=0\n";
		// A repair is read from app "0004" under the settings' support id without an account pick,
		// and its confirmation is red.
		store("0004", a._support_id, zip("gamedata.dat", repaired));
		assertEquals(R.drawable.bg_dialog_red, confirm(a, R.id.online_repair_key, "OnlineRepair", R.string.app_online_repair_text));
		// A repair reports the restore success text.
		assertEquals(text(R.string.app_online_restore_success), awaitToast(2));
		assertEquals(repaired, gameData());
	}

	@Test
	public void settingsAutoBackupRowTurnsOnWithAnAccountAndOff() throws Exception {
		AppOnlineBackup.SetAutoBackup(ctx(), "");
		ActivityConfig a = ConfigTest.start();
		assertEquals(R.drawable.checkmark_unchecked, ConfigTest.mark(a, R.id.auto_backup_checkbox_key));
		ConfigTest.click(a, R.id.auto_backup_key);
		// Turning the row on needs a picked account, whose user id is stored; turning it off
		// stores an empty string.
		pickAccount(a, ACCOUNT);
		assertEquals(R.drawable.checkmark_checked, ConfigTest.mark(a, R.id.auto_backup_checkbox_key));
		assertEquals(userId(ACCOUNT), AppOnlineBackup.GetAutoBackup(ctx()));
		ConfigTest.click(a, R.id.auto_backup_key);
		assertEquals(R.drawable.checkmark_unchecked, ConfigTest.mark(a, R.id.auto_backup_checkbox_key));
		assertEquals("", AppOnlineBackup.GetAutoBackup(ctx()));
		// Setup still counts as complete after auto-backup is turned off.
		assertTrue(AppOnlineBackup.IsSetupComplete(ctx()));
	}

	@Test
	public void sendMailUploadsGameDataAndReport() throws Exception {
		Files.write(new File(AppStorage.GetLocalPath(ctx())).toPath(), SAVE.getBytes(StandardCharsets.UTF_8));
		ActivityConfig a = ConfigTest.start();
		ConfigTest.click(a, R.id.sendmail_key);
		ConfigTest.answer(a, "DialogConfirm", 0);
		Path report = server.file("0005", a._support_id);
		// Sending mail uploads the game data under "0003" and the report under "0005", both keyed
		// by the support id, without a toast.
		await(() -> Files.exists(report) && Files.exists(server.file("0003", a._support_id)));
		assertEquals(SAVE, unzip(server.file("0003", a._support_id)));
		// The uploaded report has the same size as the local report file.
		assertEquals(new File(AppStorage.GetStorageReportPathEx(ctx())).length(), Files.size(report), 0);
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
