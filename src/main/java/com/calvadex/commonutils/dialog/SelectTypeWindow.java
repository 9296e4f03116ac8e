/*
 * Shows a single wheel of string options under a title at the bottom of parentView's window and
 * returns the chosen label and its index through SelectTypeWindowCall on confirm. The constructor
 * copies dataList with an optional suffix, builds and styles the wheel, dims the activity and
 * shows the popup itself, so callers only construct it. The isAlpha flag decides whether
 * dismissing restores the activity's alpha: it starts as isShowAlpha, cancel and touches on the
 * outer layout force it true, and confirm leaves it unchanged.
 */
package com.calvadex.commonutils.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calvadex.commonutils.R;
import com.calvadex.commonutils.view.CycleWheelView;

import java.util.ArrayList;
import java.util.List;

public class SelectTypeWindow extends PopupWindow implements View.OnClickListener {

    private static final String TAG = "SelectTypeWindow";

    public interface SelectTypeWindowCall {
        void typeCall(String str, int position);
    }

    private CycleWheelView typeList;
    private TextView titleTv;

    private SelectTypeWindowCall windowCall;

    private Activity mActivity;

    // Whether dismissing restores the activity's background alpha
    private boolean isAlpha = false;
    /**
     * Holds the suffixed copy built in the constructor, not the caller's dataList.
     */
    private List<String> list;

    public SelectTypeWindow(Activity activity, View parentView, List<String> dataList, String addStr,
                            String titleStr, SelectTypeWindowCall windowCall, boolean isShowAlpha, int position) {

        // This local shadows the field until it is assigned below. Each entry gets a space plus
        // addStr when addStr is non-empty, e.g. "5" with addStr "kg" becomes "5 kg"; a null or
        // empty addStr leaves entries unchanged. A null dataList throws here.
        List<String> list = new ArrayList<>();
        for (String str : dataList) {
            if (!TextUtils.isEmpty(addStr)) {
                str += " " + addStr;
            }
            list.add(str);
        }
        mActivity = activity;
        this.windowCall = windowCall;
        this.isAlpha = isShowAlpha;
        this.list = list;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.select_type_window, null);
        contentView.findViewById(R.id.popup_type_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        // Touches on the outer layout always restore the activity's alpha,
                        // whatever isShowAlpha was.
                        isAlpha = true;
                        dismiss();
                        return true;
                }
                return false;
            }
        });
        contentView.findViewById(R.id.cancel_btn).setOnClickListener(this);
        contentView.findViewById(R.id.confirm_btn).setOnClickListener(this);

        typeList = contentView.findViewById(R.id.type_list);
        titleTv = contentView.findViewById(R.id.title_tv);
        titleTv.setText(titleStr);

        // position is the initially selected index into the suffixed list.
        setCycleWheelViewParameter(typeList, list, position);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.transparent)));
        setFocusable(true);
        setOutsideTouchable(true);

        setBackgroundAlpha(activity, 0.5f);

        setContentView(contentView);

        setAnimationStyle(R.style.SelectPopupAnimation);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if (isAlpha) {
                    setBackgroundAlpha(activity, 1f);
                }
            }
        });

        // Shown at the end of the constructor, after the dismiss listener is registered, so every
        // later dismiss reaches it.
        showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            // Cancel forces the restore, but confirm does not touch isAlpha, so with isShowAlpha
            // false the activity stays dimmed after a confirm.
            isAlpha = true;
            dismiss();
        } else if (id == R.id.confirm_btn) {
            // The callback gets the suffixed label, e.g. "5 kg", together with its index, both
            // read before dismiss().
            windowCall.typeCall(typeList.getSelectLabel(), typeList.getSelection());
            dismiss();
        }
    }

    /**
     * Same styling as the time picker except that cycling is disabled and the divider uses
     * dialog_edit_color.
     */
    private void setCycleWheelViewParameter(CycleWheelView cycleWheelView, List<String> labels, int defaultSelection) {
        cycleWheelView.setLabels(labels);
        cycleWheelView.setCycleEnable(false);
        cycleWheelView.setSelection(defaultSelection);
        cycleWheelView.setLabelColor(Color.parseColor("#C0C0C0"));
        cycleWheelView.setLabelSelectColor(Color.parseColor("#000000"));
        cycleWheelView.setSolid(Color.parseColor("#00000000"), Color.parseColor("#00000000"));
        cycleWheelView.setDivider(ContextCompat.getColor(mActivity, R.color.dialog_edit_color), 2);
        try {
            cycleWheelView.setWheelSize(7);
        } catch (CycleWheelView.CycleWheelViewException e) {
            e.printStackTrace();
        }
    }

    /**
     * Exactly 1.0f clears FLAG_DIM_BEHIND and any other alpha adds it; setAttributes applies the
     * edited LayoutParams to the activity window.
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
