/*
 * Answers CloudStorageManager's snapshot requests from Play Games saved games and reports the
 * results back as manager events under moduleId. Each request starts a SnapshotHelper task: a null
 * task is reported at once as the matching failure, and otherwise the outcome is reported from the
 * task's completion listener. Three maps carry state between calls: openSnapshots from opening to
 * saving, knownSnapshots feeding delete and cover image requests, and conflicts from a conflicting
 * open to its resolution. init must run first, since it sets the session and the activity request
 * code, and dispose drops the session again.
 */
package com.hg.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.hg.framework.manager.CloudStorageBackend;
import com.hg.framework.manager.CloudStorageManager;

import gameservices.GameSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Cloud saves on Play Games saved games (snapshots), through SnapshotHelper and the session ServiceRegistry shares.
 * A snapshot is opened before it is saved (a commit closes it); conflicts are handed to the game, which resolves them.
 */
public class CloudStorageBackendGooglePlay implements CloudStorageBackend, GameSession.SignInListener, IActivityResultListener {

	private final String moduleId;

	private final boolean debugEnabled;

	private GameSession session;

	private int activityResultCode;

	/** Snapshots opened and not yet saved, by name. */
	private final HashMap<String, Snapshot> openSnapshots = new HashMap<String, Snapshot>();

	/** The last known description of each snapshot, by name. */
	private final HashMap<String, SnapshotMetadata> knownSnapshots = new HashMap<String, SnapshotMetadata>();

	/** Conflicts handed to the game and not yet resolved, by conflict id. */
	private final HashMap<String, SnapshotsClient.SnapshotConflict> conflicts = new HashMap<String, SnapshotsClient.SnapshotConflict>();

	/**
	 * Only the debug flag is read from properties, defaulting to off; the session comes later from
	 * init.
	 */
	public CloudStorageBackendGooglePlay(String moduleId, HashMap<String, String> properties) {
		this.moduleId = moduleId;
		this.debugEnabled = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", properties, false);
	}

