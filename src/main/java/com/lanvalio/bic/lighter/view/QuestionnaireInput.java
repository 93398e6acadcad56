/*
 * Shows a questionnaire question with a single text field and pushes every edit into the model as
 * the answer. The constructor inflates the layout and gets the input method manager. bind sets the
 * title, switches to a decimal number keyboard for numeric questions, fills in any saved answer
 * and then starts watching edits. setEnabled and hideSoftInputFromWindow both act on that same
 * text field.
 */
package com.lanvalio.bic.lighter.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.lanvalio.bic.lighter.R;
import com.lanvalio.bic.lighter.cloud.CloudQuestion;
import com.lanvalio.bic.lighter.model.QuestionnaireModel;

public class QuestionnaireInput extends FrameLayout {

    private final @NonNull TextView mTitle;

    private final @NonNull TextInputEditText mTextInput;
    /**
     * Keyboard service, used only to dismiss the soft keyboard.
     */
    private final InputMethodManager imm;

    public QuestionnaireInput(@NonNull Context context) {
        this(context, null);
    }

    public QuestionnaireInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionnaireInput(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewGroup container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.questionnaire_input, this, true);
        imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        mTitle = container.findViewById(R.id.title);
        mTextInput = container.findViewById(R.id.questionnaire_input_text);
    }

    public void bind(@NonNull final QuestionnaireModel model, @NonNull final CloudQuestion question) {
        setTag(question);

        mTitle.setText(question.getText());

        // Non-numeric questions keep whatever input type the layout gives the field.
        if (question.isInputNumber()) {
            mTextInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        // The saved text is set before the watcher is added, so filling it in does not send a
        // response back to the model.
        mTextInput.setText(question.getResponseText());
        mTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // nop
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // nop
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String input = editable.toString();
                // The whole current text is sent on every change: typing "12" calls addResponse
                // with "1" and then "12", and clearing the field sends an empty string.
                model.addResponse(question, input);
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mTextInput.setEnabled(enabled);
    }

    public void hideSoftInputFromWindow() {
        // The keyboard is hidden only while this field has focus; if another field has focus,
        // nothing happens.
        if (mTextInput.isFocused()) {
            imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
        }
    }

}
