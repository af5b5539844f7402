/*
 * Declares a dialog backend's lifecycle, dialog checks and requests by type, and forwarding of a
 * pressed button index.
 */
package com.hg.framework.manager;

public interface DialogBackend {

	public void init();
	
	public void dispose();
	
	public boolean checkShowDialog(DialogRequestType requestType);	
	
	public boolean requestDialog(DialogRequestType requestType);
	
	public void sendDialogButtonPressed(int buttonIndex);
}
