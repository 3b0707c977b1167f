package com.galritro.apac.common.vehicle

import com.galritro.apac.common.device.Utils

/** A vehicle of the company, as the back end's vehicle look-up returns it. */
data class Vehicle(
    var id: Long = 0,
    var name: String? = null,
    var registration: String? = null
) {
    /** The display text: a vehicle picked from the drop-down fills the field with it. */
    override fun toString(): String = Utils.getVehicleDisplayText(this)
}
