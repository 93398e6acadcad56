/*
 * Holds the questions of one questionnaire screen and tells whether the screen is complete.
 * setQuestions copies the given list into an immutable one, so later changes to the caller's list
 * do not reach the screen. Visibility is worked out again on each count from every question's
 * dependencies, so the counts follow answers as they change. Screens sort by id.
 */
package com.lanvalio.bic.lighter.cloud;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A screen of the questionnaire, read from the survey JSON ("id", "title"); CloudQuestions gives
 * it its questions, in order. A question counts only while visible (its dependencies answered).
 */
public class CloudQuestionScreen implements Comparable<CloudQuestionScreen>, Iterable<CloudQuestion> {

	private int id;
	private String title;
	private transient List<CloudQuestion> mQuestions = ImmutableList.of();
	private transient boolean mLast = false;

	int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	synchronized void setQuestions(@Nonnull List<CloudQuestion> questions, boolean last) {
		mQuestions = ImmutableList.copyOf(questions);
		mLast = last;
	}

	public boolean isLast() {
		return mLast;
	}

	synchronized int visibleQuestionsSize() {
		int count = 0;
		for (CloudQuestion q : mQuestions) {
			if (q.hasDependenciesAnswered()) {
				count += 1;
			}
		}
		return count;
	}

	synchronized int answeredQuestionsSize() {
		int count = 0;
		for (CloudQuestion q : mQuestions) {
			// A hidden question is never counted, even when answered, so this count never exceeds
			// visibleQuestionsSize.
			if (q.hasDependenciesAnswered() && q.isAnswered()) {
				count += 1;
			}
		}
		return count;
	}

	public boolean allQuestionsAnswered() {
		// With three visible questions and two answered, 2 != 3 gives false; a screen with no
		// visible question gives 0 == 0, true.
		return answeredQuestionsSize() == visibleQuestionsSize();
	}

	public boolean hasQuestionVisible() {
		return visibleQuestionsSize() > 0;
	}

	@Override
	public int compareTo(@Nonnull CloudQuestionScreen other) {
		return Integer.compare(id, other.id);
	}

	@Nonnull
	@Override
	public synchronized Iterator<CloudQuestion> iterator() {
		// The iterator includes hidden questions and cannot remove them, since the list is
		// immutable.
		return mQuestions.iterator();
	}

	@Nonnull
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("id", id)
		                  .add("title", title)
		                  .add("questions", mQuestions.size())
		                  .add("last", mLast)
		                  .toString();
	}
}
