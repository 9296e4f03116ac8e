/*
 * Immutable battery and mileage record; as a data class it compares by value.
 */
package com.calvadex.commonui.network.bean

data class BatteryBean(
        val consumePower: Int,
        val date: Int,
        val id: Int,
        val imei: String,
        val ridingMileage: Int,
        val scooterPower: String,
        val totalMileage: String
)
