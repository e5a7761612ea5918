/*
 * Covers the Miraflores branch, where the confirm screen takes a temperature reading after a
 * five-second countdown dialog. In the normal mode a check-in goes on to the QuestionActivity
 * survey, and its answers and the reading go with the time check. In temperature mode the reading
 * is registered on its own. Before each test a sensor starts reading 36.5, photo 7, 7, 7 is
 * registered for user 2, the device is placed 50 m from the branch, and all permissions are
 * granted. Later tests cover a missing or empty sensor address, a rejected registration and the
 * survey's recognizer across lifecycle changes.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import edu.cmu.pocketsphinx.Microphone
import edu.cmu.pocketsphinx.listeningRecognizers
import edu.cmu.pocketsphinx.resetMicrophone
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import pe.garravan.iqtimekeeperbranch.adapter.AdapterFragment
import standin.AttendanceServer
import standin.TemperatureSensor

/** A branch with apply_covid: the sensor's temperature after a countdown, and the survey. */
@RunWith(RobolectricTestRunner::class)
class CovidTest {

    private val app = RuntimeEnvironment.getApplication()
    private val photo = byteArrayOf(7, 7, 7)
    private lateinit var server: AttendanceServer
    private lateinit var sensor: TemperatureSensor

    @Before fun setUp() {
        server = TestSupport.startServer()
        // The sensor answers 36.5 until setReading changes it; null makes its answer something
        // other than success.
        sensor = TestSupport.startSensor("36.5")
        TestSupport.setUpKiosk(TestSupport.miraflores)
        TestSupport.registerPhoto(2, photo)
        TestSupport.placeDevice(TestSupport.miraflores, 50.0)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        resetMicrophone()
    }
    @After fun stop() = TestSupport.stopAll()

    /** Juan's photo on the confirm screen, matched. */
    private fun confirm(temperature: Boolean): ConfirmTimeCheckActivity {
        // With temperature false the screen waits for a check-in tap; with true it goes straight
        // to the countdown.
        val activity = TestSupport.confirmScreen(File(app.cacheDir, "captured.jpg").apply { writeBytes(photo) }, temperature)
        TestSupport.waitUntil { activity.findViewById<TextView>(R.id.employee_name_text_view).text.isNotEmpty() }
        return activity
    }

