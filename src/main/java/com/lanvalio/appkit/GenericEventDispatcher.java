package com.lanvalio.appkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handler that keeps registered listeners and delivers events on its looper: subclasses post
 * events with postEvent, handle them in handleMessage, and pick the listeners of one type with
 * filter.
 */
public class GenericEventDispatcher<T extends GenericEventListener> extends Handler {

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

    public GenericEventDispatcher(Looper looper) {
        super(looper);
    }

    /**
     * A listener registered twice is kept once.
     */
    public void register(T listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregister(T listener) {
        mListeners.remove(listener);
    }

    /**
     * @return The registered listeners that are instances of type, in registration order.
     */
    protected <L> List<L> filter(Class<L> type) {
        final List<L> list = new ArrayList<>();
        for (T listener : mListeners) {
            if (type.isInstance(listener)) {
                list.add(type.cast(listener));
            }
        }
        return list;
    }

    protected void postEvent(int what, Object obj) {
        sendMessage(obtainMessage(what, obj));
    }
}
