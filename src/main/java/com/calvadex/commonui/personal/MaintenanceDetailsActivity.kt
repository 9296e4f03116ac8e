/*
 * Shows the detail lines of one maintenance or repair record, fetched by id through
 * PersonalViewModel and refreshed by pull-down. The id and type extras come from start(); type
 * only picks the title, 1 meaning maintenance and anything else repair. initData asks the view
 * model for the list, and the result arrives through getMaintenanceDetailsListResult, which stops
 * the spinner and either toasts the error or replaces the list.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.utils.Kit
import kotlinx.android.synthetic.main.activity_maintenance_details.*

class MaintenanceDetailsActivity : BaseActivity() {
    // Created on first use, so the factory is built only when initData or initSubscribe first
    // touches it.
    private val personalViewModel by lazy {
        val factory = ViewModelFactory(this)
        ViewModelProvider(this, factory).get(PersonalViewModel::class.java)
    }

    private lateinit var adapter: MaintenanceDetailsAdapter

    private var id_2 = ""
    private var type = 0

    override fun init() {
        id_2 = intent.getStringExtra("id") ?: ""
        type = intent.getIntExtra("type", 0)
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_maintenance_details
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(if (type == 1) R.string.maintenance_details else R.string.repair_details)
        maintenance_list.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adapter = MaintenanceDetailsAdapter()
        maintenance_list.adapter = adapter

        // Starts the spinner so the first load looks like a refresh; only the observer turns it
        // off.
        maintenance_swipe.isRefreshing = true
    }

    override fun initData() {
        personalViewModel.getMaintainanceDetailsList(id_2)
    }

    override fun initListener() {
        maintenance_swipe.setOnRefreshListener {
            initData()
        }
    }

    override fun initSubscribe() {
        personalViewModel.getMaintenanceDetailsListResult.observe(this, Observer {
            // A null result is ignored, leaving the spinner running.
            it ?: return@Observer

            maintenance_swipe.isRefreshing = false
            // Error and success are checked separately, so a result carrying both shows the toast
            // and still replaces the list.
            it.error?.let {
                Kit.showErrorToast(it)
            }

            it.success?.let {
                adapter.setList(it)
            }
        })
    }

    companion object{
        private const val TAG = "MaintenanceDetailsActivity"
        fun start(context: Context, id: String, type: Int){
            val intent = Intent(context, MaintenanceDetailsActivity::class.java)
            intent.putExtra("id", id)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
