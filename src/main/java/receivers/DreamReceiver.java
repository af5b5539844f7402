/*
 * Suspends the game when the device starts dreaming and resumes it when dreaming stops; broadcasts
 * that arrive while no Application instance exists are ignored.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hg.android.cocos2dx.Application;

public class DreamReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Application app = Application.getInstance();
		if (app != null) {
			if (Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())) {
				app.suspendGame();
			}
			else if (Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())) {
				app.resumeGame();
			}
		}
		
	}
}
