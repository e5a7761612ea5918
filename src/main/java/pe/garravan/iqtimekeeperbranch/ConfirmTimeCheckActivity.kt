/*
 * Confirms an employee's time check from a captured photo. On the first resume it uploads the
 * photo for face comparison and shows the matched employee. A button tap or spoken keyword then
 * picks check-in or check-out, gets a location fix and compares it with the stored branch; within
 * range the check is sent, optionally after a sensor temperature reading and a questionnaire. When
 * the "temperature" extra is true the choice is skipped and a countdown leads to a
 * temperature-only submission. Callbacks fill shared state (user, capture log, check type,
 * temperature, answers) in stages, and every outcome leaves through returnToMainActivity.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import edu.cmu.pocketsphinx.Assets
import edu.cmu.pocketsphinx.Hypothesis
import edu.cmu.pocketsphinx.RecognitionListener
import edu.cmu.pocketsphinx.SpeechRecognizer
import edu.cmu.pocketsphinx.SpeechRecognizerSetup
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import pe.garravan.iqtimekeeperbranch.networking.APIInterface
import pe.garravan.iqtimekeeperbranch.networking.APISensor
import pe.garravan.iqtimekeeperbranch.networking.ApiClient
import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOffice
import pe.garravan.iqtimekeeperbranch.networking.pojo.CaptureLog
import pe.garravan.iqtimekeeperbranch.networking.pojo.Data
import pe.garravan.iqtimekeeperbranch.networking.pojo.DirectionIP
import pe.garravan.iqtimekeeperbranch.networking.pojo.SendTemperatureResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.Temperature
import pe.garravan.iqtimekeeperbranch.networking.pojo.TimeCheckResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.User
import pe.garravan.iqtimekeeperbranch.networking.pojo.UserResponse
import pe.garravan.iqtimekeeperbranch.networking.pojo.shouldApplyCovidResponse
import pe.garravan.iqtimekeeperbranch.util.GpsUtils
import pe.garravan.iqtimekeeperbranch.util.MyConnectivityManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implements RecognitionListener so the recognizer built in setupRecognizer reports partial
 * results, timeouts, end of speech and errors straight to this activity, which turns matching
 * keywords into the same actions as the buttons.
 */
class ConfirmTimeCheckActivity : AppCompatActivity(), RecognitionListener {

    /**
     * Define the currentCheckType variable which will handle the current checking state.
     * will be either "check_in", "check_out" or null if none is selected.
     */
    private var currentCheckType: String? = null

    private var employeeNameTextView: TextView? = null
    private var timeCheckProgressBar: ProgressBar? = null

    private var checkInButton: Button? = null
    private var checkOutButton: Button? = null
    /**
     * Marks for the chosen type, shown in place of the buttons by showButtonIn and showButtonOut
     * once a check-in or check-out has been picked.
     */
    private var checkInButtonYes: ImageView? = null
    private var checkOutButtonYes: ImageView? = null

    private var capturedPhotoImageView: ImageView? = null

    /**
     * Photo file and its display size come from the launching screen's extras; the size is written
     * into the image view's layout params, so it is in pixels.
     */
    private var capturedPhoto: File? = null
    private var photoWidth: Int = 0
    private var photoHeight: Int = 0
    /**
     * Defaults to 1 when no extras arrive; sent unchanged as capture_log[exif_orientation] with
     * the face comparison.
     */
    private var exifOrientation = 1
    /**
     * Mode flag from the "temperature" extra: true runs the temperature-only path, false enables
     * buttons and voice, and null leaves both visibility branches in setupUI untouched and starts
     * no countdown after face match.
     */
    private var temperature: Boolean? = null
    /**
     * Sensor reading, set only in getUserTemperature's success branch; while null, the success
     * messages leave out the temperature line and the time check sends no temperature.
     */
    private var mTemperature: String? = null;
    /**
     * Questionnaire answers from QuestionActivity; null until that screen returns RESULT_OK with
     * an "answers" string.
     */
    private var mAnswer: String? = null;
    /**
     * Set from the GpsUtils status callback and from a RESULT_OK of the GpsUtils.GPS_REQUEST
     * screen.
     */
    private var isGPS: Boolean = false

    private var progressBarContainer: LinearLayout? = null
    private var employeeInfoContainer: LinearLayout? = null
    /**
     * Voice hint container; it is only shown or animated when temperature is false.
     */
    private var employeeInfoVoz: LinearLayout? = null

    /**
     * Parsed from shared preferences in setupInitialData on each resume; its applyCovid flag
     * decides whether sendTimeCheck asks the server what to collect, and its sensorIP is the
     * fallback sensor address.
     */
    private var selectedBranchOffice: BranchOffice? = null
    /**
     * Set from the face comparison result; sendTimeCheckAndQuestion sends nothing while it is
     * null.
     */
    private var selectedUser: User? = null

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Latest fix; verifyBranchLocation reads these pair values, so each path writes both before
     * calling it.
     */
    private var wayLatitude = 0.0
    private var wayLongitude = 0.0

    /**
     * Maximum distance in meters between the fix and the branch for a check to be sent; for
     * example 180 m is accepted and 230 m ends the screen with the distance error.
     */
    private val distanceLimit = 200

    /**
     * Used only when lastLocation yields no fix; the callback removes itself after the first batch
     * it handles.
     */
    private var locationRequest: LocationRequest? = null
    private var locationCallback: LocationCallback? = null

    /**
     * Capture log returned by the face comparison; its id is sent with every time check, so a time
     * check needs a successful comparison first.
     */
    private var captureLogCreated: CaptureLog? = null
    /**
     * Set once the face comparison was sent, so a later resume does not send it again.
     */
    private var faceRequested = false

    private var mediaPlayer: MediaPlayer? = null
    private var recognizer: SpeechRecognizer? = null

