package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * 
 * Class can communicate with one or more analytics backend.
 * 
 *
 */
public class AnalyticsManager {
	
	/** Tag used for logging */
	public static final String TAG = "Analytics";
	
	/** Enable/Disable log output */
	public static boolean enableLogs = false;
	
	private static HashMap<String, AnalyticsBackend> backends = new HashMap<String, AnalyticsBackend>();
	
	/**
	 * Creates an instance of one of the {@link AnalyticsBackend} subclasses
	 * @param classPath The class path of the analytics backend
	 * @return The created {@link AnalyticsBackend} object instance
	 */
	private static AnalyticsBackend createBackend(final String classPath) {
		AnalyticsBackend analyticsBackend = null;
		
		try {

			Class<?> analyticsBackendClazz = Class.forName(classPath);
			analyticsBackend = (AnalyticsBackend)analyticsBackendClazz.newInstance();

		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return analyticsBackend;
	}
	
	/**
	 * Disposes a special analytics backend   
	 * @param name The analytics backend name
	 */
	public static void dispose(final String name) {
		AnalyticsBackend analyticsBackend = backends.remove(name);
		if (analyticsBackend != null) {
			analyticsBackend.dispose();
		}
	}
	
	/**
	 * Ends a timed event     
	 * @param name The analytics backend name
	 * @param eventId The event identifier
	 */
	public static void endTimedEvent(final String name, final String eventId) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.endTimedEvent(eventId);
		}
	}
	
	/**
	 * Notify about a view that the user has entered
	 * @param name The analytics backend name
	 * @param viewName The view name that the user has entered
	 */
	public static void enterView(final String name, final String viewName) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.enterView(viewName);
		}
	}
	
	/**
	 * Initializes a special analytics backend   
	 * @param classPath The class path of the analytics backend
	 * @param name The analytics backend name
	 * @param properties The properties that are passed to the analytics provider
	 */
	public static void init(final String classPath, final String name, HashMap<String, String> properties) {
		
		enableLogs = Utility.getBooleanProperty(AnalyticsTypes.BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, true, false);
		
		AnalyticsBackend analyticsBackend = createBackend(classPath);
		if(analyticsBackend != null) {			
			backends.put(name, analyticsBackend);
			analyticsBackend.init(name, properties);
		} 
	}
	
    /**
     * Send an event to the analytics provider
     * @param name The analytics backend name
     * @param eventId The event identifier
     */
	public static void logEvent(final String name, final String eventId) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.logEvent(eventId);
		}
	}
    
    /**
     * Send an event with additional parameters to the analytics provider
     * @param name The analytics backend name
     * @param eventId The event identifier
     * @param parameters The event parameters for finer grained identification
     */
	public static void logEventWithParameters(final String name, final String eventId, HashMap<String, String> parameters) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.logEventWithParameters(eventId, parameters);
		}
	}
    
    /**
     * Send an event with additional value parameter to the analytics provider
     * @param name The analytics backend name
     * @param eventId The event identifier
     * @param value The event parameter
     */
	public static void logEventWithValue(final String name, final String eventId, int value) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.logEventWithValue(eventId, value);
		}
	}
    
    /**
     * Send an event with additional parameters and value parameter to the analytics provider
     * @param name The analytics backend name
     * @param eventId The event identifier
     * @param parameters The event parameters for finer grained identification
     * @param value The event parameter
     */
	public static void logEventWithParametersAndValue(final String name, final String eventId, HashMap<String, String> parameters, int value) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.logEventWithParametersAndValue(eventId, parameters, value);
		}
	}
    
    /**
     * Send a timed event to the analytics provider 
     * @param name The analytics backend name
     * @param eventId The event identifier
     */
	public static void logTimedEvent(final String name, final String eventId) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.logTimedEvent(eventId);
		}
	}
    /**
     * Send a timed event to the analytics provider 
     * @param name The analytics backend name
     * @param eventId The event identifier
     * @param parameters The event parameters for finer grained identification
     */
	public static void logTimedEventWithParameters(final String name, final String eventId, HashMap<String, String> parameters) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.logTimedEventWithParameters(eventId, parameters);
		}
	}
    
    /**
     * Pause session
     * @param name The analytics backend name
     */
	public static void pauseSession(final String name) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.pauseSession();
		}
	}
	/**
	 * Resumes the analytics session
	 * @param name The analytics backend name
	 */
	public static void resumeSession(final String name) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.resumeSession();
		}
	}
	
	public static void trackEcommercEvent(final String name, final String pageUrl, final String action, final double transactionSales, final String transactionId, final String type, final String typeId, final int quantity) {
		AnalyticsBackend analyticsBackend = backends.get(name);
		if (analyticsBackend != null) {
			analyticsBackend.trackEcommerceEvent(pageUrl, action, transactionSales, transactionId, type, typeId, quantity);
		}
	}

}
