/*
 * Keeps the fetched questionnaire as a cache entry. Fetch results replace the contents of one
 * CloudQuestions instance, and unload clears it. Callers read progress, screens and questions
 * through methods that hold a private lock. The load and send hooks return the instance unchanged.
 * The fluent view wraps that same CloudQuestions object, so it sees each update without being
 * rebuilt.
 */
package com.lanvalio.bic.lighter.cloud;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.lanvalio.cache.CacheData;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class CloudQuestionnaire extends CacheData<CloudQuestionnaire, CloudQuestions> implements Iterable<CloudQuestion> {

	@Nonnull
	private final        CloudQuestions         questions      = new CloudQuestions();
	@Nonnull
	private final        FluentIterable<CloudQuestion> mFluentQuestions = FluentIterable.from(questions);
	private final Object mLock = new Object();

	@Override
	protected CloudQuestionnaire onLoadFromDB(@Nonnull String... filters) {
		return this;  // not implemented
	}

	@Override
	protected CloudQuestionnaire onSendResult(CloudQuestions result) {
		return this;  // not implemented
	}

	@Override
	protected CloudQuestionnaire onUnload() {
		synchronized (mLock) {
			questions.clear();
			return this;
		}
	}

	@Override
	protected CloudQuestionnaire onFetchResult(CloudQuestions result) {
		synchronized (mLock) {
			// update refills the existing lists in place and keeps the same object, so
			// mFluentQuestions stays valid.
			questions.update(result);
			return this;
		}
	}

	/**
	 * Unlike the methods below, these two getters read without taking mLock.
	 */
	public long getStartTime() {
		return questions.getStartTime();
	}

	public String getUuid() {
		return questions.getUuid();
	}

	/**
	 * Sums over all screens before dividing. For example, screens with 3 and 2 visible questions
	 * and 1 and 1 answered give 2 / 5 = 0.4. With no visible questions it returns 0 rather than
	 * dividing by zero.
	 */
	public float getProgress() {
		synchronized (mLock) {
			int visible = 0;
			int answered = 0;
			for ( CloudQuestionScreen s : questions.getScreens()) {
				visible += s.visibleQuestionsSize();
				answered += s.answeredQuestionsSize();
			}
			return visible == 0 ? 0 : (float)answered / visible;
		}
	}

	public boolean isEmpty() {
		synchronized (mLock) {
			return mFluentQuestions.isEmpty();
		}
	}

	@Nonnull
	public Optional<CloudQuestionScreen> getFirstScreen() {
		synchronized (mLock) {
			return questions.firstScreen();
		}
	}

	@Nonnull
	public Optional<CloudQuestionScreen> getScreenAfter(@Nonnull CloudQuestionScreen current) {
		synchronized (mLock) {
			return questions.screenAfter(current);
		}
	}

	@Nonnull
	public Optional<CloudQuestionScreen> getScreenBefore(@Nonnull CloudQuestionScreen current) {
		synchronized (mLock) {
			return questions.screenBefore(current);
		}
	}

	@Override
	@Nonnull
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("questions", questions)
		                  .toString();
	}

	@Nonnull
	@Override
	public Iterator<CloudQuestion> iterator() {
		// The iterator runs over an immutable copy made by CloudQuestions, so iterating after the
		// lock is released is not affected by a later update or clear.
		synchronized (mLock) {
			return questions.iterator();
		}
	}
}
