/*
 * Holds one state of a cached value: a Status phase, the data (which may be null), and an optional
 * message, all in final fields. The constructor is private, so instances come only from the static
 * factories. Each factory fixes the status, and only success, error and errorAuthFailure carry a
 * message. isError and isFetchSuccess classify a state, so observers can act on the last one they
 * received.
 */
package com.lanvalio.cache;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A state of CacheData: what is going on (loading, fetching, ...), or how it ended (success
 * with its kind as message: "loaded", "fetched", "sent", ...; or an error), with the data.
 */
public class CacheDataStatus<T> {

    /**
     * isError compares declaration order, so every error kind must stay after ERROR and every
     * non-error kind before it; a non-error value added at the end would count as an error.
     */
    public enum Status {
        LOADING,
        UNLOADING,
        FETCHING,
        SENDING,
        SUCCESS,
        ERROR,
        ERROR_AUTH_FAILURE,
        ERROR_NO_CONNECTION,
        ERROR_TIMEOUT
    }

    @Nonnull
    private final Status mStatus;
    @Nullable
    private final T mData;
    @Nullable
    private final String mMessage;

    private CacheDataStatus(@Nonnull Status status, @Nullable T data, @Nullable String message) {
        mStatus = status;
        mData = data;
        mMessage = message;
    }

    public static <T> CacheDataStatus<T> loading(@Nullable T data) {
        return new CacheDataStatus<>(Status.LOADING, data, null);
    }

    public static <T> CacheDataStatus<T> unloading(@Nullable T data) {
        return new CacheDataStatus<>(Status.UNLOADING, data, null);
    }

    public static <T> CacheDataStatus<T> fetching(@Nullable T data) {
        return new CacheDataStatus<>(Status.FETCHING, data, null);
    }

    public static <T> CacheDataStatus<T> sending(@Nullable T data) {
        return new CacheDataStatus<>(Status.SENDING, data, null);
    }

    /**
     * The message names the kind of success. Passing "fetched" is what makes isFetchSuccess true,
     * while "loaded" or "sent" keeps it false.
     */
    public static <T> CacheDataStatus<T> success(@Nullable T data, @Nullable String message) {
        return new CacheDataStatus<>(Status.SUCCESS, data, message);
    }

    public static <T> CacheDataStatus<T> error(@Nullable T data, @Nullable String message) {
        return new CacheDataStatus<>(Status.ERROR, data, message);
    }

    public static <T> CacheDataStatus<T> errorAuthFailure(@Nullable T data, @Nullable String message) {
        return new CacheDataStatus<>(Status.ERROR_AUTH_FAILURE, data, message);
    }

    public static <T> CacheDataStatus<T> errorNoConnection(@Nullable T data) {
        return new CacheDataStatus<>(Status.ERROR_NO_CONNECTION, data, null);
    }

    public static <T> CacheDataStatus<T> errorTimeout(@Nullable T data) {
        return new CacheDataStatus<>(Status.ERROR_TIMEOUT, data, null);
    }

    public T getData() {
        return mData;
    }

    public boolean hasData() {
        // Looks only at the data, not the status: a SUCCESS with null data gives false, and an
        // ERROR that still carries data gives true.
        return mData != null;
    }

    /**
     * True for ERROR and the error kinds after it.
     */
    public boolean isError() {
        return mStatus.compareTo(Status.ERROR) >= 0;
    }

    /**
     * True for the success that ends a fetch.
     */
    public boolean isFetchSuccess() {
        // Putting the literal first keeps a null message from throwing. The match is exact and
        // case-sensitive, so "Fetched" would not count.
        return mStatus == Status.SUCCESS && "fetched".equals(mMessage);
    }

    @Nonnull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("status", mStatus)
                .add("message", mMessage)
                .add("data", mData)
                .toString();
    }
}
