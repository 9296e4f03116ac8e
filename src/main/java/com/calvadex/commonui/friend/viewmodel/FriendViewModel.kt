/*
 * Connects the friend screens to FriendRepository: most operations pass an OnResultListener and
 * wrap the outcome in a MyResult, holding either the success payload or an error id, then put it
 * in that operation's LiveData. localSearch is the exception: it filters a list the caller passes
 * in and never calls the repository. Values are set with LiveData.value, which must run on the
 * main thread, so the repository's callbacks have to arrive there. Each new result replaces the
 * previous one, so observers see only the latest.
 */
package com.calvadex.commonui.friend.viewmodel

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calvadex.commonui.data.FriendRepository
import com.calvadex.commonui.network.bean.ApplicationBean
import com.calvadex.commonui.network.bean.FanBean
import com.calvadex.commonui.network.bean.FriendsBean
import com.calvadex.commonutils.network.MyResult
import com.calvadex.commonutils.network.OnResultListener
import com.calvadex.commonutils.network.bean.User

class FriendViewModel(private val repository: FriendRepository) :
    ViewModel() {

    /**
     * 好友列表
     */
    private val _getFriendsListResult = MutableLiveData<MyResult<ArrayList<FriendsBean>>>()

    /**
     * The getter returns the MutableLiveData object itself, so observers can also write to it;
     * every public result property here follows the same pattern.
     */
    val getFriendsListResult: MutableLiveData<MyResult<ArrayList<FriendsBean>>> get() = _getFriendsListResult


    /**
     * 删除好友
     */
    private val _deleteFriendsResult = MutableLiveData<MyResult<Int>>()

    /**
     * The Int is passed through from the repository unchanged; its meaning is set there.
     */
    val deleteFriendsResult: MutableLiveData<MyResult<Int>> get() = _deleteFriendsResult


    /**
     * 本地搜索好友列表
     */
    private val _localSearchFriendsListResult = MutableLiveData<MyResult<ArrayList<FriendsBean>>>()

    val localSearchFriendsListResult: MutableLiveData<MyResult<ArrayList<FriendsBean>>> get() = _localSearchFriendsListResult



    /**
     * 好友申请列表
     */
    private val _getFriendsApplicationListResult = MutableLiveData<MyResult<ArrayList<ApplicationBean>>>()

    val getFriendsApplicationListResult: MutableLiveData<MyResult<ArrayList<ApplicationBean>>> get() = _getFriendsApplicationListResult


    /**
     * 同意或拒绝好友请求
     */
    private val _moderateFriendsResult = MutableLiveData<MyResult<Int>>()

    val moderateFriendsResult: MutableLiveData<MyResult<Int>> get() = _moderateFriendsResult


    /**
     * 根据账号搜索好友
     */
    private val _queryFriendsResult= MutableLiveData<MyResult<ArrayList<User>>>()

    val queryFriendsResult: MutableLiveData<MyResult<ArrayList<User>>> get() = _queryFriendsResult


    /**
     * 添加好友
     */
    private val _addFriendsResult= MutableLiveData<MyResult<Int>>()

    val addFriendsResult: MutableLiveData<MyResult<Int>> get() = _addFriendsResult


    /**
     * 粉丝列表
     */
    private val _getFanListResult= MutableLiveData<MyResult<ArrayList<FanBean>>>()

    val getFanListResult: MutableLiveData<MyResult<ArrayList<FanBean>>> get() = _getFanListResult



    /**
     * Calling this again before a reply arrives starts a second request, and whichever reply comes
     * last is the one left in the LiveData.
     */
    fun getFriendsList() {

        repository.getFriendsList(object : OnResultListener<ArrayList<FriendsBean>> {
            override fun onSuccess(result: ArrayList<FriendsBean>) {
                _getFriendsListResult.value = MyResult(success = result)
            }

            // The Throwable is dropped; only the error id reaches the UI.
            override fun onError(id: Int, e: Throwable?) {
                _getFriendsListResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * ids is one string forwarded as it is, with no splitting or checking here.
     */
    fun deleteFriends(ids: String) {
        repository.deleteFriends(ids, object : OnResultListener<Int> {
            override fun onSuccess(result: Int) {
                _deleteFriendsResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _deleteFriendsResult.value = MyResult(error = id)
            }

        })
    }


    /**
     * Matches content as a case-sensitive substring of a friend's nickname, phone or email;
     * friends with a null userVo are skipped, and the input order is kept. Example: content "13",
     * friend A with nickname "Tom13" and phone "1380" is added on the nickname check, then skipped
     * on the phone check because its id is already recorded, giving [A]. An empty content matches
     * every friend with at least one non-empty field. The result is always a success, even when
     * the list is empty.
     */
    fun localSearch(content: String, list: java.util.ArrayList<com.calvadex.commonui.network.bean.FriendsBean>){

            // Collects the ids already added, so a friend matching several fields appears only
            // once.
            var searchIds: java.util.ArrayList<String> = ArrayList()
            var searchList: java.util.ArrayList<com.calvadex.commonui.network.bean.FriendsBean> = ArrayList()

            for (item in list) {

                if (item.userVo != null) {
                    handlerSearch( searchIds, searchList,item.userVo?.nickname, content, item)
                    handlerSearch( searchIds, searchList,item.userVo?.phone, content, item)
                    handlerSearch(searchIds, searchList,item.userVo?.email, content, item)
                }

            }

        _localSearchFriendsListResult.value = MyResult(success = searchList)
    }





    /**
     * The !! cannot throw because TextUtils.isEmpty returns true for null. Dedup goes by item.id,
     * so a second item with an id already seen is left out even if it is a different object.
     */
    private fun handlerSearch(ids:java.util.ArrayList<String>, searchList: java.util.ArrayList<com.calvadex.commonui.network.bean.FriendsBean>, field: String?, keyword: String, item: com.calvadex.commonui.network.bean.FriendsBean) {
        if (!TextUtils.isEmpty(field) && field!!.contains(keyword)) {
            if (!ids.contains(item.id)) {
                ids.add(item.id)
                searchList.add(item)
            }
        }
    }



    fun getFriendsApplicationList() {

        repository.getFriendsApplicationList(object : OnResultListener<ArrayList<ApplicationBean>> {
            override fun onSuccess(result: ArrayList<ApplicationBean>) {
                _getFriendsApplicationListResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getFriendsApplicationListResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * status is forwarded unchanged; this class gives it no meaning.
     */
    fun moderateFriends(id:String, status: Int) {
        repository.moderateFriends(id,status, object : OnResultListener<Int> {
            override fun onSuccess(result:Int) {
                _moderateFriendsResult.value = MyResult(success = result)
            }

            // Inside onError, id is the listener's error id, which hides the method's id
            // parameter.
            override fun onError(id: Int, e: Throwable?) {
                _moderateFriendsResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * Both account and uid are forwarded unchanged; results land in queryFriendsResult.
     */
    fun queryFriends(account: String, uid: String) {
        repository.queryFriends(account,uid, object : OnResultListener<ArrayList<User>> {
            override fun onSuccess(result:ArrayList<User>) {
                _queryFriendsResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _queryFriendsResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * note is the verification text; VerifyApplicationActivity sends it and watches
     * addFriendsResult for the outcome.
     */
    fun addFriends(friendsId: String, note: String) {

        repository.addFriends(friendsId,note, object : OnResultListener<Int> {
            override fun onSuccess(result:Int) {
                _addFriendsResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _addFriendsResult.value = MyResult(error = id)
            }

        })
    }

    /**
     * status is a String here, unlike the Int in moderateFriends, and is forwarded unchanged.
     */
    fun getFanList(status: String) {
        repository.getFanList(status, object : OnResultListener<ArrayList<FanBean>> {
            override fun onSuccess(result:ArrayList<FanBean>) {
                _getFanListResult.value = MyResult(success = result)
            }

            override fun onError(id: Int, e: Throwable?) {
                _getFanListResult.value = MyResult(error = id)
            }

        })
    }



}
