/*
 * Shows one notification, taken from the starting intent and chosen by its type extra, as a dialog
 * with a title, header, body and two buttons. The driver's press, or an expired alert countdown,
 * becomes a broadcast limited to the notification's own package. newIntent writes the extras that
 * onCreate reads back. Both kinds share startCountdown and the single timer field, which each
 * answer path and onDestroy cancel, so a late tick cannot answer again. Generic alerts also send
 * their optional PendingIntent handlers, and messages echo the whole notification back with the
 * button name.
 */
package com.galritro.apac.common.drivernotification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galritro.apac.common.R
import com.galritro.apac.common.drivernotification.models.GenericAlertNotification
import com.galritro.apac.common.drivernotification.models.MessagingNotification
import com.galritro.apac.common.messaging.MessagingType
import com.galritro.apac.common.messaging.getRouteToMessageBody

import timber.log.Timber

/**
 * Shows a [MessagingNotification] or a [GenericAlertNotification] as a dialog over whatever is on
 * screen, and broadcasts the driver's answer to the notification's package.
 */
class NotificationDialogActivity : AppCompatActivity() {

    /**
     * Lets the answer methods and onDestroy cancel the running timer, and stays null when no
     * countdown was started.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Read once in onCreate and used both for the outside-touch setting and by onBackPressed.
     */
    private var cancelable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView for the dialog style to
        // reach the window.
        setTheme(R.style.NotificationDialogTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_dialog)

        cancelable = intent.getBooleanExtra(EXTRA_CANCELABLE, false)
        setFinishOnTouchOutside(cancelable)
        // A missing ticker keeps the activity's default title.
        intent.getStringExtra(EXTRA_TICKER)?.let { title = it }

