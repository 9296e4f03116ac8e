/*
 * A hand-drawn picker whose only turning state is the float position, counted in rows; touch,
 * animation and setters all change it, and onDraw reads it. Drags go through the GestureDetector
 * and move position directly, while flings start the OverScroller in pixels. computeScroll turns
 * the scroller's pixels back into rows on each frame. settle snaps to a whole row after a release,
 * or once a fling ends. Every change of position passes through setPosition, which clamps it when
 * cycling is off and requests a redraw, and the row height is the laid-out inner height split over
 * wheelSize rows.
 */
package com.calvadex.commonutils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of text labels; the middle row is the selection. Dragging and flinging turn the wheel,
 * which always settles on a whole row. With cycling on, the labels repeat endlessly; otherwise the
 * wheel stops at the first and last label.
 */
public class CycleWheelView extends View {

    /**
     * Checked exception, thrown here only by setWheelSize for a row count that is even or below 3.
     */
    public static class CycleWheelViewException extends Exception {
        public CycleWheelViewException(String message) {
            super(message);
        }
    }

    /**
     * setLabels copies the caller's elements into this list, so later changes to the caller's list
     * do not reach the wheel.
     */
    private final List<String> labels = new ArrayList<>();
    /**
     * Visible rows, odd so that one row sits in the middle.
     */
    private int wheelSize = 5;
    /**
     * When true, position is left unclamped and onDraw and getSelection wrap row numbers modulo
     * the label count; when false, setPosition keeps position within 0 to size-1.
     */
    private boolean cycleEnable = false;

    private int labelColor = Color.GRAY;
    private int labelSelectColor = Color.BLACK;
    private int solidColor = Color.TRANSPARENT;
    private int selectedSolidColor = Color.TRANSPARENT;
    private int dividerColor = Color.LTGRAY;
    /**
     * In pixels; onDraw centres each divider on an edge of the middle row, so half of its height
     * lies inside that row.
     */
    private int dividerHeight = 1;

    /**
     * Row height used for measuring when the layout leaves the height open.
     */
    private final int defaultItemHeight;
    /**
     * The wheel's turn in rows: row i is in the middle when position == i.
     */
    private float position = 0f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * onFling runs inside the detector's handling of ACTION_UP, so this is already true when
     * onTouchEvent checks the release and skips settle; computeScroll clears it and settles once
     * the fling's scroll ends.
     */
    private boolean isFling = false;

    public CycleWheelView(Context context) {
        this(context, null);
    }

