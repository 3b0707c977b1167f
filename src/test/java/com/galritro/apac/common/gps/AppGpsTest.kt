/*
 * Robolectric tests of AppGps, the App's appGPS instance. A callback registered in setUp collects
 * every fix and movement it passes on. The shadow LocationManager feeds standalone fixes and NMEA,
 * while broadcasts and a package install play the tracking app's part. The JSON body of
 * MsgProtocol's MFT request shows what a record carries. The static last fix and last NMEA time
 * persist between tests, so setUp clears them first.
 */
package com.galritro.apac.common.gps

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import com.galritro.apac.common.location.GPSListener
import com.galritro.apac.common.location.MovementListener
import com.galritro.apac.messaging.App
import com.galritro.apac.messaging.TestDevice
import com.galritro.apac.messaging.network.MsgProtocol
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.time.Duration

/**
 * Package whose install or removal switches AppGps between standalone and tracking mode.
 */
private const val TRACKING = "com.galritro.apac.tracking"

@RunWith(RobolectricTestRunner::class)
class AppGpsTest {

    private val app = RuntimeEnvironment.getApplication() as App
    private val gps get() = app.appGPS
    private val fixes = ArrayList<GpsData>()
    private val moves = ArrayList<MovementData>()
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        // Cleared so that a fix or NMEA time left by an earlier test cannot make currentGps()
        // valid.
        AppGps.lastGPSLocation = null
        AppGps.lastNMEATime = -1
        gps.registerCallback(object : GpsNotify {
            override fun onGPS(gpsData: GpsData) { fixes.add(gpsData) }
            override fun onMovement(movementData: MovementData) { moves.add(movementData) }
        })
    }

    @After
    fun tearDown() = TestDevice.shutDown(app)

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A fresh GPS fix at fixed coordinates, 90° bearing, 12.34 m altitude and 10 m/s; age makes it
     * that many milliseconds old.
     */
    private fun fix(age: Long = 0) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = -33.8688212; longitude = 151.2092957; bearing = 90f; altitude = 12.34; speed = 10f
        time = System.currentTimeMillis() - age
    }

    /**
     * Builds an MFT request and parses its body as JSON, to read the GPS and Odo fields a record
     * carries.
     */
    private fun record() = JSONObject(String(MsgProtocol(app).msgMFTReq("x").body!!))

    /**
     * Changes the package manager and sends the matching package broadcast, so AppGps's receiver
     * sees the change.
     */
    private fun tracking(installed: Boolean) {
        val pm = shadowOf(app.packageManager)
        if (installed) pm.installPackage(PackageInfo().apply { packageName = TRACKING }) else pm.removePackage(TRACKING)
        app.sendBroadcast(Intent(if (installed) Intent.ACTION_PACKAGE_ADDED else Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$TRACKING")))
        idle()
    }

    /**
     * No location listener exists until the fine location permission is granted and 5 s pass. The
     * GGA sentence gives 8 satellites and HDOP 1.26, recorded as 1.3. Lat and Lng are rounded to 6
     * places, Alt to 12.3, and 10 m/s is recorded as Spd 36 (km/h). Odo stays 0 without tracking.
     * After destroy, listeners are gone and no fixes arrive.
     */
    @Test
    fun standaloneFixAndNmeaGoIntoCallbacksAndRecordsUntilDestroy() {
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        idle(5)
        locations.simulateNmeaMessage("\$GPGGA,123519,4807.038,N,01131.000,E,1,08,1.26,545.4,M,46.9,M,,*47", System.currentTimeMillis())
        locations.simulateLocation(fix())
        idle(1)
        assertTrue(fixes.last().isValid)
        assertEquals("""{"Lat":-33.868821,"Lng":151.209296,"Dir":90,"NSat":8,"HDOP":1.3,"Alt":12.3,"Spd":36}""",
            record().getJSONObject("GPS").toString())
        assertEquals(0.0, record().getDouble("Odo"), 0.0)
        gps.destroy()
        fixes.clear()
        idle(2)
        assertTrue(locations.getLocationUpdateListeners().isEmpty() && fixes.isEmpty())
    }

    /**
     * Installing tracking starts its TrackingActivity and leaves no LocationManager listener, as
     * fixes and movement then come by broadcast. After lastGpsReceivedAt is pushed back by 6 s,
     * tracking mode ends within 4 s and AppGps registers itself as the location listener again.
     */
    @Test
    fun trackingBroadcastsGoToCallbacksUntilTheyStop() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tracking(true)
        assertEquals("$TRACKING.TrackingActivity", shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        val data = GpsData(fix(), 7, 1.1f).apply { source = GpsData.SOURCE_TRACKING }
        app.sendBroadcast(Intent(GPSListener.ACTION_GPS).putExtra(GpsData.EXTRA_GALRITRO_GPS_DATA, data))
        app.sendBroadcast(Intent(MovementListener.ACTION_MOVEMENT).putExtra(MovementData.EXTRA_GALRITRO_MOVEMENT_DATA, MovementData(true, 5)))
        idle()
        assertEquals(7, fixes.single().numSatellites)
        assertTrue(moves.single().isMoving)
        assertEquals(7, record().getJSONObject("GPS").getInt("NSat"))
        idle(4)
        assertTrue(gps.trackingEnabled)
        gps.lastGpsReceivedAt -= 6000
        idle(4)
        assertFalse(gps.trackingEnabled)
        assertEquals(listOf(gps), locations.getLocationUpdateListeners())
    }

    /**
     * A fix with the tracking source turns tracking mode on even with the package absent; a
     * package-removed broadcast turns it off.
     */
    @Test
    fun trackingFixInStandaloneAndPackageChangesSwitchMode() {
        app.sendBroadcast(Intent(GPSListener.ACTION_GPS).putExtra(GpsData.EXTRA_GALRITRO_GPS_DATA,
            GpsData(fix(), 7, 1.1f).apply { source = GpsData.SOURCE_TRACKING }))
        idle()
        assertTrue(gps.trackingEnabled)
        tracking(false)
        assertFalse(gps.trackingEnabled)
    }

    @Test
    fun odometerReadsTheTrackingProviderInKm() {
        // The provider answers any query with DISTANCE 12345.
        ShadowContentResolver.registerProviderInternal(OdometerData.CONTENT_URI.authority, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("DISTANCE")).apply { addRow(arrayOf(12345L)) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // Before tracking is active, odo is 0.0.
        assertEquals(0.0, gps.odo, 0.0)
        tracking(true)
        // 12345 becomes 12.345 in the record, and getOdoString() gives it with two decimals,
        // "12.35".
        assertEquals(12.345, record().getDouble("Odo"), 1e-9)
        assertEquals("12.35", gps.getOdoString())
    }

    /**
     * With no fix, currentGps() is invalid. A 61 s old fix is invalid even with fresh NMEA. A
     * fresh fix is valid with 0 satellites and HDOP 99 while NMEA is fresh, and invalid once NMEA
     * is 61 s old. Without the NMEA check, 4 satellites at HDOP 4 pass; 3 satellites, HDOP 4.1 or
     * a null location fail. A null location gives null fields, NSat 0, HDOP 99 and Spd -1.
     */
    @Test
    fun validityNeedsFreshFixAndNmeaOrEnoughSatellitesAndLowHdop() {
        assertFalse(AppGps.currentGps().isValid)
        AppGps.lastGPSLocation = GpsData(fix(61000), 0, 99f)
        AppGps.lastNMEATime = System.currentTimeMillis()
        assertFalse(AppGps.currentGps().isValid)
        AppGps.lastGPSLocation = GpsData(fix(), 0, 99f)
        assertTrue(AppGps.currentGps().isValid)
        AppGps.lastNMEATime -= 61000
        assertFalse(AppGps.currentGps().isValid)
        assertEquals(listOf(true, false, false, false), listOf(GpsData(fix(), 4, 4f), GpsData(fix(), 3, 1f),
            GpsData(fix(), 5, 4.1f), GpsData(null, 8, 1f)).map { it.isValid })
        assertEquals("""{"Lat":null,"Lng":null,"Dir":null,"NSat":0,"HDOP":99,"Alt":null,"Spd":-1}""",
            GpsData.createLocationJSON(null).toString())
    }

    /**
     * A $..GGA sentence of any talker yields satellites and HDOP, 12 and 0.8 here. RMC yields
     * null, as do empty satellite and HDOP fields, a non-numeric HDOP, a missing leading $, or too
     * few fields.
     */
    @Test
    fun nmeaParseTakesOnlyGgaWithNumbers() {
        assertEquals(Pair(12, 0.8f), parseNMEA("\$GNGGA,1,2,N,3,E,1,12,0.8,5,M,4,M,,*47"))
        listOf("\$GPRMC,1,A,2,N,3,E,0,0,4,,,A*6A", "\$GPGGA,1,2,N,3,E,0,,,,M,,M,,*66", "\$GPGGA,1,2,N,3,E,1,08,x,5",
            "GPGGA,1,2,N,3,E,1,08,0.9,5", "\$GPGGA,1,2").forEach { assertNull(it, parseNMEA(it)) }
    }
}
