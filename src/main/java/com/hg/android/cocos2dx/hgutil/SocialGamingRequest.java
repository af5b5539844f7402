/*
 * Holds one request from a backend and sends it to the receiving side through
 * SocialGamingManager.createNativeRequest. Only the identifier can be read back from Java. Each
 * createNativeRequest call pushes the full data again.
 */
package com.hg.android.cocos2dx.hgutil;

public class SocialGamingRequest {
	private boolean mIsConsumed;
	private int mRequestType;
	private String mModuleIdentifier;
	private String mRequestIdentifier;
	private String mSender;
	private String mReceiver;
	private byte[] mRequestData;

	public SocialGamingRequest(String moduleIdentifier, String requestIdentifier, String sender, String receiver, int requestType, byte[] requestData, boolean isConsumed) {
		mModuleIdentifier = moduleIdentifier;
		mRequestIdentifier = requestIdentifier;
		mSender = sender;
		mReceiver = receiver;
		mRequestType = requestType;
		mRequestData = requestData;
		mIsConsumed = isConsumed;
	}

	/**
	 * Called by the manager's request callbacks before they send this identifier, so the receiver
	 * has the data before any callback refers to it.
	 */
	public void createNativeRequest() {
		SocialGamingManager.createNativeRequest(mModuleIdentifier, mRequestIdentifier, mSender, mReceiver, mRequestType, mRequestData, mIsConsumed);
	}

	public String getRequestIdentifier() {
		return mRequestIdentifier;
	}
}
