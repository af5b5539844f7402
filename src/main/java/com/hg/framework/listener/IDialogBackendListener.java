package com.hg.framework.listener;

/**
 * External observers that wish to receive callbacks when a dialog is shown
 * should implement this interface.
 */
public interface IDialogBackendListener {
	/**
	 * Called when the button of a dialog was clicked.
	 *  
	 * @param receiver specifies the receiver of this callback
	 * @param selectedButton a bitmask specifying the selected button
	 */
	public void onDialogButtonPressed(String receiver, int selectedButton);
}
