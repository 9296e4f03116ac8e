/*
 * Shows one incoming friend application and lets the user accept or reject it. The application
 * arrives as a serialized extra, and initData renders the applicant's avatar, name and note. Each
 * button sends the application id and a decision code to FriendViewModel.moderateFriends. The
 * outcome comes back through the moderateFriendsResult LiveData observed in initSubscribe. An
 * error is toasted and the screen stays open, while success toasts, posts a CommonEvent on the bus
 * and closes the screen.
 */
package com.calvadex.commonui.friend

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.friend.viewmodel.FriendViewModel
import com.calvadex.commonui.network.bean.ApplicationBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class ReviewDetailsActivity : BaseActivity() {
    //getExtras获取信息
    private var applicationBean: ApplicationBean? = null

    /**
     * Built through the project's ViewModelFactory the first time a listener or the subscription
     * touches it. ViewModelProvider then keeps one instance for this activity.
     */
    private val friendViewModel: FriendViewModel by lazy {
        val factory = ViewModelFactory(this@ReviewDetailsActivity)
        ViewModelProvider(this, factory).get(FriendViewModel::class.java)
    }

    override fun setLayoutViewId(): Int = R.layout.activity_review_details

    override fun init() {
        applicationBean = intent.getSerializableExtra("applicationBean") as ApplicationBean?
    }

    override fun initView() {
        baseTitleView?.visibility = View.VISIBLE
        titleTv?.text = getString(R.string.review_details)
    }

    override fun initData() {
        // With no application nothing is rendered, but both buttons still work and send an empty
        // id.
        if (applicationBean != null) {
            //头像
            val avatar: String? = applicationBean?.userVo?.avatar
            if (!TextUtils.isEmpty(avatar)) {
                val options = RequestOptions()
                    .circleCrop()//圆形裁剪
                    .placeholder(R.drawable.default_head)//占位图
                    .error(R.drawable.default_head)
                Glide.with(this).load(applicationBean?.userVo?.avatar).apply(options).into(findViewById<ImageView>(R.id.friends_avatar_img))
            }
            //名称
            val nickname: String? = applicationBean?.userVo?.nickname
            // The nickname is formatted into the add_you_as_a_friend string; a null or empty
            // nickname is formatted as an empty string.
            findViewById<TextView>(R.id.friends_name).text = String.format(getString(R.string.add_you_as_a_friend),
                if (!TextUtils.isEmpty(nickname)) applicationBean?.userVo?.nickname else "")
            //介绍
            val note: String? = applicationBean?.note
            findViewById<TextView>(R.id.friends_description).text =
                if (TextUtils.isEmpty(note)) "" else note
        }
    }

    override fun initListener() {
        //同意
        findViewById<Button>(R.id.agree_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Agree sends decision code 1 and refuse sends 2; a missing application sends an
                // empty id.
                friendViewModel.moderateFriends(applicationBean?.id ?: "", 1)
            }
        })

        //拒绝
        findViewById<Button>(R.id.refuse_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                friendViewModel.moderateFriends(applicationBean?.id ?: "", 2)
            }
        })
    }

    override fun initSubscribe() {
        //申请处理
        friendViewModel.moderateFriendsResult.observe(this, Observer {
            // Only a non-null result is handled. Error and success are checked separately, so a
            // result carrying both would run both branches.
            if(it != null) {
                it?.error?.let { it?.let { error -> Kit.showErrorToast(error) } }
                it?.success?.let {
                    Kit.showSuccessToast(R.string.successful_operation)
                    // The decision reaches other bus subscribers only through this event, posted
                    // before the screen closes.
                    BusUtils.post(CommonEvent(27, null))
                    finish()
                }
            }
        })
    }

    companion object{
        private const val TAG = "ReviewDetailsActivity"

        /**
         * 好友审核详情
         */
        fun start(context: Context, applicationBean: ApplicationBean?) {
            context.startActivity(
                Intent(context, ReviewDetailsActivity::class.java)
                    .putExtra("applicationBean", applicationBean)
            )
        }
    }
}
