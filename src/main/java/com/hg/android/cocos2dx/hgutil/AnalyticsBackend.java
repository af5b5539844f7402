package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

/**
 * This interface describes all operations the {@link AnalyticsManager} can execute on any
 * underlying analytics backend.
 */
public interface AnalyticsBackend
{
    /**
     * disposes an instance and unloads the backend system if needed. No further operations on the
     * instance will be done then.
     */
    public void dispose ();

    /**
     * Ends an event timing ie, stops the event timer and sends off the event timer data to the
     * backend.
     * 
     * @param eventName
     */
    public void endTimedEvent ( String eventName );

    /**
     * Enters a view to be backend analytics-system. For example this could be an Activity or View
     * to provide room to track in. "Level 1" for example could be the string parameter
     * 
     * @param viewName
     *            name of the view
     */
    public void enterView ( String viewName );
    
    /**
     * Inits a backend system.
     * 
     * @param moduleIdentifier
     *            identifier passed in data
     * @param backendData
     *            data with delegate definition
     */
    public void init ( final String moduleIdentifier, final HashMap<String, String> backendData );

    /**
     * Logs an event into the backend system.
     * 
     * @param eventName
     *            identifier of the event passed in data
     */
    public void logEvent ( final String eventName );

    /**
     * Logs an event into the backend system.
     * 
     * @param eventName
     *            identifier of the event passed in data
     * @param dataHash
     *            optional additional parameters
     */
    public void logEventWithParameters ( final String eventName,
            final HashMap<String, String> dataHash );

    /**
     * Logs an event value into the backend system.
     * 
     * @param eventName
     *            identifier of the event passed in data
     * @param dataHash
     *            optional additional parameters
     * @param value
     *            value to save with the event
     */
    public void logEventWithParametersAndValue ( final String eventName,
            final HashMap<String, String> dataHash, final int value );

    /**
     * Logs an event value into the backend system.
     * 
     * @param eventName
     *            identifier of the event passed in data
     * @param value
     *            value to save with the event
     */
    public void logEventWithValue ( final String eventName, final int value );

    /**
     * Starts the timer of a timed event. It has to be ended with 'endTimedEvent()'.
     * 
     * @param eventName
     */
    public void logTimedEvent ( String eventName );

    /**
     * Starts the timer of a timed event with parameters. It has to be ended with
     * 'endTimedEvent()'.
     * 
     * @param eventName
     * @param parameters
     */
    public void logTimedEventWithParameters ( String eventName, HashMap<String, String> parameters );

    /**
     * Called each time the app is 'paused', ie put to the background.
     */
    public void pauseSession ();

    /**
     * Called each time the app returns from 'paused', ie restored to the foreground.
     */
    public void resumeSession ();

    /**
     * Tracks an ecommerce event, ie something bought.
     * 
     * @param orderID
     *            identifier of the order.
     * @param storeName
     *            name of the store.
     * @param price
     *            price of a single item.
     * @param sku
     *            identifier of the item.
     * @param name
     *            name of the item.
     * @param currency
     *            currency of the order.
     * @param quantity
     *            number of items bought.
     */
    public void trackEcommerceEvent ( final String orderID, final String storeName,
            final double price, final String sku, final String name, final String currency,
            final int quantity );
}
