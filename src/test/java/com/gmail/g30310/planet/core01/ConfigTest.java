/*
 * Drives the settings screen ActivityConfig under Robolectric row by row: each test builds the
 * activity, taps a row by its view id, idles the main looper and then checks the value written to
 * the default SharedPreferences together with what the row shows back, such as its summary text,
 * checkmark drawable or enabled state. Dialogs are looked up through the fragment manager by tag,
 * so the helpers read a single-choice dialog's checked row before tapping another and report a
 * confirmation dialog's frame background, which tells a caution dialog (yellow) from a warning
 * (red). Later tests cover backups written under the storage directory, restore and delete from a
 * list dialog with confirmation, cache clearing, dialogs that survive recreation of the activity,
 * and the intents started for help, mail and another installed package.
 */
package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The settings screen, ActivityConfig, row by row. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	}

	/**
	 * Prepares the test device before the activity is built, then idles so work posted during
	 * setup has run.
	 */
	static ActivityConfig start() {
		TestSupport.device();
		ActivityConfig a = Robolectric.buildActivity(ActivityConfig.class).setup().get();
		TestSupport.idle();
		return a;
	}

	static void click(ActivityConfig a, int id) {
		a.findViewById(id).performClick();
		TestSupport.idle();
	}

	static String text(ActivityConfig a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String str(int id) {
		return TestSupport.app().getString(id);
	}

	/**
	 * Returns the resource id the drawable was created from, so checkmark states can be compared
	 * with R.drawable ids.
	 */
	static int mark(ActivityConfig a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static Dialog dialog(ActivityConfig a, String tag) {
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		return f == null ? null : f.getDialog();
	}

	/** The single-choice dialog's checked row, then the tap on row n. */
	static int choose(ActivityConfig a, int n) {
		AlertDialog d = (AlertDialog) dialog(a, "DialogSingleChoice");
		// The checked row is read before the tap because the tap closes the dialog and saves the
		// new choice.
		int checked = d.getListView().getCheckedItemPosition();
		shadowOf(d).clickOnItem(n);
		TestSupport.idle();
		return checked;
	}

	/** Presses button n of the confirmation dialog with the tag; returns its frame's background. */
	static int answer(ActivityConfig a, String tag, int n) {
		Dialog d = dialog(a, tag);
		// The frame's background is read before the click because the click dismisses the dialog;
		// n is 0 or 1, for button0 or button1.
		int frame = shadowOf(d.findViewById(R.id.frame).getBackground()).getCreatedFromResId();
		d.findViewById(new int[] { R.id.button0, R.id.button1 }[n]).performClick();
		TestSupport.idle();
		return frame;
	}

	static void waitFor(ActivityConfig a, int id, String part) throws InterruptedException {
		// Polls up to 250 times with 20 ms sleeps, about five seconds, letting real time pass as
		// well as idling the looper, because the text arrives later than the tap.
		for (int i = 0; i < 250 && !text(a, id).contains(part); i++) {
			Thread.sleep(20);
			TestSupport.idle();
		}
		// The current text is the failure message, so a timeout shows what the row read instead.
		assertTrue(text(a, id), text(a, id).contains(part));
	}

	static Intent next(ActivityConfig a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void languageSavedAndScreenRestartsInIt() {
		// The default locale is saved and put back in finally so a language chosen here does not
		// reach later tests.
		Locale before = Locale.getDefault();
		try {
			ActivityConfig a = start();
			assertEquals(str(R.string.app_config_locale_default), text(a, R.id.locale_summary_key));
			click(a, R.id.locale_key);
			// Row 0, the device language, is checked at first; row 1 saves "ja" and the screen
			// finishes and restarts itself with a new intent.
			assertEquals(0, choose(a, 1));
			assertEquals("ja", prefs().getString(App.PrefKey_Locale, ""));
			assertTrue(a.isFinishing());
			Intent again = next(a);
			assertEquals(ActivityConfig.class.getName(), again.getComponent().getClassName());
			ActivityConfig b = Robolectric.buildActivity(ActivityConfig.class, again).setup().get();
			// The restarted screen reads the saved code and builds its resources in that language.
			assertEquals("ja", b.getResources().getConfiguration().getLocales().get(0).getLanguage());
			assertEquals(str(R.string.app_config_locale_ja), text(b, R.id.locale_summary_key));
			// a cancelled choice saves no language
			b.OnSingleChoiceDialogExit(ActivityConfig.DialogRequestCode_LocaleSelectDialog, -1);
			assertEquals("ja", prefs().getString(App.PrefKey_Locale, ""));
			assertFalse(b.isFinishing());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void switchesFlipPreferenceAndMark() {
		ActivityConfig a = start();
		// The six plain switches: each row id, the id of its checkmark, its preference key and its
		// default value, matched by index.
		int[][] rows = {
				{ R.id.mute_key, R.id.mute_checkbox_key }, { R.id.se_key, R.id.se_checkbox_key },
				{ R.id.bgm_key, R.id.bgm_checkbox_key }, { R.id.delivery_key, R.id.delivery_checkbox_key },
				{ R.id.outline_key, R.id.outline_checkbox_key }, { R.id.fps_key, R.id.fps_checkbox_key } };
		String[] keys = { "config_mute", "config_se", "config_bgm", "auto_delivery", "config_outline", "config_fps" };
		boolean[] defaults = { false, true, true, true, true, false };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(keys[i], defaults[i] ? R.drawable.checkmark_checked : R.drawable.checkmark_unchecked, mark(a, rows[i][1]));
			click(a, rows[i][0]);
			// A click stores the opposite of the default, and the mark turns to match.
			assertEquals(keys[i], !defaults[i], prefs().getBoolean(keys[i], defaults[i]));
			assertEquals(keys[i], defaults[i] ? R.drawable.checkmark_unchecked : R.drawable.checkmark_checked, mark(a, rows[i][1]));
			// Muting disables the sound effect and music rows; unmuting turns both back on, so the
			// loop goes on with mute off.
			if (i == 0) {
				assertFalse(a.findViewById(R.id.se_key).isEnabled());
				assertFalse(a.findViewById(R.id.bgm_key).isEnabled());
				click(a, R.id.mute_key);
				assertTrue(a.findViewById(R.id.se_key).isEnabled() && a.findViewById(R.id.bgm_key).isEnabled());
			}
		}

		assertEquals(str(R.string.app_config_menu_button_left), text(a, R.id.menu_button_layout_summary_key));
		// The menu button row toggles "config_rb" from left to right and changes its summary.
		click(a, R.id.menu_button_layout_key);
		assertTrue(prefs().getBoolean("config_rb", false));
		assertEquals(str(R.string.app_config_menu_button_right), text(a, R.id.menu_button_layout_summary_key));

		click(a, R.id.se_target_key);
		// The sound effect target is stored as the chosen row's index, both in App and in the
		// preferences; reopening the dialog shows row 2 checked.
		choose(a, 2);
		assertEquals(2, App.GetSeTargetType());
		assertEquals(2, prefs().getInt(App.PrefKey_SeTargetType, 0));
		assertEquals(str(R.string.app_config_se_target2), text(a, R.id.se_target_summary_key));
		click(a, R.id.se_target_key);
		assertEquals(2, choose(a, 0));
	}

	@Test
	public void contrastStoredAsIdAndShownBack() {
		ActivityConfig a = start();
		assertEquals(str(R.string.app_config_contrast_normal), text(a, R.id.contrast_summary_key));
		// Contrast is stored as 256 plus the row index, so vivid (row 3) is saved as 259.
		int[] ids = { 256, 257, 258, 259 };
		int[] names = { R.string.app_config_contrast_soft, R.string.app_config_contrast_normal,
				R.string.app_config_contrast_high, R.string.app_config_contrast_vivid };
		int last = 1;
		// Rows are chosen out of order, starting from normal (row 1), so each step checks that the
		// previous choice is shown checked.
		for (int i : new int[] { 0, 3, 2, 1 }) {
			click(a, R.id.contrast_key);
			assertEquals(last, choose(a, i));
			assertEquals(ids[i], prefs().getInt("config_contrast", 0));
			assertEquals(str(names[i]), text(a, R.id.contrast_summary_key));
			last = i;
		}
	}

	@Test
	public void depthOfFieldConfirmsOnlyWhenTurnedOn() {
		ActivityConfig a = start();
		// With neither dof key stored the mark is indeterminate, and row 1 is the one checked.
		assertEquals(R.drawable.checkmark_indeterminate, mark(a, R.id.dof_checkbox_key));
		click(a, R.id.dof_key);
		assertEquals(1, choose(a, 0));
		// Turning depth of field fully on (row 0) asks for confirmation in a caution dialog;
		// cancelling with button 1 writes no key.
		assertEquals(R.drawable.bg_dialog_yellow, answer(a, "DialogConfirm", 1));
		assertFalse(prefs().contains("config_dof"));
		assertEquals(R.drawable.checkmark_indeterminate, mark(a, R.id.dof_checkbox_key));

		click(a, R.id.dof_key);
		choose(a, 0);
		answer(a, "DialogConfirm", 0);
		assertTrue(prefs().getBoolean("config_dof", false) && prefs().getBoolean("config_dof_screenshot", false));
		assertEquals(R.drawable.checkmark_checked, mark(a, R.id.dof_checkbox_key));

		click(a, R.id.dof_key);
		// Turning it off (row 2) asks nothing and clears both keys.
		assertEquals(0, choose(a, 2));
		assertNull(dialog(a, "DialogConfirm"));
		assertFalse(prefs().getBoolean("config_dof", true) || prefs().getBoolean("config_dof_screenshot", true));
		assertEquals(R.drawable.checkmark_unchecked, mark(a, R.id.dof_checkbox_key));

		click(a, R.id.dof_key);
		// Row 1 keeps depth of field only for screenshots, which the mark again shows as
		// indeterminate.
		assertEquals(2, choose(a, 1));
		assertFalse(prefs().getBoolean("config_dof", true));
		assertTrue(prefs().getBoolean("config_dof_screenshot", false));
		assertEquals(R.drawable.checkmark_indeterminate, mark(a, R.id.dof_checkbox_key));

		// a cancelled choice leaves both flags as they are
		a.OnSingleChoiceDialogExit(ActivityConfig.DialogRequestCode_DofSelectDialog, -1);
		assertFalse(prefs().getBoolean("config_dof", true));
		assertEquals(R.drawable.checkmark_indeterminate, mark(a, R.id.dof_checkbox_key));
	}

	@Test
	public void dialogsComeBackWholeWhenTheScreenIsRecreated() throws Exception {
		// The saved game is written first so the restore list used later has game data to replace.
		gamedata(2);
		TestSupport.device();
		ActivityController<ActivityConfig> c = Robolectric.buildActivity(ActivityConfig.class).setup();
		click(c.get(), R.id.dof_key);
		// Recreation destroys and rebuilds the activity; the single-choice dialog must come back
		// with its checked row and with its answer reaching the new activity.
		c.recreate();
		assertEquals(1, choose(c.get(), 0));
		c.recreate();
		// After the second recreation the confirmation opened by the choice is back with its
		// message, and its OK still stores the setting.
		assertEquals(str(R.string.dlg_text_dof), ((TextView) dialog(c.get(), "DialogConfirm").findViewById(R.id.message)).getText().toString());
		answer(c.get(), "DialogConfirm", 0);
		assertTrue(prefs().getBoolean("config_dof", false));

		// backupDir empties the storage directory first, so this file is the only row in the list.
		Files.write(new File(backupDir(), "20240101120000_Lv3_user.dat").toPath(), "PlanetCore01 save\nlevel=3\n".getBytes(StandardCharsets.UTF_8));
		openList(c.get());
		c.recreate();
		((ListView) dialog(c.get(), "DialogLoad").findViewById(R.id.list)).performItemClick(null, 0, 0);
		TestSupport.idle();
		assertNotNull(dialog(c.get(), "RestoreConfirm"));
	}

	@Test
	public void multisampleConfirmsOnlyWhenTurnedOn() {
		ActivityConfig a = start();
		click(a, R.id.multisample_key);
		// Turning multisampling on asks for confirmation; a cancel leaves it off.
		assertEquals(R.drawable.bg_dialog_yellow, answer(a, "DialogConfirm", 1));
		assertFalse(prefs().getBoolean("config_multisample", true));
		assertEquals(R.drawable.checkmark_unchecked, mark(a, R.id.multisample_checkbox_key));
		click(a, R.id.multisample_key);
		answer(a, "DialogConfirm", 0);
		assertTrue(prefs().getBoolean("config_multisample", false));
		assertEquals(R.drawable.checkmark_checked, mark(a, R.id.multisample_checkbox_key));
		click(a, R.id.multisample_key);
		// Turning it off needs no confirmation dialog.
		assertNull(dialog(a, "DialogConfirm"));
		assertFalse(prefs().getBoolean("config_multisample", true));
		assertEquals(R.drawable.checkmark_unchecked, mark(a, R.id.multisample_checkbox_key));
	}

	@Test
	public void safeModeClearsHdrAndLocksIt() {
		// Committed before the activity starts so the screen reads it when it builds its rows.
		prefs().edit().putBoolean("config_hdr", true).commit();
		ActivityConfig a = start();
		assertTrue(a.findViewById(R.id.hdr_key).isEnabled());
		assertEquals(R.drawable.checkmark_checked, mark(a, R.id.hdr_checkbox_key));
		click(a, R.id.safe_key);
		assertTrue(prefs().getBoolean("safe_mode", false));
		assertFalse(prefs().getBoolean("config_hdr", true));
		assertEquals(R.drawable.checkmark_unchecked, mark(a, R.id.hdr_checkbox_key));
		// Safe mode clears HDR and disables its row; leaving safe mode enables the row again but
		// leaves HDR off until it is tapped.
		assertFalse(a.findViewById(R.id.hdr_key).isEnabled());
		click(a, R.id.safe_key);
		assertTrue(a.findViewById(R.id.hdr_key).isEnabled());
		click(a, R.id.hdr_key);
		assertTrue(prefs().getBoolean("config_hdr", false));
	}

	@Test
	public void resetWritesDefaultsAndAutoConfigsOnce() {
		// The stored extension list lacks half-float colour buffers, and the fps and contrast
		// values differ from their defaults, so the reset can be seen writing defaults and
		// choosing safe mode.
		prefs().edit().putString("GL_EXTENSIONS", "GL_OES_vertex_half_float").putBoolean("config_fps", true)
				.putInt("config_contrast", 259).commit();
		ActivityConfig a = start();
		click(a, R.id.reset_key);
		assertFalse(prefs().getBoolean("config_fps", true));
		assertEquals(R.drawable.checkmark_unchecked, mark(a, R.id.fps_checkbox_key));
		assertEquals(str(R.string.app_config_contrast_normal), text(a, R.id.contrast_summary_key));
		assertTrue(prefs().getBoolean("safe_mode", false));
		assertEquals(R.drawable.checkmark_checked, mark(a, R.id.safe_checkbox_key));
		// Safe mode set by the reset locks the HDR row as turning it on by hand does.
		assertFalse(a.findViewById(R.id.hdr_key).isEnabled());

		// once per install: a second reset leaves safe mode at its default
		click(a, R.id.reset_key);
		assertFalse(prefs().getBoolean("safe_mode", true));
		assertTrue(a.findViewById(R.id.hdr_key).isEnabled());

		// a fresh install whose GPU has half-float colour buffers is not put in safe mode
		prefs().edit().remove("auto_config").putString("GL_EXTENSIONS", "GL_EXT_color_buffer_half_float GL_x").commit();
		click(a, R.id.reset_key);
		assertFalse(prefs().getBoolean("safe_mode", true));
		// The automatic check records 1 under "auto_config" once it has run, which keeps a later
		// reset from running it again.
		assertEquals(1, prefs().getInt("auto_config", 0));
		// nor by the older settings screen's check
		prefs().edit().remove("auto_config").commit();
		ConfigActivity.AutoConfig(TestSupport.app());
		assertFalse(prefs().getBoolean("safe_mode", true));
	}

	@Test
	public void cacheSizeShownAndCleared() throws Exception {
		// A 300 KiB file in the cache: 307200 / 1048576 is about 0.29, shown as "0.3 MB".
		File big = new File(AppStorage.GetCacheDir(TestSupport.app()), "java_x_8x8.tga");
		big.getParentFile().mkdirs();
		Files.write(big.toPath(), new byte[300 * 1024]);
		ActivityConfig a = start();
		waitFor(a, R.id.cache_summary_key, "0.3 MB");
		click(a, R.id.cache_key);
		// Clearing deletes the cache files and the summary reads "0.0 MB" afterwards.
		waitFor(a, R.id.cache_summary_key, "0.0 MB");
		assertFalse(big.exists());
	}

	static File backupDir() {
		// Every file in the storage directory is deleted, so listings count only files the test
		// creates.
		File dir = new File(AppStorage.GetStorageDirectory(TestSupport.app()));
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		return dir;
	}

	static File gamedata(int level) throws Exception {
		File f = new File(AppStorage.GetLocalPath(TestSupport.app()));
		// A save with the header line, a level and a serial; the level is what backup names carry
		// as "Lv<n>".
		Files.write(f.toPath(), ("PlanetCore01 save\nlevel=" + level + "\nserial=1\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void backupCopiesGameDataUnderDatedName() throws Exception {
		File data = gamedata(5);
		ActivityConfig a = start();
		File dir = backupDir();
		// The summary shows the storage path with its placeholder filled in.
		assertFalse(text(a, R.id.backup_summary_key).contains("[path]"));
		click(a, R.id.backup_key);
		File[] made = dir.listFiles();
		assertEquals(1, made.length);
		// Backup names are fourteen digits of time, then the level from the game data, then
		// "_user.dat".
		assertTrue(made[0].getName(), made[0].getName().matches("\\d{14}_Lv5_user\\.dat"));
		assertTrue(Files.readString(made[0].toPath()).contains("level=5"));
		assertEquals(str(R.string.app_backup_success).replace("[path]", a.storageDirShort), ShadowToast.getTextOfLatestToast());
		// The toast shows the short storage path, which is the start of the backup directory's
		// path.
		assertTrue(dir.getPath().startsWith(a.storageDirShort));
		// A backup copies the game data and leaves the original in place.
		assertTrue(data.exists());
	}

	static ListView openList(ActivityConfig a) {
		click(a, R.id.restore_key);
		return (ListView) dialog(a, "DialogLoad").findViewById(R.id.list);
	}

	static String row(ListView list, int pos) {
		// Builds a row view from the adapter to read the label that would be shown.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.text1)).getText().toString();
	}

	@Test
	public void restoreAndDeleteFromTheListWithConfirmation() throws Exception {
		File data = gamedata(2);
		ActivityConfig a = start();
		File dir = backupDir();
		File old = new File(dir, "20240101120000_Lv3_user.dat");
		File auto = new File(dir, "20240105_Lv7_auto.dat");
		Files.write(old.toPath(), "PlanetCore01 save\nlevel=3\n".getBytes(StandardCharsets.UTF_8));
		Files.write(auto.toPath(), "PlanetCore01 save\nlevel=7\n".getBytes(StandardCharsets.UTF_8));
		// A file without the .dat ending is not listed, so the list has two rows.
		Files.write(new File(dir, "notes.txt").toPath(), new byte[1]);
		// Modification times give both the date in each label and the order, with the newer file
		// first.
		old.setLastModified(1704110400000L);
		auto.setLastModified(1704456000000L);
		SimpleDateFormat fmt = new SimpleDateFormat(str(R.string.gamedata_list_fmt));
		// Labels are the formatted time, two spaces, the level, and for automatic backups the
		// suffix in parentheses.
		String autoLabel = fmt.format(1704456000000L) + "  Lv7  (" + str(R.string.app_autobackup_suffix) + ")";
		String oldLabel = fmt.format(1704110400000L) + "  Lv3";

		ListView list = openList(a);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(autoLabel, row(list, 0));
		assertEquals(oldLabel, row(list, 1));

		// restore: a tap asks (caution); cancel keeps the game data, OK copies the backup over it
		list.performItemClick(null, 1, 1);
		TestSupport.idle();
		assertTrue(((TextView) dialog(a, "RestoreConfirm").findViewById(R.id.message)).getText().toString().contains(oldLabel));
		// Restore asks in a caution dialog; cancelling leaves the game data at level 2 and writes
		// no "ulp" preference.
		assertEquals(R.drawable.bg_dialog_yellow, answer(a, "RestoreConfirm", 1));
		assertTrue(Files.readString(data.toPath()).contains("level=2"));
		assertFalse(prefs().contains("ulp"));
		openList(a).performItemClick(null, 1, 1);
		TestSupport.idle();
		// OK copies the chosen backup over the game data, so it reads level 3, and "ulp" is
		// stored.
		answer(a, "RestoreConfirm", 0);
		assertTrue(Files.readString(data.toPath()).contains("level=3"));
		assertEquals(str(R.string.app_restore_success).replace("[path]", oldLabel), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().contains("ulp"));

		// delete: a long press asks (warning); cancel keeps the file, OK deletes it
		list = openList(a);
		// A long press on row 0, the automatic backup, asks in a warning dialog before deleting.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		TestSupport.idle();
		assertEquals(R.drawable.bg_dialog_red, answer(a, "DeleteConfirm", 1));
		assertTrue(auto.exists());
		list = openList(a);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		TestSupport.idle();
		answer(a, "DeleteConfirm", 0);
		assertFalse(auto.exists());
		// Only the chosen file is deleted; the other backup stays.
		assertTrue(old.exists());
		assertEquals(str(R.string.app_delete_success).replace("[path]", autoLabel), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Registers the package with the given version code in the shadow package manager, which the
	 * settings screen looks up when it starts.
	 */
	static void installHachuDen(int version) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.gmail.g30310.HachuDen01";
		info.versionCode = version;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(TestSupport.app().getPackageManager()).installPackage(info);
	}

	@Test
	public void helpHachuDenAndBack() {
		ActivityConfig a = start();
		assertEquals(View.GONE, a.findViewById(R.id.hachuden_config_key).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.hachuden_category_key).getVisibility());
		click(a, R.id.help_key);
		Intent help = next(a);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(Uri.parse(str(R.string.app_url)), help.getData());

		installHachuDen(499);
		// Version 499 keeps the row hidden and 500 shows it, so 500 is the lowest version that
		// counts.
		assertEquals(View.GONE, start().findViewById(R.id.hachuden_config_key).getVisibility());
		installHachuDen(500);
		ActivityConfig b = start();
		assertEquals(View.VISIBLE, b.findViewById(R.id.hachuden_config_key).getVisibility());
		click(b, R.id.hachuden_config_key);
		// The row starts that package's ConfigActivity.
		assertEquals("com.gmail.g30310.HachuDen01.ConfigActivity", next(b).getComponent().getClassName());

		// Back from the settings screen starts StartupActivity and finishes this screen.
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(StartupActivity.class.getName(), next(b).getComponent().getClassName());
		assertTrue(b.isFinishing());
	}

	@Test
	public void sendMailAttachesReportZip() throws Exception {
		gamedata(4);
		ActivityConfig a = start();
		click(a, R.id.sendmail_key);
		TextView help = (TextView) dialog(a, "DialogConfirm").findViewById(R.id.button1);
		// The mail confirmation's second button is a help button; it opens the mail help address
		// instead of composing.
		assertEquals(View.VISIBLE, help.getVisibility());
		assertEquals(str(R.string.app_menu_help), help.getText().toString());
		answer(a, "DialogConfirm", 1);
		assertEquals(Uri.parse(str(R.string.app_url_sendmail)), next(a).getData());

		click(a, R.id.sendmail_key);
		answer(a, "DialogConfirm", 0);
		Intent mail = next(a);
		// The send intent may come wrapped in a chooser, so it is unwrapped before checking.
		if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
			mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(str(R.string.app_sendmail_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is shared through the file provider authority; its file sits under the
		// cache's share folder and is a non-empty zip.
		assertEquals("com.gmail.g30310.planet.app01.fileprovider", zip.getAuthority());
		File shared = new File(TestSupport.app().getCacheDir(), "share/" + zip.getLastPathSegment());
		assertTrue(shared.getName().endsWith(".zip") && shared.length() > 0);
	}
}
