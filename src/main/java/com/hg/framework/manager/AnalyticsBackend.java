/*
 * Describes an analytics backend: an init step, logEvent overloads carrying an event name with
 * optional context and value, or a category, action and label with optional duration, view
 * tracking through enterView, and dispose to release resources.
 */
package com.hg.framework.manager;

/**
 * The logEvent overloads differ only by parameter types, so three Strings select the category,
 * action and label form, while (String, String, int) selects event, context and value.
 */
public interface AnalyticsBackend {
	/**
	 * Does any additional preparations required for this backend.
	 */
	public void init();
	
	/**
	 * Log any event.
	 * 
	 * @param event describes the event
	 */
	public void logEvent(String event);

	/**
	 * Log events with a value.
	 * 
	 * @param event describes the event
	 * @param value the score of this event
	 */
	public void logEvent(String event, int value);
	
	/**
	 * Log events with a category, action and label.
	 * 
	 * @param category the category of the event
	 * @param action the action of the event
	 * @param label the label of the event
	 */
	public void logEvent(String category, String action, String label);

	/**
	 * 
	 * @param event describes the event
	 * @param context describes the context of this event
	 * @param value the score of this event
	 */
	public void logEvent(String event, String context, int value);
	
	/**
	 * 
	 * @param category the category of the ongoing timed event
	 * @param action the action of the ongoing timed event
	 * @param label the label of the ongoing timed event
	 * @param duration the duration that the event should get
	 */
	public void logEvent(String category, String action, String label, int duration);

	/**
	 * Allow tracking backend to track when entering and exiting views.
	 * 
	 * @param view the name of the current view
	 */
	public void enterView(String view);
	
	/**
	 * Release any resources required by this backend.
	 */
	public void dispose();
	
}
