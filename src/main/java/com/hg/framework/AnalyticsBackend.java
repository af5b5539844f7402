/*
 * Declares what an analytics provider offers: lifecycle, view tracking, one-shot events with
 * optional label and value strings or an int, timed events, and purchase tracking. Interface
 * members are implicitly abstract and public, so these modifiers change nothing.
 */
package com.hg.framework;

public abstract interface AnalyticsBackend {
	public abstract void init();
	public abstract void dispose();
	
	public abstract void enterView(String path);
	
	public abstract void logEvent(String action);
	public abstract void logEventWithParameters(String action, String label, String value);
	public abstract void logEventWithValue(String action, int value);
	public abstract void logEventWithParametersAndValue(String action, String label, String value, int intValue);
	
	public abstract void logTimedEvent(String action);
	public abstract void logTimedEventWithParameters(String action, String label, String value);
	public abstract void endTimedEvent(String action);
	
	public abstract void trackEcommerceEvent(String TransactionID, String ItemName, double price, String currencyCode, String skuCode, String category, int quantity);
}
