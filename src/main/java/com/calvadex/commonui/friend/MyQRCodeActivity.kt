/*
 * Encodes the string stored in shared preferences under "sp_uid" as a black-on-white QR code and
 * shows it on screen. No listeners or subscriptions are set up.
 */
package com.calvadex.commonui.friend

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils

class MyQRCodeActivity : BaseActivity() {
    override fun setLayoutViewId(): Int = R.layout.activity_my_qr_code

    override fun initView() {
        baseTitleView?.visibility = View.VISIBLE
        titleTv?.text = getString(R.string.my_qr_code)
    }

    override fun initData() {
        // A missing stored value falls back to an empty string, which is still handed to the
        // encoder.
        val uid = SpUtils.getStringSp("sp_uid") ?: ""
        // Width and height both come from the same dip2px call on 200, so the bitmap is square.
        findViewById<ImageView>(R.id.my_qr_code_img).setImageBitmap(
            PublicUtils.createQRCodeBitmap(uid, PublicUtils.dip2px(this, 200f),
                PublicUtils.dip2px(this, 200f), "UTF-8",
                "L", "1", Color.BLACK, Color.WHITE)
        )
    }

    override fun initListener() {

    }

    override fun initSubscribe() {
    }

    companion object{
        private const val TAG = "MyQRCodeActivity"

        /**
         * 我的二维码
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MyQRCodeActivity::class.java))
        }
    }
}
