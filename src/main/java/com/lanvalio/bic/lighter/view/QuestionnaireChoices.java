/*
 * Shows one questionnaire question as a titled list of choices and writes each pick the user makes
 * into the model. The constructor inflates a frame that holds the title and a stub. bind chooses a
 * multi-select or single-select layout for the stub, inflates one entry per choice, restores
 * earlier answers and then attaches listeners that call the model. setEnabled then toggles those
 * entries, so it expects bind to have filled the choices group first.
 */
package com.lanvalio.bic.lighter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.cloud.CloudQuestion;
import com.lanvalio.bic.lighter.cloud.CloudQuestionChoice;
import com.lanvalio.bic.lighter.model.QuestionnaireModel;

public class QuestionnaireChoices extends FrameLayout {

    private final @NonNull ViewGroup mContainer;
    private final @NonNull TextView mTitle;


    public QuestionnaireChoices(@NonNull Context context) {
        this(context, null);
    }

    public QuestionnaireChoices(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionnaireChoices(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true returns the root passed in, so mContainer is this view
        // itself and later lookups search the inflated children.
        mContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.questionnaire_choices, this, true);
        mTitle = mContainer.findViewById(R.id.title);
    }

    /**
     * Only direct children that are radio buttons or checkboxes are switched; any other child of
     * the choices group keeps its state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        final ViewGroup container = mContainer.findViewById(R.id.choices);
        for (int i = 0; i < container.getChildCount(); ++i) {
            final View v = container.getChildAt(i);
            if ((v instanceof RadioButton) || (v instanceof CheckBox)) {
                v.setEnabled(enabled);
            }
        }
    }

    public void bind(@NonNull final QuestionnaireModel model, @NonNull final CloudQuestion question) {
        // The question is kept as the view's tag so it can be read back from the view with getTag.
        setTag(question);
        mTitle.setText(question.getText());

        final Context context = getContext();
        final boolean isMultiple = question.isMultiChoice();

        ViewStub stub = mContainer.findViewById(R.id.choices);
        // The stub's layout has to be set before inflate. A multi-choice question gets the
        // checkbox list; otherwise it gets the single-choice list, which the else branch below
        // casts to a RadioGroup.
        stub.setLayoutResource(isMultiple ? R.layout.questionnaire_choices_multiple : R.layout.questionnaire_choices_single);

        final int entryLayoutId = (isMultiple) ? R.layout.questionnaire_choice_entry_checkbox : R.layout.questionnaire_choice_entry_radio;
        final ViewGroup container = (ViewGroup) stub.inflate();

        final LayoutInflater li = LayoutInflater.from(context);
        for (CloudQuestionChoice choice : question.getChoices()) {
            // Inflated with attachToRoot false so the entry takes layout params from the
            // container, then added explicitly.
            final View v = li.inflate(entryLayoutId, container, false);
            container.addView(v);

            if (v instanceof CheckBox) {
                final CheckBox cb = (CheckBox) v;
                cb.setText(choice.getLabel());
                // The saved answer is applied before the listener is attached, so restoring it
                // does not call addResponse again.
                if (question.hasResponse(choice.getUuid())) {
                    cb.setChecked(true);
                }
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Checking adds this choice's uuid and unchecking removes it, so one question
                    // can hold several uuids at once.
                    if (isChecked) {
                        model.addResponse(question, choice.getUuid());
                    } else {
                        model.removeResponse(question, choice.getUuid());
                    }
                });


            } else { // single choice: a RadioButton inside a RadioGroup
                final RadioGroup rg = (RadioGroup) container;
                final RadioButton rb = (RadioButton) v;
                rb.setText(choice.getLabel());
                if (question.hasResponse(choice.getUuid())) {
                    // Checking through the group unchecks any other button in it; the listener is
                    // not attached yet, so this restore sends nothing to the model.
                    rg.check(rb.getId());
                }
                rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // Unchecked events are ignored, so when another button is picked only the
                    // newly checked choice calls addResponse and no remove is sent.
                    if (isChecked) {
                        model.addResponse(question, choice.getUuid());
                    }
                });
            }
        }
    }

}
