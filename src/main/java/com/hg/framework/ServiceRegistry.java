package com.hg.framework;

import gameservices.GameSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one Play Games session that the Play Games backends share: the first backend to attach starts it, the
 * last one to detach ends it. A backend that attaches after the player signed in hears of it at once.
 */
public class ServiceRegistry {

	public static boolean requestGamesApi = false;

	public static boolean requestCloudApi = false;

	private static ServiceRegistry instance = null;

	private final List<GameSession.SignInListener> listeners = new ArrayList<GameSession.SignInListener>();

	private GameSession session = null;

	public static ServiceRegistry getInstance() {
		if (instance == null) {
			instance = new ServiceRegistry();
		}
		return instance;
	}

	public GameSession attach(GameSession.SignInListener listener) {
		if (session == null) {
			session = new GameSession(listeners);
		}
		listeners.add(listener);
		if (session.isSignedIn()) {
			listener.onSignInSuccessful();
		}
		return session;
	}

	public void detach(GameSession.SignInListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			session = null;
		}
	}
}
