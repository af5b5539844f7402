/*
 * Bridges the game's leaderboard calls to Google Play Games for one backend instance. The
 * constructor fills a map from internal leaderboard names to Google Play ids. Every public method
 * translates its id through that map before calling Games.Leaderboards, and reports back to
 * SocialGamingManager under the caller's original name. Scores arrive asynchronously:
 * requestScores captures the current player and passes a callback object that turns the returned
 * buffer into SocialGamingScore entries. The backend supplies the API client and module identifier
 * for all calls.
 */
package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.HashMap;

public class ScoreHelper
{
    // --- Members ---
	private SocialGamingBackendGooglePlay mBackend;
	/**
	 * Maps internal leaderboard names to Google Play leaderboard ids; it is filled once in the
	 * constructor and only read afterwards.
	 */
	private HashMap<String, String> leaderboardMappings = new HashMap<String, String>();

	// --- Constructor ---
	public ScoreHelper(final SocialGamingBackendGooglePlay backend, final HashMap<String, String> properties) {
		mBackend = backend;

		if (SocialGamingManager.enableLogs) {
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Leaderboard Mappings:");
		}

		// Any key containing the prefix is considered, even with text before it. For key
		// "a.googleplay.map.leaderboard.best" and module "gp", the value is read from
		// "gp.googleplay.map.leaderboard.best" and, if non-null, stored under "best".
		for (String key : properties.keySet()) {
			if (key.contains("googleplay.map.leaderboard.")) {
				final int prefixLength = "googleplay.map.leaderboard.".length();
				final int prefixIndex = key.indexOf("googleplay.map.leaderboard.");
				String mappingName = Utility.getStringProperty(mBackend.getModuleIdentifier() + "." + key.substring(prefixIndex), properties, true, null);

				if (mappingName != null) {
					String internalLeaderboardIdentifier = key.substring(prefixIndex + prefixLength);
					leaderboardMappings.put(internalLeaderboardIdentifier, mappingName);

					if (SocialGamingManager.enableLogs) {
						Log.i("SocialGamingManager", "    " + internalLeaderboardIdentifier + " -> " + mappingName);
					}
				}
			}
		}
	}

	// --- Private Methods ---
	private String getMappedLeaderboardId(String leaderboardId) {
		// Ids without a mapping, including null, are returned unchanged, so Google Play ids can
		// also be passed directly.
		final String mappedLeaderboardIdentifier = leaderboardMappings.get(leaderboardId);
		if (mappedLeaderboardIdentifier != null) {
			leaderboardId = mappedLeaderboardIdentifier;
		}

		return leaderboardId;
	}

	// --- Public Methods ---
    public void requestScores(String leaderboardIdentifier, SocialGamingManager.LeaderboardContext localPlayerContext, SocialGamingManager.LeaderboardTimescope timespan, boolean includeLocalPlayer) {
    	String mappedLeaderboardIdentifier = getMappedLeaderboardId(leaderboardIdentifier);

    	// Friends and UserOnly both select the social collection; any other context falls back to
    	// the public collection.
    	int leaderboardCollection = LeaderboardVariant.COLLECTION_PUBLIC;
    	switch (localPlayerContext) {
		case Leaderboard_Context_Friends:
			leaderboardCollection = LeaderboardVariant.COLLECTION_SOCIAL;
			break;

		case Leaderboard_Context_UserOnly:
			leaderboardCollection = LeaderboardVariant.COLLECTION_SOCIAL;
			//TODO: include user only
			break;

		default:
			break;
		}

    	// Day and Week map to the daily and weekly spans; any other scope loads all-time scores.
    	int timeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		switch (timespan) {
		case Leaderboard_TimeScope_Day:
			timeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
			break;

		case Leaderboard_TimeScope_Week:
			timeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
			break;

		default:
			break;
		}

		// The current player's id and name are captured now so the callback can later find or add
		// the local player's entry.
		final Player player = Games.Players.getCurrentPlayer(mBackend.getApiClient());
		// Requests up to 25 scores centred on the player; the callback receives the unmapped name
		// so events carry the id the game used.
		Games.Leaderboards.loadPlayerCenteredScores(mBackend.getApiClient(), 
				mappedLeaderboardIdentifier, timeSpan, leaderboardCollection, 25)
    		.setResultCallback(new OnScoreboardLoadedListener(mBackend.getModuleIdentifier(), leaderboardIdentifier, player.getPlayerId(), player.getDisplayName(), includeLocalPlayer));
    }

    public void sendScore(String leaderboardIdentifier, final long score){
    	String mappedLeaderboardIdentifier = getMappedLeaderboardId(leaderboardIdentifier);

    	Games.Leaderboards.submitScore(mBackend.getApiClient(), mappedLeaderboardIdentifier, score);

    	// The submitted event fires as soon as the submission is issued, without waiting for any
    	// server result, and uses the unmapped name.
    	SocialGamingManager.fireOnScoreSubmitted(mBackend.getModuleIdentifier(), leaderboardIdentifier, score);
    }

