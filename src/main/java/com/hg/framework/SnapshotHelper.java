/*
 * Thin static wrappers around the Play Games snapshots client for saved-game data. Each method
 * first checks through isSessionReady that the session exists and is signed in. If it is not, the
 * method returns null instead of a Task, so callers must handle a null result. If it is, the
 * method forwards to the client bound to the framework activity and returns its Task. A snapshot
 * handed to commitSnapshot must already be open, for example from the result of openSnapshot.
 */
package com.hg.framework;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import gameservices.GameSession;

abstract class SnapshotHelper {
	
	/**
	 * Writes the bytes into the open snapshot's contents first, then commits and closes it, after
	 * which that snapshot object can no longer be written. When the session is not ready nothing
	 * is written and null is returned.
	 */
	static Task commitSnapshot(final GameSession gameSession, final Snapshot snapshot, final SnapshotMetadataChange metadataChange, final byte[] content) {
		if ( isSessionReady(gameSession) ) {
			snapshot.getSnapshotContents().writeBytes(content);
			return PlayGames.getSnapshotsClient(FrameworkWrapper.getActivity()).commitAndClose(snapshot, metadataChange);
		}
		
		return null;
	}
	
	/**
	 * This is the only wrapper that catches exceptions: a failure while getting the client or
	 * starting the delete is logged and yields null, the same result as having no session.
	 */
	static Task deleteSnapshot(final GameSession gameSession, final SnapshotMetadata metaData) {
		try {
			if ( isSessionReady(gameSession) ) {
				return PlayGames.getSnapshotsClient(FrameworkWrapper.getActivity()).delete(metaData);
			}
		} catch ( Exception ex ) {
			FrameworkWrapper.logError("Error getting deleting snapshot: " + ex.getMessage());
		}
		
		return null;
	}
	
	static Task selectSnapshotIntent(final GameSession gameSession, final String fileName, final boolean useCreateButton, final boolean useDeleteButton) {
		if ( isSessionReady(gameSession) ) {
			// -1 is the client's no-limit value for how many snapshots the picker lists.
			return PlayGames.getSnapshotsClient(FrameworkWrapper.getActivity()).getSelectSnapshotIntent(fileName, useCreateButton, useDeleteButton, -1);
		} 
		
		return null;
	}

	/**
	 * The null check comes first, so a missing session short-circuits before isSignedIn is called.
	 */
	private static boolean isSessionReady(final GameSession gameSession) {
		return gameSession != null && gameSession.isSignedIn();
	}

	static Task loadSnapshots(final GameSession gameSession, final boolean fromServer) {
		if ( isSessionReady(gameSession) ) {
			return PlayGames.getSnapshotsClient(FrameworkWrapper.getActivity()).load(fromServer);
		}
			
		return null;
	}

	static Task openSnapshot(final GameSession gameSession, String snapshotName, boolean createIfNotFound, int conflictPolicy) {
		if ( isSessionReady(gameSession) ) {
			return PlayGames.getSnapshotsClient(FrameworkWrapper.getActivity()).open(snapshotName, createIfNotFound, conflictPolicy);
		}
		
		return null;
	}

	static Task resolveSnapshotConflict(final GameSession gameSession, final String conflictId, final String snapshotId, final SnapshotMetadataChange metadataChange, final SnapshotContents snapshotContents) {
		if ( isSessionReady(gameSession) ) {
			return PlayGames.getSnapshotsClient(FrameworkWrapper.getActivity()).resolveConflict(conflictId, snapshotId, metadataChange, snapshotContents);
		}
		
		return null;
	}

}
