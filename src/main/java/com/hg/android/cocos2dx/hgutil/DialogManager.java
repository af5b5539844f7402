package com.hg.android.cocos2dx.hgutil;

import java.util.HashMap;

class DialogManager {

	/**
	 * This static method fires the DialogButtonClickedEvent to the native side
	 * 
	 * @param uniqueIdentifier
	 *            identifier of the dialog page
	 * @param buttonType
	 *            the type of the pressed button
	 */
	public static void fireOnDialogButtonClicked(String uniqueIdentifier,
			int buttonType) {
		jniFireOnDialogButtonClicked(uniqueIdentifier, buttonType);
	};


	/**
	 * The native C++ interface to fire the DialogButtonClickedEvent
	 * 
	 * @param uniqueIdentifier
	 * 						identifier of the dialog page
	 * @param buttonType
	 * 						the type of the pressed button
	 */
	private static native void jniFireOnDialogButtonClicked(
			String uniqueIdentifier, int buttonType);

	
	/**
	 * backends associated with their unique identifier
	 */
	private static HashMap<String, DialogBackend> backends = new HashMap<String, DialogBackend>();

	public enum DialogRequestType {
		DIALOG_REQUEST_TYPE_DEFAULT, DIALOG_REQUEST_TYPE_CUSTOM, DIALOG_REQUEST_TYPE_FORCED
	};

	public static void init(String backendName, String uniqueIdentifier, HashMap<String, String> pageInfo) {
		DialogBackend backend = createBackend(backendName);
		if (backend != null){
			backends.put(uniqueIdentifier, backend);
			backend.init(uniqueIdentifier, pageInfo);
		}
	}

	private static DialogBackend createBackend(String backendName) {
		DialogBackend backend = null;
		try {
			Class<?> backendClass = Class.forName(backendName);
			backend = (DialogBackend) backendClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		return backend;
	}

	public static void dispose(String uniqueIdentifier) {
		DialogBackend backend = backends.remove(uniqueIdentifier);
		if (backend != null) {
			backend.dispose(uniqueIdentifier);
		}

	}

	public static void requestDialog(int requestType, String uniqueIdentifier) {
		DialogBackend backend = backends.get(uniqueIdentifier);
		if (backend != null) {
			backend.requestDialog(requestType, uniqueIdentifier);
		}
	}

}
