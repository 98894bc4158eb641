/*
 * A numeric password field that caps input at a set number of digits, spreads the masked digits
 * apart and draws vertical dividers between equal-width boxes. initStyle must run before use: it
 * sets the length that the length filter, the text watcher and onDraw all rely on, and the divider
 * paint; until then the length is 0. The text watcher calls the finish listener when the text
 * reaches that length, so the listener can be set at any time before the last digit.
 */
package com.melledex.lp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

/**
 * Entry of a fixed number of digits, shown masked in boxes split by lines; the listener hears the
 * password once all its digits are in.
 */
public class PayPwdEditText extends EditText {
    private int passwordLength;
    private final Paint splitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTextFinishListener onTextFinishListener;

    public interface OnTextFinishListener {
        void onFinish(String password);
    }

    public PayPwdEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires again each time the text returns to full length, for example after
                // clearText and fresh input; the length filter keeps the text from going past it.
                if (s.length() == passwordLength && onTextFinishListener != null) {
                    onTextFinishListener.onFinish(s.toString());
                }
            }
        });
    }

    /** Sizes: split line width in dp, password size in sp. */
    public void initStyle(int backgroundRes, int passwordLength, float splitLineWidth,
                          int splitLineColorRes, int passwordColorRes, int passwordSize) {
        this.passwordLength = passwordLength;
        setBackgroundResource(backgroundRes);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordLength)});
        setGravity(Gravity.CENTER);
        setCursorVisible(false);
        setTextColor(getResources().getColor(passwordColorRes));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, passwordSize);
        // Spread the masked digits so each stands in its own box.
        setLetterSpacing(1.5f);
        splitLinePaint.setColor(getResources().getColor(splitLineColorRes));
        // The width is given in dp and turned into pixels here, so 1 dp becomes 3 px on a screen
        // of density 3.
        splitLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                splitLineWidth, getResources().getDisplayMetrics()));
    }

    public void setFocus() {
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void clearText() {
        setText("");
    }

    public void setOnTextFinishListener(OnTextFinishListener listener) {
        this.onTextFinishListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a width of 300 px and 6 digits each box is 50 px wide, and lines fall at 50, 100,
        // 150, 200 and 250; neither edge gets a line.
        float boxWidth = (float) getWidth() / passwordLength;
        for (int i = 1; i < passwordLength; i++) {
            canvas.drawLine(boxWidth * i, 0, boxWidth * i, getHeight(), splitLinePaint);
        }
    }
}
