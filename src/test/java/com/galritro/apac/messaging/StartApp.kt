package com.galritro.apac.messaging

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.galritro.apac.common.gps.GpsData
import com.galritro.apac.common.gps.OdometerData
import com.galritro.apac.common.location.GPSListener
import com.galritro.apac.common.service.CommonService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import timber.log.Timber

/** The device's camera: its pictures are the bytes of the file -Dstart.picture (else empty, as stock). */
@Implements(Camera::class)
class FileCamera : ShadowCamera() {
    @org.robolectric.annotation.RealObject
    private lateinit var camera: Camera

    /** Focuses at once (the stock shadow waits for the test to call back). */
    @Implementation
    public override fun autoFocus(callback: Camera.AutoFocusCallback) = callback.onAutoFocus(true, camera)

    @Implementation
    public override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        jpeg?.onPictureTaken(System.getProperty("start.picture")?.let { File(it).readBytes() } ?: ByteArray(0), null)
    }
}

/**
 * The start command (`bash scripts/start.sh`, or `mvn -B test -Dtest=StartApp`): runs the app in
 * its host, Robolectric, the way a device runs it. It provisions the device, lets Robolectric
 * create `App`, launches `ActivityMain` from the manifest, starts each service and activity the
 * app asks for, and prints the screen whenever it changes, until `-Dstart.seconds` (default 600)
 * run out. Lines appended to the file `-Dstart.input` (default /tmp/app-input) act as the user:
 * `tap <id, text or description>`, `type <id> <text>`, `back`, `allow` (the permissions asked);
 * as the host: `broadcast <action> [key=value ...]`, `startservice <class> [action]`; and as the
 * device and the tracking app: `nmea <sentence>`, `fix <lat> <lng>`, `tracking install|remove`,
 * `trackgps <lat> <lng>`, `odo <metres>`, `picture <jpeg file>`. `-Dstart.log=true` prints the
 * app's log too, `-Dstart.device=ID` gives the device another id, and `-Dstart.activity=<class>`
 * with `-Dstart.extras=key=value,key:int=1,key:long=2` starts that activity as another app would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FileCamera::class])
class StartApp {

    private var odometerMetres = 0L

    private val activities = ArrayList<Activity>()
    private val services = HashSet<String>()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("start.log") == "true") {
            ShadowLog.stream = System.out
            Timber.plant(Timber.DebugTree())
        }
        val device = System.getProperty("start.device", TestDevice.DEVICE_ID)
        TestDevice.provision(app, deviceId = device)
        println("APP STARTED: ${app.javaClass.name}, device $device")
        // -Dstart.activity=<class> opens that activity instead of the launcher's, as another app
        // would, with -Dstart.extras=key=value,key:int=1,key:long=2 (String unless typed).
        val launch = System.getProperty("start.activity")?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("start.extras")?.split(",")?.forEach {
            val (key, value) = it.split("=", limit = 2)
            when (key.substringAfter(":", "")) {
                "int" -> launch.putExtra(key.substringBefore(":"), value.toInt())
                "long" -> launch.putExtra(key.substringBefore(":"), value.toLong())
                else -> launch.putExtra(key, value)
            }
        }
        activities.add(Robolectric.buildActivity(activityClass(launch.component!!.className), launch).setup().get())
        val input = File(System.getProperty("start.input", "/tmp/app-input"))
        var done = if (input.exists()) input.readLines().size else 0
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds") ?: "600").toLong()
        var shown = ""
        while (System.currentTimeMillis() < end && activities.isNotEmpty()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startRequestedActivities()
            activities.filter { it.isFinishing }.forEach {
                println("FINISHED ${it.javaClass.simpleName}: result ${shadowOf(it).resultCode} ${shadowOf(it).resultIntent?.let { i -> "${i.action} ${i.extras?.keySet()?.associateWith { k -> i.extras!!.get(k) }}" }}")
            }
            activities.removeAll { it.isFinishing }
            val lines = if (input.exists()) input.readLines() else emptyList()
            lines.drop(done).forEach { act(it) }
            done = lines.size
            val screen = screen()
            if (screen != shown) {
                println(screen)
                shown = screen
            }
        }
        TestDevice.shutDown(app)
    }

    private fun startRequestedActivities() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
            val name = intent.component?.className
            if (name == null) {
                println("INTENT TO ANOTHER APP: $intent ${intent.data ?: ""}")
                continue
            }
            // an activity of another app (e.g. the tracking app's) is not in this run
            if (runCatching { activityClass(name) }.isFailure) {
                println("INTENT TO ANOTHER APP: $intent")
                continue
            }
            activities.add(Robolectric.buildActivity(activityClass(name), intent).setup().get())
        }
        // services the app starts run too, once each (MessagingService publishes what the driver sends)
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            if (!services.add(intent.component!!.className)) continue
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<out Service>
            println("SERVICE STARTED: ${service.simpleName}")
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<out Activity>

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: activities.last().window.decorView

    private fun act(line: String) {
        println("> $line")
        val words = line.trim().split(" ", limit = 3)
        when (words[0]) {
            "back" -> if (dialog() != null) dialog()!!.dismiss() else activities.last().onBackPressed()
            "tap" -> {
                var view = find(root(), line.trim().substringAfter(" "))
                while (view != null && !view.hasOnClickListeners() && !view.isClickable && view.parent !is AdapterView<*>) {
                    view = view.parent as? View
                }
                val list = view?.parent as? AdapterView<*>
                if (list != null) list.performItemClick(view, list.getPositionForView(view), 0)
                else view?.performClick() ?: println("nothing to tap")
            }
            "type" -> {
                val view = find(root(), words[1])
                val edit = if (view is EditText) view else (view as? ViewGroup)?.let { firstEdit(it) }
                edit?.setText(words.getOrElse(2) { "" }) ?: println("nothing to type in")
            }
            // The device's location and the tracking app, which the run stands in for:
            "allow" -> activities.last().let { activity ->
                val request = shadowOf(activity).lastRequestedPermission ?: return println("no permission asked")
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
            }
            // The host and other apps:
            // The host holds the force-logoff permission.
            "broadcast" -> RuntimeEnvironment.getApplication().let { host ->
                shadowOf(host).grantPermissions(CommonService.PERMISSION_FORCE_LOGOFF)
                host.sendBroadcast(Intent(words[1]).apply {
                    words.getOrNull(2)?.split(" ")?.forEach { putExtra(it.substringBefore("="), it.substringAfter("=")) }
                })
            }
            "startservice" -> RuntimeEnvironment.getApplication().startService(
                Intent(words.getOrNull(2)).setClassName(RuntimeEnvironment.getApplication(), words[1]))
            "nmea" -> locations().simulateNmeaMessage(words.drop(1).joinToString(" "), System.currentTimeMillis())
            "fix" -> locations().simulateLocation(location(words))
            "tracking" -> tracking(words[1] == "install")
            "trackgps" -> RuntimeEnvironment.getApplication().sendBroadcast(Intent(GPSListener.ACTION_GPS).putExtra(GpsData.EXTRA_GALRITRO_GPS_DATA,
                    GpsData(location(words), 8, 0.9f).apply { source = GpsData.SOURCE_TRACKING }))
            "odo" -> odometerMetres = words[1].toLong()
            "picture" -> System.setProperty("start.picture", words[1])
            else -> println("unknown command")
        }
    }

    private fun locations() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))

    private fun location(words: List<String>) = Location(LocationManager.GPS_PROVIDER).apply {
        val (lat, lng) = words.drop(1).joinToString(" ").split(" ")
        latitude = lat.toDouble(); longitude = lng.toDouble(); speed = 15f; altitude = 40.0; bearing = 180f
        time = System.currentTimeMillis()
    }

    private fun tracking(installed: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val tracking = "com.galritro.apac.tracking"
        if (installed) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = tracking })
            ShadowContentResolver.registerProviderInternal(OdometerData.CONTENT_URI.authority, object : ContentProvider() {
                override fun onCreate() = true
                override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                    MatrixCursor(arrayOf("DISTANCE")).apply { addRow(arrayOf(odometerMetres)) }
                override fun getType(u: Uri): String? = null
                override fun insert(u: Uri, v: ContentValues?): Uri? = null
                override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
                override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
            })
        } else {
            shadowOf(app.packageManager).removePackage(tracking)
        }
        app.sendBroadcast(Intent(if (installed) Intent.ACTION_PACKAGE_ADDED else Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:$tracking")))
    }

    private fun find(view: View, key: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (idName(view) == key || (view is TextView && view.text.toString() == key) || (view !is TextView && view.contentDescription?.toString() == key)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), key)?.let { return it }
        return null
    }

    private fun firstEdit(group: ViewGroup): EditText? {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is EditText) return child
            if (child is ViewGroup) firstEdit(child)?.let { return it }
        }
        return null
    }

    private fun idName(view: View): String =
        if (view.id == View.NO_ID) "" else try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" }

    private fun screen(): String {
        val out = StringBuilder("==== SCREEN: ${activities.lastOrNull()?.javaClass?.simpleName}\n")
        activities.lastOrNull()?.let { describe(it.window.decorView, out) }
        dialog()?.let { out.append("---- DIALOG\n"); describe(it.window!!.decorView, out) }
        ShadowToast.getTextOfLatestToast()?.let { out.append("---- LAST TOAST: $it\n") }
        return out.toString()
    }

    private fun describe(view: View, out: StringBuilder) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            out.append("  [${view.javaClass.simpleName} ${idName(view)}] ${view.text}\n")
        } else if (view !is TextView && view.contentDescription != null) {
            out.append("  [${view.javaClass.simpleName} ${idName(view)}] (${view.contentDescription})\n")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }
}
