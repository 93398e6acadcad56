/*
 * Names the LiveData observer type for CloudQuestion values.
 */
package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.Observer;

import com.lanvalio.bic.lighter.cloud.CloudQuestion;

public interface QuestionObserver extends Observer<CloudQuestion> {
}