	private void logDebug(String text) {
		if (debugEnabled) {
			FrameworkWrapper.logDebug("CloudStorageBackendGooglePlay(" + moduleId + "): " + text
					+ "\n    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public void init() {
		// The returned code is the request code used when the select screen is started, and the
		// handle that dispose unregisters.
		activityResultCode = PluginRegistry.registerActivityResultListener(this);
		// attach hands back the session that all SnapshotHelper calls use; dispose detaches this
		// object from the registry again.
		session = ServiceRegistry.getInstance().attach(this);
		session.enableDebugLog(debugEnabled);
		logDebug("init()");
	}

	@Override
	public void dispose() {
		logDebug("dispose()");
		ServiceRegistry.getInstance().detach(this);
		PluginRegistry.unregisterActivityResultListener(activityResultCode);
		session = null;
	}

	@Override
	public void login() {
		logDebug("login()");
		// Without a session, before init or after dispose, login fails at once. Otherwise success
		// or failure is reported by onSignInSuccessful or onSignInFailed, not here.
		if (session != null) {
			session.beginUserInitiatedSignIn();
		} else {
			CloudStorageManager.fireOnLoginFailure(moduleId);
		}
	}

	@Override
	public void logout() {
		logDebug("logout()");
		// Logout touches no session state and only reports success.
		CloudStorageManager.fireOnLogoutSuccess(moduleId);
	}

	@Override
	public void onSignInSuccessful() {
		logDebug("onSignInSuccessful()");
		CloudStorageManager.fireOnLoginSuccess(moduleId);
	}

	@Override
	public void onSignInFailed() {
		logDebug("onSignInFailed()");
		CloudStorageManager.fireOnLoginFailure(moduleId);
	}

	@Override
	public void onPlayServicesWillStop() {
	}

	@Override
	public boolean isCloudStorageAvailable() {
		return session != null && session.isSignedIn();
	}

	@Override
	public void showSnapshots(final String title, final boolean allowCreate, final boolean allowDelete) {
		logDebug("showSnapshots() " + title);
		Task task = SnapshotHelper.selectSnapshotIntent(session, title, allowCreate, allowDelete);
		// A null task means the screen cannot be shown, so it is reported as closed, the same
		// event a finished screen sends.
		if (task == null) {
			CloudStorageManager.fireOnSnapshotUIClosed(moduleId);
			return;
		}
		task.addOnCompleteListener(new OnCompleteListener<Intent>() {
			@Override
			public void onComplete(Task<Intent> result) {
				if (result.isSuccessful()) {
					FrameworkWrapper.getActivity().startActivityForResult(result.getResult(), activityResultCode);
				} else {
					CloudStorageManager.fireOnSnapshotUIClosed(moduleId);
				}
			}
		});
	}

	/** The select screen's answer: a snapshot picked, or a new one asked for (named here), then the screen closed. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult() " + resultCode);
		// An existing snapshot takes precedence over the new-snapshot extra. The picked metadata
		// is remembered so that delete and cover image requests can find it.
		if (data != null && data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
			SnapshotMetadata metadata = data.getParcelableExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA);
			knownSnapshots.put(metadata.getUniqueName(), metadata);
			CloudStorageManager.fireOnSnapshotSelected(moduleId, metadata.getUniqueName(), false);
		} else if (data != null && data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW)) {
			// The new name is built from the current time in milliseconds, with true marking it as
			// not yet existing.
			CloudStorageManager.fireOnSnapshotSelected(moduleId, "snapshot-" + System.currentTimeMillis(), true);
		}
		// Fired in every case, including when the screen was left without a choice and data is
		// null.
		CloudStorageManager.fireOnSnapshotUIClosed(moduleId);
	}

	@Override
	public void loadSnapshots(final boolean forceReload) {
		logDebug("loadSnapshots() " + forceReload);
		Task task = SnapshotHelper.loadSnapshots(session, forceReload);
		if (task == null) {
			CloudStorageManager.fireOnLoadSnapshotsFailure(moduleId);
			return;
		}
		task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<SnapshotMetadataBuffer>>() {
			@Override
			public void onComplete(Task<AnnotatedData<SnapshotMetadataBuffer>> result) {
				if (!result.isSuccessful()) {
					CloudStorageManager.fireOnLoadSnapshotsFailure(moduleId);
					return;
				}
				SnapshotMetadataBuffer buffer = result.getResult().get();
				// An empty result still succeeds, with a zero-length name array.
				String[] names = new String[buffer.getCount()];
				for (int i = 0; i < names.length; i++) {
					// freeze copies the entry out of the buffer, so it stays valid after the
					// buffer is closed below.
					SnapshotMetadata metadata = buffer.get(i).freeze();
					names[i] = metadata.getUniqueName();
					knownSnapshots.put(names[i], metadata);
				}
				buffer.close();
				CloudStorageManager.fireOnLoadSnapshotsSuccess(moduleId, names);
			}
		});
	}

	@Override
	public void openSnapshot(final String name, final boolean createIfNotExists) {
		logDebug("openSnapshot() " + name + " create: " + createIfNotExists);
		// Manual resolution makes Play Games hand conflicts to SnapshotOpened instead of picking a
		// side.
		Task task = SnapshotHelper.openSnapshot(session, name, createIfNotExists, SnapshotsClient.RESOLUTION_POLICY_MANUAL);
		if (task == null) {
			CloudStorageManager.fireOnOpenSnapshotFailure(moduleId, name);
			return;
		}
		task.addOnCompleteListener(new SnapshotOpened(name));
	}

	/** Hands an opened snapshot to the game, or both sides of a conflict. */
	private class SnapshotOpened implements OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>> {
		private final String name;

		SnapshotOpened(String name) {
			this.name = name;
		}

		@Override
		public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> result) {
			// readFully can throw, so every path is wrapped, and any exception becomes the open
			// failure event.
			try {
				if (!result.isSuccessful()) {
					logDebug("open failed: " + result.getException());
					CloudStorageManager.fireOnOpenSnapshotFailure(moduleId, name);
				} else if (result.getResult().isConflict()) {
					SnapshotsClient.SnapshotConflict conflict = result.getResult().getConflict();
					// Stored before the events so that the game can pass this id to
					// resolveSnapshotConflict.
					conflicts.put(conflict.getConflictId(), conflict);
					// The conflicting snapshot is sent as the local side and the conflict's own
					// snapshot as the remote one, each with its full contents. The conflict event
					// comes last, after both sides have been sent.
					SnapshotMetadata local = conflict.getConflictingSnapshot().getMetadata();
					SnapshotMetadata remote = conflict.getSnapshot().getMetadata();
					CloudStorageManager.fireCreateNativeConflictDataLocal(moduleId, name, local.getDescription(), local.getSnapshotId(),
							local.getLastModifiedTimestamp(), local.getProgressValue(), conflict.getConflictingSnapshot().getSnapshotContents().readFully());
					CloudStorageManager.fireCreateNativeConflictDataRemote(moduleId, name, remote.getDescription(), remote.getSnapshotId(),
							remote.getLastModifiedTimestamp(), remote.getProgressValue(), conflict.getSnapshot().getSnapshotContents().readFully());
					CloudStorageManager.fireOnOpenSnapshotConflict(moduleId, name, conflict.getConflictId());
				} else {
					Snapshot snapshot = result.getResult().getData();
					SnapshotMetadata metadata = snapshot.getMetadata();
					byte[] data = snapshot.getSnapshotContents().readFully();
					// The open Snapshot is kept under the requested name until saveSnapshot
					// commits it.
					openSnapshots.put(name, snapshot);
					knownSnapshots.put(name, metadata);
					CloudStorageManager.fireCreateNativeSnapshot(moduleId, name, metadata.getDescription(),
							metadata.getLastModifiedTimestamp(), metadata.getProgressValue(), data);
					// a snapshot that was never saved holds no data
					CloudStorageManager.fireOnOpenSnapshotSuccess(moduleId, name, data.length == 0);
				}
			} catch (Exception e) {
				FrameworkWrapper.logError("CloudStorageBackendGooglePlay: reading snapshot " + name + " failed: " + e.getMessage());
				CloudStorageManager.fireOnOpenSnapshotFailure(moduleId, name);
			}
		}
	}

	@Override
	public void saveSnapshot(final String name, final String desc, final long progress, final byte[] data) {
		logDebug("saveSnapshot() " + name);
		// Removed up front, so a snapshot is committed once. Saving again, or saving without
		// opening, fails at once until the snapshot is reopened, and even a failed commit leaves
		// it removed.
		Snapshot snapshot = openSnapshots.remove(name);
		SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setDescription(desc).setProgressValue(progress).build();
		Task task = (snapshot == null) ? null : SnapshotHelper.commitSnapshot(session, snapshot, change, data);
		if (task == null) {
			CloudStorageManager.fireOnSaveSnapshotFailure(moduleId, name);
			return;
		}
		task.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
			@Override
			public void onComplete(Task<SnapshotMetadata> result) {
				if (result.isSuccessful()) {
					knownSnapshots.put(name, result.getResult());
					CloudStorageManager.fireOnSaveSnapshotSuccess(moduleId, name);
				} else {
					CloudStorageManager.fireOnSaveSnapshotFailure(moduleId, name);
				}
			}
		});
	}

	@Override
	public void deleteSnapshot(final String name) {
		logDebug("deleteSnapshot() " + name);
		SnapshotMetadata metadata = knownSnapshots.get(name);
		// Only snapshots seen through load, open, select or save have metadata here; any other
		// name fails at once.
		Task task = (metadata == null) ? null : SnapshotHelper.deleteSnapshot(session, metadata);
		if (task == null) {
			CloudStorageManager.fireOnDeleteSnapshotFailure(moduleId, name);
			return;
		}
		task.addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> result) {
				if (result.isSuccessful()) {
					knownSnapshots.remove(name);
					// Success also drops an open handle, so a later save of that name fails at
					// once.
					openSnapshots.remove(name);
					CloudStorageManager.fireOnDeleteSnapshotSuccess(moduleId, name);
				} else {
					CloudStorageManager.fireOnDeleteSnapshotFailure(moduleId, name);
				}
			}
		});
	}

	/** Sends the snapshot's cover image as PNG, or no data when it has none. */
	@Override
	public void requestCoverImage(final String name) {
		logDebug("requestCoverImage() " + name);
		SnapshotMetadata metadata = knownSnapshots.get(name);
		// Runs synchronously on the calling thread. A missing entry, a missing URI, an unreadable
		// stream or an undecodable image all end with the event carrying null data.
		Uri uri = (metadata == null) ? null : metadata.getCoverImageUri();
		byte[] data = null;
		if (uri != null) {
			try {
				InputStream in = FrameworkWrapper.getActivity().getContentResolver().openInputStream(uri);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect.
				if (bitmap != null && bitmap.compress(CompressFormat.PNG, 100, png)) {
					data = png.toByteArray();
				}
			} catch (Exception e) {
				FrameworkWrapper.logError("CloudStorageBackendGooglePlay: cover image of " + name + " failed: " + e.getMessage());
			}
		}
		CloudStorageManager.fireCreateNativeCoverImage(moduleId, name, data);
	}

	@Override
	public void resolveSnapshotConflict(final String resolvedName, final String conflictId, final String desc, final long progress, final byte[] data) {
		logDebug("resolveSnapshotConflict() " + resolvedName + " " + conflictId);
		// The conflict is removed before use, so each id can be resolved only once. An unknown id
		// is reported as an open failure for resolvedName.
		SnapshotsClient.SnapshotConflict conflict = conflicts.remove(conflictId);
		Task task = null;
		if (conflict != null) {
			SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setDescription(desc).setProgressValue(progress).build();
			SnapshotContents contents = conflict.getResolutionSnapshotContents();
			// The game's bytes replace the resolution contents, which are then resolved against
			// the id of the conflict's snapshot.
			contents.writeBytes(data);
			task = SnapshotHelper.resolveSnapshotConflict(session, conflictId, conflict.getSnapshot().getMetadata().getSnapshotId(), change, contents);
		}
		if (task == null) {
			CloudStorageManager.fireOnOpenSnapshotFailure(moduleId, resolvedName);
			return;
		}
		// The resolve result goes through SnapshotOpened. On success the snapshot is left open for
		// saveSnapshot under resolvedName; a new conflict is handed out again.
		task.addOnCompleteListener(new SnapshotOpened(resolvedName));
	}
}
