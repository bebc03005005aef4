package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play Games' Leaderboards (Play Games is not rebuilt here). Submitted scores are
 * kept, the best per leaderboard, so a run can read them.
 */
public class Leaderboards {
	public static final String ACTION_VIEW = "com.google.android.gms.games.VIEW_LEADERBOARD";
	public static final String EXTRA_ID = "leaderboardId";

	public final Map<String, Long> submitted = new LinkedHashMap<String, Long>();

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		if (!client.isConnected()) return;
		synchronized (submitted) {
			Long best = submitted.get(leaderboardId);
			if (best == null || best < score) submitted.put(leaderboardId, score);
		}
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent(ACTION_VIEW).putExtra(EXTRA_ID, leaderboardId);
	}
}
