/*
 * Walks SetupActivity through first-time configuration against a local AttendanceServer with
 * nothing stored beforehand: log in, choose a branch from the list the server returns, then
 * confirm. Success is judged by what the app's own User, BranchOffice and DirectionIP classes read
 * back and by the started MainActivity. Failure is judged by dialogs, toasts and the absence of
 * stored data. Replies are handled on later looper passes, so each step that depends on the server
 * polls with TestSupport.waitUntil.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import edu.cmu.pocketsphinx.resetMicrophone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOffice
import pe.garravan.iqtimekeeperbranch.networking.pojo.DirectionIP
import pe.garravan.iqtimekeeperbranch.networking.pojo.User

@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {

    /**
     * No kiosk setup is stored here, unlike in RegisterPhotoTest, so SetupActivity starts from an
     * empty configuration.
     */
    @Before fun startServer() {
        TestSupport.startServer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        resetMicrophone()
    }
    @After fun stop() = TestSupport.stopAll()

    /**
     * Only fills the form and clicks; the caller waits for the server's reply.
     */
    private fun logIn(activity: SetupActivity, email: String, password: String) {
        activity.findViewById<EditText>(R.id.login_email_edit_text).setText(email)
        activity.findViewById<EditText>(R.id.login_password_edit_text).setText(password)
        activity.findViewById<Button>(R.id.login_button).performClick()
    }

    @Test
    fun logInPickBranchAndConfirmOpensTheKiosk() {
        val activity = Robolectric.setupActivity(SetupActivity::class.java)
        logIn(activity, "juan@garravan.pe", "clave123")
        // The branch list appears only after login succeeds; the data file gives two branches.
        TestSupport.waitUntil { activity.findViewById<ListView>(R.id.branch_list_view)?.adapter?.count == 2 }

        val list = activity.findViewById<ListView>(R.id.branch_list_view)
        // Index 1 is the second branch, which the server's data gives id 2.
        shadowOf(list).performItemClick(1)
        assertTrue(activity.findViewById<TextView>(R.id.branch_selected_text_view).text.contains("Sede Miraflores"))
        activity.findViewById<Button>(R.id.branch_confirm_button).performClick()

        assertEquals("Juan", User.getUserObject(activity)!!.firstName)
        val branch = BranchOffice.getCurrentBranchObject(activity)
        assertEquals(2, branch!!.id)
        // This address differs from the one in TestSupport.miraflores, so the stored IP comes from
        // the server's branch data, not from the test objects.
        assertEquals("127.0.0.1:8090", DirectionIP.getCurrentDirectionIPObject(activity)!!.ip)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStays() {
        val activity = Robolectric.setupActivity(SetupActivity::class.java)
        logIn(activity, "juan@garravan.pe", "mala")
        // The title checked below is the server's message for bad credentials.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() != null }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Credenciales incorrectas", shadowOf(dialog).title)
        // Nothing is stored on failure, and the login button is enabled again for a retry.
        assertNull(User.getUserObject(activity))
        assertTrue(activity.findViewById<Button>(R.id.login_button).isEnabled)

        // An error page instead of the server's JSON answer
        dialog.dismiss()
        TestSupport.startErrorPage()
        logIn(activity, "juan@garravan.pe", "clave123")
        // The old dialog stays the latest until a new one is shown, so wait for a different
        // object.
        TestSupport.waitUntil { ShadowDialog.getLatestDialog() != dialog }
        assertEquals("Error en el servidor", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        // Even with the right password, an HTML 502 answer stores no user.
        assertNull(User.getUserObject(activity))
    }

    @Test
    fun confirmingWithNoBranchAsksForOne() {
        val activity = Robolectric.setupActivity(SetupActivity::class.java)
        logIn(activity, "juan@garravan.pe", "clave123")
        TestSupport.waitUntil { activity.findViewById<ListView>(R.id.branch_list_view)?.adapter?.count == 2 }
        // Confirming before any branch is picked only shows a toast; no activity starts.
        activity.findViewById<Button>(R.id.branch_confirm_button).performClick()

        assertEquals("Por favor, seleccione un local.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
