/*
 * Shows area codes loaded from the code.json asset and returns the one the user taps to the
 * launching activity. The activity is meant to be started through start(), which supplies the
 * current phone code and the hint flag as extras. init reads those extras, initView builds the
 * list, initData fills it and marks the entry whose code matches, and initListener handles taps. A
 * tap puts the chosen AreaBean in the "data" extra with RESULT_OK and finishes, after a confirm
 * dialog when the hint flag is set.
 */
package com.calvadex.commonui.login

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.network.bean.AreaBean
import com.calvadex.commonutils.utils.PublicUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.activity_area_code.area_list
import org.json.JSONArray
import org.json.JSONException
import java.io.Serializable

class AreaCodeActivity : BaseActivity() {
    /**
     * The "86" default is replaced in init.
     */
    private var phoneCode: String = "86"

    override fun setLayoutViewId(): Int {
        return R.layout.activity_area_code
    }

    override fun init() {
        // A missing extra yields an empty string rather than keeping "86", so then no entry with a
        // non-empty code is marked.
        phoneCode = intent.getStringExtra("phoneCode").orEmpty()
        isShowHint = intent.getBooleanExtra("isShowHint", false)
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv!!.text = getString(R.string.countries_and_regions)
        area_list!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = AreaCodeAdapter()
        area_list!!.adapter = adapter
    }

    override fun initData() {
        try {
            // The asset text goes through JSONArray first, so malformed JSON raises JSONException
            // and leaves the list empty.
            val datalist =
                JSONArray(PublicUtils.getAssetsJSON("code.json", this@AreaCodeActivity))
            val result =
                Gson().fromJson<List<AreaBean>>(
                    datalist.toString(),
                    object : TypeToken<List<AreaBean>>() {}.type
                )
            // Marks only entries whose code equals phoneCode; with phoneCode "44", only the entry
            // with code "44" shows as selected.
            result.forEach { i ->
                i.isSelect = i.code == phoneCode
            }
            adapter!!.setList(result)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun initListener() {
        // The lambda's adapter parameter shadows the field, so the field is reached through the
        // activity reference.
        adapter!!.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
            val areaBean = this@AreaCodeActivity.adapter!!.getItem(position)!!
            if (isShowHint) {
                PromptDialog(this).apply {
                    setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                        override fun onConfirm() {
                            val intent = Intent()
                            intent.putExtra("data", areaBean as Serializable)
                            setResult(RESULT_OK, intent)
                            finish()
                        }

                        // Cancelling sets no result and leaves the activity open.
                        override fun onCancel() {
                        }
                    })
                    setTitle(getString(R.string.hint))
                    setContent(
                        String.format(
                            getString(R.string.area_code_hint),
                            if (PublicUtils.getCurrentLanguage() == "zh") areaBean.zh else areaBean.en
                        )
                    )
                    isShowCancel(true)
                    show()
                }
            } else {
                val intent = Intent()
                intent.putExtra("data", areaBean as Serializable)
                this@AreaCodeActivity.setResult(RESULT_OK, intent)
                this@AreaCodeActivity.finish()
            }
        }
    }

    companion object {
        private const val TAG: String = "AreaCodeActivity"

        /**
         * The caller receives the chosen AreaBean under "data" in its result for the given
         * requestCode.
         */
        fun start(context: Activity, requestCode: Int, phoneCode: String, isShowHint: Boolean) {
            val intent = Intent(context, AreaCodeActivity::class.java).apply {
                putExtra("phoneCode", phoneCode)
                putExtra("isShowHint", isShowHint)
            }
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Assigned in initView; initData and initListener use it, so they must run after initView.
     */
    private lateinit var adapter: AreaCodeAdapter
    private var isShowHint: Boolean = false
}
