/*
 * Stand-in for Play Games v2's SnapshotsClient (see PlayGames): each player's saved games, kept in memory from what
 * the code commits; cover images go to files in the app's cache. A commit made on a copy that was opened before
 * the saved game's last commit (as by a second device) is kept as a conflict: the next open hands both versions
 * back (the manual resolution policy) until resolveConflict settles it. The select screen is an intent that the
 * caller starts for a result, answered with EXTRA_SNAPSHOT_METADATA or EXTRA_SNAPSHOT_NEW.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnapshotsClient {
	public static final int RESOLUTION_POLICY_MANUAL = -1;
	public static final String ACTION_SELECT_SNAPSHOT = "com.google.android.gms.games.SELECT_SNAPSHOT";
	public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
	public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

	public static class DataOrConflict<T> {
		private final T data;
		private final SnapshotConflict conflict;

		DataOrConflict(T data, SnapshotConflict conflict) {
			this.data = data;
			this.conflict = conflict;
		}

		public boolean isConflict() {
			return conflict != null;
		}

		public T getData() {
			return data;
		}

		public SnapshotConflict getConflict() {
			return conflict;
		}
	}

	public static class SnapshotConflict {
		private final String conflictId;
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;

		SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
			this.conflictId = conflictId;
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
		}

		public String getConflictId() {
			return conflictId;
		}

		/** The saved game's version on the server. */
		public Snapshot getSnapshot() {
			return snapshot;
		}

		/** The version committed on an older copy. */
		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}

		/**
		 * Each call gives a new empty contents that is not tied to this conflict. Play Games
		 * instead gives contents for writing this conflict's resolved data.
		 */
		public SnapshotContents getResolutionSnapshotContents() {
			return new SnapshotContents(new byte[0]);
		}
	}

	/** One saved game on the server: its committed version and, after a commit on an older copy, the conflict. */
	private static class Saved {
		SnapshotMetadata metadata;
		byte[] data;
		int version;
		Snapshot conflicting;
		String conflictId;

		DataOrConflict<Snapshot> open() {
			Snapshot current = new Snapshot(metadata, new SnapshotContents(data.clone()), version);
			return conflicting == null ? new DataOrConflict<Snapshot>(current, null)
					: new DataOrConflict<Snapshot>(null, new SnapshotConflict(conflictId, current, conflicting));
		}
	}

	private static final Map<String, Saved> SAVED = new LinkedHashMap<String, Saved>();
	private static int lastId = 0;

	private final Activity activity;

	SnapshotsClient(Activity activity) {
		this.activity = activity;
	}

	private static String key(String uniqueName) {
		return PlayGames.signedIn.getPlayerId() + "/" + uniqueName;
	}

	/**
	 * conflictPolicy is ignored, so every open acts as RESOLUTION_POLICY_MANUAL and hands back a
	 * conflict. In Play Games, the other policies settle a conflict on their own.
	 */
	public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
		return PlayGames.call(() -> {
			Saved saved = SAVED.get(key(fileName));
			if (saved == null) {
				if (!createIfNotFound) {
					throw PlayGames.error("no saved game " + fileName);
				}
				saved = new Saved();
				saved.metadata = new SnapshotMetadata("snapshot" + (++lastId), fileName, "", 0, System.currentTimeMillis(), null);
				saved.data = new byte[0];
				SAVED.put(key(fileName), saved);
			}
			return saved.open();
		});
	}

	public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
		return PlayGames.call(() -> {
			snapshot.close();
			String name = snapshot.getMetadata().getUniqueName();
			Saved saved = SAVED.get(key(name));
			if (saved == null) { // deleted meanwhile: saved anew
				saved = new Saved();
				SAVED.put(key(name), saved);
			} else if (snapshot.version != saved.version) {
				saved.conflicting = new Snapshot(changed(snapshot.getMetadata(), "snapshot" + (++lastId), metadataChange),
						new SnapshotContents(snapshot.getSnapshotContents().readFully()), snapshot.version);
				saved.conflictId = "conflict" + (++lastId);
				return saved.conflicting.getMetadata();
			}
			return commit(saved, snapshot.getMetadata(), metadataChange, snapshot.getSnapshotContents());
		});
	}

	public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, String snapshotId, SnapshotMetadataChange metadataChange, SnapshotContents snapshotContents) {
		return PlayGames.call(() -> {
			for (Saved saved : SAVED.values()) {
				if (conflictId.equals(saved.conflictId)) {
					SnapshotMetadata chosen = saved.conflicting.getMetadata();
					if (!snapshotId.equals(chosen.getSnapshotId())) {
						chosen = saved.metadata;
					}
					if (!snapshotId.equals(chosen.getSnapshotId())) {
						throw PlayGames.error("snapshot " + snapshotId + " is not part of conflict " + conflictId);
					}
					saved.conflicting = null;
					saved.conflictId = null;
					commit(saved, chosen, metadataChange, snapshotContents);
					return saved.open();
				}
			}
			throw PlayGames.error("no conflict " + conflictId);
		});
	}

	public Task<String> delete(SnapshotMetadata metadata) {
		return PlayGames.call(() -> {
			if (SAVED.remove(key(metadata.getUniqueName())) == null) {
				throw PlayGames.error("no saved game " + metadata.getUniqueName());
			}
			return metadata.getSnapshotId();
		});
	}

	public Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
		return PlayGames.call(() -> {
			ArrayList<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
			for (Map.Entry<String, Saved> e : SAVED.entrySet()) {
				if (e.getKey().startsWith(key(""))) {
					list.add(e.getValue().metadata);
				}
			}
			return new AnnotatedData<SnapshotMetadataBuffer>(new SnapshotMetadataBuffer(list));
		});
	}

	public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
		return PlayGames.call(() -> new Intent(ACTION_SELECT_SNAPSHOT).putExtra("title", title)
				.putExtra("allowAdd", allowAddButton).putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots));
	}

	private SnapshotMetadata commit(Saved saved, SnapshotMetadata base, SnapshotMetadataChange change, SnapshotContents contents) throws IOException {
		saved.metadata = changed(base, saved.metadata == null ? base.getSnapshotId() : saved.metadata.getSnapshotId(), change);
		saved.data = contents.readFully();
		saved.version++;
		return saved.metadata;
	}

	/** base with the change applied, under the given id, modified now; a cover image goes to a file. */
	private SnapshotMetadata changed(SnapshotMetadata base, String id, SnapshotMetadataChange change) throws IOException {
		Uri cover = base.getCoverImageUri();
		Bitmap image = change.getCoverImage();
		if (image != null) {
			File file = new File(activity.getCacheDir(), "snapshot-covers/" + id + "-" + (++lastId) + ".png");
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			cover = Uri.fromFile(file);
		}
		return new SnapshotMetadata(id, base.getUniqueName(),
				change.getDescription() != null ? change.getDescription() : base.getDescription(),
				change.getProgressValue() != null ? change.getProgressValue() : base.getProgressValue(),
				System.currentTimeMillis(), cover);
	}
}
