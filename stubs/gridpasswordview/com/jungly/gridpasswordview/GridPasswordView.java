// Stand-in for GridPasswordView (com.jungly.gridpasswordview.GridPasswordView): a digit password in a row of cells.
package com.jungly.gridpasswordview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An edit field for a digit password drawn as a row of cells, one digit per cell, shown as the
 * digit while the password is visible and as a dot otherwise. The number of cells is the field's
 * android:maxLength (6 when not set). The listener hears every change and, once all cells are
 * filled, the finished input.
 */
public class GridPasswordView extends EditText {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final int length;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean passwordVisible;
    private OnPasswordChangedListener listener;

    public GridPasswordView(Context context) {
        this(context, null);
    }

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        length = Math.max(1, attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "maxLength", 6) : 6);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setCursorVisible(false);
        setBackground(null);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener == null) return;
                String psw = s.toString();
                listener.onTextChanged(psw);
                if (psw.length() == length) {
                    listener.onInputFinish(psw);
                }
            }
        });
    }

    public void setPasswordVisibility(boolean visible) {
        passwordVisible = visible;
        invalidate();
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cell = width / length;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        String text = getText() == null ? "" : getText().toString();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.GRAY);
        canvas.drawRect(left, top, left + width, top + height, paint);
        for (int i = 1; i < length; i++) {
            canvas.drawLine(left + i * cell, top, left + i * cell, top + height, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getCurrentTextColor());
        paint.setTextSize(getTextSize());
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < text.length() && i < length; i++) {
            float cx = left + i * cell + cell / 2;
            float cy = top + height / 2;
            if (passwordVisible) {
                canvas.drawText(String.valueOf(text.charAt(i)), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
            } else {
                canvas.drawCircle(cx, cy, Math.min(cell, height) / 8, paint);
            }
        }
    }

    public interface OnPasswordChangedListener {
        void onTextChanged(String psw);

        void onInputFinish(String psw);
    }
}
