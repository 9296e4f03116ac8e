/*
 * Shows a non-cancellable dialog with the usage terms text, which embeds user agreement and
 * privacy policy titles. A tag callback opens WebActivity for either title, and the OK button
 * closes the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.personal.WebActivity
import com.calvadex.commonutils.utils.MyTagHandler

/**
 * A null context fails here with NullPointerException because of the non-null assertion.
 */
class AgreementDesDialog(context: Context?) : Dialog(context!!, R.style.myDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_agreement_des)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    private fun initData() {
        // The two titles are wrapped in separate tags, tag0 and tag1, and are placed into use_des
        // in that order.
        val userAgreement = "<tag0>${context.getString(R.string.login_user_agreement)}</tag0>"
        val privacyPolicy = "<tag1>${context.getString(R.string.login_privacy_policy)}</tag1>"
        val agreementExplain = String.format(
            context.getString(R.string.use_des), userAgreement, privacyPolicy)
        findViewById<TextView>(R.id.agreement_tv).text = Html.fromHtml(
            agreementExplain, null, MyTagHandler(context, object : MyTagHandler.TagClickCallback {
                override fun tagClick(view: View?, position1: Int, position2: Int) {
                    // position2 0 opens the user agreement and 1 opens the privacy policy. Each
                    // passes a fixed key and the localized title to WebActivity.start. Any other
                    // value is ignored.
                    when (position2) {
                        0 -> {
                            val userAgreement = context.getString(R.string.user_agreement)
                            WebActivity.start(context, "User_Agreement", userAgreement, true)
                        }
                        1 -> {
                            val privacyPolicy = context.getString(R.string.privacy_policy)
                            WebActivity.start(context, "Privacy_Policy", privacyPolicy, true)
                        }
                        else -> {

                        }
                    }
                }
            }, 2, R.color.main_color, false))
        findViewById<TextView>(R.id.agreement_tv).isClickable = true
        // LinkMovementMethod makes the TextView route taps to clickable spans in the parsed text.
        findViewById<TextView>(R.id.agreement_tv).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            dismiss()
        }
    }
}
