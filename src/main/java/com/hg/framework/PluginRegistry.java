/*
 * Collects listeners for Android activity events and fans each event out to them from static
 * methods, which the activity must call itself. Lifecycle, input and safe-area listeners sit in
 * lists, are notified in registration order, and duplicates are skipped. Activity-result listeners
 * instead get a request code of their own, and onActivityResult sends a result only to the
 * listener stored under that code.
 */
package com.hg.framework;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

public class PluginRegistry {
	/**
	 * Next request code to hand out: the first listener gets 1000, the next 1001, and codes are
	 * not reused after unregistering.
	 */
	private static int activityResultCode = 1000;
	
	private static HashMap<Integer, IActivityResultListener> activityResultListeners
		= new HashMap<Integer, IActivityResultListener>();
	
	private static ArrayList<IActivityLifecycleListener> activityLifecycleListeners
		= new ArrayList<IActivityLifecycleListener>();
	
	private static ArrayList<IInputListener> inputlisteners
		= new ArrayList<IInputListener>();
	
	private static ArrayList<ISafeAreaChangeListener> safeAreaChangeListeners
		= new ArrayList<ISafeAreaChangeListener>();
	
	/**
	 * A code with no listener, such as one already unregistered or one from another source, is
	 * ignored.
	 */
	public static void onActivityResult(int requestCode, int result, Intent data)
	{
		IActivityResultListener listener = activityResultListeners.get(requestCode);
		if(listener != null)
		{
			listener.onActivityResult(requestCode, result, data);
		}
	}
	
	public static void onInsetsChanged()
	{
		// Each listener is called in the order it was registered.
		for(int i=0, length = safeAreaChangeListeners.size(); i < length; i++)
		{
			safeAreaChangeListeners.get(i).onInsetsChanged();
		}
	}
	
	public static void onCreate()
	{
		for(int i=0, length = activityLifecycleListeners.size(); i < length; i++)
		{
			activityLifecycleListeners.get(i).onCreate();
		}
	}
	
	public static void onDestroy()
	{
		for(int i=0, length = activityLifecycleListeners.size(); i < length; i++)
		{
			activityLifecycleListeners.get(i).onDestroy();
		}
	}

/**
 * All input listeners receive each motion and key event; the registry does no filtering by device
 * or key.
 */
public static void onGenericMotionEvent(MotionEvent event)
{
	for(int i=0, length = inputlisteners.size(); i < length; i++)
	{
		inputlisteners.get(i).onGenerericMotionEvent(event);
	}
}

public static void onKeyDown(int keyCode, KeyEvent event)
{
	for(int i=0, length = inputlisteners.size(); i < length; i++)
	{
		inputlisteners.get(i).onKeyDown(keyCode, event);
	}
}

public static void onKeyUp(int keyCode, KeyEvent event)
{
	for(int i=0, length = inputlisteners.size(); i < length; i++)
	{
		inputlisteners.get(i).onKeyUp(keyCode, event);
	}
}

public static void onPause()
{
	for(int i=0, length = activityLifecycleListeners.size(); i < length; i++)
	{
		activityLifecycleListeners.get(i).onPause();
	}
}

public static void onRestart()
{
	for(int i=0, length = activityLifecycleListeners.size(); i < length; i++)
	{
		activityLifecycleListeners.get(i).onRestart();
	}
}

public static void onResume()
{
	for(int i=0, length = activityLifecycleListeners.size(); i < length; i++)
	{
		activityLifecycleListeners.get(i).onResume();
	}
}

public static void onStart()
{
	for(int i=0, length = activityLifecycleListeners.size(); i < length; i++)
	{
		activityLifecycleListeners.get(i).onStart();
	}
}

public static void onStop()
{
	for(int i=0, length = activityLifecycleListeners.size(); i < length; i++)
	{
		activityLifecycleListeners.get(i).onStop();
	}
}
	
	/**
	 * contains compares with equals, so registering the same listener twice keeps a single entry
	 * and it is notified once per event.
	 */
	public static void registerActivityLifecycleListener(IActivityLifecycleListener listener)
	{
		if(!activityLifecycleListeners.contains(listener))
		{
			activityLifecycleListeners.add(listener);
		}
	}
	
	public static void registerInputListener(IInputListener listener)
	{
		if(!inputlisteners.contains(listener))
		{
			inputlisteners.add(listener);
		}
	}
	
	public static void registerSafeAreaChangeListener(ISafeAreaChangeListener listener)
	{
		if(!safeAreaChangeListeners.contains(listener))
		{
			safeAreaChangeListeners.add(listener);
		}
	}
	
	/**
	 * Returns the code to pass when starting the activity; a null listener gets 0 and uses up no
	 * code. Example: after 1000 and 1001 are handed out, the next listener gets 1002.
	 */
	public static int registerActivityResultListener(IActivityResultListener listener)
	{
		int result = 0;
		if(listener != null)
		{
			result = activityResultCode;
			activityResultListeners.put(result, listener);
			activityResultCode++;
		}
		return result;
	}
	
	public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener)
	{
		// Removing a listener that is not in the list does nothing.
		activityLifecycleListeners.remove(listener);
	}
	
	public static void unregisterInputListener(IInputListener listener)
	{
		inputlisteners.remove(listener);
	}
	
	public static void unregisterSafeAreaChangeListener(ISafeAreaChangeListener listener)
	{
		safeAreaChangeListeners.remove(listener);
	}
	
	/**
	 * Takes the code returned by registerActivityResultListener; the int is boxed, so the map
	 * entry under that code is removed.
	 */
	public static void unregisterActivityResultListener(int requestCode)
	{
		activityResultListeners.remove(requestCode);
	}
	
}
