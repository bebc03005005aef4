package com.google.android.gms.security;

import android.content.Context;

/**
 * Stand-in for Play services' ProviderInstaller (Play services are not rebuilt here): the JVM's
 * own security provider is already current, so there is nothing to install.
 */
public final class ProviderInstaller {
	private ProviderInstaller() {
	}

	public static void installIfNeeded(Context context) {
	}
}
