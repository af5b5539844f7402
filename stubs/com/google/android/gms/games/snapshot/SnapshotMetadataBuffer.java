/*
 * Stand-in for Play Games' SnapshotMetadataBuffer (see com.google.android.gms.games.PlayGames): the saved games a
 * load gave.
 */
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
	private List<SnapshotMetadata> items;

	public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public SnapshotMetadata get(int position) {
		return items.get(position);
	}

	public void close() {
		items = null;
	}
}
