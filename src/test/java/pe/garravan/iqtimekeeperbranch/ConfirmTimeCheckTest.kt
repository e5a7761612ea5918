/*
 * Drives the time-check confirmation screen under Robolectric, against an AttendanceServer started
 * before each test, with the kiosk set to the central branch and the microphone permission
 * granted. Most tests register Juan's photo for user 2, grant location, place the device a given
 * distance from the branch, and start the screen with a captured photo. They wait for the face
 * match, then tap a button or speak a word, and read the result Intent the screen finishes with.
 * Assertions check the description and suggestion extras and what the server recorded: time checks
 * and capture logs.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import edu.cmu.pocketsphinx.Microphone
import edu.cmu.pocketsphinx.listeningRecognizers
import edu.cmu.pocketsphinx.resetMicrophone
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AttendanceServer

@RunWith(RobolectricTestRunner::class)
class ConfirmTimeCheckTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The registered photo bytes; a different array, such as 9, 9, 9 in the unrecognised-photo
     * test, matches nobody.
     */
    private val photo = byteArrayOf(1, 2, 3, 4, 5)
    /**
     * Both location permissions are granted together, and they are handed back to
     * onRequestPermissionsResult with one grant result per entry.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    private lateinit var server: AttendanceServer

    @Before fun setUp() {
        // A server per test, so the single() and isEmpty() checks below look at the records of
        // this test's marks.
        server = TestSupport.startServer()
        TestSupport.setUpKiosk(TestSupport.central)
        // Lets the screen start its voice recognizer; confirmAfterTheAudioGrant denies this again
        // to test the later grant.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Runs recognizer setup at once and stops recognizers left by earlier tests, so
        // listeningRecognizers() counts only this test's screens.
        resetMicrophone()
    }
    @After fun stop() = TestSupport.stopAll()

    private fun registerJuansPhoto() = TestSupport.registerPhoto(2, photo)
    /**
     * The distance is measured from the central branch: 150 m is accepted, and 250 m ends with
     * "Error de Marcación".
     */
    private fun placeDevice(metres: Double) = TestSupport.placeDevice(TestSupport.central, metres)

    /** Starts the screen with a photo of the given bytes and waits for the face match. */
    private fun confirm(bytes: ByteArray = photo): ConfirmTimeCheckActivity {
        // The photo is written to the same cache file on each call, so it replaces the previous
        // bytes.
        val activity = TestSupport.confirmScreen(File(app.cacheDir, "captured.jpg").apply { writeBytes(bytes) })
        // An unmatched photo finishes the screen instead of showing a name, so either condition
        // ends the wait.
        TestSupport.waitUntil {
            activity.isFinishing || activity.findViewById<TextView>(R.id.employee_name_text_view).text.isNotEmpty()
        }
        return activity
    }

    /** Juan's photo matched, the device [metres] away, then [command] (a tap or a spoken word): the result. */
    private fun mark(metres: Double, command: (ConfirmTimeCheckActivity) -> Unit): Intent {
        registerJuansPhoto()
        // Location is granted before the screen starts, so the tap goes straight to the time
        // check; without it the screen first asks for permission, as in the permission test.
        shadowOf(app).grantPermissions(*location)
        placeDevice(metres)
        val activity = confirm()
        command(activity)
        return resultOf(activity)
    }

    /**
     * Returns a lambda, so it can be passed to mark or applied at once with (activity); the
     * trailing Unit gives it the type (ConfirmTimeCheckActivity) -> Unit.
     */
    private fun tap(button: Int) = { activity: ConfirmTimeCheckActivity -> activity.findViewById<View>(button).performClick(); Unit }

    private fun resultOf(activity: Activity): Intent {
        TestSupport.waitUntil { activity.isFinishing }
        // Successes and errors alike end with RESULT_OK; the outcome is carried only in the
        // extras.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun recognisedPhotoAndCheckInAt150mSendsTheTimeCheckAndWelcomes() {
        val result = mark(150.0) { activity ->
            assertEquals("Juan Pérez", activity.findViewById<TextView>(R.id.employee_name_text_view).text.toString())
            tap(R.id.check_in_button)(activity)
        }

        assertEquals("Bienvenido Juan", result.getStringExtra("description"))
        val check = server.timeChecks().single()
        assertEquals("check_in", check["check_type"])
        assertEquals("2", check["user_id"])
        assertEquals("1", check["branch_office_id"])
        // The time check points at the capture log that the face match created.
        assertEquals(server.captureLogs().single()["id"], check["capture_log_id"])
    }

    @Test
    fun checkOutSaysGoodbyeAndBeyond200mNothingIsSent() {
        // Both marks run against the same server, so its records add up across the loop.
        val cases = listOf(
            Triple(150.0, R.id.check_out_button, "Hasta luego Juan"),
            Triple(250.0, R.id.check_in_button, "Error de Marcación"),
        )
        for ((metres, button, description) in cases) {
            assertEquals(description, mark(metres, tap(button)).getStringExtra("description"))
        }
        // Only check_out was recorded: the 250 m check-in ended the screen without reaching the
        // server.
        assertEquals(listOf("check_out"), server.timeChecks().map { it["check_type"] })
    }

    @Test
    fun unrecognisedPhotoReturnsTheServersDescriptionAndSuggestion() {
        registerJuansPhoto()
        // These bytes were never registered, so confirm() returns once the screen is finishing.
        val result = resultOf(confirm(byteArrayOf(9, 9, 9)))

        assertEquals("Rostro no reconocido", result.getStringExtra("description"))
        // endsWith, because the suggestion can carry text before the server's suggestion.
        assertTrue(result.getStringExtra("suggestion")!!
            .endsWith("Por favor, vuelva a intentarlo mirando de frente a la cámara."))
        // A failed match leaves no capture log.
        assertTrue(server.captureLogs().isEmpty())
    }

    @Test
    fun missingLocationPermissionIsAskedForAndAGrantGoesOnToTheTimeCheck() {
        // Location is not granted here: setUp grants only the microphone.
        registerJuansPhoto()
        placeDevice(150.0)
        val activity = confirm()
        tap(R.id.check_in_button)(activity)
        // Runs the click's posted work so that the permission request is recorded.
        shadowOf(Looper.getMainLooper()).idle()

        val request = shadowOf(activity).lastRequestedPermission
        // The screen asks with code 1000, and the answer below must use that same code.
        assertEquals(1000, request.requestCode)
        assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        assertTrue(server.timeChecks().isEmpty())

        // The shadow grant comes first, so permission checks the activity makes after the callback
        // see the location as granted.
        shadowOf(app).grantPermissions(*location)
        activity.onRequestPermissionsResult(1000, location,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals("Bienvenido Juan", resultOf(activity).getStringExtra("description"))
        assertEquals("check_in", server.timeChecks().single()["check_type"])
    }

    @Test
    fun noNetworkAfterTheFaceMatchGivesErrorDeInternet() {
        val result = mark(150.0) {
            // Null active network info, which haveNetworkConnection reports as no connection; the
            // face match has already passed.
            shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
            tap(R.id.check_in_button)(it)
        }

        assertEquals("Error de Internet", result.getStringExtra("description"))
        assertTrue(server.timeChecks().isEmpty())
    }

    @Test
    fun spokenEntradaAndSalidaStartTheChecksAndOtherWordsDoNothing() {
        // Each word gets a fresh mark at 150 m; the results keep the order of the words.
        val results = listOf("entrada", "salida").map { word ->
            mark(150.0) { activity ->
                TestSupport.waitUntil { Microphone.say("marcar") } // in the grammar: listening goes on
                // "activar" is refused here, so speaking it neither ends the screen nor starts a
                // check.
                assertFalse(Microphone.say("activar")) // the kiosk's wake word, outside this grammar
                assertFalse(activity.isFinishing)
                assertTrue(Microphone.say(word))
            }.getStringExtra("description")
        }

        assertEquals(listOf("Bienvenido Juan", "Hasta luego Juan"), results)
        assertEquals(listOf("check_in", "check_out"), server.timeChecks().map { it["check_type"] })
    }

    /** The screen opened without the microphone permission, granted while it is paused, then resumed. */
    private fun confirmAfterTheAudioGrant(temperature: Boolean): ConfirmTimeCheckActivity {
        // Without the microphone permission the screen asks for it; the answer below uses the
        // request code 5001.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // A controller, so the pause and resume below can be stepped by hand; temperature sets the
        // screen's mode.
        val screen = TestSupport.confirmController(File(app.cacheDir, "captured.jpg").apply { writeBytes(photo) }, temperature).setup()
        val activity = screen.get()
        TestSupport.waitUntil { activity.findViewById<TextView>(R.id.employee_name_text_view).text.isNotEmpty() }
        // The grant arrives while the screen is paused, as when a permission dialog covers it.
        screen.pause()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(5001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Idling after the callback and again after resume runs any setup they posted.
        shadowOf(Looper.getMainLooper()).idle()
        screen.resume()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun aResumeAfterTheAudioGrantKeepsTheFaceMatchAndListensInVoiceModeOnly() {
        registerJuansPhoto()
        shadowOf(app).grantPermissions(*location)
        placeDevice(150.0)

        val voice = confirmAfterTheAudioGrant(temperature = false)
        // Exactly one recognizer: the grant and the resume together start no second one.
        assertEquals(1, listeningRecognizers())
        tap(R.id.check_in_button)(voice)
        assertEquals("Bienvenido Juan", resultOf(voice).getStringExtra("description"))
        // One capture log, so the resume did not repeat the face match.
        assertEquals(1, server.captureLogs().size)

        confirmAfterTheAudioGrant(temperature = true)
        // In temperature mode no recognizer is listening, even after the grant.
        assertEquals(0, listeningRecognizers())
    }

    @Test
    fun anErrorPageInsteadOfTheServersAnswerEndsTheScreenWithAServerError() {
        // The server answers with a page that is not the expected JSON, and the screen ends with
        // the generic server error.
        TestSupport.startErrorPage()
        val result = resultOf(confirm())
        assertEquals("Error en el servidor", result.getStringExtra("description"))
    }
}
