/*
 * Collects a subject and a message from the user and sends them through PersonalViewModel, while
 * showing a contact email fetched when the screen loads. initData starts the email request, and
 * the submit button starts the feedback request. Both answers arrive asynchronously on LiveData
 * observed in initSubscribe. A successful submission shows a toast and closes the screen; any
 * error shows a toast and leaves the form as it is.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils

class FeedbackActivity : BaseActivity() {

    companion object {
        private const val TAG = "FeedbackActivity"

        fun start(context: Context) {
            val intent = Intent(context, FeedbackActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(
            PersonalViewModel::class.java
        )
    }

    override fun setLayoutViewId() = R.layout.activity_feedback

    override fun initView() {
        PublicUtils.scrollViewSlidingConflict(this, findViewById<ScrollView>(R.id.feedback_scroll))
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.feedback)
    }

    override fun initData() {
        personalViewModel.getFeedbackRecordEmail()
    }

    override fun initListener() {
        findViewById<Button>(R.id.btn_submit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both fields are trimmed first, so input made only of spaces counts as empty and
                // is rejected.
                val title =
                    findViewById<EditText>(R.id.feedback_title_et).text.toString().trim()
                val content =
                    findViewById<EditText>(R.id.feedback_content_et).text.toString().trim()
                // The subject is checked before the content, so when both are empty only the
                // subject toast appears. Each failure returns without calling the view model.
                if (TextUtils.isEmpty(title)) {
                    Kit.showErrorToast(R.string.please_enter_a_subject)
                    return
                }
                if (TextUtils.isEmpty(content)) {
                    Kit.showErrorToast(R.string.please_enter_content)
                    return
                }
                personalViewModel.userFeedback(title, content)
            }

        })
    }

    override fun initSubscribe() {
        // Writes the returned string into mail_tv; the safe call skips the write if the view is
        // not found.
        personalViewModel.getFeedbackRecordEmailResult.observe(this, Observer<MyResult<String>>() { result ->
            result?.let {
                it.error?.let { e -> Kit.showErrorToast(e) }
                it.success?.let {s ->
                    findViewById<TextView>(R.id.mail_tv)?.text = s
                }
            }
        })
        personalViewModel.userFeedbackResult.observe(this, Observer<MyResult<Int>>() { result ->
            result?.let {
                it.error?.let { e -> Kit.showErrorToast(e) }
                // The Int value is not used. Any success shows the toast and finishes the
                // activity.
                it.success?.let {s ->
                    Kit.showSuccessToast(R.string.successful_operation)
                    finish()
                }
            }
        })
    }
}
