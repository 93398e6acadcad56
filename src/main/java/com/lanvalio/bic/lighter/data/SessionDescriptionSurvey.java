/*
 * Holds a survey's id, app id and answers as given; toString() reports only how many answers there
 * are, not their contents.
 */
package com.lanvalio.bic.lighter.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.MoreObjects;

import java.util.List;

public class SessionDescriptionSurvey {
    private final String Id;
    private final String AppId;
    private final List<SurveyAnswer> Answers;

    public SessionDescriptionSurvey(
            @Nullable String surveyId,
            @Nullable String appId,
            @NonNull List<SurveyAnswer> answers) {
        super();
        this.Id = surveyId;
        this.AppId = appId;
        // The list is stored as passed, not copied; it must not be null, since toString() reads
        // its size.
        this.Answers = answers;
    }

    @NonNull
    @Override
    public String toString() {
        return MoreObjects
                .toStringHelper(this)
                .add("Id", Id)
                .add("AppId", AppId)
                .add("Answers", Answers.size())
                .toString();
    }
}
