/*
 * Stand-in for Google Play Games services' match configuration
 * (com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig): the invited players,
 * the auto-match criteria (RoomConfig.createAutoMatchCriteria) and the variant of a new match.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Unlike the public class, which offers getters such as getVariant and getInvitedPlayerIds, this
 * stub keeps its values in package fields that TurnBasedMultiplayer reads directly.
 */
public class TurnBasedMatchConfig {
	final ArrayList<String> invitedPlayerIds;
	final Bundle autoMatchCriteria;
	final int variant;

	private TurnBasedMatchConfig(Builder builder) {
		invitedPlayerIds = builder.invitedPlayerIds;
		autoMatchCriteria = builder.autoMatchCriteria;
		variant = builder.variant;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final ArrayList<String> invitedPlayerIds = new ArrayList<String>();
		private Bundle autoMatchCriteria;
		private int variant = -1;

		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			invitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder setVariant(int variant) {
			this.variant = variant;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(this);
		}
	}
}
