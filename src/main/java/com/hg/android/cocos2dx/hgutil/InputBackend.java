package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * Interface for convenient input backend communication
 * 
 */
public interface InputBackend {

	/**
	 * this method is called to perform a update step
	 */
	void update();

	/**
	 * this method will be executed to dispose updating resources
	 */
	public void dispose();

	/**
	 * init backend with pageInfo 
	 * 
	 * @param  uniqueIdentifier of pageinfo
	 * @param pageInfo
	 *            page info properties
	 */
	public void init(String uniqueIdentifier, HashMap<String, String> pageInfo);

}
