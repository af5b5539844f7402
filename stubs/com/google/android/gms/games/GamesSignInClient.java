/*
 * Stand-in for Play Games v2's GamesSignInClient (see PlayGames): sign-in succeeds with the account set in
 * `account`, and fails (not authenticated) while that setting is null.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
	/** The stand-in's setting: the Play Games account of this device; null makes each sign-in fail. */
	public static Player account;

	public Task<AuthenticationResult> signIn() {
		PlayGames.signedIn = account;
		return Tasks.forResult(new AuthenticationResult(account != null));
	}
}
