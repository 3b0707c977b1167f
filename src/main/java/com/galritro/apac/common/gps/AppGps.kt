/*
 * Supplies GPS fixes and movement data to registered GpsNotify callbacks, from either an external
 * tracking app or the device's own GPS. In tracking mode, fixes and movement arrive through
 * GPSListener and MovementListener, and a check every four seconds switches to standalone mode
 * once no fix has come for more than five seconds. In standalone mode, LocationManager fixes and
 * NMEA satellite/HDOP values are stored in the shared companion state, and a runnable pushes
 * currentGps() to callbacks every second. A package broadcast receiver switches modes when the
 * tracking app is installed or removed, and destroy() undoes all listeners, runnables and the
 * receiver.
 */
package com.galritro.apac.common.gps

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.GpsStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.OnNmeaMessageListener
import android.os.Build
import android.os.Bundle
import android.os.Handler

import androidx.core.content.ContextCompat

import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.location.GPSListener
import com.galritro.apac.common.location.LocationUpdateCallback
import com.galritro.apac.common.location.MovementListener
import com.galritro.apac.common.location.MovementUpdateCallback

import timber.log.Timber

/** Five seconds represented by milliseconds. */
const val FIVE_SECONDS = 5 * 1000L

/** One second represented by milliseconds. */
const val ONE_SECOND = 1000L

class AppGps(private val ctx: Context, private val internalGpsEnabled: Boolean) : LocationListener {

    companion object {

        /**
         * Falls back to a GpsData with no location and invalid satellite/HDOP values when nothing
         * is stored; validity is only updated when a location exists.
         */
        @JvmStatic
        fun currentGps(): GpsData {
            var gpsData = lastGPSLocation ?: GpsData(null, GpsData.NUM_SATELLITES_INVALID, GpsData.HDOP_INVALID)
            gpsData?.let {
                val location = it.location
                // Example: a fix 30 s old with the last NMEA 70 s old is marked invalid, since
                // 70000 exceeds GPS_VALID_AGE of 60000.
                if (location != null) {
                    // valid only while both the fix and the last NMEA sentence are recent
                    if (System.currentTimeMillis() - location.time <= GPS_VALID_AGE && System.currentTimeMillis() - lastNMEATime <= GPS_VALID_AGE) {
                        it.setIsValid(true)
                    } else {
                        it.setIsValid(false)
                    }
                }
            }
            return gpsData
        }

        val GPS_VALID_AGE = 60000L

        /**
         * At -1 the NMEA age is huge, so fixes stay invalid until an NMEA sentence or a tracking
         * update sets this.
         */
        var lastNMEATime = -1L

        var lastGPSLocation: GpsData? = null
    }

    private var locationManager: LocationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    val UPDATE_TIME_INTERVAL: Long = ONE_SECOND

    val GPS_VALID_AGE: Long = 60000

    val TRACKING_TIMEOUT: Long = FIVE_SECONDS

    /**
     * Checks every 4000 ms against a 5000 ms timeout: with the last fix at 0, the check at 4000
     * reschedules and the one at 8000 falls back to standalone.
     */
    val TRACKING_TIMEOUT_CHECK_INTERVAL: Long = FIVE_SECONDS - ONE_SECOND

    var lastGpsReceivedAt: Long = -1

    var lastMovementReceivedAt: Long = -1

    var lastHdop: Float = GpsData.HDOP_INVALID

    var lastNumSat: Int = GpsData.NUM_SATELLITES_INVALID

    var lastMovementData: MovementData? = null

    var trackingEnabled: Boolean = false

    /**
     * Holds an OnNmeaMessageListener on API 24+ or a GpsStatus.NmeaListener below it, so it is
     * typed Any and cast when removed.
     */
    var nmeaListener: Any? = null

    /**
     * Created with no Looper argument, so it binds to the constructing thread's looper, where
     * every posted runnable here runs.
     */
    var handler: Handler = Handler()

    /**
     * Built once on the first standalone start and reused, so removeCallbacks always matches the
     * posted instance.
     */
    private var standaloneLocationSender: Runnable? = null

    // ================== LISTENERS ==================

    private val gpsCallbacks: ArrayList<GpsNotify> = ArrayList()

    /**
     * Adding the same callback twice makes it notified twice; removal drops one occurrence.
     */
    fun registerCallback(gpsNotify: GpsNotify) {
        gpsCallbacks.add(gpsNotify)
    }

    fun unRegisterCallback(gpsNotify: GpsNotify) {
        gpsCallbacks.remove(gpsNotify)
    }

    /**
     * Notifies callbacks in registration order on whatever thread delivered the data.
     */
    private fun fireGPSCallbacks(gpsData: GpsData) {
        for (gpsNotify: GpsNotify in gpsCallbacks) {
            gpsNotify.onGPS(gpsData)
        }
    }

    private fun fireMovementCallbacks(movementData: MovementData) {
        for (gpsNotify: GpsNotify in gpsCallbacks) {
            gpsNotify.onMovement(movementData)
        }
    }

