package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.Observer;

import com.lanvalio.bic.lighter.cloud.CloudQuestionScreen;

/** Observer for screen changes within questionnaire. */
public interface QuestionnaireScreenObserver extends Observer<CloudQuestionScreen> {
}
