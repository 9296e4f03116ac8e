/*
 * Turns each login-related repository request into a LiveData value that screens can observe.
 * Every public method gives the repository an anonymous listener. On success the listener stores
 * MyResult(result) in that method's own private MutableLiveData; on error it stores MyResult(error
 * = id). Values are assigned through the value setter, and LiveData.setValue throws off the main
 * thread, so the repository must call these listeners on the main thread.
 */
package com.calvadex.commonui.login.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.calvadex.commonui.data.LoginRepository
import com.calvadex.commonui.network.bean.LoginBean
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnCountdownListener
import com.calvadex.commonutils.network.OnResultListener

/**
 * Holds no state besides the LiveData fields. A repeated call replaces the last value in that
 * method's LiveData, so an observer that attaches late sees only the most recent result.
 */
class LoginViewModel(private val repository: LoginRepository) : ViewModel() {
    /**
     * Each getter returns the same instance as its private backing field, so observers receive
     * exactly what the listener callbacks write here.
     */
    private val _getPhoneCodeResult = MutableLiveData<MyResult<Int>>()
    val getPhoneCodeResult: MutableLiveData<MyResult<Int>> get() = _getPhoneCodeResult
    private val _getEmailCodeResult = MutableLiveData<MyResult<Int>>()
    val getEmailCodeResult: MutableLiveData<MyResult<Int>> get() = _getEmailCodeResult
    private val _checkCodeResult = MutableLiveData<MyResult<Int>>()
    val checkCodeResult: MutableLiveData<MyResult<Int>> get() = _checkCodeResult
    private val _emailRegisterResult = MutableLiveData<MyResult<Int>>()
    val emailRegisterResult: MutableLiveData<MyResult<Int>> get() = _emailRegisterResult
    private val _emailResetPasswordResult = MutableLiveData<MyResult<Int>>()
    val emailResetPasswordResult: MutableLiveData<MyResult<Int>> get() = _emailResetPasswordResult
    private val _phoneRegisterResult = MutableLiveData<MyResult<Int>>()
    val phoneRegisterResult: MutableLiveData<MyResult<Int>> get() = _phoneRegisterResult
    private val _phoneResetPasswordResult = MutableLiveData<MyResult<Int>>()
    val phoneResetPasswordResult: MutableLiveData<MyResult<Int>> get() = _phoneResetPasswordResult
    private val _loginResult = MutableLiveData<MyResult<LoginBean>>()
    val loginResult: MutableLiveData<MyResult<LoginBean>> get() = _loginResult
    private val _countdownResult = MutableLiveData<MyResult<Long>>()
    val countdownResult: MutableLiveData<MyResult<Long>> get() = _countdownResult

    /**
     * phoneCode and type are passed on unchanged; only getPhoneCodeResult is touched, so a result
     * here never overwrites another request's result.
     */
    fun getPhoneCode(phone: String, phoneCode: String, type: String) {
        repository.getPhoneCode(phone, phoneCode, type, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _getPhoneCodeResult.value = MyResult(result)
            }

            // Only the integer id is kept and the Throwable is dropped, so observers see just the
            // id in the error field and not the cause; every listener in this class does the same.
            override fun onError(id: Int, t: Throwable?) {
                _getPhoneCodeResult.value = MyResult(error = id)
            }
        })
    }

    fun getEmailCode(email: String, phoneCode: String, type: String) {
        repository.getEmailCode(email, phoneCode, type, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _getEmailCodeResult.value = MyResult(result)
            }

            override fun onError(id: Int, t: Throwable?) {
                _getEmailCodeResult.value = MyResult(error = id)
            }
        })
    }

    fun checkCode(account: String, code: String) {
        repository.checkCode(account, code, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _checkCodeResult.value = MyResult(result)
            }

            override fun onError(id: Int, t: Throwable?) {
                _checkCodeResult.value = MyResult(error = id)
            }
        })
    }

    fun emailRegister(code: String, email: String, password: String, nickname: String, avatar: String, phoneCode: String) {
        repository.emailRegister(code, email, password, nickname, avatar, phoneCode, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _emailRegisterResult.value = MyResult(result)
            }

            override fun onError(id: Int, t: Throwable?) {
                _emailRegisterResult.value = MyResult(error = id)
            }
        })
    }

    fun emailResetPassword(code: String, email: String, password: String) {
        repository.emailResetPassword(code, email, password, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _emailResetPasswordResult.value = MyResult(result)
            }

            override fun onError(id: Int, t: Throwable?) {
                _emailResetPasswordResult.value = MyResult(error = id)
            }
        })
    }

    fun phoneRegister(code: String, phone: String, password: String, nickname: String, avatar: String, phoneCode: String) {
        repository.phoneRegister(code, phone, password, nickname, avatar, phoneCode, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _phoneRegisterResult.value = MyResult(result)
            }

            override fun onError(id: Int, t: Throwable?) {
                _phoneRegisterResult.value = MyResult(error = id)
            }
        })
    }

    fun phoneResetPassword(code: String, phone: String, password: String) {
        repository.phoneResetPassword(code, phone, password, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _phoneResetPasswordResult.value = MyResult(result)
            }

            override fun onError(id: Int, t: Throwable?) {
                _phoneResetPasswordResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * This is the only request with a non-Int payload: success carries a whole LoginBean, the type
     * AccountManagement.saveLoginInfo stores.
     */
    fun login(account: String, password: String, phoneCode: String) {
        repository.login(account, password, phoneCode, object : OnResultListener<LoginBean> {
            override fun onSuccess(result: LoginBean) {
                _loginResult.value = MyResult(result)
            }

            override fun onError(id: Int, t: Throwable?) {
                _loginResult.value = MyResult(error = id)
            }
        })
    }

    /**
     * Each call registers a new listener with repository.countdown, and ticks and the finish
     * signal share countdownResult.
     */
    fun startCountdown() {
        repository.countdown(object : OnCountdownListener {
            // Each tick is stored as data, for example a tick of 42 becomes MyResult(42).
            override fun onTick(time: Long) {
                _countdownResult.value = MyResult(time)
            }

            // The finish is stored as a MyResult built only with error = 0, so observers tell it
            // apart from ticks through the error field. The explicit Long type argument is needed
            // because there is no data argument to infer it from.
            override fun onFinish() {
                _countdownResult.value = MyResult<Long>(error = 0)
            }
        })
    }
}
