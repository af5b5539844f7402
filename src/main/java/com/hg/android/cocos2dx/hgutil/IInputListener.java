package com.hg.android.cocos2dx.hgutil;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Interface for input event interaction
 * 
 * 
 */
public interface IInputListener {

	/**
	 * interface for onKeyDown
	 * 
	 */
	public void onKeyDown(int keyCode, KeyEvent event);

	/**
	 * interface for onKeyUp
	 * 
	 */
	public void onKeyUp(int keyCode, KeyEvent event);

	/**
	 * interface for onGenerericMotionEvent
	 * 
	 */
	public void onGenerericMotionEvent(MotionEvent event);

}