        // A missing or unknown type matches neither branch, leaving the layout's default texts and
        // buttons with no listeners.
        when (intent.getStringExtra(EXTRA_TYPE)) {
            // The data extra is required here: when it is absent, the !! throws and onCreate
            // fails.
            TYPE_GENERIC_ALERT -> showGenericAlert(intent.getParcelableExtra(EXTRA_DATA)!!)
            TYPE_MESSAGING -> showMessagingNotification(intent.getParcelableExtra(EXTRA_DATA)!!)
        }
    }

    private fun showGenericAlert(alert: GenericAlertNotification) {
        Timber.d("Showing alert ${alert.notificationId} for ${alert.packageName}")
        findViewById<TextView>(R.id.notificationTitleTxt).text = alert.title
        findViewById<TextView>(R.id.notificationHeaderTxt).text = alert.header
        findViewById<TextView>(R.id.notificationBodyTxt).text = alert.body
        val okBtn = findViewById<Button>(R.id.notificationOkBtn)
        okBtn.text = alert.okText
        // Both buttons broadcast, send that button's handler if it is set, then close the dialog.
        okBtn.setOnClickListener { answerAlert(alert, ALERT_ACCEPT, alert.okHandler) }
        val cancelBtn = findViewById<Button>(R.id.notificationCancelBtn)
        cancelBtn.text = alert.cancelText
        cancelBtn.setOnClickListener { answerAlert(alert, ALERT_CANCEL, alert.cancelHandler) }

        // An intent countdown above zero wins over the alert's own, so intent 0 with alert 30000
        // gives 30 seconds and intent 10000 gives 10 seconds.
        val countdown = intent.getLongExtra(EXTRA_COUNTDOWN, 0L).takeIf { it > 0L } ?: alert.countdown
        // Running out answers with COUNTDOWN_FINISH and sends no handler.
        startCountdown(countdown) { answerAlert(alert, COUNTDOWN_FINISH, null) }
    }

    private fun showMessagingNotification(notification: MessagingNotification) {
        Timber.d("Showing message ${notification.childId} for ${notification.packageName}")
        // dateTime is epoch milliseconds, shown with date and time in the device's locale.
        val date = DateUtils.formatDateTime(this, notification.dateTime, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        findViewById<TextView>(R.id.notificationTitleTxt).text = "${notification.appName}  $date"
        findViewById<TextView>(R.id.notificationHeaderTxt).text = notification.subject
        // ROUTE_TO messages have their body rebuilt by getRouteToMessageBody, and every other type
        // shows the raw message text.
        findViewById<TextView>(R.id.notificationBodyTxt).text =
                if (notification.type == MessagingType.ROUTE_TO) getRouteToMessageBody(this, notification.message) else notification.message

        val okBtn = findViewById<Button>(R.id.notificationOkBtn)
        okBtn.text = notification.positiveBtnIntent
        okBtn.setOnClickListener { answerMessage(notification, BUTTON_POSITIVE) }
        val cancelBtn = findViewById<Button>(R.id.notificationCancelBtn)
        cancelBtn.text = notification.negativeBtnIntent
        cancelBtn.setOnClickListener { answerMessage(notification, BUTTON_NEGATIVE) }

        // A message's countdown comes only from the intent, and when it runs out the dialog just
        // closes without broadcasting an answer.
        startCountdown(intent.getLongExtra(EXTRA_COUNTDOWN, 0L)) { finish() }
    }

    /** Runs [onDone] after [millis] (nothing when not above zero), showing the seconds left if asked. */
    private fun startCountdown(millis: Long, onDone: () -> Unit) {
        if (millis <= 0L) return
        val countdownTxt = findViewById<TextView>(R.id.notificationCountdownTxt)
        // The countdown text is made visible only on request, but onTick updates it either way.
        if (intent.getBooleanExtra(EXTRA_SHOW_COUNTDOWN, false)) countdownTxt.visibility = View.VISIBLE
        // Ticks each second, and the seconds shown are truncated, so 4999 ms left shows 4.
        countDownTimer = object : CountDownTimer(millis, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                countdownTxt.text = getString(R.string.countdown_seconds, (millisUntilFinished / 1000L).toInt())
            }

            override fun onFinish() = onDone()
        }.start()
    }

    private fun answerAlert(alert: GenericAlertNotification, action: String, handler: PendingIntent?) {
        countDownTimer?.cancel()
        // The action is the package name with the answer appended and no separator, for example
        // a.b followed by ALERT_ACCEPT, and setPackage keeps delivery to that package.
        sendBroadcast(Intent("${alert.packageName}$action")
                .setPackage(alert.packageName)
                .putExtra(EXTRA_NOTIFICATION_ID, alert.notificationId))
        // The handler is sent after the broadcast and before finish, and a null handler is
        // skipped.
        handler?.send()
        finish()
    }

    private fun answerMessage(notification: MessagingNotification, button: String) {
        countDownTimer?.cancel()
        // Unlike alerts, messages use one fixed action and carry the whole notification and the
        // button name as extras.
        sendBroadcast(Intent(ACTION_ANSWER)
                .setPackage(notification.packageName)
                .putExtra(EXTRA_DATA, notification)
                .putExtra(EXTRA_BUTTON, button))
        finish()
    }

    /** Back only closes a cancelable dialog. */
    override fun onBackPressed() {
        // Without cancelable, back is ignored, so the driver has to press a button or wait for a
        // countdown, if one runs, to close the dialog.
        if (cancelable) super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancels a pending countdown so its onDone cannot broadcast or finish after the activity
        // is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    companion object {
        const val TYPE_MESSAGING = "com.galritro.messaging.notification"
        const val TYPE_GENERIC_ALERT = "com.galritro.generic.alert.notification"

        /** Broadcast (to the notification's package) when a messaging notification's button is pressed. */
        const val ACTION_ANSWER = "com.galritro.notification.dialog.answer"
        const val EXTRA_DATA = "com.galritro.notification.data"
        const val EXTRA_BUTTON = "com.galritro.notification.button"
        const val BUTTON_POSITIVE = "positive"
        const val BUTTON_NEGATIVE = "negative"

        /** Generic alert answers are broadcast as the package name followed by one of these. */
        const val ALERT_ACCEPT = "com.galritro.generic.alert.accept"
        const val ALERT_CANCEL = "com.galritro.generic.alert.cancel"
        const val COUNTDOWN_FINISH = "com.galritro.notification.dialog.countdown.finish"
        const val EXTRA_NOTIFICATION_ID = "com.galritro.user.force.logged.off.message.id"

        private const val EXTRA_TYPE = "com.galritro.notification.type"
        private const val EXTRA_TICKER = "com.galritro.notification.ticker"
        private const val EXTRA_CANCELABLE = "com.galritro.notification.cancelable"
        private const val EXTRA_COUNTDOWN = "com.galritro.notification.countdown"
        private const val EXTRA_SHOW_COUNTDOWN = "com.galritro.notification.show.countdown"

        /**
         * The intent that shows [notification] ([type] is [TYPE_MESSAGING] or [TYPE_GENERIC_ALERT]).
         * [ticker] becomes the window title; a [countdown] above zero (milliseconds) overrides the
         * alert's own. [playSound], [keepScreenOn] and [showWhenLocked] are taken from the callers
         * but not used by this plain dialog. It carries FLAG_ACTIVITY_NEW_TASK, so a service or the
         * application can start it.
         */
        @JvmStatic
        @JvmOverloads
        fun newIntent(context: Context, type: String, notification: Parcelable, ticker: String? = null,
                      playSound: Boolean = false, cancelable: Boolean = false, keepScreenOn: Boolean = false,
                      showWhenLocked: Boolean = false, countdown: Long = 0L, showCountdown: Boolean = false): Intent {
            // Every extra is written each time, so a null ticker is stored as null and read back
            // as no title change.
            return Intent(context, NotificationDialogActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_TYPE, type)
                    .putExtra(EXTRA_DATA, notification)
                    .putExtra(EXTRA_TICKER, ticker)
                    .putExtra(EXTRA_CANCELABLE, cancelable)
                    .putExtra(EXTRA_COUNTDOWN, countdown)
                    .putExtra(EXTRA_SHOW_COUNTDOWN, showCountdown)
        }
    }
}
