/*
 * Relays Google Play invitation events to MultiplayerManager under the backend's id, and logs each
 * one when debug logs are on.
 */
package com.hg.framework;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.hg.framework.manager.MultiplayerManager;

class InvitationReceivedListener implements OnInvitationReceivedListener {

	private final MultiplayerBackendGooglePlay backend;

	InvitationReceivedListener(MultiplayerBackendGooglePlay backend) {
		this.backend = backend;
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onInvitationReceived()"
					+ "\n    Invitation: " + invitation
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// An invitation without an inviter is dropped. Otherwise the inviter is resolved to a
		// native player id, and the event fires only if that id is non-null.
		if(invitation.getInviter() != null) {
			// create inviter
			String inviterIdentifier = backend.resolveNativePlayerId(invitation.getInviter(), null);
			if(inviterIdentifier != null) {
				MultiplayerManager.fireOnInvitationReceived(backend.backendId, inviterIdentifier);
			}
		}
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
		if(backend.debugLogsEnabled) {
			FrameworkWrapper.logDebug("MultiplayerBackendGooglePlay(" + backend.backendId + "): onInvitationRemoved()"
					+ "\n    Invitation Identifier: " + invitationId
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// A removal carries only the invitation id, which is passed on without any lookup.
		MultiplayerManager.fireOnInvitationRemoved(backend.backendId, invitationId);
	}

}