    // ================== LISTENERS ==================

    constructor(context: Context) : this(context, true)

    /**
     * For package broadcasts the scheme-specific part is the package name, so only the tracking
     * package is acted on; removal falls back to standalone only when internal GPS is allowed.
     */
    private val packageInstallListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when {
                "${intent?.data?.encodedSchemeSpecificPart}" == "com.galritro.apac.tracking" -> {
                    when {
                        intent?.action == Intent.ACTION_PACKAGE_ADDED -> {
                            Timber.d("TRACKING JUST GOT INSTALLED")
                            startTracking()
                        }
                        intent?.action == Intent.ACTION_PACKAGE_REMOVED -> {
                            if (internalGpsEnabled) {
                                Timber.d("TRACKING JUST GOT UNINSTALLED")
                                startStandalone()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears trackingEnabled first so the standalone sender keeps re-posting, and cancels the
     * timeout loop.
     */
    private fun startStandalone() {
        Timber.d("STARTING STANDALONE")
        trackingEnabled = false
        handler.removeCallbacks(checkRunnable)
        startLocationManager()
    }

    private fun startTracking() {
        // need to wait 2 seconds if starting up Shell first
        val delay: Long = if (ctx.packageName == "com.galritro.apac.shell") 2000 else 0
        // Set at once, so tracking fixes that arrive during the delay do not start it again.
        trackingEnabled = true
        // Stops standalone updates and resets lastGpsReceivedAt so the first timeout check counts
        // from now, not from an older fix.
        handler.postDelayed(object : Runnable {
            override fun run() {
                Timber.d("STARTING TRACKING SERVICE")
                stopLocationManager()
                lastGpsReceivedAt = System.currentTimeMillis()
                // only want to turn on the full service if we were running an app other than tracking
                if (ctx.packageName != "com.galritro.apac.tracking") {
                    val theIntent = Intent()
                    theIntent.component = ComponentName("com.galritro.apac.tracking", "com.galritro.apac.tracking.TrackingActivity")
                    // NEW_TASK is needed because ctx need not be an Activity.
                    theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    theIntent.putExtra("EXTERNAL_APP", true)
                    ctx.startActivity(theIntent)
                }
                trackingEnabled = true
                scheduleTrackingCheck()
            }
        }, delay)
    }

    private fun scheduleTrackingCheck() {
        handler.postDelayed(checkRunnable, TRACKING_TIMEOUT_CHECK_INTERVAL)
    }

    /**
     * A single instance, so startStandalone can cancel it with removeCallbacks.
     */
    private val checkRunnable = object : Runnable {
        override fun run() {
            checkTrackingTimeout()
        }
    }

    /**
     * The loop ends when tracking is off or internal GPS is disallowed; in the latter case there
     * is no fallback.
     */
    private fun checkTrackingTimeout() {
        if (trackingEnabled && internalGpsEnabled) {
            val timeSinceGPS = System.currentTimeMillis() - lastGpsReceivedAt
            if (timeSinceGPS > TRACKING_TIMEOUT) {
                Timber.d("TRACKING GPS TIMED OUT! STARTING STANDALONE")
                startStandalone()
            } else {
                scheduleTrackingCheck()
            }
        }
    }

    /**
     * Below API 24 the GpsStatus.NmeaListener overload is called through reflection, and failures
     * are only logged. Also cancels the standalone sender and any pending permission retry.
     */
    private fun stopLocationManager() {
        locationManager.removeUpdates(this)
        // Remove older NMEA listeners (if any)
        if (nmeaListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(nmeaListener as OnNmeaMessageListener)
            } else {
                try {
                    val listenerClass = GpsStatus.NmeaListener::class.java
                    val method = LocationManager::class.java.getMethod("removeNmeaListener", listenerClass)
                    method.invoke(locationManager, nmeaListener)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e("Cannot remove NMEA Listener from reflection!" + e.message)
                }
            }
        }
        handler.removeCallbacks(standaloneLocationSender)
        handler.removeCallbacks(permissionsRunnable)
    }

    /**
     * Without fine location permission, retries every five seconds through permissionsRunnable,
     * which calls back here. Calling stopLocationManager first keeps repeated starts from
     * registering listeners twice.
     */
    private fun startLocationManager() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (standaloneLocationSender == null) {
                standaloneLocationSender = object : Runnable {
                    override fun run() {
                        if (!trackingEnabled) {
                            sendLocation()
                            handler.postDelayed(standaloneLocationSender, ONE_SECOND)
                        }
                    }
                }
            }
            // remove older listeners (if any)
            stopLocationManager()
            // A minimum distance of 0 means updates are limited by time alone, about one per
            // second.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_TIME_INTERVAL, 0f, this)

            // NMEA
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nmeaListener = OnNmeaMessageListener { message, timestamp -> proccessNMEA(timestamp, message) }
                locationManager.addNmeaListener(nmeaListener as OnNmeaMessageListener)
            } else {
                nmeaListener = GpsStatus.NmeaListener { timestamp, nmea -> proccessNMEA(timestamp, nmea) }
                try {
                    val listenerClass = GpsStatus.NmeaListener::class.java
                    val method = LocationManager::class.java.getMethod("addNmeaListener", listenerClass)
                    method.invoke(locationManager, nmeaListener)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e("Cannot add NMEA Listener from reflection!" + e.message)
                }
            }
            // end NMEA

            handler.postDelayed(standaloneLocationSender, ONE_SECOND)
        } else {
            Timber.i(">>>> LOCATION PERMISSIONS NOT GRANTED YET WILL CHECK IN 5 SECONDS <<<<")
            handler.postDelayed(permissionsRunnable, FIVE_SECONDS)
        }
    }

    private val permissionsRunnable = object : Runnable {
        override fun run() {
            startLocationManager()
        }
    }

    /**
     * Reads DISTANCE from the first row of the tracking app's provider and divides by 1000, so
     * 12345 gives 12.345; without the app or a row it returns 0.0.
     */
    val odo: Double get() {
        var odo = 0.0
        if (Utils(ctx).isApplicationInstalled("com.galritro.apac.tracking")) {
            Timber.d("TRACKING is installed, Getting odo via content provider")
            val cursor = ctx.contentResolver.query(OdometerData.CONTENT_URI, null, null, null, null)
            if (cursor != null && cursor.moveToNext()) {
                odo = cursor.getLong(cursor.getColumnIndex("DISTANCE")).toDouble()
            }
            cursor?.close()
        } else {
            Timber.d("TRACKING is NOT installed, unable to get odo")
        }
        return (odo / 1000)
    }
    fun getOdoString(): String {
        return GpsData.twoDecimalDigitFormat.format(odo)
    }

    fun destroy() {
        // Tracking listeners are stopped before standalone resources; unregisterReceiver is
        // guarded because it throws if registration had failed.
        gpsListener.destroy()
        movementListener.destroy()
        // Ends standalone mode and every pending runnable: tracking start, timeout check and sender.
        stopLocationManager()
        handler.removeCallbacksAndMessages(null)
        try {
            ctx.unregisterReceiver(packageInstallListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only stores the fix with the latest NMEA satellite count and HDOP; callbacks get it on the
     * sender's next one-second tick.
     */
    override fun onLocationChanged(location: Location?) {
        lastGPSLocation = GpsData(location, lastNumSat, lastHdop)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onProviderDisabled(provider: String?) {
    }

    private fun sendLocation() {
        fireGPSCallbacks(currentGps())
    }

    /**
     * A null sentence or a null parse result keeps the previous satellite count and HDOP, but
     * lastNMEATime is still refreshed.
     */
    private fun proccessNMEA(timestamp: Long, nmea: String?) {
        val stats = nmea?.let { parseNMEA(it) }
        if (stats != null) {
            lastNumSat = stats.first
            lastHdop = stats.second
        }
        lastNMEATime = timestamp
    }

    // ================= TRACKING ===========

    private val gpsListener: GPSListener = GPSListener(ctx)
    private val movementListener: MovementListener = MovementListener(ctx)

    /**
     * Each tracking update refreshes both timestamps, so currentGps and the timeout check treat it
     * as fresh; a null update only refreshes them. A fix with source SOURCE_TRACKING arriving in
     * standalone mode switches to tracking.
     */
    init {
        gpsListener.setCallback(object : LocationUpdateCallback {
            override fun locationUpdated(gpsData: GpsData?) {
                val now = System.currentTimeMillis()
                lastGpsReceivedAt = now
                lastNMEATime = now
                if(gpsData != null) {
                    lastGPSLocation = gpsData
                    if (gpsData.source == "SOURCE_TRACKING" && !trackingEnabled) {
                        // while tracking is not enabled, we just got a tracking GPS
                        Timber.d("RECEIVED GPS FROM TRACKING (WHILE USING STANDALONE)")
                        startTracking()
                    }
                    // push out gps
                    fireGPSCallbacks(gpsData)
                }
            }
        })

        movementListener.setCallback(object: MovementUpdateCallback {
            override fun movementUpdated(movementData: MovementData?) {
                lastMovementReceivedAt = System.currentTimeMillis()
                if(movementData != null) {
                    lastMovementData = movementData
                    // push out movement
                    fireMovementCallbacks(movementData)
                }
            }
        })
    }

    /**
     * Runs after the listeners above are set up. With neither the tracking app nor internal GPS,
     * nothing starts until an install broadcast arrives.
     */
    init {
        // check if Tracking Exists and is installed (Check installation package)
        if (Utils(ctx).isApplicationInstalled("com.galritro.apac.tracking")) {
            Timber.d("TRACKING IS INSTALLED")
            startTracking()
        } else if (internalGpsEnabled) {
            Timber.d("TRACKING IS NOT INSTALLED")
            startStandalone()
        }

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addDataScheme("package")
        try {
            ctx.registerReceiver(packageInstallListener, filter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
