package com.lanvalio.bic.lighter.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * A TextView that sizes its text to fit its bounds.
 */
public class TextViewAutoSizing extends AppCompatTextView {

    public TextViewAutoSizing(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
