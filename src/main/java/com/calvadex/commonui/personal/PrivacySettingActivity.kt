/*
 * Loads the user's four privacy flags once, then keeps them as local "0"/"1" strings that the
 * icons are drawn from. Each tap pushes its switch number onto pendingTypes, and each
 * privacySettingResult removes the oldest number. This pairs a reply with its tap only if replies
 * arrive in the order the requests were sent. An error inverts just that flag again, and every
 * reply ends with a full redraw.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.Kit
import java.util.ArrayDeque

/**
 * Four privacy flags held as "0"/"1" strings. A tap inverts its local copy at once, so a tap made
 * before an earlier reply still sends that change; a refused request inverts it back. Icons are
 * redrawn from the local copies when a reply arrives.
 */
class PrivacySettingActivity : BaseActivity() {
    companion object {
        private const val TAG = "PrivacySettingActivity"

        fun start(context: Context) {
            val intent = Intent(context, PrivacySettingActivity::class.java)
            context.startActivity(intent)
        }
    }

    private val personalViewModel: PersonalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(PersonalViewModel::class.java)
    }

    /**
     * The switch the latest request toggles, 1 to 4. Each request's switch is also queued in
     * pendingTypes, which is read in order as privacySettingResult arrives.
     */
    private var type = 0
    /**
     * First in, first out: taps add at the tail and replies poll from the head. An empty queue
     * polls null, so an error then matches no branch and only the redraw happens.
     */
    private val pendingTypes = ArrayDeque<Int>()
    /**
     * Each flag starts as "0" until the fetched settings overwrite it, so a tap before that reply
     * inverts from "0".
     */
    private var showDynamic = "0"
    private var viewInfo = "0"
    private var allowLikes = "0"
    private var showAchievement = "0"

    override fun setLayoutViewId(): Int {
        return R.layout.activity_privacy_setting
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.privacy_setting)
    }

    override fun initData() {
        // The reply arrives in the getPrivacySettingResult observer, which replaces all four local
        // flags and redraws.
        personalViewModel.getPrivacySetting()
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.show_dynamic_img).setOnClickListener {
            type = 1
            // Queued before the request goes out, so the reply's poll finds this entry.
            pendingTypes.add(type)
            // Each request sends all four fields, the tapped one already inverted.
            showDynamic = if (showDynamic == "0") "1" else "0"
            personalViewModel.privacySetting(showDynamic, viewInfo, allowLikes, showAchievement)
        }
        findViewById<ImageView>(R.id.allow_strangers_to_view_profiles_img).setOnClickListener {
            type = 2
            pendingTypes.add(type)
            viewInfo = if (viewInfo == "0") "1" else "0"
            personalViewModel.privacySetting(showDynamic, viewInfo, allowLikes, showAchievement)
        }
        findViewById<ImageView>(R.id.allow_strangers_to_like_me_img).setOnClickListener {
            type = 3
            pendingTypes.add(type)
            allowLikes = if (allowLikes == "0") "1" else "0"
            personalViewModel.privacySetting(showDynamic, viewInfo, allowLikes, showAchievement)
        }
        findViewById<ImageView>(R.id.show_achievement_img).setOnClickListener {
            type = 4
            pendingTypes.add(type)
            showAchievement = if (showAchievement == "0") "1" else "0"
            personalViewModel.privacySetting(showDynamic, viewInfo, allowLikes, showAchievement)
        }
    }

    override fun initSubscribe() {
        personalViewModel.getPrivacySettingResult.observe(this, Observer { result ->
            result?.let { response ->
                response.error?.let { Kit.showErrorToast(it) }
                response.success?.let { data ->
                    showDynamic = data.showDynamic
                    viewInfo = data.viewInfo
                    allowLikes = data.allowLikes
                    showAchievement = data.showAchievement
                    setStatus()
                }
            }
        })
        personalViewModel.privacySettingResult.observe(this, Observer { result ->
            result?.let { response ->
                val sentType = pendingTypes.poll()
                response.error?.let {
                    Kit.showErrorToast(it)
                    when (sentType) {
                        1 -> showDynamic = if (showDynamic == "0") "1" else "0"
                        2 -> viewInfo = if (viewInfo == "0") "1" else "0"
                        3 -> allowLikes = if (allowLikes == "0") "1" else "0"
                        4 -> showAchievement = if (showAchievement == "0") "1" else "0"
                    }
                }
                // Runs on success and on error alike; after the fetch reply, this is the only
                // place the icons change.
                setStatus()
            }
        })
    }

    /**
     * Only "1" draws a switch as on; "0", null or any other value draws it off.
     */
    private fun setStatus() {
        switchStatus(findViewById<ImageView>(R.id.show_dynamic_img), showDynamic == "1")//动态，1公开，0隐藏
        switchStatus(findViewById<ImageView>(R.id.allow_strangers_to_view_profiles_img), viewInfo == "1")//个人信息 1陌生人可见，0 不可见
        switchStatus(findViewById<ImageView>(R.id.allow_strangers_to_like_me_img), allowLikes == "1")//陌生人给我点赞 1允许，0不允许
        switchStatus(findViewById<ImageView>(R.id.show_achievement_img), showAchievement == "1")//成就榜，1公开，0隐藏
    }

    private fun switchStatus(imgView: ImageView, isOpen: Boolean) {
        if (isOpen) {
            imgView.setImageResource(R.drawable.switch_on)
        } else {
            imgView.setImageResource(R.drawable.switch_off)
        }
    }
}
