/*
 * Receives the result of starting a turn-based match. On success it records the match in the
 * backend's matchesById, has the backend build the native match with false as its flag, and fires
 * the start success event with the match's id. Otherwise it fires the start failure event, also
 * with false.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.hg.framework.manager.MultiplayerManager;

class CreateMatchResultCallback implements ResultCallback<InitiateMatchResult> {

	private final MultiplayerBackendGooglePlay backend;

	CreateMatchResultCallback(MultiplayerBackendGooglePlay backend) {
		this.backend = backend;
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
		// A missing match counts as a failure even with STATUS_OK, because the success path needs
		// its id.
		if(match == null || statusCode != GamesStatusCodes.STATUS_OK) {
			MultiplayerManager.fireOnStartTurnbasedGameFailure(backend.backendId, false);
		} else {
			// Stored before the success event, so a listener looking the id up finds the match.
			backend.matchesById.put(match.getMatchId(), match);
			backend.createNativeMatch(match, false);
			MultiplayerManager.fireOnStartTurnbasedGameSuccess(backend.backendId, match.getMatchId());
		}
	}

}
