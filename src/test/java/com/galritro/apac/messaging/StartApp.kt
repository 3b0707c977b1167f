package com.galritro.apac.messaging

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import timber.log.Timber
import java.io.File
import java.time.Duration

/**
 * The start command (`bash scripts/start.sh`, or `mvn -B test -Dtest=StartApp`): runs the app in
 * its host, Robolectric, the way a device runs it. It provisions the device, lets Robolectric
 * create `App`, launches `ActivityMain` from the manifest, starts each activity the app asks for,
 * and prints the screen whenever it changes, until `-Dstart.seconds` (default 600) run out.
 * Lines appended to the file `-Dstart.input` (default /tmp/app-input) act as the user:
 * `tap <id or text>`, `type <id> <text>`, `back`. `-Dstart.log=true` prints the app's log too,
 * and `-Dstart.device=ID` gives the device another id.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private val activities = ArrayList<Activity>()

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
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activities.add(Robolectric.buildActivity(activityClass(launch.component!!.className), launch).setup().get())
        val input = File(System.getProperty("start.input", "/tmp/app-input"))
        var done = if (input.exists()) input.readLines().size else 0
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("start.seconds") ?: "600").toLong()
        var shown = ""
        while (System.currentTimeMillis() < end && activities.isNotEmpty()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            startRequestedActivities()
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
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            val name = intent.component?.className
            if (name == null) {
                println("INTENT TO ANOTHER APP: $intent ${intent.data ?: ""}")
                continue
            }
            activities.add(Robolectric.buildActivity(activityClass(name), intent).setup().get())
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun activityClass(name: String) = Class.forName(name) as Class<out Activity>

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: activities.last().window.decorView

    private fun act(line: String) {
        println("> $line")
        val words = line.trim().split(" ", limit = 3)
        when (words[0]) {
            "back" -> if (dialog() != null) dialog()!!.dismiss() else activities.last().onBackPressed()
            "tap" -> {
                var view = find(root(), line.trim().substringAfter(" "))
                while (view != null && !view.hasOnClickListeners() && !view.isClickable) view = view.parent as? View
                view?.performClick() ?: println("nothing to tap")
            }
            "type" -> {
                val view = find(root(), words[1])
                val edit = if (view is EditText) view else (view as? ViewGroup)?.let { firstEdit(it) }
                edit?.setText(words.getOrElse(2) { "" }) ?: println("nothing to type in")
            }
            else -> println("unknown command")
        }
    }

    private fun find(view: View, key: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (idName(view) == key || (view is TextView && view.text.toString() == key)) return view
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
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), out)
    }
}
