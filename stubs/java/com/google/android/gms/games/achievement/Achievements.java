package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Play Games' Achievements (Play Games is not rebuilt here). Unlocked ids are kept so
 * a run can read them.
 */
public class Achievements {
	public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	public final Set<String> unlocked = new LinkedHashSet<String>();

	public void unlock(GoogleApiClient client, String id) {
		if (!client.isConnected()) return;
		synchronized (unlocked) {
			unlocked.add(id);
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent(ACTION_VIEW);
	}
}
