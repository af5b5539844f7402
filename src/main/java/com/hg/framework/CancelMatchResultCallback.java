/*
 * Receives the result of cancelling a turn-based match and reports it to MultiplayerManager under
 * the backend's id. The match id given at construction is the one reported; the id inside the
 * result only appears in the debug log.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.hg.framework.manager.MultiplayerManager;

class CancelMatchResultCallback implements ResultCallback<CancelMatchResult> {

	private final MultiplayerBackendGooglePlay backend;
	private final String matchId;

	CancelMatchResultCallback(MultiplayerBackendGooglePlay backend, String matchId) {
		this.backend = backend;
		this.matchId = matchId;
	}

	@Override
	public void onResult(CancelMatchResult result) {
		int statusCode = result.getStatus().getStatusCode();
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchCanceled()"
					+ "\n    Status Code: " + statusCode
					+ "\n    Match Identifier: " + result.getMatchId()
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Only STATUS_OK counts as success; any other status code fires the cancel failure event.
		if(statusCode == GamesStatusCodes.STATUS_OK) {
			MultiplayerManager.fireOnCancelMatchSuccess(backend.backendId, matchId);
		} else {
			MultiplayerManager.fireOnCancelMatchFailure(backend.backendId, matchId);
		}
	}

}
