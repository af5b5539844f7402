/*
 * Stand-in for the Fyber SDK's version info (sdk.info.SdkInfo), which can't be had here.
 */
package sdk.info;

public class SdkInfo {
	public static final String VERSION = "stand-in";
}
