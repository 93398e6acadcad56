/*
 * Holds the questionnaire as parsed from JSON (uuid, status, screens, questions) and turns a
 * freshly parsed copy into a linked model. update sorts screens and questions by natural order and
 * gives each screen the questions whose screen number matches its id, flagging the final screen.
 * It also resolves each question's dependency answers into the questions with matching UUIDs.
 * startTime is transient, so Gson ignores it; it restarts on each clear or update. Screen
 * navigation finds screens by id in the sorted list.
 */
package com.lanvalio.bic.lighter.cloud;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.lanvalio.bic.lighter.data.SurveyAnswer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

class CloudQuestions implements Iterable<CloudQuestion> {

	private String uuid;                            // questionnaire UUID
	private String status;                          // questionnaire status
	private List<CloudQuestionScreen> screens;      // screens
	private List<CloudQuestion> questions;          // all questions
	private transient long startTime;               // set when questions are cleared or updated

	public CloudQuestions() {
		// Starting from clear() makes both lists non-null for instances made through this
		// constructor.
		clear();
	}

	synchronized void clear() {
		uuid = "";
		status = "";
		screens = new ArrayList<>();
		questions = new ArrayList<>();
		startTime = System.currentTimeMillis();
	}

	synchronized void update(@Nonnull CloudQuestions other) {
		startTime = System.currentTimeMillis();
		// A parsed copy can hold null lists when its JSON sets them to null, so both sides are
		// checked.
		if (screens == null) {
			screens = new ArrayList<>();
		} else {
			screens.clear();
		}
		if (other.screens != null) {
			// toSortedSet keeps only one of any elements that compare equal, so screens with the
			// same ordering value collapse to a single screen.
			screens.addAll(FluentIterable.from(other.screens)
			                             .toSortedSet(Ordering.natural()));
		}
		if (questions == null) {
			questions = new ArrayList<>();
		} else {
			questions.clear();
		}
		if (other.questions != null) {
			questions.addAll(FluentIterable.from(other.questions)
			                               .toSortedSet(Ordering.natural()));
		}
		// This local shadows the field: it is a live filtered view over the list just filled, so
		// each screen's toList snapshots its matches.
		final FluentIterable<CloudQuestion> questions = FluentIterable.from(this.questions);
		int count = screens.size();
		for (int i = 0; i < count; i += 1) {
			final CloudQuestionScreen screen = screens.get(i);
			// Screen numbers are compared by identity on the getter results. The second argument
			// is true only for the last index: with 3 screens, only i == 2 passes true.
			final Predicate<CloudQuestion> predicate = q -> q != null && q.getScreen() == screen.getId();
			screen.setQuestions(questions.filter(predicate)
			                             .toList(), i == count - 1);
		}
		// dependencies
		for (CloudQuestion q : questions.toList()) {  // all questions
			final List<SurveyAnswer> dependencies = q.getDependencies();
			if (dependencies.isEmpty()) {
				q.setDependenciesResolved(ImmutableList.of());
			} else {
				final FluentIterable<SurveyAnswer> deps = FluentIterable.from(dependencies);
				// A question is kept if its UUID equals any dependency's UUID, in sorted question
				// order. Repeated dependencies on one UUID still add that question once.
				q.setDependenciesResolved(questions.filter(candidate -> candidate != null && deps.anyMatch(dep -> dep != null && candidate.getUuid().equals(dep.getUuid())))
				                                   .toList());
			}
		}
		// uuid and status are copied last, after screens and questions are rebuilt.
		this.uuid = other.uuid;
		this.status = other.status;
	}

	long getStartTime() {
		return startTime;
	}

	String getUuid() {
		return uuid;
	}

	/**
	 * Returns the live list, not a copy; CloudQuestionnaire reads it while holding its lock.
	 */
	List<CloudQuestionScreen> getScreens() {
		return screens;
	}

	@Nonnull
	Optional<CloudQuestionScreen> firstScreen() {
		return screens.isEmpty() ?
		       Optional.absent() :
		       Optional.of(screens.get(0));
	}

	@Nonnull
	Optional<CloudQuestionScreen> screenAfter(@Nonnull CloudQuestionScreen current) {
		// Screens are found by id. For ids [4, 7, 9], current 7 sits at index 1 and returns screen
		// 9; current 9 or an unknown id returns absent.
		final int i = Iterables.indexOf(screens, s -> s != null && s.getId() == current.getId());
		return i == -1 || i + 1 >= screens.size() ?
		       Optional.absent() :
		       Optional.of(screens.get(i + 1));
	}

	@Nonnull
	Optional<CloudQuestionScreen> screenBefore(@Nonnull CloudQuestionScreen current) {
		// An unknown id makes indexOf return -1, so i becomes -2; the first screen gives -1. Both
		// return absent.
		final int i = Iterables.indexOf(screens, s -> s != null && s.getId() == current.getId()) - 1;
		return i < 0 ?
		       Optional.absent() :
		       Optional.of(screens.get(i));
	}

	@Nonnull
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("screens", screens != null ? screens.size() : 0)
		                  .add("questions", questions != null ? questions.size() : 0)
		                  .add("status", status)
		                  .add("uuid", uuid)
		                  .toString();
	}

	@Override
	public Iterator<CloudQuestion> iterator() {
		// The result is copied to an immutable list, so callers iterate a snapshot that a later
		// clear or update cannot change.
		return (questions == null ? FluentIterable.<CloudQuestion>of() : FluentIterable.from(questions))
				.toList()
				.iterator();
	}
}
