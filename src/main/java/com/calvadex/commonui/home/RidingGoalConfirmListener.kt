/*
 * Handles the riding-target dialog's clicks, choosing the action by type code: 0 commits the
 * entered mileage and time, 1 opens a mileage pick list and 2 an hour pick list. Committing stores
 * both targets as doubles on the fragment, saves and redisplays them, sends them to the view
 * model, then closes the dialog. Values picked from a list are written back into the dialog's
 * fields with the unit label removed.
 */
package com.calvadex.commonui.home

import android.app.Activity
import android.view.View
import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.RidingGoalDialog
import com.calvadex.commonutils.dialog.SelectTypeWindow
import com.calvadex.commonutils.utils.PublicUtils

/**
 * Items:
 *  骑行日标设定弹框手动点击监听
 */
class RidingGoalConfirmListener(
    private val fragment: VehicleChildFragment1,
    private val dialog: RidingGoalDialog
) : RidingGoalDialog.OnConfirmListener {

    override fun onConfirm(mileage: String, time: String, type: Int, view: View) {
        when (type) {
            0 -> {
                // When isMi() is true, the entered mileage goes through mileToKilometer before
                // parsing, and the same converted text is sent to the view model below.
                fragment.mileageTarget = PublicUtils.toDouble(
                    if (fragment.isMi()) PublicUtils.mileToKilometer(mileage) else mileage
                )
                fragment.timeTarget = PublicUtils.toDouble(time)

                // save
                fragment.saveRideTarget(
                    fragment.deviceBean, "${fragment.mileageTarget}", "${fragment.timeTarget}"
                )
                // update
                fragment.showRideTarget(fragment.deviceBean)

                // The IMEI falls back to an empty string when deviceBean is null, and the three
                // middle arguments are always empty strings.
                fragment.deviceViewModel.saveTargetData(
                    fragment.deviceBean?.imei ?: "",
                    "",
                    "",
                    "",
                    if (fragment.isMi()) PublicUtils.mileToKilometer(mileage) else mileage,
                    time
                )
                // The dialog closes only after the targets are stored, shown and sent.
                fragment.closeRideStartDialog()
            }
            1 -> {
                // The pick list is anchored to the clicked view and titled with the current unit
                // label.
                SelectTypeWindow(
                    fragment.context!! as Activity,
                    view,
                    fragment.mileageArray,
                    if (fragment.isMi()) fragment.getString(R.string.mile)
                    else fragment.getString(R.string.kilometer),
                    fragment.getString(R.string.riding_mileage),
                    object : SelectTypeWindow.SelectTypeWindowCall {
                        override fun typeCall(value: String, pos: Int) {
                            // The selected entry is taken by position from mileageArray rather
                            // than from value, and the kilometre label is stripped before it is
                            // shown.
                            dialog.setMileageValue(
                                fragment.mileageArray[pos].replace(fragment.getString(R.string.kilometer), "")
                            )
                        }
                    },
                    true,
                    0
                )
            }
            2 -> {
                SelectTypeWindow(
                    fragment.context!! as Activity,
                    view,
                    fragment.timeArray,
                    fragment.getString(R.string.hour),
                    fragment.getString(R.string.riding_time),
                    object : SelectTypeWindow.SelectTypeWindowCall {
                        override fun typeCall(value: String, pos: Int) {
                            // The hour label is removed from the selected entry before it fills
                            // the dialog's time field.
                            dialog.setTimeValue(
                                fragment.timeArray[pos].replace(fragment.getString(R.string.hour), "")
                            )
                        }
                    },
                    true,
                    0
                )
            }
        }
    }
}
