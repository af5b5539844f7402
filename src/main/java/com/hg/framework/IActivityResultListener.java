/*
 * Listener for activity results, receiving the request code, the result code and the returned
 * intent.
 */
package com.hg.framework;

import android.content.Intent;

public interface IActivityResultListener
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