    public CycleWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CycleWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 40dp rows feed onMeasure's desired height, and getItemHeight uses them before the view
        // has any height.
        defaultItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling or settle so a touch catches the wheel where it is;
                // returning true is what makes the detector deliver the later scroll and fling
                // events, and the parent is told not to take the gesture.
                scroller.forceFinished(true);
                isFling = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is the previous Y minus the new one, so dragging up moves to higher
                // rows; a 30 px drag up with 60 px rows adds 0.5 row.
                setPosition(position + distanceY / getItemHeight());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                int itemHeight = getItemHeight();
                // The fling runs in pixels (position times row height). With cycling, half the int
                // range keeps it effectively unbounded without overflow; without it, 10 labels of
                // 60 px bound it to 0..540. The velocity is negated to match onScroll's direction.
                int minY = cycleEnable ? Integer.MIN_VALUE / 2 : 0;
                int maxY = cycleEnable ? Integer.MAX_VALUE / 2 : Math.max(0, labels.size() - 1) * itemHeight;
                scroller.fling(0, Math.round(position * itemHeight), 0, (int) -velocityY, 0, 0, minY, maxY);
                isFling = true;
                postInvalidateOnAnimation();
                return true;
            }
        });
    }

    public void setLabels(List<String> labels) {
        this.labels.clear();
        this.labels.addAll(labels);
        // Re-clamps against the new count: with cycling off, position 7 becomes 2 when three
        // labels replace ten.
        setPosition(position);
    }

    public void setSelection(int selection) {
        // Without stopping the scroller first, the next computeScroll would overwrite the new
        // position with the old animation's.
        scroller.forceFinished(true);
        isFling = false;
        setPosition(selection);
    }

    /**
     * The index of the label in the middle row, 0 when there are no labels.
     */
    public int getSelection() {
        int size = labels.size();
        if (size == 0) {
            return 0;
        }
        // With cycling, the double modulo also maps negative rows: position -1 with 5 labels gives
        // ((-1 % 5) + 5) % 5 = 4.
        int index = Math.round(position);
        if (cycleEnable) {
            return ((index % size) + size) % size;
        }
        return Math.max(0, Math.min(size - 1, index));
    }

    /**
     * The label in the middle row, "" when there are no labels.
     */
    public String getSelectLabel() {
        return labels.isEmpty() ? "" : labels.get(getSelection());
    }

    public void setCycleEnable(boolean cycleEnable) {
        this.cycleEnable = cycleEnable;
        // Turning cycling off clamps a position that had run outside the label range, for example
        // -3 becomes 0.
        setPosition(position);
    }

    public void setLabelColor(int labelColor) {
        this.labelColor = labelColor;
        invalidate();
    }

    public void setLabelSelectColor(int labelSelectColor) {
        this.labelSelectColor = labelSelectColor;
        invalidate();
    }

    /**
     * Background of the wheel and of its middle row.
     */
    public void setSolid(int unselectedSolidColor, int selectedSolidColor) {
        this.solidColor = unselectedSolidColor;
        this.selectedSolidColor = selectedSolidColor;
        invalidate();
    }

    /**
     * Color and height in pixels of the lines above and below the middle row.
     */
    public void setDivider(int dividerColor, int dividerHeight) {
        this.dividerColor = dividerColor;
        this.dividerHeight = dividerHeight;
        invalidate();
    }

    /**
     * Sets the number of visible rows, which must be odd and at least 3.
     */
    public void setWheelSize(int wheelSize) throws CycleWheelViewException {
        if (wheelSize < 3 || wheelSize % 2 != 1) {
            throw new CycleWheelViewException("Wheel size must be an odd number of at least 3");
        }
        this.wheelSize = wheelSize;
        // onMeasure's desired height depends on wheelSize, so a new size needs layout as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    private void setPosition(float newPosition) {
        if (!cycleEnable) {
            newPosition = Math.max(0, Math.min(Math.max(0, labels.size() - 1), newPosition));
        }
        position = newPosition;
        invalidate();
    }

    private int getItemHeight() {
        // Splits the padded height evenly and drops the remainder: 310 px over 5 rows gives 62 px.
        // It falls back to the default while the height is 0 and is at least 1, so divisions by
        // the row height never divide by zero.
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        return height > 0 ? Math.max(1, height / wheelSize) : defaultItemHeight;
    }

    /**
     * Turns the wheel to the nearest whole row.
     */
    private void settle() {
        // Compares the current pixel offset with that of the nearest whole row: position 2.4 with
        // 60 px rows gives 144 and 120, so a 200 ms scroll of -24 px runs and computeScroll
        // follows it. When they already match, position is only rounded, which drops any sub-pixel
        // remainder.
        int itemHeight = getItemHeight();
        int startY = Math.round(position * itemHeight);
        int endY = Math.round(position) * itemHeight;
        if (startY != endY) {
            scroller.startScroll(0, startY, 0, endY - startY, 200);
            postInvalidateOnAnimation();
        } else {
            setPosition(Math.round(position));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for wheelSize default rows plus padding (5 rows of 40dp request 200dp); resolveSize
        // lets an exact or smaller limit win, and the width takes whatever the spec allows.
        int desiredHeight = defaultItemHeight * wheelSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A released or cancelled drag snaps here; after a fling, computeScroll snaps instead.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !isFling) {
            settle();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // When the fling's scroll ends, settle starts a short snap scroll; because isFling is
        // false by then, that snap's end does not settle again.
        if (scroller.computeScrollOffset()) {
            setPosition((float) scroller.getCurrY() / getItemHeight());
            postInvalidateOnAnimation();
        } else if (isFling) {
            isFling = false;
            settle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int itemHeight = getItemHeight();
        // The selected band is one row high, centred in the padded area rather than in the whole
        // view.
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float selectTop = centerY - itemHeight / 2f;
        float selectBottom = centerY + itemHeight / 2f;

        // The whole background is painted first, then the selected band on top of it.
        fillPaint.setColor(solidColor);
        canvas.drawRect(0, 0, width, getHeight(), fillPaint);
        fillPaint.setColor(selectedSolidColor);
        canvas.drawRect(0, selectTop, width, selectBottom, fillPaint);

        int size = labels.size();
        if (size > 0) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            // Moving the baseline by half of ascent plus descent centres each label's glyphs on
            // its row's y.
            float baselineOffset = -(metrics.ascent + metrics.descent) / 2f;
            // The unwrapped row number is compared, so with cycling only the copy in the middle
            // row gets the select colour.
            int selected = Math.round(position);
            // One row more than half the wheel is drawn on each side of floor(position), so rows
            // partly in view at the edges appear while turning: wheelSize 5 and position 3.3 draw
            // rows 0 to 6.
            int half = wheelSize / 2 + 1;
            int first = (int) Math.floor(position);
            for (int row = first - half; row <= first + half; row++) {
                int index = row;
                if (cycleEnable) {
                    index = ((row % size) + size) % size;
                } else if (row < 0 || row >= size) {
                    continue;
                }
                // A row's y is its distance from position in rows times the row height, so at
                // position 3.3 row 3 sits 0.3 row above the centre.
                float y = centerY + (row - position) * itemHeight;
                textPaint.setColor(row == selected ? labelSelectColor : labelColor);
                canvas.drawText(labels.get(index), width / 2f, y + baselineOffset, textPaint);
            }
        }

        // Drawn last so the dividers lie over the backgrounds and the labels.
        fillPaint.setColor(dividerColor);
        canvas.drawRect(0, selectTop - dividerHeight / 2f, width, selectTop + dividerHeight / 2f, fillPaint);
        canvas.drawRect(0, selectBottom - dividerHeight / 2f, width, selectBottom + dividerHeight / 2f, fillPaint);
    }
}
