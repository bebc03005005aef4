/*
 * Tests GameActivity and its GameView under Robolectric by feeding engine messages through
 * TestSupport.respond and reading what the view passes back in TestSupport.engineLog. Replies
 * queued by dialogs reach the log only when TestSupport.frame hands the queue to the engine, so
 * the helper sent returns just the log growth across an action, an idle and a frame. The tests
 * cover toasts, floating score popups, confirm, menu, about and update dialogs, textures cached as
 * TGA files, Java-side commands, sound effects and music, screenshots, touch and back keys, saving
 * and automatic backups on pause, shutdown after stop, and information read from another installed
 * package.
 */
package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The game screen: the engine's messages, the main menu, the screenshot, saving and sound. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * A DialogMenu request whose $ parameters fill the About table: $RatingStar gives Rating,
	 * $RatingDay=3 "Days in a row=3", $CI=12 Items, $PS=3 Places, $CS=6 Storage, $Lv0=7 "Earlier
	 * planet=Lv 7", and the $Pl values the building, animal, tree and flower counts.
	 */
	static final String MENU = "[]\n=DialogMenu\n$CI=12\n$CS=6\n$Lv0=7\n$PS=3\n$PlAn=5\n$PlBu=2\n$PlFl=1\n$PlTr=3\n$RatingDay=3\n$RatingStar=****\n";

	static GameActivity game() {
		TestSupport.device();
		return TestSupport.startGame().get();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	}

	static Dialog dialog(Activity a, String tag) {
		DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
		return f == null ? null : f.getDialog();
	}

	/** What the engine received while run ran, after a frame handed the queue over. */
	static String sent(GameView view, Runnable run) {
		// The log length before the action marks where its output starts, so earlier traffic is
		// left out.
		int mark = TestSupport.engineLog().length();
		run.run();
		TestSupport.idle();
		TestSupport.frame(view);
		return TestSupport.engineLog().substring(mark);
	}

	static String click(GameView v, Dialog d, int id) {
		return sent(v, () -> d.findViewById(id).performClick());
	}

	static String toastText() {
		// The toast uses its own layout, so its text is read from the message view instead of the
		// toast's text.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	/** Score lines of the floating popups now on screen. */
	static List<String> floats(Activity a) {
		// Popups are separate windows; only attached views that have a score view count, each
		// reported as "score|text".
		List<String> out = new ArrayList<>();
		ShadowWindowManagerImpl wm = Shadow.extract(a.getWindowManager());
		for (View v : wm.getViews()) {
			TextView score = v.findViewById(R.id.score_key);
			if (score != null && v.isAttachedToWindow()) out.add(score.getText() + "|" + ((TextView) v.findViewById(R.id.text_key)).getText());
		}
		return out;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void toastShowsTheTextOfItsTagOrItsOwn() {
		GameView v = game().GetView();
		// Tag=GotItem picks the gotitem text and fills in $Item; Long=false gives a short toast.
		TestSupport.respond(v, "[]\n=Toast\nLong=false\nTag=GotItem\n$Item=an apple\n");
		assertEquals("You got an apple.", toastText());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		// Quoted text is expanded in place, and a toast without Long is shown long.
		TestSupport.respond(v, "[]\n=Toast\n$Who=Sam\nText=\"{#app_short_name} greets {$Who}\"\n");
		assertEquals("Planet greets Sam", toastText());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void getTextExpandsNamesAndValues() {
		Context c = TestSupport.app();
		IniProfile p = new IniProfile("[Param]\n$Count=4\n");
		// Quoted text expands {#name} from string resources and {$key} from the given section; an
		// unquoted value is taken as the name of a string resource.
		assertEquals("Planet: 4", App.getText(c, p, "Param", "\"{#app_short_name}: {$Count}\""));
		assertEquals("You got .", App.getText(c, p, "Param", "toast_gotitem_text"));
		// an unknown name is shown as it is, unexpanded; a failed {#name} stops all expansion
		assertEquals("no_such_text {$Count}", App.getText(c, p, "Param", "no_such_text {$Count}"));
		// The quotes are dropped but nothing is expanded, even the {$Count} that could have been.
		assertEquals("{$Count} {#no_such_text}", App.getText(c, p, "Param", "\"{$Count} {#no_such_text}\""));
	}

	@Test
	public void floatShowsScoreOrSizeBrieflyAtMostThreeAtOnce() {
		GameActivity a = game();
		GameView v = a.GetView();
		// float_text2 with $Score=120 shows "120|Great", and the popup is gone within 250 ms.
		TestSupport.respond(v, "[]\n=Float\nText=float_text2\nX=300\nY=400\n$Score=120\n");
		assertEquals("[120|Great]", floats(a).toString());
		TestSupport.idleFor(250);
		assertTrue(floats(a).isEmpty());
		for (int i = 1; i <= 4; i++)
			TestSupport.respond(v, "[]\n=Float\nText=float_text0\nX=300\nY=400\n$FishSize=12" + i + "\n");
		List<String> shown = floats(a);
		assertEquals(3, shown.size());
		// Only three popups stay; the fourth pushes out the oldest, 12.1.
		assertTrue(shown.toString(), shown.contains("12.4cm|Nice") && !shown.contains("12.1cm|Nice"));
	}

	@Test
	public void vibrateVibrates() {
		GameActivity a = game();
		TestSupport.respond(a.GetView(), "[]\n=Vibrate\n");
		// A Vibrate request vibrates for 30 ms.
		assertEquals(30, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void dialogConfirmSendsTheChosenButton() {
		GameActivity a = game();
		GameView v = a.GetView();
		// Button3 is left out and Button1 is disabled; Warning gives the red frame, and Icon=apple
		// puts that item's icon above the message.
		TestSupport.respond(v, "[]\n=DialogConfirm\nId=Sell\nWarning=true\n[Button0]\nTitle=dlg_button_ok\n[Button1]\nEnable=false\nTitle=\"Keep\"\n"
				+ "[Button2]\nTitle=dlg_button_cancel\n[Dialog]\nButton=3\nIcon=apple\nText=\"Sell {$Count} apples?\"\nTitle=\"Market\"\n[Param]\n$Count=4\n");
		Dialog d = dialog(a, "DialogConfirm");
		assertEquals("Market", ((TextView) d.findViewById(R.id.title)).getText().toString());
		assertEquals("Sell 4 apples?", ((TextView) d.findViewById(R.id.message)).getText().toString());
		assertEquals(View.GONE, d.findViewById(R.id.message2).getVisibility());
		assertEquals(com.gmail.g30310.planet.app01.R.drawable.gameitem_icon_apple,
				shadowOf(((TextView) d.findViewById(R.id.message)).getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals("Keep", ((TextView) d.findViewById(R.id.button1)).getText().toString());
		assertFalse(d.findViewById(R.id.button1).isEnabled());
		assertEquals(View.GONE, d.findViewById(R.id.button3).getVisibility());
		assertEquals(R.drawable.bg_dialog_red, shadowOf(d.findViewById(R.id.frame).getBackground()).getCreatedFromResId());
		String reply = click(v, d, R.id.button2);
		// The reply carries the request's Id and the index of the button pressed.
		assertTrue(reply, reply.contains("Id=Sell") && reply.contains("Result=2"));

		TestSupport.respond(v, "[]\n=DialogConfirm\nCaution=true\nWarning=true\n[Dialog]\nText=\"Sure?\"\n");
		Dialog d2 = dialog(a, "DialogConfirm");
		// With both Caution and Warning set the frame and buttons turn yellow, so caution takes
		// precedence.
		assertEquals(R.drawable.bg_dialog_yellow, shadowOf(d2.findViewById(R.id.frame).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.button_yellow, shadowOf(d2.findViewById(R.id.button0).getBackground()).getCreatedFromResId());
		// Cancelling the dialog answers Result=-1.
		assertTrue(sent(v, d2::cancel).contains("Result=-1"));
	}

	@Test
	public void menuAnswersTheEngine() {
		GameActivity a = game();
		GameView v = a.GetView();
		TestSupport.respond(v, MENU);
		// Screenshot replies Result=1 and collection Result=2.
		assertTrue(click(v, dialog(a, "DialogMenu"), R.id.button_screenshot).contains("Result=1"));
		TestSupport.respond(v, MENU);
		assertTrue(click(v, dialog(a, "DialogMenu"), R.id.button_collection).contains("Result=2"));
		TestSupport.respond(v, MENU);
		Dialog d = dialog(a, "DialogMenu");
		assertEquals(R.drawable.checkmark_unchecked, shadowOf(((android.widget.ImageView) d.findViewById(R.id.mute_checkbox_key)).getDrawable()).getCreatedFromResId());
		// Mute is handled on the Java side: it flips MuteSound and "config_mute" and answers -1;
		// the next menu shows the new state.
		assertTrue(click(v, d, R.id.button_mute).contains("Result=-1"));
		assertTrue(GameView.MuteSound);
		assertTrue(prefs().getBoolean("config_mute", false));
		TestSupport.respond(v, MENU);
		d = dialog(a, "DialogMenu");
		assertEquals(R.drawable.checkmark_checked, shadowOf(((android.widget.ImageView) d.findViewById(R.id.mute_checkbox_key)).getDrawable()).getCreatedFromResId());
		click(v, d, R.id.button_mute);
		assertFalse(GameView.MuteSound);
		TestSupport.respond(v, MENU);
		// Cancelling the menu also answers -1.
		assertTrue(sent(v, dialog(a, "DialogMenu")::cancel).contains("Result=-1"));
	}

	@Test
	public void menuOpensPlayGamesSettingsAndAsksForStorage() {
		GameActivity a = game();
		GameView v = a.GetView();
		TestSupport.respond(v, MENU);
		click(v, dialog(a, "DialogMenu"), R.id.button_play);
		// These two buttons open screens without a result for the engine; the settings intent
		// carries menu=false.
		assertEquals(ActivityGooglePlay.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		TestSupport.respond(v, MENU);
		click(v, dialog(a, "DialogMenu"), R.id.button_config);
		Intent config = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityConfig.class.getName(), config.getComponent().getClassName());
		assertFalse(config.getBooleanExtra("menu", true));

		// With storage writing denied, the screenshot button asks for the permission and sends no
		// result yet.
		shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TestSupport.respond(v, MENU);
		assertFalse(click(v, dialog(a, "DialogMenu"), R.id.button_screenshot).contains("Result="));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void aboutShowsRatingStatusChartAndVersion() throws Exception {
		GameActivity a = game();
		GameView v = a.GetView();
		TestSupport.respond(v, MENU);
		click(v, dialog(a, "DialogMenu"), R.id.button_about);
		Dialog d = dialog(a, "DialogAbout");
		TableLayout table = d.findViewById(R.id.tableLayout);
		StringBuilder rows = new StringBuilder();
		// Rows are joined as "label=value" so the whole table can be compared at once; the " = "
		// row is an empty spacer.
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			rows.append(((TextView) row.findViewById(R.id.rowtext1)).getText()).append('=')
					.append(((TextView) row.findViewById(R.id.rowtext2)).getText()).append('\n');
		}
		assertEquals("Rating=****\nDays in a row=3\nItems=12\nPlaces=3\nStorage=6\n = \nEarlier planet=Lv 7\n"
				+ "Buildings=2\nAnimals=5\nTrees=3\nFlowers=1\n", rows.toString());
		// The chart's icon array is private, so reflection checks that each icon was loaded.
		Field icons = DialogAboutView.class.getDeclaredField("mIcon");
		icons.setAccessible(true);
		for (Object icon : (Object[]) icons.get(d.findViewById(R.id.chart))) assertNotNull(icon);
		assertEquals("1.0.1", ((TextView) d.findViewById(R.id.version)).getText().toString());
	}

	@Test
	public void updateInfoShowsTheNotesSinceThePreviousVersion() throws Exception {
		// A stored previous package code of 7, version name 0.9 and notes index 1 make this start
		// count as an update.
		prefs().edit().putInt(GameActivity.PreferencesPackageCodeKey, 7).putString(GameActivity.PreferencesVersionNameKey, "0.9")
				.putInt(DialogUpdateInfo.DefCurrentKey, 1).commit();
		GameActivity a = game();
		GameView v = a.GetView();
		assertTrue(TestSupport.engineLog().contains("UD=1"));
		// The engine is told UD=1; the notes index moves to 3 and the old value, 1, becomes the
		// previous index.
		assertEquals(3, prefs().getInt(DialogUpdateInfo.DefCurrentKey, 0));
		assertEquals(1, prefs().getInt(DialogUpdateInfo.DefPreviousKey, 0));
		// The activity log records the current and previous versions.
		assertTrue(watchdog("activity").contains("VERSION: 1.0 1 (prev 0.9 7,"));
		TestSupport.respond(v, "[]\n=DialogUpdateInfo\n");
		Dialog d = dialog(a, "DialogUpdateInfo");
		// The message holds the notes newer than the previous index, one per line.
		assertEquals("New sounds and a quicker main menu.\nScreenshots show your level and the date.",
				((TextView) d.findViewById(R.id.message)).getText().toString());
		assertTrue(((TextView) d.findViewById(R.id.version)).getText().toString().startsWith("Planet 1.0"));
		assertTrue(sent(v, d::cancel).contains("Result=-1"));
	}

	@Test
	public void menuAndUpdateNotesAnswerWholeAfterTheScreenIsRecreated() {
		// Previous index 2 and current 3 leave a single line of notes, compared with two above.
		prefs().edit().putInt(DialogUpdateInfo.DefCurrentKey, 3).putInt(DialogUpdateInfo.DefPreviousKey, 2).commit();
		TestSupport.device();
		ActivityController<GameActivity> c = TestSupport.startGame();
		TestSupport.respond(c.get().GetView(), MENU);
		dialog(c.get(), "DialogMenu").findViewById(R.id.button_about).performClick();
		TestSupport.respond(c.get().GetView(), "[]\n=DialogUpdateInfo\nId=Notes\n");
		// Recreation must bring back the About dialog, the notes dialog and the menu under it,
		// each able to answer.
		c.recreate();
		GameView v = c.get().GetView();
		// The new view is given a surface size before its replies are read.
		v.onSurfaceChanged(null, 1080, 1920);
		TableLayout table = dialog(c.get(), "DialogAbout").findViewById(R.id.tableLayout);
		assertEquals("****", ((TextView) table.getChildAt(0).findViewById(R.id.rowtext2)).getText().toString());
		Dialog notes = dialog(c.get(), "DialogUpdateInfo");
		assertEquals("New sounds and a quicker main menu.", ((TextView) notes.findViewById(R.id.message)).getText().toString());
		// The notes' cancel reply still carries the Id from the request, so the request's data
		// survived recreation.
		assertTrue(sent(v, notes::cancel).contains("Id=Notes"));
		String reply = click(v, dialog(c.get(), "DialogMenu"), R.id.button_collection);
		// The menu's reply still names DialogMenu and the button pressed.
		assertTrue(reply, reply.contains("=DialogMenu") && reply.contains("Result=2"));
	}

	@Test
	public void textureIsRenderedOnceThenTakenFromTheCache() throws Exception {
		GameView v = game().GetView();
		// Textures are cached under "java_<name>_<width>x<height>.tga".
		File tga = new File(AppStorage.GetCacheDir(TestSupport.app()) + "java_apple_32x16.tga");
		TestSupport.respond(v, "[]\n=Tex\nn=apple\nwidth=32\nheight=16\n");
		// Rendering finishes later than the request, so frames are driven for up to 100 tries with
		// 20 ms sleeps until the path is sent.
		for (int i = 0; i < 100 && !TestSupport.engineLog().contains("p=" + tga.getPath()); i++) {
			Thread.sleep(20);
			TestSupport.frame(v);
		}
		assertTrue(TestSupport.engineLog().contains("p=" + tga.getPath()));
		// An 18-byte header and one byte per pixel: 18 + 32 * 16 = 530 bytes.
		assertEquals(18 + 32 * 16, tga.length());
		// The file is overwritten so the second request can be seen answering from the cache
		// without rewriting it.
		try (FileOutputStream out = new FileOutputStream(tga)) {
			out.write("kept".getBytes());
		}
		String reply = sent(v, () -> TestSupport.respond(v, "[]\n=Tex\nn=apple\nwidth=32\nheight=16\n"));
		assertTrue(reply.contains("p=" + tga.getPath() + "\n"));
		assertEquals("kept", read(tga));

		// a colour texture with alpha: left to right from the bottom row, as its header says
		Bitmap icon = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		icon.setPixel(0, 0, Color.RED);
		App.WriteTGA(icon, tga);
		byte[] b = Files.readAllBytes(tga.toPath());
		// In the TGA header byte 17 gives 8 alpha bits with both origin bits clear, so rows run
		// from the bottom.
		assertEquals(8, b[17]);
		// Pixels are stored blue, green, red, alpha, so the red pixel reads 0 at byte 18 and 255
		// at byte 20.
		assertEquals(0, b[18]);
		assertEquals((byte) 255, b[20]);
	}

	@Test
	public void configCommandOpensTheSettings() {
		GameActivity a = game();
		// "@config" opens the settings screen as the menu does, with menu=false.
		TestSupport.respond(a.GetView(), "@config");
		Intent config = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityConfig.class.getName(), config.getComponent().getClassName());
		assertFalse(config.getBooleanExtra("menu", true));
	}

	@Test
	public void javaSideCommandsAndIncludes() throws Exception {
		prefs().edit().putBoolean("config_hdr", true).commit();
		GameActivity a = game();
		GameView v = a.GetView();
		// ";@preference" stores boolean values; "maybe" is neither true nor false and stores
		// nothing.
		TestSupport.respond(v, ";@preference\nconfig_fps=true\nconfig_hdr=false\nconfig_rb=maybe\n");
		assertTrue(prefs().getBoolean("config_fps", false));
		assertFalse(prefs().getBoolean("config_hdr", true));
		assertFalse(prefs().contains("config_rb"));
		// ";@log" writes its text to the watchdog log named "game".
		TestSupport.respond(v, ";@log planet marker 42");
		assertTrue(watchdog("game").contains("planet marker 42"));
		File inc = new File(TestSupport.app().getCacheDir(), "inc.ini");
		Files.write(inc.toPath(), "[]\n=Toast\nText=\"included\"\n".getBytes());
		// "#include" reads the file and handles its content as if it had been sent.
		TestSupport.respond(v, "#include " + inc.getPath());
		assertEquals("included", toastText());
	}

	@Test
	public void soundEffectsThatTheEngineNamesPlayFromThePoolUnlessOffAndBgmFollowsItsSwitch() throws Exception {
		// Music is off in the preferences at start; EnableBgm is set after start so the music
		// switch can be checked on its own.
		prefs().edit().putBoolean("config_bgm", false).commit();
		GameView v = game().GetView();
		Field f = GameView.class.getDeclaredField("_soundPool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((android.media.SoundPool) f.get(v));
		Field bgm = SoundHelper.class.getDeclaredField("_bgmVolumeTo");
		bgm.setAccessible(true);
		try {
			GameView.EnableBgm = true;
			// The effect named by the engine is played from the sound pool on the next frame.
			v.SendCommandEx("se,good.ogg");
			TestSupport.frame(v);
			assertTrue(pool.wasResourcePlayed(R.raw.good));
			assertEquals(1f, bgm.getFloat(v._soundHelper), 0);
			GameView.MuteSound = true;
			TestSupport.respond(v, ";@bgm\nname=jump.ogg\n");
			// With sound muted, a music request moves the target volume to 0.
			assertEquals(0f, bgm.getFloat(v._soundHelper), 0);
			GameView.MuteSound = false;
			GameView.EnableSe = false;
			v.SendCommandEx("se,jump.ogg");
			TestSupport.frame(v);
			assertFalse(pool.wasResourcePlayed(R.raw.jump));
		} finally {
			// The static switches are put back so later tests start with sound on.
			GameView.MuteSound = false;
			GameView.EnableSe = true;
		}
	}

	/** The device's MediaStore as an app targeting SDK 28 sees it: rows may name their file. */
	public static class LegacyMediaStore extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<>();
		public boolean onCreate() { return true; }
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoIsSavedAsJpegWithTheErrorCaptionAndOpened() throws Exception {
		GameActivity a = game();
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
		LegacyMediaStore.rows.clear();
		// Every media file reports a 150 ms length, so the shutter sound is still playing when
		// checked.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
		// The Photo section supplies the values for the caption drawn on the capture.
		TestSupport.respond(a.GetView(), ";@photo\n[Photo]\n$Lv=5\n$Exp=40\n$Date=2026/12/16\n$Days=3\n");
		File[] shots = dir.listFiles();
		assertEquals(1, shots.length);
		byte[] jpeg = Files.readAllBytes(shots[0].toPath());
		// A ".JPG" name, and the file starts with the JPEG marker bytes FF D8.
		assertTrue(shots[0].getName().endsWith(".JPG") && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
		// the GL pixels read back blank here, so the capture carries the red error text
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		boolean red = false;
		// Every second pixel of the top 400 rows is scanned for strong red.
		for (int y = 0; y < 400 && !red; y += 2)
			for (int x = 0; x < shot.getWidth() && !red; x += 2) {
				int p = shot.getPixel(x, y);
				red = Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80;
			}
		assertTrue(red);
		assertEquals(shots[0].getPath(), LegacyMediaStore.rows.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals("image/jpeg", LegacyMediaStore.rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		// The viewer opens the content URI returned by the insert.
		assertEquals("content://media/external/images/media/1", viewer.getDataString());
		// the shutter sound plays from the package's assets
		Field f = SoundHelper.class.getDeclaredField("_mediaPlayerController");
		f.setAccessible(true);
		Object players = f.get(a.GetView()._soundHelper);
		// The shutter player is the second entry of the controller's players.
		android.media.MediaPlayer shutter = ((android.media.MediaPlayer[]) players.getClass().getField("_players").get(players))[1];
		assertTrue(shutter.isPlaying());
	}

	@Test
	public void touchPinchAndBackReachTheEngine() {
		GameActivity a = game();
		GameView v = a.GetView();
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		// Two pointers 300 px apart that move to 400 px apart; the pinch reports the change,
		// 100.0.
		MotionEvent.PointerCoords[] at = {coords(100, 200), coords(400, 200)};
		MotionEvent.PointerCoords[] wider = {coords(100, 200), coords(500, 200)};
		String got = sent(v, () -> {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 110, 210, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_2_DOWN, 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, props, wider, 0, 0, 1, 1, 0, 0, 0, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_2_UP, 2, props, wider, 0, 0, 1, 1, 0, 0, 0, 0));
		});
		// drags go to the engine at once, the rest with the next frame
		assertTrue(got, got.startsWith("drag 110,210\ncommand touch,100,200\ncommand touch,100,200\ncommand pinch,100.0\ncommand touch_up,100,200\n"));
		// Back is not consumed: the engine gets key 4, the code for back, and the task moves to
		// the back.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(TestSupport.engineLog().endsWith("key 4\n"));
		assertTrue(shadowOf(a).isTaskMovedToBack());
	}

	static MotionEvent.PointerCoords coords(float x, float y) {
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = x;
		c.y = y;
		return c;
	}

	@Test
	public void pauseSavesWithTheNextSerialAndBacksUpOncePerDay() throws Exception {
		// Game data saved with serial 999 and a matching stored serial; after 999 the next serial
		// is 0.
		Files.write(new File(TestSupport.app().getFilesDir(), "gamedata.dat").toPath(), "PlanetCore01 save\nlevel=5\nserial=999\n".getBytes());
		prefs().edit().putInt("write_serial", 999).commit();
		TestSupport.device();
		File dir = new File(AppStorage.GetStorageBackupDirectory(TestSupport.app()));
		for (File old : dir.listFiles()) old.delete();
		// Thirty automatic backups already exist; adding today's removes the name that sorts
		// first, keeping thirty.
		for (int day = 10; day < 40; day++) new File(dir, "202001" + day + "_Lv3_auto.dat").createNewFile();
		ActivityController<GameActivity> c = TestSupport.startGame();
		c.pause();
		assertTrue(TestSupport.engineLog().contains("save level=5 serial=0\n"));
		assertEquals(0, prefs().getInt("write_serial", -1));
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "_Lv5_auto.dat";
		assertTrue(new File(dir, today).exists());
		assertFalse(new File(dir, "20200110_Lv3_auto.dat").exists());
		assertEquals(30, dir.listFiles().length);
		// A second pause on the same day leaves the day's automatic backup unchanged.
		Files.write(new File(dir, today).toPath(), "first".getBytes());
		c.resume().pause();
		assertEquals("first", read(new File(dir, today)));
	}

	@Test
	public void noAutomaticBackupBelowLevelTwo() {
		TestSupport.device();
		File dir = new File(AppStorage.GetStorageBackupDirectory(TestSupport.app()));
		for (File old : dir.listFiles()) old.delete();
		TestSupport.startGame().pause();
		// A new game saves level 1 with serial 1, and nothing below level 2 is backed up.
		assertTrue(TestSupport.engineLog().contains("save level=1 serial=1\n"));
		assertEquals(0, dir.listFiles().length);
	}

	@Test
	public void stopShutsDownAndFinishesAfterTheFade() {
		TestSupport.device();
		ActivityController<GameActivity> c = TestSupport.startGame();
		// Stop does not finish the activity at once; it finishes once the 800 ms wait for the fade
		// is over.
		c.pause().stop();
		assertFalse(c.get().isFinishing());
		TestSupport.idleFor(800);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void earlierGameInfoIsAskedOnceAndPassedToTheEngine() {
		// Installing the other package at version 500 makes the game ask it for its information at
		// start.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.gmail.g30310.HachuDen01";
		other.versionCode = 500;
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(TestSupport.app().getPackageManager()).installPackage(other);
		GameActivity a = game();
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.gmail.g30310.HachuDen01.GameInfoActivity", ask.getComponent().getClassName());
		// The result's keys reach the engine as PC, PE, PF, PL, PWa and PWe, and the level is also
		// stored in the preferences.
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("result", "[]\nct=2020-01-02\nex=1234\nfi=4\nlv=7\nwa=3\nwe=5\n"));
		assertEquals("7", prefs().getString(GameActivity.PrefKey_PreGameLev, ""));
		GameActivity again = game();
		// The stored level means a second start does not ask again.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
		assertTrue(TestSupport.engineLog().contains("PC=2020-01-02\nPE=1234\nPF=4\nPL=7\nPWa=3\nPWe=5\n"));
	}

	static String watchdog(String name) throws Exception {
		// Joins every log file in the storage log directory whose name starts with the given name
		// and an underscore.
		StringBuilder all = new StringBuilder();
		for (File f : new File(AppStorage.GetStorageLogDirectory(TestSupport.app())).listFiles())
			if (f.getName().startsWith(name + "_")) all.append(read(f));
		return all.toString();
	}
}
