package com.hg.android.cocos2dx.hgutil;

/**
 * Interface for backkey listener
 * 
 */
public interface IBackkeyListener {
	/**
	 * on back key pressed event
	 * 
	 * @return return true if event was handled
	 */
	public boolean onBackPressed();

}
