/*
 * Contract for expansion-file backends that ExpansionFileManager creates and drives.
 */
package com.hg.framework.manager;

public interface ExpansionFileBackend {

	void checkForExpansionFiles();

	void dispose();
	
	void init();
}
