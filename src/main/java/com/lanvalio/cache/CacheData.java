/*
 * Keeps a cached value of type T behind a LiveData stream of CacheDataStatus objects, so observers
 * see each load, unload, fetch, send, change or error step. Most public steps read the last
 * published data, publish a transitional status carrying it, then ask a subclass hook for the new
 * data and publish that as success. Subclasses hold the data themselves; the live data only
 * reports it.
 */
package com.lanvalio.cache;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.VolleyError;
import com.lanvalio.appkit.http.ErrorUtil;

import javax.annotation.Nonnull;

public abstract class CacheData<T, RequestResult> {

    /**
     * Single status channel for observers; its last value also supplies the data carried by
     * transitional and error statuses.
     */
    private final MutableLiveData<CacheDataStatus<T>> mLiveData = new MutableLiveData<>();


    public final LiveData<CacheDataStatus<T>> asLiveData() {
        return mLiveData;
    }


    public final void loadFromDB(@Nonnull String... args) {
        setValue(CacheDataStatus.loading(getData()));
        setValue(CacheDataStatus.success(onLoadFromDB(args), "loaded"));
    }

    public final void unload() {
        setValue(CacheDataStatus.unloading(getData()));
        setValue(CacheDataStatus.success(onUnload(), "unloaded"));
    }

    /**
     * Same steps as unload, but through setValue, so it must run on the main thread and each
     * status is delivered at once.
     */
    public final void unloadImmediate() {
        setValueImmediate(CacheDataStatus.unloading(getData()));
        setValueImmediate(CacheDataStatus.success(onUnload(), "unloaded"));
    }


    public final void fetching() {
        setValue(CacheDataStatus.fetching(getData()));
    }

    public final void fetched(RequestResult result) {
        setValue(CacheDataStatus.success(onFetchResult(result), "fetched"));
    }


    public final void sending() {
        setValue(CacheDataStatus.sending(getData()));
    }

    public final void sent(RequestResult result) {
        setValue(CacheDataStatus.success(onSendResult(result), "sent"));
    }


    public final void changed() {
        setValue(CacheDataStatus.success(getData(), "changed"));
    }


    /**
     * Checks auth failure, then no connection, then timeout, else a generic error; the previous
     * data is kept in every case.
     */
    public final void error(VolleyError e) {
        T data = getData();
        if (ErrorUtil.isAuthFailureError(e)) {
            setValue(CacheDataStatus.errorAuthFailure(data, e.getMessage()));
        } else if (ErrorUtil.isNoConnectionError(e)) {
            setValue(CacheDataStatus.errorNoConnection(data));
        } else if (ErrorUtil.isTimeoutError(e)) {
            setValue(CacheDataStatus.errorTimeout(data));
        } else {
            // Falls back to the server error body when the exception has no message.
            setValue(CacheDataStatus.error(data, e.getMessage() != null ? e.getMessage() : ErrorUtil.dumpServerErrorBody(e)));
        }
    }


    /**
     * Utilities
     */
    private T getData() {
        CacheDataStatus<T> value = mLiveData.getValue();
        // Null until the first status has been delivered.
        return value == null ? null : value.getData();
    }

    private void setValue(CacheDataStatus<T> status) {
        // postValue may be called from any thread; delivery happens later on the main thread.
        mLiveData.postValue(status);
    }

    private void setValueImmediate(CacheDataStatus<T> status) {
        mLiveData.setValue(status);
    }


    /**
     * Your method MUST process parameters, and save data intra-members, and returns the saved data at end-of-method.
     * You should NOT set the value in the live data.
     */
    protected abstract T onLoadFromDB(@Nonnull String... parameters);

    protected abstract T onUnload();

    protected abstract T onFetchResult(RequestResult result);

    protected abstract T onSendResult(RequestResult result);

}
