/*
 * Handles the result of finishing a turn-based match on Google Play Games. On STATUS_OK it stores
 * any returned match in the backend's matchesById under the match's own id, rebuilds the native
 * match from it, and reports success. Any other status reports failure. Both events carry the
 * match id given at construction.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.FinishMatchResult;
import com.hg.framework.manager.MultiplayerManager;

class FinishMatchResultCallback implements ResultCallback<FinishMatchResult> {

	private final MultiplayerBackendGooglePlay backend;
	/**
	 * This is the id the finish was requested for. It is reported to MultiplayerManager even when
	 * the result carries no match.
	 */
	private final String matchId;

	FinishMatchResultCallback(MultiplayerBackendGooglePlay backend, String matchId) {
		this.backend = backend;
		this.matchId = matchId;
	}

	@Override
	public void onResult(FinishMatchResult result) {
		int statusCode = result.getStatus().getStatusCode();
		TurnBasedMatch resultMatch = result.getMatch();
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchUpdated()"
					+ "\n    Status Code: " + statusCode
					+ "\n    Match: " + resultMatch
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(statusCode == GamesStatusCodes.STATUS_OK) {
			if(resultMatch != null) {
				backend.matchesById.put(resultMatch.getMatchId(), resultMatch);
				// This callback passes false, while RematchResultCallback passes true for its
				// newly started match.
				backend.createNativeMatch(resultMatch, false);
			}
			MultiplayerManager.fireOnFinishMatchSuccess(backend.backendId, matchId);
		} else {
			MultiplayerManager.fireOnFinishMatchFailure(backend.backendId, matchId);
		}
	}

}
