/*
 * Exercises in-app purchases under Robolectric: ownership flags kept in default preferences as
 * five-character strings, "iab0" for item packs and "iab1" for storage, the engine's IABDialog
 * request from the game screen, the settings screen's shop dialog, and the texts shown for failed
 * purchase codes. Each test sets the answer of the next purchase with
 * IabHelper.SetNextPurchaseResponse before acting, and tearDown puts back the unavailable answer,
 * so a success code set in one test does not carry into the next. The helpers find open
 * DialogFragments by tag, click their buttons and then idle the main looper so the listeners' work
 * has run before anything is asserted.
 */
package com.gmail.g30310.planet.core01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.gmail.g30310.planet.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * An engine message in the game's INI-like text: an empty section header, "=IABDialog" naming
	 * the request, and Content choosing the product line, here the item packs.
	 */
	static final String BUY_ITEMPACK = "[]\n=IABDialog\nContent=itempack\n";

	/**
	 * Runs after every test because the next purchase response is static state shared by all tests
	 * in the run.
	 */
	@After
	public void tearDown() {
		IabHelper.SetNextPurchaseResponse(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(TestSupport.app());
	}

	/**
	 * Counts the characters that are not "0", which equals the number of packs owned once flags
	 * are stored as 0/1; for example "11000" gives 2.
	 */
	static int owned(String flags) {
		return flags.replace("0", "").length();
	}

	/** The open DialogConfirm's message, or null when none is showing. */
	static String dialogText(Activity activity, String tag) {
		// Null covers three cases: no fragment with that tag, a fragment without a dialog, or a
		// dialog that has been dismissed.
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		if (f == null || f.getDialog() == null || !f.getDialog().isShowing()) return null;
		return ((TextView) f.getDialog().findViewById(R.id.message)).getText().toString();
	}

	static void clickDialogButton(Activity activity, String tag, int id) {
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		f.getDialog().findViewById(id).performClick();
		// Idles so the button's listener, and any dialog it opens or closes, has finished before
		// the caller asserts.
		TestSupport.idle();
	}

	@Test
	public void gameScreenSetupStoresInventoryAndTellsEngine() {
		TestSupport.device();
		// no purchase of storage goes through the stand-in in these tests, so the inventory owns none
		prefs().edit().putString("iab1", "11111").apply();
		// Starting the game resets "iab1" to the inventory's flags, which here own nothing, while
		// "iab0" is written back as five characters.
		TestSupport.startGame();
		assertEquals("00000", prefs().getString("iab1", ""));
		assertEquals(5, prefs().getString("iab0", "").length());
		// The engine receives the recounted totals in its Config block, so the count written here
		// must match the stored flags.
		assertTrue(TestSupport.engineLog().contains("=Config\nIAB0=" + owned(prefs().getString("iab0", "")) + "\nIAB1=0\n"));
	}

	@Test
	public void iabDialogSavesThenBuysNextItempack() {
		TestSupport.device();
		GameView view = TestSupport.startGame().get().GetView();
		int before = owned(prefs().getString("iab0", ""));
		// Response 0 makes the next purchase succeed.
		IabHelper.SetNextPurchaseResponse(0);
		TestSupport.respond(view, BUY_ITEMPACK);
		// The frame hands queued replies to the engine, so the save and Config lines appear in the
		// log only after it.
		TestSupport.frame(view);
		String flags = prefs().getString("iab0", "");
		assertEquals(before + 1, owned(flags));
		// Packs are bought in order, so the new flag sits at the index equal to the earlier count;
		// with two owned ("11000") the purchase sets index 2.
		assertEquals('1', flags.charAt(before));
		String log = TestSupport.engineLog();
		// The order checked is the request, then a save of the game, then a Config carrying the
		// new count; each search starts from the request so older lines in the log are not
		// matched.
		int request = log.lastIndexOf("command respond,[]\n=IABDialog");
		int saved = log.indexOf("\nsave level=", request);
		int config = log.indexOf("=Config\nIAB0=" + (before + 1) + "\n", request);
		assertTrue(log, request >= 0 && saved > request && config > saved);
	}

	@Test
	public void failedPurchaseShowsTextOfItsCode() {
		TestSupport.device();
		GameActivity activity = TestSupport.startGame().get();
		GameView view = activity.GetView();
		// Each purchase code is paired with the text the confirm dialog shows; code 3 has no
		// friendly text and shows its response name.
		Object[][] cases = {
				{1, "The purchase was canceled."},
				{3, "BILLING_UNAVAILABLE"},
				{4, "This item is not available right now."},
				{7, "You already own this item."}};
		for (Object[] c : cases) {
			IabHelper.SetNextPurchaseResponse((Integer) c[0]);
			TestSupport.respond(view, BUY_ITEMPACK);
			assertEquals(c[1], dialogText(activity, "DialogConfirm"));
			// Button 0 closes the error dialog; the following assertion checks that nothing is
			// left open before the next case.
			clickDialogButton(activity, "DialogConfirm", R.id.button0);
			assertNull(dialogText(activity, "DialogConfirm"));
		}
		TestSupport.frame(view);
		// Code 7 is also reported to the engine as a dialog result, with the text key
		// iab_item_already_owned.
		assertTrue(TestSupport.engineLog().contains("[Dialog]\nButton=1\nResult=0\nText=iab_item_already_owned\n"));

		// a code without a text sends the request back unchanged, with no dialog
		IabHelper.SetNextPurchaseResponse(2);
		TestSupport.respond(view, BUY_ITEMPACK);
		assertNull(dialogText(activity, "DialogConfirm"));
		TestSupport.frame(view);
		// The request comes back to the engine exactly as it was sent, as the last command in the
		// log.
		assertTrue(TestSupport.engineLog().endsWith("command " + BUY_ITEMPACK + "\n"));

		// without the helper the purchase cannot start: no connection
		activity._billing.Destroy();
		TestSupport.respond(view, BUY_ITEMPACK);
		// With the billing helper destroyed, the request ends at the no-connection text instead of
		// a purchase code's text.
		assertEquals("Cannot reach the store. Please try again later.", dialogText(activity, "DialogConfirm"));
	}

	/**
	 * Opens the settings screen and taps the shop row, leaving the shop's DialogConfirm open for
	 * the caller.
	 */
	static ActivityConfig openShop() {
		TestSupport.device();
		ActivityConfig a = Robolectric.buildActivity(ActivityConfig.class).setup().get();
		TestSupport.idle();
		a.findViewById(R.id.iab_key).performClick();
		TestSupport.idle();
		return a;
	}

	static View dialogView(Activity a, int id) {
		return ((DialogFragment) a.getFragmentManager().findFragmentByTag("DialogConfirm")).getDialog().findViewById(id);
	}

	@Test
	public void settingsShopBuysNextPack() throws Exception {
		GooglePlayTest.logDir();
		ActivityConfig a = openShop();
		int before = owned(prefs().getString("iab0", ""));
		// Each pack owned adds six slots: for two item packs and no storage packs the text reads
		// "Extra backpack slots: 12\nExtra storage slots: 0".
		assertEquals("Extra backpack slots: " + before * 6 + "\nExtra storage slots: " + owned(prefs().getString("iab1", "")) * 6, dialogText(a, "DialogConfirm"));
		IabHelper.SetNextPurchaseResponse(0);
		// Button 0 buys the next item pack, button 1 the next storage pack, and button 2 closes
		// the shop.
		clickDialogButton(a, "DialogConfirm", R.id.button0);
		assertEquals(before + 1, owned(prefs().getString("iab0", "")));
		a.findViewById(R.id.iab_key).performClick();
		TestSupport.idle();
		assertTrue(dialogText(a, "DialogConfirm").startsWith("Extra backpack slots: " + (before + 1) * 6 + "\n"));
		// storage: the flow starts for storage0001 and the stand-in answers unavailable
		clickDialogButton(a, "DialogConfirm", R.id.button1);
		assertEquals("BILLING_UNAVAILABLE", dialogText(a, "DialogConfirm"));
		clickDialogButton(a, "DialogConfirm", R.id.button0);
		// The billing log names the product the flow started for, storage0001 when no storage
		// packs are owned.
		assertTrue(GooglePlayTest.log("billing_").contains("purchase: storage0001"));
		a.findViewById(R.id.iab_key).performClick();
		TestSupport.idle();
		clickDialogButton(a, "DialogConfirm", R.id.button2);
		assertNull(dialogText(a, "DialogConfirm"));
		// Closing with button 2 buys nothing, so the item pack count stays at its value after the
		// one purchase.
		assertEquals(before + 1, owned(prefs().getString("iab0", "")));
	}

	@Test
	public void packButtonOffOnceFiveOwned() {
		ActivityConfig a = openShop();
		clickDialogButton(a, "DialogConfirm", R.id.button2);
		// stringToContent sets the flags directly, with no purchase: five item packs and one
		// storage pack give 30 and 6 slots.
		a._billing.stringToContent(0, "11111");
		a._billing.stringToContent(1, "01000");
		a.findViewById(R.id.iab_key).performClick();
		TestSupport.idle();
		assertEquals("Extra backpack slots: 30\nExtra storage slots: 6", dialogText(a, "DialogConfirm"));
		// With every item pack owned there is no next pack to sell, so its button is disabled
		// while the storage button stays on.
		assertFalse(dialogView(a, R.id.button0).isEnabled());
		assertTrue(dialogView(a, R.id.button1).isEnabled());
	}

	@Test
	public void otherResultsStillReachSettings() {
		// a purchase flow gives the helper its request code (the stand-in answers unavailable)
		ActivityConfig a = openShop();
		// The first click starts a purchase, which fails, and the second closes the error dialog
		// that failure opens.
		clickDialogButton(a, "DialogConfirm", R.id.button0);
		clickDialogButton(a, "DialogConfirm", R.id.button0);
		a.findViewById(R.id.auto_backup_key).performClick();
		TestSupport.idle();
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		// The auto-backup row waits for an account chooser result; seeing it saved shows that
		// results not meant for billing still reach the settings screen after a purchase flow has
		// run.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
		assertFalse(AppOnlineBackup.GetAutoBackup(a).isEmpty());
	}

	@Test
	public void flagsAndNextProduct() {
		GameBilling billing = new GameBilling();
		// Any character other than "0" counts as owned and short strings are padded with "0" to
		// five places, so "1x0" becomes "11000".
		billing.stringToContent(0, "1x0");
		assertEquals("11000", billing.contentToString(0));
		// The next product is named by the 1-based position of the first unowned flag, four digits
		// wide: index 2 gives itempack0003.
		assertEquals("itempack0003", billing.MakeNextContentName(0));
		billing.stringToContent(1, "");
		assertEquals("00000", billing.contentToString(1));
		assertEquals("storage0001", billing.MakeNextContentName(1));
		billing.stringToContent(1, "11111");
		// When all five are owned there is no next product, and the name is empty.
		assertEquals("", billing.MakeNextContentName(1));
	}
}
