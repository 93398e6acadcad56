/*
 * Wraps ConnectivityManager: the first getInstance registers a default-network callback, whose
 * onAvailable posts NET_CONNECTED through a static dispatcher bound to the main looper. The
 * dispatcher then calls every registered NetEventListener on the main thread. networkAvailable
 * answers on demand from the active network info. Listeners live in the static dispatcher, so they
 * can be added at any time, but events only start once getInstance has run.
 */
package com.lanvalio.appkit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Message;

import javax.annotation.Nonnull;

/**
 * Singleton telling whether a network is up, and telling its listeners, on the main thread, when
 * one comes up.
 */
public final class NetworkController {

    private final static String DTAG = "NetworkController";

    /**
     * Each constant's ordinal is used as the Message.what code, so reordering the constants
     * changes the codes.
     */
    public enum NetEvent {
        NET_CONNECTED
    }

    public interface NetEventListener extends GenericEventListener {
        void onNetEvent(NetworkController source, NetEvent event);
    }

    private static NetworkController instance = null;

    /**
     * Static so that listeners can register before getInstance has ever been called.
     */
    private static final NetEventDispatcher mDispatcher = new NetEventDispatcher(Looper.getMainLooper());

    private final ConnectivityManager mConnectivityManager;

    private NetworkController(@Nonnull Context context, String invoker) {
        Log.i(DTAG, "Initializing from " + invoker + "...");
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callback is not tied to the main thread, so it only posts the event and the
        // listeners run later on the main looper.
        mConnectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@Nonnull Network network) {
                Log.i(DTAG, "Network available: " + network);
                // NetworkController.this is the outer singleton, passed along as the event's
                // source.
                mDispatcher.postEvent(NetEvent.NET_CONNECTED, NetworkController.this);
            }
        });
    }

    public static synchronized NetworkController getInstance(@Nonnull Context context) {
        if (instance == null) {
            instance = new NetworkController(context, Log.getCaller());
        }
        return instance;
    }

    /**
     * Registers for every NetEvent, whatever the method name says; a listener registered twice is
     * kept once.
     */
    public static void registerWifiEventListener(@Nonnull NetEventListener listener) {
        mDispatcher.register(listener);
    }

    public static void unregisterWifiEventListener(@Nonnull NetEventListener listener) {
        mDispatcher.unregister(listener);
    }

    @SuppressWarnings("deprecation")
    public boolean networkAvailable() {
        final NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    private static final class NetEventDispatcher extends GenericEventDispatcher<NetEventListener> {

        NetEventDispatcher(Looper looper) {
            super(looper);
        }

        /**
         * Encodes the enum by its ordinal; handleMessage turns it back through values().
         */
        void postEvent(NetEvent event, NetworkController source) {
            sendMessage(obtainMessage(event.ordinal(), source));
        }

        @Override
        public void handleMessage(Message msg) {
            // For example, NET_CONNECTED has ordinal 0, so a message with what 0 maps back to it.
            final NetEvent event = NetEvent.values()[msg.what];
            // filter returns a fresh list, so a listener may unregister itself from inside
            // onNetEvent.
            for (NetEventListener listener : filter(NetEventListener.class)) {
                listener.onNetEvent((NetworkController) msg.obj, event);
            }
        }
    }
}
