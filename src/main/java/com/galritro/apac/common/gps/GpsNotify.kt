package com.galritro.apac.common.gps

/**
 * Receives what [AppGps] pushes out: every fix, and every movement report of the tracking app.
 */
interface GpsNotify {

    /**
     * Called once for each fix pushed by AppGps.
     */
    fun onGPS(gpsData: GpsData)

    fun onMovement(movementData: MovementData)
}
