/*
 * Edits a short introduction text and returns it to the caller as an activity result. start opens
 * the screen with startActivityForResult and passes the current text as an extra. init reads that
 * extra, and initData fills the field and the counter. The save menu returns the trimmed text
 * under the same "introduction" key with RESULT_OK. The counter is refreshed on every edit and
 * shows the length over 60.
 */
package com.calvadex.commonui.personal

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.Kit

class IntroductionActivity : BaseActivity() {

    companion object {
        private const val TAG = "IntroductionActivity"

        fun start(context: Activity, introduction: String, requestCode: Int) {
            val intent = Intent(context, IntroductionActivity::class.java)
            intent.putExtra("introduction", introduction)
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Starting text from the caller; it is empty when the extra is missing.
     */
    private var introduction = ""

    override fun setLayoutViewId() = R.layout.activity_introduction

    override fun init() {
        introduction = intent.getStringExtra("introduction") ?: ""
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.introduction)
        menuTv.visibility = View.VISIBLE
        menuTv.text = getString(R.string.save)
    }

    override fun initListener() {
        findViewById<EditText>(R.id.introduction_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The counter shows the untrimmed length, so "hi " shows 3/60.
                val count = editable.toString()
                findViewById<TextView>(R.id.count_tv).text = "${count.length}/60"
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        menuTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This local shadows the field, so the saved value is the current trimmed text,
                // not the starting one.
                val introduction = findViewById<EditText>(R.id.introduction_et).text.toString().trim()
                // Text made only of whitespace trims to empty and is rejected, so an empty
                // introduction is never returned to the caller.
                if (TextUtils.isEmpty(introduction)) {
                    Kit.showErrorToast(R.string.introduction_hint)
                } else {
                    val intent = Intent()
                    intent.putExtra("introduction", introduction)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        })
    }

    override fun initData() {
        // Fills the field and the counter from the starting text. A missing extra gives an empty
        // field and 0/60.
        findViewById<EditText>(R.id.introduction_et).setText(introduction)
        findViewById<TextView>(R.id.count_tv).text = "${if (TextUtils.isEmpty(introduction)) 0 else introduction.length}/60"
    }
}
