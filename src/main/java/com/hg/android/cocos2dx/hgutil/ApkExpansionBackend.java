package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public interface ApkExpansionBackend {
	
	/**
	 * Check for additional files
	 */
	public void checkForExpansionFiles();
	/**
	 * Disposes the backend
	 */
	public void dispose();
	/**
	 * Initializes a special backend  
	 * @param name The backend name
	 * @param properties Additional properties for this backend
	 */
	public void init(final String name, HashMap<String, String> properties);
}
