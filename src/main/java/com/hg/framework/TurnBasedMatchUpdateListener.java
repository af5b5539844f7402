/*
 * Forwards Play Games turn-based match updates for one backend to the multiplayer manager. A
 * received match is stored in the backend's map by id and built as a native match before the
 * manager hears of it; a removed match id is passed on as it is.
 */
package com.hg.framework;

import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.hg.framework.manager.MultiplayerManager;

class TurnBasedMatchUpdateListener implements OnTurnBasedMatchUpdateReceivedListener {

	private final MultiplayerBackendGooglePlay backend;

	TurnBasedMatchUpdateListener(MultiplayerBackendGooglePlay backend) {
		this.backend = backend;
	}

	@Override
	public void onTurnBasedMatchReceived(TurnBasedMatch match) {
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchReceived()"
					+ "\n    Match: " + match
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A null match is dropped without telling the manager.
		if(match != null) {
			backend.matchesById.put(match.getMatchId(), match);
			backend.createNativeMatch(match, false);
			MultiplayerManager.fireOnMatchReceived(backend.backendId, match.getMatchId());
		}
	}

	@Override
	public void onTurnBasedMatchRemoved(String matchId) {
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchRemoved()"
					+ "\n    Match Identifier: " + matchId
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Only the manager is told; the backend's map is not changed here.
		MultiplayerManager.fireOnMatchRemoved(backend.backendId, matchId);
	}

}
