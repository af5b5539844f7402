/*
 * Handles the result of a rematch request. If the status is STATUS_OK and a match came back, the
 * new match is stored in matchesById, built natively with the flag true, and success fires with
 * its id. Otherwise failure fires with the old match id.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.hg.framework.manager.MultiplayerManager;

class RematchResultCallback implements ResultCallback<InitiateMatchResult> {

	private final MultiplayerBackendGooglePlay backend;
	private final String matchId;

	RematchResultCallback(MultiplayerBackendGooglePlay backend, String matchId) {
		this.backend = backend;
		this.matchId = matchId;
	}

	@Override
	public void onResult(InitiateMatchResult result) {
		int statusCode = result.getStatus().getStatusCode();
		TurnBasedMatch match = result.getMatch();
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchInitiated()"
					+ "\n    Status Code: " + statusCode
					+ "\n    Match: " + match
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A null match counts as failure even with STATUS_OK, because the success path needs its
		// id.
		if(match == null || statusCode != GamesStatusCodes.STATUS_OK) {
			MultiplayerManager.fireOnRequestRematchFailure(backend.backendId, matchId);
		} else {
			backend.matchesById.put(match.getMatchId(), match);
			backend.createNativeMatch(match, true);
			// Success reports the new match's id, while failure reports the id the rematch was
			// asked for.
			MultiplayerManager.fireOnRequestRematchSuccess(backend.backendId, match.getMatchId());
		}
	}

}
