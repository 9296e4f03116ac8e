/*
 * Shows one list of maintenance records whose type comes from the "type" argument, defaulting to 0
 * when absent. Loading starts with the refresh spinner showing and asks PersonalViewModel for the
 * list of that type. The result observer stops the spinner, toasts any error and replaces the
 * adapter's items with any data. A pull-to-refresh repeats the same request, and a tap on an
 * item's details view opens MaintenanceDetailsActivity with the item's id and this type.
 */
package com.calvadex.commonui.personal

import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.base.BaseFragment
import com.calvadex.commonutils.utils.Kit
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import kotlinx.android.synthetic.main.fragment_vehicle_maintenance.view.*

class VehicleMaintenanceFragment : BaseFragment() {

    private var type = 0
    override fun setLayoutViewId(): Int {
        return R.layout.fragment_vehicle_maintenance
    }

    override fun init() {
        type = arguments?.getInt("type", 0) ?: 0
    }

    override fun initView() {
        requireView().vehicle_maintenance_list.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // The adapter field is lateinit, so this assignment has to happen before initListener or
        // the result observer touches it.
        adapter = MaintenanceAdapter()
        requireView().vehicle_maintenance_list.adapter = adapter

        requireView().vehicle_maintenance_swipe.isRefreshing = true
    }

    override fun initData() {
        personalViewModel.getMaintenanceList(type)
    }

    override fun initListener() {

        requireView().vehicle_maintenance_swipe.setOnRefreshListener {
            initData()
        }

        adapter.addChildClickViewIds(R.id.check_the_details)
        adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // The listener's adapter parameter shadows the field, so the qualified reference
                // reads the item from this fragment's MaintenanceAdapter.
                val mdata = this@VehicleMaintenanceFragment.adapter.getItem(position)
                when (view.id) {
                    R.id.check_the_details -> {
                        mdata?.let {
                            MaintenanceDetailsActivity.start(requireContext(), it.id, type)
                        }
                    }
                }
            }
        })
    }

    private val personalViewModel by lazy {
        // Scoped to this fragment, so each tab gets its own view model and its own result stream.
        // It is created on first use, which needs the fragment attached for requireContext.
        ViewModelProvider(
            this,
            ViewModelFactory(requireContext())
        ).get(PersonalViewModel::class.java)
    }

    override fun initSubscribe() {
        personalViewModel.run {

            getMaintenanceListResult.observe(this@VehicleMaintenanceFragment, Observer {

                it?.let {
                    // The spinner is cleared for any non-null result, whether error or success.
                    requireView().vehicle_maintenance_swipe.isRefreshing = false
                    it.error?.let { err ->
                        Kit.showErrorToast(err)
                    }
                    it?.success?.let { datas ->
                        adapter.setList(datas)
                    }
                }
            })
        }
    }

    private lateinit var adapter: MaintenanceAdapter

    companion object {
        private const val TAG = "VehicleMaintenanceFragment"
    }
}
