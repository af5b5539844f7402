/*
 * Stand-in for Play Games v2's PlayersClient (see PlayGames): the signed-in player.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
	public Task<Player> getCurrentPlayer() {
		return PlayGames.call(() -> PlayGames.signedIn);
	}
}
