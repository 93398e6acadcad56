package com.lanvalio.appkit;

/**
 * Listener of a service's life-cycle.
 */
public interface GenericServiceListener extends GenericEventListener {
    void onServiceStarted();
    void onServiceStopped();
}