    public void showLeaderboard(String leaderboardIdentifier, SocialGamingManager.LeaderboardContext localPlayerContext, SocialGamingManager.LeaderboardTimescope timespan) {
    	// Defaults to the list of all leaderboards and is replaced by a single-leaderboard intent
    	// only for a non-null, non-empty identifier.
    	Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mBackend.getApiClient());
		final GooglePlayServicesWrapper wrapper = GooglePlayServicesWrapper.getInstance();
    	// The request code comes from the shared wrapper and is passed to startActivityForResult
    	// along with the chosen intent.
    	final int requestCode = wrapper.getUnusedResultCode();
    	
    	if ((leaderboardIdentifier != null) && (!("".equals(leaderboardIdentifier)))) {
    		leaderboardIdentifier = getMappedLeaderboardId(leaderboardIdentifier);
    		
    		intent = Games.Leaderboards.getLeaderboardIntent(mBackend.getApiClient(), leaderboardIdentifier);
		}

  		Application.getInstance().startActivityForResult(intent, requestCode);
    }

	// --- Definitions ---
    private class OnScoreboardLoadedListener implements ResultCallback<Leaderboards.LoadScoresResult> {
    	/**
    	 * Values copied at request time, so the asynchronous result is reported for the right
    	 * module, leaderboard and player.
    	 */
    	private String moduleIdentifier;
    	private String leaderboardIdentifier;
    	private String playerIdentifier;
    	private String playerName;
    	private boolean includePlayer;

    	public OnScoreboardLoadedListener(final String moduleIdentifier, final String leaderboardIdentifier, final String playerIdentifier, final String playerName, final boolean includePlayer) {
    		this.moduleIdentifier = moduleIdentifier;
    		this.playerIdentifier = playerIdentifier;
    		this.playerName = playerName;
    		this.leaderboardIdentifier = leaderboardIdentifier;
    		this.includePlayer = includePlayer;
    	}

		@Override
		public void onResult(Leaderboards.LoadScoresResult loadedResult) {
			if (SocialGamingManager.enableLogs) {
				Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onScoresLoaded()");
				Log.i("SocialGamingManager", "    StatusCode: " + loadedResult.getStatus().getStatusCode());
				Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
			}

			// A failed status reports failure and only closes the buffer; no scores are delivered
			// in that case.
			int status = loadedResult.getStatus().getStatusCode();LeaderboardScoreBuffer buffer = loadedResult.getScores();
			if (status != GamesStatusCodes.STATUS_OK) {
				SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), leaderboardIdentifier);

				if (buffer != null) {
					buffer.close();
				}
			} else {
				int count = buffer.getCount();
				boolean playerInScores = false;
				ArrayList<SocialGamingScore> leaderbordScores = new ArrayList<SocialGamingScore>(count);
				for (int i=0; i<count; ++i) {
					LeaderboardScore score = buffer.get(i);

					// Entries for the local player are dropped when includePlayer is false;
					// otherwise their presence is recorded.
					boolean isLocalPlayer = playerIdentifier.equals(score.getScoreHolder().getPlayerId());
					if (!includePlayer && isLocalPlayer) {
						// we got our players score, but the game dont want this...
						continue;
					}
					if (isLocalPlayer) {
						playerInScores = true;
					}

					Uri iconUri = score.getScoreHolderIconImageUri();
					String iconUriString = "";
					if (iconUri != null) {
						iconUriString = iconUri.toString();
					}

					// Each score holder is registered with the manager, with an empty icon string
					// when no icon URI exists.
					SocialGamingManager.createPlayer(moduleIdentifier, score.getScoreHolder().getPlayerId(), score.getScoreHolder().getDisplayName(), iconUriString);

					SocialGamingScore playerScore = new SocialGamingScore(
							score.getScoreHolder().getPlayerId(),
							score.getScoreHolder().getDisplayName(),
							score.getRawScore());

					leaderbordScores.add(playerScore);
				}

				// we got no score for the player, add them locally, but only if they explicitly told us.
				if (!playerInScores && includePlayer) {
					// Example: with includePlayer true and 25 entries that lack the player, the
					// list grows to 26, the last scoring 0 under the captured name.
					SocialGamingScore playerScore = new SocialGamingScore(playerIdentifier, playerName, 0L);
					leaderbordScores.add(playerScore);
				}

				// The buffer is closed only after every entry has been copied into
				// SocialGamingScore objects, and before the list is handed on.
				buffer.close();

				SocialGamingManager.fireOnReceivedScores(mBackend.getModuleIdentifier(), leaderboardIdentifier, leaderbordScores);
			}
		}    	
    }
}
