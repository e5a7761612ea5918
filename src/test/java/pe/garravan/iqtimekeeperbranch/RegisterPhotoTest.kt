/*
 * Drives RegisterPhotoActivity the way an administrator reaches it from the kiosk. Each test opens
 * MainActivity with a stored kiosk setup, picks a menu item and rebuilds the intent that item
 * started. It then passes or fails the password check against a local AttendanceServer. Server
 * replies are handled on later looper passes, so assertions that depend on a reply run only after
 * TestSupport.waitUntil has idled the main looper until the expected view, dialog or finish
 * appears. Failures are staged between clicks by stopping the server or by putting TestSupport's
 * HTML 502 page on its port.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.app.Dialog
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import edu.cmu.pocketsphinx.resetMicrophone
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pe.garravan.iqtimekeeperbranch.networking.pojo.DirectionIP
import standin.AttendanceServer

@RunWith(RobolectricTestRunner::class)
class RegisterPhotoTest {

    /**
     * Lets tests read what the server stored; photoOf gives the bytes registered for a user id, or
     * null when none arrived.
     */
    private lateinit var server: AttendanceServer
    /**
     * Kept by openFromMenu so a test can drive the activity's lifecycle itself, as the last test
     * does by destroying it mid-request.
     */
    private lateinit var screen: ActivityController<RegisterPhotoActivity>
    /**
     * openFromMenu writes the kiosk's capture to this file, and the photo test compares the
     * server's copy with it.
     */
    private val photo = File(Environment.getExternalStorageDirectory(), "taken_avatar.jpg")

    /**
     * setUpKiosk stores the admin user, Sede Central and that branch's sensor address as the
     * current IP, which is why the IP field opens prefilled with that address.
     */
    @Before fun setUp() {
        server = TestSupport.startServer()
        TestSupport.setUpKiosk(TestSupport.central)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        resetMicrophone()
    }
    /**
     * Frees the fixed API port so the next test's server can bind it.
     */
    @After fun stop() = TestSupport.stopAll()

    /** The kiosk's menu item, with [bytes] as the kiosk's last capture; then the admin's password. */
    private fun openFromMenu(item: Int, password: String, bytes: ByteArray = "foto".toByteArray()): RegisterPhotoActivity {
        val kiosk = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Written before the menu click, so the bytes are already on disk when the menu item runs.
        photo.writeBytes(bytes)
        shadowOf(kiosk).clickMenuItem(item)
        assertTrue(kiosk.isFinishing)
        val intent = shadowOf(kiosk).nextStartedActivity
        shadowOf(kiosk).clearNextStartedActivities() // the kiosk's camera permission request
        // The menu item closes the kiosk, and the intent it started is replayed here so the screen
        // under test starts as the kiosk asked.
        screen = Robolectric.buildActivity(RegisterPhotoActivity::class.java, intent).setup()
        val activity = screen.get()
        activity.findViewById<EditText>(R.id.validate_password_edit_text).setText(password)
        // The check goes to the server, and this method returns right after the click, so callers
        // wait for the outcome.
        activity.findViewById<Button>(R.id.validate_password_button).performClick()
        return activity
    }

    private fun waitForDialog(): Dialog {
        // Polls, because the dialog is only shown once a server reply is handled on a later looper
        // pass.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Gives the title, then the message, reading the title through the AppCompat id; the error
     * tests compare this pair.
     */
    private fun Dialog.texts() = listOf(
        findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString(),
        findViewById<TextView>(android.R.id.message).text.toString())

    private fun assertOpensTheKiosk(activity: RegisterPhotoActivity) {
        // Finishing comes only after a server reply, so wait for it first. Then the first started
        // activity must be the kiosk.
        TestSupport.waitUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Null until the admin check has passed; the error test relies on this.
     */
    private fun ipField(activity: RegisterPhotoActivity) = activity.findViewById<EditText>(R.id.edit_text_ip)

    @Test
    fun registerIpFromTheMenuStoresItAndOpensTheKiosk() {
        val activity = openFromMenu(R.id.register_ip_item, "admin123")
        // The IP form appears only after the server accepts the password.
        TestSupport.waitUntil { ipField(activity) != null }
        assertEquals("Registrar Dirección IP", activity.supportActionBar!!.title)
        assertEquals("127.0.0.1:18090", ipField(activity).text.toString())

        // A bare address without a port is accepted and stored as typed.
        ipField(activity).setText("127.0.0.1")
        activity.findViewById<Button>(R.id.button_save_ip).performClick()

        assertEquals("127.0.0.1", DirectionIP.getCurrentDirectionIPObject(activity)!!.ip)
        assertOpensTheKiosk(activity)
    }

    @Test
    fun registeredPhotoIsRecognisedAtTheKiosk() {
        val activity = openFromMenu(R.id.register_photo_item, "admin123")
        val list = activity.findViewById<ListView>(R.id.users_list_view)
        // The list fills from the server's reply; the data file gives three users.
        TestSupport.waitUntil { list.adapter?.count == 3 }
        assertEquals("Registrar foto", activity.supportActionBar!!.title)

        // Row 2 is user id 3 on the server, as photoOf(3) below shows. Idling lets the click's
        // effects run before the row is rebuilt.
        shadowOf(list).performItemClick(2)
        shadowOf(Looper.getMainLooper()).idle()
        // getView builds a fresh row from the adapter, so the check mark reflects the selection
        // the adapter holds.
        val row = list.adapter.getView(2, null, list)
        assertEquals("María Quispe", row.findViewById<TextView>(R.id.user_name_text_view).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.user_checked_image).visibility)
        activity.findViewById<Button>(R.id.register_photo_button).performClick()

        assertOpensTheKiosk(activity)
        // The server holds exactly the bytes openFromMenu wrote, so the kiosk's file was sent
        // unchanged.
        assertArrayEquals(photo.readBytes(), server.photoOf(3))

        // The confirm screen, given the same file, shows the selected user's name once the server
        // has matched the newly registered photo.
        val confirm = TestSupport.confirmScreen(photo)
        val name = confirm.findViewById<TextView>(R.id.employee_name_text_view)
        TestSupport.waitUntil { name.text.toString() == "María Quispe" }
    }

    @Test
    fun adminVerificationShowsServerAndConnectionErrorsAndStays() {
        // One screen sees three failures in turn: a rejected password, no server at all, and an
        // HTML error page in the server's place.
        val activity = openFromMenu(R.id.register_ip_item, "mala")
        assertEquals(listOf("Contraseña incorrecta",
            "La contraseña del administrador no es válida. Por favor, verifique la contraseña e intente de nuevo."),
            waitForDialog().texts())
        ShadowDialog.getLatestDialog().dismiss()

        // With nothing listening on the port, even the right password ends in the connection
        // error.
        TestSupport.stopAll()
        activity.findViewById<EditText>(R.id.validate_password_edit_text).setText("admin123")
        activity.findViewById<Button>(R.id.validate_password_button).performClick()
        assertEquals(listOf("No existe conexión a Internet", "Por favor, verifique el estado de conexión"),
            waitForDialog().texts())
        ShadowDialog.getLatestDialog().dismiss()

        // The field still holds the right password; the 502 HTML answer gives the server-error
        // dialog.
        TestSupport.startErrorPage()
        activity.findViewById<Button>(R.id.validate_password_button).performClick()
        assertEquals(listOf("Error en el servidor", "Por favor, intente de nuevo más tarde."), waitForDialog().texts())

        // After all three failures the IP form never appeared, the button is enabled again and the
        // screen stays open.
        assertNull(ipField(activity))
        assertTrue(activity.findViewById<Button>(R.id.validate_password_button).isEnabled)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun invalidIpShowsAToastAndKeepsTheStoredOne() {
        val activity = openFromMenu(R.id.register_ip_item, "admin123")
        TestSupport.waitUntil { ipField(activity) != null }
        // 300 is outside the 0 to 255 range of an IPv4 octet, so the address is refused.
        ipField(activity).setText("300.1.1.1")
        activity.findViewById<Button>(R.id.button_save_ip).performClick()

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dirección IP incorrecta"))
        assertEquals("127.0.0.1:18090", DirectionIP.getCurrentDirectionIPObject(activity)!!.ip)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun photoScreenSearchesAsksForAUserAndShowsUploadErrors() {
        // An empty capture makes the upload reach the server with no photo.
        val activity = openFromMenu(R.id.register_photo_item, "admin123", ByteArray(0))
        val list = activity.findViewById<ListView>(R.id.users_list_view)
        TestSupport.waitUntil { list.adapter?.count == 3 }
        // Lower-case search text still narrows three users to one, so the search ignores case.
        activity.findViewById<EditText>(R.id.search_user_edit_text).setText("quispe")
        activity.findViewById<Button>(R.id.search_user_button).performClick()
        TestSupport.waitUntil { list.adapter.count == 1 }

        val register = activity.findViewById<Button>(R.id.register_photo_button)
        // With no row chosen, the click only shows a toast.
        register.performClick()
        assertEquals("Por favor, seleccione un usuario.", ShadowToast.getTextOfLatestToast())

        shadowOf(list).performItemClick(0)
        register.performClick()
        assertEquals(listOf("Foto no recibida",
            "La solicitud no contiene ninguna foto. Por favor, tome la foto de nuevo."), waitForDialog().texts())
        // The rejected upload leaves user 3 without a photo.
        assertNull(server.photoOf(3))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aReplyAfterLeavingTheAdminCheckShowsNothing() {
        val activity = openFromMenu(R.id.register_ip_item, "mala")
        val progress = activity.findViewById<ProgressBar>(R.id.validate_password_progress_bar)
        // The wrong-password request is still pending when the activity is destroyed.
        screen.pause().stop().destroy()

        // The progress bar leaving VISIBLE marks the reply as handled; no dialog was shown for it
        // after the screen was gone.
        TestSupport.waitUntil { progress.visibility != View.VISIBLE }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
