/*
 * Runs the survey as a ViewPager with one FragmentVoice page per CovidQuestion taken from Data.
 * The user answers by tapping or by saying a keyword that PocketSphinx recognizes. Each onResume
 * prepares a sound and, once RECORD_AUDIO is granted, runs SetupTask to sync the model assets and
 * build the recognizer in the background, then starts the "menu" grammar search. A partial result
 * of "si" or "no" plays the sound and forwards the answer to the current page's fragment, which
 * stores it and calls goToNext. Past the last page, the Answers JSON is returned as the result and
 * the activity finishes. onStop and onDestroy shut voice down and release the player, and the next
 * onResume rebuilds both.
 */
package pe.garravan.iqtimekeeperbranch

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager

import edu.cmu.pocketsphinx.Assets
import edu.cmu.pocketsphinx.Hypothesis
import edu.cmu.pocketsphinx.RecognitionListener
import edu.cmu.pocketsphinx.SpeechRecognizer
import edu.cmu.pocketsphinx.SpeechRecognizerSetup

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

import pe.garravan.iqtimekeeperbranch.adapter.AdapterFragment
import pe.garravan.iqtimekeeperbranch.networking.pojo.CovidQuestion
import pe.garravan.iqtimekeeperbranch.networking.pojo.Data
import pe.garravan.iqtimekeeperbranch.util.Answers

class QuestionActivity : AppCompatActivity(),RecognitionListener {

