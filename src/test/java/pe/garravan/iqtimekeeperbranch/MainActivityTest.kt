/*
 * Drives the kiosk's main screen under Robolectric, with a back camera as id 0 and a front camera
 * as id 1, and with the microphone, camera and storage permissions granted. startKiosk builds the
 * activity and triggers the preview surface callback, which starts the camera. The tests check the
 * branch title, the clock, photo capture from the check mark, two blinks or the "marcar" word, and
 * the extras passed to ConfirmTimeCheckActivity. They also check the internet-error dialog and the
 * release of camera and voice on stop. tearDown steps any started controller through pause, stop
 * and destroy.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.util.SparseArray
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.face.Face
import edu.cmu.pocketsphinx.Microphone
import edu.cmu.pocketsphinx.listeningRecognizers
import edu.cmu.pocketsphinx.resetMicrophone
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers
import pe.garravan.iqtimekeeperbranch.util.CameraSource
import pe.garravan.iqtimekeeperbranch.util.CameraSourcePreview
import pe.garravan.iqtimekeeperbranch.util.MessageDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so each use builds the path under the current external storage directory.
     */
    private val photo get() = File(Environment.getExternalStorageDirectory(), "taken_avatar.jpg")

    @Before fun setUp() {
        // Camera ids run from 0, so the front camera comes after a back one.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // The front camera has id 1, and the first test expects id 1 to be the camera opened.
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TestSupport.setUpKiosk(TestSupport.central)
        resetMicrophone()
    }

    // Stopping unregisters the activity from EventBus, which outlives each test.
    @After fun tearDown() {
        // Only tests that started the kiosk have a controller to take down.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /** Opens the kiosk and creates its preview surface, which Robolectric never does by itself. */
    private fun startKiosk(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The preview's first child is its SurfaceView.
        val surface = activity.findViewById<CameraSourcePreview>(R.id.preview).getChildAt(0) as SurfaceView
        val holder = shadowOf(surface).fakeSurfaceHolder
        // The callbacks are copied first, so the list is not walked while a callback changes it.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tapCheckMark(activity: MainActivity) {
        activity.findViewById<View>(R.id.checkmark_button).performClick()
        idle()
    }

    private fun clock(activity: MainActivity) = activity.findViewById<TextView>(R.id.clock_text_view).text.toString()

    /** Title and message of the MessageDialog shown with the tag MainActivity uses. */
    private fun dialogTexts(activity: MainActivity): List<String> {
        // The dialog is found by its fragment tag, modalSession.
        val view = (activity.supportFragmentManager.findFragmentByTag("modalSession") as MessageDialog).view!!
        return listOf(R.id.message_title, R.id.message_text).map { view.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun kioskTakesThePhotoForComparisonAndShowsTheResult() {
        val activity = startKiosk()
        assertEquals("Sede Central", activity.supportActionBar!!.title)
        assertTrue(clock(activity).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // The central branch hides the temperature button, and Miraflores shows it.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.checkTemperature_button).visibility)
        assertFalse(photo.exists())

        tapCheckMark(activity)

        assertTrue(photo.length() > 0)
        val started = shadowOf(activity).nextStartedActivityForResult
        val intent = started.intent
        assertEquals(ConfirmTimeCheckActivity::class.java.name, intent.component!!.className)
        assertEquals(photo, intent.getSerializableExtra("captured_photo"))
        assertEquals(640, intent.getIntExtra("photo_width", 0))
        assertEquals(480, intent.getIntExtra("photo_height", 0))
        // The default is true, so reading false shows that the extra was set to false.
        assertFalse(intent.getBooleanExtra("temperature", true))
        // The photo's own EXIF orientation (0, undefined, for Robolectric's tagless picture).
        val orientation = ExifInterface(photo.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)
        // The two defaults differ, so a missing extra fails this assertion.
        assertEquals(orientation, intent.getIntExtra("exif_orientation", -2))

        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
            Intent().putExtra("description", "Entrada registrada").putExtra("suggestion", "Que tenga un buen día"))
        idle()
        assertEquals(listOf("Entrada registrada", "Que tenga un buen día"), dialogTexts(activity))
    }

    @Test
    fun clockTicksEverySecond() {
        val activity = startKiosk()
        val before = clock(activity)
        Thread.sleep(1000) // the clock reads the real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(before, clock(activity))
        assertTrue(clock(activity).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
    }

    @Test
    fun withoutNetworkTheCheckMarkShowsTheInternetErrorAndComesBack() {
        val activity = startKiosk()
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the check mark fails before anything starts.
        shadowOf(cm).setActiveNetworkInfo(null)

        tapCheckMark(activity)

        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("Error de Internet", dialogTexts(activity)[0])
        // The check mark is shown again and the face icon is hidden, so the kiosk is ready for
        // another try.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.checkmark_button).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.face_detected_image_view).visibility)
    }

    @Test
    fun twoBlinksSeenByTheFaceTrackerTakeThePhoto() {
        val activity = startKiosk()
        val tracker = FaceTracker()
        val open = Face(1, 0.9f, 0.9f)
        val closed = Face(1, 0.1f, 0.1f)
        val detections = Detector.Detections(SparseArray<Face>())

        // One blink is open, then closed, then open again.
        tracker.onNewItem(1, open)
        tracker.onUpdate(detections, closed)
        tracker.onUpdate(detections, open)
        idle()
        assertNull("one blink is not enough", shadowOf(activity).nextStartedActivity)

        tracker.onUpdate(detections, closed)
        tracker.onUpdate(detections, open)
        idle()
        // The second blink sets blinkingDetected and starts the capture.
        assertTrue(activity.blinkingDetected)
        assertEquals(ConfirmTimeCheckActivity::class.java.name,
            shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    private fun nextCapture(activity: MainActivity): Intent {
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ConfirmTimeCheckActivity::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun spokenActivarShowsTheMicrophoneAndMarcarTakesThePhoto() {
        val activity = startKiosk()
        TestSupport.waitUntil { Microphone.say("activar") }
        // After the wake word the microphone icon replaces the check mark.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.microphone).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.checkmark_button).visibility)

        assertTrue(Microphone.say("marcar"))
        idle()
        assertTrue(photo.length() > 0)
        assertFalse(nextCapture(activity).getBooleanExtra("temperature", true))
    }

    @Test
    fun commandsNeedActivarAgainAfterTenSilentSecondsAndTemperaturaTakesTheTemperature() {
        // Miraflores is stored over the central branch from setUp, so its temperature button
        // shows.
        TestSupport.setUpKiosk(TestSupport.miraflores)
        val activity = startKiosk()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.checkTemperature_button).visibility)
        TestSupport.waitUntil { Microphone.say("activar") }
        // Ten silent seconds after the wake word end the listening window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        // Commands are refused until "activar" is heard again.
        assertFalse(Microphone.say("temperatura"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(Microphone.say("activar"))
        assertTrue(Microphone.say("temperatura"))
        idle()
        assertTrue(nextCapture(activity).getBooleanExtra("temperature", false))
    }

    /** The camera the kiosk's CameraSource has open, if any. */
    private fun openCamera(activity: MainActivity): Camera? {
        // Private fields are read by name, so renaming mCameraSource or camera breaks this helper.
        val source = ReflectionHelpers.getField<CameraSource>(activity, "mCameraSource")
        return ReflectionHelpers.getField<Camera?>(source, "camera")
    }

    @Test
    fun stoppingReleasesTheCameraAndVoiceAndResumingBringsBackOneOfEach() {
        val activity = startKiosk()
        controller.pause().resume()
        idle()
        // A pause and resume leaves one recognizer, not two.
        assertEquals(1, listeningRecognizers())

        val camera = openCamera(activity)!!
        controller.pause().stop()
        idle()
        // Stopping releases the camera that was open before.
        assertTrue(shadowOf(camera).isReleased)
        assertEquals(0, listeningRecognizers())

        controller.restart().resume()
        idle()
        // The restart opens a camera that is not released.
        assertFalse(shadowOf(openCamera(activity)!!).isReleased)
        assertEquals(1, listeningRecognizers())
    }

    @Test
    fun kioskOpensWithoutATitleBeforeAnyBranchIsStored() {
        // Clearing every preference removes the stored branch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit()
        val activity = startKiosk()
        assertNull(activity.supportActionBar!!.title)
    }

    @Test
    fun belowApi24ThePhotoGoesWithTheNormalOrientation() {
        val activity = startKiosk()
        val sdk = Build.VERSION.SDK_INT
        // The SDK level is forced to 23 for the tap only, and the finally block restores it so
        // later code sees the real value.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
        try {
            tapCheckMark(activity)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(ExifInterface.ORIENTATION_NORMAL, nextCapture(activity).getIntExtra("exif_orientation", -1))
    }
}
