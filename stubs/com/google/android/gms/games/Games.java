/*
 * Stand-in for Google Play Games services' static entry of the client API
 * (com.google.android.gms.games.Games): the players, turn-based multiplayer and invitations parts
 * the project calls, each taking the helper's games client (com.google.games.GameHelper.Client).
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.games.GameHelper;

import java.util.HashMap;

public final class Games {
	/** The result extra of the opponent-selection screen: the ids of the chosen players. */
	public static final String EXTRA_PLAYERS = "players";

	public static final PlayersApi Players = new PlayersApi();
	public static final TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
	public static final Invitations Invitations = new Invitations();

	private Games() {
	}

	/** The players the service knows: everyone who has had a games client. */
	public static final class PlayersApi {
		private final HashMap<String, Player> known = new HashMap<String, Player>();

		PlayersApi() {
		}

		public Player getCurrentPlayer(GoogleApiClient client) {
			return ((GameHelper.Client) client).player;
		}

		public String getCurrentPlayerId(GoogleApiClient client) {
			return getCurrentPlayer(client).getPlayerId();
		}

		public void add(Player player) {
			known.put(player.getPlayerId(), player);
		}

		public Player find(String playerId) {
			return known.get(playerId);
		}
	}
}
