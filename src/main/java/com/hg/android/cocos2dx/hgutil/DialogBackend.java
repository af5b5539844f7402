package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public abstract class DialogBackend {

	private boolean enableLogs = false;
	
	/**
	 * Releases resources bound to the given module.
	 */
	public abstract void dispose(String _moduleIdentifier);
	
	/**
	 * Query the backend to check if logs are enabled.
	 * @return True if logs are enabled, false otherwise.
	 */
	protected boolean getLogsEnabled() {
		return this.enableLogs;
	}
	
	/**
	 * This init function is called once to setup all requested dialog configs that will be used by this backend.
	 * @param _moduleIdentifier The module identifier for backends with multiple modules of the same backend. May be used for setting properties.
	 * @param backendData The properties for this backend.
	 */
	public void init(String _moduleIdentifier, HashMap<String, String> backendData){
		this.backendData = backendData;
		this.enableLogs = Utility.getBooleanProperty(ENABLE_DEBUG_LOGS, backendData, 
				true, false);
	}
	
	/**
	 * This function should show the requested dialog on the handset.
	 * If a backend is shared between multiple modules (e.g. WebView based dialogs) the module identifier is required to be known. 
	 * This helps to distinct different actions for the same backend type. (E.g. having one URL as info box and a other for moregames splash)
	 * Logs for this module shall only be displayed when logs are enabled. The function getLogsEnabled() returns if the logs shall be 
	 * enabled for this dialog. 
	 */
	public abstract void requestDialog(int _dialogIndex, String _moduleIdentifier);
	
	/** Generic backend data stored for a module */
	protected HashMap<String, String> backendData;
	
	public static final String TAG = "Dialog";
	private static final String ENABLE_DEBUG_LOGS = "dialogmanager.debug.logs";
}
