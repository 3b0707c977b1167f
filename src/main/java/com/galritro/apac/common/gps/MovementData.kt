package com.galritro.apac.common.gps

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * What the tracking app broadcasts about the vehicle's movement, under [EXTRA_GALRITRO_MOVEMENT_DATA].
 */
@Parcelize
data class MovementData(
    val isMoving: Boolean,
    /** Time of the report, in milliseconds. */
    val time: Long
) : Parcelable {

    companion object {
        /**
         * Extra key shared with the tracking app; both sides must use this exact string.
         */
        const val EXTRA_GALRITRO_MOVEMENT_DATA = "com.galritro.movementdata"
    }
}
