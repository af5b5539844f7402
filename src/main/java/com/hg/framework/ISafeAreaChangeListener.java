/*
 * Listener that is told the safe-area insets have changed; the call carries no values.
 */
package com.hg.framework;

public interface ISafeAreaChangeListener
{
    void onInsetsChanged();
}
