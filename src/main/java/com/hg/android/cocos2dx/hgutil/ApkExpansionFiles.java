package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * 
 * Class can handle additional download files
 * 
 *
 */
public class ApkExpansionFiles {
	
	/** Tag used for logging */
	public static final String TAG = "ApkExpansionFiles";
	
	/** Enable/Disable log output */
	public static boolean enableLogs = false;
	
	private static HashMap<String, ApkExpansionBackend> backends = new HashMap<String, ApkExpansionBackend>();
	
	/**
	 * Check for additional files
	 * @param name The backend name
	 */
	public static void checkForExpansionFiles(final String name) {
		ApkExpansionBackend apkExpansionFilesBackend = backends.get(name);
		if (apkExpansionFilesBackend != null) {
			apkExpansionFilesBackend.checkForExpansionFiles();
		}
	}
	
	/**
	 * Creates an instance of one of the {@link ApkExpansionBackend} subclasses
	 * @param classPath The class path of the backend
	 * @return The created {@link ApkExpansionBackend} object instance
	 */
	private static ApkExpansionBackend createBackend(final String classPath) {
		ApkExpansionBackend apkExpansionFilesBackend = null;
		
		try {

			Class<?> apkExpansionFilesBackendClazz = Class.forName(classPath);
			apkExpansionFilesBackend = (ApkExpansionBackend)apkExpansionFilesBackendClazz.newInstance();

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return apkExpansionFilesBackend;
	}
	
	/**
	 * Disposes a special backend   
	 * @param name The backend name
	 */
	public static void dispose(final String name) {
		ApkExpansionBackend apkExpansionFilesBackend = backends.remove(name);
		if (apkExpansionFilesBackend != null) {
			apkExpansionFilesBackend.dispose();
		}
	}
	
	/** Notifies the native side that an expansion file is available */
	private native static void jniFireOnExpansionFileAvailable(final String backendName, final String fileURI);
	
	public static void fireOnExpansionFileAvailable(final String backendName, final String fileURI) {
		jniFireOnExpansionFileAvailable(backendName, fileURI);
	}
	
	/**
	 * Initializes a special backend   
	 * @param classPath The class path of the backend
	 * @param name The backend name
	 * @param properties The properties that are passed to the backend provider
	 */
	public static void init(final String classPath, final String name, HashMap<String, String> properties) {
		
		enableLogs = Utility.getBooleanProperty("apkexpansionfiles.debug.logs", properties, true, false);
		
		ApkExpansionBackend apkExpansionFilesBackend = createBackend(classPath);
		if(apkExpansionFilesBackend != null) {			
			backends.put(name, apkExpansionFilesBackend);
			apkExpansionFilesBackend.init(name, properties);
		} 
	}

}
