/*
 * Stand-in for Google Play Games services' match buffer
 * (com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer): loaded matches.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;
import java.util.List;

public class TurnBasedMatchBuffer {
	private final List<TurnBasedMatch> matches;

	TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
		this.matches = new ArrayList<TurnBasedMatch>(matches);
	}

	public int getCount() {
		return matches.size();
	}

	public TurnBasedMatch get(int index) {
		return matches.get(index);
	}

	/**
	 * Matches already taken with get stay readable after close here, unlike Play Games services'
	 * buffers.
	 */
	public void close() {
		matches.clear();
	}
}
