package com.hg.android.cocos2dx.hgutil;

import android.content.Intent;

/**
 * Interface for AcitivityResult interaction
 * 
 *
 */
public interface IActivityResultListener {
	
	/**
	 * interface for onActivityResult
	 * 
	 * @param requestCode
	 *            request code of the finished activity
	 * @param resultCode
	 *            result code returned by the activity
	 * @param data
	 *            result data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);

}
