/*
 * Keeps a static map from module identifier to a backend built by reflection from a class name,
 * routes requests to it, and forwards its callbacks to native code. init must run for an
 * identifier before requestOffers, requestCurrencyUpdate or dispose, since those look the backend
 * up and do nothing when it is absent.
 */
package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

public class VirtualCurrencyManager
{
	public static final String TAG = "VirtualCurrencyManager";
	
	public static boolean enableLogs = false;
	
	private static HashMap<String, VirtualCurrencyBackend> backends = new HashMap<String, VirtualCurrencyBackend>();
	
	public static void init(String backendClassName, String moduleIdentifier, HashMap<String, String> backendData) 
	{		
		// Read from an unprefixed key, so each init call overwrites this global flag.
		enableLogs = Utility.getBooleanProperty(VirtualCurrencyTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, true, false);
		
		VirtualCurrencyBackend backend = createBackend(backendClassName);
		if (backend != null)
		{
			// Stored before init, so the backend can be found by identifier while its own setup is
			// still pending; a repeated identifier replaces the earlier entry.
			backends.put(moduleIdentifier, backend);
			backend.init(moduleIdentifier, backendData);
		}
	}
	
	public static void dispose(String moduleIdentifier)
	{
		// Removed before disposing, so later lookups for this identifier find nothing.
		VirtualCurrencyBackend backend = backends.remove(moduleIdentifier);
		if (backend != null)
		{
			backend.dispose();
		}
	}
	
	public static void fireOnCoinsEarned(String moduleIdentifier, int amount)
	{
		jniFireOnCoinsEarned(moduleIdentifier, amount);
	}
	
	public static void fireOnOfferwallClosed(String moduleIdentifier)
	{
		jniFireOnOfferwallClosed(moduleIdentifier);
	}
	
	private static VirtualCurrencyBackend createBackend(String backendClassName)
	{
		VirtualCurrencyBackend backend = null;
		
		try 
		{
		    // Needs a public no-argument constructor; each of the four caught failures prints a
		    // stack trace and returns null, which init treats as no backend.
		    Class<?> clazz = Class.forName(backendClassName);
		    backend = (VirtualCurrencyBackend)clazz.newInstance();
		} 
		catch (InstantiationException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalAccessException e) 
		{
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		} 
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
		
		return backend;
	}
	
	private static native void jniFireOnCoinsEarned(String moduleIdentifier, int amount);
	private static native void jniFireOnOfferwallClosed(String moduleIdentifier);

	public static void requestOffers(String moduleIdentifier) 
	{
		VirtualCurrencyBackend backend = backends.get(moduleIdentifier);
		if (backend != null)
		{
			backend.requestOffers();
		}
	}
	
	public static void requestCurrencyUpdate(String moduleIdentifier)
	{
		VirtualCurrencyBackend backend = backends.get(moduleIdentifier);
		if (backend != null)
		{
			backend.requestCurrencyUpdate();
		}
	}
}
