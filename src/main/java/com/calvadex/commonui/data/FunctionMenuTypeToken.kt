/*
 * Holds the generic type ArrayList<FunctionMenuBean> for Gson deserialization.
 */
package com.calvadex.commonui.data

import com.calvadex.commonutils.network.bean.FunctionMenuBean
import com.google.gson.reflect.TypeToken

class FunctionMenuTypeToken: TypeToken<ArrayList<FunctionMenuBean>>() {
}