    /**
     * Recreated before each API call, so it only holds the client of the most recent request.
     */
    private var mAPIClient: APIInterface? = null

    /**
     * Extras are read before the layout is inflated; photo_width, photo_height and
     * exif_orientation are cast to non-null Int, so they must be present whenever any extras are
     * passed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        if (extras != null) {
            // A missing key gives null here, which selects neither mode in setupUI.
            temperature = extras["temperature"] as Boolean?
            capturedPhoto = extras["captured_photo"] as File?
            photoWidth = extras["photo_width"] as Int
            photoHeight = extras["photo_height"] as Int
            exifOrientation = extras["exif_orientation"] as Int
        }

        setContentView(R.layout.activity_confirm_timecheck)
    }

    /**
     * Setup runs on every resume, because onStop releases the recognizer and media player. setupUI
     * must precede getFileAndShowImage and requestUserByFace, since it assigns the image view and
     * containers they use. The face is compared on the first resume only: a resume after the
     * permission, GPS-settings or survey screens goes on with the same capture log.
     */
    override fun onResume() {
        super.onResume()

        setupInitialData()
        // Runs on every resume, so a new client, request and callback replace the earlier ones and
        // GpsUtils.turnGPSOn is called again each time.
        setupLocationServices()
        initMediaPlayer()
        setupUI()
        setupTitle()
        getFileAndShowImage()
        if (!faceRequested) {
            faceRequested = true
            requestUserByFace()
        }
    }

    /**
     * Any earlier player is released before another is created, because resume runs this again
     * after onStop released it; MediaPlayer.create returns null on failure, which the later ?.
     * calls tolerate.
     */
    private fun initMediaPlayer() {
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(applicationContext, R.raw.sonido)
    }

    /**
     * Handles two request codes: 1000, issued by getLocation for the location permissions, and
     * PERMISSIONS_REQUEST_RECORD_AUDIO, issued by setupUI.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On a location grant it repeats getLocation's lookup: last known fix first, otherwise a
        // fresh update through locationCallback. Only the first permission's result is checked.
        if (requestCode == 1000) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (this.mFusedLocationClient != null) {
                    this.mFusedLocationClient!!.lastLocation?.addOnSuccessListener(this,
                        object : OnSuccessListener<Location> {
                            override fun onSuccess(location: Location?) {
                                if (location != null) {
                                    wayLatitude = location.latitude
                                    wayLongitude = location.longitude
                                    verifyBranchLocation()
                                } else {
                                    if (mFusedLocationClient != null) {
                                        mFusedLocationClient!!.requestLocationUpdates(
                                            locationRequest,
                                            locationCallback,
                                            null
                                        )
                                    }
                                }
                            }
                        })
                }
            } else {
                // A denial leaves currentCheckType set but sends nothing; the buttons were already
                // hidden by the click, so no new choice can be made on this screen.
                Toast.makeText(this, "Permiso rechazado", Toast.LENGTH_SHORT).show()
            }
        }
        // Without audio permission the screen finishes. On a grant only the recognizer setup runs,
        // in the voice/button mode alone as in setupUI; its visibility branch is not repeated.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (temperature == false) SetupTask(this).execute()
            } else {
                finish()
            }
        }
    }

    /**
     * The up arrow finishes without setting a result, unlike every other exit here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // A RESULT_OK for the location settings screen is taken as GPS having been enabled.
            if (requestCode == GpsUtils.GPS_REQUEST) {
                isGPS = true
            } else if (requestCode == RESULT_ANSWERS_COVID) {
                if (data != null) {
                    val extras = data.extras
                    if (extras != null) {
                        val answers = extras.getString("answers")
                        if (answers != null) {
                            mAnswer = answers
                            // mTemperature is still set from the sensor step if one ran before the
                            // questionnaire, so both values go out together.
                            sendTimeCheckAndQuestion(mTemperature,answers)
                        }
                    }

                }
            }
        }
    }

    /**
     * Voice and sound are released whenever the screen stops and are rebuilt on the next onResume,
     * so the screen does not listen while hidden.
     */
    override fun onStop() {
        recognizer?.let {
            it.cancel()
            it.shutdown()
        }
        mediaPlayer?.release()
        super.onStop()
    }

    /**
     * Same release as onStop.
     */
    override fun onDestroy() {
        recognizer?.let {
            it.cancel()
            it.shutdown()
        }
        mediaPlayer?.release()
        super.onDestroy()
    }

