package com.calvadex.commonui.data

import com.calvadex.commonui.network.bean.NewsBean
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * 消息通知
 */
class NewsTypeToken : TypeToken<ArrayList<NewsBean>>()
