/*
 * Shows a non-cancelable consent dialog whose description contains tappable user-agreement and
 * privacy-policy links that open WebActivity. Callers set the optional texts, title visibility and
 * listener before the first show, because onCreate reads them only once, through initData. The
 * agree and disagree buttons each notify the listener and then dismiss the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.personal.WebActivity
import com.calvadex.commonutils.utils.MyTagHandler

/**
 * context!! throws NullPointerException when a null context is passed.
 */
class AgreementDialog(context: Context?) : Dialog(
    context!!, R.style.myDialog
) {

    private var listener: OnAgreeListener? = null

    var btn1Content: String? = null
    var btn2Content: String? = null
    var visibleTitle: Boolean? = null
    var content: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_agreement)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
    }

    /**
     * Runs once from onCreate, so later changes to the public fields do not reach the views.
     */
    private fun initData() {

        //添加点击事件
        val userTag =
            "<tag0>" + context.getString(R.string.user_agreement) + "</tag0>"
        val privacyTag =
            "<tag1>" + context.getString(R.string.privacy_policy) + "</tag1>"
        // Each link text sits inside a custom tag, and Html.fromHtml hands tags it does not know
        // to the given tag handler; the description resource takes the two tagged texts as its
        // format arguments.
        val descrition = String.format(context.getString(R.string.agreement_description), userTag, privacyTag)

        findViewById<TextView>(R.id.agreement_tv).text =
            Html.fromHtml(
                descrition, null, MyTagHandler(
                    context,
                    object : MyTagHandler.TagClickCallback {
                        // Type 0 opens the user agreement page and type 1 the privacy policy; any
                        // other type does nothing.
                        override fun tagClick(view: View, tagId: Int, type: Int) {
                            when (type) {
                                0 -> {
                                    WebActivity.start(context, "User_Agreement", context.getString(R.string.user_agreement))
                                }
                                1 -> {
                                    WebActivity.start(context, "Privacy_Policy", context.getString(R.string.privacy_policy))
                                }
                            }
                        }

                    },
                    2,
                    R.color.main_color,
                    false
                )
            )

        //开始监听
        findViewById<TextView>(R.id.agreement_tv).isClickable = true
        // LinkMovementMethod lets the clickable spans in the text receive taps.
        findViewById<TextView>(R.id.agreement_tv).movementMethod =
            LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.btn_disagree).setOnClickListener {
            listener?.onDisagree()
            dismiss()
        }

        findViewById<Button>(R.id.btn_agree).setOnClickListener {
            listener?.onAgree()
            dismiss()
        }

        // Only false hides the title; null or true keeps the layout's default visibility.
        if (visibleTitle != null) {
            if (!visibleTitle!!) {
                findViewById<TextView>(R.id.tv_title).visibility = View.GONE
            }
        }

        // A non-blank content replaces the linked description with plain text, so no links remain;
        // null, empty or blank content keeps the description.
        if(content?.isNotBlank() == true){
            findViewById<TextView>(R.id.agreement_tv).text = content
        }

        // btn2Content labels the agree button, and btn1Content labels the disagree button.
        if (btn2Content?.isNotBlank() == true) {
            findViewById<Button>(R.id.btn_agree).text = btn2Content
        }

        if (btn1Content?.isNotBlank() == true) {
            findViewById<Button>(R.id.btn_disagree).text = btn1Content
        }
    }

    fun setOnAgreeListener(listener: OnAgreeListener?){
        this.listener = listener
    }

    fun setBtn1Txt(content: String) {
        btn1Content = content
    }

    fun setBtn2Txt(content: String) {
        btn2Content = content
    }

    fun setTitleVisible(visible:Boolean) {
        visibleTitle = visible
    }
    fun setContentTxt(content:String) {
        this.content = content
    }

    /**
     * The dialog calls onAgree or onDisagree before it dismisses itself.
     */
    interface OnAgreeListener {
        fun onAgree()
        fun onDisagree()
    }



}
