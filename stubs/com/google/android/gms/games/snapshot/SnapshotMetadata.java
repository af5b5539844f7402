/*
 * Stand-in for Play Games' SnapshotMetadata (see com.google.android.gms.games.PlayGames): what describes one version
 * of a saved game. It is Parcelable, as the select screen hands it back in an intent.
 */
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotMetadata implements Parcelable {
	private final String snapshotId;
	private final String uniqueName;
	private final String description;
	private final long progressValue;
	private final long lastModifiedTimestamp;
	private final Uri coverImageUri;

	public SnapshotMetadata(String snapshotId, String uniqueName, String description, long progressValue, long lastModifiedTimestamp, Uri coverImageUri) {
		this.snapshotId = snapshotId;
		this.uniqueName = uniqueName;
		this.description = description;
		this.progressValue = progressValue;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
		this.coverImageUri = coverImageUri;
	}

	public String getSnapshotId() {
		return snapshotId;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getDescription() {
		return description;
	}

	public long getProgressValue() {
		return progressValue;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public Uri getCoverImageUri() {
		return coverImageUri;
	}

	/**
	 * Returns the same object rather than a frozen copy as Play Games services does; its fields
	 * are final, so it stays readable after its buffer is closed.
	 */
	public SnapshotMetadata freeze() {
		return this;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(snapshotId);
		out.writeString(uniqueName);
		out.writeString(description);
		out.writeLong(progressValue);
		out.writeLong(lastModifiedTimestamp);
		out.writeParcelable(coverImageUri, flags);
	}

	public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
		public SnapshotMetadata createFromParcel(Parcel in) {
			return new SnapshotMetadata(in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(),
					in.<Uri>readParcelable(Uri.class.getClassLoader()));
		}

		public SnapshotMetadata[] newArray(int size) {
			return new SnapshotMetadata[size];
		}
	};
}
