package com.hg.framework.listener;

/**
 * External observers that wish to listen for expansion file downloads should implement this interface.
 */
public interface IExpansionFileBackendListener {
	/**
	 * Called when the download of expansion files was canceled.
	 * 
	 * @param placement the name of the placement where the event occurred
	 */
	public void onDownloadCanceled(String placement);

	/**
	 * Called when the necessary expansion files finished downloading.
	 * 
	 * @param placement the name of the placement where the event occurred
	 */
	public void onExpansionFileAvailable(String placement);
	
}
