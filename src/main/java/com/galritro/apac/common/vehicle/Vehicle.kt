package com.galritro.apac.common.vehicle

/** A vehicle of the company, as the back end's vehicle look-up returns it. */
data class Vehicle(
    var id: Long = 0,
    var name: String? = null,
    var registration: String? = null
)
