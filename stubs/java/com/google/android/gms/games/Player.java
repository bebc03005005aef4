package com.google.android.gms.games;

/** Stand-in for Play Games' Player (Play Games is not rebuilt here). */
public interface Player {
	String getPlayerId();
}
