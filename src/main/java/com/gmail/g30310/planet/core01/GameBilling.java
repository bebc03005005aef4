package com.gmail.g30310.planet.core01;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gmail.g30310.planet.util.IabHelper;
import com.gmail.g30310.planet.util.IabResult;
import com.gmail.g30310.planet.util.Inventory;
import com.gmail.g30310.planet.util.Purchase;

import java.util.Locale;

public class GameBilling {
	public interface Interface {
	    String OnGameBillingDebugTag();
	    boolean OnGameBillingIsApplicationDebuggable();
	    void OnGameBillingSendCommand(String text);
		void OnGameBillingWriteLogfile(String text);
	}

	public static final int ContentType_Itempack = 0;
	public static final int ContentType_Storage = 1;

	final static String PreferencesFlagFmt = "iab%d";
	final static String ContentTypeName[] = {
			"itempack",
			"storage"
	};
	final static String ContentFmt[] = {
			"itempack%04d",
			"storage%04d"
	};
	final static int RC_REQUEST = 10001;
	
	static String iabBase64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgZ6s4/8dEctdoO65Y9zECkh6RNHN5k8sLibUAFk7owcGNkSfdEilNOXsdfZLFRavmZxN/DTqAgAADGspTJwNkq+CggHnpKBkFTcvqeHzGCHk3sU6TVrREv36uA056lm5em9LkqcIxWBOEFqfYLQtgjS4pIHz9nLTWQHaKnpBpKoYgafogoYXXSEjv98/+eZ3U3vTX6AGJsNnSq1Gc6rE+PcjqCVeSqocy+LcVMNuaYjtoisCSjSPnZsr+RBRAsA76C5+QZ8FYO49Szy2uT7H5CttPxwJjPCE8HKxgqlvSjpv8ibOdvARQMXf48L+++5LQArlxIDZuH21bWyj+oPMQwIDAQAB";
	
	boolean _contentFlag[][] = new boolean[ContentFmt.length][5];
	int _contentCount[] = new int[ContentFmt.length];

	// The helper object
	IabHelper _iabHelper;

	String _iabJniResponse;
	Activity _owner = null;

	final Handler handler = new Handler();
	String _iabError = "";
	
	private Watchdog _watchdog = null;

	String _debugTag = "IAB";
	
	public GameBilling() {
		
	}
	
    boolean _IsApplicationDebuggable = false;
    private boolean IsApplicationDebuggable() {
        return  _IsApplicationDebuggable;
    }

	private Interface _Interface = null;
	
	private void OwnerWriteLog(String text) {
		if (_Interface == null) return;
		_Interface.OnGameBillingWriteLogfile(text);
	}
	
	private void SendCommand(String text) {
		if (_Interface == null) return;
		_Interface.OnGameBillingSendCommand(text);
	}
	
	private String GetDebugTag() {
		if (_Interface == null) return "IAB";
		return _Interface.OnGameBillingDebugTag();
	}
	
    public void Log_i(String s) {
        if (IsApplicationDebuggable()) Log.i(_debugTag, s);
    }
    
    public void Log_e(String s) {
    	if (IsApplicationDebuggable()) Log.e(_debugTag, s);
    }

	static public String PreferencesFlagName(int type) {
		return String.format(Locale.US, PreferencesFlagFmt, type);
	}


	// Listener called when the inventory query finishes
	IabHelper.QueryInventoryFinishedListener _iabGotInventoryListener = 
			new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log_i("Query inventory finished.");
			if (_iabHelper == null) return;
	
			if (result.isFailure()) {
				Log_e("Failed to query inventory: " + result);
				return;
			}
	
			Log_i("Query inventory was successful.");
	
			for (int t=0; t<ContentFmt.length; t++) {
				int count = 0;
				for (int u=0; u<_contentFlag[t].length; u++) {
					Purchase purchase = inventory.getPurchase(String.format(ContentFmt[t], u+1));
					if ((purchase == null) || (!IabVerifyDeveloperPayload(purchase))) {
						_contentFlag[t][u] = false;
					} else {
						_contentFlag[t][u] = true;
						count++;
					}
				}
				_contentCount[t] = count;
				if (IsApplicationDebuggable()) Log_i("IAB " + ContentTypeName[t] + " " + contentToString(t) + " (" + _contentCount[t] + ")");
			}
	
