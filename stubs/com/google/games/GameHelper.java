/*
 * Stand-in for the Play Games sign-in helper (com.google.games.GameHelper), with the members
 * GooglePlayHelperRegistry and the multiplayer backend call. Sign-in succeeds when the device has
 * a games account (the stand-in's setting GameHelper.account; null makes it fail) and the games
 * client was asked for. The helper's connection is a Client for that account. Once the helper
 * has started it also answers, for the Play services app that isn't here, the image loads of the
 * real ImageManager from the image's Uri.
 */
package com.google.games;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public class GameHelper {
	/** The client flag for the games API. */
	private static final int CLIENT_GAMES = 1;
	/** The answer that tells the game the games client must reconnect (signed out elsewhere). */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;

	/** The device's games account, the stand-in's setting: null makes sign-in fail. */
	public static Account account = null;

	public interface GameHelperListener {
		void onSignInSucceeded(GameHelper helper);

		void onSignInFailed();

		void onSignOut();

		void onClosedUI();

		void onPlayServicesWillStop();
	}

	private final int clients;
	private GameHelperListener listener;
	private Client client;
	private boolean connectOnStart = false;
	private TurnBasedMatch turnBasedMatch;

	public GameHelper(Activity activity, int clients, int handleErrorResultCode, int unusedResultCode) {
		this.clients = clients;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public void onStart(Activity activity) {
		ImageService.serve(activity);
		if(connectOnStart && !isSignedIn()) {
			connect();
		}
	}

	public void onStop() {
		disconnect();
	}

	/** Sign-in here needs no resolution screen, so no result of this helper comes back. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSignedIn() {
		return client != null && client.isConnected();
	}

	/** The games client. */
	public GoogleApiClient getApiClient() {
		return client;
	}

	/** The match the player opened the game for (one whose turn came while they were away), or null. */
	public TurnBasedMatch getTurnBasedMatch() {
		return turnBasedMatch;
	}

	/** Sign-in that the user asked for. */
	public void beginUserInitiatedSignIn() {
		connectOnStart = true;
		connect();
	}

	/** Sign-out that the game asked for. */
	public void signOut() {
		connectOnStart = false;
		disconnect();
	}

	/** Checks a games screen's answer: a reconnect-required answer means the player signed out there. */
	public void checkForSignOut(int responseCode) {
		if(responseCode == RESULT_RECONNECT_REQUIRED && isSignedIn()) {
			signOut();
			listener.onSignOut();
		}
	}

	private void connect() {
		if(account == null || (clients & CLIENT_GAMES) == 0) {
			connectOnStart = false;
			listener.onSignInFailed();
			return;
		}
		if(client == null || client.player != account) {
			client = new Client(account);
		}
		client.connect();
		turnBasedMatch = Games.TurnBasedMultiplayer.takeNotifiedMatch(client);
		listener.onSignInSucceeded(this);
	}

	private void disconnect() {
		if(client != null) {
			client.disconnect();
		}
		turnBasedMatch = null;
	}

	/** A games account: a player of the games service. */
	public static class Account extends Player {
		public Account(String playerId, String displayName, Uri iconImageUri) {
			super(playerId, displayName, iconImageUri);
		}
	}

	/** A connection to the games service as one player; the service knows the player from then on. */
	public static class Client extends GoogleApiClient {
		public final Player player;
		private boolean connected = false;

		public Client(Player player) {
			this.player = player;
			Games.Players.add(player);
		}

		@Override
		public void connect() {
			connected = true;
		}

		@Override
		public void disconnect() {
			connected = false;
		}

		@Override
		public boolean isConnected() {
			return connected;
		}

		@Override
		public boolean isConnecting() {
			return false;
		}

		@Override
		public ConnectionResult blockingConnect() {
			connect();
			return new ConnectionResult(ConnectionResult.SUCCESS);
		}

		@Override
		public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
			return blockingConnect();
		}

		@Override
		public ConnectionResult getConnectionResult(Api<?> api) {
			return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
		}

		@Override
		public PendingResult<Status> clearDefaultAccountAndReconnect() {
			connect();
			return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
		}

		@Override
		public void reconnect() {
			connect();
		}

		@Override
		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
			writer.println(prefix + "games client of " + player.getPlayerId() + ", connected=" + connected);
		}

		@Override
		public boolean hasConnectedApi(Api<?> api) {
			return connected;
		}

		@Override
		public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		}

		@Override
		public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		}

		@Override
		public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		}

		@Override
		public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		}

		@Override
		public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
			return false;
		}

		@Override
		public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
			return false;
		}

		@Override
		public void stopAutoManage(FragmentActivity activity) {
		}
	}

	/**
	 * The Play services app's image loading, which the real ImageManager asks for by broadcast: it
	 * opens the image's Uri and hands the file back through the request's result receiver.
	 */
	public static class ImageService extends BroadcastReceiver {
		static final String ACTION = "com.google.android.gms.common.images.LOAD_IMAGE";
		private static Context served;

		/** Registers the service with the application once, for both Play Games stand-ins. */
		public static void serve(Context context) {
			Context application = context.getApplicationContext();
			if(served != application) {
				served = application;
				application.registerReceiver(new ImageService(), new IntentFilter(ACTION));
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Uri uri = intent.getParcelableExtra("com.google.android.gms.extras.uri");
			ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.extras.resultReceiver");
			Bundle answer = new Bundle();
			try {
				ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(uri, "r");
				answer.putParcelable("com.google.android.gms.extra.fileDescriptor", file);
			} catch(Exception e) {
				// no image: the answer carries no file
			}
			receiver.send(0, answer);
		}
	}
}
