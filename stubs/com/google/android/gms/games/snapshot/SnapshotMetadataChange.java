/*
 * Stand-in for Play Games' SnapshotMetadataChange (see com.google.android.gms.games.PlayGames): what a commit changes
 * in a saved game's description; a value left unset stays as it was.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Unlike the Play Games class, this stub carries no played time: no getter, and no
 * setPlayedTimeMillis on its builder.
 */
public class SnapshotMetadataChange {
	private final String description;
	private final Long progressValue;
	private final Bitmap coverImage;

	SnapshotMetadataChange(String description, Long progressValue, Bitmap coverImage) {
		this.description = description;
		this.progressValue = progressValue;
		this.coverImage = coverImage;
	}

	public String getDescription() {
		return description;
	}

	public Long getProgressValue() {
		return progressValue;
	}

	public Bitmap getCoverImage() {
		return coverImage;
	}

	public static class Builder {
		private String description;
		private Long progressValue;
		private Bitmap coverImage;

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public Builder setProgressValue(long progressValue) {
			this.progressValue = progressValue;
			return this;
		}

		public Builder setCoverImage(Bitmap coverImage) {
			this.coverImage = coverImage;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(description, progressValue, coverImage);
		}
	}
}
