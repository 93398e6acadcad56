package com.lanvalio.appkit;

/**
 * Marker for the listeners a GenericEventDispatcher holds. Each dispatcher picks, per event, the
 * listeners that implement the matching sub-interface.
 */
public interface GenericEventListener {
}
