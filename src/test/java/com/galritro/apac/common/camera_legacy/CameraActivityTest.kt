/*
 * Robolectric tests of CameraActivity. JpegCamera hands back set bytes as the taken picture, and
 * BusyCamera makes opening fail. start() launches the activity and waits until the preview is in
 * place. capture() loads the bytes, taps capture, fires the auto focus callback and lets delayed
 * work run. The tests check what the activity does with photos: the size and count limits,
 * deletion, the result intents, picture size and quality, open failure, rotation, and releasing
 * the camera on pause.
 */
package com.galritro.apac.common.camera_legacy

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import com.galritro.apac.common.R
import com.galritro.apac.messaging.TestDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The device's camera, delivering [picture] as its JPEG (the stock shadow's is empty). */
@Implements(Camera::class)
class JpegCamera : ShadowCamera() {
    /**
     * Shared by every JpegCamera; capture() sets it before each tap, and it starts empty.
     */
    companion object {
        var picture = ByteArray(0)
    }

    /**
     * Only the JPEG callback fires, at once and with picture; the shutter and raw callbacks are
     * ignored.
     */
    @Implementation
    public override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) =
        jpeg!!.onPictureTaken(picture, null)
}

/** A camera that cannot be opened. */
@Implements(Camera::class)
class BusyCamera {
    companion object {
        @JvmStatic
        @Implementation
        fun open(): Camera = throw RuntimeException("busy")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JpegCamera::class])
class CameraActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Set by the open-failure test before start(), so start() skips Camera.open(0), which would
     * throw under BusyCamera.
     */
    private var busy = false

    /**
     * A real 64x48 JPEG at quality 90; once rotated, the photo is expected to decode as 48 wide by
     * 64 high.
     */
    private val jpeg = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @After
    fun tearDown() = TestDevice.shutDown(app)

    /**
     * Advances the main looper clock by millis and runs what falls due; 0 runs only tasks already
     * due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun start(vararg extras: Pair<String, Any>): CameraActivity {
        // Shadow cameras share their parameters (auto focus by default): four picture sizes.
        if (!busy) Camera.open(0).parameters.set("picture-size-values", "320x240,640x480,1024x768,1600x1200")
        val intent = Intent(app, CameraActivity::class.java).putExtras(bundleOf(*extras))
        val activity = Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
        val frame = activity.findViewById<FrameLayout>(R.id.cameraPreview)
        // Polls up to 200 times, sleeping 10 ms and idling the looper each round, until the
        // preview frame has a child. Later rounds do nothing, and the final idle runs whatever was
        // posted once it appeared.
        for (i in 1..200) if (frame.childCount == 0) Thread.sleep(10).also { idle() }
        idle()
        return activity
    }

    private fun capture(activity: CameraActivity, data: ByteArray = jpeg) {
        JpegCamera.picture = data
        tap(activity, R.id.captureButton)
        // Fires the auto focus callback as successful, so the activity goes on to take the picture
        // with JpegCamera's bytes.
        camera(activity).let { shadowOf(it).invokeAutoFocusCallback(true, it) }
        // 1.5 s of looper time lets the delayed steps after the picture complete before the caller
        // checks files and views.
        idle(1500)
    }

    /**
     * Reads the activity's private mCamera by reflection; the pause test expects it null after
     * release.
     */
    private fun camera(activity: CameraActivity) = ReflectionHelpers.getField<Camera>(activity, "mCamera")

    private fun tap(activity: CameraActivity, id: Int) = activity.findViewById<View>(id).performClick().also { idle() }

    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /**
     * Saved photos are the files in filesDir whose names start with camera_; files from earlier
     * starts in the same test remain.
     */
    private fun photos(activity: CameraActivity) = activity.filesDir.listFiles()!!.filter { it.name.startsWith("camera_") }

    private fun thumbs(activity: CameraActivity) = activity.findViewById<LinearLayout>(R.id.imagePreviewContainer)

    /**
     * With a max count of "1": 1,500,001 bytes is refused with the too-big message and nothing
     * stored. The small JPEG is then saved as camera_<digits>.jpg and decodes 48x64, so width and
     * height are swapped, and one thumbnail shows. The accept button becomes visible, and a second
     * capture tap shows the limit message.
     */
    @Test
    fun captureKeepsRotatedPhotosUpToTheLimitAndRefusesBigOnes() {
        val activity = start(CameraActivity.EXTRA_ATTACHMENT_PHOTO_MAX_COUNT to "1")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.header_btn_accept).visibility)
        capture(activity, ByteArray(1_500_001))
        assertEquals(app.getString(R.string.photo_too_big_message), message())
        assertEquals(0, photos(activity).size + thumbs(activity).childCount)
        capture(activity)
        val file = photos(activity).single()
        assertTrue(file.name.matches(Regex("camera_\\d+\\.jpg")))
        val bitmap = BitmapFactory.decodeFile(file.path)
        assertEquals(listOf(48, 64, 1), listOf(bitmap.width, bitmap.height, thumbs(activity).childCount))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.header_btn_accept).visibility)
        tap(activity, R.id.captureButton)
        assertEquals(app.getString(R.string.photo_limit_reached_message), message())
    }

    /**
     * Tapping the only thumbnail asks to delete it. Yes removes both the file and the thumbnail
     * and hides accept again, after which notes reports that no photo was taken.
     */
    @Test
    fun yesToTheThumbnailsQuestionDeletesThePhoto() {
        val activity = start()
        capture(activity)
        thumbs(activity).getChildAt(0).performClick()
        assertEquals(app.getString(R.string.delete_photo_confirm), message())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, photos(activity).size + thumbs(activity).childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.header_btn_accept).visibility)
        tap(activity, R.id.header_btn_notes)
        assertEquals(app.getString(R.string.no_photo_taken), message())
    }

    /**
     * Accept returns PHOTO_RESULT_ACCEPT with the file name, its byte length and the external id
     * 42 echoed back. Notes after two captures returns the two newest names: sorted, since names
     * from the first start stay in filesDir. It also returns "," for two empty notes and the count
     * as the string "2". Back returns PHOTO_RESULT_BACK and finishes.
     */
    @Test
    fun acceptNotesAndBackFinishWithTheirResults() {
        var activity = start(CameraActivity.EXTRA_EXTERNAL_ID to 42L)
        capture(activity)
        tap(activity, R.id.header_btn_accept)
        var result = shadowOf(activity).resultIntent
        val file = photos(activity).single()
        assertEquals(listOf(CameraActivity.PHOTO_RESULT_ACCEPT, file.name, file.length().toInt(), 42L),
            listOf(shadowOf(activity).resultCode, result.getStringExtra(CameraActivity.EXTRA_PHOTO_URI),
                result.getIntExtra(CameraActivity.EXTRA_PHOTO_SIZE, 0), result.getLongExtra(CameraActivity.EXTRA_EXTERNAL_ID, 0)))
        activity = start(CameraActivity.EXTRA_ATTACHMENT_PHOTO_MAX_COUNT to "2")
        capture(activity)
        capture(activity)
        tap(activity, R.id.header_btn_notes)
        result = shadowOf(activity).resultIntent
        assertEquals(listOf(CameraActivity.PHOTO_RESULT_NOTES, photos(activity).map { it.name }.sorted().takeLast(2).joinToString(","), ",", "2"),
            listOf(shadowOf(activity).resultCode, result.getStringExtra(CameraActivity.EXTRA_ATTACHMENT_PHOTO_NAMES),
                result.getStringExtra(CameraActivity.EXTRA_ATTACHMENT_PHOTO_NOTES), result.getStringExtra(CameraActivity.EXTRA_ATTACHMENT_PHOTO_COUNT)))
        activity = start()
        tap(activity, R.id.header_btn_back)
        assertEquals(CameraActivity.PHOTO_RESULT_BACK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    /**
     * The supported widths are 320, 640, 1024 and 1600. "320,240" picks 320, "640x480" 640,
     * "LARGE" 1600 and unreadable "huge" 1024. Quality 0 becomes 65, while 80 is kept as given.
     */
    @Test
    fun cameraUsesTheNearestWidthAndValidQuality() {
        for ((resolution, width) in listOf("320,240" to 320, "640x480" to 640, "LARGE" to 1600, "huge" to 1024)) {
            val parameters = camera(start(CameraActivity.EXTRA_PHOTO_RESOLUTION to resolution, CameraActivity.EXTRA_PHOTO_QUALITY to 0)).parameters
            assertEquals(listOf(width, 65), listOf(parameters.pictureSize.width, parameters.jpegQuality))
        }
        assertEquals(80, camera(start(CameraActivity.EXTRA_PHOTO_QUALITY to 80)).parameters.jpegQuality)
    }

    /**
     * The open failure shows the error text followed by the exception's message "busy", and OK
     * finishes the activity.
     */
    @Test
    @Config(shadows = [BusyCamera::class])
    fun aCameraThatCannotOpenShowsTheErrorAndFinishes() {
        busy = true
        val activity = start()
        assertEquals(app.getString(R.string.camera_service_error_message) + "busy", message())
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rotationFollowsModelAndOrientationAndEncodingKeepsLeadingEmpties() {
        // Portrait rotation depends on the model: robolectric 90, N635 270, GT1 0. Landscape is
        // (rotation + 270) % 360, for example 90 gives 0 and 0 gives 270.
        for ((model, rotation) in listOf("robolectric" to 90, "N635" to 270, "GT1" to 0)) {
            ShadowBuild.setModel(model)
            assertEquals(listOf(rotation, (rotation + 270) % 360), listOf(Configuration.ORIENTATION_PORTRAIT,
                Configuration.ORIENTATION_LANDSCAPE).map { CameraActivity.getCameraRotation(app, it) })
        }
        // Entries are joined with commas and empty ones are kept, including a leading empty entry.
        assertEquals(",a,,b", CameraActivity.encodeStringArray(arrayOf("", "a", "", "b")))
    }

    @Test
    fun aCameraOpenedAfterPauseIsReleasedAndOpensAgainOnResume() {
        // AsyncTask work is held until runAll(), so the camera opening after setup and after
        // resume happens at a known point in the test.
        val tasks = PausedExecutorService().also { ShadowPausedAsyncTask.overrideExecutor(it) }
        Camera.open(0).parameters.set("picture-size-values", "320x240")
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup().pause()
        tasks.runAll()
        idle()
        assertNull(camera(controller.get()))
        controller.resume()
        tasks.runAll()
        idle()
        // After pause the field is null, meaning the camera was released; resume opens a camera
        // that is not released.
        assertFalse(shadowOf(camera(controller.get())).isReleased)
    }
}
