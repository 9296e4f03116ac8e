/*
 * Exposes one pair of LiveData holders per request to personal-account endpoints, each filled by
 * the callback of the matching PersonalRepository call. A screen calls a method, and the method
 * hands its arguments and an anonymous OnResultListener to the repository. The listener stores
 * either MyResult(result) or MyResult(error = id) in that request's private MutableLiveData, and
 * observers read it through the public property beside it. Each method writes only its own holder,
 * so results of different requests never overwrite one another. The methods return nothing, so
 * callers learn the outcome only by observing the matching property.
 */
package com.calvadex.commonui.personal.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.calvadex.commonui.data.PersonalRepository
import com.calvadex.commonui.network.bean.AchievementBean
import com.calvadex.commonui.network.bean.MaintenanceBean
import com.calvadex.commonui.network.bean.MaintenanceDetailsBean
import com.calvadex.commonui.network.bean.PrivacySettingBean
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.User

import java.util.ArrayList

/**
 * The repository is supplied by the caller and is the only collaborator. Every request method
 * forwards to it one-to-one, so any threading, caching or network behavior comes from the
 * repository rather than from this class.
 */
class PersonalViewModel(private val repository: PersonalRepository) : ViewModel() {
    /**
     * Written with setValue, which LiveData allows only on the main thread, so the repository must
     * invoke its listeners there; a callback on a background thread would throw
     * IllegalStateException. The same holds for every holder below.
     */
    private val _getUserInfoResult = MutableLiveData<MyResult<User>>()
    val getUserInfoResult: MutableLiveData<MyResult<User>> = _getUserInfoResult
    /**
     * isShow is passed through unchanged; this class attaches no meaning to it.
     */
    fun getUserInfo(isShow: Boolean) {
        repository.getUserInfo(isShow, object : OnResultListener<User> {
            // A later call replaces the stored value, and LiveData hands only the latest value to
            // observers that become active afterwards.
            override fun onSuccess(result: User) {
                _getUserInfoResult.value = MyResult(result)
            }

            // Only the integer id is kept and the Throwable is discarded, so observers see the
            // code but never the cause.
            override fun onError(id: Int, e: Throwable?) {
                _getUserInfoResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * Holds the Int returned by the profile update, or its error id.
     */
    private val _modifyUserInfoResult = MutableLiveData<MyResult<Int>>()
    val modifyUserInfoResult: MutableLiveData<MyResult<Int>> = _modifyUserInfoResult

    /**
     * All seven strings reach the repository in declaration order with no validation or trimming
     * here, so empty strings are sent as they are.
     */
    fun modifyUserInfo(
        nickname: String,
        sex: String,
        birthday: String,
        phoneCode: String,
        note: String,
        avatar: String,
        type: String
    ) {
        repository.modifyUserInfo(
            nickname,
            sex,
            birthday,
            phoneCode,
            note,
            avatar,
            type,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _modifyUserInfoResult.value = MyResult(result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _modifyUserInfoResult.value = MyResult(error = id)
                }

            })
    }

    /**
     * This holder is separate from the profile update, so a password change and a profile change
     * in flight at the same time report independently.
     */
    private val _modifyPasswordResult = MutableLiveData<MyResult<Int>>()
    val modifyPasswordResult: MutableLiveData<MyResult<Int>> = _modifyPasswordResult
    /**
     * No hashing or comparison of the two passwords happens in this method; both are forwarded as
     * given.
     */
    fun modifyPassword(oldPwd: String, newPwd: String) {
        repository.modifyPassword(oldPwd, newPwd, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _modifyPasswordResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _modifyPasswordResult.value = MyResult(error = id)
            }
        })
    }

    private val _modifySettingSwitchResult = MutableLiveData<MyResult<Int>>()
    val modifySettingSwitchResult: MutableLiveData<MyResult<Int>> = _modifySettingSwitchResult
    /**
     * Each switch is a String rather than a Boolean, so the caller must already have encoded the
     * on/off state. All four share one type, so a swapped argument at a call site still compiles
     * and silently sends the wrong flag.
     */
    fun modifySettingSwitch(
        screenSwitch: String,
        lockPushSwitch: String,
        lowPoliceSwitch: String,
        encloserePoliceSwitch: String
    ) {
        repository.modifySettingSwitch(
            screenSwitch,
            lockPushSwitch,
            lowPoliceSwitch,
            encloserePoliceSwitch,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _modifySettingSwitchResult.value = MyResult(result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _modifySettingSwitchResult.value = MyResult(error = id)
                }
            })
    }

