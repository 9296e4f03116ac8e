/*
 * Shows a paged list of news entries for one device, taken from the device bean passed to start.
 * The base activity's hooks read the extra, build the list and wire listeners, and initData asks
 * the view model for page pageNo. Refresh and load-more both call initData. The getNewsResult
 * observer then appends to the shared list and resets the adapter from it, using isLoadMore and
 * pageNo to undo a failed page. A confirmed long press deletes through deleteNewsResult.
 */
package com.calvadex.commonui.home

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.network.bean.NewsBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils
import kotlinx.android.synthetic.main.activity_news.*

class NewsActivity : BaseActivity() {
    val deviceViewModel by lazy { ViewModelProvider(this, ViewModelFactory(this)).get(DeviceViewModel::class.java) }
    private var deviceBean: DeviceBean? = null
    // Holds every page received since the last refresh. The adapter is always reset from this
    // whole list rather than appended to.
    private val list = ArrayList<NewsBean>()
    // Records what started the last request, so the observer can tell whether an error came from
    // paging.
    private var isLoadMore = false
    private var pageNo = 1
    // Kept from the long press until the delete result arrives, so the observer knows which entry
    // to drop.
    var deleteBean: NewsBean? = null
    private lateinit var adapter: NewsAdapter

    companion object {
        private const val TAG = "NewsActivity"
        /**
         * 启动页面
         */
        fun start(context: Context, deviceBean: DeviceBean?) {
            val intent = Intent(context, NewsActivity::class.java)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }
    }

    override fun setLayoutViewId(): Int = R.layout.activity_news

    override fun init() {
        // A missing extra gives null here, and initData then sends an empty imei.
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.news)
        news_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = NewsAdapter()
        news_list.adapter = adapter
        // The spinner is shown before the first request; the getNewsResult observer turns it off
        // on both success and error.
        news_swipe.isRefreshing = true
    }

    override fun initData() {
        deviceViewModel.getNews(deviceBean?.imei ?: "", pageNo)
    }

    override fun initListener() {
        news_swipe.setOnRefreshListener {
            isLoadMore = false
            // Refresh restarts at page 1 and empties the list, so the next result replaces the
            // shown entries instead of extending them.
            pageNo = 1
            list.clear()
            initData()
        }

        adapter.loadMoreModule?.setOnLoadMoreListener {
            isLoadMore = true
            // The page number is raised before the request. If that page fails the observer lowers
            // it again, so the next load-more asks for the same page.
            pageNo++
            initData()
        }

        adapter.setOnItemClickListener { _, _, position ->
            val newsBean = adapter.getItem(position)
        }

        adapter.setOnItemLongClickListener { _, _, position ->
            deleteBean = adapter.getItem(position)

            val promptDialog = PromptDialog(this)
            promptDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                override fun onConfirm() {
                    deviceViewModel.deleteNews(deleteBean?.id ?: "")
                }

                override fun onCancel() {
                }
            })
            promptDialog.setTitle(getString(R.string.hint))
            promptDialog.setContent(getString(R.string.delete_notice_hint))
            promptDialog.isShowCancel(true)
            promptDialog.show()
            // Returning true consumes the long press.
            true
        }
    }

    override fun initSubscribe() {
        deviceViewModel.apply {
            getNewsResult.observe(this@NewsActivity, Observer {
                it?.let { result ->

                    news_swipe.isRefreshing = false

                    result.error?.let { error ->
                        if (isLoadMore) {//上拉加载时
                            // Undoes the increment made by the load-more listener.
                            pageNo--
                            adapter.loadMoreModule.loadMoreComplete()
                        } else {
                            adapter.setList(list)
                        }
                        Kit.showErrorToast(error)
                    }
                    result.success?.let {
                        // An empty page is taken as the end of the data, and loadMoreEnd stops
                        // further load-more callbacks.
                        if (it.isNotEmpty()) {
                            list.addAll(it)
                            adapter.loadMoreModule.loadMoreComplete()
                            adapter.setList(list)
                        } else {
                            adapter.setList(list)
                            adapter.loadMoreModule.loadMoreEnd()//加载完毕
                        }
                    }
                }
            })

            deleteNewsResult.observe(this@NewsActivity, Observer {
                it?.let { result ->
                    result.error?.let { error ->
                        Kit.showErrorToast(error)
                    }
                    result.success?.let {
                        // Removes by equality with the bean kept at the long press.
                        list.remove(deleteBean)
                        adapter.setList(list)
                    }
                }
            })
        }
    }
}
