package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.Observer;

import com.lanvalio.bic.lighter.cloud.CloudQuestionnaire;
import com.lanvalio.cache.CacheDataStatus;

/** Observer for questionnaire data changes. */
public interface QuestionnaireObserver extends Observer<CacheDataStatus<CloudQuestionnaire>> {
}
