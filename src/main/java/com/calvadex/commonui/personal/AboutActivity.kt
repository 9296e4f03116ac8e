/*
 * Builds the about screen. It shows the title bar with a guide-page menu icon and embeds
 * AboutCheckFragment in its container. It fills the version line and a company line stamped with
 * the current year. Taps open the guide page, or web pages for the user agreement and privacy
 * policy.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.calvadex.commonui.R
import com.calvadex.commonui.login.PageActivity
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.map.AboutCheckFragment

import java.util.Calendar

class AboutActivity : BaseActivity() {

    companion object {
        private const val TAG = "AboutActivity"
        fun start(context: Context) {
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_about
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.about_the_app)
        menuImg.setImageResource(R.drawable.guide_page)

        initCheck()
    }

    private fun initCheck() {
        // commit() schedules the add rather than running it at once, so the fragment is attached
        // later on the main thread; it must happen before the activity saves its state or commit()
        // throws IllegalStateException.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.about_check_container, AboutCheckFragment())
        transaction.commit()
    }

    override fun initData() {
        val versionTv = findViewById<TextView>(R.id.version_tv)
        val versionString =
            getString(R.string.current_version) + " V" + PublicUtils.getVersionInfo(
                this,
                2
            )
        versionTv.text = versionString


        // Reads the year from the device clock in its default time zone, so the company line
        // follows the device date.
        val year = Calendar.getInstance()[Calendar.YEAR]
        val aboutCompany = findViewById<TextView>(R.id.tv_about_company)
        // The year is passed as a String, so the resource's placeholder must accept a string; a %d
        // placeholder would throw when formatting.
        aboutCompany.text = String.format(getString(R.string.about_company_info), year.toString())



    }

    override fun initListener() {
        baseMenuView.setOnClickListener {
            PageActivity.start(this, 2)
        }
        findViewById<LinearLayout>(R.id.user_agreement_layout).setOnClickListener {
            WebActivity.start(this, "User_Agreement", getString(R.string.user_agreement))
        }
        findViewById<LinearLayout>(R.id.privacy_policy_layout).setOnClickListener {
            WebActivity.start(this, "Privacy_Policy", getString(R.string.privacy_policy))
        }

    }

    override fun initSubscribe() {

    }
}
