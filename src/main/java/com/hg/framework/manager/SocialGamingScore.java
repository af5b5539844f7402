package com.hg.framework.manager;

/**
 * A SocialGamingScore holds all information for a
 * score.
 */
public class SocialGamingScore {
	
	/**
	 * Context of a score.
	 */
	public static enum Context {
		/**
		 * A normal global leaderboard, providing access to all
		 * known video game players.
		 */
		Global,
		
		/**
		 * A restricted public leaderboard, providing access to
		 * the subset of friends of the current player, as well
		 * as the current player.
		 */
		Friends,
		
		/**
		 * A restricted private leaderboard, providing access to
		 * only the current player.
		 */
		UserOnly
	};

	/**
	 * Timescope of a score.
	 */
	public static enum Timescope {
		/** The leaderboard is filtered for one day. */
		Day,
		
		/** The leaderboard is filtered for one week. */
		Week,
		
		/** The leaderboard is filtered for one month. */
		Month,
		
		/** The leaderboard is filtered for one year. */
		Year,
		
		/** The leaderboard is filtered for the complete time frame. */
		Complete
	};

	/** The players identifier of this score. */
	public final String playerIdentifier;
	
	/** The players name of this score. */
	public final String playerName;
	
	/** The score of this player. */
	public final long value;
	
	/**
	 * Constructor.
	 * 
	 * @param playerIdentifier The players identifier.
	 * @param playerName The players name.
	 * @param score The score.
	 */
	public SocialGamingScore(String playerIdentifier, String playerName, long score) {
		this.playerIdentifier = playerIdentifier;
		this.playerName = playerName;
		this.value = score;
	}
}