    private val _modifyNotifySwitchResult = MutableLiveData<MyResult<Int>>()
    val modifyNotifySwitchResult: MutableLiveData<MyResult<Int>> = _modifyNotifySwitchResult
    /**
     * This method has the same four-String positional shape as modifySettingSwitch, and the
     * compiler cannot catch reordered arguments.
     */
    fun modifyNotifySwitch(appNotice: String, smsSwitch: String, emailSwitch: String, phoneSwitch: String) {
        repository.modifyNotifySwitch(
            appNotice,
            smsSwitch,
            emailSwitch,
            phoneSwitch,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _modifyNotifySwitchResult.value = MyResult(result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _modifyNotifySwitchResult.value = MyResult(error = id)
                }
            })
    }

    private val _getFeedbackRecordEmailResult = MutableLiveData<MyResult<String>>()
    val getFeedbackRecordEmailResult: MutableLiveData<MyResult<String>> = _getFeedbackRecordEmailResult
    /**
     * Takes no input; the String result arrives in getFeedbackRecordEmailResult.
     */
    fun getFeedbackRecordEmail() {
        repository.getFeedbackRecordEmail(object : OnResultListener<String> {
            override fun onSuccess(result: String) {
                _getFeedbackRecordEmailResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getFeedbackRecordEmailResult.value = MyResult(error = id)
            }
        })
    }

    private val _userFeedbackResult = MutableLiveData<MyResult<Int>>()
    val userFeedbackResult: MutableLiveData<MyResult<Int>> = _userFeedbackResult
    /**
     * title and content go to the repository unchanged, and an empty title or content is not
     * rejected here.
     */
    fun userFeedback(title: String, content: String) {
        repository.userFeedback(title, content, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _userFeedbackResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _userFeedbackResult.value = MyResult(error = id)
            }
        })
    }

    private val _getAchievementListResult = MutableLiveData<MyResult<ArrayList<AchievementBean>>>()
    val getAchievementListResult: MutableLiveData<MyResult<ArrayList<AchievementBean>>> = _getAchievementListResult
    /**
     * An empty list from the repository arrives through onSuccess, not onError, so observers must
     * handle the empty case themselves.
     */
    fun getAchievementList() {
        repository.getAchievementList(object : OnResultListener<ArrayList<AchievementBean>> {
            override fun onSuccess(result: ArrayList<AchievementBean>) {
                _getAchievementListResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getAchievementListResult.value = MyResult(error = id)
            }
        })
    }

    private val _verifyAccountResult = MutableLiveData<MyResult<Int>>()
    val verifyAccountResult: MutableLiveData<MyResult<Int>> = _verifyAccountResult
    /**
     * The three credentials are forwarded together, and the Int outcome lands in
     * verifyAccountResult.
     */
    fun verifyAccount(account: String, password: String, phoneCode: String) {
        repository.verifyAccount(account, password, phoneCode, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _verifyAccountResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _verifyAccountResult.value = MyResult(error = id)
            }

        })
    }

    private val _modifyPhoneResult = MutableLiveData<MyResult<Int>>()
    val modifyPhoneResult: MutableLiveData<MyResult<Int>> = _modifyPhoneResult
    /**
     * Five positional Strings are kept in old/new pairs, in the order the repository takes them.
     */
    fun modifyPhone(
        oldPhone: String,
        oldPhoneCode: String,
        newPhone: String,
        newPhoneCode: String,
        code: String
    ) {
        repository.modifyPhone(
            oldPhone,
            oldPhoneCode,
            newPhone,
            newPhoneCode,
            code,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _modifyPhoneResult.value = MyResult(result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _modifyPhoneResult.value = MyResult(error = id)
                }

            })
    }

    private val _modifyEmailResult = MutableLiveData<MyResult<Int>>()
    val modifyEmailResult: MutableLiveData<MyResult<Int>> = _modifyEmailResult
    /**
     * Mirrors modifyPhone with email addresses; the second and fourth parameters keep the names
     * oldPhoneCode and newPhoneCode and go to the repository in those slots.
     */
    fun modifyEmail(
        oldEmail: String,
        oldPhoneCode: String,
        newEmail: String,
        newPhoneCode: String,
        code: String
    ) {
        repository.modifyEmail(
            oldEmail,
            oldPhoneCode,
            newEmail,
            newPhoneCode,
            code,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _modifyEmailResult.value = MyResult(result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _modifyEmailResult.value = MyResult(error = id)
                }

            })
    }

    private val _getMaintenanceListResult = MutableLiveData<MyResult<ArrayList<MaintenanceBean>>>()
    val getMaintenanceListResult: MutableLiveData<MyResult<ArrayList<MaintenanceBean>>> =
        _getMaintenanceListResult
    /**
     * type is forwarded as given, and each call replaces the previous list in the holder. If two
     * calls with different types overlap, the response that arrives last stays visible, whichever
     * call was made first.
     */
    fun getMaintenanceList(type: Int) {
        repository.getMaintenanceList(type, object : OnResultListener<ArrayList<MaintenanceBean>> {
            override fun onSuccess(result: ArrayList<MaintenanceBean>) {
                _getMaintenanceListResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getMaintenanceListResult.value = MyResult(error = id)
            }
        })
    }

    private val _getMaintenanceDetailsListResult = MutableLiveData<MyResult<ArrayList<MaintenanceDetailsBean>>>()
    val getMaintenanceDetailsListResult: MutableLiveData<MyResult<ArrayList<MaintenanceDetailsBean>>> =
        _getMaintenanceDetailsListResult
    /**
     * The String id is forwarded to the repository as is.
     */
    fun getMaintainanceDetailsList(id: String) {
        repository.getMaintainanceDetailsList(id, object : OnResultListener<ArrayList<MaintenanceDetailsBean>> {
            override fun onSuccess(result: ArrayList<MaintenanceDetailsBean>) {
                _getMaintenanceDetailsListResult.value = MyResult(result)
            }

            // Inside this callback, id means the Int error code and shadows the method's String id
            // parameter, so the requested id cannot be reached here by that name.
            override fun onError(id: Int, e: Throwable?) {
                _getMaintenanceDetailsListResult.value = MyResult(error = id)
            }
        })
    }

    private val _getPrivacySettingResult = MutableLiveData<MyResult<PrivacySettingBean>>()
    val getPrivacySettingResult: MutableLiveData<MyResult<PrivacySettingBean>> = _getPrivacySettingResult
    /**
     * Reads the current privacy settings into a holder separate from the write in privacySetting.
     * Nothing here orders a read after a write: if both are called together, which finishes first
     * depends on the repository.
     */
    fun getPrivacySetting() {
        repository.getPrivacySetting(object : OnResultListener<PrivacySettingBean> {
            override fun onSuccess(result: PrivacySettingBean) {
                _getPrivacySettingResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getPrivacySettingResult.value = MyResult(error = id)
            }
        })
    }

    private val _privacySettingResult = MutableLiveData<MyResult<Int>>()
    val privacySettingResult: MutableLiveData<MyResult<Int>> = _privacySettingResult
    /**
     * Four String flags in fixed order are sent without checks; the Int outcome goes to
     * privacySettingResult only.
     */
    fun privacySetting(
        showDynamic: String,
        viewInfo: String,
        allowLikes: String,
        showAchievement: String
    ) {
        repository.privacySetting(
            showDynamic,
            viewInfo,
            allowLikes,
            showAchievement,
            object : OnResultListener<Int> {
                override fun onSuccess(result: Int) {
                    _privacySettingResult.value = MyResult(result)
                }

                override fun onError(id: Int, e: Throwable?) {
                    _privacySettingResult.value = MyResult(error = id)
                }
            })
    }

    private val _accountCancellationResult = MutableLiveData<MyResult<Int>>()
    val accountCancellationResult: MutableLiveData<MyResult<Int>> = _accountCancellationResult
    /**
     * Takes no arguments. Nothing in this class clears the other holders when it succeeds, so
     * their last values stay readable afterwards.
     */
    fun accountCancellation() {
        repository.accountCancellation(object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _accountCancellationResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _accountCancellationResult.value = MyResult(error = id)
            }
        })
    }

    private val _languageSwitchResult = MutableLiveData<MyResult<Int>>()
    val languageSwitchResult: MutableLiveData<MyResult<Int>> = _languageSwitchResult
    /**
     * lang is forwarded as given; this class neither stores the language nor changes any other
     * holder on success.
     */
    fun languageSwitch(lang: String) {
        repository.languageSwitch(lang, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _languageSwitchResult.value = MyResult(result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _languageSwitchResult.value = MyResult(error = id)
            }

        })
    }
}
