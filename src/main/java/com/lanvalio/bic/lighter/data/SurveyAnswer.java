package com.lanvalio.bic.lighter.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;

/**
 * A question's uuid with one value: an answer given (a choice uuid, a text, a number of stars),
 * or, in the survey, the answer another question depends on.
 */
public class SurveyAnswer {
    private final String uuid;
    private final String value;

    public SurveyAnswer(@NonNull String uuid, @Nullable String value) {
        this.uuid = uuid;
        this.value = value;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Null in a dependency means any answer will do.
     */
    @Nullable
    public String getValue() {
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("uuid", uuid).add("value", value).toString();
    }
}
