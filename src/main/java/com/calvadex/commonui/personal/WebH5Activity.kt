/*
 * Shows a help page in a WebView, with a loading dialog that stays up until the page finishes or
 * an SSL error cancels the load. initView reads nothing but the title from the intent, derives the
 * page URL from the API base URL plus the current language, sets up the WebView and loads it. The
 * page has no read-confirmation logic.
 */
package com.calvadex.commonui.personal

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils

import kotlinx.android.synthetic.main.activity_web_h5.*

class WebH5Activity : BaseActivity(){
    private var url = ""
    private var title = ""
    private var language = ""

    companion object{
        private const val TAG = "WebH5Activity"
        fun start(context: Context,title:String){
            val intent = Intent(context,WebH5Activity::class.java)
            intent.putExtra("title",title)
            context.startActivity(intent)
        }
    }



    override fun setLayoutViewId(): Int =R.layout.activity_web_h5


    override fun init() {
        title = intent.getStringExtra("title")?:""
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = title
        language = PublicUtils.getCurrentLanguage()
        // Keeps BASE_URL up to the last /CalvaDexCyclingApi/ segment and appends
        // /h5/help.html?lang= and the language. BASE_URL must contain that segment, otherwise
        // lastIndexOf returns -1 and substring throws.
        url = "${RetrofitHttp.BASE_URL.substring(0,RetrofitHttp.BASE_URL.lastIndexOf("/CalvaDexCyclingApi/"))}/h5/help.html?lang=$language"
        // useWideViewPort makes the page's viewport meta tag apply, and loadWithOverviewMode
        // starts zoomed out so the page width fits the screen.
        web_view.settings.run {
            builtInZoomControls = true //设置内置的缩放控件。若为false，则该WebView不可缩放
            javaScriptEnabled = true //设置支持javascript脚本
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        loadData()
    }

    private fun loadData(){
        RequestDialog.show(this)

        web_view.webViewClient = object : WebViewClient(){
            // Links load in this same view, so navigation stays inside the page.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url ?: "")
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The only cleanup on finish: the dialog is dismissed and nothing else about the
                // layout changes.
                RequestDialog.dismiss(this@WebH5Activity)

            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // An untrusted certificate is never accepted and the user is not asked
                // (WebViewClient docs): the load is cancelled.
                RequestDialog.dismiss(this@WebH5Activity)
                handler?.cancel()
                Kit.showErrorToast(R.string.internet_error)
            }

        }
        web_view.loadUrl(url)
    }


}
