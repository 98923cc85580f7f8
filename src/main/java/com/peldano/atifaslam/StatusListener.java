/*
 * Callback receiving a key and its new cache state.
 */
package com.peldano.atifaslam;

public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState status);
}
