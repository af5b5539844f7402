/*
 * Bridges Google Play Games gift and wish requests to the native side through SocialGamingManager
 * events tagged with the backend's module identifier. Requests from a load, from the inbox screen
 * or from a received notice go through createRequest, which builds a SocialGamingRequest and
 * registers the sender and first recipient as native players. Accept and dismiss run
 * asynchronously and report one outcome per returned request id. Sending goes through the Play
 * Games send screen, whose result arrives in onSendRequestUIClosed, while the inbox screen's
 * result arrives in onRequestInboxClosed.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;
import com.hg.android.cocos2dx.Application;

import java.util.ArrayList;
import java.util.Iterator;

public class RequestHelper {
	
	/**
	 * Source of the module identifier, the API client, native player registration, and the request
	 * codes for the send and inbox screens.
	 */
	private SocialGamingBackendGooglePlay mBackend;
	
	public RequestHelper(SocialGamingBackendGooglePlay backend) {
		 mBackend = backend;
	}
	
	/**
	 * Only the first recipient is used, both as the recipient id and as the player whose consumed
	 * flag is read, so the request needs at least one recipient. The sender and that recipient are
	 * registered with the backend after the object is built.
	 */
	private SocialGamingRequest createRequest(GameRequest request) {
		SocialGamingRequest reqObj = new SocialGamingRequest(	mBackend.getModuleIdentifier(), 
																request.getRequestId(), 
																request.getSender().getPlayerId(), 
																request.getRecipients().get(0).getPlayerId(), 
																mapRequestType(request.getType()), 
																request.getData(), 
																request.isConsumed(request.getRecipients().get(0).getPlayerId()));
		
		mBackend.createNativePlayer(request.getSender());
		mBackend.createNativePlayer(request.getRecipients().get(0));
		
		return reqObj;
	}
	
	/**
	 * A gift maps to 1, a wish to 2 and any other type to 0. sendRequest converts in the other
	 * direction, where 1 means gift and every other value means wish.
	 */
	private int mapRequestType(int requestType) {
		switch (requestType) {
			case GameRequest.TYPE_GIFT:
				return 1;
			case GameRequest.TYPE_WISH:
				return 2;
		}
		
		return 0;
	}	
	
	/**
	 * A null or blank string fails synchronously. The callback fires one event per id in the
	 * result, reporting success when that id's outcome is 0. Each event carries the caller's
	 * original string, not the individual id, and an empty id set fires nothing. The status code
	 * is not read here.
	 */
	public void acceptRequest(final String requestIdentifiers) {
		if (requestIdentifiers == null || requestIdentifiers.trim().length() == 0) {
			SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifiers);			
		} else {
			
			Games.Requests.acceptRequest(mBackend.getApiClient(), requestIdentifiers).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
				@Override
				public void onResult(Requests.UpdateRequestsResult arg0) {
					Iterator<String> iter = arg0.getRequestIds().iterator();
					String requestId = "";

					while (iter.hasNext()) {
						requestId = iter.next();
						if (arg0.getRequestOutcome(requestId) == 0) {
							SocialGamingManager.fireOnRequestAccepted(mBackend.getModuleIdentifier(), requestIdentifiers);					
						} else {
							SocialGamingManager.fireOnFailedToAcceptRequest(mBackend.getModuleIdentifier(), requestIdentifiers);					
						}
					}
				}			
			});
		}
	}	
	
	/**
	 * Mirrors acceptRequest, using the dismiss events. Blank input fails at once, and the callback
	 * reports one outcome per returned id using the caller's string.
	 */
	public void dismissRequest(final String requestIdentifiers) {
		if (requestIdentifiers == null || requestIdentifiers.trim().length() == 0) {
			SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifiers);			
		} else {
			Games.Requests.dismissRequest(mBackend.getApiClient(), requestIdentifiers).setResultCallback(new ResultCallback<Requests.UpdateRequestsResult>() {
				@Override
				public void onResult(Requests.UpdateRequestsResult arg0) {
					Iterator<String> iter = arg0.getRequestIds().iterator();
					String requestId = "";

					while (iter.hasNext()) {
						requestId = iter.next();
						if (arg0.getRequestOutcome(requestId) == 0) {
							SocialGamingManager.fireOnRequestDismissed(mBackend.getModuleIdentifier(), requestIdentifiers);					
						} else {
							SocialGamingManager.fireOnFailedToDismissRequest(mBackend.getModuleIdentifier(), requestIdentifiers);					
						}
					}
				}			
			});
		}
	}		
	
	/**
	 * The final argument, 1, is passed as the sort order.
	 */
	public void getRequests(boolean includeSent) {
		// Direction: 0 = inbound, 1 = outbound; 65535 = all request types
		Games.Requests.loadRequests(	mBackend.getApiClient(), 
										(includeSent ? 0 : 1), 
										65535, 
										1).setResultCallback(new ResultCallback<Requests.LoadRequestsResult>() {
			@Override
			public void onResult(Requests.LoadRequestsResult arg0) {
				if (SocialGamingManager.enableLogs) {
					Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsLoaded()");
					Log.i("SocialGamingManager", "    StatusCode: " + arg0.getStatus().getStatusCode());				
					Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
				}
				
				// A non-zero status reports failure without any list.
				if (arg0.getStatus().getStatusCode() != 0) {
					SocialGamingManager.fireOnFailedToReceiveRequests(mBackend.getModuleIdentifier());
				} else {
					ArrayList<SocialGamingRequest> reqArray = new ArrayList<SocialGamingRequest>();
					GameRequestBuffer buffer = null;
					
					// Gifts are collected before wishes. Each type's buffer is skipped if null and
					// closed once its requests are converted. All requests then go out in one
					// received event, which holds an empty list when neither type has entries.
					for (int j = 0; j < 2; j++) {
						if (j == 0) {
							buffer = arg0.getRequests(GameRequest.TYPE_GIFT);
						} else {								
							buffer = arg0.getRequests(GameRequest.TYPE_WISH);
						}
						
						if (buffer != null) {
							int bufSize = buffer.getCount();

							if (SocialGamingManager.enableLogs) {
								Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): RequestCount: " + bufSize);
							}
							
							for (int i = 0; i < bufSize; i++) {
								GameRequest inList = buffer.get(i);
								
								if (SocialGamingManager.enableLogs) {
									Log.i("SocialGamingManager", "Request: " + inList.getRequestId());
									Log.i("SocialGamingManager", "    Type: " + (inList.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish"));
									Log.i("SocialGamingManager", "    Sender: " + inList.getSender().getDisplayName() + " (" + inList.getSender().getPlayerId() + ")"); 
									Log.i("SocialGamingManager", "    Data Size: " + (inList.getData() == null ? "0" : inList.getData().length)); 
									Log.i("SocialGamingManager", "    Consumed: " + inList.isConsumed(inList.getRecipients().get(0).getPlayerId()));
								}
								
								reqArray.add(createRequest(inList));
							}
							
							buffer.close();
						}
					}		

					SocialGamingManager.fireOnReceivedRequests(mBackend.getModuleIdentifier(), reqArray);
				}	
			}
		});
	}	
	
	/**
	 * Reports the screen closed before anything else. On RESULT_OK with data, the requests picked
	 * in the inbox are passed on as a selection with overwriteInbox set to false.
	 */
	public void onRequestInboxClosed(int resultCode, Intent data) {
		if (SocialGamingManager.enableLogs) {
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onActivityResult()");
			Log.i("SocialGamingManager", "    StatusCode: " + resultCode);				
			Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}		
		
		SocialGamingManager.fireOnClosedUI(mBackend.getModuleIdentifier());
		
		if (resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<GameRequest> list = Games.Requests.getGameRequestsFromInboxResponse(data);
			onRequestsSelected(list, false);
		}		
	}
	
	/**
	 * Converts a single pushed request and forwards it at once. createRequest reads the request's
	 * first recipient, so that recipient must exist.
	 */
	public void onRequestReceived(GameRequest request) {
		SocialGamingManager.fireOnRequestReceived(mBackend.getModuleIdentifier(), createRequest(request));
	}
	
	public void onRequestRemoved(String requestIdentifier) {
		SocialGamingManager.fireOnRequestRemoved(mBackend.getModuleIdentifier(), requestIdentifier);
	}	
	
	/**
	 * A null or empty list logs a count of 0 and fires nothing. Otherwise every request is
	 * converted in list order and delivered in one event, with overwriteInbox passed through
	 * unchanged.
	 */
	public void onRequestsSelected(ArrayList<GameRequest> list, boolean overwriteInbox) {
		if (SocialGamingManager.enableLogs) {
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onRequestsSelected: " + (list == null ? "0" : list.size()));			
		}
		
		if (list != null && list.size() > 0) {
			ArrayList<SocialGamingRequest> reqArray = new ArrayList<SocialGamingRequest>();
			
			Iterator<GameRequest> iter = list.iterator();
			
			while (iter.hasNext()) {
				GameRequest inList = iter.next();
				
				if (SocialGamingManager.enableLogs) {
					Log.i("SocialGamingManager", "Request: " + inList.getRequestId());
					Log.i("SocialGamingManager", "    Type: " + (inList.getType() == GameRequest.TYPE_GIFT ? "Gift" : "Wish"));
					Log.i("SocialGamingManager", "    Sender: " + inList.getSender().getDisplayName() + " (" + inList.getSender().getPlayerId() + ")"); 
					Log.i("SocialGamingManager", "    Data Size: " + (inList.getData() == null ? "0" : inList.getData().length)); 
					Log.i("SocialGamingManager", "    Consumed: " + inList.isConsumed(inList.getRecipients().get(0).getPlayerId()));
				}
					
				reqArray.add(createRequest(inList));
			}
			
			SocialGamingManager.fireOnRequestsSelected(mBackend.getModuleIdentifier(), reqArray, overwriteInbox);
		}		
	}
	
	/**
	 * Any result other than cancellation or the failure code counts as sent. The failure event's
	 * flag tells native code whether the user cancelled: it is true for RESULT_CANCELED and false
	 * for the failure code.
	 */
	public void onSendRequestUIClosed(int resultCode, Intent data) {
		if (SocialGamingManager.enableLogs) {
			Log.i("SocialGamingManager", "SocialGamingBackendGooglePlay(" + mBackend.getModuleIdentifier() + "): onSendRequestUIClosed()");
			Log.i("SocialGamingManager", "    StatusCode: " + resultCode);				
			Log.i("SocialGamingManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
		}
		
		SocialGamingManager.fireOnClosedUI(mBackend.getModuleIdentifier());

		// 10007 = sending the request failed
		if (resultCode != Activity.RESULT_CANCELED && resultCode != 10007) {
			SocialGamingManager.fireOnRequestSent(mBackend.getModuleIdentifier());
		} else {
			SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), resultCode == Activity.RESULT_CANCELED);
		}
	}	

	/**
	 * Native type 1 asks for a gift, and any other value asks for a wish. A null payload becomes
	 * an empty array, so the size check below always has a length to compare.
	 */
	public void sendRequest(int types, byte[] data, byte[] iconData, String message) {
		int type = (types == 1 ? GameRequest.TYPE_GIFT : GameRequest.TYPE_WISH);
		data = (data == null ? new byte[0] : data);
		
		Bitmap bitmap = null;

		if (iconData != null) {
			Log.e("cc", "Decode Icon Data: " + iconData.length);
			bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
		} 
		
		// Falls back to the app icon resource when no icon bytes were given or they could not be
		// decoded as an image.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(Application.getInstance().getResources(), R.drawable.icon);
		}
		
		// A payload larger than the API's maximum fails synchronously with cancelled set to false,
		// and no screen opens. Otherwise the send screen is launched with -1 as the request
		// lifetime in days.
		if (data.length > Games.Requests.getMaxPayloadSize(mBackend.getApiClient())) {
			SocialGamingManager.fireOnFailedToSendRequest(mBackend.getModuleIdentifier(), false);				
		} else {
			Intent intent = Games.Requests.getSendIntent(mBackend.getApiClient(), type, data, -1, bitmap, message);
			
			Application.getInstance().startActivityForResult(intent, mBackend.getSendRequestRequestCode());
		}
	}	
	
	/**
	 * Opens the Play Games request inbox under the backend's inbox request code, which keeps its
	 * result apart from that of the send screen.
	 */
	public void showRequests() {	
		Intent intent = Games.Requests.getInboxIntent(mBackend.getApiClient());
		Application.getInstance().startActivityForResult(intent, mBackend.getShowRequestInboxRequestCode());		
	}	
}
