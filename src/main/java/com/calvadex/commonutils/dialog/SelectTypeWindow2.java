/*
 * Shows a single wheel over the caller's list at the bottom of parentView's window, with an
 * optional title, and returns the chosen label and index through its own SelectTypeWindowCall on
 * confirm. Unlike SelectTypeWindow, it uses the list as given, hides the title when it is empty,
 * and always restores the activity's alpha on dismiss. The constructor dims the activity,
 * registers the restoring dismiss listener and then shows the popup, so cancel, confirm and
 * touches on the outer layout each leave the window undimmed.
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

import java.util.List;

public class SelectTypeWindow2 extends PopupWindow implements View.OnClickListener {

    private static final String TAG = "SelectTypeWindow";

    /**
     * A nested interface separate from SelectTypeWindow's, so an implementation of one does not
     * fit the other.
     */
    public interface SelectTypeWindowCall {
        void typeCall(String str, int position);
    }

    private CycleWheelView typeList;
    private TextView titleTv;

    private SelectTypeWindowCall windowCall;

    private Activity mActivity;

    /**
     * list goes to the wheel unchanged, with no suffix added; position is the initially selected
     * index into it.
     */
    public SelectTypeWindow2(Activity activity, View parentView, List<String> list, String titleStr, SelectTypeWindowCall windowCall, int position) {
        mActivity = activity;
        this.windowCall = windowCall;

        View contentView = LayoutInflater.from(activity).inflate(R.layout.select_type_window2, null);
        // DOWN, UP and MOVE on the outer layout dismiss the popup and are consumed; other actions
        // return false.
        contentView.findViewById(R.id.popup_type_layout).setOnTouchListener(new View.OnTouchListener() {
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

        typeList = contentView.findViewById(R.id.type_list);
        titleTv = contentView.findViewById(R.id.title_tv);
        // A null or empty title hides the TextView with GONE, so it takes no layout space, and its
        // text is cleared.
        if (!TextUtils.isEmpty(titleStr)) {
            titleTv.setText(titleStr);
            titleTv.setVisibility(View.VISIBLE);
        } else {
            titleTv.setText("");
            titleTv.setVisibility(View.GONE);
        }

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
                // Restores the activity's alpha on every dismiss, with no flag check as in
                // SelectTypeWindow.
                setBackgroundAlpha(activity, 1f);
            }
        });

        // Called last, once content, size, background and listeners are all set.
        showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            dismiss();
        } else if (id == R.id.confirm_btn) {
            // Label and index are read before dismiss().
            windowCall.typeCall(typeList.getSelectLabel(), typeList.getSelection());
            dismiss();
        }
    }

    /**
     * Cycling is disabled; the labels, fills and the 2-pixel divider are styled as in
     * SelectTypeWindow, and a rejected wheel size is only printed.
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
     * change to the activity window.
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
