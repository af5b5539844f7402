/*
 * Stand-in for Google Play Games services' invitations API
 * (com.google.android.gms.games.multiplayer.Invitations, reached as Games.Invitations): the
 * invitation listener of each games client, told while that client is connected.
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Invitations {
	private final Map<GoogleApiClient, OnInvitationReceivedListener> listeners = new LinkedHashMap<GoogleApiClient, OnInvitationReceivedListener>();

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		listeners.put(client, listener);
	}

	public void unregisterInvitationListener(GoogleApiClient client) {
		listeners.remove(client);
	}

	/** The listeners of the player's connected clients. */
	List<OnInvitationReceivedListener> listenersOf(String playerId) {
		List<OnInvitationReceivedListener> found = new ArrayList<OnInvitationReceivedListener>();
		for(Map.Entry<GoogleApiClient, OnInvitationReceivedListener> entry : listeners.entrySet()) {
			if(entry.getKey().isConnected() && Games.Players.getCurrentPlayerId(entry.getKey()).equals(playerId)) {
				found.add(entry.getValue());
			}
		}
		return found;
	}

	/** Tells the player of a new invitation; false if none of the player's clients listens. */
	public boolean notifyReceived(String playerId, Invitation invitation) {
		List<OnInvitationReceivedListener> found = listenersOf(playerId);
		for(OnInvitationReceivedListener listener : found) {
			listener.onInvitationReceived(invitation);
		}
		return !found.isEmpty();
	}

	public void notifyRemoved(String playerId, String invitationId) {
		for(OnInvitationReceivedListener listener : listenersOf(playerId)) {
			listener.onInvitationRemoved(invitationId);
		}
	}
}