    /**
     * Only a loop variable for questionFragments; it ends up holding the last page built.
     */
    private lateinit var fragmentVoice: FragmentVoice
    /**
     * Holds the page most recently answered by voice.
     */
    private lateinit var fragmentVoiceQuestion: FragmentVoice
    private var mPager:ViewPager? = null
    private var recognizer: SpeechRecognizer? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * The same list is handed to the adapter, so its indices equal pager positions, which goToNext
     * and the voice answer methods rely on.
     */
    private var listFragment = ArrayList<Fragment>()
    private var mSurvey: List<CovidQuestion>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)
        // With no current Data object or no questions the list stays empty and the pager has no
        // pages.
        mSurvey = Data.getCurrentDataObject(this)?.covidQuestions
        mSurvey?.let { listFragment.addAll(questionFragments(it)) }
        mPager = findViewById(R.id.pager)
        val fragmentAdapter = AdapterFragment(supportFragmentManager, listFragment)
        mPager?.adapter = fragmentAdapter
    }


    override fun onResume() {
        super.onResume()
        initMediaPlayer()
        // Without the permission, setup waits for onRequestPermissionsResult; with it, setup
        // reruns on every resume because onStop tore the recognizer down.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSIONS_REQUEST_RECORD_AUDIO)
            return
        } else {
            SetupTask(this).execute();
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            // An empty grantResults array, as after a cancelled request, counts as a denial and
            // closes the screen.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SetupTask(this).execute()
            } else {
                finish()
            }
        }
    }

    override fun onStop() {
        recognizer?.let {
            it.cancel()
            it.shutdown()
        }
        mediaPlayer?.release()
        super.onStop()
    }

    override fun onDestroy() {
        recognizer?.let {
            it.cancel()
            it.shutdown()
        }
        mediaPlayer?.release()
        super.onDestroy()
    }

    private fun initMediaPlayer(){
        mediaPlayer?.release()
        // MediaPlayer.create returns null when creation fails, and every start() call is
        // null-safe, so voice answers then play no sound.
        mediaPlayer = MediaPlayer.create(applicationContext, R.raw.sonido)
    }

    private fun questionFragments(questions: List<CovidQuestion>):ArrayList<Fragment>{
        val fragments = ArrayList<Fragment>()
        for (question:CovidQuestion in questions){
            fragmentVoice = FragmentVoice()
            fragmentData(fragmentVoice, question)
            fragments.add(fragmentVoice)
        }
        return fragments
    }

    private fun fragmentData(fragment: Fragment, question:CovidQuestion) {
        val bundle = Bundle()
        bundle.putSerializable("data", question)
        fragment.arguments = bundle
    }

    override fun onBackPressed() {
        if (mPager!!.currentItem == 0) {
            super.onBackPressed()
        } else {
            mPager!!.currentItem = mPager!!.currentItem - 1
        }
    }

    fun goToNext(){
        // With 3 questions on index 2, i is 3 and 3 >= 3, so the survey completes instead of
        // paging.
        val i = mPager!!.currentItem + 1
        if(i >= listFragment.size){
            // If Answers.getInstance() returns null, nothing happens and the user stays on the
            // last page.
            Answers.getInstance()?.let { eventSurveyCompleted(it) }
        }else{
            mPager?.currentItem = i
        }
    }

    private fun eventSurveyCompleted(answers: Answers){
        val result = Intent()
        result.putExtra("answers", answers.json)
        setResult(Activity.RESULT_OK, result)
        finish()
    }


    /**
     * A final result only logs and restarts the "menu" search; answers are taken from partial
     * results.
     */
    override fun onResult(hypothesis: Hypothesis?) {
        hypothesis?.apply {
            val text: String = hypstr
            Log.i("RecognitionListener", "onResult es $text")
            switchSearch(OPTION_SEARCH)
        }
    }

    override fun onPartialResult(hypothesis: Hypothesis?) {
        hypothesis?.apply {
            val text: String? = hypstr
            Log.i("RecognitionListener", "el texto es $text");
            // The hypothesis must equal a keyword exactly. Every listed keyword restarts the
            // "menu" search so listening continues, and only "si" and "no" act on the survey.
            when (text) {
                YES_SEARCH -> {
                    mediaPlayer?.start()
                    affirmativeAnswer()
                    switchSearch(OPTION_SEARCH)
                }
                NOT_SEARCH -> {
                    mediaPlayer?.start()
                    negativeAnswer()
                    switchSearch(OPTION_SEARCH)
                }
                INPUT_SEARCH -> switchSearch(OPTION_SEARCH)
                OUTPUT_SEARCH -> switchSearch(OPTION_SEARCH)
                TEMPERATURE_SEARCH -> switchSearch(OPTION_SEARCH)
                MARK_SEARCH -> switchSearch(OPTION_SEARCH);
            }
        }
    }

    private fun affirmativeAnswer(){
        // The cast holds because questionFragments only builds FragmentVoice pages.
        fragmentVoiceQuestion = listFragment[mPager!!.currentItem] as FragmentVoice
        fragmentVoiceQuestion.affirmativeAnswer()
    }

    private fun negativeAnswer(){
        fragmentVoiceQuestion = listFragment[mPager!!.currentItem] as FragmentVoice
        fragmentVoiceQuestion.negativeAnswer()
    }

    override fun onTimeout() {
        switchSearch(OPTION_SEARCH)
    }

    override fun onBeginningOfSpeech() {
    }

    override fun onEndOfSpeech() {
        // With no recognizer, the comparison yields false and switchSearch then does nothing,
        // because recognizer is null.
        if (!recognizer?.searchName.equals(OPTION_SEARCH)) {
            Log.i("RecognitionListener", "Se ejecuto el onEndOfSpeech")
            switchSearch(OPTION_SEARCH)
        }
    }

    override fun onError(e: Exception) {
        Log.i("RecognitionListener", "onError: " + e.message)
    }

    private class SetupTask(activity: QuestionActivity) : AsyncTask<Void, Void, Exception?>(){
        /**
         * A weak reference lets a closed activity be collected while the task runs; afterwards,
         * get() returns null and the calls through it are skipped.
         */
        var activityReference:WeakReference<QuestionActivity> = WeakReference<QuestionActivity>(activity)
        override fun doInBackground(vararg params: Void): Exception? {
            return try {
                // syncAssets returns the directory from which the model, dictionary and grammar
                // are then read.
                val assets = Assets(activityReference.get())
                val assetDir = assets.syncAssets()
                // The recognizer is built on the background thread, so the slow model load stays
                // off the main thread.
                activityReference.get()?.setupRecognizer(assetDir)
                null
            } catch (e: IOException) {
                e
            }
        }
        override fun onPostExecute(result: Exception?) {
            if (result != null) {
                // Only the log line records the failure; voice stays off and the buttons still
                // work.
                Log.i("RecognitionListener", "Voice recognizer failed")
            } else {
                // Listening starts only after the recognizer was built without an IOException, and
                // only while the screen is started: onStop shuts voice down until the next resume.
                activityReference.get()?.takeIf { it.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }
                    ?.switchSearch(OPTION_SEARCH);
            }
        }
    }


    @Throws(IOException::class)
    private fun setupRecognizer(assetsDir: File) {
        val modelsDir = File(assetsDir, "es-es-ptm")
        val recognizerSetup = SpeechRecognizerSetup.defaultSetup()
            .setAcousticModel(modelsDir)
            .setDictionary(File(assetsDir, "es.dict"))
            .setKeywordThreshold(Float.MIN_VALUE)
            .setRawLogDir(assetsDir);
        // A setup that runs again (after a permission grant or a pause and the next resume)
        // replaces the recognizer, so the previous one is shut down first.
        recognizer?.let {
            it.cancel()
            it.shutdown()
        }
        recognizer = recognizerSetup.recognizer
        recognizer?.addListener(this);
        // Only this grammar search is registered, under the "menu" name, which is the name every
        // switchSearch call here passes.
        recognizer?.addGrammarSearch(OPTION_SEARCH, File(assetsDir, "question.gram"))
    }

    private fun switchSearch(searchName: String) {
        recognizer?.let {
            // Stopping first ends the running search before listening restarts; a search started
            // this way runs without a timeout.
            it.stop();
            if (searchName == OPTION_SEARCH) {
                it.startListening(searchName)
            } else {
                it.startListening(searchName, 10000);
            }
        }
    }


    companion object {

        /**
         * Keywords matched against the recognizer's text in onPartialResult; OPTION_SEARCH is also
         * the name of the grammar search.
         */
        private const val INPUT_SEARCH = "entrada"
        private const val OUTPUT_SEARCH = "salida"
        private const val OPTION_SEARCH = "menu"
        private const val YES_SEARCH = "si"
        private const val NOT_SEARCH = "no"
        private const val MARK_SEARCH = "marcar"
        private const val TEMPERATURE_SEARCH = "temperatura"
        /**
         * Request code that matches the permission reply in onRequestPermissionsResult.
         */
        private const val PERMISSIONS_REQUEST_RECORD_AUDIO = 5002
    }
}
