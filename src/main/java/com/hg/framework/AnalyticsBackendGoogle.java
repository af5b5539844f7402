/*
 * Forwards analytics calls to a Google Analytics Tracker: events, screen views, timed events and
 * ecommerce transactions each become one or more hits. Almost every public method wraps its work
 * in a Runnable handed to Application's runOnUiThread, so the Tracker and the timing maps are used
 * from inside those runnables. init must run first because it creates mTracker, which every
 * sending method dereferences. dispose sets mTracker to null, so no sending call should follow it.
 * Timed events are paired by event name: a start call records the time in mTimings, and
 * endTimedEvent removes the entry and sends the elapsed milliseconds.
 */
package com.hg.framework;

import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.AnalyticsBackend;
import com.hg.framework.manager.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsBackendGoogle implements AnalyticsBackend
{

    /**
     * Google API key to read the application-identifier from (essential).
     */
    private static final String BACKEND_KEY_APPLICATION_ID = "google.application.identifier";

    /**
     * Saves the module identifier from the call to the backend.
     */
    private String mModuleIdentifier;

    /**
     * The google tracker service.
     */
    private Tracker mTracker;

    /** HashMap for the timings of timed events and the parameters (if any). */
    public HashMap<String, Long> mTimings = new HashMap<String, Long>();
    /**
     * mTimings holds each open timed event's start time in epoch milliseconds, and this map holds
     * the parameters passed to logTimedEventWithParameters under the same event name;
     * endTimedEvent removes the entry for that name from both maps.
     */
    public HashMap<String, HashMap<String, String>> mTimingParameters = new HashMap<String, HashMap<String, String>>();

    /** The name and config the manager creates this backend with, for init. */
    private final HashMap<String, String> mBackendData;

    /**
     * Only stores the identifier and backend data; nothing is read or created until one of the
     * init methods runs.
     */
    public AnalyticsBackendGoogle ( final String moduleIdentifier, final HashMap<String, String> backendData )
    {
        mModuleIdentifier = moduleIdentifier;
        mBackendData = backendData;
    }

    @Override
    public void init ()
    {
        // Reuses the values given to the constructor, so the tracker is built from the same data
        // map the manager passed in.
        init( mModuleIdentifier, mBackendData );
    }

    @Override
    public void logEvent ( final String eventName, final int value )
    {
        // Sends one event whose category and action are both eventName and whose value is the
        // given value.
        logEventWithValue( eventName, value );
    }

    @Override
    public void logEvent ( final String category, final String action, final String label )
    {
        // The action and label become one map entry, so logEventWithParameters sends exactly one
        // event hit: category = category, action = action, label = label.
        HashMap<String, String> dataHash = new HashMap<String, String>();
        dataHash.put( action, label );
        logEventWithParameters( category, dataHash );
    }

    @Override
    public void logEvent ( final String eventName, final String context, final int value )
    {
        HashMap<String, String> dataHash = new HashMap<String, String>();
        // The context becomes the action and the label is null, so with value 5 the hit is
        // category eventName, action context, value 5.
        dataHash.put( context, null );
        logEventWithParametersAndValue( eventName, dataHash, value );
    }

    @Override
    public void logEvent ( final String category, final String action, final String label, final int value )
    {
        HashMap<String, String> dataHash = new HashMap<String, String>();
        // One entry gives exactly one event hit carrying category, action, label and value
        // together.
        dataHash.put( action, label );
        logEventWithParametersAndValue( category, dataHash, value );
    }

    @Override
    public void dispose ()
    {
        // Clearing happens in a queued runnable like the other calls, so it comes after runnables
        // posted earlier from this class instead of racing them on the calling thread.
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics",
                            "AnalyticsBackendGoogle(" + mModuleIdentifier + "): dispose()" );
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }
                // From here on every sending method would dereference a null tracker, so dispose
                // must be the last call on this instance.
                mTracker = null;
                AnalyticsBackendGoogle.this.mTimings.clear();
                AnalyticsBackendGoogle.this.mTimingParameters.clear();
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    public void endTimedEvent ( final String eventName )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                // Both entries are removed, so ending the same name twice reaches the not-found
                // branch the second time and sends nothing.
                Long timerValue = mTimings.remove( eventName );
                HashMap<String, String> parameters = AnalyticsBackendGoogle.this.mTimingParameters
                        .remove( eventName );

                // A name never started, or already ended, only produces a warning when logs are
                // enabled.
                if (timerValue == null)
                {
                    if (AnalyticsManager.enableLogs)
                    {
                        Log.w( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                                + "): endTimedEvent()" );
                        Log.w( "Analytics", "    Event ID: " + eventName + " not found" );
                    }
                }
                else
                {
                    if (AnalyticsManager.enableLogs)
                    {
                        Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                                + "): endTimedEvent()" );
                        Log.i( "Analytics", "    Event ID: " + eventName );
                        // Integer division drops the fraction: a start 2500 ms ago is logged as
                        // "2s", while the hit itself carries the full millisecond value.
                        Log.i( "Analytics", "    Time: "
                                + ( System.currentTimeMillis() - timerValue ) / 1000 + "s" );
                        if (parameters != null)
                        {
                            for (Map.Entry<String, String> entry : parameters.entrySet())
                            {
                                Log.i( "Analytics", "    " + entry.getKey() + " -> "
                                        + entry.getValue() );
                            }
                        }
                        Log.i( "Analytics",
                                "    Thread: " + Thread.currentThread().getName() + "/"
                                        + Thread.currentThread().getId() );
                    }

                    // Without parameters a single timing hit is sent using the event name as both
                    // category and variable.
                    if (parameters == null)
                    {
                        mTracker.send( new HitBuilders.TimingBuilder().setCategory( eventName )
                                .setVariable( eventName )
                                .setValue( System.currentTimeMillis() - timerValue ).build() );
                    }
                    else
                    {
                        // With parameters one timing hit is sent per entry, keyed by the entry's
                        // key and labelled with its value; the elapsed time is recomputed for each
                        // hit, so the values may differ by a few milliseconds. An empty map sends
                        // nothing.
                        for (Map.Entry<String, String> entry : parameters.entrySet())
                        {
                            mTracker.send( new HitBuilders.TimingBuilder().setCategory( eventName )
                                    .setVariable( entry.getKey() ).setLabel( entry.getValue() )
                                    .setValue( System.currentTimeMillis() - timerValue ).build() );
                        }
                    }
                }
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    @Override
    public void enterView ( final String viewName )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): enterView()" );
                    Log.i( "Analytics", "    View: " + viewName );
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // The screen name is set only for this one screen-view hit and then reset to null,
                // so later event hits on this tracker are not tagged with the view name.
                mTracker.setScreenName( viewName );
                mTracker.send( new HitBuilders.AppViewBuilder().build() );
                mTracker.setScreenName( null );
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    public void init ( final String moduleIdentifier, final HashMap<String, String> backendData )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                mModuleIdentifier = moduleIdentifier;
                // The key is prefixed with the module identifier, so for identifier "analytics"
                // the data map must contain "analytics.google.application.identifier"; null is
                // passed as the default.
                final String applicationID = FrameworkWrapper.getStringProperty( mModuleIdentifier + "."
                        + BACKEND_KEY_APPLICATION_ID, backendData, null );
                // A missing identifier aborts init by throwing inside the runnable, leaving
                // mTracker unset.
                if (applicationID == null)
                {
                    throw new RuntimeException(
                            "Google Analytics requires an application identifier. Make sure you have put the "
                                    + BACKEND_KEY_APPLICATION_ID
                                    + " key into the backend data" );
                }

                // Verbose logging is switched on for the shared GoogleAnalytics instance only when
                // the manager's log flag is set at init time.
                GoogleAnalytics analytics = GoogleAnalytics.getInstance( Application.getInstance() );
                if (AnalyticsManager.enableLogs)
                {
                    analytics.getLogger().setLogLevel( com.google.android.gms.analytics.Logger.LogLevel.VERBOSE );
                }
                // The tracker created here is the only one used by this backend; every sending
                // method reads it from this field.
                mTracker = analytics.newTracker( applicationID );

                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): init()" );
                    Log.i( "Analytics", "    ApplicationID: " + applicationID );
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    @Override
    public void logEvent ( final String eventName )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): logEvent()" );
                    Log.i( "Analytics", "    Event ID: " + eventName );
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // Category and action are both set to eventName because the call carries no
                // further detail.
                mTracker.send( new HitBuilders.EventBuilder().setCategory( eventName )
                        .setAction( eventName ).build() );
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    public void logEventWithParameters ( final String eventName, final HashMap<String, String> dataHash )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): logEventWithParameters()" );
                    Log.i( "Analytics", "    Event ID: " + eventName );
                    for (Map.Entry<String, String> entry : dataHash.entrySet())
                    {
                        Log.i( "Analytics", "    " + entry.getKey() + " -> " + entry.getValue() );
                    }
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // One event hit per map entry: category eventName, action the key, label the
                // value. An empty map sends no hit at all, and a null map throws here and also in
                // the log loop above when logs are on.
                for (Map.Entry<String, String> entry : dataHash.entrySet())
                {
                    mTracker.send( new HitBuilders.EventBuilder().setCategory( eventName )
                            .setAction( entry.getKey() ).setLabel( entry.getValue() ).build() );
                }
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    public void logEventWithParametersAndValue ( final String eventName,
            final HashMap<String, String> dataHash, final int value )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): logEventWithParametersAndValue()" );
                    Log.i( "Analytics", "    Event ID: " + eventName );
                    Log.i( "Analytics", "    Event Value: " + value );
                    for (Map.Entry<String, String> entry : dataHash.entrySet())
                    {
                        Log.i( "Analytics", "    " + entry.getKey() + " -> " + entry.getValue() );
                    }
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // Same per-entry fan-out as logEventWithParameters, with the same value attached
                // to every hit; a map with three entries and value 10 sends three hits each
                // carrying 10.
                for (Map.Entry<String, String> entry : dataHash.entrySet())
                {
                    mTracker.send( new HitBuilders.EventBuilder().setCategory( eventName )
                            .setAction( entry.getKey() ).setLabel( entry.getValue() )
                            .setValue( value ).build() );
                }
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    public void logEventWithValue ( final String eventName, final int value )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): logEventWithValue()" );
                    Log.i( "Analytics", "    Event ID: " + eventName );
                    Log.i( "Analytics", "    Event Value: " + value );
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // No label is set, and category and action are both eventName, so this differs
                // from the plain logEvent hit only by its value.
                mTracker.send( new HitBuilders.EventBuilder().setCategory( eventName )
                        .setAction( eventName ).setValue( value ).build() );
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    public void logTimedEvent ( final String eventName )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): logTimedEvent()" );
                    Log.i( "Analytics", "    Event ID: " + eventName );
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // A second start under the same name overwrites the earlier start time, restarting
                // the timer; a parameter map stored under that name by logTimedEventWithParameters
                // stays in mTimingParameters and is still used by endTimedEvent.
                mTimings.put( eventName, System.currentTimeMillis() );
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    public void logTimedEventWithParameters ( final String eventName,
            final HashMap<String, String> parameters )
    {
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): logTimedEventWithParameters()" );
                    Log.i( "Analytics", "    Event ID: " + eventName );
                    for (Map.Entry<String, String> entry : parameters.entrySet())
                    {
                        Log.i( "Analytics", "    " + entry.getKey() + " -> " + entry.getValue() );
                    }
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // The map is stored as passed, so endTimedEvent sends whatever entries it holds at
                // that point, one timing hit per entry.
                mTimings.put( eventName, System.currentTimeMillis() );
                mTimingParameters.put( eventName, parameters );
            }
        };
        Application.getInstance().runOnUiThread( run );
    }

    /**
     * Runs on the calling thread, since it neither touches the tracker nor queues a runnable.
     */
    public void pauseSession ()
    {
        // Only logs here.
        if (AnalyticsManager.enableLogs)
        {
            Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier + "): pauseSession()" );
            Log.i( "Analytics",
                    "    Thread: " + Thread.currentThread().getName() + "/"
                            + Thread.currentThread().getId() );
        }
    }

    /**
     * Like pauseSession, runs directly on the caller's thread and sends nothing.
     */
    public void resumeSession ()
    {
        // Only logs here.
        if (AnalyticsManager.enableLogs)
        {
            Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                    + "): resumeSession()" );
            Log.i( "Analytics",
                    "    Thread: " + Thread.currentThread().getName() + "/"
                            + Thread.currentThread().getId() );
        }
    }

    public void trackEcommerceEvent ( final String orderID, final String storeName,
            final double price, final String sku, final String name, final String currency,
            final int quantity )
    {
        // The runnable sends two hits: a transaction whose revenue is price times quantity with
        // tax and shipping set to 0, for example 0.99 * 3 = 2.97, followed by an item hit holding
        // the unit price and quantity. Both hits carry orderID as the transaction id, which links
        // the item to its transaction.
        Runnable run = new Runnable() {
            @Override
            public void run ()
            {
                if (AnalyticsManager.enableLogs)
                {
                    Log.i( "Analytics", "AnalyticsBackendGoogle(" + mModuleIdentifier
                            + "): trackEcommerceEvent()" );
                    Log.i( "Analytics", "    OrderID: " + orderID );
                    Log.i( "Analytics", "    Store: " + storeName );
                    Log.i( "Analytics", "    Price: " + price );
                    Log.i( "Analytics", "    Currency: " + currency );
                    Log.i( "Analytics", "    Quantity: " + quantity );
                    Log.i( "Analytics", "    Item: " + sku );
                    Log.i( "Analytics", "    Name: " + name );
                    Log.i( "Analytics",
                            "    Thread: " + Thread.currentThread().getName() + "/"
                                    + Thread.currentThread().getId() );
                }

                // create a transaction.
                Map<String, String> transaction = new HitBuilders.TransactionBuilder()
                        .setTransactionId( orderID )
                        .setAffiliation( storeName )
                        .setRevenue( ( price * quantity ) )
                        .setTax( 0 )
                        .setShipping( 0 )
                        .setCurrencyCode( currency )
                        .build();
                // send the transaction.
                mTracker.send( transaction );

                // The item hit repeats the currency of the transaction, and its price stays the
                // single-item price, not the total.
                Map<String, String> item = new HitBuilders.ItemBuilder()
                        .setTransactionId( orderID ).setName( name ).setSku( sku ).setPrice( price )
                        .setCurrencyCode( currency ).setQuantity( quantity ).build();
                mTracker.send( item );
            }
        };
        // As with the other sending calls, the hits are sent only once the runnable runs, and only
        // if init has already set mTracker.
        Application.getInstance().runOnUiThread( run );
    }

}
