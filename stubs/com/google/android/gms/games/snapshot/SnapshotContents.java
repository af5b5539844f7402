/*
 * Stand-in for Play Games' SnapshotContents (see com.google.android.gms.games.PlayGames): the data of a saved game.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	private byte[] bytes;

	public SnapshotContents(byte[] bytes) {
		this.bytes = bytes;
	}

	public boolean writeBytes(byte[] content) {
		bytes = content.clone();
		return true;
	}

	public byte[] readFully() throws IOException {
		return bytes.clone();
	}
}
