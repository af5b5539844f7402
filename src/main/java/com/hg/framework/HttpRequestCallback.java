/*
 * Receives the status code and the possibly null body of a finished HTTP request;
 * NewsCountCallback implements it.
 */
package com.hg.framework;

public interface HttpRequestCallback
{
    /**
     * Fires when the request was finished.
     * 
     * @param responseCode http response code
     * @param data response data, may be null
     */
    void onRequestFinished(int responseCode, byte[] data);
}
