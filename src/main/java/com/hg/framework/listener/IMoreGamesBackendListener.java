package com.hg.framework.listener;

/**
 * External observers that wish to listen for interaction events on a "more games" screen should implement
 * this interface.
 */
public interface IMoreGamesBackendListener {
	/**
	 * Called when the play button on a "more games"-screen was clicked.
	 * In this method it is recommended to open the targeted games Google Play page.
	 * 
	 * @param identifier the identifier as submitted to the framework
	 */
	public void onPlayButtonClicked(String identifier);

}
