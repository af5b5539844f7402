package com.hg.framework;

/**
 * A SocialGamingRequest holds all information for a
 * request.
 */
public class SocialGamingRequest {
	
	private String mModuleIdentifier;
	private String mRequestIdentifier;
	private String mSender;
	private String mReceiver;
	private RequestType mRequestType;
	private byte[] mRequestData;
	private boolean mIsConsumed;
	
	/**
	 * Constructor.
	 * 
	 * @param moduleIdentifier The plugin's identifier.
	 * @param requestIdentifier The request's identifier.
	 * @param sender Identifier of the sender.
	 * @param receiver Identifier of the receiver.
	 * @param requestType Type of the request. See {@link SocialGamingRequest.RequestType Social Gaming Request Type}.
	 * @param data The requests data.
	 * @param isConsumed Indicates whether or not the request has already been consumed.
	 */
	public SocialGamingRequest(String moduleIdentifier, String requestIdentifier, String sender, String receiver, RequestType requestType, byte[] data, boolean isConsumed) {
		mModuleIdentifier = moduleIdentifier;
		mRequestIdentifier = requestIdentifier;
		mSender = sender;
		mReceiver = receiver;
		mRequestType = requestType;
		mRequestData = data;
		mIsConsumed = isConsumed;
	}
	
	/**
	 * Returns the requests identifier.
	 * 
	 * @return The requests identifier (not modifyable).
	 */
	public String getRequestIdentifier(){
		return mRequestIdentifier;
	}
	
	/**
	 * Creates a native request using the requests informations.
	 */
	public void createNativeRequest() {
		SocialGamingManager.fireOnCreateNativeRequest(mModuleIdentifier, mRequestIdentifier, mSender, mReceiver,
													  mRequestType, mRequestData, mIsConsumed);
	}
	
	/**
	 * Enumeration for different types of supported requests.
	 */
	public enum RequestType {
		/** Unknown request type received from the server. */
		UNKNOWN,
		/** Gift request. */
		GIFT,
		/** Wish request. */
		WISH
	}
}
