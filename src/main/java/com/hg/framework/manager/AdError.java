package com.hg.framework.manager;

/**
 * All the different reasons why ad requests may have failed.
 */
public enum AdError {
	/**
	 * The framework couldn't find a valid ad identifier.
	 */
	AD_ERROR_NO_IDENTIFIER,
	
	/**
	 * The request did not go through due to network errors.
	 */
	AD_ERROR_NETWORK,

	/**
	 * The backend couldn't find any adequate ad.
	 */
	AD_ERROR_NO_FILL,
	
	/**
	 * The backend could not finish the request due to invalid parameters.
	 */
	AD_ERROR_INVALID_REQUEST,
	
	/**
	 * An unknown error occurred.
	 */
	AD_ERROR_UNKNOWN,
	
}
