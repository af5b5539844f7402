/*
 * Receives the result of a match cancel request but reports it as the outcome of finishing the
 * match. It fires MultiplayerManager's finish events under the backend's id, for the match id
 * given at construction.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.hg.framework.manager.MultiplayerManager;

class CancelOnFinishResultCallback implements ResultCallback<CancelMatchResult> {

	private final MultiplayerBackendGooglePlay backend;
	private final String matchId;

	CancelOnFinishResultCallback(MultiplayerBackendGooglePlay backend, String matchId) {
		this.backend = backend;
		this.matchId = matchId;
	}

	@Override
	public void onResult(CancelMatchResult result) {
		int statusCode = result.getStatus().getStatusCode();
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchUpdated()"
					+ "\n    Status Code: " + statusCode
					+ "\n    Match Identifier: " + result.getMatchId()
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// STATUS_OK fires finish success and every other code fires finish failure. The id from
		// the result is used only in the log.
		if(statusCode == GamesStatusCodes.STATUS_OK) {
			MultiplayerManager.fireOnFinishMatchSuccess(backend.backendId, matchId);
		} else {
			MultiplayerManager.fireOnFinishMatchFailure(backend.backendId, matchId);
		}
	}

}
