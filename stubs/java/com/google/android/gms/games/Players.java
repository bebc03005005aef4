package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Play Games' Players: the local player once the client has signed in. */
public class Players {
	public Player getCurrentPlayer(GoogleApiClient client) {
		if (!client.isConnected()) return null;
		return new Player() {
			@Override
			public String getPlayerId() {
				return "local";
			}
		};
	}
}
