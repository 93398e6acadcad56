package com.lanvalio.bic.lighter.cloud;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.lanvalio.bic.lighter.data.SurveyAnswer;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A question, read from the survey JSON: its screen id, its order on that screen, its type
 * (1 text, 2 single choice, 3 multiple choice, 4 number, 5 satisfaction), its text and choices,
 * the satisfaction captions, and the answers of other questions it depends on. It is visible
 * once every dependency is answered with the value named (any answer when none is named).
 */
public class CloudQuestion implements Comparable<CloudQuestion> {

	private static final int TYPE_MULTIPLE_CHOICE = 3;
	private static final int TYPE_NUMBER = 4;
	private static final int TYPE_SATISFACTION = 5;

	private String uuid;
	private int screen;
	private int order;
	private int type;
	private String text;
	private List<CloudQuestionChoice> choices;
	private List<SurveyAnswer> dependencies;
	private String surTitle;
	private boolean numbers;
	private String captionStart;
	private String captionEnd;

	private final transient List<SurveyAnswer> mResponses = new ArrayList<>();
	/** The questions this one depends on. */
	private transient List<CloudQuestion> mDependencies = ImmutableList.of();
	/** The questions depending on this one. */
	private final transient List<CloudQuestion> mDependents = new ArrayList<>();

	public String getUuid() {
		return uuid;
	}

	public int getScreen() {
		return screen;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public boolean isMultiChoice() {
		return type == TYPE_MULTIPLE_CHOICE;
	}

	public boolean isInputNumber() {
		return type == TYPE_NUMBER;
	}

	@Nonnull
	public List<CloudQuestionChoice> getChoices() {
		return choices == null ? ImmutableList.of() : choices;
	}

	@Nonnull
	List<SurveyAnswer> getDependencies() {
		return dependencies == null ? ImmutableList.of() : dependencies;
	}

	/**
	 * Takes the questions this one depends on, and adds this one to their dependents.
	 */
	synchronized void setDependenciesResolved(@Nonnull List<CloudQuestion> dependencies) {
		mDependencies = dependencies;
		for (CloudQuestion q : dependencies) {
			q.mDependents.add(this);
		}
	}

	/**
	 * @return The questions depending on this one, whose visibility follows its answers.
	 */
	@Nonnull
	public List<CloudQuestion> getDependents() {
		return ImmutableList.copyOf(mDependents);
	}

	public synchronized boolean hasDependenciesAnswered() {
		for (SurveyAnswer dep : getDependencies()) {
			boolean answered = false;
			for (CloudQuestion q : mDependencies) {
				if (q.getUuid().equals(dep.getUuid())) {
					answered |= (dep.getValue() == null) ? q.isAnswered() : q.hasResponse(dep.getValue());
				}
			}
			if (!answered) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A multiple choice question keeps each value added; the others keep the last one.
	 */
	public synchronized void addResponse(@Nonnull String value) {
		if (!isMultiChoice()) {
			mResponses.clear();
		} else if (hasResponse(value)) {
			return;
		}
		mResponses.add(new SurveyAnswer(uuid, value));
	}

	public synchronized void removeResponse(@Nonnull String value) {
		mResponses.removeIf(r -> value.equals(r.getValue()));
	}

	public synchronized boolean hasResponse(@Nonnull String value) {
		for (SurveyAnswer r : mResponses) {
			if (value.equals(r.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty text, or no star ("0"), is no answer.
	 */
	synchronized boolean isAnswered() {
		if (type == TYPE_SATISFACTION) {
			return getResponseSatisfaction() > 0;
		}
		for (SurveyAnswer r : mResponses) {
			if (r.getValue() != null && !r.getValue().trim().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return The answers to send: none while the question is hidden or unanswered.
	 */
	@Nonnull
	public synchronized List<SurveyAnswer> getResponses() {
		return (hasDependenciesAnswered() && isAnswered()) ? ImmutableList.copyOf(mResponses) : ImmutableList.of();
	}

	@Nonnull
	public synchronized String getResponseText() {
		return mResponses.isEmpty() || mResponses.get(0).getValue() == null ? "" : mResponses.get(0).getValue();
	}

	/**
	 * @return The number of stars given, 0 when none.
	 */
	public synchronized int getResponseSatisfaction() {
		try {
			return Integer.parseInt(getResponseText());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getSatisfactionSurTitle() {
		return surTitle;
	}

	public boolean hasSatisfactionNumbers() {
		return numbers;
	}

	public boolean hasSatisfactionCaption() {
		return captionStart != null || captionEnd != null;
	}

	public String getSatisfactionStartCaption() {
		return captionStart;
	}

	public String getSatisfactionEndCaption() {
		return captionEnd;
	}

	/**
	 * By screen, then order on the screen, then uuid.
	 */
	@Override
	public int compareTo(@Nonnull CloudQuestion other) {
		return ComparisonChain.start()
		                      .compare(screen, other.screen)
		                      .compare(order, other.order)
		                      .compare(String.valueOf(uuid), String.valueOf(other.uuid))
		                      .result();
	}

	@Nonnull
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("uuid", uuid)
		                  .add("screen", screen)
		                  .add("type", type)
		                  .add("responses", mResponses.size())
		                  .toString();
	}
}
