/*
 * Holds the generic type ArrayList<BatteryBean> so Gson can build typed list elements.
 */
package com.calvadex.commonui.data

import com.calvadex.commonui.network.bean.BatteryBean
import com.google.gson.reflect.TypeToken

class ElectricityStatisticsTypeToken: TypeToken<ArrayList<BatteryBean>>() {
}
