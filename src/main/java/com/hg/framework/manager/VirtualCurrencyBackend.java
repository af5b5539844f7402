/*
 * Declares the lifecycle and request calls a virtual currency backend implements.
 */
package com.hg.framework.manager;

public interface VirtualCurrencyBackend
{
    public void init();
    public void dispose();
    public void requestCurrencyUpdate();
    public void requestOffers();
}
