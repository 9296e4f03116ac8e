/*
 * Builds a full-screen popup with three wheels for hour (0–23), minute and second (0–59), and
 * reports the picked wheel positions through SelectTimeWindowCall when confirm is tapped. The
 * constructor inflates the layout, fills the three label lists, styles each wheel, dims the host
 * activity's window and registers a dismiss listener that undims it. The constructor does not show
 * the popup, so the caller must show it; the dimming is applied at construction and undone only
 * when the popup is dismissed. Cancel, confirm and touches on the outer layout all end in
 * dismiss(), so each of these close paths restores the activity's alpha.
 */
package com.calvadex.commonutils.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.calvadex.commonutils.R;
import com.calvadex.commonutils.view.CycleWheelView;

import java.util.ArrayList;
import java.util.List;

public class SelectTimeWindow extends PopupWindow implements View.OnClickListener {

    private static final String TAG = "SelectTimeWindow";

    /**
     * Receives the three wheel positions only on confirm; cancel and touches on the outer layout
     * close the popup without calling it.
     */
    public interface SelectTimeWindowCall {
        void timeCall(int hour, int minute, int second);
    }

    private CycleWheelView hourList, minuteList, secondList;
    /**
     * Filled once in the constructor; the label at index i starts with the number i, e.g. index 7
     * of hours is "7" followed by the hour suffix string.
     */
    private List<String> hours = new ArrayList<>();
    private List<String> minutes = new ArrayList<>();
    private List<String> seconds = new ArrayList<>();

    private SelectTimeWindowCall windowCall;

    private Activity mActivity;

    public SelectTimeWindow(Activity activity, SelectTimeWindowCall windowCall) {
        mActivity = activity;
        this.windowCall = windowCall;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.select_time_window, null);
        // Touches that reach the outer layout close the popup; DOWN, UP and MOVE are consumed by
        // returning true, while other actions such as CANCEL return false.
        contentView.findViewById(R.id.popup_time_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        dismiss();
                        return true;
                }
                return false;
            }
        });
        contentView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        contentView.findViewById(R.id.confirm_btn).setOnClickListener(this);

        hourList = contentView.findViewById(R.id.hour_list);
        minuteList = contentView.findViewById(R.id.minute_list);
        secondList = contentView.findViewById(R.id.second_list);

        // One label per value, so hours holds 24 entries and minutes and seconds 60 each, and a
        // label's index equals its number.
        for (int i = 0; i < 24; i++) {
            hours.add(i + activity.getString(R.string.hour_str));
        }
        for (int i = 0; i < 60; i++) {
            minutes.add(i + activity.getString(R.string.minute));
            seconds.add(i + activity.getString(R.string.second));
        }

        setCycleWheelViewParameter(hourList, hours, 0);
        setCycleWheelViewParameter(minuteList, minutes, 0);
        setCycleWheelViewParameter(secondList, seconds, 0);

        // Matching the parent in both directions lets the outer layout fill the screen, so taps
        // around the panel reach the touch listener above.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.transparent)));
        setFocusable(true);
        setOutsideTouchable(true);

        // The activity window is dimmed here, before the caller shows the popup, and stays dimmed
        // until onDismiss runs.
        setBackgroundAlpha(activity, 0.5f);

        setContentView(contentView);

        setAnimationStyle(R.style.SelectPopupAnimation);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(activity, 1f);
            }
        });

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            dismiss();
        } else if (id == R.id.confirm_btn) {
            // Positions are read before dismiss() and passed in hour, minute, second order.
            windowCall.timeCall(hourList.getSelection(), minuteList.getSelection(), secondList.getSelection());
            dismiss();
        }
    }

    /**
     * Shared wheel styling: grey unselected labels, black selected label, fully transparent solid
     * fills and a 2-pixel divider; cycling is enabled for the time wheels, while the type windows
     * turn it off.
     */
    private void setCycleWheelViewParameter(CycleWheelView cycleWheelView, List<String> labels, int defaultSelection) {
        cycleWheelView.setLabels(labels);
        cycleWheelView.setCycleEnable(true);
        cycleWheelView.setSelection(defaultSelection);
        cycleWheelView.setLabelColor(Color.parseColor("#C0C0C0"));
        cycleWheelView.setLabelSelectColor(Color.parseColor("#000000"));
        cycleWheelView.setSolid(Color.parseColor("#00000000"), Color.parseColor("#00000000"));
        cycleWheelView.setDivider(ContextCompat.getColor(mActivity, R.color.description_color), 2);
        // A rejected wheel size is only printed, so construction carries on with the remaining
        // setup.
        try {
            cycleWheelView.setWheelSize(7);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the activity window's alpha and keeps FLAG_DIM_BEHIND in step with it: exactly 1.0f
     * clears the flag, any other value such as 0.5f adds it. setAttributes is needed for the
     * edited LayoutParams to take effect.
     */
    private void setBackgroundAlpha(Activity context, float alpha) {
        WindowManager.LayoutParams attributes = context.getWindow().getAttributes();
        attributes.alpha = alpha;
        if (alpha == 1.0f) {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        context.getWindow().setAttributes(attributes);
    }

}
