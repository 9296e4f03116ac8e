/*
 * Shows and edits the signed-in user's profile. initData asks PersonalViewModel for user info, and
 * the getUserInfoResult observer fills the views and stores device and push switch flags through
 * SpUtils. Row clicks open pickers or child screens; results come back by request code and update
 * the views and the sex and phoneCode fields. Save sends the collected values, and on success
 * posts CommonEvent(2), which refreshData turns into a reload. The isSave flag decides whether
 * that reload overwrites the editable rows.
 */
package com.calvadex.commonui.personal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.login.AreaCodeActivity
import com.calvadex.commonui.network.AccountManagement
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.dialog.SelectDateWindow
import com.calvadex.commonutils.dialog.SelectTypeWindow2
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.AreaBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.DeviceManager
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import kotlinx.android.synthetic.main.activity_personal.*
import org.greenrobot.eventbus.Subscribe

class PersonalActivity : BaseActivity() {

    /**
     * Created on first use, then shared by initData, the listeners and initSubscribe. The factory
     * is built with this activity.
     */
    private val personalViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(PersonalViewModel::class.java)
    }
    /**
     * Avatar URL from the last user-info result; ModifyAvatarActivity is opened with it.
     */
    private var avatar = ""
    /**
     * Gender code: "1" to "4", or empty before any value is known. Both the server result and the
     * gender picker write it.
     */
    private var sex = ""
    /**
     * Area code sent on save. It comes from the server while isSave is true, or from an
     * AreaCodeActivity pick.
     */
    private var phoneCode = ""
    /**
     * When true, the next user-info result rewrites the nickname, gender, birthday, nation and
     * introduction rows.
     */
    private var isSave = true

    override fun setLayoutViewId(): Int {
        return R.layout.activity_personal
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.personal_information)
        menuTv.visibility = View.VISIBLE
        menuTv.text = getString(R.string.save)

        phone_number_layout.visibility=View.GONE
        phone_number_line.visibility=View.GONE
    }

    override fun initData() {
        personalViewModel.getUserInfo(true)
    }

    @SuppressLint("SetTextI18n")
    override fun initListener() {
        avatar_img.setOnClickListener {
            isSave = false
            // While isSave is false, a user-info reload leaves the edited nickname, gender,
            // birthday, nation (with its phone code) and introduction as they are. Only the
            // avatar, phone and email are refreshed.
            ModifyAvatarActivity.start(this, avatar, 1)
        }

        nickname_layout.setOnClickListener {
            val text = nickname_tv.text.toString()
            // Request code 10001 is matched in onActivityResult and sets the nickname label.
            NicknameActivity.start(this, text, 10001)
        }

        gender_layout.setOnClickListener {
            showGender()
        }

        date_of_birth_layout.setOnClickListener {
            showDateOfBirth()
        }

        nation_layout.setOnClickListener {
            // Request code 10002 returns an AreaBean. The current phoneCode is passed in.
            AreaCodeActivity.start(this, 10002,phoneCode,true)
        }

        phone_number_layout.setOnClickListener {
            val phone = phone_number_tv.text.toString()
            // Mode 1 is for the phone number and mode 2 for email. Both take the area code stored
            // in SpUtils, not the phoneCode field.
            ModifyAccountActivity.start(this, 1, phone.trim(), getPhoneCode())
        }

        email_layout.setOnClickListener {
            val email = email_tv.text.toString()
            ModifyAccountActivity.start(this, 2, email.trim(), getPhoneCode())
        }

        change_password_layout.setOnClickListener {
            ModifyPasswordActivity.start(this)
        }

        introduction_layout.setOnClickListener {
            val text = introduction_tv.text.toString()
            IntroductionActivity.start(this, text, 10003)
        }

        btn_sign_out.setOnClickListener {
            AccountManagement.signOutDialog(this)
        }

        log_out_tv.setOnClickListener {
            val promptDialog = PromptDialog(this)
            promptDialog.setTitle(getString(R.string.hint))
            promptDialog.setContent(getString(R.string.log_out_des))
            promptDialog.setConfirmTv(getString(R.string.confirm_logout))
            promptDialog.isShowCancel(true)
            // Confirming starts account cancellation. Cancelling only closes the dialog.
            promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onConfirm() {
                    personalViewModel.accountCancellation()
                }

                override fun onCancel() {}
            })
            promptDialog.show()
        }

        menuTv.setOnClickListener {
            // Set before the request, so the reload that follows a successful save (CommonEvent(2)
            // → refreshData → initData) overwrites the rows with server values.
            isSave = true
            val nickname = nickname_tv.text.toString().trim()
            val birthday = date_of_birth_tv.text.toString().trim()
            val note = introduction_tv.text.toString().trim()

            // The sixth argument is always empty. The last is "1" only when the trimmed nickname
            // is empty, for example "   " gives "1" and "Ann" gives "".
            personalViewModel.modifyUserInfo(
                nickname,
                sex,
                birthday,
                phoneCode,
                note, "",if (TextUtils.isEmpty(nickname)) "1" else ""
            )
        }
    }

    private fun showDateOfBirth() {
        val selectDateWindow = SelectDateWindow(
            this,
            year = true,
            month = true,
            day = true,
            selectDateWindowCall = object : SelectDateWindow.SelectDateWindowCall {
                @SuppressLint("SetTextI18n")
                override fun dateCall(year: Int, month2: Int, day2: Int) {
                    // Month and day are zero-padded to two digits, so month 3 and day 7 become
                    // "03" and "07".
                    val month = if (month2 < 10) "0$month2" else "$month2"
                    val day = if (day2 < 10) "0$day2" else "$day2"
                    date_of_birth_tv.text = "$year-$month-$day"
                }
            }
        )

        selectDateWindow.showAtLocation(date_of_birth_layout, Gravity.BOTTOM, 0, 0)
    }

    private fun showGender() {
        val list = listOf<String>(
            getString(R.string.male),
            getString(R.string.female),
            getString(R.string.keep_secret),
            getString(R.string.other)
        )
        // Maps the stored code to the preselected row. Empty or "1" gives 0, "2" gives 1, "3"
        // gives 2, and any other value gives 3.
        val select = if (TextUtils.isEmpty(sex) || sex == "1") {
            0
        } else if (sex == "2") {
            1
        } else if (sex == "3") {
            2
        } else {
            3
        }
        SelectTypeWindow2(
            this,
            gender_layout,
            list,
            "",
            object : SelectTypeWindow2.SelectTypeWindowCall {
                override fun typeCall(type: String, position: Int) {
                    // Reverse mapping: row 0 gives "1" and row 3 gives "4". Only the field and
                    // label change here; the server sees the new value only when Save is pressed.
                    sex = if (position == 0) {
                        "1"
                    } else if (position == 1) {
                        "2"
                    } else if (position == 2) {
                        "3"
                    } else {
                        "4"
                    }

                    gender_tv.text = type
                }
            },
            select
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every branch needs RESULT_OK and non-null data. A cancelled child screen leaves the
        // views unchanged.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val nickname = data.getStringExtra("nickname")
                nickname_tv.text = nickname ?: ""
            }
        } else if (requestCode == 10002 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The "data" extra is cast straight to AreaBean.
                val bean = data.getSerializableExtra("data") as AreaBean
                phoneCode=bean.code ?: ""
                // The Chinese name is shown when the current language is "zh"; otherwise the
                // English name is used. A missing name shows as empty text.
                nation_tv.text = if (PublicUtils.getCurrentLanguage()=="zh") bean.zh ?: "" else bean.en ?: ""
            }
        } else if (requestCode == 10003 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val introduction = data.getStringExtra("introduction")
                introduction_tv.text = introduction ?: ""
            }
        }
    }

    /**
     * Reads "phone_code" from SpUtils and returns "" when it is absent. This is separate from the
     * phoneCode field used on save.
     */
    private fun getPhoneCode(): String {
        return SpUtils.getStringNotSp("phone_code") ?: ""
    }

    override fun initSubscribe() {
        personalViewModel.getUserInfoResult.observe(this, Observer {
            it?.apply {
                it.error?.apply { Kit.showErrorToast(this) }
                // Each switch flag is true only when the server value is non-empty and not "0".
                // "1" gives true, while "0", "" or null give false.
                it.success?.apply {

                    // 更新设备相关开关
                    SpUtils.putNotSp("is_always_on", !TextUtils.isEmpty(screenSwitch) && "0" != screenSwitch)
                    SpUtils.putNotSp("is_alarm", !TextUtils.isEmpty(lockPoliceSwitch) && "0" != lockPoliceSwitch)
                    SpUtils.putNotSp("is_low_power", !TextUtils.isEmpty(lowBatterySwitch) && "0" != lowBatterySwitch)
                    SpUtils.putNotSp("is_fence", !TextUtils.isEmpty(enclosurePoliceSwitch) && "0" != enclosurePoliceSwitch)

                    // 更新推送相关开关
                    SpUtils.putNotSp("is_push", !TextUtils.isEmpty(appNoticeSwitch) && "0" != appNoticeSwitch)
                    SpUtils.putNotSp("is_sms", !TextUtils.isEmpty(smsNoticeSwitch) && "0" != smsNoticeSwitch)
                    SpUtils.putNotSp("is_mail", !TextUtils.isEmpty(emailNoticeSwitch) && "0" != emailNoticeSwitch)

                    // Inside this apply block, unqualified names such as sex and phoneCode refer
                    // to the result's properties. The activity's own fields are reached through
                    // this@PersonalActivity.
                    if (isSave ) {
                        nickname_tv.text = nickname ?: ""
                        // An empty gender from the server leaves the label blank and keeps the
                        // activity's sex field as it was.
                        gender_tv.text = if (TextUtils.isEmpty(sex)) "" else {
                            this@PersonalActivity.sex=sex
                            getString(
                                when (sex) {
                                    "1" -> R.string.male
                                    "2" -> R.string.female
                                    "3" -> R.string.keep_secret
                                    else -> R.string.other
                                }
                            )
                        }
                        date_of_birth_tv.text = birthday ?: ""
                        // The nation label is derived from the server's area code, not from the
                        // last AreaCodeActivity pick.
                        nation_tv.text = PublicUtils.areaCodeToName(this@PersonalActivity,phoneCode ?:"")
                        introduction_tv.text = note ?: ""
                    }

                    // Phone, email and avatar are refreshed on every result, whatever the value of
                    // isSave.
                    phone_number_tv.text = phone ?: ""
                    email_tv.text = email ?: ""
                    this@PersonalActivity.avatar = avatar ?: ""
                    // Updated only when isSave is true, together with the nation label.
                    if (isSave) this@PersonalActivity.phoneCode = phoneCode ?: ""

                    // The default head image serves as placeholder, as error image, and as the
                    // source when the avatar URL is empty. The image is cropped to a circle.
                    val requestOptions = RequestOptions().circleCrop()
                        .placeholder(DeviceManager.getDefaultHead())
                        .error(DeviceManager.getDefaultHead())
                    Glide.with(this@PersonalActivity)
                        .load(if (TextUtils.isEmpty(avatar)) DeviceManager.getDefaultHead() else avatar)
                        .apply(requestOptions)
                        .into(avatar_img)
                }
            }
        })

        personalViewModel.modifyUserInfoResult.observe(this, Observer {
            it?.apply {
                it.error?.apply { Kit.showErrorToast(this) }
                it.success?.apply {
                    Kit.showSuccessToast(R.string.successfully_modified)
                    // Type 2 makes refreshData in this activity reload the user info.
                    BusUtils.post(CommonEvent(2))
                }
            }
        })

        personalViewModel.accountCancellationResult.observe(this, Observer {
            it?.apply {
                it.error?.apply { Kit.showErrorToast(this) }
                it.success?.apply {
                    Kit.showSuccessToast(R.string.successful_operation)
                    // Stored SpUtils values, including the switch flags written above, are cleared
                    // before signing out.
                    SpUtils.removeAllNotSp()
                    AccountManagement.signOut(this@PersonalActivity)
                }
            }
        })
    }

    @Subscribe
    fun refreshData(event: CommonEvent) {
        // Other event types are ignored.
        if (event.type == 2) {
            initData()
        }
    }

    companion object {
        private const val TAG= "PersonalActivity"

        fun start(context: Context) {
            // No extras are passed; the profile is loaded from the view model after launch.
            val intent = Intent(context, PersonalActivity::class.java)
            context.startActivity(intent)
        }
    }
}
