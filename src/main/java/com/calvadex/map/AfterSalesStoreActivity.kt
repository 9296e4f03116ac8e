/*
 * Shows a paged list of after-sales stores for a device, ordered around a location passed in
 * through the launching intent. Pages are requested from MapViewModel. The single observer in
 * initSubscribe receives both fresh loads and load-more results and tells them apart with
 * isLoadMore. Swipe-refresh resets to page 1 and clears the accumulated list, while load-more
 * advances the page. Tapping a row's navigation icon opens a picker whose first option starts
 * Google Maps navigation to that store.
 */
package com.calvadex.map

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.calvadex.commonutils.network.bean.DeviceBean
import com.calvadex.commonutils.utils.Kit
import com.calvadex.map.data.ViewModelFactory
import com.calvadex.map.network.bean.StoreBean
import com.calvadex.map.utils.MapUtils
import com.calvadex.map.viewmodel.MapViewModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_after_sales_store.*

class AfterSalesStoreActivity : BaseActivity() {

    companion object {
        private const val TAG = "AfterSalesStoreActivity"

        /**
         * The extra keys written here must match the ones read back in init.
         */
        fun start(context: Context, curLat: Double, curLng: Double, curAddress: String?, deviceBean: DeviceBean?) {
            val intent = Intent(context, AfterSalesStoreActivity::class.java)
            intent.putExtra("curLat", curLat)
            intent.putExtra("curLng", curLng)
            intent.putExtra("curAddress", curAddress)
            intent.putExtra("deviceBean", deviceBean)
            context.startActivity(intent)
        }


    }

    // This is the 1-based page number sent with each request. Load-more raises it, and a failed
    // load-more lowers it again, so the next attempt asks for the same page.
    private var pageNo = 1
    // This flag tells the observer whether the next result is an appended page or a fresh load.
    private var isLoadMore = false
    private var curLat   = 0.0
    private var curLng   = 0.0
    private var curAddress = ""
    // All loaded pages accumulate here, and the adapter is always given this whole list through
    // setList.
    private val list = ArrayList<StoreBean>()
    private var deviceBean: DeviceBean? = null
    private lateinit var adapter: StoreAdapter

    private val mapViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(MapViewModel::class.java)
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_after_sales_store
    }

    override fun init() {
        curLat     = intent.getDoubleExtra("curLat"   , 0.0)
        curLng     = intent.getDoubleExtra("curLng"   , 0.0)
        // A missing address becomes an empty string.
        curAddress = intent.getStringExtra("curAddress")?: ""
        deviceBean = intent.getSerializableExtra("deviceBean") as DeviceBean?
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.after_sales_store)
        store_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL ,false)
        adapter = StoreAdapter(LatLng(curLat, curLng))
        store_list.adapter = adapter
        // The spinner is shown before the first request. The observer clears it on both success
        // and error.
        store_swipe.isRefreshing = true
    }

    override fun initData() {
        // A missing device sends an empty IMEI. Coordinates travel as strings, so absent extras
        // send "0.0" for both.
        mapViewModel.getStoreList(deviceBean?.imei ?: "", pageNo, "$curLat", "$curLng")
    }

    override fun initListener() {
        store_swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                isLoadMore = false
                pageNo = 1
                // Clearing before the request makes page 1 replace the earlier results rather than
                // append to them.
                list.clear()
                initData()
            }
        })
        adapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                isLoadMore = true
                // For example, after page 1 has loaded, this requests page 2.
                pageNo += 1
                initData()
            }
        })
        adapter.addChildClickViewIds(R.id.navigation_img)
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val item = adapter.getItem(position)
                when(view.id) {
                    R.id.navigation_img -> {
                        startNav(item)
                    }
                }
            }
        })
    }

    private fun startNav(item: StoreBean) {
        // Fall back to the current position when the store has no coordinates
        var lat = curLat
        var lng = curLng
        // The store's own coordinates are used only when both glat and glng are non-empty.
        // Otherwise navigation targets the current position.
        if (!TextUtils.isEmpty(item.glat) && !TextUtils.isEmpty(item.glng)) {
            lat = item.glat.toDouble()
            lng = item.glng.toDouble()
        }
        SelectTypeWindow(this@AfterSalesStoreActivity, store_list,
            resources.getStringArray(R.array.map_navigation_options).asList(),
            "", getString(R.string.map_navigation_select), object : SelectTypeWindow.SelectTypeWindowCall {
                override fun typeCall(content: String, index: Int) {
                    // Only the first option is handled, so choosing any other entry does nothing.
                    when (index) {
                        0 -> {
                            if (MapUtils.isGoogleMapInstalled()) {
                                // A null store address is passed as an empty string.
                                MapUtils.openGoogleNavi(this@AfterSalesStoreActivity, lat, lng, item.address?:"")
                            } else {
                                val text = getString(R.string.not_google_map_app)
                                Kit.showToast(text)
                            }
                        }
                    }
                }
            }, true, 0)
    }

    override fun initSubscribe() {
        mapViewModel.getStoreListResult.observe(this, Observer {
            // A null result is ignored, and the spinner is left unchanged.
            val result = it ?: return@Observer
            store_swipe.isRefreshing = false
            // On a failed load-more, the page number is rolled back and the loading footer is
            // released. On a failed fresh load, the current list is shown, which is empty right
            // after a refresh clear. The error toast follows in both cases.
            result.error?.let { it1 ->
                if (isLoadMore) {
                    pageNo --
                    adapter.loadMoreModule.loadMoreComplete()
                } else {
                    adapter.setList(list)
                }
                Kit.showErrorToast(it1)
            }
            result.success?.let { it1 ->
                if (it1.isNotEmpty()) {
                    list.addAll(it1)
                    adapter.loadMoreModule.loadMoreComplete()
                    adapter.setList(list)
                } else {
                    if (list.isEmpty()) {
                        adapter.setList(list)
                    } else {
                        adapter.loadMoreModule.loadMoreEnd()
                    }
                }
            }
        })
    }
}
