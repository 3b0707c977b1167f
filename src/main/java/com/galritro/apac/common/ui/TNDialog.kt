package com.galritro.apac.common.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.galritro.apac.common.R
import com.galritro.apac.common.drivernotification.NotificationDialogActivity
import com.galritro.apac.common.drivernotification.models.GenericAlertNotification
import com.galritro.apac.common.login.TNLoginActivity

/** How long [hideLoadingDialog] leaves its info text on screen before dismissing. */
private const val LOADING_INFO_MILLIS = 1000L

/** Shows a message with one button; [onOk] runs when it is pressed. */
@JvmOverloads
fun showMsgDialog(context: Context, title: String?, message: String?, okText: String? = null, onOk: Runnable? = null) {
    // The button dismisses the dialog and then runs onOk. Closing it with back or an outside tap
    // does not run onOk.
    AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(okText ?: context.getString(R.string.ok)) { _, _ -> onOk?.run() }
            .show()
}

/**
 * Shows a yes/no question. The no action comes before the yes action; [onCancel] runs when the
 * dialog is cancelled without an answer; [iconId] 0 shows no icon.
 */
fun showConfirmDialog(context: Context, title: String?, message: String?, yesText: String? = null, noText: String? = null,
                      noAction: Runnable? = null, yesAction: Runnable? = null, onCancel: Runnable? = null, iconId: Int = 0) {
    // A button press dismisses rather than cancels, so onCancel runs only for back or an outside
    // tap, never together with noAction or yesAction.
    AlertDialog.Builder(context)
            .setIcon(iconId)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(yesText ?: context.getString(R.string._yes)) { _, _ -> yesAction?.run() }
            .setNegativeButton(noText ?: context.getString(R.string._no)) { _, _ -> noAction?.run() }
            .setOnCancelListener { onCancel?.run() }
            .show()
}

/**
 * Builds, without showing, a dialog holding [customView] between its message (confirmMsgTxt) and
 * its OK button (customOkBtn); the caller fills both and shows it.
 */
fun showCustomViewDialog(context: Context, title: String?, customView: View): Dialog {
    // With no parent, the root's XML layout params are dropped and the dialog's setView lays the
    // layout out instead.
    val layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom_view, null)
    // customView must not have a parent yet; adding a view that already has one throws
    // IllegalStateException.
    layout.findViewById<FrameLayout>(R.id.customViewContainer).addView(customView)
    val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(layout)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    // Creating it installs the content, so the caller can find its views before showing it.
    dialog.create()
    return dialog
}

/** Shows a progress dialog with [message] that the driver cannot dismiss. */
fun showLoadingDialog(context: Context, message: String?): Dialog {
    val layout = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
    layout.findViewById<TextView>(R.id.loadingMsgTxt).text = message
    // Not cancelable: back and outside taps leave it up, so only a dismiss, as in
    // hideLoadingDialog, closes it.
    return AlertDialog.Builder(context)
            .setView(layout)
            .setCancelable(false)
            .show()
}

/**
 * Closes a loading dialog: with [infoText] it shows that text in place of the progress for a moment
 * first; [onHidden] runs once the dialog is gone.
 */
@JvmOverloads
fun hideLoadingDialog(dialog: Dialog, onHidden: Runnable? = null, infoText: String? = null) {
    // Only null closes at once. An empty infoText still takes the delayed path and shows a blank
    // message for the second.
    if (infoText == null) {
        dialog.dismiss()
        onHidden?.run()
        return
    }
    // Safe calls: a dialog without these views still gets dismissed after the delay, just without
    // the text swap.
    dialog.findViewById<ProgressBar>(R.id.loadingProgress)?.visibility = View.GONE
    dialog.findViewById<TextView>(R.id.loadingMsgTxt)?.text = infoText
    // In this branch onHidden runs on the main thread after LOADING_INFO_MILLIS; in the null
    // branch it runs at once on the caller's thread.
    Handler(Looper.getMainLooper()).postDelayed({
        dialog.dismiss()
        onHidden?.run()
    }, LOADING_INFO_MILLIS)
}

/** Receiver form of [hideLoadingDialog]. */
@JvmName("hideThisLoadingDialog")
fun Dialog.hideLoadingDialog(onHidden: Runnable?, infoText: String?) = hideLoadingDialog(this, onHidden, infoText)

fun showToast(context: Context, text: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(context, text, duration).show()
}

/** The app's menu: opens the driver login. */
fun showAppMenu(activity: Activity) {
    // The list has a single item, so the clicked index is ignored.
    AlertDialog.Builder(activity)
            .setTitle(activity.applicationInfo.loadLabel(activity.packageManager))
            .setItems(arrayOf(activity.getString(R.string.driver_login))) { _, _ ->
                activity.startActivity(Intent(activity, TNLoginActivity::class.java))
            }
            .show()
}

/**
 * Tells the driver that the service [serviceCode] is disabled ([message] or a default text). It is
 * shown by [NotificationDialogActivity], so it stays up after the calling activity finishes; its
 * Retry button sends [relaunch].
 */
fun showServiceDisabledDialog(context: Context, serviceCode: String, message: String?, relaunch: PendingIntent) {
    // The service code serves as both the notification id and the header.
    val alert = GenericAlertNotification(
            targetId = null,
            notificationId = serviceCode,
            packageName = context.packageName,
            title = context.getString(R.string.service_disabled_title),
            header = serviceCode,
            body = message ?: context.getString(R.string.service_disabled_msg, serviceCode),
            countdown = 0L,
            okHandler = relaunch,
            cancelHandler = null,
            okText = context.getString(R.string.retry),
            cancelText = context.getString(R.string.close),
            confirmationCode = null)
    context.startActivity(NotificationDialogActivity.newIntent(context, NotificationDialogActivity.TYPE_GENERIC_ALERT, alert))
}
