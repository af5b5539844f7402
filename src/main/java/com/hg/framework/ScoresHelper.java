package com.hg.framework;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.LeaderboardsClient.LeaderboardScores;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingScore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * This class holds all the implementation related to SocialGamingScores.
 */
public class ScoresHelper {

	private SocialGamingBackendGooglePlay mBackend;
	private boolean mEnableDebugLogs;

	/**
	 * Holds mappings of an internal leaderboard identifier to the GooglePlay leaderboard identifier
	 */
	private HashMap<String,String> leaderboardMappings = new HashMap<String,String>();

	/**
	 * Constructor.
	 * 
	 * @param backend Reference to the plugins backend.
	 * @param backendData Backend data hash map.
	 * @param enableDebugLogs Flag that determines whether or not debug logs
	 * should be printed.
	 */
	public ScoresHelper(SocialGamingBackendGooglePlay backend, HashMap<String, String> backendData, boolean enableDebugLogs) {
		mBackend = backend;
		mEnableDebugLogs = enableDebugLogs;

		// Get the name mappings from backend data
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay","SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): Leaderboard Mappings:");
		}
		Set<String> backendKeys = backendData.keySet();
		for (String key : backendKeys) {
			if(key.contains("googleplay.map.leaderboard.")) {
				int idLen = "googleplay.map.leaderboard.".length();
				int index = key.indexOf("googleplay.map.leaderboard.");
				String identifierReal = FrameworkWrapper.getStringProperty(key.substring(index), backendData, null);
				if(identifierReal != null) {
					String identifierIntern = key.substring(index + idLen);
					leaderboardMappings.put(identifierIntern, identifierReal);

					if(mEnableDebugLogs) {
						Log.i("SocialGamingBackend-GooglePlay","    " + identifierIntern + " -> " + identifierReal);
					}
				}
			}
		}
	}

	/**
	 * Sends a score to the server.
	 * 
	 * @param scoreIdentifier Identifier of the score.
	 * @param score Amount of points.
	 */
	public void submitScore(String scoreIdentifier, long score) {
		String leaderboardId = getMappedLeaderboardId(scoreIdentifier);

		leaderboardsClient().submitScore(leaderboardId, score);

		// Report the score as submitted
		SocialGamingManager.fireOnScoreSubmitted(mBackend.getModuleIdentifier(), scoreIdentifier, score);
	}

	/**
	 * Requests the scores from the server.
	 * 
	 * @param scoreIdentifier Identifier of the score.
	 * @param context The context in which the score should be loaded. See {@link SocialGamingScore.Context Social Gaming Score Context}.
	 * @param timeframe The timeframe of the score. See {@link SocialGamingScore.Timescope Social Gaming Score Timescope}.
	 * @param createPlayer Flag that determines whether or not the local player
	 * is included in the list.
	 */
	public void requestScores( String scoreIdentifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timeframe, boolean createPlayer) {
		int ctx;
		int tf;
		String leaderboardId = getMappedLeaderboardId(scoreIdentifier);

		switch(context) {
		case Global:
			ctx = LeaderboardVariant.COLLECTION_PUBLIC;
			break;
		case Friends:
		case UserOnly:
			ctx = LeaderboardVariant.COLLECTION_SOCIAL;	
			break;
		default:
			ctx = LeaderboardVariant.COLLECTION_PUBLIC;
			break;
		}     
		switch(timeframe){
		case Day:
			tf = LeaderboardVariant.TIME_SPAN_DAILY;
			break;
		case Week:
			tf = LeaderboardVariant.TIME_SPAN_WEEKLY;
			break;
		case Month:
		case Year:
		case Complete:
		default:
			tf = LeaderboardVariant.TIME_SPAN_ALL_TIME;
			break;
		}

		Player player = mBackend.getPlayerInformation();

		// Create OnScoreboardLoadedListener, this class
		// contains the result callback for request score
		OnScoreboardLoadedListener scoreboardListener = new OnScoreboardLoadedListener(mBackend.getModuleIdentifier(),
				scoreIdentifier, player.getPlayerId(), player.getDisplayName(), createPlayer);

		// Request score
		Task<AnnotatedData<LeaderboardScores>> result = leaderboardsClient().loadPlayerCenteredScores(
				leaderboardId, tf, ctx, 25);
		
		// Set result callback
		result.addOnCompleteListener(scoreboardListener);
	}

	/**
	 * Opens up the leaderboard UI. If parameters are null or empty UI shows all scores.
	 * 
	 * @param scoreIdentifier Identifier of the score.
	 * @param context The context in which the score should be loaded. See {@link SocialGamingScore.Context Social Gaming Score Context}.
	 * @param timescope The timeframe of the score. See {@link SocialGamingScore.Timescope Social Gaming Score Timescope}.
	 */
	public void showLeaderboard( String scoreIdentifier, SocialGamingScore.Context context, SocialGamingScore.Timescope timescope) {
		leaderboardsClient().getAllLeaderboardsIntent();
        final int request = mBackend.getActivityResultCode();
        
        Task<Intent> intent;
        // Check if score identifier is valid, if not, just show all Leaderboards
		if (scoreIdentifier == null || "".equals(scoreIdentifier)) {
			intent = leaderboardsClient().getAllLeaderboardsIntent();
		} else {
			String leaderboardId = getMappedLeaderboardId(scoreIdentifier);
			intent = leaderboardsClient().getLeaderboardIntent(leaderboardId);
		}
		

		// Show leaderboard UI
		intent.addOnSuccessListener(new OnSuccessListener<Intent>() {
			@Override
			public void onSuccess(Intent intent) {
				FrameworkWrapper.getActivity().startActivityForResult(intent, request);
			}
		});
	}

	private LeaderboardsClient leaderboardsClient() {
		return PlayGames.getLeaderboardsClient(FrameworkWrapper.getActivity());
	}

	private String getMappedLeaderboardId(String scoreIdentifier) {
		String leaderboardId = leaderboardMappings.get(scoreIdentifier);
		if(leaderboardId == null)
			return scoreIdentifier;
		else
			return leaderboardId;		
	}

	/**
	 * A private OnScoreboardLoadedListener class that represents the {@link OnCompleteListener} that is fired when scores are loaded.
	 */
	private class OnScoreboardLoadedListener implements OnCompleteListener<AnnotatedData<LeaderboardScores>>{
		private String moduleIdentifier;
		private String scoreIdentifier;
		private String playerIdentifier;
		private String playerName;
		private boolean includePlayer;

		/**
		 * Constructor.
		 * 
		 * @param moduleIdentifier Identifier of the users plugin.
		 * @param scoreIdentifier Identifier of the loaded score.
		 * @param playerIdentifier Identifier of the local player.
		 * @param playerName Name of the local player.
		 * @param includePlayer Flag to determine if the local player should be included in the list.
		 */
		public OnScoreboardLoadedListener(String moduleIdentifier, String scoreIdentifier, String playerIdentifier, String playerName, boolean includePlayer){
			this.moduleIdentifier = moduleIdentifier;
			this.playerIdentifier = playerIdentifier;
			this.playerName = playerName;
			this.scoreIdentifier = scoreIdentifier;
			this.includePlayer = includePlayer;
		}

		@Override
		public void onComplete(Task<AnnotatedData<LeaderboardScores>> result) {
			if(mEnableDebugLogs) {
				Log.i("SocialGamingBackend-GooglePlay","SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onScoresLoaded()");
				Log.i("SocialGamingBackend-GooglePlay","    Successful: " + result.isSuccessful());
				Log.i("SocialGamingBackend-GooglePlay","    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
			}

			int statusCode = result.isSuccessful() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR;
			LeaderboardScoreBuffer leaderboardBuffer = result.isSuccessful() ? result.getResult().get().getScores() : null;

			switch(statusCode) {
			case CommonStatusCodes.SUCCESS:
				// Flag that indicates whether or not the list
				// contains a score received for the current localplayer.
				boolean containsLocalPlayersScore = false;

				int buffCount = leaderboardBuffer.getCount();
				// Create array for the scores
				ArrayList<SocialGamingScore> scoresArray = new ArrayList<SocialGamingScore>(buffCount);

				for(int i=0;i<buffCount;i++) {
					LeaderboardScore leaderboardEntry = leaderboardBuffer.get(i);
					boolean isCurrentPlayer = playerIdentifier.equals(leaderboardEntry.getScoreHolder().getPlayerId());

					// Skip the local player if he should not be included
					if (!includePlayer && isCurrentPlayer) {
						continue;
					}

					if (isCurrentPlayer) {
						containsLocalPlayersScore = true;
					}
					
					Uri uri = leaderboardEntry.getScoreHolderIconImageUri();
					String iconAddress = "";
					
					if (uri != null) {
						iconAddress = uri.toString();
					}
					
					// create native player
					SocialGamingManager.fireOnCreatePlayer(moduleIdentifier, leaderboardEntry.getScoreHolder().getPlayerId(), leaderboardEntry.getScoreHolder().getDisplayName(), iconAddress);
					SocialGamingScore score = new SocialGamingScore(leaderboardEntry.getScoreHolder().getPlayerId(),
							leaderboardEntry.getScoreHolder().getDisplayName(), leaderboardEntry.getRawScore());

					scoresArray.add(score);
				}

				if (!containsLocalPlayersScore && includePlayer) {					
					// If the list the server returned didn't contain any score from the local player
					// we create an artifical, zero player score to add to the list.
					SocialGamingScore score = new SocialGamingScore(playerIdentifier, playerName, 0L);
					scoresArray.add(score);
				}
				

				// Close buffer after extracting all scores
				leaderboardBuffer.close();
				
				// Fire event with loaded scores
				SocialGamingManager.fireOnScoresReceived(mBackend.getModuleIdentifier(), scoreIdentifier, scoresArray);
				break;
			default:
				// Fire error message
				SocialGamingManager.fireOnFailedToReceiveScores(mBackend.getModuleIdentifier(), scoreIdentifier);
				if(leaderboardBuffer != null){
					leaderboardBuffer.close();
				}
				break;
			}	
		}

	}

}
