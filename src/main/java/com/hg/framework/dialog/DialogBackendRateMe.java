package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DialogBackendRateMe implements DialogBackend {
	
	ReviewManager reviewManager;
	ReviewInfo reviewInfo;

	private final boolean debugLogs;
	private final String dialogName;

	private final String title;
	private final String message;
	private final String rateButton;
	private final String laterButton;
	private final String rateMeUrl;
	private final boolean useSystemPopup;

	private final ArrayList timeoutSeconds;
	
	private volatile boolean hasRated;
	private volatile long nextNotificationTime;
	private volatile int timeoutIndex;

	
	
	public DialogBackendRateMe (String dialogName, HashMap<String, String> argsMap) {
		this.dialogName = dialogName;
		this.debugLogs = FrameworkWrapper.getBooleanProperty("rateme.debug.logs", argsMap, false);
		this.title = FrameworkWrapper.getStringProperty("rateme.title", argsMap, "");
		this.message = FrameworkWrapper.getStringProperty("rateme.message", argsMap, "");
		this.rateButton = FrameworkWrapper.getStringProperty("rateme.rate.button", argsMap, "");
		this.laterButton = FrameworkWrapper.getStringProperty("rateme.later.button", argsMap, "");
		this.rateMeUrl = FrameworkWrapper.getStringProperty("rateme.url", argsMap, null);
		this.useSystemPopup = FrameworkWrapper.getBooleanProperty("rateme.system.popup",argsMap,false);
		this.timeoutSeconds = new ArrayList();
		
		//try to parse the timeout string which might look like "5;60;1440;2880;5760"
		try {
			String timeoutString = FrameworkWrapper.getStringProperty("rateme.timeout", argsMap, "");
			//each number is seperated by a semicolon
			String[] split = timeoutString.split(";");
			//every number in there defines a timeout in minutes
			for (int i = 0, size = split.length; i < size; i++) {
				this.timeoutSeconds.add(((Integer)Integer.valueOf(split[i])) * 60);
			}
		} catch (Exception e) { //a parse error, just make sure timeouts are empty
			this.timeoutSeconds.clear();
		}
		//oops ! we got bogus in the timeout list, load some defaults instead
		if (this.timeoutSeconds.size() == 0) {
			//15 mins, 24 hours, 3 days, 7 days
			this.timeoutSeconds.add(((Integer)Integer.valueOf(15)) * 60);
			this.timeoutSeconds.add(((Integer)Integer.valueOf(24)) * 60 * 60);
			this.timeoutSeconds.add(((Integer)Integer.valueOf(72)) * 60 * 60);
			this.timeoutSeconds.add(((Integer)Integer.valueOf(168)) * 60 * 60);
		}
		//make sure the times are in increasing order
		Collections.sort(this.timeoutSeconds);
		//load the saved rate me state from stored properties
		loadState(argsMap);
	}
	
	private void loadState(HashMap argsMap) {
		//use shared preferences for storing rate me information
		SharedPreferences preferences = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
		//first following values:
		this.hasRated = preferences.getBoolean("dialog.rateme.has.rated", false);
		this.nextNotificationTime = preferences.getLong("dialog.rateme.next.notification.time", 0);
		this.timeoutIndex = preferences.getInt("dialog.rateme.timeout.index", -1);
		//but use the framework properties, since shared preferences aren't initialized
		if (!this.hasRated && (this.timeoutIndex == -1)) {
			this.hasRated = FrameworkWrapper.getBooleanProperty("rateme.has.rated", argsMap, false);
			this.timeoutIndex = FrameworkWrapper.getIntegerProperty("rateme.timeout.index", argsMap, -1);
			this.nextNotificationTime = FrameworkWrapper.getLongProperty("rateme.next.notification.time", argsMap, 0);
			//and finally, initialize the shared preferences with the information from game properties
			if (this.hasRated || (this.timeoutIndex != -1) || (this.nextNotificationTime != 0)) {
				saveState();
			}
		}
		//if we don't have any persisted state at all, schedule the first notification
		if (this.timeoutIndex == -1) {
			scheduleNextNotification();
			saveState();
		}
	}
	
	private void saveState() {
		//use shared preferences for storing rate me information
		SharedPreferences preferences = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
		//and store the following vars
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("dialog.rateme.has.rated", this.hasRated);
		editor.putLong("dialog.rateme.next.notification.time", this.nextNotificationTime);
		editor.putInt("dialog.rateme.timeout.index", this.timeoutIndex);
		editor.commit();
	}
	
	private void scheduleNextNotification() {
		//if the last schedule was the end, just repeat the last one over and over...
		this.timeoutIndex++;
		if (this.timeoutIndex >= this.timeoutSeconds.size()) {
			this.timeoutIndex = this.timeoutSeconds.size() - 1;
		}
		//figure out the time the rate me notification should be opened at
		this.nextNotificationTime = System.currentTimeMillis() + ((Integer)this.timeoutSeconds.get(this.timeoutIndex)) * 1000L;
	}
	
	final void onBackClicked () {
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("DialogBackendRateMe(" + this.dialogName + "): onBackClicked()\n" +
									  "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		scheduleNextNotification();
		saveState();
		//fire the notification as the last action
		DialogManager.fireOnDialogButtonPressed(this.dialogName, 1);
	}
	
	private void onRateMeClicked () {
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("DialogBackendRateMe(" + this.dialogName + "): onRatemeClicked()\n" +
									  "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		this.hasRated = true;
		saveState();
		//fire the notification as the last action
		DialogManager.fireOnDialogButtonPressed(this.dialogName, 0);
		if (useSystemPopup) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if(reviewManager!=null && reviewInfo!=null){
						reviewManager.launchReviewFlow(
								FrameworkWrapper.getActivity(),
								reviewInfo
						);
					}
				}
			});
		}
		else {			
			FrameworkWrapper.openRateMe(this.rateMeUrl);
		}
	}
	
	public boolean checkShowDialog (DialogRequestType requestType) {
		switch (requestType) {
		case DIALOG_REQUEST_TYPE_DEFAULT:
			return !this.hasRated && (System.currentTimeMillis() >= this.nextNotificationTime);
		case DIALOG_REQUEST_TYPE_CUSTOM:
			return !this.hasRated;
		}
		return true;
	}
	
	public void dispose () {
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("DialogBackendRateMe(" + this.dialogName + "): dispose()\n" +
									  "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}
	
	public void init () {
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("DialogBackendRateMe(" + this.dialogName + "): init()\n" +
									  "    Title: " + this.title + "\n" +
									  "    Message: " + this.message + "\n" +
									  "    Rate Now Button: " + this.rateButton + "\n" +
									  "    Rate Later Button: " + this.laterButton + "\n" +
									  "    Rateme URL: " + this.rateMeUrl + "\n" +
									  "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}
	
	public boolean requestDialog (DialogRequestType requestType) {
		if (this.debugLogs) {
			FrameworkWrapper.logDebug("DialogBackendRateMe(" + this.dialogName + "): requestDialog()\n" +
									  "    RequestType: " + requestType + "\n" +
									  "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if (checkShowDialog(requestType)) {
			if (useSystemPopup) {
				FrameworkWrapper.getActivity().runOnUiThread(new ReviewRequestTask(this));
			}

			//create a new rate me dialog and show it on the ui thread
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
					builder.setTitle(title);
					builder.setMessage(message);
					//negative button
					builder.setNegativeButton(laterButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackClicked();
						}
						
					});
					//positive button
					builder.setPositiveButton(rateButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onRateMeClicked();
						}
						
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							onBackClicked();
						}
						
					});
					builder.create();
					builder.show();
				};
			});
			return true;
		}
		return false;
	}
	
	public void sendDialogButtonPressed (int buttonId) {
		if (buttonId == 0) onRateMeClicked();
		else onBackClicked();
	}

}
