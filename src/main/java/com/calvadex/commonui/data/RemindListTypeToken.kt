/*
 * Gives Gson the full ArrayList<RemindBean> type that RemindListCallback needs.
 */
package com.calvadex.commonui.data

import com.calvadex.commonui.network.bean.RemindBean
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

class RemindListTypeToken : TypeToken<ArrayList<RemindBean>>()
