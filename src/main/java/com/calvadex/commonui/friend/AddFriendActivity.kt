/*
 * Lets the user look up other users either by typing a search term or by scanning a QR code, and
 * lists the matches. Both paths call friendViewModel.queryFriends: typed text goes in the first
 * argument and the scan result goes in the second, each with the other argument empty. The results
 * come back through queryFriendsResult, which fills the adapter and swaps the scan entry for the
 * list. Tapping a match opens FriendsProfileActivity in a mode chosen from the ids passed in by
 * start and the stored own uid.
 */
package com.calvadex.commonui.friend

import android.Manifest
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvadex.commonui.R
import com.calvadex.commonui.data.ViewModelFactory
import com.calvadex.commonui.friend.viewmodel.FriendViewModel
import com.calvadex.commonutils.base.BaseActivity
import com.calvadex.commonutils.qrcode.ScannerActivity
import com.calvadex.commonutils.utils.Kit
import com.calvadex.commonutils.utils.SpUtils
import com.permissionx.guolindev.PermissionX
import kotlinx.android.synthetic.main.activity_add_friend.*

class AddFriendActivity : BaseActivity() {

    // Created on first access, so the ViewModel and its factory are only built once the activity
    // first uses it.
    private val friendViewModel: FriendViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(FriendViewModel::class.java)
    }
    private lateinit var adapter: SearchFriendAdapter
    // Ids of users who count as already added; filled once from the "ids" extra and only read in
    // the item click handler.
    private var ids = ArrayList<String>()

    override fun setLayoutViewId() = R.layout.activity_add_friend

    override fun init() {
        (intent.getSerializableExtra("ids") as ArrayList<String>?)?.let {
            ids.addAll(it)
        }
    }

    override fun initView() {
        baseTitleView.visibility = View.VISIBLE
        titleTv.text = getString(R.string.add_friend)
        search_friend_list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = SearchFriendAdapter()
        search_friend_list.adapter = adapter
    }

    override fun initData() {
    }

    override fun initListener() {
        scan_layout.setOnClickListener {
            // Camera permission is requested on every tap, and the scanner starts only when it is
            // fully granted; request code 1000 is the one onActivityResult checks for.
            PermissionX.init(this)
                .permissions(Manifest.permission.CAMERA)
                .request { allGranted, _, _ ->
                    if (allGranted) {
                        ScannerActivity.start(this, 1000)
                    } else {
                        Kit.showErrorToast(R.string.hint_denied_permission)
                    }
                }
        }

        search_done.setOnClickListener {
            // The search button only shows while the trimmed text is non-empty, so this normally
            // sends a non-empty term.
            friendViewModel.queryFriends(friend_search_et.text.toString().trim(), "")
        }

        friend_search_et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Clearing the text hides the button and the result list and restores the scan entry,
            // while non-empty text only reveals the button and leaves the list as it is until a
            // new result arrives.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().trim().isNotEmpty()) {
                    search_done.visibility = View.VISIBLE
                } else {
                    search_done.visibility = View.GONE
                    search_friend_list.visibility = View.GONE
                    scan_layout.visibility = View.VISIBLE
                }
            }
        })

        // For example, a user whose id is in ids, or equals the uid saved under "sp_uid", opens
        // with mode 1, and anyone else opens with mode 2.
        adapter.setOnItemClickListener { _, _, position ->
            val user = adapter.getItem(position)
            // 1: already a friend or the current user, 2: not a friend yet
            FriendsProfileActivity.start(
                this,
                user,
                if (ids.contains(user.id) || user.id == SpUtils.getStringSp("sp_uid")) 1 else 2
            )
        }
    }

    override fun initSubscribe() {
        // An error only shows a toast and keeps the current rows, while a success replaces all
        // rows and shows the list in place of the scan entry.
        friendViewModel.queryFriendsResult.observe(this, { it ->
            it?.let {
                it.error?.let { tips ->
                    Kit.showErrorToast(tips)
                }
                it.success?.let {
                    adapter.data.clear()
                    adapter.setList(it)
                    search_friend_list.visibility = View.VISIBLE
                    scan_layout.visibility = View.GONE
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for request 1000 with data is used; a missing "resultString" becomes
        // an empty string and is still sent as a query.
        if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
            //返回结果的分支
            val result = data.getStringExtra("resultString") ?: ""
            friendViewModel.queryFriends("", result)
        }
    }

    companion object {
        private const val TAG = "AddFriendActivity"
        /**
         * ids travels as a Serializable extra under "ids", the same key init reads back.
         */
        fun start(context: Context, ids: ArrayList<String>) {
            val intent = Intent(context, AddFriendActivity::class.java)
            intent.putExtra("ids", ids)
            context.startActivity(intent)
        }
    }
}
