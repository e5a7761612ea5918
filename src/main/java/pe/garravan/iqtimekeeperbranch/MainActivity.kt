/*
 * Runs a time-clock screen that captures the user's face and hands the photo to
 * ConfirmTimeCheckActivity for comparison. onResume binds the views, loads the current
 * BranchOffice, checks Play Services and permissions, builds a camera source with a face detector,
 * starts a once-a-second clock and launches SetupTask to prepare offline speech recognition. A
 * capture starts from the check buttons or from a recognized voice command. When the detector is
 * usable and the branch's applyCovid flag is false, it first waits for an eye-movement sequence
 * arriving as EyeMovementEvent over EventBus, with a 5 second timer that falls back to a blink
 * help overlay. Fields such as useCamera2, blinkingDetected, observingEyeMovement, isTemperature
 * and exif_orientation carry state between the click, timer, EventBus, camera and recognizer
 * callbacks.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CaptureRequest
import android.media.ExifInterface
import android.media.Image
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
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

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector

import edu.cmu.pocketsphinx.Assets
import edu.cmu.pocketsphinx.Hypothesis
import edu.cmu.pocketsphinx.RecognitionListener
import edu.cmu.pocketsphinx.SpeechRecognizer
import edu.cmu.pocketsphinx.SpeechRecognizerSetup

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import pe.garravan.iqtimekeeperbranch.networking.pojo.BranchOffice
import pe.garravan.iqtimekeeperbranch.util.Camera2Source
import pe.garravan.iqtimekeeperbranch.util.CameraSource
import pe.garravan.iqtimekeeperbranch.util.CameraSourcePreview
import pe.garravan.iqtimekeeperbranch.util.EyeMovementEvent
import pe.garravan.iqtimekeeperbranch.util.GraphicOverlay
import pe.garravan.iqtimekeeperbranch.util.MessageDialog
import pe.garravan.iqtimekeeperbranch.util.MyConnectivityManager


/**
 * The activity is also the pocketsphinx RecognitionListener, so every recognizer callback below
 * lands on this instance and drives the same views and capture methods as the buttons.
 */
class MainActivity : AppCompatActivity(), RecognitionListener {
    /**
     * Only one of the two sources is started at a time, chosen by useCamera2; both are released
     * before either create method builds a new one.
     */
    private var mCameraSource: CameraSource? = null
    private var mCamera2Source: Camera2Source? = null
    /**
     * Always true here, so the resume and fallback paths go through createCameraSourceFront.
     */
    private val usingFrontCamera = true

    private var mPreview: CameraSourcePreview? = null
    private var mGraphicOverlay: GraphicOverlay? = null
    /**
     * Rebuilt together with each camera source; both start methods do nothing while it is null.
     */
    private var previewFaceDetector: FaceDetector? = null
    /**
     * Path under external storage that the Camera2 picture callback writes to; it is also sent as
     * the "captured_photo" extra to the comparison and registration screens.
     */
    private var file: File? = null

    private var faceDetectedImageView: ImageView? = null
    private var faceDetectedImageViewTemperature: ImageView? = null
    private var clockTextView: TextView? = null
    private var clockHandler: Handler? = null
    private var checkmarkButton:Button?=null
    private var checkTemperatureButton:Button?=null
    /**
     * Set by whichever start method began the capture and forwarded as the "temperature" extra of
     * the comparison request.
     */
    private var isTemperature:Boolean=false


    private var mStripesPrint: ImageView? = null
    /**
     * Set from the SDK level once permissions are granted and cleared again when Camera2Source
     * reports it is not native, after which CameraSource is used.
     */
    var useCamera2 = false
    /**
     * Together with observingEyeMovement this gates the capture: setupEyeMovementPattern sets
     * observing true and detected false, while a finished pattern or a direct capture flips both,
     * so the blink timer and onMessageEvent then stand down.
     */
    var blinkingDetected = false
    private var observingEyeMovement = false
    /**
     * Position in each pattern array of the next movement still expected; reset to 0 by
     * setupEyeMovementPattern.
     */
    private var leftEyeIndex = 0
    private var rightEyeIndex = 0
    private var leftEyeMovementPatternArray: IntArray? = null
    private var rightEyeMovementPatternArray: IntArray? = null
    private var detectFaceProgressBar: ProgressBar? = null
    /**
     * Kept in fields so onMessageEvent can cancel the pending 5 second timeout once the pattern is
     * complete.
     */
    private var blinkModalTimer: Handler? = null
    private var blinkModalRunnable: Runnable? = null

    /**
     * Loaded in setupTitle; while it or its applyCovid flag is null the start methods return
     * without capturing and the view-state methods leave the temperature views untouched.
     */
    private var branch: BranchOffice? = null

    /**
     * Built on SetupTask's background thread; cancelled and shut down in onStop, onDestroy and
     * before setupRecognizer replaces it.
     */
    private var recognizer : SpeechRecognizer? = null
    private var microphone : LottieAnimationView?=null
    private var txtMessageUser: TextView?= null
    /**
     * Plays the confirmation sound on voice commands; initMediaPlayer creates it again on every
     * resume.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * When true, onResume also rebuilds or restarts the camera source itself.
     */
    private var wasActivityResumed = false

