package com.google.android.gms.common.api;

/** Stand-in for Play services' Api token (Play services are not rebuilt here). */
public final class Api {
	public final String name;

	public Api(String name) {
		this.name = name;
	}
}
