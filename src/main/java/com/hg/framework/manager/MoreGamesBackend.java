/*
 * Contract for backends that show a more-games view and manage their own lifecycle.
 */
package com.hg.framework.manager;

public interface MoreGamesBackend {
	
	public void displayMoreGames();

	public void dispose();
	
	public void init();
	
}
