package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests.LoadRequestsResult;
import com.google.android.gms.games.request.Requests.UpdateRequestsResult;

import java.util.ArrayList;
import java.util.Set;

/**
 * This class holds all the implementation related to SocialGamingRequests.
 */
public class RequestHelper {

	private SocialGamingBackendGooglePlay mBackend;
	private boolean mEnableDebugLogs;

	/**
	 * Constructor.
	 * 
	 * @param backend Reference to the plugins backend.
	 * @param enableDebugLogs Flag that determines whether or not debug logs
	 * should be printed.
	 */
	public RequestHelper(SocialGamingBackendGooglePlay backend, boolean enableDebugLogs) {
		mBackend = backend;
		mEnableDebugLogs = enableDebugLogs;
	}

	/**
	 * Displays the requests inbox.
	 */
	public void showRequests() {
		// Build Intent
		Intent intent = Games.Requests.getInboxIntent(mBackend.getApiClient());
		// Start activity for result
		FrameworkWrapper.getActivity().startActivityForResult(intent, mBackend.getShowRequestInboxRequestCode());
	}


	/**
	 * Sends a request to other players.
	 * 
	 * @param requestType Type of the request. See {@link SocialGamingRequest.RequestType Social Gaming Request Type}.
	 * @param requestData The requests data. 
	 * @param description Custom description of the request.
	 * @param iconData The image data for the request.
	 */
	public void sendRequest(SocialGamingRequest.RequestType requestType, byte[] requestData, byte[] iconData, String description) {
		// Convert request type
		int mappedRequest;
		if(requestType == SocialGamingRequest.RequestType.GIFT) {
			mappedRequest = GameRequest.TYPE_GIFT;
		} else {
			mappedRequest = GameRequest.TYPE_WISH;
		}

		if(requestData == null) {
			requestData = new byte[0];
		}

		Bitmap icon = null;
		// Decode icon from byte data
		if(iconData != null) {
			Log.e("cc","Decode Icon Data: " + iconData.length);
			icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
		}

		// If icon is null, use default icon
		Activity activity = FrameworkWrapper.getActivity();
		if(icon == null) {
			Resources res = activity.getResources();
			int resourceID = res.getIdentifier("icon", "drawable", activity.getPackageName());
			icon = BitmapFactory.decodeResource(res, resourceID);
		}

		Intent intent;

		if(requestData.length > Games.Requests.getMaxPayloadSize(mBackend.getApiClient())) {
			SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), false);  
		} else {
			// Build Intent
			intent = Games.Requests.getSendIntent(mBackend.getApiClient(),
					mappedRequest, requestData, -1, icon, description);
			// Start activity for result
			activity.startActivityForResult(intent, mBackend.getSendRequestRequestCode());
		}
	}

	/**
	 * Loads the requests of the current user.
	 * 
	 * @param queryInbox True to load the received requests, false to load the sent requests.
	 */
	public void getRequests( boolean queryInbox ) {
		// Inbound (0) or outbound (1) requests
		int requestDirection = queryInbox ? 0 : 1;
		// Request requests of all types (65535) from server, sort order 1
		PendingResult<LoadRequestsResult> loadRequestsResult = Games.Requests.loadRequests(mBackend.getApiClient(), requestDirection, 
				65535, 1);
		// Set result callback which runs if the result has been loaded
		loadRequestsResult.setResultCallback(new ResultCallback<LoadRequestsResult>() {
			@Override
			public void onResult(LoadRequestsResult result) {
				if(mEnableDebugLogs) {
					Log.i("SocialGamingBackend-GooglePlay","SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsLoaded()");
					Log.i("SocialGamingBackend-GooglePlay","    StatusCode: " + result.getStatus().getStatusCode());
					Log.i("SocialGamingBackend-GooglePlay","    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}

				// Check status code
				int statusCode = result.getStatus().getStatusCode();
				switch (statusCode) {
				case GamesStatusCodes.STATUS_OK:
					// Create array for the requests
					ArrayList<SocialGamingRequest> requestArray = new ArrayList<SocialGamingRequest>();

					// Get wish and gift requests from response
					for(int j=0;j<2;j++){
						int type;
						if(j == 0) {
							type = GameRequest.TYPE_GIFT;
						} else {
							type = GameRequest.TYPE_WISH;
						}
						// Request buffer for this type
						GameRequestBuffer requestBuffer = result.getRequests(type);

						// Check if loading the requests was successful
						if(requestBuffer == null) {
							continue;
						}

						// Get number of requests
						int requestCount = requestBuffer.getCount();

						if(mEnableDebugLogs) {
							Log.i("SocialGamingBackend-GooglePlay","SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): RequestCount: " + requestCount);
						}

						// Iterate through the requests and fill list
						for (int i = 0; i < requestCount; i++) {
							GameRequest request = requestBuffer.get(i);

							// Print request information to console
							if(mEnableDebugLogs) {
								Log.i("SocialGamingBackend-GooglePlay","Request: " + request.getRequestId());
								Log.i("SocialGamingBackend-GooglePlay","    Type: " + ((request.getType() == GameRequest.TYPE_GIFT) ? "Gift" : "Wish"));
								Log.i("SocialGamingBackend-GooglePlay","    Sender: " + request.getSender().getDisplayName() + " (" + request.getSender().getPlayerId() + ")");
								Log.i("SocialGamingBackend-GooglePlay","    Data Size: " + ((request.getData() == null) ? "0" : request.getData().length));
								Log.i("SocialGamingBackend-GooglePlay","    Consumed: " + request.isConsumed(request.getRecipients().get(0).getPlayerId()));
							}

							// Add request to array
							requestArray.add(createRequest(request));
						}

						// Close requestBuffer after extracting requests
						requestBuffer.close();
					}

					// Fire 'onReceivedRequests'-event
					SocialGamingManager.fireOnReceivedRequests(mBackend.getModuleIdentifier(), requestArray);
					break;
				default:
					// Fire error message
					SocialGamingManager.fireOnFailedToReceiveRequests(mBackend.getModuleIdentifier());
					break;
				}
			}
		});
	}

	/**
	 * Accepts a social gaming request.
	 * 
	 * @param requestIdentifier The identifier of the request.
	 */
	public void acceptRequest( final String requestIdentifier ) {
		if(requestIdentifier == null || requestIdentifier.trim().length() == 0) {
			SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifier);
			return;
		}

		PendingResult<UpdateRequestsResult> httpRequest = Games.Requests.acceptRequest(mBackend.getApiClient(), requestIdentifier);
		httpRequest.setResultCallback(new ResultCallback<UpdateRequestsResult>() {
			@Override
			public void onResult(UpdateRequestsResult result) {
				Set<String> requestIdentifiers = result.getRequestIds();
				if(requestIdentifiers == null || requestIdentifiers.isEmpty()) {
					SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifier);
					return;
				}
				for( String requestIdentifier_ : requestIdentifiers) {
					int requestOutcome = result.getRequestOutcome(requestIdentifier_);

					// Outcome 0 means success
					if(requestOutcome == 0) {
						SocialGamingManager.fireOnRequestAccepted(mBackend.getModuleIdentifier(), requestIdentifier);   
					} else {
						SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifier);
					}            
				}
			}
		});
	}
	
	/**
	 * Dismisses a social gaming request.
	 * 
	 * @param requestIdentifier The identifier of the request.
	 */
	public void dismissRequest( final String requestIdentifier ) {
		if(requestIdentifier == null || requestIdentifier.trim().length() == 0) {
			SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifier);
			return;
		}

		PendingResult<UpdateRequestsResult> httpRequest = Games.Requests.dismissRequest(mBackend.getApiClient(), requestIdentifier);
		httpRequest.setResultCallback(new ResultCallback<UpdateRequestsResult>() {
			@Override
			public void onResult(UpdateRequestsResult result) {
				Set<String> requestIdentifiers = result.getRequestIds();
				if(requestIdentifiers == null || requestIdentifiers.isEmpty()) {
					SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifier);
					return;
				}
				for( String requestIdentifier_ : requestIdentifiers) {
					int requestOutcome = result.getRequestOutcome(requestIdentifier_);

					// Outcome 0 means success
					if(requestOutcome == 0) {
						SocialGamingManager.fireOnRequestDismissed(mBackend.getModuleIdentifier(), requestIdentifier);   
					} else {
						SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifier);
					}            
				}
			}
		});
	}

	/**
	 * Callback that is called when the request inbox is closed.
	 * 
	 * @param resultCode Result of the inbox interaction.
	 * @param data Additional information of the result.
	 */
	public void onRequestInboxClosed(int resultCode, Intent data) {
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay","SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
			Log.i("SocialGamingBackend-GooglePlay","    StatusCode: " + resultCode);
			Log.i("SocialGamingBackend-GooglePlay","    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());

		if (resultCode == Activity.RESULT_OK && data != null) {
			// multi-selection
			ArrayList<GameRequest> gameRequests = Games.Requests.getGameRequestsFromInboxResponse(data);
			this.onRequestsSelected(gameRequests, false);
		}
	}

	/**
	 * Callback that is called when the send request UI is closed.
	 * 
	 * @param resultCode Result of the UI interaction.
	 * @param data Additional information of the result.
	 */
	public void onSendRequestUIClosed(int resultCode, Intent data) {
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay","SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onSendRequestUIClosed()");
			Log.i("SocialGamingBackend-GooglePlay","    StatusCode: " + resultCode);
			Log.i("SocialGamingBackend-GooglePlay","    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}

		SocialGamingManager.fireOnSocialGamingUIClosed(mBackend.getModuleIdentifier());

		if (resultCode == Activity.RESULT_OK) {
			SocialGamingManager.fireOnRequestSent(mBackend.getModuleIdentifier());
		} else {
			// True if the UI was canceled by the user
			boolean canceled = resultCode == 0;

			SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), canceled);
		}
	}

	/**
	 * Callback that is called when a request has been removed by the server.
	 * 
	 * @param requestIdentifier The identifier of the removed request.
	 */
	public void onRequestRemoved( String requestIdentifier ) {
		SocialGamingManager.fireOnRequestRemoved(mBackend.getModuleIdentifier(), requestIdentifier);
	}

	/**
	 * Callback that is called when a new request has been received.
	 * 
	 * @param gameRequest The request that has been received.
	 */
	public void onRequestReceived( GameRequest gameRequest ) {
		SocialGamingManager.fireOnRequestReceived(mBackend.getModuleIdentifier(), createRequest(gameRequest));
	}

	/**
	 * Callback that is called when requests have been selected by the user.
	 * 
	 * @param gameRequests Array list with all the selected requests.
	 * @param silent Flag to determine if the selection was silent or from user interaction.
	 */
	public void onRequestsSelected( ArrayList<GameRequest> gameRequests, boolean silent){
		if(mEnableDebugLogs) {
			Log.i("SocialGamingBackend-GooglePlay","SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsSelected: " + ((gameRequests == null) ? "0" : gameRequests.size()));
		}

		if(gameRequests == null || gameRequests.size() <= 0) {
			return;
		}

		ArrayList<SocialGamingRequest> requestArray = new ArrayList<SocialGamingRequest>();

		for(GameRequest gameRequest_ : gameRequests) {
			// Print request information to console
			if(mEnableDebugLogs) {
				Log.i("SocialGamingBackend-GooglePlay","Request: " + gameRequest_.getRequestId());
				Log.i("SocialGamingBackend-GooglePlay","    Type: " + ((gameRequest_.getType() == GameRequest.TYPE_GIFT) ? "Gift" : "Wish"));
				Log.i("SocialGamingBackend-GooglePlay","    Sender: " + gameRequest_.getSender().getDisplayName() + " (" + gameRequest_.getSender().getPlayerId() + ")");
				Log.i("SocialGamingBackend-GooglePlay","    Data Size: " + ((gameRequest_.getData() == null) ? "0" : gameRequest_.getData().length));
				Log.i("SocialGamingBackend-GooglePlay","    Consumed: " + gameRequest_.isConsumed(gameRequest_.getRecipients().get(0).getPlayerId()));
			}

			requestArray.add(createRequest(gameRequest_));
		}

		SocialGamingManager.fireOnRequestsSelected(mBackend.getModuleIdentifier(), requestArray, silent);
	}

	private SocialGamingRequest createRequest(GameRequest gameRequest) {
		SocialGamingRequest request = new SocialGamingRequest(mBackend.getModuleIdentifier(),
				gameRequest.getRequestId(),
				gameRequest.getSender().getPlayerId(),
				gameRequest.getRecipients().get(0).getPlayerId(), mapRequestType(gameRequest.getType()),
				gameRequest.getData(), gameRequest.isConsumed(gameRequest.getRecipients().get(0).getPlayerId()));

		mBackend.createNativePlayer(gameRequest.getSender());
		mBackend.createNativePlayer(gameRequest.getRecipients().get(0));		

		return request;
	}

	private SocialGamingRequest.RequestType mapRequestType( int requestType ) {
		switch(requestType){
		case GameRequest.TYPE_GIFT:
			return SocialGamingRequest.RequestType.GIFT;
		case GameRequest.TYPE_WISH:
			return SocialGamingRequest.RequestType.WISH;
		default:
			return SocialGamingRequest.RequestType.UNKNOWN;
		}
	}
}
