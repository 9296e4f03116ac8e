/*
 * Shows a read-only profile of a User passed in the launching Intent and offers three ways on: a
 * full-screen avatar viewer, that user's homepage and a friend-request screen. The companion start
 * method packs the user and a type flag into extras, init unpacks them, and initView and initData
 * render them. The type flag only decides whether the add-friend button is shown. The user may be
 * null, in which case no fields are filled and the navigation buttons pass an empty id.
 */
package com.calvadex.commonui.friend

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.community.HomepageActivity
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.bean.User
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.wanglu.photoviewerlibrary.PhotoViewer

class FriendsProfileActivity : BaseActivity() {

    //getExtras获取信息列表
    private var user: User? = null //用户
    /**
     * 0 is also the fallback when the Intent carries no type extra, and it keeps the add button
     * visible.
     */
    private var type: Int = 0//类型：0.default 1.查看好友

    override fun setLayoutViewId(): Int = R.layout.activity_friends_profile

    override fun init() {
        // A missing extra gives null here, while an extra of another class would throw
        // ClassCastException.
        user = intent.getSerializableExtra("user") as User?
        type = intent.getIntExtra("type", 0)
    }

    override fun initView() {
        baseTitleView?.visibility = View.VISIBLE
        titleTv?.text = getString(R.string.friends_profile)
        // Relies on init having already read type from the Intent.
        if (type == 1) {
            findViewById<Button>(R.id.add_friends_btn).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.add_friends_btn).visibility = View.VISIBLE
        }
    }

    override fun initData() {
        // Copied into a local val because Kotlin will not smart-cast the mutable property to
        // non-null.
        val user = this.user
        if (user != null) {
            //头像
            if (!TextUtils.isEmpty(user.avatar)) {
                val options = RequestOptions()
                    .circleCrop()//圆形裁剪
                    .placeholder(R.drawable.default_head)//占位图
                    .error(R.drawable.default_head)
                Glide.with(this).load(user.avatar).apply(options).into(findViewById<ImageView>(R.id.friends_profile_img))
            }
            //名称
            findViewById<TextView>(R.id.friends_profile_name).text =
                if (!TextUtils.isEmpty(user.nickname)) user.nickname else ""
            //地址
            findViewById<TextView>(R.id.friends_profile_city).text =
                String.format(getString(R.string.city_description), user.cityName)
            //介绍
            findViewById<TextView>(R.id.friends_profile_introduction).text =
                if (TextUtils.isEmpty(user.note)) "" else user.note
        }
    }

    override fun initListener() {
        //头像
        findViewById<ImageView>(R.id.friends_profile_img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val user = this@FriendsProfileActivity.user
                // Checked on every tap because the viewer needs a URL; without one the tap does
                // nothing.
                if (user != null && !TextUtils.isEmpty(user.avatar)) {
                    PhotoViewer.setClickSingleImg(user.avatar, findViewById<ImageView>(R.id.friends_profile_img))
                        .setShowImageViewInterface(object : PhotoViewer.ShowImageViewInterface {
                            override fun show(iv: ImageView, url: String) {
                                // The full-screen viewer loads the image without the circle crop
                                // used on the profile.
                                Glide.with(iv.context).load(url).into(iv)
                            }
                        })
                        .start(this@FriendsProfileActivity)
                }
            }
        })

        //主页
        findViewById<RelativeLayout>(R.id.friends_home_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes the user id, or an empty string when no user was given, plus an empty
                // second argument.
                HomepageActivity.start(this@FriendsProfileActivity, user?.id?:"", "")
            }
        })

        //发送好友验证
        findViewById<Button>(R.id.add_friends_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                VerifyApplicationActivity.start(this@FriendsProfileActivity, user?.id?:"")
            }
        })
    }

    override fun initSubscribe() {
    }

    companion object {
        private const val TAG = "FriendsProfileActivity"

        /**
         * 查看好友
         */
        fun start(context: Context, user: User?, type: Int) {
            context.startActivity(
                Intent(context, FriendsProfileActivity::class.java)
                    .putExtra("user", user)
                    .putExtra("type", type)
            )
        }
    }
}
