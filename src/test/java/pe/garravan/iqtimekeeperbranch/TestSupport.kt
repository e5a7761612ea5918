package pe.garravan.iqtimekeeperbranch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOffice
import pe.garravan.iqtimekeeperbranch.networking.pojo.DirectionIP
import pe.garravan.iqtimekeeperbranch.networking.pojo.User
import standin.AttendanceServer
import standin.TemperatureSensor

/**
 * Starts the stand-ins on the ports the tests use (surefire points ApiClient at API_PORT) and
 * stores the kiosk's setup through the app's own classes.
 */
object TestSupport {
    const val API_PORT = 18089
    const val SENSOR_PORT = 18090

    val central = BranchOffice(1, "Sede Central", -12.0464, -77.0428, null, 1, 200, "127.0.0.1:$SENSOR_PORT", false)
    val miraflores = BranchOffice(2, "Sede Miraflores", -12.1211, -77.0297, null, 1, 200, "127.0.0.1:$SENSOR_PORT", true)
    val admin = User("Ana", "Torres", 1, 1)

    private var server: AttendanceServer? = null
    private var sensor: TemperatureSensor? = null
    private var errorPage: HttpServer? = null

    fun startServer(data: File = File("stubs/attendance-data.json")): AttendanceServer {
        server?.stop()
        return AttendanceServer.start(API_PORT, data).also { server = it }
    }

    fun startSensor(reading: String?): TemperatureSensor {
        sensor?.stop()
        return TemperatureSensor.start(SENSOR_PORT, reading).also { sensor = it }
    }

    /** Puts an HTML error page, as a proxy in front of the server may answer, in the server's place. */
    fun startErrorPage() {
        server?.stop(); server = null
        errorPage = HttpServer.create(InetSocketAddress("127.0.0.1", API_PORT), 0).apply {
            createContext("/") { exchange ->
                val page = "<html><body><h1>502 Bad Gateway</h1></body></html>".toByteArray()
                exchange.sendResponseHeaders(502, page.size.toLong())
                exchange.responseBody.use { it.write(page) }
            }
            start()
        }
    }

    fun stopAll() {
        server?.stop(); server = null
        sensor?.stop(); sensor = null
        errorPage?.stop(0); errorPage = null
    }

    /** Stores what SetupActivity stores once a branch is confirmed. */
    fun setUpKiosk(branch: BranchOffice, user: User = admin) {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        User.storeUserObject(activity, user)
        BranchOffice.storeBranchSelected(activity, branch)
        DirectionIP.directionIPSelected(activity, DirectionIP(branch.sensorIP))
    }

    /** Registers [photo] as the user's through the server's HTTP API, as RegisterPhotoActivity does. */
    fun registerPhoto(userId: Int, photo: ByteArray) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("user[picture]", "foto.jpg", RequestBody.create(MediaType.parse("image/*"), photo))
            .build()
        val request = Request.Builder()
            .url("http://127.0.0.1:$API_PORT/api/v1/users/$userId/register_photo").patch(body).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
    }

    /** Places the device [metres] north of the branch (1 degree of latitude ≈ 111 km). */
    fun placeDevice(branch: BranchOffice, metres: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = branch.latitude!! + metres / 111000
            longitude = branch.longitude!!
            time = System.currentTimeMillis()
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
    }

    /** Opens the confirm screen as MainActivity does, with [photo] as the capture. */
    fun confirmScreen(photo: File, temperature: Boolean = false): ConfirmTimeCheckActivity =
        confirmController(photo, temperature).setup().get()

    fun confirmController(photo: File, temperature: Boolean = false): ActivityController<ConfirmTimeCheckActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), ConfirmTimeCheckActivity::class.java)
            .putExtra("captured_photo", photo).putExtra("photo_width", 640).putExtra("photo_height", 480)
            .putExtra("temperature", temperature).putExtra("exif_orientation", 1)
        return Robolectric.buildActivity(ConfirmTimeCheckActivity::class.java, intent)
    }

    /** Runs the main looper until the condition holds: server answers arrive on other threads. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs} ms" }
            Thread.sleep(10)
        }
    }
}
