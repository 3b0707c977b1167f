package com.galritro.apac.common.permissions

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import timber.log.Timber

/**
 * Asks for the runtime permissions the apps need: location, phone state and (API 33+)
 * notifications always, camera, storage and microphone when asked, plus any [extra] ones.
 */
object TNPermissionRequest {

    /** Runs [onDone] at once when all are granted, else after the driver has answered the request. */
    fun requestAppPermissions(activity: ComponentActivity, extra: Array<String>, camera: Boolean, storage: Boolean,
                              microphone: Boolean, onDone: Runnable) {
        val wanted = mutableListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE)
        // From API 33 posting notifications is a runtime permission.
        if (Build.VERSION.SDK_INT >= 33) wanted.add(Manifest.permission.POST_NOTIFICATIONS)
        if (camera) wanted.add(Manifest.permission.CAMERA)
        if (storage) wanted.addAll(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        if (microphone) wanted.add(Manifest.permission.RECORD_AUDIO)
        wanted.addAll(extra)

        // Only permissions not yet granted are asked for, so nobody is prompted when all are held.
        val missing = wanted.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            onDone.run()
            return
        }
        Timber.i("Requesting permissions $missing")
        var launcher: ActivityResultLauncher<Array<String>>? = null
        // Registered without a lifecycle owner, so it works at any time but must be unregistered
        // by hand.
        launcher = activity.activityResultRegistry.register("TNPermissionRequest",
                ActivityResultContracts.RequestMultiplePermissions()) { result ->
            Timber.i("Permission answers $result")
            // Unregistering frees the fixed key for the next request.
            launcher?.unregister()
            // Runs whatever the answers were; callers must check what was granted.
            onDone.run()
        }
        launcher.launch(missing.toTypedArray())
    }
}
