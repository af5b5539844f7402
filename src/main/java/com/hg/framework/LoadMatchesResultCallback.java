/*
 * Handles the list of resumable turn-based matches. On any status other than STATUS_OK it fires
 * the failure event. Otherwise it counts pending invitations plus my-turn matches, freezes each
 * my-turn match into the backend's matchesById and native layer, and releases the buffers. It then
 * asks the backend for its pending match and fires success with that count.
 */
package com.hg.framework;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.hg.framework.manager.MultiplayerManager;

class LoadMatchesResultCallback implements ResultCallback<LoadMatchesResult> {

	private final MultiplayerBackendGooglePlay backend;

	LoadMatchesResultCallback(MultiplayerBackendGooglePlay backend) {
		this.backend = backend;
	}

	@Override
	public void onResult(LoadMatchesResult result) {
		int statusCode = result.getStatus().getStatusCode();
		LoadMatchesResponse matches = result.getMatches();
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onTurnBasedMatchesLoaded()"
					+ "\n    Status Code: " + statusCode
					+ "\n    Matches: " + matches
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if(statusCode != GamesStatusCodes.STATUS_OK) {
			MultiplayerManager.fireOnRequestResumableMatchesFailure(backend.backendId);
		} else {
			InvitationBuffer invites = matches.getInvitations();
			// validCount sums both buffers, so 2 invitations and 3 my-turn matches give 5. The
			// invitation buffer is closed at once, since only its count is used.
			int validCount = invites.getCount();
			invites.close();
			TurnBasedMatchBuffer matchesBuffer = matches.getMyTurnMatches();
			validCount += matchesBuffer.getCount();
			int matchCount = matchesBuffer.getCount();
			for(int i = 0; i < matchCount; i++) {
				TurnBasedMatch match = matchesBuffer.get(i);
				if(match != null) {
					// freeze copies the match out of the buffer, so it stays usable after
					// matchesBuffer.close and matches.release below.
					match = match.freeze();
					if(backend.debugLogsEnabled) {
						String participants = "";
						for(Participant participant : match.getParticipants()) {
							participants += "\n    Participant: " + participant.getParticipantId() + ", Status: " + participant.getStatus();
						}
						FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): got match " + i
								+ "\n    Match Identifier: " + match.getMatchId()
								+ participants);
					}
					backend.matchesById.put(match.getMatchId(), match);
					backend.createNativeMatch(match, false);
				}
			}
			matchesBuffer.close();
			matches.release();
			// This runs after every loaded match is in matchesById and before the success event
			// fires.
			backend.getPendingMatch();
			MultiplayerManager.fireOnRequestResumableMatchesSuccess(backend.backendId, validCount);
		}
	}

}
