/*
 * Stand-in for Google Play Games services v2 (com.google.android.gms.games, not served by Maven Central): the entry
 * point that hands out the clients. The stand-in is the service and its server at once, kept in memory for the
 * process: sign-in answers from GamesSignInClient.account (a setting), and the clients keep the achievements, scores
 * and saved games that the code sends; sign-in starts GameHelper's image service, which answers ImageManager. It
 * builds on the real play-services tasks and basement classes.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.games.GameHelper;

import java.util.concurrent.Callable;

public final class PlayGames {
	/** The player the last sign-in gave, or null. */
	static Player signedIn;

	private PlayGames() {
	}

	public static GamesSignInClient getGamesSignInClient(Activity activity) {
		GameHelper.ImageService.serve(activity); // the Play services app answers ImageManager's loads
		return new GamesSignInClient();
	}

	public static PlayersClient getPlayersClient(Activity activity) {
		return new PlayersClient();
	}

	public static AchievementsClient getAchievementsClient(Activity activity) {
		return new AchievementsClient();
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
		return new LeaderboardsClient();
	}

	public static SnapshotsClient getSnapshotsClient(Activity activity) {
		return new SnapshotsClient(activity);
	}

	/** Runs a request as the service does: it fails while nobody is signed in, or with what the work throws. */
	static <T> Task<T> call(Callable<T> work) {
		if (signedIn == null) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
		}
		try {
			return Tasks.forResult(work.call());
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}

	/** A failure of a request, as the service reports it. */
	static ApiException error(String message) {
		return new ApiException(new Status(CommonStatusCodes.ERROR, message));
	}
}
