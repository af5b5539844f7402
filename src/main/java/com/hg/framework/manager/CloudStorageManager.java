/*
 * Connects callers to cloud snapshot storage backends registered by id and carries backend results
 * back through NativeMessageHandler. create builds a backend by reflection. The init, login,
 * logout, snapshot list, open, save, delete, cover image and conflict requests are each posted to
 * the UI thread for the backend with that id, and they do nothing when no backend is registered.
 * isCloudStorageAvailable instead calls the backend directly and returns its answer, or false for
 * an unknown id. Each fire method sends callbackId, the ordinal of a CloudStorageCallbackType
 * constant and the id, plus strings and, where present, a byte array.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class CloudStorageManager {

	/**
	 * Although the enum is private, its ordinals are the callback type numbers the fire methods
	 * send, so moving or inserting a constant changes the number sent for every constant after it.
	 */
	private enum CloudStorageCallbackType {
		
		CALLBACK_ON_LOGIN_SUCCESS,
		CALLBACK_ON_LOGIN_FAILURE,
		CALLBACK_ON_LOGOUT_SUCCESS,
		CALLBACK_ON_SNAPSHOT_UI_CLOSED,
		CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS,
		CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE,
		CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS,
		CALLBACK_ON_OPEN_SNAPSHOT_FAILURE,
		CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT,
		CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS,
		CALLBACK_ON_SAVE_SNAPSHOT_FAILURE,
		CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS,
		CALLBACK_ON_DELETE_SNAPSHOT_FAILURE,
		CALLBACK_ON_SNAPSHOT_SELECTED,
		CALLBACK_ON_PENDING_SNAPSHOT_RECEIVED,
		CALLBACK_CREATE_NATIVE_SNAPSHOT,
		CALLBACK_CREATE_NATIVE_COVER_IMAGE,
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL,
		CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE
		
	}
	
	// backends
	private static HashMap backends = new HashMap();
	
	/**
	 * Needs a public (String, HashMap) constructor on classPath. Any caught reflective failure,
	 * including an exception thrown by the constructor, is printed and yields null, so create
	 * returns false.
	 */
	private static CloudStorageBackend createBackend(final String id, final String classPath, final HashMap parameters)
	{	
		Object newInstance = null;
		
		try {
			Class<?> clazz = Class.forName(classPath);
			Constructor<?> constructor = clazz.getConstructor(String.class, HashMap.class);
			newInstance = constructor.newInstance(id, parameters);
		}
		catch (InstantiationException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return ((CloudStorageBackend)newInstance);
	}	
	

	/**
	 * Sent with every fire call. It stays 0 until configure stores the caller's value.
	 */
	private static int callbackId = 0;

	public static void configure(int callbackId)
	{
		CloudStorageManager.callbackId = callbackId;
	}

	public static boolean create(final String id, final String classPath, final HashMap<String, String> parameters)
	{
		CloudStorageBackend backend = createBackend(id, classPath, parameters);
		if ( backend != null )
		{
			// A second create with the same id replaces the map entry.
			backends.put(id, backend);
			return true;
		}
		return false;
	}
	
	public static void dispose(final String id)
	{
		// Removing the entry first makes later calls for this id do nothing, and the backend's own
		// dispose runs afterwards on the UI thread.
		final CloudStorageBackend backend = (CloudStorageBackend) backends.remove(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}
	
	/**
	 * Performs a login
	 */
	public static void login(final String id)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.login();
				}
			});
		}
	}
	
	public static void init(final String id)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if (backend == null) {
			return;
		}
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			public void run()
			{
				backend.init();
			}
		});
	}

	/**
	 * Performs a logout
	 * @param id String
	 */
	public static void logout(final String id)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.logout();
				}
			});
		}
	}
	   
	/**
	 * Shows the cloud snapshots screen
	 * @param title
	 * @param allowCreate boolean
	 * @param allowDelete boolean
	 */
	public static void showSnapshots(final String id, final String title,
			final boolean allowCreate, final boolean allowDelete)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.showSnapshots(title, allowCreate, allowDelete);
				}
			});
		}
	}

	public static void loadSnapshots(final String id, final boolean forceReload)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.loadSnapshots(forceReload);
				}
			});
		}
	}

	public static void openSnapshot(final String backendId, final String name,
			final boolean createIfNotExists)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(backendId);
		if (backend != null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.openSnapshot(name, createIfNotExists);
				}
			});
		}
	}
	
	public static void deleteSnapshot(final String id,
	        final String snapshotName)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.deleteSnapshot(snapshotName);
				}
			});
		}
	}

	public static void saveSnapshot(final String backendId, final String name, final String desc,
			final long progress, final byte[] data)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(backendId);
		if (backend != null)
		{
			// data is captured by reference, so changes the caller makes to the array before the
			// UI thread runs this are seen by saveSnapshot.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.saveSnapshot(name, desc, progress, data);
				}
			});
		}
	}

   /**
	* Request the cover image for an existing snapshot
	* @param name string      
	*/
	public static void requestCoverImage(final String id, final String name)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if (backend !=null)
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.requestCoverImage(name);
				}
			});
		}
	}
	
	/**
	 * Checks if the storage is ready to use
	 * Returns true if storage is aviable
	 * Returns false if not
	 */
	public static boolean isCloudStorageAvailable(final String backendId)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(backendId);
		if (backend != null)
		{
			// Runs on whichever thread calls this method, not on the UI thread, and blocks until
			// the backend answers.
			return backend.isCloudStorageAvailable();
		}
		
		return false;
	}

   /**
	*  Conflict resolver for the cloud snapshots
	*  @param resolvedSnapshotName string 
	*  @param conflictSnapshotId string
	*  @param description string of the conflict snapshot data
	*  @param progress long of the conflict snapshot data
 	*  @param data byte[] of the conflict snapshot data
	*/
	public static void resolveSnapshotConflict(final String id,
			final String resolvedSnapshotName, final String conflictSnapshotId,
			final String description, final long progress, final byte[] data)
	{
		final CloudStorageBackend backend = (CloudStorageBackend) backends.get(id);
		if ( backend != null )
		{
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run()
				{
					backend.resolveSnapshotConflict(resolvedSnapshotName, conflictSnapshotId, description, progress, data);
				}
			});
		}
	}
	
	// -------------- call the native callbacks --------------------------------------
	
	public static void fireOnLoginFailure(String id) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_LOGIN_FAILURE.ordinal(),
		        id);
	}
	
	public static void fireOnLoginSuccess(String id) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_LOGIN_SUCCESS.ordinal(),
		        id);
	}

	public static void fireOnLogoutSuccess(String id) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_LOGOUT_SUCCESS.ordinal(),
		        id);
	}

	public static void fireOnSnapshotUIClosed(String id) {
		// Passes an explicit null argument array, unlike the three-argument form used by the login
		// and logout callbacks.
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_SNAPSHOT_UI_CLOSED
		                .ordinal(), id, null);
	}

	public static void fireOnLoadSnapshotsFailure(String id) {
		NativeMessageHandler
		        .fireNativeCallback(
		                callbackId,
		                CloudStorageCallbackType.CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE
		                        .ordinal(), id, null);
	}

    public static void fireOnLoadSnapshotsSuccess(String id, String[] snapshots) {
		// The caller's array is forwarded unchanged as the argument list, with one string per
		// snapshot.
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS
		                .ordinal(), id, snapshots);
	}

	public static void fireOnSnapshotSelected(String id, String name,
	        boolean isNew) {
		// For example, name "slot1" with isNew true sends {"slot1","1"}.
		NativeMessageHandler.fireNativeCallback(
		        callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_SNAPSHOT_SELECTED
		                .ordinal(), id, new String[]{name, (isNew ? "1" : "0")});
	}

	public static void fireOnSaveSnapshotFailure(String id, String name) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_SAVE_SNAPSHOT_FAILURE
		                .ordinal(), id, new String[]{name});
	}

	public static void fireOnSaveSnapshotSuccess(String id, String name) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS
		                .ordinal(), id, new String[]{name});
	}

	public static void fireOnOpenSnapshotFailure(String id, String name) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_OPEN_SNAPSHOT_FAILURE
		                .ordinal(), id, new String[]{name});
	}

	public static void fireOnOpenSnapshotSuccess(String id, String name, boolean newlyCreated) {
		// newlyCreated is encoded as "1" or "0" after the name, the same flag layout as
		// fireOnSnapshotSelected.
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS
		                .ordinal(), id, new String[]{name, (newlyCreated ? "1" : "0")});
	}
	
	public static void fireOnOpenSnapshotConflict(String id, String name, String conflictId){
		// Sends the snapshot name followed by the conflict id, with no flag.
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT
		                .ordinal(), id, new String[]{name, conflictId});
	}

	public static void fireOnDeleteSnapshotFailure(String id, String name) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_DELETE_SNAPSHOT_FAILURE
		                .ordinal(), id, new String[]{name});
	}
	
	public static void fireOnDeleteSnapshotSuccess(String id, String name) {
		NativeMessageHandler.fireNativeCallback(callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS
		                .ordinal(), id, new String[]{name});
	}

    public static void fireOnPendingSnapshotReceived(String id, String key,
            boolean hasMoreUnresolvedConflicts)
    {
		// Sends the key, then "1" if more unresolved conflicts remain and "0" otherwise.
		NativeMessageHandler.fireNativeCallback(
		        callbackId,
		        CloudStorageCallbackType.CALLBACK_ON_PENDING_SNAPSHOT_RECEIVED
		                .ordinal(), id, new String[]{key, (hasMoreUnresolvedConflicts ? "1" : "0")});
	}

	public static void fireCreateNativeSnapshot(String id, String name, String desc, long timestamp,
			long progress, byte[] data)
	{
		// Numbers become strings through String.valueOf, so timestamp 1500 and progress 42 are
		// sent as {name, desc, "1500", "42"}, with the bytes as a separate trailing argument.
		NativeMessageHandler.fireNativeCallback(
		        callbackId,
		        CloudStorageCallbackType.CALLBACK_CREATE_NATIVE_SNAPSHOT
		                .ordinal(), id, new String[]{name, desc, String.valueOf(timestamp), String.valueOf(progress)}, data);
	}
	
	public static void fireCreateNativeConflictDataLocal(String id, String name, String desc, String dataPath, long timestamp,
			long progress, byte[] data)
	{
		// Same layout as fireCreateNativeSnapshot with dataPath inserted third: {name, desc,
		// dataPath, timestamp, progress}, followed by the bytes.
		NativeMessageHandler.fireNativeCallback(
		        callbackId,
		        CloudStorageCallbackType.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL
		                .ordinal(), id, new String[]{name, desc, dataPath, String.valueOf(timestamp), String.valueOf(progress)}, data);
	}
	
	public static void fireCreateNativeConflictDataRemote(String id, String name, String desc, String dataPath, long timestamp,
			long progress, byte[] data)
	{
		// Identical layout to the local conflict data. Only the callback type number tells the two
		// apart.
		NativeMessageHandler.fireNativeCallback(
		        callbackId,
		        CloudStorageCallbackType.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE
		                .ordinal(), id, new String[]{name, desc, dataPath, String.valueOf(timestamp), String.valueOf(progress)}, data);
	}

	public static void fireCreateNativeCoverImage(String id, String snapShotName, byte[] data)
	{
		// The only string is the snapshot name, and the image bytes follow as the trailing
		// argument.
		NativeMessageHandler.fireNativeCallback(
		        callbackId,
		        CloudStorageCallbackType.CALLBACK_CREATE_NATIVE_COVER_IMAGE
		                .ordinal(), id, new String[]{snapShotName}, data);
	}
}
