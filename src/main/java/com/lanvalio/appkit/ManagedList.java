package com.lanvalio.appkit;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list guarded by its {@code mList} lock: each call holds it, and a subclass holds it around a
 * sequence of calls that must not interleave with other threads (iterating included).
 */
public class ManagedList<T> implements Iterable<T> {

    protected final List<T> mList = new ArrayList<>();

    public boolean add(T item) {
        synchronized (mList) {
            return mList.add(item);
        }
    }

    public T get(int index) {
        synchronized (mList) {
            return mList.get(index);
        }
    }

    public int indexOf(T item) {
        synchronized (mList) {
            return mList.indexOf(item);
        }
    }

    public int size() {
        synchronized (mList) {
            return mList.size();
        }
    }

    /**
     * Iterate while holding {@code mList}.
     */
    @NonNull
    @Override
    public Iterator<T> iterator() {
        return mList.iterator();
    }
}
