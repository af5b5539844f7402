/*
 * Forwards MediaPlayer completion and error callbacks to native code, passing back the pointer
 * given at construction so the native side can find its own object.
 */
package com.hg.framework;

import android.media.MediaPlayer;
import android.util.Log;

public class MediaPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Native handle, passed back unchanged on every callback.
     */
    private long native_ptr = 0;
    
    public MediaPlayerListener(long native_ptr)
    {
        this.native_ptr = native_ptr;
    }
    
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        nativeOnCompletion(native_ptr);
    }
    
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        Log.e("HGSound", "MediaPlayer error #" + what + " (" + extra + ")");
        nativeOnError(native_ptr, what, extra);
        return true; // error is handled by nativeOnError
    }
    
    private native void nativeOnCompletion(long native_ptr);
    private native void nativeOnError(long native_ptr, int what, int extra);
}
