package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * Stand-in for Play services' ConnectionResult (Play services are not rebuilt here): the outcome
 * of a GoogleApiClient.connect() that failed, with the sign-in resolution a user would walk
 * through.
 */
public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;
	/** Action of the sign-in screen that startResolutionForResult opens. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	private final int _errorCode;

	public ConnectionResult(int errorCode) {
		_errorCode = errorCode;
	}

	public int getErrorCode() {
		return _errorCode;
	}

	public boolean hasResolution() {
		return _errorCode == SIGN_IN_REQUIRED;
	}

	/** Opens the sign-in screen; answering it signs the local player in. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		com.google.android.gms.common.api.GoogleApiClient.SignInRequired = false;
		activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
	}

	@Override
	public String toString() {
		return "ConnectionResult{statusCode=" + _errorCode + "}";
	}
}
