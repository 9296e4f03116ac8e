/*
 * Shows a server-hosted agreement page in a WebView, chosen by webKey and the current locale. init
 * reads the intent extras, initView builds the URL from them and configures the WebView, and
 * loadData installs a client and starts the load, so initView needs init to have run first. When
 * opened with isRead, a bottom button stays disabled until the page fits the view or is scrolled
 * to within 10 px of its end. Tapping the button swaps between the user agreement and the privacy
 * policy. Once both have been confirmed, the activity posts an event and closes.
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

import androidx.core.content.ContextCompat

import com.calvadex.commonui.R
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.dialog.RequestDialog
import com.calvadex.commonutils.event.CommonEvent
import com.calvadex.commonutils.network.RetrofitHttp
import com.calvadex.commonutils.utils.BusUtils
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.PublicUtils

import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : BaseActivity(){
    private var url = ""
    private var webKey = ""
    private var title = ""
    // When true, the read bar is shown and its button starts disabled on every load.
    private var isRead = false
    // These two flags only ever go from false to true; the click handler finishes the activity as
    // soon as both are true.
    private var isReadPrivacyPolicy = false
    private var isReadUserAgreement = false

    companion object{
        private const val TAG = "WebActivity"
        /**
         * The extra keys match the ones init reads back; leaving isRead at its default of false
         * hides the read bar entirely.
         */
        fun start(context: Context,webKey:String,title:String,isRead:Boolean=false){
            val intent = Intent(context,WebActivity::class.java)
            intent.putExtra("webKey",webKey)
            intent.putExtra("title",title)
            intent.putExtra("isRead",isRead)
            context.startActivity(intent)
        }
    }



    override fun setLayoutViewId(): Int =R.layout.activity_web


    // Set in initView before the first getUrl call; getUrl reads it for the locale query.
    private var language = ""

    override fun init() {
        // Missing extras become empty strings, so an empty webKey still builds a URL ending in
        // agreement/ followed by the locale query.
        webKey = intent.getStringExtra("webKey")?:""
        title = intent.getStringExtra("title")?:""
        isRead = intent.getBooleanExtra("isRead",false)
    }

    override fun initView() {
        PublicUtils.setAndroidNativeLightStatusBar(this, false)
        baseTitleView.visibility = View.VISIBLE
        language = PublicUtils.getCurrentLanguage()
        // Must come after the language lookup above, because getUrl embeds language.
        url = getUrl(webKey)
        val webSettings = web_view.settings
        webSettings.builtInZoomControls = true //设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        loadData()
    }

    // Also called from the button handler after url, title and webKey change, so it reapplies the
    // title and button state and installs a fresh client before loading.
    private fun loadData(){
        RequestDialog.show(this)
        titleTv.text = title
        if (isRead){
            read_layout.visibility = View.VISIBLE
            // Each reload disables the button again, so each document has to be scrolled through
            // separately.
            read_btn.background = ContextCompat.getDrawable(this,R.drawable.selector_skip_grey_btn)
            read_btn.isEnabled = false
        }else{
            read_layout.visibility = View.GONE
        }
        web_view.webViewClient = object : WebViewClient(){
            // Loading the link in this same view and returning true keeps navigation inside the
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url ?: "")
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                RequestDialog.dismiss(this@WebActivity)
                // Posted so the measurement runs after the pending layout pass.
                view?.post(Runnable {
                    // A measure spec of 0 is UNSPECIFIED, so measuredHeight is the height the
                    // content asks for rather than the view's on-screen height.
                    view.measure(0, 0)
                    val htmlContentHeight: Int = view.measuredHeight
                    var viewHeight: Int = view.height
                    if (htmlContentHeight <= viewHeight) {//不能滚动
                        read_btn.background = ContextCompat.getDrawable(this@WebActivity,R.drawable.selector_skip_btn)
                        read_btn.isEnabled = true
                    } else{
                        // Both heights are captured once, here. With content 2000 and view 1200,
                        // the button turns on once t reaches 791, since 2000 - (1200 + 791) = 9 <
                        // 10.
                        web_view.setOnCustomScrollChangeListener { l, t, oldl, oldt ->
                            //上滑-滑到底部的时候
                            if (htmlContentHeight - (viewHeight + t) < 10) {
                                read_btn.background = ContextCompat.getDrawable(this@WebActivity,R.drawable.selector_skip_btn)
                                read_btn.isEnabled = true
                            }
                        }
                    }
                })
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // An untrusted certificate is never accepted and the user is not asked
                // (WebViewClient docs): the load is cancelled.
                RequestDialog.dismiss(this@WebActivity)
                handler?.cancel()
                Kit.showErrorToast(R.string.internet_error)
            }

        }
        web_view.loadUrl(url)
    }

    private fun getUrl(webKey:String):String{
        // With webKey Privacy_Policy and language en this gives BASE_URL +
        // others/agreement/Privacy_Policy?locale=en.
        return "${RetrofitHttp.BASE_URL}others/agreement/${webKey}?locale=${language}"
    }

    override fun initListener() {
        read_btn.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Starting on User_Agreement, the first tap sets isReadUserAgreement and loads
                // Privacy_Policy. The second tap takes the else branch, sets isReadPrivacyPolicy,
                // and with both flags true posts CommonEvent(37, null) and finishes. Any other key
                // goes to the else branch on the first tap.
                if (webKey == "User_Agreement"){
                    url = getUrl("Privacy_Policy")
                    title = getString(R.string.privacy_policy)
                    webKey = "Privacy_Policy"
                    isReadUserAgreement = true
                }else{
                    url = getUrl("User_Agreement")
                    title = getString(R.string.user_agreement)
                    webKey = "User_Agreement"
                    isReadPrivacyPolicy = true
                }
                if (isReadUserAgreement && isReadPrivacyPolicy){
                    BusUtils.post(CommonEvent(37,null))
                    finish()
                }else{
                    loadData()
                }
            }
        })
    }
}
