/*
 * Stand-in for the Fyber SDK's ad formats (com.fyber.ads.AdFormat), which can't be had here.
 */
package com.fyber.ads;

public enum AdFormat {
	OFFER_WALL
}