    /**
     * An empty or absent preference leaves selectedBranchOffice unchanged (null on first run);
     * text that isn't valid JSON makes Gson throw JsonSyntaxException here.
     */
    private fun setupInitialData() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        val branchOfficeString = sharedPrefs.getString("sp_branch_selected", "")
        if (branchOfficeString != "") {
            selectedBranchOffice = Gson().fromJson(branchOfficeString, BranchOffice::class.java)
        }
    }

    private fun setupLocationServices() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // High accuracy, updates every 10 s and no faster than every 5 s; only the first delivered
        // batch is used because the callback removes itself.
        locationRequest = LocationRequest.create()
        locationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest!!.interval = 10000
        locationRequest!!.fastestInterval = 5000

        // The listener only stores the reported status in isGPS.
        GpsUtils(this).turnGPSOn(object : GpsUtils.onGpsListener {
            override fun gpsStatus(isGPSEnable: Boolean) {
                this@ConfirmTimeCheckActivity.isGPS = isGPSEnable
            }

        })

        // For each non-null location in the batch it stores the fix, runs verifyBranchLocation and
        // then removes the updates.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                for (location in locationResult!!.locations) {
                    if (location != null) {
                        wayLatitude = location.latitude
                        wayLongitude = location.longitude
                        verifyBranchLocation()
                        if (mFusedLocationClient != null) {
                            mFusedLocationClient!!.removeLocationUpdates(
                                locationCallback
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every resume: views are looked up again and the click listeners replace the earlier
     * ones.
     */
    private fun setupUI() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        employeeNameTextView = findViewById(R.id.employee_name_text_view)

        progressBarContainer = findViewById(R.id.confirmTimecheckProgressBarContainer)
        employeeInfoContainer = findViewById(R.id.employeeInfoContainer)
        employeeInfoVoz = findViewById(R.id.employeeInfoVoz)
        timeCheckProgressBar = findViewById(R.id.timecheck_progress_bar)
        checkOutButtonYes = findViewById(R.id.check_out_button_yes)
        checkInButtonYes = findViewById(R.id.check_in_button_yes)

        checkInButton = findViewById(R.id.check_in_button)
        // Shows the check-in mark, shuts voice down so a spoken keyword can't start a second
        // check, records the type and starts the location lookup.
        checkInButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showButtonIn()
                if (recognizer != null) {
                    recognizer!!.cancel()
                    recognizer!!.shutdown()
                }
                if (checkOutButton != null) {
                    // Toggles the other button's selected state instead of clearing it.
                    checkOutButton!!.isSelected = !checkOutButton!!.isSelected
                }
                this@ConfirmTimeCheckActivity.currentCheckType = "check_in"
                getLocation()
            }
        })

        checkOutButton = findViewById(R.id.check_out_button)
        // Mirror of the check-in listener with the type "check_out".
        checkOutButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showButtonOut()
                if (recognizer != null) {
                    recognizer!!.cancel()
                    recognizer!!.shutdown()
                }
                if (checkInButton != null) {
                    checkInButton!!.isSelected = !checkInButton!!.isSelected
                }

                this@ConfirmTimeCheckActivity.currentCheckType = "check_out"
                getLocation()
            }
        })

        capturedPhotoImageView = findViewById(R.id.avatar_image)

        // Request RECORD_AUDIO permission
        if (ContextCompat.checkSelfPermission(applicationContext,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                Array(1){Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO
            )
        }else{
            if(temperature!=null){
                if (!temperature!!) {
                    SetupTask(this).execute()
                    checkOutButton?.visibility= View.VISIBLE
                    checkInButton?.visibility= View.VISIBLE
                    employeeInfoVoz?.visibility = View.VISIBLE
                } else {
                    checkOutButton?.visibility= View.GONE
                    checkInButton?.visibility= View.GONE
                    employeeInfoVoz?.visibility = View.GONE
                }
            }

        }


    }

    private fun setupTitle() {
        supportActionBar?.title = "Confirmación"
    }

    /**
     * Draws the photo mirrored horizontally at the size the launching screen passed; nothing is
     * drawn when the file is missing or was never passed.
     */
    private fun getFileAndShowImage() {
        if (capturedPhoto?.exists() == true) {
            val capturedPhotoBitmap = BitmapFactory.decodeFile(capturedPhoto?.absolutePath)

            capturedPhotoImageView?.let { imageView ->
                imageView.layoutParams.height = photoHeight
                imageView.layoutParams.width = photoWidth

                //preparing flip matrix (horizontal)
                val matrix = Matrix()
                // Scaling x by -1 mirrors the image; createBitmap applies the matrix, so the view
                // needs no flip of its own.
                matrix.preScale(-1f, 1f)

                // Filtering is off; a pure mirror needs no resampling.
                val bitmap: Bitmap = Bitmap.createBitmap(capturedPhotoBitmap, 0, 0,
                    capturedPhotoBitmap.width,capturedPhotoBitmap.height, matrix, false
                )

                imageView.setImageBitmap(bitmap)
                imageView.requestLayout()
            }

        }
    }

    /**
     * Uploads the photo with the branch id and EXIF orientation. On success it stores the user and
     * capture log and, in temperature mode, starts the countdown; any failure ends the screen
     * through returnToMainActivity.
     */
    private fun requestUserByFace() {
        showProgress(true)

        var mBody: MultipartBody.Part? = null
        // Needs a stored current branch; the !! throws when getCurrentBranchObject returns null.
        val branchOfficeObject: BranchOffice = BranchOffice.getCurrentBranchObject(this)!!
        // Without a photo the picture part stays null and is passed as null to compareFace.
        if (capturedPhoto!=null){
            mBody= MultipartBody.Part.createFormData("capture_log[picture]",capturedPhoto!!.name,
                RequestBody.create(MediaType.parse("image/*"),capturedPhoto!!)
            )
        }

        // Form fields are text/plain bodies keyed by their capture_log[...] names; the branch id
        // is sent as its decimal text.
        val branchOfficeIdBody= RequestBody.create(MediaType.parse("text/plain"),"${branchOfficeObject.id}")
        val hash= HashMap<String,RequestBody>()
            .apply {
                put("capture_log[branch_office_id]",branchOfficeIdBody)
                put("capture_log[exif_orientation]",RequestBody.create(MediaType.parse("text/plain"),"$exifOrientation"))
            }

        mAPIClient= ApiClient.getClient().create(APIInterface::class.java)



        mAPIClient!!.compareFace(apiKey = "",hashBody = hash, picture = mBody)
                .enqueue(object :Callback<UserResponse>{
                    override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                        // Progress is hidden before any branch, so every outcome shows the
                        // employee info again.
                        showProgress(false)
                        if (response.isSuccessful) {
                            val response = response.body()

                            // A 2xx response without a body leaves the screen open with progress
                            // hidden and nothing else done.
                            if (response != null) {
                                // A success status must carry data and user; both are asserted
                                // non-null.
                                if (response.status == SUCCESS_API) {
                                    setupUserInfo(response.data!!.user!!)

                                    captureLogCreated=response.data!!.captureLog

                                    // In button/voice mode nothing more happens here; the employee
                                    // now chooses a check type.
                                    if(temperature!=null){
                                        if (temperature!!){
                                            showCountdown(temperature!!)
                                        }
                                    }
                                } else {
                                    // A 2xx response with a non-success status ends the screen
                                    // with the server's description and suggestion.
                                    returnToMainActivity(
                                        response.error!!.description!!,
                                        response.error!!.suggestion!!
                                    )
                                }
                            }
                        } else {
                            // A non-2xx body is parsed as UserResponse to show its error. A body
                            // that can't be read or isn't JSON ends the screen as onFailure does.
                            try {
                                // A non-2xx response without an error body leaves the screen open.
                                if (response.errorBody() != null) {
                                    val response: UserResponse? = Gson().fromJson(response.errorBody()!!.string(), UserResponse::class.java)
                                    if (response != null) {
                                        returnToMainActivity(
                                            response.error!!.description!!,
                                            response.error!!.reason.toString() + " " + response.error!!.suggestion
                                        )
                                    } else {
                                        returnToMainActivity("Error en el servidor", "Por favor, intente de nuevo más tarde.")
                                    }
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                                onFailure(call, e)
                            } catch (e: JsonSyntaxException) {
                                onFailure(call, e)
                            }
                        }
                    }

                    // IOException means no response arrived (no connection, timeout); other
                    // throwables are shown as a server error. The catch blocks above also call
                    // this, so a body read failure shows the connection message.
                    override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                        showProgress(false)
                        if (t is IOException) {
                            returnToMainActivity(
                                "No existe conexión a Internet",
                                "Por favor, verifique el estado de conexión"
                            )
                        } else {
                            returnToMainActivity(
                                "Error en el servidor",
                                "Por favor, intente de nuevo más tarde."
                            )
                        }
                    }

                })
    }

    /**
     * Single exit for every outcome: voice is shut down, the description and suggestion go back as
     * extras with RESULT_OK, and the screen finishes.
     */
    private fun returnToMainActivity(description: String, suggestion: String) {
        recognizer?.let {
            it.cancel()
            it.shutdown()
        }

        val intent = Intent()

        intent.putExtra("description", description)
        intent.putExtra("suggestion", suggestion)

        // RESULT_OK is set for errors as well, so the two texts are the only thing that tells
        // outcomes apart.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Stores the user needed by later requests and shows first and last name joined by a space.
     */
    private fun setupUserInfo(user: User) {
        this.selectedUser = user

        employeeNameTextView?.let { it.text = user.firstName + " " + user.lastName }
    }

    /**
     * Swaps the progress container with the employee info (and the voice hint in voice mode),
     * fading alpha over the platform short animation time. Visibility is set at once and set again
     * when each animation ends.
     */
    private fun showProgress(isShow: Boolean) {
        val shortAnimTime: Int

        // API 22 and up animates; older versions switch visibility directly, including
        // employeeInfoVoz whatever the mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

            employeeInfoContainer?.let { container ->
                container.visibility = if (isShow) View.GONE else View.VISIBLE
                container.animate()
                    .setDuration(shortAnimTime.toLong())
                    .alpha((if (isShow) 0 else 1).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                container.visibility =
                                    if (isShow) View.GONE else View.VISIBLE
                            }
                        })
            }

            // The voice hint is only touched in voice/button mode, so it stays hidden in
            // temperature mode.
            if(temperature!=null){
                if (!temperature!!){
                    employeeInfoVoz?.let {
                        container->
                        container.visibility=if(isShow) View.GONE else View.VISIBLE
                        container.animate()
                            .setDuration(shortAnimTime.toLong())
                            .alpha((if (isShow) 0 else 1).toFloat())
                            .setListener(object :AnimatorListenerAdapter(){
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    container.visibility =
                                        if (isShow) View.GONE else View.VISIBLE
                                }
                            })
                    }
                }
            }


            progressBarContainer?.let { container ->
                container.visibility = if (isShow) View.VISIBLE else View.GONE
                container.animate()
                    .setDuration(shortAnimTime.toLong())
                    .alpha((if (isShow) 1 else 0).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                container.visibility =
                                    if (isShow) View.VISIBLE else View.GONE
                            }
                        })
            }
        } else {
            progressBarContainer?.visibility = if (isShow) View.VISIBLE else View.GONE
            employeeInfoContainer?.visibility = if (isShow) View.GONE else View.VISIBLE
            employeeInfoVoz?.visibility = if (isShow) View.GONE else View.VISIBLE
        }
    }

    /**
     * Needs fine or coarse location permission; without either it asks for both with request code
     * 1000 and the lookup continues in onRequestPermissionsResult.
     */
    private fun getLocation() {
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf<String>(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 1000
            )
        } else {
            if (mFusedLocationClient != null) {
                // lastLocation can deliver null when no recent fix exists; then one fresh update
                // is requested through locationCallback.
                mFusedLocationClient!!.lastLocation?.addOnSuccessListener(this,
                    object : OnSuccessListener<Location>{
                        override fun onSuccess(location: Location?) {
                            if (location != null) {
                                wayLatitude = location.latitude
                                wayLongitude = location.longitude
                                verifyBranchLocation()
                            } else {
                                if (mFusedLocationClient != null) {
                                    mFusedLocationClient!!.requestLocationUpdates(
                                        locationRequest,
                                        locationCallback,
                                        null
                                    )
                                }
                            }
                        }

                    })
            }
        }
    }

    /**
     * Distance is measured to the branch from BranchOffice.getCurrentBranchObject, not to
     * selectedBranchOffice; that branch and its latitude and longitude must be non-null.
     */
    private fun verifyBranchLocation() {
        val branchOfficeObject: BranchOffice = BranchOffice.getCurrentBranchObject(this)!!

        // Provider names only label the Location objects; they play no part in the distance.
        val branchLocation = Location("my_branch_location")
        branchLocation.latitude = branchOfficeObject.latitude!!
        branchLocation.longitude = branchOfficeObject.longitude!!

        val currentLocation = Location("current")
        currentLocation.latitude = wayLatitude
        currentLocation.longitude = wayLongitude

        // distanceTo returns meters, matching distanceLimit; for example 180.5 ≤ 200 sends the
        // check.
        val distance: Float = currentLocation.distanceTo(branchLocation)

        if (distance <= distanceLimit) {
            sendTimeCheck()
        } else {
            returnToMainActivity(
                "Error de Marcación",
                "No se pudo realizar la marcación, Por favor acérquese al local para poder marcar"
            )
        }
    }

    /**
     * Checks connectivity, disables the buttons, then branches on the branch's applyCovid: true
     * asks the server what to collect, false sends the check with whatever temperature and answers
     * are stored. With no selected branch or a null applyCovid nothing is sent and the buttons
     * stay disabled.
     */
    private fun sendTimeCheck() {
        if (MyConnectivityManager.haveNetworkConnection(this)) {
            loadingForm(true)
            if(selectedBranchOffice!=null){
                selectedBranchOffice!!.applyCovid?.let { applyCovid ->
                    if(applyCovid){
                        getQuestionCovid()
                    }else{
                        sendTimeCheckAndQuestion(mTemperature,mAnswer)
                    }
                }

            }

        } else {
            returnToMainActivity(
                "Error de Internet",
                "No existe conexión a Internet, Por favor verifique el estado de conexión"
            )
        }
    }

    /**
     * An unknown user id is sent as 0, and an unset check type as an empty string. A non-2xx
     * response ends the screen with a server error.
     */
    private fun getQuestionCovid() {
        val mUserId = selectedUser?.userId ?: 0
        val mCurrentCheckType = currentCheckType ?: ""

        mAPIClient = ApiClient.getClient().create(APIInterface::class.java)

        val call = mAPIClient!!.getShouldApplyCovid(apiKey = "",userId = mUserId,checkType =
        mCurrentCheckType)
        call?.enqueue(object : Callback<shouldApplyCovidResponse> {
            override fun onResponse(
                call: Call<shouldApplyCovidResponse>,
                response: Response<shouldApplyCovidResponse>
            ) {
                if(response.isSuccessful){
                    if(response.body()?.status==SUCCESS_API){
                        //RESULTADO
                        Data.storeDataSelected(this@ConfirmTimeCheckActivity,response.body()?.question!!)

                        // Steps in order: take the temperature (countdown with false, so the
                        // reading continues to the question step), else ask the questions, else
                        // send the check as it is.
                        if (response.body()?.question?.shouldTakeTemperature!!){
                            showCountdown(false)
                        }else{
                            if (response.body()?.question?.shouldAskQuestions!!){
                                getAnswer()
                            }else{
                                this@ConfirmTimeCheckActivity.sendTimeCheckAndQuestion(this@ConfirmTimeCheckActivity.
                                mTemperature,mAnswer)
                            }
                        }
                    }else{
                        // A non-success status ends the screen with the server's description and
                        // suggestion, both asserted non-null.
                        returnToMainActivity(response.body()?.error?.description!!,response.body()?.error?.
                        suggestion!!)
                    }
                } else {
                    returnToMainActivity("Error en el servidor", "Por favor, intente de nuevo más tarde.")
                }
            }

            override fun onFailure(call: Call<shouldApplyCovidResponse>, t: Throwable) {
                loadingForm(false)
                returnToMainActivity(
                    "Error de Internet",
                    "No existe conexión a Internet, Por favor verifique el estado de conexión"
                )
            }

        })

    }

    /**
     * The result comes back in onActivityResult under RESULT_ANSWERS_COVID.
     */
    private fun getAnswer() {
        val intent= Intent(this,QuestionActivity::class.java)
        startActivityForResult(intent, RESULT_ANSWERS_COVID)
    }

    /**
     * Sends the check with branch, user, type, optional temperature and answers, and the capture
     * log id. The parameters shadow the fields of the same name; every caller passes the fields.
     * Nothing is sent while branch or user is null.
     */
    private fun sendTimeCheckAndQuestion(mTemperature:String?,mAnswer:String?) {
        if (selectedBranchOffice != null && selectedUser != null) {
            mAPIClient = ApiClient.getClient().create(APIInterface::class.java)

            // captureLogCreated is asserted non-null, so this needs a successful face comparison.
            val call = mAPIClient!!.createTimeCheck(
                apiKey = "",
                branchOfficeId = this.selectedBranchOffice!!.id,
                userId = this.selectedUser!!.userId,
                checkType = this.currentCheckType,
                temperature = mTemperature,
                answers = mAnswer,
                captureId = captureLogCreated!!.id
                )
            call?.enqueue(object : Callback<TimeCheckResponse> {
                override fun onResponse(
                    call: Call<TimeCheckResponse>,
                    response: Response<TimeCheckResponse>
                ) {
                    // Buttons are re-enabled before any outcome, including the ones that end the
                    // screen.
                    loadingForm(false)

                    if (response.isSuccessful) {
                        val response = response.body()

                        if (response?.status == SUCCESS_API) {
                            // Greeting depends on the type: "check_in" welcomes, any other type
                            // says goodbye; the temperature line is added only when the parameter
                            // is non-null.
                            if (this@ConfirmTimeCheckActivity.currentCheckType == "check_in") {
                                returnToMainActivity(
                                    "Bienvenido " + this@ConfirmTimeCheckActivity.selectedUser!!.firstName,
                                    if(mTemperature!=null) "se registró correctamente tu marcación. \nSu Temperatura es: $mTemperature" else "se registró correctamente tu marcación."
                                )
                            } else {
                                returnToMainActivity(
                                    "Hasta luego " + this@ConfirmTimeCheckActivity.selectedUser!!.firstName,
                                    if(mTemperature!=null) "se registró correctamente tu marcación. \nSu Temperatura es: $mTemperature" else "se registró correctamente tu marcación."
                                )
                            }
                        } else {
                            // An error status shows the server's texts, with the temperature line
                            // appended when known.
                            returnToMainActivity(
                                response?.error!!.description!!,
                                response?.error!!.suggestion!! + if (mTemperature != null) "\nSu Temperatura es: $mTemperature" else ""
                            )
                        }
                    } else {
                        // The error body is parsed with the UserResponse type and only its error
                        // field is read; without an error field the generic server message is
                        // shown.
                        try {
                            if (response.errorBody() != null) {
                                val response: UserResponse =
                                    Gson().fromJson(
                                        response.errorBody()!!.string(),
                                        UserResponse::class.java
                                    )

                                if (response.error == null) {
                                    returnToMainActivity(
                                        "Error en el servidor",
                                        "Por favor, intente de nuevo más tarde."
                                    )
                                } else {
                                    returnToMainActivity(
                                        response.error!!.description!!,
                                        response.error!!.reason.toString() + " " + response.error!!.suggestion
                                    )
                                }
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            // A failure to read the body is handed to onFailure, which shows the
                            // connection message.
                            onFailure(call, e)
                        } catch (e: JsonSyntaxException) {
                            // A body that isn't valid JSON shows the generic server message
                            // instead of going through onFailure.
                            returnToMainActivity("Error en el servidor", "Por favor, intente de nuevo más tarde.")
                        }
                    }
                }

                override fun onFailure(call: Call<TimeCheckResponse>, t: Throwable) {
                    loadingForm(false)
                    returnToMainActivity(
                        "Error de Internet",
                        "No existe conexión a Internet, Por favor verifique el estado de conexión"
                    )
                }

            })
        }
    }

    /**
     * Disables both buttons while a request runs; the progress bar goes INVISIBLE when idle, so it
     * keeps its space in the layout.
     */
    private fun loadingForm(isLoading: Boolean) {
        checkInButton?.isEnabled = !isLoading

        checkOutButton?.isEnabled = !isLoading

        timeCheckProgressBar?.visibility = if(isLoading) View.VISIBLE else View.INVISIBLE
    }

    /**
     *Voz
     */
    private fun inputSystemUser() {
        // Voice counterpart of the check-in click: same toggle, type and location lookup;
        // onPartialResult handles the sound, marks and recognizer shutdown before calling it.
        checkOutButton?.let {
            it.isSelected=!it.isSelected
        }
        this@ConfirmTimeCheckActivity.currentCheckType = "check_in"
        getLocation()
    }

    /**
     * Voice counterpart of the check-out click, with the type "check_out".
     */
    private fun outputSystemUser(){
        checkInButton?.let {
            it.isSelected=!it.isSelected
        }
        this@ConfirmTimeCheckActivity.currentCheckType = "check_out"
        getLocation()
    }

    /**
     * Shows a full-screen transparent dialog counting down 5 s, then reads the sensor.
     * isTemperature is carried through: true ends in the temperature-only submission, false
     * continues to the questions or the time check. Every non-success sensor status calls this
     * again.
     */
    private fun showCountdown(isTemperature: Boolean) {
        val dialog = Dialog(this, 0)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // requestWindowFeature must run before setContentView, which is why the layout is set
        // after it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.overlay_countdown)
        //Mensaje
        val layout = dialog.findViewById<View>(R.id.overlay_container_layout) as LinearLayout
        val txtMessage = layout.findViewById<View>(R.id.txtMessage) as TextView
        txtMessage.text = getString(R.string.txt_temperature_message)
        //Contador y Temperatura
        val txtTime = layout.findViewById<View>(R.id.txtTime) as TextView
        // Ticks every 1000 ms; integer division truncates, so 4999 ms remaining shows "4 sec.".
        object : CountDownTimer(5000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                txtTime.text = String.format(Locale.getDefault(), "%d sec.", millisUntilFinished / 1000)
            }

            override fun onFinish() {
                dialog.dismiss()
                getUserTemperature(isTemperature)
            }
        }.start()
        dialog.show()
    }

    /**
     * Sensor address is the stored DirectionIP when it is non-empty, otherwise the branch's
     * sensorIP. A null address does nothing, an empty one ends the screen with a configuration
     * error.
     */
    fun getUserTemperature(isTemperature: Boolean) {
        // With no stored address an empty DirectionIP is used, so the branch's sensorIP is chosen.
        val mDirectionIP: DirectionIP = DirectionIP.getCurrentDirectionIPObject(this) ?: DirectionIP("")
        val sensor: String? = if (mDirectionIP.ip != "") {
            mDirectionIP.ip
        } else {
            selectedBranchOffice?.sensorIP
        }

        sensor?.let {
            if (it == "") {
                returnToMainActivity(
                    "Error en la Conexión al Sensor",
                    "No se ha configurado correctamente la dirección IP del Sensor"
                )
            } else {
                // A new Retrofit client is built for each reading against the chosen address.
                val service: APISensor = getRetrofit(it).create(APISensor::class.java)
                val call: Call<Temperature>? = service.getTemperature()
                call?.enqueue(object : Callback<Temperature> {
                    override fun onResponse(call: Call<Temperature>, response: Response<Temperature>) {
                        if (response.isSuccessful) {
                            val result: Temperature? = response.body()
                            if (result != null) {
                                when (result.status) {
                                    SUCCESS_API -> {
                                        mTemperature = result.temperatura
                                        if (isTemperature) {
                                            // The submission only starts when the reading, user
                                            // and user id are all non-null; otherwise nothing
                                            // further happens.
                                            mTemperature?.let { temp ->
                                                selectedUser?.let { user ->
                                                    user.userId?.let { id ->
                                                        showProgress(true)
                                                        getSendDataTemperature(temp, id)
                                                    }
                                                }
                                            }
                                        } else {
                                            // Non-temperature mode reads back the question stored
                                            // by getQuestionCovid; a null object or flag stops
                                            // here with nothing sent.
                                            val data=Data.getCurrentDataObject(this@ConfirmTimeCheckActivity)
                                            data?.shouldAskQuestions?.let {
                                                if (it){
                                                    getAnswer()
                                                }else{
                                                    this@ConfirmTimeCheckActivity.sendTimeCheckAndQuestion(this@ConfirmTimeCheckActivity.mTemperature,mAnswer)
                                                }
                                            }
                                        }
                                    }
                                    // Warning, error and any other status each show another
                                    // countdown and read again.
                                    WARNING_SENSOR -> showCountdown(isTemperature)
                                    ERROR_API -> showCountdown(isTemperature)
                                    else -> showCountdown(isTemperature)
                                }
                            }
                        }
                    }

                    // Only an IOException ends the screen; any other failure leaves it as it is.
                    override fun onFailure(call: Call<Temperature>, t: Throwable) {
                        if (t is IOException) {
                            returnToMainActivity("Error", "Error en " + t.message)
                        }
                    }
                }) ?: run { returnToMainActivity("Error de URL", "No se configuro la dirección IP de la sucursal") }
            } }
    }

    /**
     * This is the temperature-only path: its result ends the screen. A status other than success
     * or error takes no action. A non-2xx body carries the same error as an error status.
     */
    private fun getSendDataTemperature(mTemperature: String, mUserId: Int) {
        mAPIClient = ApiClient.getClient().create(APIInterface::class.java)

        mAPIClient?.let {
            // branchOfficeId is passed as null when no branch was loaded from preferences.
            it.sendTemperatureRegister(apiKey = "",
                branchOfficeId =selectedBranchOffice?.id, userId = mUserId, temperature =
                mTemperature).enqueue(object : Callback<SendTemperatureResponse> {
                override fun onResponse(
                    call: Call<SendTemperatureResponse>,
                    response: Response<SendTemperatureResponse>
                ) {
                    if (response.isSuccessful) {
                        val serverResp: SendTemperatureResponse? = response.body()
                        // A 2xx response with no body or another status hides nothing and leaves
                        // the screen open.
                        when (serverResp?.status) {
                            SUCCESS_API -> {
                                showProgress(false)
                                returnToMainActivity("Acceso seguro", "La información fue enviada correctamente \nSu temperatura es $mTemperature")
                            }
                            ERROR_API -> {
                                showProgress(false)
                                returnToMainActivity(
                                    serverResp.error!!.description!!,
                                    serverResp.error!!.reason!! + ", " + serverResp.error!!.suggestion!!
                                )
                            }
                        }
                    } else {
                        showProgress(false)
                        // A read failure, malformed JSON or a missing body all become null and
                        // fall back to the generic server message.
                        val error = try {
                            Gson().fromJson(response.errorBody()?.string(), SendTemperatureResponse::class.java)?.error
                        } catch (e: IOException) {
                            null
                        } catch (e: JsonSyntaxException) {
                            null
                        }
                        if (error == null) {
                            returnToMainActivity("Error en el servidor", "Por favor, intente de nuevo más tarde.")
                        } else {
                            returnToMainActivity(error.description!!, error.reason + ", " + error.suggestion)
                        }
                    }
                }

                override fun onFailure(call: Call<SendTemperatureResponse>, t: Throwable) {
                    showProgress(false)
                    if (t is IOException) {
                        returnToMainActivity(
                            "No existe conexión a Internet",
                            "Por favor, verifique el estado de conexión"
                        )
                    } else {
                        returnToMainActivity(
                            "Error en el servidor",
                            "Por favor, intente de nuevo más tarde."
                        )
                    }
                }
            })
        }
    }

    /**
     * A final result only restarts the command search; decisions are made in onPartialResult.
     */
    override fun onResult(hypothesis: Hypothesis?) {
        if (hypothesis!=null) {
            val text = hypothesis.hypstr
            Log.i("RecognitionListener", "onResult es $text")
            switchSearch(OPTION_SEARCH)
        }
    }

    /**
     * Acts as soon as the partial hypothesis equals a keyword exactly, without waiting for the end
     * of speech.
     */
    override fun onPartialResult(hypothesis: Hypothesis?) {
        if (hypothesis!=null) {
            val text = hypothesis.hypstr
            Log.i("RecognitionListener", "el texto es $text")
            if (text != null) {
                when (text) {
                    // Plays the sound, shows the check-in mark and shuts voice down before
                    // inputSystemUser, so no later keyword can start another check.
                    INPUT_SEARCH -> {
                        mediaPlayer?.start()
                        showButtonIn()
                        showLayoutVoz()
                        recognizer?.let {
                            it.cancel()
                            it.shutdown()
                        }
                        inputSystemUser()
                    }
                    // These keywords decide nothing; the command search starts again.
                    MARK_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                    }
                    OUTPUT_SEARCH -> {
                        mediaPlayer?.start()
                        showButtonOut()
                        showLayoutVoz()
                        recognizer?.let {
                            it.cancel()
                            it.shutdown()
                        }
                        outputSystemUser()
                    }
                    NOT_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                    }
                    YES_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                    }
                    TEMPERATURE_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                    }
                }
            }
        }
    }

    /**
     * also is called without ?., so its block hides the other button and mark even when
     * checkInButton is null.
     */
    private fun showButtonIn() {
        checkInButton?.let {
            it.visibility=View.GONE
        }.also {
            checkOutButton?.let {
                it.visibility=View.GONE
            }
            checkOutButtonYes?.let {
                it.visibility=View.GONE
            }
        }
        employeeInfoVoz?.let { it.visibility=View.GONE }
        checkInButtonYes?.let { it.visibility=View.VISIBLE }
    }

    /**
     * Mirror of showButtonIn for check-out.
     */
    private fun showButtonOut() {
        checkOutButton?.let {
            it.visibility=View.GONE
        }.also {
            checkInButton?.let {
                it.visibility=View.GONE
            }
            checkInButtonYes?.let {
                it.visibility=View.GONE
            }
        }
        employeeInfoVoz?.let { it.visibility=View.GONE }
        checkOutButtonYes?.let { it.visibility=View.VISIBLE }
    }

    /**
     * Hides only the voice hint.
     */
    private fun showLayoutVoz() {
        employeeInfoVoz?.let {
            it.visibility=View.GONE
        }
    }


    /**
     * Called after a timed search runs out; listening returns to the command search.
     */
    override fun onTimeout() {
        switchSearch(OPTION_SEARCH)
    }

    override fun onBeginningOfSpeech() {
    }

    /**
     * Restarts only when another search was active; the command search keeps running without a
     * timeout.
     */
    override fun onEndOfSpeech() {
        if (recognizer?.searchName != OPTION_SEARCH) {
            Log.i("RecognitionListener", "Se ejecuto el onEndOfSpeech")
            switchSearch(OPTION_SEARCH)
        }
    }

    /**
     * Errors are only logged; listening is not restarted here.
     */
    override fun onError(e: Exception?) {
        Log.i("RecognitionListener", "onError: "+e!!.message)
    }

    /**
     * Stops the current search before starting the next one; the command search listens without a
     * timeout, any other with 10000 ms, after which onTimeout returns to commands.
     */
    private fun switchSearch(searchName: String?) {
        recognizer?.stop()
        recognizer?.let {
            if (searchName == OPTION_SEARCH) {
                it.startListening(searchName)
            } else {
                it.startListening(searchName, 10000)
            }
        }
    }

    /**
     * Runs on the SetupTask background thread, building the recognizer from the synced asset
     * directory and registering a single grammar search.
     */
    @Throws(IOException::class)
    private fun setupRecognizer(assetsDir: File) {
        val recognizerSetup=SpeechRecognizerSetup.defaultSetup()
            .setAcousticModel(File(assetsDir, "es-es-ptm"))
            .setDictionary(File(assetsDir, "es.dict"))
            .setKeywordThreshold(Float.MIN_VALUE)
            .setRawLogDir(assetsDir)

        // A setup that runs again (after a permission grant and the next resume) replaces the
        // recognizer, so the previous one is shut down first.
        recognizer?.let {
            it.cancel()
            it.shutdown()
        }
        recognizer=recognizerSetup.recognizer

        // Create grammar-based search for selecting commands
        recognizer?.apply {
            this.addListener(this@ConfirmTimeCheckActivity)
            val commandSearchFile = File(assetsDir, "option.gram")
            this.addGrammarSearch(OPTION_SEARCH, commandSearchFile)
        }
    }

    private fun getRetrofit(sensor: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl("http://$sensor")
            .client(
                OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }


    /**
     * An AsyncTask that sets up the speech recognizer on a background thread.
     */
    private class SetupTask internal constructor(activity: ConfirmTimeCheckActivity?) :
        AsyncTask<Void?, Void?, Exception?>() {
        /**
         * A weak reference so the task does not keep a finished activity alive; get() can return
         * null once the activity is gone.
         */
        var activityReference: WeakReference<ConfirmTimeCheckActivity?> = WeakReference(activity)
        override fun doInBackground(vararg params: Void?): Exception? {
            return try {
                val am= Assets(activityReference.get())
                // syncAssets copies the bundled assets to storage and returns their directory; an
                // IOException is returned to onPostExecute instead of being thrown.
                val assetsDir=am.syncAssets()

                activityReference.get()?.setupRecognizer(assetsDir)
                null
            } catch (e: IOException) {
                e
            }
        }

        override fun onPostExecute(result: Exception?) {
            if (result != null) {
                // A failed setup is only logged; the buttons still work.
                Log.i("RecognitionListener", "Fallo el reconocedor de voz ${result.message}")
            } else {
                // Listening starts on the main thread once setup has succeeded, and only while the
                // screen is started: onStop shuts voice down until the next resume.
                activityReference.get()?.takeIf { it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
                    ?.switchSearch(OPTION_SEARCH)
            }
        }

    }


    companion object {
        //Voice
        private const val PERMISSIONS_REQUEST_RECORD_AUDIO= 5001
        /**
         * Keywords compared exactly with partial hypotheses; OPTION_SEARCH also names the grammar
         * search registered in setupRecognizer.
         */
        private const val INPUT_SEARCH = "entrada"
        private const val OUTPUT_SEARCH = "salida"
        private const val OPTION_SEARCH = "opciones"
        private const val MARK_SEARCH = "marcar"
        private const val TEMPERATURE_SEARCH = "temperatura"
        private const val YES_SEARCH = "si"
        private const val NOT_SEARCH = "no"
        /**
         * Request code for QuestionActivity, matched in onActivityResult.
         */
        private const val RESULT_ANSWERS_COVID=19
        //Sensor
        private const val ERROR_API="error"
        /**
         * Status strings compared with the status fields of the server and sensor responses.
         */
        private const val SUCCESS_API="success"
        private const val WARNING_SENSOR="warning"
    }
}
