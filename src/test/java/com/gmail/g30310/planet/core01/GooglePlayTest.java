/*
 * Robolectric tests of the Google Play screen and of score and achievement submission from the
 * game screen. Each test first sets shared switches through secure and debuggable, or directly:
 * GoogleApiClient.SignInRequired, App.EnableGooglePlay, AppTimeCheatGuard._difference and the
 * "ulp" preference. It then opens the screen with openPlay or starts a game, and acts through
 * click or submit. It checks the started intents, the view state, the Games.Leaderboards.submitted
 * and Games.Achievements.unlocked records, and the activity log lines, where a held-back
 * submission carries " [cancel]". tearDown puts the static switches back so one test's settings do
 * not reach the next.
 */
package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
	@After
	public void tearDown() {
		// The large _difference restored here is the value the tests use for a clock that fails
		// the check, as the "clock not secure" step below shows.
		GoogleApiClient.SignInRequired = false;
		App.EnableGooglePlay = true;
		AppTimeCheatGuard._difference = 100000000;
	}

	/** The clock check passes and, unless penalty, the load penalty has run out. */
	static void secure(boolean penalty) {
		// A zero difference makes the clock check pass.
		AppTimeCheatGuard._difference = 0;
		// Writing a time just before the current local time under "ulp" puts the load penalty's
		// end in the past; with penalty true the key is not written, and the tests that pass true
		// expect the penalty to be in force.
		if (!penalty) PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit()
				.putLong("ulp", AppTimeCheatGuard.GetLocalTime() - 1).apply();
	}

	static void debuggable() {
		// Raising FLAG_DEBUGGABLE on the application info held by Robolectric's package manager
		// makes the app see a debuggable build, which unhides extra leaderboards and cancels
		// submissions in the tests below.
		shadowOf(TestSupport.app().getPackageManager()).getInternalMutablePackageInfo(TestSupport.app().getPackageName())
				.applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
	}

	static ActivityController<ActivityGooglePlay> openPlay() {
		// Device setup runs before the activity is built so onCreate sees it; setup() drives
		// create, start and resume, and idle lets posted work finish before views are read.
		TestSupport.device();
		ActivityController<ActivityGooglePlay> c = Robolectric.buildActivity(ActivityGooglePlay.class).setup();
		TestSupport.idle();
		return c;
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		TestSupport.idle();
		// Each call takes one intent off the started-activity queue, so successive clicks see only
		// their own intent, and null means the click started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void playScreenOpensLeaderboardsAndAchievements() {
		secure(false);
		Activity a = openPlay().get();
		// With a secure clock and no penalty the buttons are enabled, while the level, score and
		// high-quality fps boards stay hidden in a non-debuggable build.
		assertTrue(a.findViewById(R.id.fishing_key).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.level_key).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.score_key).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.fps_hq_key).getVisibility());
		// Buttons and expected leaderboard ids are paired by index.
		int[] keys = {R.id.fishing_key, R.id.combo_score_key, R.id.fps_key};
		String[] boards = {"CgkI3fjAvIkGEAIQAw", "CgkI3fjAvIkGEAIQBA", "CgkI3fjAvIkGEAIQEA"};
		for (int k = 0; k < keys.length; k++) {
			Intent i = click(a, keys[k]);
			assertEquals(Leaderboards.ACTION_VIEW, i.getAction());
			assertEquals(boards[k], i.getStringExtra(Leaderboards.EXTRA_ID));
		}
		assertEquals(Achievements.ACTION_VIEW, click(a, R.id.achievement_key).getAction());
		// The back key starts StartupActivity and finishes this screen.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(StartupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void debuggableBuildOffersAllLeaderboards() {
		secure(false);
		debuggable();
		Activity a = openPlay().get();
		// With the debuggable flag the hidden boards show, and each opens its own leaderboard id.
		assertEquals(View.VISIBLE, a.findViewById(R.id.fps_hq_key).getVisibility());
		assertEquals("CgkI3fjAvIkGEAIQAQ", click(a, R.id.level_key).getStringExtra(Leaderboards.EXTRA_ID));
		assertEquals("CgkI3fjAvIkGEAIQAg", click(a, R.id.score_key).getStringExtra(Leaderboards.EXTRA_ID));
		assertEquals("CgkI3fjAvIkGEAIQEQ", click(a, R.id.fps_hq_key).getStringExtra(Leaderboards.EXTRA_ID));
	}

	@Test
	public void loadPenaltyShowsAccessRestrictionInstead() {
		secure(true);
		Activity a = openPlay().get();
		// Under the load penalty a leaderboard click starts nothing and shows the
		// "AccessRestriction" dialog with the disconnect text instead.
		assertNull(click(a, R.id.fishing_key));
		assertEquals(a.getString(R.string.app_play_disconnect), BillingTest.dialogText(a, "AccessRestriction"));
		// achievements have no such check
		assertNotNull(click(a, R.id.achievement_key));
	}

	@Test
	public void signInResolutionStartsOnceAndEnablesButtons() {
		// With sign-in required, opening the screen starts the sign-in resolution for a result and
		// leaves the buttons disabled.
		GoogleApiClient.SignInRequired = true;
		ActivityController<ActivityGooglePlay> c = openPlay();
		Activity a = c.get();
		ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ConnectionResult.ACTION_SIGN_IN, signIn.intent.getAction());
		assertFalse(a.findViewById(R.id.fishing_key).isEnabled());
		// another failure while the sign-in is open starts nothing
		GoogleApiClient.SignInRequired = true;
		// Stopping and starting again makes the screen retry, and the null check shows a second
		// resolution is not started while one is open.
		c.stop().start();
		TestSupport.idle();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		GoogleApiClient.SignInRequired = false;
		// The flag is cleared before the result arrives so that the reconnect after RESULT_OK
		// succeeds, enabling the buttons and leaving Google Play on.
		shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, null);
		TestSupport.idle();
		assertTrue(a.findViewById(R.id.fishing_key).isEnabled());
		assertTrue(App.EnableGooglePlay);
	}

	@Test
	public void canceledSignInTurnsGooglePlayOff() {
		GoogleApiClient.SignInRequired = true;
		Activity a = openPlay().get();
		ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
		// A canceled sign-in turns App.EnableGooglePlay off; tearDown turns it back on.
		shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
		assertFalse(App.EnableGooglePlay);
	}

	static String log(String name) throws Exception {
		StringBuilder b = new StringBuilder();
		// listFiles returns null when the folder is missing, and the result is then an empty
		// string; matching files are joined in listing order as UTF-8.
		File[] files = logDir().listFiles();
		if (files != null) for (File f : files)
			if (f.getName().startsWith(name)) b.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return b.toString();
	}

	/** The log folder; AppStorage keeps its path in a static, which may name an earlier test's folder, so it is made here. */
	static File logDir() {
		File dir = new File(AppStorage.GetStorageLogDirectory(TestSupport.app()));
		dir.mkdirs();
		return dir;
	}

	/** Sends a GooglePlayGames message with one score and one achievement named after tag. */
	static String submit(GameActivity game, String tag) throws Exception {
		// Clearing the records first makes the assertions count only this message's effects.
		Games.Leaderboards.submitted.clear();
		Games.Achievements.unlocked.clear();
		// The message has a Leaderboard section with the tagged board at 120 and a "zero" board at
		// 0, and an Achievement section with one tagged entry; gameSubmitsScoresAndAchievements
		// expects a single recorded score, so the zero entry is not submitted.
		TestSupport.respond(game.GetView(), "[]\n=GooglePlayGames\n[Leaderboard]\nL1CgkI3fjAvIkGEAIQ" + tag
				+ "=120\nL2CgkI3fjAvIkGEAIQzero=0\n[Achievement]\nA1CgkI3fjAvIkGEAIQ" + tag + "=1\n");
		String log = log("activity_");
		// The slice starts at the last "lq" line for this tag, skipping earlier submissions in the
		// same log files; for tag "go" it begins "lqgo=120". If no such line exists, lastIndexOf
		// gives -1 and substring throws.
		return log.substring(log.lastIndexOf("lq" + tag));
	}

	@Test
	public void gameSubmitsScoresAndAchievements() throws Exception {
		TestSupport.device();
		logDir();
		secure(false);
		GameActivity game = TestSupport.startGame().get();
		String log = submit(game, "go");
		// Log lines end in CRLF; the "lq" line carries the tag and score and the "aq" line the
		// achievement, neither with " [cancel]".
		assertTrue(log, log.startsWith("lqgo=120\r\n"));
		assertTrue(log, log.contains("aqgo\r\n"));
		// The recorded key is the id prefix joined to the tag.
		assertEquals(Long.valueOf(120), Games.Leaderboards.submitted.get("CgkI3fjAvIkGEAIQgo"));
		assertEquals(1, Games.Leaderboards.submitted.size());
		assertTrue(Games.Achievements.unlocked.contains("CgkI3fjAvIkGEAIQgo"));
	}

	@Test
	public void submissionHeldBackUnlessAllowed() throws Exception {
		TestSupport.device();
		logDir();
		// load penalty: scores held back, achievements still go
		secure(true);
		GameActivity game = TestSupport.startGame().get();
		String log = submit(game, "penalty");
		// The penalty cancels only the leaderboard line, and the achievement is still unlocked.
		assertTrue(log, log.startsWith("lqpenalty=120 [cancel]\r\n") && log.contains("aqpenalty\r\n"));
		assertTrue(Games.Leaderboards.submitted.isEmpty());
		assertEquals(1, Games.Achievements.unlocked.size());

		// clock not secure
		AppTimeCheatGuard._difference = 100000000;
		// With an insecure clock both kinds are cancelled, and because submit cleared the records,
		// the penalty step's unlock does not count here.
		log = submit(game, "leap");
		assertTrue(log, log.contains("aqleap [cancel]") && log.contains("lqleap=120 [cancel]"));
		assertTrue(Games.Achievements.unlocked.isEmpty());

		// debuggable build
		debuggable();
		// secure(false) restores the clock and ends the penalty, so the debuggable flag alone must
		// cause these cancels.
		secure(false);
		game = TestSupport.startGame().get();
		log = submit(game, "debug");
		assertTrue(log, log.contains("aqdebug [cancel]") && log.contains("lqdebug=120 [cancel]"));
		assertTrue(Games.Leaderboards.submitted.isEmpty() && Games.Achievements.unlocked.isEmpty());
	}

	@Test
	public void disconnectedGameSubmitsNothing() throws Exception {
		TestSupport.device();
		logDir();
		secure(false);
		GoogleApiClient.SignInRequired = true;
		// With sign-in failing and Google Play off, both kinds are cancelled and nothing is
		// recorded.
		App.EnableGooglePlay = false;
		GameActivity game = TestSupport.startGame().get();
		String log = submit(game, "off");
		assertTrue(log, log.contains("aqoff [cancel]") && log.contains("lqoff=120 [cancel]"));
		assertTrue(Games.Leaderboards.submitted.isEmpty() && Games.Achievements.unlocked.isEmpty());
	}
}
