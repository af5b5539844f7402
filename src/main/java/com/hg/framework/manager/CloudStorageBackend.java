/*
 * Declares the operations a cloud save backend provides to CloudStorageManager, which builds it by
 * reflection and calls most of them on the UI thread. Snapshots are addressed by name and carry a
 * description, a progress number and raw bytes.
 */
package com.hg.framework.manager;

public interface CloudStorageBackend {

	public void init();

	public void dispose();
	
	public void login();
	
	public void logout();
	
	public void showSnapshots(final String title, final boolean allowCreate, final boolean allowDelete);
	
	public void loadSnapshots(final boolean forceReload);
	
	public void openSnapshot(final String name, final boolean createIfNotExists);
	
	public void saveSnapshot(final String name, final String desc, final long progress, final byte[] data);
	
	public void deleteSnapshot(final String name);
	
	public boolean isCloudStorageAvailable();
	
	public void requestCoverImage(final String name);
	
	public void resolveSnapshotConflict(final String resolvedName, final String conflictId, final String desc, final long progress, final byte[] data);
}
