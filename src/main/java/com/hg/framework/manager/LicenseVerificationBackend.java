/*
 * Contract for license verification backends, which the manager only initialises and disposes.
 */
package com.hg.framework.manager;

public interface LicenseVerificationBackend {

	void dispose();
	
	void init();
	
}
