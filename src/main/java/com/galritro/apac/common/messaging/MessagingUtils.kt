/*
 * Parses a JSON route-to payload, formats it as display text and starts navigation to a
 * coordinate. Navigation prefers the dedicated package when it is installed, otherwise opens a
 * maps web URL, and shows a toast when nothing can handle that URL.
 */
package com.galritro.apac.common.messaging

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.galritro.apac.common.R
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.ui.showToast
import org.json.JSONObject
import timber.log.Timber

/**
 * Missing string fields become empty strings, and no GPS object gives 0.0 coordinates, but a GPS
 * object lacking Lat or Lng gives NaN from optDouble. Input that is not a JSON object throws
 * JSONException.
 */
fun convertRouteToMessage(input: String): RouteToMessage {
    val json = JSONObject(input)
    val gpsObject = json.optJSONObject("GPS")
    return RouteToMessage(
            json.optString("routeToAddress"),
            json.optString("message"),
            gpsObject?.optDouble("Lat") ?: 0.0,
            gpsObject?.optDouble("Lng") ?: 0.0
    )
}

fun getRouteToMessageBody(context: Context?, message: String): String {
    val routeToMessage = convertRouteToMessage(message)
    // Without a context the string resource cannot be read, so a fixed English layout is used
    // instead.
    return if (context != null) {
        context.getString(R.string.route_to_message_body, routeToMessage.routeToMessage, routeToMessage.message)
    } else {
        "Address: ${routeToMessage.routeToMessage} \n\n ${routeToMessage.message}"
    }
}

fun launchNavigation(context: Context, lat: Double, lon: Double) {
    val utils = Utils(context)

    // FLAG_ACTIVITY_NEW_TASK is set on both paths so a non-Activity context can start them, and
    // setting the package pins this intent to the installed app.
    if (utils.isApplicationInstalled("com.galritro.apac.smartnav3d")) {
        // Sygic expects longitude before latitude
        val smartNavUri = "com.sygic.aura://coordinate|$lon|$lat|drive"
        Timber.i("Starting Sygic : $smartNavUri ")
        val sygicIntent = Intent(Intent.ACTION_VIEW, Uri.parse(smartNavUri))
        sygicIntent.`package` = "com.galritro.apac.smartnav3d"
        sygicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(sygicIntent)
    } else {
        val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=$lat,$lon"))
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Timber.i("Sending map intent : $mapIntent")

        // Checking for a handler first avoids ActivityNotFoundException.
        if (mapIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(mapIntent)
        } else {
            showToast(context, context.getString(R.string.no_navigation_app), Toast.LENGTH_LONG)
        }
    }
}
