/*
 * Shows a five-star satisfaction question and records the number of selected stars in the model as
 * text. bind fills the title and mSurTitle, shows or hides the number row and the start and end
 * captions, then sends clicks on all five stars through one listener to bindStars. bindStars
 * updates which stars look selected and writes the matching answer in the same step, so the screen
 * and the model value stay in step. It also runs at the end of bind to restore the saved rating.
 */
package com.lanvalio.bic.lighter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.cloud.CloudQuestion;
import com.lanvalio.bic.lighter.model.QuestionnaireModel;

public class QuestionnaireSatisfaction extends FrameLayout {

    private final @NonNull TextView mTitle;
    private final @NonNull TextView mSurTitle;

    /**
     * Row holding the start and end captions; it is hidden when the question has no captions.
     */
    private final @NonNull View mCaptionsContainer;
    private final @NonNull TextView mCaptionStart;
    private final @NonNull TextView mCaptionEnd;

    /**
     * Row shown only when hasSatisfactionNumbers is true.
     */
    private final @NonNull View mNumbersContainer;
    private final @NonNull View mStar1;
    private final @NonNull View mStar2;
    private final @NonNull View mStar3;
    private final @NonNull View mStar4;
    private final @NonNull View mStar5;

    public QuestionnaireSatisfaction(@NonNull Context context) {
        this(context, null);
    }

    public QuestionnaireSatisfaction(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionnaireSatisfaction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.questionnaire_satisfaction, this, true);
        mTitle = container.findViewById(R.id.title);

        mSurTitle = container.findViewById(R.id.surTitle);

        mCaptionsContainer = container.findViewById(R.id.captionsContainer);
        mCaptionStart = container.findViewById(R.id.captionStart);
        mCaptionEnd = container.findViewById(R.id.captionEnd);

        mNumbersContainer = container.findViewById(R.id.numbersContainer);
        mStar1 = container.findViewById(R.id.star1);
        mStar2 = container.findViewById(R.id.star2);
        mStar3 = container.findViewById(R.id.star3);
        mStar4 = container.findViewById(R.id.star4);
        mStar5 = container.findViewById(R.id.star5);
    }

    public void bind(@NonNull final QuestionnaireModel model, @NonNull final CloudQuestion question) {
        setTag(question);
        mTitle.setText(question.getText());

        mSurTitle.setText(question.getSatisfactionSurTitle());
        // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
        mNumbersContainer.setVisibility(question.hasSatisfactionNumbers() ? View.VISIBLE : View.GONE);
        if (question.hasSatisfactionCaption()) {
            mCaptionStart.setText(question.getSatisfactionStartCaption());
            mCaptionEnd.setText(question.getSatisfactionEndCaption());
            mCaptionsContainer.setVisibility(View.VISIBLE);
        } else {
            mCaptionsContainer.setVisibility(View.GONE);
        }

        // One listener serves all five stars and tells them apart by view id; for example, a tap
        // on star3 calls bindStars with 3.
        final OnClickListener onClickListener = v -> {
            final int id = v.getId();
            if (id == R.id.star1) {
                bindStars(model, question, 1);

            } else if (id == R.id.star2) {
                bindStars(model, question, 2);

            } else if (id == R.id.star3) {
                bindStars(model, question, 3);

            } else if (id == R.id.star4) {
                bindStars(model, question, 4);

            } else if (id == R.id.star5) {
                bindStars(model, question, 5);
            }
        };

        mStar1.setOnClickListener(onClickListener);
        mStar2.setOnClickListener(onClickListener);
        mStar3.setOnClickListener(onClickListener);
        mStar4.setOnClickListener(onClickListener);
        mStar5.setOnClickListener(onClickListener);

        // Restoring the saved rating also writes it back through addResponse, so binding alone
        // records an answer; a saved value outside 1 to 5 is recorded as "0".
        bindStars(model, question, question.getResponseSatisfaction());
    }

    /**
     * Star n and every star below it are selected and the stars above are cleared, giving a filled
     * bar. For example, 4 selects stars 1 to 4, clears star 5 and records "4".
     */
    private void bindStars(@NonNull QuestionnaireModel model, @NonNull CloudQuestion question, int star) {
        if (star == 1) {
            mStar5.setSelected(false);
            mStar4.setSelected(false);
            mStar3.setSelected(false);
            mStar2.setSelected(false);
            mStar1.setSelected(true);
            model.addResponse(question, "1");

        } else if (star == 2) {
            mStar5.setSelected(false);
            mStar4.setSelected(false);
            mStar3.setSelected(false);
            mStar2.setSelected(true);
            mStar1.setSelected(true);
            model.addResponse(question, "2");

        } else if (star == 3) {
            mStar5.setSelected(false);
            mStar4.setSelected(false);
            mStar3.setSelected(true);
            mStar2.setSelected(true);
            mStar1.setSelected(true);
            model.addResponse(question, "3");

        } else if (star == 4) {
            mStar5.setSelected(false);
            mStar4.setSelected(true);
            mStar3.setSelected(true);
            mStar2.setSelected(true);
            mStar1.setSelected(true);
            model.addResponse(question, "4");

        } else if (star == 5) {
            mStar5.setSelected(true);
            mStar4.setSelected(true);
            mStar3.setSelected(true);
            mStar2.setSelected(true);
            mStar1.setSelected(true);
            model.addResponse(question, "5");

        } else {
            mStar5.setSelected(false);
            mStar4.setSelected(false);
            mStar3.setSelected(false);
            mStar2.setSelected(false);
            mStar1.setSelected(false);
            model.addResponse(question, "0");
        }
    }

}
