/*
 * Reports the result of leaving a turn-based match. STATUS_OK fires leave success and any other
 * status fires leave failure, both for the match id given at construction. The returned match is
 * only logged, never stored.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LeaveMatchResult;
import com.hg.framework.manager.MultiplayerManager;

class LeaveMatchResultCallback implements ResultCallback<LeaveMatchResult> {

	private final MultiplayerBackendGooglePlay backend;
	/**
	 * This id is taken from the request rather than the result, so it is known even when the
	 * result's match is null.
	 */
	private final String matchId;

	LeaveMatchResultCallback(MultiplayerBackendGooglePlay backend, String matchId) {
		this.backend = backend;
		this.matchId = matchId;
	}

	@Override
	public void onResult(LeaveMatchResult result) {
		int statusCode = result.getStatus().getStatusCode();
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchLeft()"
					+ "\n    Status Code: " + statusCode
					+ "\n    Match: " + result.getMatch()
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(statusCode == GamesStatusCodes.STATUS_OK) {
			MultiplayerManager.fireOnLeaveMatchSuccess(backend.backendId, matchId);
		} else {
			MultiplayerManager.fireOnLeaveMatchFailure(backend.backendId, matchId);
		}
	}

}
