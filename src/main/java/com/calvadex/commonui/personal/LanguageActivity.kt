/*
 * Lists the app's languages, ticks the one in use, and after the user confirms a different choice
 * stores it and calls AccountManagement.switchLanguage. initData builds the rows and then
 * initLanguage ticks the current language. The "language" value kept through SpUtils is written by
 * initLanguage and read by the click listener to tell a change from a repeat tap. skipType comes
 * from start() and is passed on unchanged.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvadex.commonui.R
import com.calvadex.commonui.network.AccountManagement
import com.calvadex.commonui.network.bean.LanguageBean
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.PromptDialog
import com.calvadex.commonutils.utils.PublicUtils
import com.calvadex.commonutils.utils.SpUtils
import kotlinx.android.synthetic.main.activity_language.*

class LanguageActivity : BaseActivity() {

    private lateinit var adapter: LanguageAdapter

    private var skipType = 0

    override fun init() {
        skipType = intent.getIntExtra("skipType", 0)
    }

    override fun setLayoutViewId(): Int {
        return R.layout.activity_language
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.language_switch)
        language_list.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adapter = LanguageAdapter()
        language_list.adapter = adapter
    }

    override fun initData() {
        val language1 = resources.getStringArray(R.array.language_title_array1)
        val language2 = resources.getStringArray(R.array.language_title_array2)

        // The indexes of language1 drive the loop, so language2 and the language array must each
        // have at least as many entries; index i of all three describes the same language.
        for (index in language1.indices) {
            val language1_ = language1[index]
            val language2_ = language2[index]

            val language_ = PublicUtils.getLanguageArray()[index]

            val languageBean = LanguageBean(language1_, language2_, language_, false)
            adapter.addData(languageBean)
        }

        initLanguage(PublicUtils.getCurrentLanguage())
    }

    // Ticks every item whose code equals language and unticks the rest; on a match the code is
    // also saved under "language". With no match nothing is saved and no row is ticked.
    private fun initLanguage(language: String) {
        adapter.data.forEach {
            if (language == it.language) {
                it.isCheck = true
                SpUtils.putNotSp("language", language)
            } else {
                it.isCheck = false
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun initListener() {
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)

            //判断是否当前语言
            val currentLanguage = SpUtils.getStringNotSp("language")
            // Tapping the language already stored does nothing; only a different one opens the
            // confirm dialog.
            if (item.language != currentLanguage) {
                val conformDialog = PromptDialog(this)
                conformDialog.setTitle(getString(R.string.language_switch))
                conformDialog.setContent(getString(R.string.language_switch_des))
                conformDialog.isShowCancel(true)
                conformDialog.setOnConfirmListener(object : PromptDialog.OnConfirmListener {
                    override fun onConfirm() {
                        // Runs before switchLanguage, so the ticks and the stored key already hold
                        // the new language when it is called; cancel leaves both unchanged.
                        initLanguage(item.language)

                        AccountManagement.switchLanguage(this@LanguageActivity, skipType)
                    }

                    override fun onCancel() {

                    }
                })
                conformDialog.show()
            }
        }
    }

    override fun initSubscribe() {
    }

    companion object{
        private const val TAG = "LanguageActivity"
        fun start(context: Context, skipType: Int){
            val intent = Intent(context, LanguageActivity::class.java)
            intent.putExtra("skipType", skipType)
            context.startActivity(intent)
        }
    }
}
