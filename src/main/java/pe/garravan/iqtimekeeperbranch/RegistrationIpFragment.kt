/*
 * Lets the user edit the stored IPv4 address. The field is prefilled from DirectionIP, and the
 * save button checks the text against IPV4_PATTERN. A match is stored through
 * DirectionIP.directionIPSelected before the host is told via onIpRegistered, while a mismatch
 * only shows a toast. The host is captured as mListener on attach and dropped in onDetach, so
 * callbacks reach it only while attached.
 */
package pe.garravan.iqtimekeeperbranch

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.util.regex.Pattern
import pe.garravan.iqtimekeeperbranch.networking.pojo.DirectionIP

/**
 * Screen for entering and saving an IPv4 address. The host activity must implement
 * OnConfirmRegistrationIpFragmentListener, or attaching throws.
 */
class RegistrationIpFragment : Fragment() {

    /**
     * Set in onAttachToContext and cleared in onDetach; the null checks before each call depend on
     * that pairing.
     */
    private var mListener: OnConfirmRegistrationIpFragmentListener? = null

    private var editTextIp: EditText?=null
    private var progressBarIp: ProgressBar?=null
    private var buttonSaveIp: Button?=null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_register_ip, container, false)

        setupUI(view)

        return view
    }

    private fun setupUI(view: View?) {

        editTextIp = view?.findViewById(R.id.edit_text_ip)
        progressBarIp = view?.findViewById(R.id.progress_bar_ip)
        buttonSaveIp = view?.findViewById(R.id.button_save_ip)

        // activity!! throws unless the fragment is attached, which holds while its view is being
        // created.
        val ip = DirectionIP.getCurrentDirectionIPObject(activity!!)?.ip

        editTextIp?.setText(ip.toString())

        buttonSaveIp?.setOnClickListener {

            saveIP()
        }

        if (mListener != null){

            mListener!!.onSetupTitle("Registrar Dirección IP")
        }
    }

    private fun showProgress(show: Boolean) {
        progressBarIp?.visibility = if (show) View.VISIBLE else View.INVISIBLE

        buttonSaveIp?.isEnabled = !show
        editTextIp?.isEnabled = !show
    }

    private fun saveIP(){

        showProgress(true)

        val ip = editTextIp?.text.toString()


        // Progress is hidden again on both branches, before the save or the toast, so the field
        // and button are re-enabled whatever the outcome.
        if (isValidIPV4(ip)){

            showProgress(false)

            val direction = DirectionIP(ip)
            // Only text that matched the pattern reaches storage.
            DirectionIP.directionIPSelected(activity!!,direction)

            if (mListener != null){

                mListener!!.onIpRegistered()
            }
        }else{

            showProgress(false)

            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(context, "Dirección IP incorrecta, por favor verifique que todo este correcto.", duration)
            toast.show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttachToContext(context)
    }

    /*
     * Below API 23 onAttach(Context) is not called, so the listener is attached here
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            onAttachToContext(activity)
        }
    }

    /*
     * Called when the fragment attaches to the context
     */
    private fun onAttachToContext(context: Context) {

        // The host itself must be the listener; any other context throws, so a host that lacks the
        // interface fails when attaching rather than at the first callback.
        if (context is OnConfirmRegistrationIpFragmentListener) {

            mListener = context
        } else {

            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {

        super.onDetach()
        mListener = null
    }

    /**
     * Implemented by the host activity: onSetupTitle is called each time the view is set up, and
     * onIpRegistered after each accepted save.
     */
    interface OnConfirmRegistrationIpFragmentListener {

        fun onIpRegistered()
        fun onSetupTitle(title: String)
    }

    private fun isValidIPV4(s: String): Boolean {

        // matches() needs the whole text to fit the pattern, so trailing characters or an empty
        // field fail.
        return IPV4_PATTERN.matcher(s).matches()
    }

    companion object {

        private const val IPV4_REGEX = "(([0-1]?[0-9]{1,2}\\.)|(2[0-4][0-9]\\.)|(25[0-5]\\.)){3}(([0-1]?[0-9]{1,2})|(2[0-4][0-9])|(25[0-5]))"
        private val IPV4_PATTERN: Pattern = Pattern.compile(IPV4_REGEX)
    }
}
