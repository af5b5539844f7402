package com.hg.framework;

public interface InputBackend {
	
	/**
	 * Initializes the input backend.
	 *
	 * This method is called by InputManager.init()
	 */
	public void init();
	
	
	/**
	 * Disposes the input backend.
	 *
	 * This method is called by InputManager.dispose()
	 */
	public void dispose();
	
	
	/**
	 * Updates all pending actions
	 *
	 * This method is called by InputManager.update()
	 */
	public void update();
	
}