    /**
     * Starts at 1, the value of ExifInterface.ORIENTATION_NORMAL; each picture callback overwrites
     * it and requestFaceComparison sends it as the "exif_orientation" extra.
     */
    private var exif_orientation = 1


    /**
     * Reposts itself every 1000 ms for as long as clockHandler is non-null. onStop and onDestroy
     * remove it.
     */
    private val mClockRunnable = object: Runnable{
        override fun run() {
            updateTime()
            if(clockHandler!=null){
                clockHandler!!.postDelayed(this, 1000)
            }

        }

    }



    /**
     * Both shutter callbacks only log; all work happens in the picture callbacks.
     */
    private val camera2SourceShutterCallback = object : Camera2Source.ShutterCallback {
        override fun onShutter() {
            Log.i("MainActivity", " se ejecuto camera2SourceShutterCallback")
        }
    }

    /**
     * Copies the whole buffer of the image's first plane into a byte array, reads its orientation
     * and saves it; unlike the CameraSource callback it does not start the comparison itself.
     */
    private val camera2SourcePictureCallback = object : Camera2Source.PictureCallback{
        override fun onPictureTaken(image: Image?) {
            if (image == null) {
                return
            }

            try {
                val planes = image.planes
                val buffer = planes[0].buffer
                val imageData = ByteArray(buffer.capacity())
                buffer.get(imageData)

                save(imageData, getOrientation(imageData))
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Closing in finally releases the Image even when saving throws.
                image.close()
            }
        }

        @Throws(IOException::class)
        private fun save(bytes: ByteArray, orientation: Int) {
            var output: OutputStream? = null
            try {
                output = file?.let { FileOutputStream(it) }
                output?.write(bytes)
                MediaStore.Images.Media.insertImage(contentResolver, file?.absolutePath, file?.name, file?.name)
                exif_orientation = orientation
            } finally {
                output?.close()
            }
        }
    }


