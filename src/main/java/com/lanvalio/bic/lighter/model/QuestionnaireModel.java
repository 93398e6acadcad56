package com.lanvalio.bic.lighter.model;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.common.base.Optional;
import com.lanvalio.bic.lighter.cloud.CloudManager;
import com.lanvalio.bic.lighter.cloud.CloudQuestion;
import com.lanvalio.bic.lighter.cloud.CloudQuestionScreen;
import com.lanvalio.bic.lighter.cloud.CloudQuestionnaire;
import com.lanvalio.cache.CacheDataStatus;

/** Model for questionnaire data within an Android ViewModel. */
public class QuestionnaireModel extends ViewModel {

    /** The cloud-connected live questionnaire. */
    private final LiveData<CacheDataStatus<CloudQuestionnaire>> mQuestionnaire;

    /** The current live screen within the questionnaire monitored. */
    private final MutableLiveData<CloudQuestionScreen> mCurrentScreen = new MutableLiveData<>();

    /** The current live question monitored. */
    private final MutableLiveData<CloudQuestion> mCurrentQuestion = new MutableLiveData<>();

    /** Constructor. */
    public QuestionnaireModel(CloudManager cloudManager) {
        mQuestionnaire = cloudManager.getQuestionnaireLiveData();
    }

    /** Observer for questionnaire data changes. */
    public void observe(LifecycleOwner from,
                        QuestionnaireObserver observer) {
        mQuestionnaire.observe(from, observer);
    }

    /** Stop observing questionnaire data changes. */
    public void removeObserver(QuestionnaireObserver observer) {
        mQuestionnaire.removeObserver(observer);
    }

    /** Observer for questions data changes. */
    public void observe(LifecycleOwner from,
                        QuestionObserver observer) {
        mCurrentQuestion.observe(from, observer);
    }

    /** Observer for questionnaire screen changes. */
    public void observe(LifecycleOwner from,
                        QuestionnaireScreenObserver observer) {
        mCurrentScreen.observe(from, observer);
    }

    /** Checks screen completeness. */
    public boolean allCurrentQuestionsAnswered() {
        final CloudQuestionScreen screen = mCurrentScreen.getValue();
        // With no screen set the screen counts as complete, so navigation is never blocked before
        // the first screen is loaded.
        return (screen == null) || screen.allQuestionsAnswered();
    }

    /** Tells if the current screen is the last one. */
    public boolean isOnLastScreen() {
        final CloudQuestionScreen screen = mCurrentScreen.getValue();
        // With no screen set the model reports being on the last screen.
        return (screen == null) || screen.isLast();
    }

    /** Set current screen. */
    public void setCurrent(CloudQuestionScreen screen) {
        synchronized (mCurrentScreen) {
            // First reset current question so that the observer will show nothing
            mCurrentQuestion.postValue(null);
            // The null question is posted before the new screen, so question observers are cleared
            // before screen observers receive the new screen.
            mCurrentScreen.postValue(screen);
        }
    }

    /** Loads screen statefully. */
    public boolean loadNextScreen() {
        boolean loading = false;
        // Returns false, leaving the screen unchanged, when there is no questionnaire data or no
        // current screen.
        final CacheDataStatus<CloudQuestionnaire> status = mQuestionnaire.getValue();
        if ((status != null) && status.hasData()) {
            final CloudQuestionScreen current = mCurrentScreen.getValue();
            if (current != null) {
                final CloudQuestionnaire model = status.getData();
                CloudQuestionScreen next = current;
                Optional<CloudQuestionScreen> screen;
                // Screens without a visible question are skipped. For example, after A, if B has
                // none and C has one, C is posted. If no later screen qualifies, the loop ends
                // with false and nothing is posted.
                do {
                    screen = model.getScreenAfter(next);
                    loading = screen.isPresent();
                    if (loading) {
                        // never show a screen where no question is visible
                        next = screen.get();
                        if (next.hasQuestionVisible()) {
                            // postValue is dispatched on the main thread, so
                            // mCurrentScreen.getValue() still returns the old screen until then.
                            mCurrentScreen.postValue(next);
                            break;
                        }
                    }
                } while (loading);
            }
        }
        // True only when a screen with a visible question was posted.
        return loading;
    }

    /** Loads screen statefully. */
    public boolean loadPreviousScreen() {
        boolean loading = false;
        final CacheDataStatus<CloudQuestionnaire> status = mQuestionnaire.getValue();
        if ((status != null) && status.hasData()) {
            final CloudQuestionScreen current = mCurrentScreen.getValue();
            if (current != null) {
                final CloudQuestionnaire model = status.getData();
                CloudQuestionScreen next = current;
                Optional<CloudQuestionScreen> screen;
                do {
                    // Same walk as loadNextScreen but backwards. Returns false when no earlier
                    // screen has a visible question.
                    screen = model.getScreenBefore(next);
                    loading = screen.isPresent();
                    if (loading) {
                        // never show a screen where no question is visible
                        next = screen.get();
                        if (next.hasQuestionVisible()) {
                            mCurrentScreen.postValue(next);
                            break;
                        }
                    }
                } while (loading);
            }
        }
        return loading;
    }

    /** Adds a response to the question. */
    public void addResponse(CloudQuestion question,
                            String response) {
        synchronized (mCurrentQuestion) {
            question.addResponse(response);
            // The same question instance is reposted after being changed in place, so observers
            // are notified of the new responses.
            mCurrentQuestion.postValue(question);
        }
    }

    /** Removes a response from the question. */
    public void removeResponse(CloudQuestion question,
                               String response) {
        synchronized (mCurrentQuestion) {
            question.removeResponse(response);
            mCurrentQuestion.postValue(question);
        }
    }

    /** Reports current progress, or 0 without questionnaire data. */
    public float getProgress() {
        final CacheDataStatus<CloudQuestionnaire> status = mQuestionnaire.getValue();
        if ((status != null) && status.hasData()) {
            return status.getData().getProgress();
        }
        return 0f;
    }
}
