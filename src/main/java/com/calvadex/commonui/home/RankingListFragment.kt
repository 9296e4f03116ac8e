/*
 * Shows one page-by-page ranking list. Its kind is the integer fragment argument "type". initData
 * asks DeviceViewModel for page 1, and each load-more request from the adapter bumps pageNo and
 * asks for the next page. Every answer comes back through the single observer in initSubscribe.
 * That observer appends the results to rankingList, which is kept across pages, hands the list
 * back to the adapter, and posts a sticky CommonEvent with code 30 for the entry whose uid matches
 * the stored "sp_uid".
 */
package com.calvadex.commonui.home

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.bean.RankingListBean
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils

class RankingListFragment() : BaseFragment() {

    // Kept in the arguments, so a fragment that the system rebuilds keeps its type.
    val type: Int get() = requireArguments().getInt("type")

    constructor(type: Int) : this() {
        arguments = Bundle().apply { putInt("type", type) }
    }

    companion object {
        private const val TAG = "RankingListFragment"
    }

    private val deviceViewModel by lazy {
        val factory = ViewModelFactory(context!!)
        ViewModelProvider(this, factory).get(
            DeviceViewModel::class.java
        )
    }
    private lateinit var rankingListAdapter: RankingListAdapter
    /**
     * Page to request next: it starts at 1, goes up by one on each load-more and goes back down
     * when a load-more fails.
     */
    private var pageNo = 1
    private var isLoadMore = false
    private var rankingList = arrayListOf<RankingListBean>()

    override fun setLayoutViewId(): Int {
        return R.layout.fragment_ranking_list
    }

    override fun initView() {
        view!!.findViewById<RecyclerView>(R.id.ranking_list)
            .layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        rankingListAdapter = RankingListAdapter()
        rankingListAdapter.setList(rankingList)
        view!!.findViewById<RecyclerView>(R.id.ranking_list)
            .adapter = rankingListAdapter


    }

    override fun initData() {
        deviceViewModel.getRankingList(pageNo.toString(), type.toString())
    }

    override fun initListener() {
        rankingListAdapter.loadMoreModule.setOnLoadMoreListener {
            isLoadMore = true
            pageNo++
            deviceViewModel.getRankingList(pageNo.toString(), type.toString())
        }
    }

    override fun initSubscribe() {
        deviceViewModel.getRankingListResult.observe(this, Observer { result ->
            result ?: return@Observer
            result.error?.run {
                if (isLoadMore) {
                    // Undoes the increment from the load-more listener so that a retry asks for
                    // the same page again. For example, if page 3 fails, pageNo returns to 2 and
                    // the next load-more requests 3.
                    pageNo--
                    rankingListAdapter.loadMoreModule.loadMoreComplete()
                }
                Kit.showErrorToast(this.toInt())

            }

            result.success?.run {
                if (this.isNotEmpty()) {
                    rankingList.addAll(this)
                    rankingListAdapter.loadMoreModule.loadMoreComplete()
                    rankingListAdapter.setList(rankingList)
                    try {
                        // Publish the current user's rank entry
                        rankingList.forEach {
                            if (it.uid == SpUtils.getStringSp("sp_uid")) {
                                // The rank is the 1-based index in the whole accumulated list, so
                                // a matching entry that is third in rankingList gets position "3".
                                // The tab is type minus one, so type 1 gives tab 0.
                                it.position = (rankingList.indexOf(it) + 1).toString()
                                it.tab = (type - 1)
                                BusUtils.postSticky(CommonEvent(30, it))
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    // An empty answer with nothing loaded still calls setList, so the adapter
                    // shows an empty list. An empty answer after earlier pages means there are no
                    // more pages, and loadMoreEnd(false) ends loading more.
                    if (rankingList.isEmpty()) {
                        rankingListAdapter.setList(rankingList)
                    } else {
                        rankingListAdapter.loadMoreModule.loadMoreEnd(false)
                    }

                }
            }
        })
    }

}
