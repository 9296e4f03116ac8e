/*
 * Holds the generic type ArrayList<GearSettingBean> for Gson.
 */
package com.calvadex.commonui.data

import com.calvadex.commonui.network.bean.GearSettingBean
import com.google.gson.reflect.TypeToken

class GearConfigTypeToken: TypeToken<ArrayList<GearSettingBean>>() {
}
