package com.hg.android.cocos2dx.hgutil;

//<editor-fold defaultstate="collapsed" desc="ApkExpansionTypes">
public class ApkExpansionTypes {
	
	//<editor-fold defaultstate="collapsed" desc="Constants">
	
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "apkexpansionfiles.debug.logs";
	
	//</editor-fold>
}
//</editor-fold>
