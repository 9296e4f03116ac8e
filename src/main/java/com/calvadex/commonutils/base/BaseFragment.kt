/*
 * Base fragment that inflates a subclass layout once, keeps it, and then runs the same hook series
 * that the activity base uses each time the view is created. It also offers fragment-scoped
 * ViewModel lookup and a flag that is true between onStart and onStop.
 */
package com.calvadex.commonutils.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Title：所有fragment的基类
 */
abstract class BaseFragment : Fragment() {
    /**
     * The cached root lives as long as the fragment, not just one view lifecycle.
     */
    private var myView: View? = null

    protected abstract fun setLayoutViewId(): Int
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the fragment returns from the back stack, the cached view is reused instead of
        // inflating again, so its state is kept.
        if (myView == null) {
            myView = inflater.inflate(setLayoutViewId(), null)
        }
        return myView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hooks run again every time the view is created, even when the view is reused;
        // initView(savedInstanceState) comes before initView() here, the reverse of the activity
        // order.
        init()
        initView(savedInstanceState)
        initView()
        initData()
        initListener()
        initSubscribe()
    }

    /**
     * 初始化ViewModel ViewModelStoreOwner --> Activity或者Fragment都是ViewModelStoreOwner
     */
    inline fun <reified T : ViewModel> getViewModel(factory: ViewModelProvider.Factory): T {
        // Passing this fragment scopes the ViewModel to the fragment, not to its host activity.
        return ViewModelProvider(this, factory).get(T::class.java)
    }

    /**
     * 是否在运行
     */
    private var isRunning = false

    /**
     * 运行
     */
    fun isRunning(): Boolean {
        return isRunning
    }

    override fun onStart() {
        super.onStart()
        isRunning = true
    }

    override fun onStop() {
        super.onStop()
        isRunning = false
    }

    /**
     * 初始化
     */
    protected open fun init() {

    }

    /**
     * 初始化view
     */
    protected open fun initView(savedInstanceState: Bundle?) {

    }

    /**
     * 初始化view
     */
    protected open fun initView() {

    }

    /**
     * 初始化監聽事件
     */
    protected open fun initListener() {

    }

    /**
     * 初始化訂閱事件，subscription，被觀察者訂閱
     */
    protected open fun initSubscribe() {

    }

    /**
     * Activity中的接口回調
     */
    protected open fun initData() {

    }
}