    /** Waits for the [shown]th countdown dialog and lets its five seconds run out. */
    private fun countdown(shown: Int) {
        // The count includes every dialog shown in this test, so 2 means the second countdown.
        TestSupport.waitUntil { ShadowDialog.getShownDialogs().size == shown }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.txt_temperature_message),
            dialog.findViewById<TextView>(R.id.txtMessage).text.toString())
        // Five seconds of main-looper time run the countdown, after which its dialog must have
        // closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(dialog.isShowing)
    }

    private fun resultOf(activity: Activity): Intent {
        TestSupport.waitUntil { activity.isFinishing }
        // The result code is not checked here, only the extras.
        return shadowOf(activity).resultIntent
    }

    /**
     * With 0 seconds this runs only tasks that are already due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun covidCheckInTakesTheTemperatureAsksTheQuestionsAndSendsBothWithTheTimeCheck() {
        val activity = confirm(temperature = false)
        activity.findViewById<View>(R.id.check_in_button).performClick()
        countdown(1)
        var surveyIntent: Intent? = null
        TestSupport.waitUntil {
            // Each nextStartedActivityForResult call removes one started activity;
            // generateSequence stops at the first null, and the survey is the entry whose class is
            // QuestionActivity.
            surveyIntent = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.component?.className == QuestionActivity::class.java.name }
            surveyIntent != null
        }
        // One sensor request per countdown.
        assertEquals(1, sensor.requests())

        // Robolectric does not start the survey by itself, so it is built from the intent the
        // screen sent.
        val survey = Robolectric.buildActivity(QuestionActivity::class.java, surveyIntent).setup().get()
        val pager = survey.findViewById<ViewPager>(R.id.pager)
        fun page(index: Int) = (pager.adapter as AdapterFragment).getItem(index).view!!
        assertEquals("¿Ha tenido fiebre en los últimos días?", page(0).findViewById<TextView>(R.id.txtAnswer).text.toString())
        page(0).findViewById<View>(R.id.btnYes).performClick()
        // A yes answer shows its tick and hides the no button.
        assertEquals(View.VISIBLE, page(0).findViewById<View>(R.id.check_btn_yes).visibility)
        assertEquals(View.GONE, page(0).findViewById<View>(R.id.btnNot).visibility)
        // The pager moves to the next question one second after the answer.
        idleFor(1)
        assertEquals(1, pager.currentItem)
        // Back returns to the previous question instead of leaving the survey.
        survey.onBackPressed()
        assertEquals(0, pager.currentItem)
        TestSupport.waitUntil { Microphone.say("si") } // answers the current question again, by voice
        idleFor(1)
        assertEquals(1, pager.currentItem)
        page(1).findViewById<View>(R.id.btnNot).performClick()
        idleFor(1)
        assertTrue(survey.isFinishing)

        // Hands the survey's result back to the confirm screen under the intent that started the
        // survey.
        shadowOf(activity).receiveResult(surveyIntent, Activity.RESULT_OK, shadowOf(survey).resultIntent)
        val result = resultOf(activity)
        assertEquals("Bienvenido Juan", result.getStringExtra("description"))
        assertTrue(result.getStringExtra("suggestion")!!.endsWith("Su Temperatura es: 36.5"))
        val check = server.timeChecks().single()
        assertEquals("36.5", check["temperature"])
        // Answers keyed by question id: question 1 got yes (1), by voice after going back, and
        // question 2 got no (0).
        assertEquals("{\"1\":1,\"2\":0}", check["covid_answers"])
    }

    @Test
    fun temperatureOnlyWaitsForTheSensorsReadingAndRegistersIt() {
        sensor.setReading(null)
        val activity = confirm(temperature = true)
        countdown(1)
        // A status other than success starts the countdown again.
        TestSupport.waitUntil { ShadowDialog.getShownDialogs().size == 2 }
        // Still one request: the first reading was refused, and the second countdown has not yet
        // run out.
        assertEquals(1, sensor.requests())
        sensor.setReading("36.8")
        // The second reading, 36.8, is registered this time.
        countdown(2)

        val result = resultOf(activity)
        assertEquals("Acceso seguro", result.getStringExtra("description"))
        assertTrue(result.getStringExtra("suggestion")!!.endsWith("Su temperatura es 36.8"))
        val registration = server.temperatureRegistrations().single()
        // Branch 2 is Miraflores, and user 2 is Juan.
        assertEquals(listOf("2", "2", "36.8"), listOf("branch_office_id", "user_id", "temperature").map { registration[it] })
        // Temperature mode registers a reading without a time check.
        assertTrue(server.timeChecks().isEmpty())
    }

    @Test
    fun emptySensorAddressEndsTheScreenWithTheConfigurationMessage() {
        // The branch is stored again with an empty sensor address.
        TestSupport.setUpKiosk(TestSupport.miraflores.copy(sensorIP = ""))
        val activity = confirm(temperature = true)
        countdown(1)

        assertEquals("No se ha configurado correctamente la dirección IP del Sensor",
            resultOf(activity).getStringExtra("suggestion"))
        // With no address the sensor is never contacted.
        assertEquals(0, sensor.requests())
        assertTrue(server.temperatureRegistrations().isEmpty())
    }

    @Test
    fun withNoSavedSensorAddressTheBranchsSensorIsRead() {
        // Without the saved address, the reading uses the branch's own sensor.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("sp_direction_ip_selected").commit()
        val activity = confirm(temperature = true)
        countdown(1)

        assertEquals("Acceso seguro", resultOf(activity).getStringExtra("description"))
        assertEquals(1, sensor.requests())
    }

    @Test
    fun aTemperatureRegistrationTheServerRejectsEndsWithItsError() {
        val activity = confirm(temperature = true)
        // The attendance data minus every line containing "juan@", so that user can no longer be
        // found.
        val withoutJuan = File.createTempFile("attendance", ".json").apply {
            deleteOnExit()
            writeText(File("stubs/attendance-data.json").readLines().filterNot { "juan@" in it }.joinToString("\n"))
        }
        // The server is replaced after the face match but before the countdown ends, and the field
        // now points at the new server for the assertions.
        server = TestSupport.startServer(withoutJuan)
        countdown(1)

        assertEquals("Usuario no encontrado", resultOf(activity).getStringExtra("description"))
        assertTrue(server.temperatureRegistrations().isEmpty())
    }

    @Test
    fun surveyListensWithOneRecognizerAcrossTheGrantAPauseAndAStop() {
        // Denied, so the survey asks for it with request code 5002.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // Before any should_apply_covid answer no rules are stored: the survey opens empty.
        val survey = Robolectric.buildActivity(QuestionActivity::class.java).setup()
        // No questions means no pages.
        assertEquals(0, survey.get().findViewById<ViewPager>(R.id.pager).adapter!!.count)

        survey.pause()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        survey.get().onRequestPermissionsResult(5002, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idleFor(0)
        survey.resume()
        idleFor(0)
        // One recognizer after the grant and the resume, not one for each.
        assertEquals(1, listeningRecognizers())
        survey.pause().resume()
        idleFor(0)
        // Pausing and resuming again keeps the count at one.
        assertEquals(1, listeningRecognizers())

        // The screen stops before its voice setup has finished.
        val setups = ArrayList<Runnable>()
        // Setup tasks are now held in a list until finishSetups runs them.
        ShadowPausedAsyncTask.overrideExecutor { setups.add(it) }
        // Runs a copy of the held tasks and clears the list, so tasks added while they run wait
        // for the next call; then it idles.
        fun finishSetups() = setups.toList().also { setups.clear() }.forEach { it.run() }.also { idleFor(0) }
        survey.pause().resume().pause().stop()
        finishSetups()
        // Setup that finishes after the screen has stopped leaves no recognizer listening.
        assertEquals(0, listeningRecognizers())
        survey.restart().resume()
        finishSetups()
        // Restarting sets voice up once more, and exactly one recognizer listens.
        assertEquals(1, listeningRecognizers())
    }
}
