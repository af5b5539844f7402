package com.hg.framework.listener;

/**
 * External observers that wish to receive callbacks when the license was verified should implement this interface.
 */
public interface ILicenseVerificationBackendListener {
	/**
	 * Called when the license was verified.
	 *  
	 * @param receiver specifies the receiver of this callback
	 */
	public void onLicenseVerified(String receiver);
}
