/*
 * Shows one non-cancelable upgrade dialog and updates it as the upgrade moves on. The dialog, its
 * views, the context, the download helper and the listener all live in fields of one shared
 * object. initUpgradeProgress must run first, because it fills the lateinit fields and views that
 * the other methods read. setUpgradeProgress then reports packages sent out of upAllPack().size,
 * setDealProgress switches to a 0–100 stage display, setUpgradeSuccess shows the end state, and
 * dismissUpgradeProgress closes the dialog.
 */
package com.calvadex.commonui.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvadex.commonui.R
import com.calvadex.commonutils.utils.download.FileDownloadUtils
import java.text.NumberFormat
import java.util.Locale

object UpgradeProcessDialog {

    /**
     * Cleared by dismissUpgradeProgress; the view fields below keep their last references until
     * the next init.
     */
    private var upgradeDialog: AlertDialog?=null

    private var updatingLayout: LinearLayout?=null
    private var upgradeProgress:ProgressBar?=null
    private var packProgressTv:TextView?=null
    private var percentageTv:TextView?=null
    private var successImg:ImageView?=null
    private var cancelTv:TextView?=null



    private lateinit var fileDownloadUtils: FileDownloadUtils
    private lateinit var  listener: OnUpdateListener
    private var upgradeTag="";
    private var titleTv:TextView?=null
    lateinit var context:Context

    /**
     * Inflates the layout, binds the views, puts name in the title and shows the dialog. Back and
     * outside taps cannot cancel it, so the cancel text is the only way out, and it goes to
     * listener.onCancel().
     */
    fun initUpgradeProgress(context: AppCompatActivity, fileDownloadUtils: FileDownloadUtils, listener: OnUpdateListener,name:String) {
        UpgradeProcessDialog.fileDownloadUtils = fileDownloadUtils
        UpgradeProcessDialog.listener = listener
        UpgradeProcessDialog.context=context
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        val viewRoot = context.layoutInflater.inflate(R.layout.upgrade_process_layout, null, false)

        updatingLayout=viewRoot.findViewById<View>(R.id.upgrading_layout) as LinearLayout
        upgradeProgress = viewRoot.findViewById<View>(R.id.upgrade_progress) as ProgressBar
        packProgressTv=viewRoot.findViewById<View>(R.id.tx_pack_progress) as TextView
        titleTv=viewRoot.findViewById<View>(R.id.upgrade_title_tv) as TextView
        percentageTv=viewRoot.findViewById<View>(R.id.tx_percentage) as TextView
        successImg=viewRoot.findViewById<View>(R.id.upgrade_success_img) as ImageView
        cancelTv=viewRoot.findViewById<View>(R.id.cancel_btn) as TextView
        // The bar counts packages, so its max is the package count and setUpgradeProgress can pass
        // the package number in unchanged.
        upgradeProgress?.max= fileDownloadUtils.upAllPack().size
        upgradeProgress?.progress = 0
        builder.setView(viewRoot)
        builder.setCancelable(false)
        // 设置要显示的信息

        upgradeTag=name
        titleTv!!.text= String.format(context.getString(R.string.upgrading_title),name)
        cancelTv!!.setOnClickListener {
            UpgradeProcessDialog.listener.onCancel()
        }

        upgradeDialog = builder.create()

        upgradeDialog?.show()
    }

    /**
     * Writes pack out of the total and, when resendTimes is above zero, appends the retry count in
     * brackets.
     */
    fun setUpgradeProgress(pack:Int,resendTimes:Int){
       packProgressTv?.text=String.format(context.getString(R.string.upgrading_package),pack,fileDownloadUtils.upAllPack().size)
       if(resendTimes>0){
           packProgressTv?.text=packProgressTv?.text.toString()+"("+resendTimes+")"
       }
        upgradeProgress?.progress=pack
       val df: NumberFormat = NumberFormat.getInstance(Locale.US)
        df.maximumFractionDigits=2
        // The percentage is rounded to two decimals in US format and then cut at the dot: pack 1
        // of 3 gives 33.333, formatted "33.33", shown "33%".
        val temRes=df.format(pack.toDouble()/fileDownloadUtils.upAllPack().size*100)
        if(temRes.contains(".")) {
            val index = temRes.lastIndexOf(".")
            percentageTv?.text="${temRes.substring(0,index)}%"
        }else{
            percentageTv?.text="${temRes}%"
        }
    }
    /**
     * Stage display used after package sending. Type 1 starts it, hides the package text and
     * rescales the bar to 100. Type 2 shows the boot message, and type 3 sets both bar and text to
     * value percent. Types 4 and 5 show a check result or final result, where value 0 means
     * success and any other value failure. Other types change only the title.
     */
    fun setDealProgress(type:Int,value:Int){
        titleTv!!.text= String.format(context.getString(R.string.upgrading_upload_title),upgradeTag)
        when(type){
            1->{
                percentageTv?.text=context.getString(R.string.upgrading_beging)
                packProgressTv?.visibility=View.GONE
                upgradeProgress?.max=100;
            }
            2->{
                percentageTv?.text=context.getString(R.string.upgrading_to_boot)
            }
            3->{
                upgradeProgress?.progress=value
                percentageTv?.text="$value%";
            }
            4->{
                percentageTv?.text=String.format(context.getString(R.string.upgrading_check_result),if(value==0) context.getString(R.string.success) else context.getString(R.string.fail))
            }
            5->{
                percentageTv?.text=String.format(context.getString(R.string.upgrading_result),if(value==0) context.getString(R.string.success) else context.getString(R.string.fail))
            }
            else ->{

            }
        }
    }
    /**
     * The cancel text is relabelled confirm but keeps its click listener, so tapping it still
     * calls onCancel().
     */
    fun setUpgradeSuccess(){
        updatingLayout!!.visibility=View.GONE
        successImg!!.visibility=View.VISIBLE
        titleTv!!.setText(R.string.upgrade_success)
        cancelTv!!.setText(R.string.confirm)
    }
    /**
     * A second call does nothing, since the reference is cleared after dismissing.
     */
    fun dismissUpgradeProgress(){
        if (upgradeDialog != null) {
            if (upgradeDialog!!.isShowing) {
                upgradeDialog!!.dismiss()
            }
            upgradeDialog = null
        }
    }

    interface OnUpdateListener {
        fun onCancel()
    }
}
