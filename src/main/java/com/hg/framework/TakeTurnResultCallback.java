/*
 * Handles the result of sending a turn in a Play Games turn-based match. On success it stores the
 * returned match in the backend's map by id, has the backend build its native match from it, and
 * reports success for the match id given at construction. Any other status reports failure.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;
import com.hg.framework.manager.MultiplayerManager;

class TakeTurnResultCallback implements ResultCallback<UpdateMatchResult> {

	private final MultiplayerBackendGooglePlay backend;
	private final String matchId;

	TakeTurnResultCallback(MultiplayerBackendGooglePlay backend, String matchId) {
		this.backend = backend;
		this.matchId = matchId;
	}

	@Override
	public void onResult(UpdateMatchResult result) {
		int statusCode = result.getStatus().getStatusCode();
		TurnBasedMatch resultMatch = result.getMatch();
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchUpdated()"
					+ "\n    Status Code: " + statusCode
					+ "\n    Match: " + resultMatch
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Status OK and code 5 both count as sent; resultMatch is checked for null, and success is
		// reported with the constructor's matchId either way.
		if(statusCode == GamesStatusCodes.STATUS_OK || statusCode == 5) {
			// we may need to create the match - might already exist
			if(resultMatch != null) {
				backend.matchesById.put(resultMatch.getMatchId(), resultMatch);
				backend.createNativeMatch(resultMatch, false);
			}
			MultiplayerManager.fireOnSendTurndataSuccess(backend.backendId, matchId);
		} else {
			MultiplayerManager.fireOnSendTurndataFailure(backend.backendId, matchId);
		}
	}

}
