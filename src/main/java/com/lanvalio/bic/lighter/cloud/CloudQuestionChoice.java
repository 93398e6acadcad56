package com.lanvalio.bic.lighter.cloud;

/**
 * One choice of a choice question, read from the survey JSON.
 */
public class CloudQuestionChoice {
    private String uuid;
    private String label;

    public String getUuid() {
        return uuid;
    }

    public String getLabel() {
        return label;
    }
}