			handler.post(new Runnable() {
				public void run() {
					savePreferences(false);
				}
			});
	
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener _iabPurchaseFinishedListener = 
			new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log_i("Purchase finished: " + result + ", purchase: " + purchase);
	
			// if we were disposed of in the meantime, quit.
			if (_iabHelper == null) return;
	
			if (result.isFailure()) {
				_iabError = "Error purchasing: " + result;
				Log_e(_iabError);
				WriteLog("purchase failed: " + result.getMessage(), true);
				IabExit(result.getResponse());
				return;
			}
			if (!IabVerifyDeveloperPayload(purchase)) {
				_iabError = "Error purchasing. Authenticity verification failed.";
				WriteLog("purchase verification failed: (" + Integer.toString(result.getResponse()) + ")", true);
				Log_e(_iabError);
				return;
			}
	
			String sku = purchase.getSku();
			String orderId = purchase.getOrderId();
			Log_i("Purchase successful. " + sku + " (" + orderId + ")");
			WriteLog("purchase successful: " + sku + " (" + orderId + ")", true);
	
			handler.post(new Runnable() {
				public void run() {
					SetContentFlag(sku);
				}
			});
	
		}
	};


	void WriteLog(String text, boolean writeToWatchdog) {
		if (_owner == null) return;
		if ((_watchdog != null) && (writeToWatchdog)) _watchdog.Write(_owner.getApplicationContext(), text);
		OwnerWriteLog(text);
	}

	public void Create(Activity owner) {
		_owner = owner;

        try {
			_Interface = (Interface )owner;
			_debugTag = _Interface.OnGameBillingDebugTag();
			_IsApplicationDebuggable = _Interface.OnGameBillingIsApplicationDebuggable();
        } catch (ClassCastException e) {
            throw new ClassCastException("Don't implement GameBilling.Interface!");
        }

		_watchdog = new Watchdog(_owner.getApplicationContext(), GetDebugTag(), "billing");
		_watchdog.SetLogSizeMax(16 * 1024);
		Log_i("watchdog log: " + _watchdog.GetLogPath(0));

		loadPreferences();

		// Create the helper, passing it our context and the public key to verify signatures with
		_iabHelper = new IabHelper(_owner, iabBase64EncodedPublicKey);
		
		// enable debug logging (for a production application, you should set this to false).
		_iabHelper.enableDebugLogging(IsApplicationDebuggable(), GetDebugTag());
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result) {
		      if (result.isSuccess()) {
		         Log_i("Setup successful. Querying inventory.");
		         _iabHelper.queryInventoryAsync(_iabGotInventoryListener);
		      }
		      else {
		          _iabHelper = null;
		          Log_e("Problem setting up in-app billing: "
		               + result
		               + " (" + Integer.toString(result.getResponse()) + ")");
		      }
		   }
		});
		
	}

	public boolean ActivityResult(int requestCode, int resultCode, Intent data) {
		if (_iabHelper == null) return false;
		 return  _iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void Destroy() {
		Log_i("Destroying helper.");
		if (_iabHelper != null) {
			_iabHelper.dispose();
			_iabHelper = null;
		}
	}


	boolean LaunchPurchaseFlow(String text) {
		_iabJniResponse = text;
		if (_iabHelper == null) {
			handler.post(new Runnable() {
				public void run() {
					IabExit(-1);
				}
			});
			return false;
		}

		IniProfile recipe = new IniProfile(text);
		String sku = "";
		String type = recipe.getString("", "Content", "");
		for (int u=0; u<ContentTypeName.length; u++) {
			if (ContentTypeName[u].compareTo(type) == 0) {
				sku = MakeNextContentName(u);
				break;
			}
		}
		if (sku.isEmpty()) {
			WriteLog("purchase: empty", false);
			return false;
		}
		
		WriteLog("purchase: " + sku, true);
		Log_i("IabLaunchPurchaseFlow(" + sku + ")");

		_iabHelper.launchPurchaseFlow(_owner, sku, RC_REQUEST, _iabPurchaseFinishedListener, "");
		return true;
	}

	void loadPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_owner.getApplicationContext());
		for (int t=0; t<ContentFmt.length; t++) {
			String s = sharedPreferences.getString(PreferencesFlagName(t), "");
			stringToContent(t, s);
		}
	}

	void savePreferences(boolean force) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_owner.getApplicationContext());

		for (int t=0; t<ContentFmt.length; t++)
			if (sharedPreferences.getString(PreferencesFlagName(t), "").compareTo(contentToString(t)) != 0)
				force = true;

		if (force) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			String message = "";
			for (int t=0; t<ContentFmt.length; t++) {
				String value = contentToString(t);
				editor.putString(PreferencesFlagName(t), value);
				if (!message.isEmpty()) message = message + ", ";
				message = message + ContentTypeName[t] + "=" + value;
			}
			
			editor.apply();
			
			WriteLog("save: " + message, true);

			IniProfile iab = new IniProfile("[]\n=Config");
			toProfile(iab);
			WriteLog("save: " + iab.toString().replace("\n", " "), false);
			SendCommand(iab.toString());
		}
	}

	void toProfile(IniProfile umref) {
		for (int u=0; u<_contentCount.length; u++) umref.putInt("", String.format(Locale.US, "IAB%d", u), _contentCount[u]);
	}

	boolean IabVerifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		
		/*
		     * TODO: verify that the developer payload of the purchase is correct. It will be
		     * the same one that you sent when initiating the purchase.
		     *
		     * WARNING: Locally generating a random string when starting a purchase and
		     * verifying it here might seem like a good approach, but this will fail in the iabCase
		     * where the user purchases an item on one device and then uses your app on
		     * a different device, because on the other device you will not have access to the
		     * random string you originally generated.
		     *
		     * So a good developer payload has these characteristics:
		     *
		     * 1. If two different users purchase an item, the payload is different between them,
		     *    so that one user's purchase can't be replayed to another user.
		     *
		     * 2. The payload must be such that you can verify it even when the app wasn't the
		     *    one who initiated the purchase flow (so that items purchased by the user on
		     *    one device work on other devices owned by the user).
		     *
		     * Using your own server to store and verify developer payloads across app
		     * installations is recommended.
		*/

		return true;
	}

	String MakeNextContentName(int type) {
		for (int u=0; u<_contentFlag[type].length; u++) if (!_contentFlag[type][u]) return String.format(ContentFmt[type], u+1);
		return "";
	}

	void SetContentFlag(String sku) {
		for (int type=0; type<ContentFmt.length; type++) {
			for (int u=0; u<_contentFlag[type].length; u++) {
				if (sku.compareTo(String.format(ContentFmt[type], u+1)) != 0) continue;
				if (!_contentFlag[type][u]) {
					_contentFlag[type][u] = true;
					_contentCount[type]++;
					savePreferences(true);
				}
				return;
			}
		}
	}

	
	void IabExit(int code) {
		String text = "";
		
		switch (code) {
			case 0:
				text = "iab_result_ok";
				break;
			case 1:
				text = "idb_user_canceled";
				break;
			case 3:
				text = "BILLING_UNAVAILABLE";
				break;
			case 4:
				text = "iab_item_unavailable";
				break;
			case 5:
				text = "DEVELOPER_ERROR";
				break;
			case 6:
				text = "ERROR";
				break;
			case 7:
				text = "iab_item_already_owned";
				break;
			case 8:
				text = "NOT_OWNED";
				break;
			case -1:
				text = "iab_no_connection";
				break;
		}
		
		IniProfile iab = new IniProfile(_iabJniResponse);
		if (text.isEmpty()) {
			SendCommand(_iabJniResponse);
		} else {
			iab.putString("Dialog", "Text", text);
			iab.putInt("Dialog", "Button", 1);
			iab.putString("Button0", "Title", "dlg_button_ok");
			DialogConfirm.newInstance(iab).show(_owner.getFragmentManager(), "DialogConfirm");
		}
	}

	public int getContentFlagCount(int type) {
		if (type >= ContentFmt.length) return 0;
		return _contentCount[type];
	}

	void stringToContent(int type, String s) {
		int count = 0;
		for (int u=0; u<_contentFlag[type].length; u++) {
			boolean flag = (u < s.length() && s.charAt(u) != '0');
			_contentFlag[type][u] = flag;
			if (flag) count++;
		}
		_contentCount[type] = count;
	}

	String contentToString(int type) {
		String s = "";
		for (int u=0; u<_contentFlag[type].length; u++) {
			s = s + (_contentFlag[type][u] ? '1' : '0');
		}
		return s;
	}
}
