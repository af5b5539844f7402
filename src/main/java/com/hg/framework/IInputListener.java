/*
 * Listener that receives generic motion events, and key down and key up events together with their
 * key codes.
 */
package com.hg.framework;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface IInputListener
{
    void onGenerericMotionEvent(MotionEvent event);
    void onKeyDown(int keyCode, KeyEvent event);
    void onKeyUp(int keyCode, KeyEvent event);
}
