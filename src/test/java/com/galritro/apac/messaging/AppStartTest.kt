package com.galritro.apac.messaging

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galritro.apac.messaging.service.MessagingService
import com.galritro.apac.messaging.ui.ActivityMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestDevice.shutDown(app)

    @Test
    fun launcherOpensTheMessageListAndStartsTheService() {
        assertTrue(app is App)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ActivityMain::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(ActivityMain::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Messages", activity.findViewById<TextView>(R.id.txt_messages_main_page_title).text)
        assertEquals("Create", activity.findViewById<TextView>(R.id.txt_messages_action_btn).text)
        val empty = activity.findViewById<TextView>(R.id.txt_empty_msg)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(app.getString(R.string.no_messages), empty.text)
        assertEquals(MessagingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
