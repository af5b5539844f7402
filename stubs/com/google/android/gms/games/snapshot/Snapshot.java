/*
 * Stand-in for Play Games' Snapshot (see com.google.android.gms.games.PlayGames): an opened saved game, which one
 * commit closes.
 */
package com.google.android.gms.games.snapshot;

public class Snapshot {
	/** The saved game's version this copy was opened from. */
	public final int version;
	private final SnapshotMetadata metadata;
	private final SnapshotContents contents;
	private boolean closed = false;

	public Snapshot(SnapshotMetadata metadata, SnapshotContents contents, int version) {
		this.metadata = metadata;
		this.contents = contents;
		this.version = version;
	}

	public SnapshotMetadata getMetadata() {
		return metadata;
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}

	public void close() {
		if (closed) {
			throw new IllegalStateException("snapshot " + metadata.getUniqueName() + " is already closed");
		}
		closed = true;
	}
}
