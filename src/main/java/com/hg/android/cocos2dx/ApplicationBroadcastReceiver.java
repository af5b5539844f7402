package com.hg.android.cocos2dx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ApplicationBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Application app = Application.getInstance();
		if (app != null) {
			if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) {
				app.onDaydreamStarted();
			}
			else if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())) {
				app.onDaydreamStopped();
			}
		}
		
	}
}