    private val cameraSourceShutterCallback = object : CameraSource.ShutterCallback {
        override fun onShutter() {
            Log.i("MainActivity", " se ejecuto cameraSourceShutterCallback")
        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 95 into taken_avatar.jpg on external storage, the
     * same path that file holds, then reads the orientation and starts the comparison; a null
     * bitmap writes nothing.
     */
    private val cameraSourcePictureCallback = object : CameraSource.PictureCallback {
        override fun onPictureTaken(picture: Bitmap?) {
            var outStream: FileOutputStream? = null
            try {
                outStream = FileOutputStream(
                    File(Environment.getExternalStorageDirectory().toString(), "/taken_avatar.jpg"))
                picture?.compress(Bitmap.CompressFormat.JPEG, 95, outStream)
                // The file is read back because getOrientation works on a byte array.
                val capturedBytes = File(Environment.getExternalStorageDirectory().toString(), "/taken_avatar.jpg").readBytes()
                exif_orientation = getOrientation(capturedBytes)
                // Any exception in this block, including from the comparison start, is logged and
                // the kiosk's buttons come back for another try.
                requestFaceComparison()
            } catch (e: Exception) {
                e.printStackTrace()
                getViewVisible()
            } finally {
                try {
                    outStream?.close()
                }catch(io: IOException){
                    io.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads the EXIF orientation from the given image bytes.
     */
    fun getOrientation(bytes: ByteArray): Int {
        val stream = ByteArrayInputStream(bytes)
        // Below API 24 the InputStream constructor of android.media.ExifInterface is missing, so
        // the orientation is taken as ORIENTATION_NORMAL, as for a missing tag.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return ExifInterface.ORIENTATION_NORMAL
        val exif = ExifInterface(stream)
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
    /**
     * Only the layout is set here; views are looked up and wired in setupUI on every resume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onStart() {
        Log.d("MainActivity", "onStart")
        // Registering lets onMessageEvent receive eye events while the screen is started; onStop
        // unregisters, and the pair must stay balanced since EventBus throws when the same
        // subscriber registers twice.
        EventBus.getDefault().register(this)
        super.onStart()
    }


    /**
     * setupTitle runs before getViewVisible so the button layout sees the loaded branch, and
     * setupEyeMovementPattern resets the capture state so each resume starts with fresh pattern
     * indexes.
     */
    override fun onResume() {
        super.onResume()
        initMediaPlayer()

        setupUI()
        setupTitle()
        setupEyeMovementPattern()
        getViewVisible()
        if(wasActivityResumed) {
            if (useCamera2) {
                if (usingFrontCamera) createCameraSourceFront() else createCameraSourceBack()

            } else {
                startCameraSource()
            }
        }
        setupClock()
    }

    /**
     * Releases the previous player before creating the new one; MediaPlayer.create returns null on
     * failure, which the callers' safe calls then skip.
     */
    private fun initMediaPlayer() {

        mediaPlayer?.release()
        mediaPlayer = MediaPlayer.create(applicationContext, R.raw.sonido)
            }


    /**
     * Idle layout: check button shown, success mark and progress hidden; the temperature button is
     * shown only when applyCovid is true, and a null flag leaves both temperature views as they
     * were.
     */
    internal fun getViewVisible() {
        checkmarkButton?.visibility= View.VISIBLE
        faceDetectedImageView?.visibility= View.GONE
        detectFaceProgressBar?.visibility = View.GONE

        if(branch?.applyCovid!=null) {
            if (branch?.applyCovid!!) {
                checkTemperatureButton?.visibility=View.VISIBLE
                faceDetectedImageViewTemperature?.visibility = View.GONE
            } else {
                checkTemperatureButton?.visibility = View.GONE
                faceDetectedImageViewTemperature?.visibility = View.GONE
            }
        }
    }
    /**
     * Layout after a plain capture: only the success mark is shown; both values of a non-null
     * applyCovid hide the temperature button and image.
     */
    private fun getViewMarkVisible() {
        checkmarkButton?.visibility= View.GONE
        detectFaceProgressBar?.visibility = View.GONE
        faceDetectedImageView?.visibility= View.VISIBLE

        if(branch?.applyCovid!=null) {
        if (branch?.applyCovid!!) {
            checkTemperatureButton?.visibility=View.GONE
            faceDetectedImageViewTemperature?.visibility = View.GONE
        } else {
            checkTemperatureButton?.visibility = View.GONE
            faceDetectedImageViewTemperature?.visibility = View.GONE
        }
        }
    }
    /**
     * Layout after a temperature capture: the temperature image is shown only when applyCovid is
     * true, every other control is hidden.
     */
    private fun getViewTemperatureVisible() {
        checkmarkButton?.visibility= View.GONE
        detectFaceProgressBar?.visibility = View.GONE
        faceDetectedImageView?.visibility= View.GONE

        if(branch?.applyCovid!=null) {
            if (branch?.applyCovid!!) {
                checkTemperatureButton?.visibility=View.GONE
                faceDetectedImageViewTemperature?.visibility=View.VISIBLE
            } else {
                checkTemperatureButton?.visibility = View.GONE
                faceDetectedImageViewTemperature?.visibility = View.GONE
            }
        }
    }

    /**
     * Layout while waiting for the eye pattern: only the progress bar is shown.
     */
    private fun getViewProgressBarVisible() {
        checkmarkButton?.visibility= View.GONE
        detectFaceProgressBar?.visibility = View.VISIBLE
        faceDetectedImageView?.visibility= View.GONE

        if(branch?.applyCovid!=null) {
        if (branch?.applyCovid!!) {
            checkTemperatureButton?.visibility=View.GONE
            faceDetectedImageViewTemperature?.visibility = View.GONE
        } else {
            checkTemperatureButton?.visibility = View.GONE
            faceDetectedImageViewTemperature?.visibility = View.GONE
        }
        }
    }



    /**
     * A successful comparison returns "description" and "suggestion", shown as the title and
     * message of a dialog without buttons; voice setup is started again only when no recognizer
     * object exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_FACE_COMPARISON) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                val customData = data.getStringExtra("description")
                    val customMessage =  data.getStringExtra("suggestion")

                        MessageDialog()
                        .setIcon(R.mipmap.logo_app, 0)
                        .showIcon(true)
                        .setResTitle(customData)
                        .setResMessage(customMessage)
                        .showClose(false)
                        .showCancel(false)
                        .showButtons(false).show(supportFragmentManager, "modalSession")

                if(recognizer==null) {
                    SetupTask(this).execute()
                }
                }
                    }
                    }


    /**
     * Camera and storage grants both re-enter requestPermissionThenOpenCamera, which asks for the
     * next missing permission or opens the camera; an empty grantResults, as on an interrupted
     * request, counts as a denial, which shows a dialog and closes the activity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionThenOpenCamera()
            } else {
                MessageDialog()
                    .setIcon(R.mipmap.logo_app, 0)
                    .showIcon(true)
                    .setResTitle("Requiere Permisos")
                    .setResMessage("Se requiere los permisos para usar la camara")
                    .showClose(false)
                    .showCancel(false)
                    .showButtons(false).show(supportFragmentManager, "modalSession")
                finish()
            }
        }
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermissionThenOpenCamera()
            } else {
                MessageDialog()
                    .setIcon(R.mipmap.logo_app, 0)
                    .showIcon(true)
                    .setResTitle("Requiere Permisos")
                    .setResMessage("Se requiere los permisos para usar el almacenamiento")
                    .showClose(false)
                    .showCancel(false)
                    .showButtons(false).show(supportFragmentManager, "modalSession")
                finish()
            }
        }
    }


    /**
     * Runs on every resume: rebinds views and listeners, rebuilds the file path, opens the camera
     * when Play Services and permissions allow, and always starts SetupTask, so each resume gets a
     * new recognizer.
     */
    private fun setupUI() {
        mPreview = findViewById(R.id.preview)
        faceDetectedImageView = findViewById(R.id.face_detected_image_view)
        faceDetectedImageViewTemperature = findViewById(R.id.face_detected_image_view_temperature)
        clockTextView = findViewById(R.id.clock_text_view)
        mGraphicOverlay = findViewById(R.id.faceOverlay)
        mStripesPrint = findViewById(R.id.stripes_print)
        detectFaceProgressBar = findViewById(R.id.detect_face_progress_bar)
        checkmarkButton = findViewById(R.id.checkmark_button)
        txtMessageUser=findViewById(R.id.txtMessageUser)

        if (branch?.applyCovid != null) {
            if (branch?.applyCovid!!) {
                txtMessageUser?.text = getString(R.string.txt_message_camera2)

            } else
                txtMessageUser?.text = getString(R.string.txt_message_camera)
        }

        microphone=findViewById(R.id.microphone)
        microphone?.visibility= View.GONE

        // The check button starts a plain capture; the temperature button below starts the same
        // flow with isTemperature set.
        checkmarkButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startDetectingFace()
            }
        })

            checkTemperatureButton = findViewById(R.id.checkTemperature_button)
        checkTemperatureButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startDetectingFaceTemperature()
            }
        })


        file = File(Environment.getExternalStorageDirectory().toString() + "/taken_avatar.jpg")

        // The camera is only created when Play Services reports SUCCESS; otherwise no source is
        // built on this resume.
        if (checkGooglePlayAvailability()) requestPermissionThenOpenCamera()

        SetupTask(this).execute()
    }

    /**
     * With applyCovid false, an operational detector and a manufacturer other than HUAWEI, the
     * capture waits for the eye pattern with a 5 second timeout; with applyCovid true, or any
     * other failing condition, the picture is taken at once and the success mark shown. A null
     * applyCovid or null detector does nothing.
     */
    private fun startDetectingFace() {
        isTemperature = false
        if(branch?.applyCovid!=null) {
            val isCovid = branch?.applyCovid!!
            if (previewFaceDetector != null) {
                if (previewFaceDetector!!.isOperational && Build.MANUFACTURER != "HUAWEI" && !isCovid) {
                    getViewProgressBarVisible()
                    startTimerForBlinkingIndication()			// 5 sec
                    if (useCamera2) {
                        // Unpausing the frame feed lets the detector see frames again; the timeout
                        // and offline paths pause it.
                        mCamera2Source?.isPausedFrameFeed = false
                    } else
                        mCameraSource?.isPausedFrameFeed = false
                } else {
                    getViewMarkVisible()
                    // Set before takePicture so late eye events and the pending blink timer no
                    // longer act.
                    observingEyeMovement = false
                    blinkingDetected = true
                    if (useCamera2) {
                        mCamera2Source?.takePicture(camera2SourceShutterCallback, camera2SourcePictureCallback)
                    } else
                        mCameraSource?.takePicture(cameraSourceShutterCallback, cameraSourcePictureCallback)
                }
            }
        }
    }
    /**
     * Same decision as startDetectingFace with isTemperature true; only the immediate path shows
     * the temperature image, while the eye-pattern path ends in onMessageEvent, which shows the
     * plain success mark.
     */
    private fun startDetectingFaceTemperature() {
        isTemperature = true
        if(branch?.applyCovid!=null) {
            val isCovid = branch?.applyCovid!!
            if (previewFaceDetector != null) {
                if (previewFaceDetector!!.isOperational && Build.MANUFACTURER != "HUAWEI" && !isCovid) {
                    getViewProgressBarVisible()
                    startTimerForBlinkingIndication()

                    if (useCamera2) {
                        mCamera2Source?.isPausedFrameFeed = false
                    } else
                        mCameraSource?.isPausedFrameFeed = false
                } else {
                    getViewTemperatureVisible()
                    observingEyeMovement = false
                    blinkingDetected = true
                    if (useCamera2) {
                        mCamera2Source?.takePicture(camera2SourceShutterCallback, camera2SourcePictureCallback)
                    } else
                    mCameraSource?.takePicture(cameraSourceShutterCallback, cameraSourcePictureCallback)
                }
            }
        }
    }
    /**
     * Each call creates a new Handler and Runnable and replaces the fields, so onMessageEvent can
     * only cancel the latest timer; after 5000 ms without a detected pattern it pauses the feed,
     * resets the pattern and shows the help overlay with the idle buttons.
     */
    private fun startTimerForBlinkingIndication() {
        blinkModalTimer = Handler()
        blinkModalRunnable = Runnable {
            if (!blinkingDetected) {
                if (useCamera2) {
                    mCamera2Source?.isPausedFrameFeed = true
                } else
                    mCameraSource?.isPausedFrameFeed = true
                setupEyeMovementPattern()
                runOnUiThread(object : Runnable {
                    override fun run() {
                        showBlinkingOverlay()
                        getViewVisible()
                    }
                })
            }
        }
        if (blinkModalTimer != null && blinkModalRunnable != null) {
            blinkModalTimer!!.postDelayed(blinkModalRunnable!!, 5000)
        }
    }
    /**
     * Locks the screen to landscape and shows a full-screen transparent dialog; tapping the
     * container dismisses it, cancel also reruns voice setup, and retry dismisses it and starts a
     * new plain capture.
     */
    internal fun showBlinkingOverlay() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val dialog = Dialog(this, 0)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        // requestWindowFeature has to come before setContentView, or the dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.overlay_view)

        val overlayLayout = dialog.findViewById(R.id.overlay_container_layout) as LinearLayout
        overlayLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                dialog.dismiss()
            }
        })
        (overlayLayout.findViewById(R.id.blink_indication_cancel_button) as View).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                dialog.dismiss()
                SetupTask(this@MainActivity).execute()
            }
        })
        (overlayLayout.findViewById(R.id.blink_indication_retry_button) as View).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                dialog.dismiss()
                startDetectingFace()
            }
        })

        val blinkDrawable = (overlayLayout.findViewById(
            R.id.eyes_blink_image_view) as ImageView).drawable  // animation list

        // The cast requires the layout's image to use an animation-list drawable; starting it in
        // the show listener runs it once the dialog window is visible.
        val eyesBlinkAnimationDrawable = blinkDrawable as AnimationDrawable
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface) {
                eyesBlinkAnimationDrawable.start()
            }
        })

        dialog.show()
    }

    /**
     * Returns true only for SUCCESS; a user-resolvable error also shows the Play Services dialog
     * with request code 2404, and every non-success code returns false.
     */
    private fun checkGooglePlayAvailability(): Boolean {
        val gpa = GoogleApiAvailability.getInstance()
        val resultCode = gpa.isGooglePlayServicesAvailable(this)
        if (resultCode == ConnectionResult.SUCCESS) {
            return true
        } else if (gpa.isUserResolvableError(resultCode)) {
            val dlg = gpa.getErrorDialog(this, resultCode, 2404)
            dlg.show()
        }

        return false
    }

    /**
     * Asks for one permission at a time in the order record audio, camera, storage; a missing
     * audio permission returns without opening the camera. With all three granted it picks the
     * camera API from the SDK level and builds the source.
     */
    private fun requestPermissionThenOpenCamera() {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSIONS_REQUEST_RECORD_AUDIO)
            return;
        }
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // LOLLIPOP_MR1 is API 22, so API 22 and above try Camera2Source first.
                useCamera2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                createCameraSourceFront()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_PERMISSION)
            }
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }


    /**
     * Builds a fast, prominent-face-only tracking detector with all landmarks and classifications;
     * a face processor is attached only when the detector is operational.
     */
    private fun createCameraSourceFront() {
        val context = this
        // Each resume, and a permission grant before it, builds the source again: the previous
        // source is released first, with its camera and face detector.
        mCameraSource?.release()
        mCamera2Source?.release()
        previewFaceDetector =
            FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setMode(FaceDetector.FAST_MODE)
                .setProminentFaceOnly(true)
                .setTrackingEnabled(true)
                .build()

        if (previewFaceDetector != null) {
            if (previewFaceDetector!!.isOperational) {
                val factory = GraphicFaceTrackerFactory()
                previewFaceDetector!!.setProcessor(MultiProcessor.Builder(factory).build())
            }
        } else {
            // Shown only when the builder returns no detector; a non-operational detector is
            // passed on without a processor.
            Toast.makeText(context, "FACE DETECTION NOT AVAILABLE", Toast.LENGTH_SHORT).show()
        }
        if (useCamera2) {
            mCamera2Source = Camera2Source.Builder(context, previewFaceDetector)
                .setFocusMode(CaptureRequest.CONTROL_AF_MODE_AUTO)
                .setFlashMode(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                .setFacing(1)
                .build()

            if (mCamera2Source != null) {
                if (mCamera2Source!!.isCamera2Native) {
                    startCameraSource()
                } else {
                    // Clearing useCamera2 before the recursive call makes it take the CameraSource
                    // branch, so the fallback recurses at most once.
                    useCamera2 = false
                    if (usingFrontCamera) createCameraSourceFront() else createCameraSourceBack()
                }
            }
        } else {
            // The CameraSource path asks for 15 frames per second.
            mCameraSource = CameraSource.Builder(context, previewFaceDetector)
                .setFacing(1)
                .setRequestedFps(15.0f)
                .build()
            startCameraSource()
        }
    }

    /**
     * Same sequence as createCameraSourceFront with the accurate detector mode, the display
     * rotation passed to Camera2Source, facing 0 and 30 frames per second; here the toast marks a
     * non-operational detector.
     */
    private fun createCameraSourceBack() {
        val context = this
        mCameraSource?.release()
        mCamera2Source?.release()
        previewFaceDetector =
            FaceDetector.Builder(context)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setMode(FaceDetector.ACCURATE_MODE)
                .setProminentFaceOnly(true)
                .setTrackingEnabled(true)
                .build()

        if (previewFaceDetector != null) {
            if (previewFaceDetector!!.isOperational) {
                val factory = GraphicFaceTrackerFactory()
                previewFaceDetector!!.setProcessor(MultiProcessor.Builder(factory).build())
            } else {
                Toast.makeText(context, "FACE DETECTION NOT AVAILABLE", Toast.LENGTH_SHORT).show()
            }
        }
        if (useCamera2) {
            val display = windowManager.defaultDisplay
            val rotation = display.rotation

            mCamera2Source = Camera2Source.Builder(context, previewFaceDetector)
                .setFocusMode(CaptureRequest.CONTROL_AF_MODE_AUTO)
                .setDeviceOrientation(rotation)
                .setFlashMode(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                .setFacing(0)
                .build()

            if (mCamera2Source != null) {
                if (mCamera2Source!!.isCamera2Native) {
                    startCameraSource()
                } else {
                    useCamera2 = false
                    if (usingFrontCamera) createCameraSourceFront() else createCameraSourceBack()
                }
            }
        } else {
            mCameraSource = CameraSource.Builder(context, previewFaceDetector)
                .setFacing(0)
                .setRequestedFps(30.0f)
                .build()

            startCameraSource()
        }
    }

    /**
     * Requires setupUI to have set mPreview; an IOException releases and nulls the source, so
     * later takePicture and frame-feed calls through safe calls do nothing.
     */
    private fun startCameraSource() {
        if (useCamera2) {
            if (mCamera2Source != null) {
                try {
                    mPreview!!.start(mCamera2Source, mGraphicOverlay, mStripesPrint)
                } catch (e: IOException) {
                    mCamera2Source!!.release()
                    mCamera2Source = null
                }
            }
        } else if (mCameraSource != null) {
            try {
                mPreview!!.start(mCameraSource, mGraphicOverlay, mStripesPrint)
            } catch (e: IOException) {
                mCameraSource!!.release()
                mCameraSource = null
            }
        }
    }

    /**
     * Reloads the branch on every resume; the title is null when no branch is stored.
     */
    private fun setupTitle() {
        branch = BranchOffice.getCurrentBranchObject(this)
        supportActionBar?.title = branch?.name
    }

    /**
     * A new handler is created each resume and the runnable runs at once, so the clock shows
     * without waiting a second.
     */
    private fun setupClock() {
        clockHandler = Handler()
        mClockRunnable.run()
    }

    @SuppressLint("SetTextI18n")
    private fun updateTime(){
        val calendar = Calendar.getInstance()
        val hours = calendar.get(Calendar.HOUR_OF_DAY)
        val minutes = calendar.get(Calendar.MINUTE)
        val seconds = calendar.get(Calendar.SECOND)

        clockTextView!!.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    override fun onStop() {
        Log.d("MainActivity", "onStop")
        // Balances the registration in onStart.
        EventBus.getDefault().unregister(this)

        if(clockHandler!=null){
            clockHandler!!.removeCallbacks(mClockRunnable)
        }

        // Voice listening stops while not started; setupUI creates a recognizer again on the next
        // resume.
        if(recognizer!=null){
            recognizer!!.cancel()
            recognizer!!.shutdown()
        }
        if(mediaPlayer!=null){
            mediaPlayer!!.release()
        }
        // The camera and its face detector too: onResume builds them again through setupUI.
        mCameraSource?.release()
        mCamera2Source?.release()

        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Both items open RegisterPhotoActivity, differing only in the ip_register flag; every item
     * returns true, so the superclass is never consulted.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId==R.id.register_photo_item)
            goToPhotoRegistration(false)
        else if(item.itemId==R.id.register_ip_item)
            goToPhotoRegistration(true)
        return true
    }

    override fun onDestroy() {

        // Repeats the clock, recognizer and player cleanup of onStop for a destroy that follows
        // it.
        if(clockHandler!=null){
            clockHandler!!.removeCallbacks(mClockRunnable)
        }

        if(recognizer!=null){
            recognizer!!.cancel()
            recognizer!!.shutdown()
        }
        if(mediaPlayer!=null){
            mediaPlayer!!.release()
        }
        super.onDestroy()
    }


    /**
     * Runs on the main thread, so views are changed directly. An index advances only when the
     * movement equals the next expected value; mismatches are skipped, not reset. With the left
     * pattern 101,100,101,100,101 the events 101,103,100,101,100,101 move the left index
     * 1,1,2,3,4,5, and reaching 5 completes it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EyeMovementEvent) {
        if (observingEyeMovement) {
            val observedMovement = event.movementType

            if (observedMovement == leftEyeMovementPatternArray!![leftEyeIndex]) {
                leftEyeIndex++
            }
            if (observedMovement == rightEyeMovementPatternArray!![rightEyeIndex]) {
                rightEyeIndex++
            }

            // Whichever eye completes first ends observation, so neither index can pass its array
            // size; the timer is cancelled and the picture taken.
            if (leftEyeIndex >= leftEyeMovementPatternArray!!.size || rightEyeIndex >= rightEyeMovementPatternArray!!.size) {
                detectFaceProgressBar!!.visibility = View.GONE
                faceDetectedImageView!!.visibility = View.VISIBLE
                observingEyeMovement = false
                blinkingDetected = true

                if (blinkModalTimer != null && blinkModalRunnable != null) {
                    blinkModalTimer!!.removeCallbacks(blinkModalRunnable!!)
                }

                if (useCamera2) {
                    mCamera2Source?.takePicture(
                        camera2SourceShutterCallback,
                        camera2SourcePictureCallback
                    )
                } else
                mCameraSource?.takePicture(cameraSourceShutterCallback, cameraSourcePictureCallback)
            }
        }
    }

    /**
     * Public entry that starts the same comparison request as the CameraSource picture callback.
     */
    fun onCapturedCompleted() {
        requestFaceComparison()
    }


    /**
     * Online, it sends the photo file, the preview width and height, the temperature flag and the
     * orientation to ConfirmTimeCheckActivity with REQUEST_FACE_COMPARISON. Offline, it pauses the
     * Camera2Source feed, resets the pattern and restores the idle buttons before showing a
     * connection dialog.
     */
    private fun requestFaceComparison() {
        if (MyConnectivityManager.haveNetworkConnection(this)) {
            //we have internet
            val mCameraPreviewResolution = mPreview!!.getmCameraPreviewSize()
            val intent = Intent(this, ConfirmTimeCheckActivity::class.java)
            intent.putExtra("captured_photo", file)
            intent.putExtra("photo_width", mCameraPreviewResolution.width)
            intent.putExtra("photo_height", mCameraPreviewResolution.height)
            intent.putExtra("temperature", isTemperature)
            intent.putExtra("exif_orientation", exif_orientation)
            startActivityForResult(intent, REQUEST_FACE_COMPARISON)
        } else {
            mCamera2Source?.isPausedFrameFeed = true
            setupEyeMovementPattern()
            // runOnUiThread runs the block immediately on the main thread and posts it otherwise,
            // so the views are touched only there.
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (faceDetectedImageView != null) {
                        faceDetectedImageView!!.visibility = View.GONE
                    }
                    if (detectFaceProgressBar != null) {
                        detectFaceProgressBar!!.visibility = View.GONE
                    }
                     checkmarkButton?.visibility= View.VISIBLE

                    MessageDialog()
                        .setIcon(R.mipmap.logo_app, 0)
                        .showIcon(true)
                        .setResTitle("Error de Internet")
                        .setResMessage("No existe conexi\u00f3n a Internet, Por favor verifique el estado de conexi\u00f3n")
                        .showClose(false)
                        .showCancel(false)
                        .showButtons(false).show(supportFragmentManager, "modalSession")
                }
            })
        }
    }

    /**
     * Resets capture state; both arrays hold five values that onMessageEvent compares with
     * EyeMovementEvent.movementType.
     */
    internal fun setupEyeMovementPattern() {
        observingEyeMovement = true
        blinkingDetected = false

        leftEyeMovementPatternArray = intArrayOf(101, 100, 101, 100, 101)
        leftEyeIndex = 0
        rightEyeMovementPatternArray = intArrayOf(103, 102, 103, 102, 103)
        rightEyeIndex = 0
    }

    /**
     * The file is passed even if nothing has been captured yet; finish keeps this screen out of
     * the back stack.
     */
    private fun goToPhotoRegistration(isIpRegister: Boolean) {
        val intent = Intent(this, RegisterPhotoActivity::class.java)
        intent.putExtra("captured_photo", file)
        intent.putExtra("ip_register", isIpRegister)
        startActivity(intent)
        finish()
    }


    /**
     * A final hypothesis is only logged; the menu search restarts, giving another 10 second window
     * for a command.
     */
    override fun onResult(hypothesis: Hypothesis?) {
        if(hypothesis!=null){
            val textresult = hypothesis.hypstr
            Log.i("RecognitionListener", "onResult es $textresult")

            switchSearch(OPTION_SEARCH)
        }



    }

    /**
     * Partial text is matched as a whole string. The keyphrase plays the sound, switches to the
     * menu grammar with its 10 second timeout and shows the microphone; "marcar" and "temperatura"
     * restore the buttons, shut the recognizer down and start a capture; the four other menu words
     * just restart the menu search. Any other text is ignored.
     */
    override fun onPartialResult(hypothesis: Hypothesis?) {
        if(hypothesis!=null) {
            val text = hypothesis.hypstr
            Log.i("RecognitionListener", "el texto es $text")
            if (text != null) {
                when (text) {
                    KEYPHRASE -> {
                        // switchSearch does nothing while recognizer is null, and SetupTask builds
                        // it later on a background thread.
                        if (recognizer != null) {
                            mediaPlayer?.start()
                            switchSearch(OPTION_SEARCH)
                        } else {
                            SetupTask(this).execute()
                            mediaPlayer?.start()
                            switchSearch(OPTION_SEARCH)
                        }
                        showMicrophone()                    //Muestra la animación del micrófono para esperar nuevos comandos
                    }
                    MARK_SEARCH -> {
                        mediaPlayer?.start()
                        showButton()
                        recognizer?.cancel()
                        recognizer?.shutdown()
                        startDetectingFace()
                    }
                    TEMPERATURE_SEARCH -> {
                        mediaPlayer?.start()
                        showButton()
                        recognizer?.cancel()
                        recognizer?.shutdown()
                        startDetectingFaceTemperature()
                    }
                    OUTPUT_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                        showMicrophone()
                    }
                    YES_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                        showMicrophone()
                    }
                    NOT_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                        showMicrophone()
                    }
                    INPUT_SEARCH -> {
                        switchSearch(OPTION_SEARCH)
                        showMicrophone()
                    }
                }
            }
        }
    }

    /**
     * Voice mode: the microphone animation replaces both capture buttons.
     */
    private fun showMicrophone(){
        microphone?.visibility=View.VISIBLE
        checkmarkButton?.visibility=View.GONE
        checkTemperatureButton?.visibility=View.GONE
    }
    private fun showButton(){
        microphone?.visibility=View.GONE
        checkmarkButton?.visibility=View.VISIBLE
        checkTemperatureButton?.visibility=View.VISIBLE
    }

    override fun onBeginningOfSpeech() {
    }
    /**
     * The menu search's 10 second timeout ends here, going back to listening for the keyphrase.
     */
    override fun onTimeout() {
        switchSearch(KWS_SEARCH)
    }
    override fun onEndOfSpeech() {
        // The keyphrase search has no end of its own; the guard keeps it from restarting itself.
        if(recognizer?.searchName!=KWS_SEARCH){
            Log.i("RecognitionListener", "Se ejecuto el onEndOfSpeech")
            switchSearch(KWS_SEARCH)
        }
    }
    /**
     * Errors are only logged; listening is not restarted here.
     */
    override fun onError(e: Exception) {
        Log.i("RecognitionListener", "onError: " + e.message)
    }



    /**
     * Runs on SetupTask's background thread and reads the acoustic model, dictionary and menu
     * grammar from the synced assets directory, which also receives raw audio logs. It registers a
     * keyphrase search for KEYPHRASE and a grammar search, both under the names that switchSearch
     * uses.
     */
    private fun setupRecognizer(assetsDir: File){

        val recognizerSetup = SpeechRecognizerSetup.defaultSetup()
            .setAcousticModel(File(assetsDir, "es-es-ptm"))
            .setDictionary(File(assetsDir, "es.dict"))
            .setKeywordThreshold(Float.MIN_VALUE)
            .setRawLogDir(assetsDir)

        // A setup that runs again (each resume) replaces the recognizer, so the previous one is
        // shut down first.
        if(recognizer!=null){
            recognizer!!.cancel()
            recognizer!!.shutdown()
        }
        recognizer = recognizerSetup.recognizer

        if(recognizer!=null){

            recognizer!!.addListener(this)
            recognizer!!.addKeyphraseSearch(KWS_SEARCH, KEYPHRASE)
            val menuGrammar = File(assetsDir, "menu.gram")
            recognizer!!.addGrammarSearch(OPTION_SEARCH, menuGrammar)
        }
    }

    /**
     * The recognizer is stopped before each start; the keyphrase search listens without a timeout,
     * every other search for 10000 ms before onTimeout fires. With no recognizer nothing happens.
     */
    private fun switchSearch(searchName: String) {
        if(recognizer!=null) {
            recognizer!!.stop()

            if (searchName == KWS_SEARCH) {
                recognizer!!.startListening(searchName)
            } else {
                recognizer!!.startListening(searchName, 10000)
            }
        }

    }

    /**
     * Holds the activity through a WeakReference so the background work does not keep a finished
     * activity in memory.
     */
    private class SetupTask(activity: MainActivity) : AsyncTask<Void, Void, Exception>() {
        var activityReference: WeakReference<MainActivity> = WeakReference(activity)

        /**
         * syncAssets returns the directory that setupRecognizer reads the model files from; an
         * IOException is handed to onPostExecute, other exceptions are not caught.
         */
        override fun doInBackground(vararg params: Void): Exception? {
            try {
                val assets = Assets(activityReference.get())
                val assetDir = assets.syncAssets()
                activityReference.get()?.setupRecognizer(assetDir)
            } catch (e: IOException) {
                return e
            }

            return null
        }

        override fun onPostExecute(result: Exception?) {
            if (result != null) {
                Log.i("RecognitionListener", "Fallo el reconocedor de voz "+result.message)

            } else {
                // Listening for the wake phrase starts only after setup succeeds, and only while the
                // kiosk is started: onStop shuts voice down until the next resume. An IOException
                // is only logged.
                activityReference.get()?.takeIf { it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
                    ?.switchSearch(KWS_SEARCH)
            }
        }
    }

    companion object {

        /**
         * These codes tell apart the permission and activity results, so each must differ from the
         * others.
         */
        private val REQUEST_CAMERA_PERMISSION = 200
        private val REQUEST_STORAGE_PERMISSION = 201
        private val REQUEST_FACE_COMPARISON = 300
        private val PERMISSIONS_REQUEST_RECORD_AUDIO=5001

        /* Named searches allow to quickly reconfigure the decoder */
        private val KWS_SEARCH = "despierta"
        /**
         * Apart from the search names, these strings are compared with the recognized text in
         * onPartialResult.
         */
        private val MARK_SEARCH = "marcar"
        private val TEMPERATURE_SEARCH="temperatura"

        private val KEYPHRASE = "activar"
        private val OPTION_SEARCH="menu"
        private val INPUT_SEARCH="entrada"
        private val OUTPUT_SEARCH="salida"
        private val YES_SEARCH="si"
        private val NOT_SEARCH="no"

    }


    /**
     * MultiProcessor asks this factory for a tracker for each newly detected face and gives each
     * its own FaceTracker; with the prominent-face-only setting that is one face at a time.
     */
    private class GraphicFaceTrackerFactory : MultiProcessor.Factory<Face> {
        override fun create(face: Face): Tracker<Face> {
            return FaceTracker()
        }
    }
}
