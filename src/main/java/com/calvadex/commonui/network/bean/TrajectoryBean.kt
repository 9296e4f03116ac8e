/*
 * Nullable list of doubles plus two double totals that start at zero.
 */
package com.calvadex.commonui.network.bean

class TrajectoryBean {
    var list: List<Double>? = null
    var mileageTotal: Double = 0.0
    var timeTotal: Double = 0.0
}
