/*
 * Lets the user send a friend request with a verification note to the user whose id arrives in the
 * launching intent. The note box is pre-filled from a format string with the nickname stored under
 * "sp_nickname". The send button passes the non-empty text to FriendViewModel.addFriends. The
 * activity watches addFriendsResult and shows an error toast, or a success toast and then closes.
 */
package com.calvadex.commonui.friend

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.friend.viewmodel.FriendViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils

/**
 * 验证申请
 */
class VerifyApplicationActivity : BaseActivity() {

    companion object{
        private const val TAG = "VerifyApplicationActivity"

        /**
         * The id is stored under the key "friendsId", which init() reads back, so the two keys
         * must stay equal.
         */
        fun start(context: Context, friendsId: String) {
            val intent = Intent(context, VerifyApplicationActivity::class.java)
            intent.putExtra("friendsId", friendsId)
            context.startActivity(intent)
        }
    }

    /**
     * Created lazily with this activity as owner, on first use by the click handler or the
     * subscription.
     */
    private val friendViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this))[FriendViewModel::class.java]
    }

    /**
     * Stays empty when the intent has no "friendsId" extra, and is then sent to addFriends as it
     * is.
     */
    private var friendsId: String = ""

    override fun setLayoutViewId(): Int {
        return R.layout.activity_verify_application
    }

    override fun init() {
        friendsId = intent.getStringExtra("friendsId")?:""
    }

    override fun initView() {
        baseTitleView.visibility= View.VISIBLE
        titleTv.text=this.getString(R.string.friends_profile)
    }

    override fun initData() {

     val nickname = SpUtils.getStringSp("sp_nickname")
        var verifyApplicationEt: EditText = this.findViewById(R.id.verify_application_et)
        // A null or empty nickname becomes "", so the placeholder never shows the text "null".
        verifyApplicationEt.setText(String.format(this.getString(R.string.verify_application_content),if (TextUtils.isEmpty(nickname)) "" else nickname))
    }

    override fun initListener() {
        val sendBtn: Button = this.findViewById(R.id.send_btn)

        sendBtn.setOnClickListener {
            val verifyApplicationEt: EditText = this.findViewById(R.id.verify_application_et)
            val content = verifyApplicationEt.text.toString()
            // Only a fully empty note is rejected; a note of just spaces, such as " ", is still
            // sent.
            if ( TextUtils.isEmpty(content)){
                Kit.showErrorToast(R.string.please_enter_verification_information)
            }else{
                friendViewModel.addFriends(friendsId,content)
            }
        }
    }

    override fun initSubscribe() {
        friendViewModel.addFriendsResult.observe(this){

            // The error is a string resource id passed straight to the toast; error and success
            // are checked separately, so a result holding both would run both branches.
            it?.error?.let { errorMessageId->
                Kit.showErrorToast(errorMessageId)
            }

            it?.success?.let {
                Kit.showSuccessToast(R.string.successful_operation)
               // The screen closes only on success, so after an error the user can edit the note
               // and send again.
               finish()
            }
        }
    }
}
