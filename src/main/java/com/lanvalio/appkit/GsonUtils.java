package com.lanvalio.appkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Shared Gson instances: compact, and pretty-printed for logs.
 */
public final class GsonUtils {

    public final static Gson mGson = new GsonBuilder().create();

    public final static Gson mGsonPretty = new GsonBuilder().setPrettyPrinting().create();

    private GsonUtils() {}
}
