package com.google.android.gms.common.api;

/** Stand-in for Play services' OAuth Scope (Play services are not rebuilt here). */
public final class Scope {
	public final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}
}
