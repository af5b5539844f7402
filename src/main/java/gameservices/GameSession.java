/*
 * Runs one Play Games sign-in on behalf of several listeners. beginUserInitiatedSignIn starts it,
 * and on completion the outcome is stored in signedIn and each listener is told of success or
 * failure. The list passed in is kept, not copied, so listeners its owner adds later are told as
 * well.
 */
package gameservices;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.FrameworkWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Play Games sign-in that the Play Games backends share (ServiceRegistry hands it out): it signs the player in
 * when asked and tells every attached listener how that went.
 */
public class GameSession {

	public interface SignInListener {
		void onSignInSuccessful();

		void onSignInFailed();

		void onPlayServicesWillStop();
	}

	private final List<SignInListener> listeners;
	private boolean debugLog = false;
	private boolean signedIn = false;

	public GameSession(List<SignInListener> listeners) {
		this.listeners = listeners;
	}

	public void enableDebugLog(boolean enabled) {
		debugLog = enabled;
	}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void beginUserInitiatedSignIn() {
		PlayGames.getGamesSignInClient(FrameworkWrapper.getActivity()).signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
			@Override
			public void onComplete(Task<AuthenticationResult> task) {
				// A result counts as signed in only if the task succeeded and its result is
				// authenticated; && keeps getResult off a failed task, and a failure clears an
				// earlier success.
				signedIn = task.isSuccessful() && task.getResult().isAuthenticated();
				if (debugLog) {
					FrameworkWrapper.logDebug("GameSession: sign-in " + (signedIn ? "succeeded" : "failed")
							+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
				}
				// Looping over a copy lets a listener attach or detach during its callback.
				for (SignInListener listener : new ArrayList<SignInListener>(listeners)) {
					if (signedIn) {
						listener.onSignInSuccessful();
					} else {
						listener.onSignInFailed();
					}
				}
			}
		});
	}
}
