/*
 * Keeps a registry of analytics backends keyed by a caller-chosen id, each built by reflection in
 * create from a class name and a parameter map. The other methods look up the backend for an id
 * and, if one exists, pass the call to it through the activity's runOnUiThread. Backend methods
 * therefore run on the Android UI thread, and the static methods return without waiting when they
 * are called from another thread. An id with no backend, either never created or already disposed,
 * makes these calls do nothing.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AnalyticsManager {
	
	/** Log output of the backends, set by the config key analyticsmanager.debug.logs */
	public static boolean enableLogs = false;
	
	// backends
	private static HashMap backends = new HashMap();
	
	/**
	 * Loads classPath by name and calls its public constructor taking (String, HashMap). Each
	 * caught reflective failure, including an exception thrown inside the constructor and wrapped
	 * as InvocationTargetException, is printed and leaves the result null, which create reports as
	 * false.
	 */
	private static AnalyticsBackend createBackend(final String id, final String classPath, final HashMap parameters)
	{	
		Object newInstance = null;
		
		try {
			Class<?> clazz = Class.forName(classPath);
			Constructor<?> constructor = clazz.getConstructor(String.class, HashMap.class);
			newInstance = constructor.newInstance(id, parameters);
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return ((AnalyticsBackend)newInstance);
	}
	

	// ------------- core manager callbacks --------------
	
	public static void configure(int callbackId)
	{}

	public static boolean create(final String id, final String classPath, final HashMap<String, String> parameters)
	{
		// Set before the backend is constructed, so the flag already holds this value while the
		// constructor runs. Because the flag is static, the most recent create decides it for all
		// readers.
		enableLogs = FrameworkWrapper.getBooleanProperty("analyticsmanager.debug.logs", parameters, false);
		AnalyticsBackend backend = createBackend(id, classPath, parameters);
		if ( backend != null )
		{
			// Registered only on success, so a failed create leaves any earlier backend under the
			// same id in place.
			backends.put(id, backend);
			return true;
		}
		return false;
	}
	
	public static void dispose(final String id)
	{
		// Removing the entry first makes later calls for this id do nothing, while the backend's
		// own dispose runs afterwards on the UI thread.
		final AnalyticsBackend backend = (AnalyticsBackend) backends.remove(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}
	
	/**
	 * Call this to send a key event
	 * @param eventKey
	 */
	public static void logEvent(final String id, final String eventKey)
	{
		final AnalyticsBackend backend = (AnalyticsBackend) backends.get(id);
		if ( backend != null )
		{
			// The backend and eventKey are captured as finals, so the runnable uses this call's
			// values even if it runs after the method has returned.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.logEvent(eventKey);
				}
			});
		}
	}
	
	/**
	 * Call this to send a key event, that time an simple int as values
	 * @param eventKey
	 */
	public static void logEventWithIntegerParameter(final String id, final String eventKey, final String paramKey, final int paramValue)
	{
		final AnalyticsBackend backend = (AnalyticsBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					// Java picks the (String, String, int) overload from the static type of
					// paramValue, while logEventWithStringParameter reaches the (String, String,
					// String) one.
					backend.logEvent(eventKey, paramKey, paramValue);
				}
			});
		}
	}
	
	public static void logEventWithValue(final String id, final String eventKey, final int paramValue)
	{
		final AnalyticsBackend backend = (AnalyticsBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.logEvent(eventKey, paramValue);
				}
			});
		}
	}
	
	/**
	 * In that case, there are no values to log
	 * @param eventKey
	 * @param paramKey
	 */
	public static void logEventWithStringParameter(final String id, final String eventKey, final String paramKey, final String paramValue)
	{
		final AnalyticsBackend backend = (AnalyticsBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.logEvent(eventKey, paramKey, paramValue);
				}
			});
		}
	}
	
	/**
	 * With that function, you can record some value for the event.
	 * @param eventKey
	 * @param paramKey
	 * @param value
	 */
	public static void logEventWithStringParameterAndValue(final String id, final String eventKey, final String paramKey, final String paramValue, final int value)
	{
		final AnalyticsBackend backend = (AnalyticsBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.logEvent(eventKey, paramKey, paramValue, value);
				}
			});
		}
	}
	
	/**
	 * enter the view
	 * Call this, for track the user view.
	 * @param viewName
	 */
	public static void enterView(final String id, final String viewName)
	{
		final AnalyticsBackend backend = (AnalyticsBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.enterView(viewName);
				}
			});
		}
	}
	
	public static void init(final String id)
	{
		final AnalyticsBackend backend = (AnalyticsBackend) backends.get(id);
		if (backend == null) {
			return;
		}
		// Calls made after init from the same thread reach the backend after it, because
		// runOnUiThread either runs the task at once on the UI thread or queues it in order.
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run()
			{
				backend.init();
			}
		});
	}

}
