/*
 * Edits a nickname on a screen started for a result. The caller passes the current nickname under
 * the "nickname" extra, and the field is prefilled with it. The save menu item returns the trimmed
 * text under the same key with RESULT_OK, then closes the screen.
 */
package com.calvadex.commonui.personal

import android.app.Activity
import android.content.Intent
import android.view.View
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import kotlinx.android.synthetic.main.activity_nickname.*

class NicknameActivity : BaseActivity() {

    companion object {
        private const val TAG = "NicknameActivity"
        /**
         * Requires an Activity because the result returns to it through onActivityResult with the
         * given request code.
         */
        fun start(context: Activity, nickname: String, requestCode: Int) {
            val starter = Intent(context, NicknameActivity::class.java)
            starter.putExtra("nickname", nickname)
            context.startActivityForResult(starter, requestCode)
        }
    }

    private var nickname = ""

    override fun setLayoutViewId(): Int {
        return R.layout.activity_nickname
    }

    override fun init() {
        // A missing extra falls back to an empty string, which leaves the field blank.
        nickname = intent.getStringExtra("nickname") ?: ""
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.nickname)

        menuTv.visibility = View.VISIBLE
        menuTv.text = getString(R.string.save)
    }

    override fun initData() {
        nickname_et.setText(nickname)
    }

    override fun initListener() {
        menuTv.setOnClickListener {
            val tmpNick = nickname_et.text.toString().trim()
            val intent = Intent().apply {
                this.putExtra("nickname", tmpNick)
            }
            // The text is not validated, so an empty field is returned as an empty nickname.
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

    }

}
